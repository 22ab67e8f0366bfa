// Stand-in for Minecraft's Level (the real game is not served here).
package net.minecraft.world.level;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockAndTintGetter {
    // Positions keyed by BlockPos.asLong(); a missing entry is air.
    protected final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final ResourceKey<Level> dimension;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract boolean isClientSide();

    public void loadChunk(int cx, int cz) {
        loadedChunks.add(ChunkPos.asLong(cx, cz));
    }

    public boolean isLoaded(BlockPos pos) {
        return loadedChunks.contains(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Stored whatever block sits at the position and whether its chunk is loaded; Minecraft
        // places it through the chunk and skips it when the state there has no block entity.
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntityAdded(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        if (removed != null) {
            removed.setRemoved();
        }
    }

    protected void blockEntityAdded(BlockEntity blockEntity) {
    }
}
