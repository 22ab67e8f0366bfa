// Stand-in for Minecraft's BuiltInRegistries (the real game is not served here).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(Identifier.parse("minecraft:air"));

    static {
        // Loading Blocks registers minecraft:air, the default getValue falls back to.
        Block air = Blocks.AIR;
    }

    private BuiltInRegistries() {
    }
}
