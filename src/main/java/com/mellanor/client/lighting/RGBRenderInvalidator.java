/*
 * Marks client chunk geometry for rebuild around changed color sources. Each public entry point
 * checks canDirty, reserves a dedup key in one of four concurrent sets and marks block and section
 * ranges dirty on the LevelRenderer, either right away or later, and queues follow-up passes on a
 * single daemon scheduler thread. Every delayed task captures DIRTY_EPOCH when it is scheduled. It
 * re-checks the epoch on the scheduler thread and again after hopping to the client thread through
 * Minecraft.execute, so work queued before onClientDisconnect does nothing in the next world. A
 * later task releases each key, and only then can the same area be requested again. After a
 * disconnect, onClientWorldReady must be called, or canDirty keeps returning false.
 */
package com.mellanor.client.lighting;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

/**
 * Sparse render invalidation for MellaNor color sources.
 *
 * <ul>
 *     <li>Coalesces repeated updates for the same section or chunk via dirty keys.</li>
 *     <li>Repeats dirtying after short delays on a background scheduler, executing the
 *     actual renderer calls on the client thread.</li>
 *     <li>Drops pending work on disconnect so old worlds cannot leak dirty keys into
 *     the next world.</li>
 * </ul>
 */
public final class RGBRenderInvalidator {
    /**
     * Added to the caller's block radius, and also the floor of the clamped radius, so even radius
     * 0 or a negative radius dirties 10 blocks around the position.
     */
    private static final int EXTRA_MARGIN = 10;
    /**
     * Upper bound of the block radius after the margin is added: radius 30 gives min(40, 32) = 32.
     */
    private static final int MAX_DIRTY_RADIUS = 32;
    /**
     * Section radius bounds. The section radius is (r >> 4) + 2, clamped to [2, 4], so r from 10
     * to 32 gives 2 or 4 (r = 32 gives 32 >> 4 = 2, plus 2 = 4).
     */
    private static final int MIN_SECTION_RADIUS = 2;
    private static final int MAX_SECTION_RADIUS = 4;

    /**
     * One dedup set per entry point. A key stays in its set from the first request until a release
     * task removes it, and repeat requests for that key are ignored meanwhile.
     */
    private static final Set<Long> SETTLE_DIRTY_KEYS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Long> SERVER_SYNC_DIRTY_KEYS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Long> AROUND_DIRTY_KEYS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Long> CHUNK_DIRTY_KEYS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Bumped on each disconnect. Scheduled tasks compare it with the value captured when they were
     * queued, so a task queued before a disconnect stays a no-op after onClientWorldReady clears
     * the flag.
     */
    private static final AtomicLong DIRTY_EPOCH = new AtomicLong();

    /**
     * Volatile because it is written by the disconnect and ready callbacks and read on the
     * scheduler thread.
     */
    private static volatile boolean CLIENT_DISCONNECTING = false;

