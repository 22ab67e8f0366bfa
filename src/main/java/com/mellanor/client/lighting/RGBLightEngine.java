/*
 * Keeps a client-side sparse RGB light field per block and fills it by breadth-first propagation
 * from coloured emitters, then answers render-time samples by trilinear interpolation over that
 * field. Block changes (invalidateAround, invalidateChunk) clear a cube of storage, drop readiness
 * for the touched sections, re-propagate from emitters found by scanning, and queue section
 * refreshes. Sampling through packedLightAt calls ensureBootstrapped, which refreshes an unready
 * section at most once per retry window and drains a small number of queued requests. All state is
 * static and shared, keyed by SectionPos longs, and is wiped on disconnect or when rememberLevel
 * sees a different level identity, so each entry point calls rememberLevel before doing work.
 */
package com.mellanor.client.lighting;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;

/**
 * RGB light storage and sparse client BFS.
 *
 * <p>A refresh computes a small sparse field around an emitter or render section, then meshes sample
 * that field with trilinear interpolation.</p>
 */
public final class RGBLightEngine {
    /**
     * Holds the merged colour per block position; propagateFrom writes it and sampleCellContinuous
     * reads it.
     */
    private static final RGBLightStorage STORAGE = new RGBLightStorage();
    /**
     * Section keys whose last refresh found a source; ensureBootstrapped skips refreshing these
     * and drainRefreshQueue discards requests for them.
     */
    private static final Set<Long> READY_SECTIONS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Per section key, the System.nanoTime value before which ensureBootstrapped will not rescan
     * that section after a refresh found nothing.
     */
    private static final Map<Long, Long> RETRY_AFTER_NANOS = new ConcurrentHashMap<>();
    /**
     * Pending section refreshes, each carrying the section centre and its key; the same section
     * can be queued more than once.
     */
    private static final Queue<RefreshRequest> REFRESH_QUEUE = new ConcurrentLinkedQueue<>();
        /**
         * Emitter positions waiting to be turned into section refresh requests at the start of
         * drainRefreshQueue.
         */
        private static final Queue<BlockPos> SOURCE_BOOTSTRAP_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Bounds applied by radius() to the cached radius setting.
     */
    private static final int MAX_RADIUS = 15;
    private static final int MIN_RADIUS = 4;
    /**
     * Cap on queue polls in one propagateFrom call; skipped nodes count too, and any nodes left
     * over are dropped.
     */
    private static final int MAX_PROPAGATION_NODES = 120_000;
    /**
     * Queue budget used by each ensureBootstrapped call, which runs per sampled position.
     */
    private static final int MAX_REFRESHES_PER_SAMPLE = 2;
        /**
         * 350 ms backoff before a section with no source found is scanned again.
         */
        private static final long EMPTY_RETRY_NANOS = 350_000_000L;

    /**
     * Identity hash of the last level seen; a different value makes rememberLevel wipe all state.
     */
    private static volatile int lastLevelIdentity;
    private static volatile boolean CLIENT_DISCONNECTING = false;

    private RGBLightEngine() {
    }

    /**
     * Clears storage, readiness, backoff, both queues and the source index; lastLevelIdentity and
     * the disconnect flag are left as they are.
     */
    public static void invalidateAll() {
        STORAGE.clear();
        READY_SECTIONS.clear();
        RETRY_AFTER_NANOS.clear();
        REFRESH_QUEUE.clear();
        SOURCE_BOOTSTRAP_QUEUE.clear();
        RGBSourceIndex.clear();
    }

    /**
     * Marks the client as disconnecting and clears all stale RGB state. While the flag is set,
     * lighting work is skipped; it is reset once a client level is seen again.
     */
    public static void onClientDisconnect() {
        CLIENT_DISCONNECTING = true;
        invalidateAll();
    }

    // Package-private snapshot hooks exposing only already-packed active-section colours.
    static Map<Long, byte[]> snapshotPersistedSections() {
        return STORAGE.snapshotActiveSections();
    }

    static int persistedSectionCount() {
        return STORAGE.activeSectionCount();
    }

