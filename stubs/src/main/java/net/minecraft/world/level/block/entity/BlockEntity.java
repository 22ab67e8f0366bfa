// Stand-in for Minecraft's BlockEntity (the real game is not served here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private volatile Level level;
    private volatile boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return state;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // The stand-in level has no chunk saving to flag, so there is nothing to mark.
    public void setChanged() {
    }

    public void setRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