    /**
     * One thread, so all delayed tasks run one after another. Daemon, so pending delays never keep
     * the JVM alive. The tasks only check state and forward renderer work to the client thread.
     */
    private static final ScheduledExecutorService DELAYED_DIRTY_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RGB Blocks delayed render dirty");
        thread.setDaemon(true);
        return thread;
    });

    private RGBRenderInvalidator() {
    }

    /**
     * The epoch is bumped before the sets are cleared. Any task already queued then sees a changed
     * epoch and skips its work, even though a release task may still remove a key from the emptied
     * set.
     */
    public static void onClientDisconnect() {
        CLIENT_DISCONNECTING = true;
        DIRTY_EPOCH.incrementAndGet();
        SETTLE_DIRTY_KEYS.clear();
        SERVER_SYNC_DIRTY_KEYS.clear();
        AROUND_DIRTY_KEYS.clear();
        CHUNK_DIRTY_KEYS.clear();
    }

    /**
     * Re-enables dirtying. Keys and epoch are left as onClientDisconnect set them.
     */
    public static void onClientWorldReady() {
        CLIENT_DISCONNECTING = false;
    }

    /**
     * Returns true only with no disconnect in progress and a live level and levelRenderer. Any
     * Throwable while reading them counts as unavailable.
     */
    private static boolean canDirty() {
        if (CLIENT_DISCONNECTING) {
            return false;
        }

        try {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.level != null && minecraft.levelRenderer != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void dirtyAround(BlockPos pos, int radius) {
        if (!canDirty()) {
            return;
        }

        if (pos == null) {
            return;
        }

        // Worked example: radius 5 gives r = max(10, min(15, 32)) = 15 and sectionRadius = max(2,
        // min(4, 0 + 2)) = 2.
        int r = Math.max(EXTRA_MARGIN, Math.min(radius + EXTRA_MARGIN, MAX_DIRTY_RADIUS));
        int sectionRadius = Math.max(MIN_SECTION_RADIUS, Math.min(MAX_SECTION_RADIUS, (r >> 4) + MIN_SECTION_RADIUS));
        int sx = floorSection(pos.getX());
        int sy = floorSection(pos.getY());
        int sz = floorSection(pos.getZ());
        // sectionRadius is XORed into bits 56 to 59, so the same section asked for with radius 2
        // and with radius 4 yields two separate keys.
        long key = sectionKey(sx, sy, sz) ^ ((((long) sectionRadius) & 0x0Fl) << 56);
        if (!AROUND_DIRTY_KEYS.add(key)) {
            return;
        }

        // One immediate pass, one repeat after 240 ms, and the key is freed after 520 ms, so
        // further calls for this section within that window are dropped.
        dirtyAroundNow(pos, r, sectionRadius);
        dirtyAroundDelayed(pos, r, sectionRadius, 240L);
        releaseAroundKeyLater(key, 520L);
    }

    public static void dirtyAfterBootstrap(BlockPos pos, int radius) {
        if (!canDirty()) {
            return;
        }

        if (pos == null) {
            return;
        }

        int sx = floorSection(pos.getX());
        int sy = floorSection(pos.getY());
        int sz = floorSection(pos.getZ());
        // Unlike dirtyAround, the key carries no radius, so while it is held a call with a larger
        // radius for the same section is dropped.
        long key = sectionKey(sx, sy, sz);

        if (!SETTLE_DIRTY_KEYS.add(key)) {
            return;
        }

        int r = Math.max(EXTRA_MARGIN, Math.min(radius + EXTRA_MARGIN, MAX_DIRTY_RADIUS));
        int sectionRadius = Math.max(MIN_SECTION_RADIUS, Math.min(MAX_SECTION_RADIUS, (r >> 4) + MIN_SECTION_RADIUS));
        BlockPos immutable = pos.immutable();

        // Three section-only passes at 90, 260 and 700 ms. Only the last frees the key, so the
        // section stays reserved until the final pass has run or been cancelled.
        scheduleSectionOnlyDirty(immutable, sectionRadius, 90L, key, false);
        scheduleSectionOnlyDirty(immutable, sectionRadius, 260L, key, false);
        scheduleSectionOnlyDirty(immutable, sectionRadius, 700L, key, true);
    }

    public static void dirtyAfterServerSync(BlockPos pos, int radius) {
        if (!canDirty()) {
            return;
        }

        if (pos == null) {
            return;
        }

        int sx = floorSection(pos.getX());
        int sy = floorSection(pos.getY());
        int sz = floorSection(pos.getZ());
        // XOR with a fixed constant, so server-sync keys differ from the plain section keys used
        // by dirtyAfterBootstrap.
        long key = sectionKey(sx, sy, sz) ^ 0x5A5A5A5A5A5A5A5AL;

        if (!SERVER_SYNC_DIRTY_KEYS.add(key)) {
            return;
        }

        int r = Math.max(EXTRA_MARGIN, Math.min(radius + EXTRA_MARGIN, MAX_DIRTY_RADIUS));
        int sectionRadius = Math.max(MIN_SECTION_RADIUS, Math.min(MAX_SECTION_RADIUS, (r >> 4) + MIN_SECTION_RADIUS));
        BlockPos immutable = pos.immutable();

        // Same pattern as the bootstrap path with longer delays (120, 360 and 900 ms); the last
        // pass frees the key.
        scheduleServerSyncDirty(immutable, sectionRadius, 120L, key, false);
        scheduleServerSyncDirty(immutable, sectionRadius, 360L, key, false);
        scheduleServerSyncDirty(immutable, sectionRadius, 900L, key, true);
    }

    public static void dirtyChunk(int chunkX, int chunkZ) {
        if (!canDirty()) {
            return;
        }

        // chunkX fills the high 32 bits and chunkZ the low 32, each masked so negatives do not
        // spill: chunk (-1, 2) gives 0xFFFFFFFF00000002.
        long key = (((long) chunkX) & 0xFFFFFFFFL) << 32 | (((long) chunkZ) & 0xFFFFFFFFL);
        if (!CHUNK_DIRTY_KEYS.add(key)) {
            return;
        }

        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        int maxX = minX + 15;
        int maxZ = minZ + 15;

        // Block Y from -128 to 511 lines up exactly with sections -8 to 31 (-8 * 16 = -128, 31 *
        // 16 + 15 = 511). The section pass covers the 3x3 chunk columns centred on this chunk.
        dirtyBlockRangeNow(minX, -128, minZ, maxX, 511, maxZ);
        dirtySectionRangeNow((chunkX - 1), -8, (chunkZ - 1), (chunkX + 1), 31, (chunkZ + 1), true);
        dirtyChunkDelayed(chunkX, chunkZ, 450L);
        // The chunk key is held for 1200 ms, well past the 450 ms repeat pass.
        releaseChunkKeyLater(key, 1200L);
    }

    private static void releaseAroundKeyLater(long key, long delayMillis) {
        long epoch = DIRTY_EPOCH.get();
        // Removes the key only if no disconnect happened since scheduling; a disconnect has
        // already cleared the set.
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            if (epoch == DIRTY_EPOCH.get()) {
                AROUND_DIRTY_KEYS.remove(key);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void releaseChunkKeyLater(long key, long delayMillis) {
        long epoch = DIRTY_EPOCH.get();
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            if (epoch == DIRTY_EPOCH.get()) {
                CHUNK_DIRTY_KEYS.remove(key);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void scheduleSectionOnlyDirty(BlockPos pos, int sectionRadius, long delayMillis, long key, boolean releaseKey) {
        long epoch = DIRTY_EPOCH.get();
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            try {
                // First check, on the scheduler thread. Cancelled passes still free the key when
                // releaseKey is set, so a reservation is dropped on every exit path.
                if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                    if (releaseKey) {
                        SETTLE_DIRTY_KEYS.remove(key);
                    }
                    return;
                }

                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    if (releaseKey) {
                        SETTLE_DIRTY_KEYS.remove(key);
                    }
                    return;
                }

                minecraft.execute(() -> {
                    try {
                        // Checked again on the client thread, because a disconnect can land
                        // between the hop and the run. The finally block still frees the key.
                        if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                            return;
                        }

                        int sx = floorSection(pos.getX());
                        int sy = floorSection(pos.getY());
                        int sz = floorSection(pos.getZ());
                        dirtySectionRangeNow(sx - sectionRadius, sy - sectionRadius, sz - sectionRadius,
                                sx + sectionRadius, sy + sectionRadius, sz + sectionRadius, true);
                    } finally {
                        if (releaseKey) {
                            SETTLE_DIRTY_KEYS.remove(key);
                        }
                    }
                });
            } catch (Throwable ignored) {
                if (releaseKey) {
                    SETTLE_DIRTY_KEYS.remove(key);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void scheduleServerSyncDirty(BlockPos pos, int sectionRadius, long delayMillis, long key, boolean releaseKey) {
        long epoch = DIRTY_EPOCH.get();
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            try {
                if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                    if (releaseKey) {
                        SERVER_SYNC_DIRTY_KEYS.remove(key);
                    }
                    return;
                }

                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    if (releaseKey) {
                        SERVER_SYNC_DIRTY_KEYS.remove(key);
                    }
                    return;
                }

                minecraft.execute(() -> {
                    try {
                        if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                            return;
                        }

                        int sx = floorSection(pos.getX());
                        int sy = floorSection(pos.getY());
                        int sz = floorSection(pos.getZ());
                        dirtySectionRangeNow(sx - sectionRadius, sy - sectionRadius, sz - sectionRadius,
                                sx + sectionRadius, sy + sectionRadius, sz + sectionRadius, true);
                    } finally {
                        if (releaseKey) {
                            SERVER_SYNC_DIRTY_KEYS.remove(key);
                        }
                    }
                });
            } catch (Throwable ignored) {
                if (releaseKey) {
                    SERVER_SYNC_DIRTY_KEYS.remove(key);
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Packs section x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, each
     * masked to its width: (1, 2, 3) gives (1 << 38) | (3 << 12) | 2.
     */
    private static long sectionKey(int sx, int sy, int sz) {
        long x = ((long) sx) & 0x3FFFFFFL;
        long y = ((long) sy) & 0x0FFFL;
        long z = ((long) sz) & 0x3FFFFFFL;
        return (x << 38) | (z << 12) | y;
    }

    private static void dirtyAroundDelayed(BlockPos pos, int radius, int sectionRadius, long delayMillis) {
        // Copied now because a mutable BlockPos passed by the caller may change before the delayed
        // task runs.
        BlockPos immutable = pos.immutable();
        long epoch = DIRTY_EPOCH.get();
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            try {
                if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                    return;
                }

                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    return;
                }

                minecraft.execute(() -> {
                    if (!CLIENT_DISCONNECTING && epoch == DIRTY_EPOCH.get()) {
                        dirtyAroundNow(immutable, radius, sectionRadius);
                    }
                });
            } catch (Throwable ignored) {
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private static void dirtyChunkDelayed(int chunkX, int chunkZ, long delayMillis) {
        long epoch = DIRTY_EPOCH.get();
        DELAYED_DIRTY_EXECUTOR.schedule(() -> {
            try {
                if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                    return;
                }

                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null) {
                    return;
                }

                minecraft.execute(() -> {
                    if (CLIENT_DISCONNECTING || epoch != DIRTY_EPOCH.get()) {
                        return;
                    }

                    int minX = chunkX << 4;
                    int minZ = chunkZ << 4;
                    dirtyBlockRangeNow(minX, -128, minZ, minX + 15, 511, minZ + 15);
                    dirtySectionRangeNow(chunkX - 1, -8, chunkZ - 1, chunkX + 1, 31, chunkZ + 1, true);
                });
            } catch (Throwable ignored) {
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Dirties the block cube of the given radius around the position, then the
     * surrounding section cube (with neighbours) of the given section radius.
     */
    private static void dirtyAroundNow(BlockPos pos, int radius, int sectionRadius) {
        if (!canDirty()) {
            return;
        }

        // A cube of side 2 * radius + 1 blocks. dirtyBlockRangeNow also dirties the sections
        // holding its corners.
        int minX = pos.getX() - radius;
        int minY = pos.getY() - radius;
        int minZ = pos.getZ() - radius;
        int maxX = pos.getX() + radius;
        int maxY = pos.getY() + radius;
        int maxZ = pos.getZ() + radius;
        dirtyBlockRangeNow(minX, minY, minZ, maxX, maxY, maxZ);
        int sx = floorSection(pos.getX());
        int sy = floorSection(pos.getY());
        int sz = floorSection(pos.getZ());
        dirtySectionRangeNow(sx - sectionRadius, sy - sectionRadius, sz - sectionRadius,
                sx + sectionRadius, sy + sectionRadius, sz + sectionRadius, true);
    }

    /**
     * Each call dirties blocks and the sections spanned by their floored coordinates. Renderer
     * exceptions are swallowed, so a failed pass is simply lost.
     */
    private static void dirtyBlockRangeNow(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (!canDirty()) {
            return;
        }

        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return;
            }

            LevelRenderer renderer = minecraft.levelRenderer;
            if (renderer == null) {
                return;
            }

            renderer.setBlocksDirty(minX, minY, minZ, maxX, maxY, maxZ);
            // floorSection(-5) is -1, so blocks just below 0 map to section -1, not 0.
            renderer.setSectionRangeDirty(
                    floorSection(minX), floorSection(minY), floorSection(minZ),
                    floorSection(maxX), floorSection(maxY), floorSection(maxZ)
            );
        } catch (Throwable ignored) {
        }
    }

    private static void dirtySectionRangeNow(int minSx, int minSy, int minSz, int maxSx, int maxSy, int maxSz, boolean withNeighbors) {
        if (!canDirty()) {
            return;
        }

        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return;
            }

            LevelRenderer renderer = minecraft.levelRenderer;
            if (renderer == null) {
                return;
            }

            // After the range call each section is also dirtied one by one. At section radius 4
            // that is 9 * 9 * 9 = 729 sections, and a chunk call covers 3 * 40 * 3 = 360.
            renderer.setSectionRangeDirty(minSx, minSy, minSz, maxSx, maxSy, maxSz);
            if (withNeighbors) {
                for (int sx = minSx; sx <= maxSx; sx++) {
                    for (int sy = minSy; sy <= maxSy; sy++) {
                        for (int sz = minSz; sz <= maxSz; sz++) {
                            renderer.setSectionDirtyWithNeighbors(sx, sy, sz);
                        }
                    }
                }
            } else {
                for (int sx = minSx; sx <= maxSx; sx++) {
                    for (int sy = minSy; sy <= maxSy; sy++) {
                        for (int sz = minSz; sz <= maxSz; sz++) {
                            renderer.setSectionDirty(sx, sy, sz);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * floorDiv rounds toward negative infinity: -1 and -16 give -1, -17 gives -2, 15 gives 0.
     */
    private static int floorSection(int blockCoord) {
        return Math.floorDiv(blockCoord, 16);
    }
}
