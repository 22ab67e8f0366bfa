package com.mellanor.client.cnb;

import com.mellanor.client.lighting.RGBRealLightEngine;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delays rapid model bakes that server payloads start for the same chiseled block entity, and
 * re-issues one forced bake once that block entity has been quiet.
 */
public final class RGBCnbGeometryBakeDebouncer {
    /**
     * A payload bake this soon after the previous payload bake of the same block entity is
     * delayed; the delayed bake runs once no payload came for this long.
     */
    private static final long PAYLOAD_BAKE_QUIET_NANOS = 100_000_000L;

    /**
     * A mark covers one bake only: shouldDelayModelBake removes it whether or not that bake is
     * delayed.
     */
    private static final Set<Object> PAYLOAD_MARKED = ConcurrentHashMap.newKeySet();
    /**
     * Time of the latest payload bake per block entity, delayed or not; processDeferred drops
     * entries once quiet.
     */
    private static final Map<Object, Long> LAST_PAYLOAD_BAKE_NANOS = new ConcurrentHashMap<>();
    /**
     * Block entities whose bake was skipped and that still owe one forced bake.
     */
    private static final Set<Object> DELAYED = ConcurrentHashMap.newKeySet();

    private RGBCnbGeometryBakeDebouncer() {
    }

    public static void reset() {
        PAYLOAD_MARKED.clear();
        LAST_PAYLOAD_BAKE_NANOS.clear();
        DELAYED.clear();
    }

    public static void markPayloadModelUpdate(Object blockEntity) {
        PAYLOAD_MARKED.add(blockEntity);
    }

    public static boolean shouldDelayModelBake(Object blockEntity, boolean force) {
        // The mark is removed before force is checked, so a forced bake also consumes it.
        if (blockEntity == null || !PAYLOAD_MARKED.remove(blockEntity) || force) {
            return false;
        }
        long now = System.nanoTime();
        // Stored even when the bake is then delayed, so the window runs from the latest payload.
        // Payloads at 0, 50 and 120 ms: the first bakes, and the second and third are delayed.
        Long last = LAST_PAYLOAD_BAKE_NANOS.put(blockEntity, now);
        if (last == null || now - last >= PAYLOAD_BAKE_QUIET_NANOS) {
            return false;
        }
        DELAYED.add(blockEntity);
        return true;
    }

    /**
     * Client tick: forgets quiet block entities and re-issues the bake of each delayed one.
     */
    public static void processDeferred() {
        long now = System.nanoTime();
        Iterator<Map.Entry<Object, Long>> iterator = LAST_PAYLOAD_BAKE_NANOS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Long> entry = iterator.next();
            // Kept until 100 ms have passed since its latest payload.
            if (now - entry.getValue() < PAYLOAD_BAKE_QUIET_NANOS) {
                continue;
            }
            iterator.remove();
            // A quiet entity whose last bake already ran is only forgotten, with no extra bake.
            if (DELAYED.remove(entry.getKey())) {
                forceModelBake(entry.getKey());
                RGBRealLightEngine.refreshCnbBlockEntity(entry.getKey());
            }
        }
    }

    private static void forceModelBake(Object blockEntity) {
        try {
            // Looked up by reflection; any failure is swallowed, so the light refresh after it
            // still runs.
            Class<?> manager = Class.forName("mod.chiselsandbits.client.model.data.ChiseledBlockModelDataManager");
            Method update = manager.getMethod("updateModelData",
                    Class.forName("mod.chiselsandbits.block.entities.ChiseledBlockEntity"), Runnable.class, boolean.class);
            Runnable noCallback = () -> {
            };
            // force is true, so this bake is never delayed again by shouldDelayModelBake.
            update.invoke(manager.getMethod("getInstance").invoke(null), blockEntity, noCallback, true);
        } catch (Throwable ignored) {
        }
    }
}
