// Stand-in for Sodium's LevelSlice (a chunk-build view of the client level); the real mod is not served here.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads blocks, block entities and packed light from the client level it wraps.
 */
public class LevelSlice implements BlockAndTintGetter {
    private final ClientLevel level;

    public LevelSlice(ClientLevel level) {
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public int getLightCoords(BlockPos pos) {
        return level.getLightCoords(pos);
    }
}
