// Stand-in for Minecraft's BlockState (the real game is not served here); one state per block.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;
    private final int lightEmission;
    private final int lightDampening;
    private final boolean canOcclude;
    private final boolean solidRender;

    public BlockState(Block block, int lightEmission, int lightDampening, boolean canOcclude, boolean solidRender) {
        this.block = block;
        this.lightEmission = lightEmission;
        this.lightDampening = lightDampening;
        this.canOcclude = canOcclude;
        this.solidRender = solidRender;
    }

    public Block getBlock() {
        return block;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public int getLightDampening() {
        return lightDampening;
    }

    public boolean canOcclude() {
        return canOcclude;
    }

    public boolean isSolidRender() {
        return solidRender;
    }

    public boolean isAir() {
        // Only Blocks.AIR counts here; in Minecraft cave air and void air are air too.
        return block == Blocks.AIR;
    }
}
