// Stand-in for Minecraft's LevelLightEngine (the real game is not served here); block light only, sky always 15.
package net.minecraft.world.level.lighting;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;

public class LevelLightEngine {
    private final Level level;
    private final Queue<Long> pending = new ConcurrentLinkedQueue<>();
    private final Set<Long> emitters = ConcurrentHashMap.newKeySet();

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public void checkBlock(BlockPos pos) {
        pending.add(pos.asLong());
    }

    public int runLightUpdates() {
        int count = 0;
        Long packed;
        while ((packed = pending.poll()) != null) {
            if (level.getBlockState(BlockPos.of(packed)).getLightEmission() > 0) {
                emitters.add(packed);
            } else {
                emitters.remove(packed);
            }
            count++;
        }
        return count;
    }

    public int getPackedLight(BlockPos pos) {
        int blockLight = 0;
        for (long packed : emitters) {
            BlockPos emitter = BlockPos.of(packed);
            // Light falls by one per Manhattan step and ignores the blocks in between, unlike
            // Minecraft's propagation; emission 14 two steps away gives 12.
            int distance = emitter.distManhattan(pos);
            if (distance <= 15) {
                blockLight = Math.max(blockLight, level.getBlockState(emitter).getLightEmission() - distance);
            }
        }
        return LightCoordsUtil.pack(blockLight, 15);
    }
}
