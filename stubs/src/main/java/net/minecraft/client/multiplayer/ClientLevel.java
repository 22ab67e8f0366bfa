// Stand-in for Minecraft's ClientLevel (the real game is not served here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level {
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /**
     * This stub ignores recursionLeft and every flag but 2; the game's setBlock also runs
     * neighbour and shape updates as flags 1 and 16 direct.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        BlockEntity blockEntity = blockEntities.get(key);
        if (blockEntity != null && blockEntity.getBlockState().getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
        }
        lightEngine.checkBlock(pos);
        // Flag 2 asks for the block update that the renderer and listeners see.
        if ((flags & 2) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        return true;
    }

    // Chunk data arriving from the server: stored without the block-change hooks of setBlock.
    public void receiveChunkBlock(BlockPos pos, BlockState state) {
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        blocks.put(pos.asLong(), state);
        lightEngine.checkBlock(pos);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level == this && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
        }
    }

    public void onBlockEntityAdded(BlockEntity blockEntity) {
    }

    @Override
    protected void blockEntityAdded(BlockEntity blockEntity) {
        onBlockEntityAdded(blockEntity);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getLightCoords(BlockPos pos) {
        return lightEngine.getPackedLight(pos);
    }
}
