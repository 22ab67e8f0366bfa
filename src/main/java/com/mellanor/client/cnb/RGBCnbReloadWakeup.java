package com.mellanor.client.cnb;

import com.mellanor.client.lighting.RGBRealLightEngine;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Wakes chiseled sources restored from a lightmap: when a block entity shows up at a restored
 * position, or at a recovery candidate, it is refreshed on the next client tick.
 */
public final class RGBCnbReloadWakeup {
    /**
     * Packed BlockPos values; the first block entity added at a position consumes it.
     */
    private static final Set<Long> RESTORED_POSITIONS = ConcurrentHashMap.newKeySet();
    private static final Queue<BlockEntity> PENDING_REFRESHES = new ConcurrentLinkedQueue<>();

    private RGBCnbReloadWakeup() {
    }

    public static void reset() {
        RESTORED_POSITIONS.clear();
        PENDING_REFRESHES.clear();
    }

    /**
     * Each load replaces the remembered positions with those of the dimension just restored.
     */
    public static void onPersistedSourcesRestored(String dimension, List<BlockPos> positions) {
        RESTORED_POSITIONS.clear();
        for (BlockPos pos : positions) {
            if (pos != null) {
                RESTORED_POSITIONS.add(pos.asLong());
            }
        }
    }

    public static void onBlockEntityAdded(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (pos == null) {
            return;
        }
        // A restored position wakes its entity once, but a recovery candidate queues a refresh on
        // every add.
        if (RESTORED_POSITIONS.remove(pos.asLong()) || RGBRealLightEngine.isPersistedCnbRecoveryCandidate(pos)) {
            // Queued rather than refreshed here; processPending runs the refresh on the client
            // tick.
            PENDING_REFRESHES.add(blockEntity);
        }
    }

    public static void processPending() {
        BlockEntity blockEntity;
        // Drains until empty, so entities queued while draining are refreshed in the same call.
        while ((blockEntity = PENDING_REFRESHES.poll()) != null) {
            RGBRealLightEngine.refreshCnbBlockEntity(blockEntity);
        }
    }
}
