// Stand-in for Minecraft's Blocks (the real game is not served here).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register(Identifier.parse("minecraft:air"), new Block(0, 0, false, false));

    private Blocks() {
    }
}