    /**
     * Every restored key is marked ready so ensureBootstrapped does not rescan sections whose
     * colours were just restored; with null input the ready set stays empty.
     */
    static void restorePersistedSections(Map<Long, byte[]> sections) {
        STORAGE.restoreActiveSections(sections);
        READY_SECTIONS.clear();
        if (sections != null) {
            READY_SECTIONS.addAll(sections.keySet());
        }
        RETRY_AFTER_NANOS.clear();
        REFRESH_QUEUE.clear();
        SOURCE_BOOTSTRAP_QUEUE.clear();
        RGBSourceIndex.clear();
        CLIENT_DISCONNECTING = false;
        // Recording the current level's identity here keeps the next rememberLevel call from
        // treating the same level as new and wiping the restored data.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.level != null) {
                lastLevelIdentity = System.identityHashCode(minecraft.level);
                RGBRenderInvalidator.onClientWorldReady();
            }
        } catch (Throwable ignored) {
            // Missing or partially initialized client; rememberLevel(level) repairs the identity later.
        }
    }

    /**
     * Order matters: the index entry is refreshed first, storage in the cleared cube is zeroed so
     * max-merging cannot keep old light, then every emitter in the scan cube is propagated again.
     * With radius 8, clearRadius is 10 and the scan cube spans 37 blocks per side, 50,653
     * positions.
     */
    public static void invalidateAround(BlockAndTintGetter level, BlockPos pos) {
        if (!RGBRealLightEngine.enabled() || level == null || pos == null) {
            return;
        }
        rememberLevel(level);
        if (CLIENT_DISCONNECTING) {
            return;
        }
        // The changed position's index entry follows its current state, so a removed source is not
        // propagated again from the index by the queued refreshes.
        RGBSourceIndex.refresh(level, pos);
        int radius = radius();
        int clearRadius = radius + 2;
        // Equals the BFS reach used by propagateFrom, so an emitter up to radius blocks outside
        // the cleared cube is still rescanned.
        int sourceScanRadius = radius + clearRadius;
        STORAGE.clearCube(pos, clearRadius);
        clearReadySectionsAround(pos, clearRadius);
        // Queued refreshes rebuild neighbouring sections later within the per-sample budget, apart
        // from this immediate scan.
        queueRefreshAround(pos, radius);

        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() - sourceScanRadius; y <= pos.getY() + sourceScanRadius; y++) {
            for (int z = pos.getZ() - sourceScanRadius; z <= pos.getZ() + sourceScanRadius; z++) {
                for (int x = pos.getX() - sourceScanRadius; x <= pos.getX() + sourceScanRadius; x++) {
                    scan.set(x, y, z);
                    RGBLightColor4 source = RGBRealLightEngine.sourceColorAt(level, scan);
                    if (source.active()) {
                        propagateFrom(level, scan.immutable(), source, clearRadius, pos);
                    }
                }
            }
        }
    }

    /**
     * chunkX << 4 gives the chunk's minimum block X. Y runs from -64 to 384 in steps of 16, so 29
     * centres from y -56 to 392 are each passed to invalidateAround with their own checks and
     * scans.
     */
    public static void invalidateChunk(BlockAndTintGetter level, int chunkX, int chunkZ) {
        if (!RGBRealLightEngine.enabled() || level == null) {
            return;
        }
        rememberLevel(level);
        if (CLIENT_DISCONNECTING) {
            return;
        }
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        for (int y = -64; y <= 384; y += 16) {
            invalidateAround(level, new BlockPos(minX + 8, y + 8, minZ + 8));
        }
    }

    /**
     * Breadth-first flood from one emitter: each polled node is max-merged into storage, opaque
     * barriers receive only a surface colour, and other neighbours are enqueued with the colour
     * dimmed by their dampening.
     */
    private static void propagateFrom(BlockAndTintGetter level, BlockPos sourcePos, RGBLightColor4 sourceColor, int affectedRadius, BlockPos affectedCenter) {
        ArrayDeque<Node> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(new Node(sourcePos, sourceColor));
        int processed = 0;

        while (!queue.isEmpty() && processed++ < MAX_PROPAGATION_NODES) {
            Node node = queue.poll();
            if (node.color == null || !node.color.active()) {
                continue;
            }
            // Nodes outside the cube of affectedRadius plus radius() around the refresh centre are
            // dropped before they touch storage. This bounds the BFS even when the source lies far
            // from the centre; it is the cube the sources are scanned in, so no source found is dropped.
            int reach = affectedRadius + radius();
            if (Math.abs(node.pos.getX() - affectedCenter.getX()) > reach || Math.abs(node.pos.getY() - affectedCenter.getY()) > reach
                    || Math.abs(node.pos.getZ() - affectedCenter.getZ()) > reach) {
                continue;
            }

            long key = node.pos.asLong();
            RGBLightColor4 old = STORAGE.get(node.pos);
            RGBLightColor4 merged = old.max(node.color);
            // A node proceeds if it raised the stored colour or its position is new to this BFS.
            // visited.add runs only when the colour is unchanged, so positions that raised the
            // colour are not marked visited.
            if (merged.r() == old.r() && merged.g() == old.g() && merged.b() == old.b() && !visited.add(key)) {
                continue;
            }
            STORAGE.set(node.pos, merged);

            for (Direction direction : Direction.values()) {
                BlockPos next = node.pos.relative(direction);
                if (isRgbPropagationBarrier(level, next)) {
                    // A coloured cave naturally reveals its colour on the bounding wall. Store only
                    // the surface boundary; do not continue through the solid, so it does not bleed
                    // behind the rock and does not pay for tunnel-length scans.
                    RGBLightColor4 surfaceColor = node.color.attenuate(1);
                    // setMax here means a wall lit from several sides keeps its brightest surface
                    // value.
                    if (surfaceColor.active()) {
                        STORAGE.setMax(next, surfaceColor);
                    }
                    continue;
                }

                RGBLightColor4 nextColor = attenuateThrough(level, next, node.color);
                if (!nextColor.active()) {
                    continue;
                }
                queue.add(new Node(next, nextColor));
            }
        }
    }

    /**
     * Dampening is at least 1, so a block reporting 0 still attenuates the colour; a failing state
     * lookup also uses 1.
     */
    private static RGBLightColor4 attenuateThrough(BlockAndTintGetter level, BlockPos pos, RGBLightColor4 incoming) {
        int dampening = 1;
        try {
            BlockState state = level.getBlockState(pos);
            // Leaves and glass are semi-transparent. Solids behave like heavy dampening.
            dampening = Math.max(1, state.getLightDampening());
        } catch (Throwable ignored) {
            dampening = 1;
        }
        return incoming.attenuate(dampening);
    }

    /**
     * Cheap render-time check: true when an opaque solid occluder is placed near a stored RGB field,
     * so callers know the RGB-lit frame data should be rebuilt.
     */
    public static boolean shouldInvalidateForOccluder(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        if (!RGBRealLightEngine.enabled() || level == null || pos == null || state == null) {
            return false;
        }
        if (!isOpaqueSolidBarrierState(state)) {
            return false;
        }
        return STORAGE.hasActiveNear(pos, radius() + 1);
    }

    /**
     * Any lookup failure returns false, so the BFS continues through the position rather than
     * stopping there.
     */
    private static boolean isRgbPropagationBarrier(BlockAndTintGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state;
        try {
            state = level.getBlockState(pos);
        } catch (Throwable ignored) {
            return false;
        }
        if (!isOpaqueSolidBarrierState(state)) {
            return false;
        }

        try {
            // Do not block inside another RGB emitter; emitter-to-emitter merges are useful.
            return !RGBRealLightEngine.rgbEmitterAt(level, pos);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * All three must hold: full dampening of 15 or more, occluding, and solid render.
     */
    private static boolean isOpaqueSolidBarrierState(BlockState state) {
        if (state == null) {
            return false;
        }
        try {
            return state.getLightDampening() >= 15 && state.canOcclude() && state.isSolidRender();
        } catch (Throwable ignored) {
            // Stay conservative for modded state implementations.
            return false;
        }
    }

    /**
     * bootstrapAllowedAt is checked before the enabled and null checks. Section coordinates use an
     * arithmetic shift, so block (35, -3, 20) maps to section (2, -1, 1).
     */
    public static void ensureBootstrapped(BlockAndTintGetter level, BlockPos pos) {
        if (!RGBRealLightEngine.bootstrapAllowedAt(pos)) {
            return;
        }
        if (!RGBRealLightEngine.enabled() || level == null || pos == null) {
            return;
        }
        rememberLevel(level);
        if (CLIENT_DISCONNECTING) {
            return;
        }
        int sx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int sz = pos.getZ() >> 4;
        long key = sectionKey(sx, sy, sz);
        if (!READY_SECTIONS.contains(key)) {
            long now = System.nanoTime();
            Long retryAfter = RETRY_AFTER_NANOS.get(key);
            // A null entry means no earlier empty scan, so the section is scanned now.
            if (retryAfter == null || now >= retryAfter) {
                BlockPos sectionCenter = sectionCenter(sx, sy, sz);
                // Uses the index only; a miss starts the 350 ms backoff.
                boolean found = refreshSection(level, sx, sy, sz);
                if (found) {
                    READY_SECTIONS.add(key);
                    RETRY_AFTER_NANOS.remove(key);
                    RGBRenderInvalidator.dirtyAfterBootstrap(sectionCenter, radius());
                } else {
                    // A section can be sampled before its neighbouring chunks have fully
                    // materialized. Remember that it is still waiting for a source, but do not
                    // rescan it on every vertex. This keeps far emitters visible once neighbouring
                    // chunks become loaded without turning idle unlit caves into a per-frame scan.
                    RETRY_AFTER_NANOS.put(key, now + EMPTY_RETRY_NANOS);
                }
            }
        }
        // Runs whether or not this section was ready, so queued work advances with every sample.
        drainRefreshQueue(level, MAX_REFRESHES_PER_SAMPLE);
    }


    /** Drains queued source and section refreshes within the given budget. */
    static void processPendingBootstrap(BlockAndTintGetter level, int budget) {
        // A non-positive budget does nothing; otherwise the budget is passed on as given.
        if (level == null || budget <= 0 || CLIENT_DISCONNECTING) {
            return;
        }
        rememberLevel(level);
        if (CLIENT_DISCONNECTING) {
            return;
        }
        drainRefreshQueue(level, Math.max(1, budget));
    }

    /**
     * RETRY_AFTER_NANOS is not counted; backoff entries alone are not pending work.
     */
    static boolean hasPendingBootstrapWork() {
        return !SOURCE_BOOTSTRAP_QUEUE.isEmpty() || !REFRESH_QUEUE.isEmpty();
    }

    /**
     * Storage and READY_SECTIONS are kept; only queued work and backoff timers go.
     */
    static void clearPendingBootstrapWork() {
        RETRY_AFTER_NANOS.clear();
        REFRESH_QUEUE.clear();
        SOURCE_BOOTSTRAP_QUEUE.clear();
    }

    /**
     * The position is stored as an immutable copy, so a mutable caller position changed later does
     * not move the request.
     */
    public static void scheduleSourceBootstrap(BlockPos pos) {
        if (CLIENT_DISCONNECTING) {
            return;
        }
        if (pos == null) {
            return;
        }
        SOURCE_BOOTSTRAP_QUEUE.add(pos.immutable());
    }


    /**
     * The client's current level is preferred over the given getter, so different getters for one
     * client level share one identity. A present client level also clears the disconnect flag and
     * notifies the render invalidator on every call.
     */
    private static void rememberLevel(BlockAndTintGetter level) {
        int identity;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.level != null) {
                CLIENT_DISCONNECTING = false;
                RGBRenderInvalidator.onClientWorldReady();
                identity = System.identityHashCode(minecraft.level);
            } else {
                identity = System.identityHashCode(level);
            }
        } catch (Throwable ignored) {
            identity = System.identityHashCode(level);
        }
        int previous = lastLevelIdentity;
        // Any identity change, including the first call after startup, clears all RGB state.
        if (previous != identity) {
            lastLevelIdentity = identity;
            invalidateAll();
        }
    }

    /**
     * Covers every section the cube touches. For x = 20 and radius 8, blocks 12..28 map to
     * sections 0..1, so up to eight requests per change are queued; readiness and backoff are
     * reset for each.
     */
    private static void queueRefreshAround(BlockPos pos, int radius) {
        int minX = (pos.getX() - radius) >> 4;
        int maxX = (pos.getX() + radius) >> 4;
        int minY = (pos.getY() - radius) >> 4;
        int maxY = (pos.getY() + radius) >> 4;
        int minZ = (pos.getZ() - radius) >> 4;
        int maxZ = (pos.getZ() + radius) >> 4;
        for (int sx = minX; sx <= maxX; sx++) {
            for (int sy = minY; sy <= maxY; sy++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    long key = sectionKey(sx, sy, sz);
                    READY_SECTIONS.remove(key);
                    RETRY_AFTER_NANOS.remove(key);
                    REFRESH_QUEUE.add(new RefreshRequest(sectionCenter(sx, sy, sz), key));
                }
            }
        }
    }

    /**
     * Phase one turns up to budget emitter positions into section requests; phase two handles up
     * to budget requests, so one call can do up to twice budget units of work.
     */
    private static void drainRefreshQueue(BlockAndTintGetter level, int budget) {
        for (int i = 0; i < budget; i++) {
            BlockPos bootstrapPos = SOURCE_BOOTSTRAP_QUEUE.poll();
            if (bootstrapPos == null) {
                break;
            }
            int sx = bootstrapPos.getX() >> 4;
            int sy = bootstrapPos.getY() >> 4;
            int sz = bootstrapPos.getZ() >> 4;
            long key = sectionKey(sx, sy, sz);
            READY_SECTIONS.remove(key);
            RETRY_AFTER_NANOS.remove(key);
            REFRESH_QUEUE.add(new RefreshRequest(sectionCenter(sx, sy, sz), key));
        }

        for (int i = 0; i < budget; i++) {
            RefreshRequest request = REFRESH_QUEUE.poll();
            if (request == null) {
                return;
            }
            // Skips duplicates for sections already filled by an earlier request.
            if (READY_SECTIONS.contains(request.sectionKey)) {
                continue;
            }
            // Scan radius radius() + 2 matches invalidateAround's clear radius, and the
            // brute-force fallback is allowed here, unlike in refreshSection.
            boolean found = refreshAround(level, request.center, radius() + 2, true);
            if (found) {
                READY_SECTIONS.add(request.sectionKey);
                RETRY_AFTER_NANOS.remove(request.sectionKey);
                RGBRenderInvalidator.dirtyAfterBootstrap(request.center, radius());
            } else {
                // Returning false is the common "neighbours are not ready yet" case, not only an
                // empty section. Retry shortly so a far emitter appears without manually touching
                // light or re-entering the world.
                RETRY_AFTER_NANOS.put(request.sectionKey, System.nanoTime() + EMPTY_RETRY_NANOS);
            }
        }
    }

    /**
     * The index lookup radius is radius() + 22, so 26 to 37 for radius 4 to 15; with radius
     * clamped to 15, the limit of 40 is never reached.
     */
    private static boolean refreshSection(BlockAndTintGetter level, int sx, int sy, int sz) {
        BlockPos center = sectionCenter(sx, sy, sz);
        int sourceScanRadius = Math.min(40, radius() + 22);
        return refreshAround(level, center, sourceScanRadius, false);
    }

    /**
     * Any indexed source ends the search with true and skips the cube scan. Otherwise, if allowed,
     * the whole cube is scanned, e.g. 21³ = 9,261 positions for scanRadius 10, and each emitter
     * found is added to the index so later refreshes hit it.
     */
    private static boolean refreshAround(BlockAndTintGetter level, BlockPos center, int scanRadius, boolean allowFallbackScan) {
        // A one-element array because the lambda can capture only effectively final locals.
        boolean[] indexedFound = new boolean[]{false};
        RGBSourceIndex.forEachSourceAround(center, scanRadius, (sourcePos, sourceColor) -> {
            indexedFound[0] = true;
            propagateFrom(level, sourcePos, sourceColor, scanRadius, center);
        });
        if (indexedFound[0]) {
            return true;
        }
        if (!allowFallbackScan) {
            return false;
        }

        boolean foundAny = false;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int y = center.getY() - scanRadius; y <= center.getY() + scanRadius; y++) {
            for (int z = center.getZ() - scanRadius; z <= center.getZ() + scanRadius; z++) {
                for (int x = center.getX() - scanRadius; x <= center.getX() + scanRadius; x++) {
                    scan.set(x, y, z);
                    RGBLightColor4 source = RGBRealLightEngine.sourceColorAt(level, scan);
                    if (source.active()) {
                        BlockPos sourcePos = scan.immutable();
                        RGBSourceIndex.update(sourcePos, source);
                        foundAny = true;
                        propagateFrom(level, sourcePos, source, scanRadius, center);
                    }
                }
            }
        }
        return foundAny;
    }

    /**
     * Same section range as queueRefreshAround but only resets readiness and backoff, queuing
     * nothing.
     */
    private static void clearReadySectionsAround(BlockPos pos, int radius) {
        int minX = (pos.getX() - radius) >> 4;
        int maxX = (pos.getX() + radius) >> 4;
        int minY = (pos.getY() - radius) >> 4;
        int maxY = (pos.getY() + radius) >> 4;
        int minZ = (pos.getZ() - radius) >> 4;
        int maxZ = (pos.getZ() + radius) >> 4;
        for (int sx = minX; sx <= maxX; sx++) {
            for (int sy = minY; sy <= maxY; sy++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    long key = sectionKey(sx, sy, sz);
                    READY_SECTIONS.remove(key);
                    RETRY_AFTER_NANOS.remove(key);
                }
            }
        }
    }

    /**
     * The RGB field can only raise vanilla block light. The strongest channel divided by 17 gives
     * 0..15 from 0..255: colour (200, 80, 40) gives 11, so vanilla block light 7 becomes 11 and
     * sky light stays the same.
     */
    public static int packedLightAt(BlockAndTintGetter level, BlockPos blockPos, float localX, float localY, float localZ, int vanillaPackedLight) {
        if (!RGBRealLightEngine.enabled() || blockPos == null) {
            return vanillaPackedLight;
        }
        ensureBootstrapped(level, blockPos);
        RGBLightColor8 color = sampleTrilinear(sampleX(blockPos, localX), sampleY(blockPos, localY), sampleZ(blockPos, localZ));
        if (!color.active()) {
            return vanillaPackedLight;
        }

        // RGB should tint the scene, not replace the whole Minecraft light field. Keep sky light and
        // vanilla block light as they are, and only lift the block-light channel when the RGB field is brighter.
        int sky = LightCoordsUtil.sky(vanillaPackedLight);
        int vanillaBlock = LightCoordsUtil.block(vanillaPackedLight);
        int rgbBlock = Math.max(color.r(), Math.max(color.g(), color.b())) / 17;
        return LightCoordsUtil.pack(Math.max(vanillaBlock, rgbBlock), sky);
    }

    /**
     * Reads storage only; unlike packedLightAt it triggers no bootstrap or queue work.
     */
    public static RGBLightColor8 lightColorAt(BlockPos blockPos, float localX, float localY, float localZ) {
        if (!RGBRealLightEngine.enabled() || blockPos == null) {
            return RGBLightColor8.BLACK;
        }
        // Renderers sample local cell coordinates. Convert them to continuous world coordinates and
        // interpolate trilinearly between neighbouring cell centres.
        double x = sampleX(blockPos, localX);
        double y = sampleY(blockPos, localY);
        double z = sampleZ(blockPos, localZ);
        return sampleTrilinear(x, y, z);
    }

    /**
     * Subtracting 0.5 puts cell centres on integers: block x 10 with local 0.5 samples cell 10
     * exactly, while local 0 gives 9.5, halfway between cells 9 and 10.
     */
    private static double sampleX(BlockPos blockPos, float localX) {
        return blockPos.getX() + clamp(localX, 0f, 1f) - 0.5;
    }

    private static double sampleY(BlockPos blockPos, float localY) {
        return blockPos.getY() + clamp(localY, 0f, 1f) - 0.5;
    }

    private static double sampleZ(BlockPos blockPos, float localZ) {
        return blockPos.getZ() + clamp(localZ, 0f, 1f) - 0.5;
    }

    /**
     * Blends the eight surrounding cells along X, then Y, then Z. At (9.5, 4.0, 7.0), tx is 0.5
     * and ty and tz are 0, so the result is the midpoint of cells 9 and 10 at y 4, z 7.
     */
    public static RGBLightColor8 sampleTrilinear(double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double tx = x - x0;
        double ty = y - y0;
        double tz = z - z0;

        RGBLightColor8 c000 = sampleCellContinuous(x0, y0, z0);
        RGBLightColor8 c100 = sampleCellContinuous(x0 + 1, y0, z0);
        RGBLightColor8 c010 = sampleCellContinuous(x0, y0 + 1, z0);
        RGBLightColor8 c110 = sampleCellContinuous(x0 + 1, y0 + 1, z0);
        RGBLightColor8 c001 = sampleCellContinuous(x0, y0, z0 + 1);
        RGBLightColor8 c101 = sampleCellContinuous(x0 + 1, y0, z0 + 1);
        RGBLightColor8 c011 = sampleCellContinuous(x0, y0 + 1, z0 + 1);
        RGBLightColor8 c111 = sampleCellContinuous(x0 + 1, y0 + 1, z0 + 1);

        RGBLightColor8 c00 = RGBLightColor8.lerp(c000, c100, tx);
        RGBLightColor8 c10 = RGBLightColor8.lerp(c010, c110, tx);
        RGBLightColor8 c01 = RGBLightColor8.lerp(c001, c101, tx);
        RGBLightColor8 c11 = RGBLightColor8.lerp(c011, c111, tx);
        RGBLightColor8 c0 = RGBLightColor8.lerp(c00, c10, ty);
        RGBLightColor8 c1 = RGBLightColor8.lerp(c01, c11, ty);
        return RGBLightColor8.lerp(c0, c1, tz);
    }

    /**
     * A lit cell becomes the max of its own colour and its brightest face neighbour attenuated
     * once; an unlit cell returns black at once without reading its neighbours.
     */
    private static RGBLightColor8 sampleCellContinuous(int x, int y, int z) {
        // Unlit cells stay black, so neighbouring light never spreads into empty cells.
        RGBLightColor4 direct = STORAGE.get(x, y, z);
        if (!direct.active()) {
            return RGBLightColor8.BLACK;
        }

        RGBLightColor4 adjacent = RGBLightColor4.BLACK;
        adjacent = adjacent.max(STORAGE.get(x + 1, y, z));
        adjacent = adjacent.max(STORAGE.get(x - 1, y, z));
        adjacent = adjacent.max(STORAGE.get(x, y + 1, z));
        adjacent = adjacent.max(STORAGE.get(x, y - 1, z));
        adjacent = adjacent.max(STORAGE.get(x, y, z + 1));
        adjacent = adjacent.max(STORAGE.get(x, y, z - 1));

        // The brightest face neighbour, one step dimmer, may raise a lit cell to soften edges.
        RGBLightColor4 softenedAdjacent = adjacent.active() ? adjacent.attenuate(1) : RGBLightColor4.BLACK;
        return RGBLightColor8.from4(direct.max(softenedAdjacent));
    }


    private static long sectionKey(int sx, int sy, int sz) {
        return SectionPos.asLong(sx, sy, sz);
    }

    /**
     * Block centre of the 16-block section: section 2 gives coordinate 40, section -1 gives -8.
     */
    private static BlockPos sectionCenter(int sx, int sy, int sz) {
        return new BlockPos((sx << 4) + 8, (sy << 4) + 8, (sz << 4) + 8);
    }

    /**
     * The cached setting is clamped to 4..15: 20 gives 15, 0 gives 4.
     */
    private static int radius() {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, RGBRealLightEngine.radiusCached()));
    }

    /**
     * Non-finite input maps to 0.5, the cell centre, instead of either edge.
     */
    private static float clamp(float v, float min, float max) {
        if (!Float.isFinite(v)) {
            return 0.5f;
        }
        return v < min ? min : Math.min(v, max);
    }

    /**
     * One BFS entry: the position and the colour arriving there.
     */
    private record Node(BlockPos pos, RGBLightColor4 color) {
    }

    /**
     * A queued section refresh: the centre used for scanning and the key used for readiness and
     * backoff.
     */
    private record RefreshRequest(BlockPos center, long sectionKey) {
    }
}
