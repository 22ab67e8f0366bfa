// Stand-in for Minecraft's Block (the real game is not served here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(int lightEmission, int lightDampening, boolean canOcclude, boolean solidRender) {
        this.defaultState = new BlockState(this, lightEmission, lightDampening, canOcclude, solidRender);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
