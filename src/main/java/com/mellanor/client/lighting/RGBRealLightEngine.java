/*
 * Computes colored block light for client rendering and tints vertex light and color with it. A
 * source's color comes either from a block whose registry name ends in three color numbers and
 * "_glow", or from a chiseled block entity read through reflection, whose parts' colors are
 * blended by weight. Per-position chiseled results are cached under a key mixed with an epoch, and
 * every invalidation bumps that epoch before forwarding to RGBLightEngine and
 * RGBRenderInvalidator. processClientTick drains per-tick budgets of dirty-position relights,
 * stale-source cleanups and pending bootstraps. A dimension switch or a disconnect first saves
 * through RGBLightPersistence, then clears the shared state.
 */
package com.mellanor.client.lighting;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.mellanor.client.cnb.RGBCnbGeometryBakeDebouncer;
import com.mellanor.client.cnb.RGBCnbReloadWakeup;
import com.mellanor.client.config.RGBClientConfig;
import com.mellanor.client.lighting.RGBLightPersistence.PersistedCnbSource;
import com.mellanor.runtime.RGBRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class RGBRealLightEngine {
    public static final String MOD_ID = "mellanor";

    /**
     * Needs three numbers of one to three digits joined by underscores, then optionally an
     * underscore with more digits, then optionally "_glow" or "_glass" at the end; for
     * "lamp_255_128_0_glow" the groups are 255, 128 and 0.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile(".*?(\\d{1,3})_(\\d{1,3})_(\\d{1,3})(?:_\\d+)?(?:_glow|_glass)?$");

    /**
     * Once RGB_BY_BLOCK holds more entries than this, it is cleared outright rather than trimmed.
     */
    private static final int RGB_CACHE_LIMIT = 65536;
    /**
     * Past this size CNB_CACHE is cleared wholesale, checked on each insert and on each
     * invalidation.
     */
    private static final int CNB_CACHE_LIMIT = 65536;
    /**
     * At most this many parts of one chiseled block count toward its color; the rest are ignored.
     */
    private static final int MAX_CNB_ENTRIES = 1024;

    /**
     * Holds the parse result for each block, including -1 for blocks without a color, so a failed
     * parse is not repeated.
     */
    private static final Map<Block, Integer> RGB_BY_BLOCK = new ConcurrentHashMap<>();
    /**
     * Keyed by cnbKey, so a lookup only hits entries stored during the current epoch; NONE results
     * are cached too.
     */
    private static final Map<Long, CnbSource> CNB_CACHE = new ConcurrentHashMap<>();
    /**
     * Reflective handles for each block entity class; INVALID is cached for non-chiseled classes,
     * so each class is inspected only once.
     */
    private static final Map<Class<?>, CnbAccess> CNB_ACCESS = new ConcurrentHashMap<>();
    /**
     * Per-tick budgets of the client tick: AUTO relights of dirty positions, deferred stale-source
     * cleanups and queued section refreshes.
     */
    private static final int AUTO_RELIGHTS_PER_TICK = 4;
    private static final int SOURCE_CLEANUPS_PER_TICK = 8;
    private static final int PENDING_BOOTSTRAP_PER_TICK = 8;

    // Known chiseled sources by packed position, kept so they can be saved and answered while a
    // restored block entity cannot give its data yet.
    private static final Map<Long, PersistedCnbSource> KNOWN_CNB_SOURCES = new ConcurrentHashMap<>();
    /**
     * Positions registered from saved data; a refresh of the block entity at a position takes it
     * out of this set.
     */
    private static final Set<Long> CNB_RECOVERY_CANDIDATES = ConcurrentHashMap.newKeySet();
    /**
     * Drained by processClientTick, at most SOURCE_CLEANUPS_PER_TICK positions a tick.
     */
    private static final Queue<BlockPos> PENDING_SOURCE_CLEANUP = new ConcurrentLinkedQueue<>();
    // Positions whose light waits for a relight, per dimension id.
    private static final Map<String, Set<Long>> DIRTY_POSITIONS = new ConcurrentHashMap<>();

    /**
     * Incremented by every invalidation; only its low 20 bits reach cnbKey.
     */
    private static volatile long epoch = 1L;

    private RGBRealLightEngine() {
    }

    /**
     * Any failure while reading the config counts as enabled.
     */
    public static boolean enabled() {
        try {
            return RGBClientConfig.rgbEnabled();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Refreshes the config cache, then keeps the radius within 4..15, so 20 becomes 15 and 0
     * becomes 4.
     */
    public static int radiusCached() {
        RGBClientConfig.refreshCache();
        return clampInt(RGBClientConfig.RADIUS_CACHED, 4, 15);
    }

    public static float strengthCached() {
        RGBClientConfig.refreshCache();
        return clamp(RGBClientConfig.STRENGTH_CACHED, 0.0F, 2.0F);
    }

    /**
     * The epoch bump already makes old chiseled keys miss; clearing the map also releases those
     * entries.
     */
    public static void invalidateAll() {
        RGBClientConfig.refreshCache();
        epoch++;
        RGBLightEngine.invalidateAll();
        CNB_CACHE.clear();
    }

    public static void onClientDisconnect() {
        // Saved while the level and light are still there; a second call on the same disconnect
        // finds nothing loaded and saves nothing.
        RGBLightPersistence.saveCurrentIfReady();
        RGBLightPersistence.reset();
        RGBRuntime.resetClientState();
        // The shared maps and queues are cleared only after the save above has run.
        KNOWN_CNB_SOURCES.clear();
        CNB_RECOVERY_CANDIDATES.clear();
        PENDING_SOURCE_CLEANUP.clear();
        DIRTY_POSITIONS.clear();
        epoch++;
        CNB_CACHE.clear();
        RGBLightEngine.onClientDisconnect();
        RGBRenderInvalidator.onClientDisconnect();
    }

    /**
     * Client tick work, run at the end of every Minecraft tick on the client thread.
     */
    public static void processClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level none of the tick work runs, and the queues keep their contents
        // for a later tick.
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        RGBLightPersistence.tick();

        String dimension = RGBLightPersistence.currentDimension();
        // A bake request is consumed once and has no budget; when there is no player the center is
        // null, so a bake not marked all relights nothing.
        RGBRuntime.BakeRequest bake = RGBRuntime.consumeBakeRequest();
        if (bake != null) {
            BlockPos center = minecraft.player == null ? null : minecraft.player.blockPosition();
            relightDirtyPositions(dimension, bake.all(), center, bake.radius(), Integer.MAX_VALUE);
        }
        // In AUTO mode up to four dirty positions per tick are relit, whatever their distance.
        if (RGBRuntime.clientTargetAuto()) {
            relightDirtyPositions(dimension, true, null, 0, AUTO_RELIGHTS_PER_TICK);
        }

        for (int i = 0; i < SOURCE_CLEANUPS_PER_TICK; i++) {
            // Stops as soon as the queue is empty; each stale position leaves the source index
            // before its surroundings are relit.
            BlockPos stale = PENDING_SOURCE_CLEANUP.poll();
            if (stale == null) {
                break;
            }
            RGBSourceIndex.remove(stale);
            invalidateAround(stale);
        }

        RGBLightEngine.processPendingBootstrap(minecraft.level, PENDING_BOOTSTRAP_PER_TICK);
        RGBCnbGeometryBakeDebouncer.processDeferred();
        RGBCnbReloadWakeup.processPending();
    }

    /**
     * Relights at most budget dirty positions of the dimension: all of them, or only those within
     * the radius (a cube) around the center, and drops them.
     */
    private static void relightDirtyPositions(String dimension, boolean all, BlockPos center, int radius, int budget) {
        // A dimension with no set, or an empty one, ends here.
        Set<Long> dirty = DIRTY_POSITIONS.get(dimension);
        if (dirty == null || dirty.isEmpty()) {
            return;
        }
        int relit = 0;
        // Iterates over a copy, so removing from the live set inside the loop is allowed and
        // positions added meanwhile wait for a later call.
        for (Long packed : new ArrayList<>(dirty)) {
            if (relit >= budget) {
                return;
            }
            BlockPos pos = BlockPos.of(packed);
            // Out-of-range positions stay dirty and do not count toward the budget; with center
            // (0,64,0) and radius 16, position (24,72,8) is skipped because 24 exceeds 16.
            if (!all && (center == null
                    || Math.abs(pos.getX() - center.getX()) > radius
                    || Math.abs(pos.getY() - center.getY()) > radius
                    || Math.abs(pos.getZ() - center.getZ()) > radius)) {
                continue;
            }
            dirty.remove(packed);
            invalidateAround(pos);
            relit++;
        }
    }

    /**
     * Lazy filling gate, asked once per sampled vertex. It waits for the lightmap of a known world
     * and dimension to load; in MANUAL mode it records the position's section for a later bake
     * and refuses.
     */
    static boolean bootstrapAllowedAt(BlockPos pos) {
        if (!RGBRuntime.clientBootstrapAllowed()) {
            return false;
        }
        String worldId = RGBRuntime.clientWorldId();
        // With no world id, or a blank one, readiness of the saved lightmap is not awaited.
        if (worldId != null && !worldId.isBlank() && !RGBLightPersistence.readyForCurrentDimension()) {
            return false;
        }
        if (RGBRuntime.clientTargetAuto()) {
            return true;
        }
        if (pos != null) {
            // Records the center of the 16-block section: (-3,70,35) becomes (-16+8, 64+8, 32+8) =
            // (-8,72,40), so every position in one section shares a single dirty entry.
            DIRTY_POSITIONS.computeIfAbsent(RGBLightPersistence.currentDimension(), ignored -> ConcurrentHashMap.newKeySet())
                    .add(BlockPos.asLong((pos.getX() & ~15) + 8, (pos.getY() & ~15) + 8, (pos.getZ() & ~15) + 8));
        }
        // In MANUAL mode this returns false even after the position has been recorded.
        return false;
    }

    /**
     * Runs while the loaded world id and dimension are still the previous ones: saves them, then
     * drops what the restore of the next context does not replace.
     */
    static void prepareForPersistenceDimensionSwitch() {
        // Saving comes first, while the old dimension's data are still current; KNOWN_CNB_SOURCES
        // and DIRTY_POSITIONS are left for the restore methods to replace.
        RGBLightPersistence.saveCurrentIfReady();
        invalidateAll();
        CNB_RECOVERY_CANDIDATES.clear();
        PENDING_SOURCE_CLEANUP.clear();
    }

    static List<PersistedCnbSource> snapshotPersistedCnbSources() {
        // Returns a copy, so later changes to the map do not alter the caller's list.
        return new ArrayList<>(KNOWN_CNB_SOURCES.values());
    }

    static void restorePersistedCnbSources(List<PersistedCnbSource> sources) {
        // Replaces the whole map; null entries are skipped, and for repeated positions the last
        // entry wins.
        KNOWN_CNB_SOURCES.clear();
        for (PersistedCnbSource source : sources) {
            if (source != null) {
                KNOWN_CNB_SOURCES.put(source.packedPos(), source);
            }
        }
    }

    static List<Long> snapshotDirtyPositions(String dimension) {
        Set<Long> dirty = DIRTY_POSITIONS.get(dimension);
        return dirty == null ? new ArrayList<>() : new ArrayList<>(dirty);
    }

    static void restoreDirtyPositions(String dimension, List<Long> positions) {
        // The dimension's set is replaced by a fresh concurrent set; nulls are dropped and
        // duplicates collapse.
        Set<Long> dirty = ConcurrentHashMap.newKeySet();
        for (Long packed : positions) {
            if (packed != null) {
                dirty.add(packed);
            }
        }
        DIRTY_POSITIONS.put(dimension, dirty);
    }

    static void registerPersistedCnbRecoveryCandidates(Set<Long> positions) {
        // Adds to the existing candidates without replacing them.
        CNB_RECOVERY_CANDIDATES.addAll(positions);
    }

    public static boolean isPersistedCnbRecoveryCandidate(BlockPos pos) {
        return pos != null && CNB_RECOVERY_CANDIDATES.contains(pos.asLong());
    }

    static boolean isLoadedChiseledBlockForPersistence(BlockPos pos) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            // True only for a loaded position whose block entity class implements one of the
            // accessor interfaces; any failure counts as false.
            if (minecraft == null || minecraft.level == null || pos == null || !minecraft.level.isLoaded(pos)) {
                return false;
            }
            BlockEntity be = minecraft.level.getBlockEntity(pos);
            return be != null && implementsCnbAccessor(be.getClass());
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void deferPersistedSourceCleanup(List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (pos != null) {
                // Null positions are skipped; the rest wait for processClientTick.
                PENDING_SOURCE_CLEANUP.add(pos);
            }
        }
    }

    /**
     * Relights around a client chiseled block entity; the epoch bump of invalidateAround makes its
     * source computed fresh and re-indexed. Block entities of any other level, such as the
     * integrated server's, are ignored.
     */
    public static void refreshCnbBlockEntity(Object blockEntity) {
        if (blockEntity instanceof BlockEntity be && be.getLevel() != null && be.getLevel() == clientLevel()) {
            CNB_RECOVERY_CANDIDATES.remove(be.getBlockPos().asLong());
            invalidateAround(be.getBlockPos());
        }
    }

    public static void removeCnbBlockEntity(Object blockEntity) {
        if (blockEntity instanceof BlockEntity be && be.getLevel() != null && be.getLevel() == clientLevel()) {
            // Forgetting the saved source first means a later computeCnbSource that finds no block
            // entity here answers NONE instead of the remembered color.
            KNOWN_CNB_SOURCES.remove(be.getBlockPos().asLong());
            RGBSourceIndex.remove(be.getBlockPos());
            invalidateAround(be.getBlockPos());
        }
    }

    public static void invalidateAround(BlockPos pos) {
        RGBClientConfig.refreshCache();
        // The bump changes the cache key of every position, so all chiseled sources are recomputed
        // on next use, not only this one.
        epoch++;
        BlockAndTintGetter level = clientLevel();
        if (level != null) {
            RGBLightEngine.invalidateAround(level, pos);
        }
        // The size check sits here because entries stored under the old epoch can no longer be
        // reached by lookups.
        if (CNB_CACHE.size() > CNB_CACHE_LIMIT) {
            CNB_CACHE.clear();
        }
        RGBRenderInvalidator.dirtyAround(pos, radiusCached());
    }

    public static void invalidateChunk(int chunkX, int chunkZ) {
        RGBClientConfig.refreshCache();
        epoch++;
        BlockAndTintGetter level = clientLevel();
        if (level != null) {
            RGBLightEngine.invalidateChunk(level, chunkX, chunkZ);
        }
        if (CNB_CACHE.size() > CNB_CACHE_LIMIT) {
            CNB_CACHE.clear();
        }
        RGBRenderInvalidator.dirtyChunk(chunkX, chunkZ);
    }

    public static void settleAfterServerSync(BlockPos pos) {
        // Unlike invalidateAround, this neither bumps the epoch nor clears caches; it only
        // schedules a bootstrap and marks nearby renders dirty.
        if (!enabled() || pos == null) {
            return;
        }

        RGBClientConfig.refreshCache();
        RGBLightEngine.scheduleSourceBootstrap(pos);
        RGBRenderInvalidator.dirtyAfterServerSync(pos, radiusCached());
    }

    public static RGBLightColor4 sourceColorAt(BlockAndTintGetter level, BlockPos pos) {
        if (!enabled() || level == null || pos == null) {
            return RGBLightColor4.BLACK;
        }

        BlockState state;
        try {
            state = level.getBlockState(pos);
        } catch (Throwable ignored) {
            return RGBLightColor4.BLACK;
        }

        RGBLightColor4 direct = directSource(state);

        CnbSource cnb = cnbSource(level, pos);
        // Without an active chiseled source, the direct result is returned as is, BLACK included.
        if (!cnb.active()) {
            return direct;
        }

        // Chiseled energy (0.24..1) becomes an emission of 0..15; energy 0.5 gives round(7.5) = 8.
        RGBLightColor4 cnbColor = RGBLightColor4.fromRgbAndEmission(cnb.rgb, Math.round(cnb.energy * 15.0F));

        if (!direct.active()) {
            return cnbColor;
        }

        // With both sources active, each channel takes the larger value, so a red direct source
        // and a blue chiseled source together light both channels.
        return new RGBLightColor4(
                Math.max(direct.r(), cnbColor.r()),
                Math.max(direct.g(), cnbColor.g()),
                Math.max(direct.b(), cnbColor.b())
        );
    }

    /**
     * Looks only at the registry-name color; chiseled block entities are not consulted here.
     */
    public static boolean directEmitterAt(BlockAndTintGetter level, BlockPos pos) {
        if (!enabled() || level == null || pos == null) {
            return false;
        }

        try {
            return directSource(level.getBlockState(pos)).active();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean rgbEmitterAt(BlockAndTintGetter level, BlockPos pos) {
        if (!enabled() || level == null || pos == null) {
            return false;
        }

        // A failure in the direct check falls through to the chiseled check instead of answering
        // false.
        try {
            if (directSource(level.getBlockState(pos)).active()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            return cnbSource(level, pos).active();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A source needs both vanilla light emission above zero and a parsed color; an emitting block
     * without a color name, or a colored name that emits nothing, gives BLACK.
     */
    private static RGBLightColor4 directSource(BlockState state) {
        if (state == null) {
            return RGBLightColor4.BLACK;
        }

        int emission;
        try {
            emission = state.getLightEmission();
        } catch (Throwable ignored) {
            emission = 0;
        }

        if (emission <= 0) {
            return RGBLightColor4.BLACK;
        }

        int rgb = rgbForState(state);
        if (rgb < 0) {
            return RGBLightColor4.BLACK;
        }

        return RGBLightColor4.fromRgbAndEmission(rgb, emission);
    }

    public static int applyPackedLight(
            BlockAndTintGetter level,
            BlockPos pos,
            float localX,
            float localY,
            float localZ,
            int vanillaPackedLight
    ) {
        int packed = RGBLightEngine.packedLightAt(level, pos, localX, localY, localZ, vanillaPackedLight);

        // At an RGB emitter the block-light channel is forced to 15 while the sampled sky value is
        // kept.
        if (rgbEmitterAt(level, pos)) {
            return LightCoordsUtil.pack(15, LightCoordsUtil.sky(packed));
        }

        return packed;
    }

    public static void applyToVanillaQuad(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            BakedQuad quad,
            QuadInstance instance
    ) {
        if (!enabled() || level == null || pos == null || quad == null || instance == null) {
            return;
        }

        // Each of the four vertices is handled alone; a missing position counts as the block
        // center (0.5,0.5,0.5).
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc p = quad.position(vertex);
            float x = p == null ? 0.5F : p.x();
            float y = p == null ? 0.5F : p.y();
            float z = p == null ? 0.5F : p.z();

            int oldLight = instance.getLightCoords(vertex);
            int newLight = applyPackedLight(level, pos, x, y, z, oldLight);

            // The bootstrap is ensured before lightColorAt reads the sampled color.
            RGBLightEngine.ensureBootstrapped(level, pos);
            RGBLightColor8 rgb = RGBLightEngine.lightColorAt(pos, x, y, z);

            // Light coords are written before the color, and the tint is computed from the new
            // light rather than the old.
            instance.setLightCoords(vertex, newLight);

            if (rgb.active()) {
                instance.setColor(vertex, applyColor(instance.getColor(vertex), newLight, rgb, rgbEmitterAt(level, pos)));
            }
        }
    }

    public static int applyColor(BlockAndTintGetter level, BlockPos pos, float localX, float localY, float localZ, int color, int packedLight) {
        if (!enabled() || level == null || pos == null) {
            return color;
        }

        RGBLightEngine.ensureBootstrapped(level, pos);

        // For an emitter, the block's own source color replaces the sampled color when nothing was
        // sampled or its brightest channel is at least as bright; a source peak of 200 beats a
        // sampled peak of 180.
        boolean emitter = rgbEmitterAt(level, pos);
        RGBLightColor8 rgb = RGBLightEngine.lightColorAt(pos, localX, localY, localZ);

        if (emitter) {
            RGBLightColor4 source = sourceColorAt(level, pos);
            if (source.active()) {
                RGBLightColor8 source8 = RGBLightColor8.from4(source);
                if (!rgb.active() || maxChannel(source8) >= maxChannel(rgb)) {
                    rgb = source8;
                }
            }
        }

        if (!rgb.active()) {
            return color;
        }

        return applyColor(color, packedLight, rgb, emitter);
    }

    public static int applyColor(int color, int packedLight, RGBLightColor8 rgb, boolean emitter) {
        if (rgb == null || !rgb.active()) {
            return color;
        }

        int a = ARGB.alpha(color);
        int r = ARGB.red(color);
        int g = ARGB.green(color);
        int b = ARGB.blue(color);

        // Emitters take the strong path: every channel gets the full light amount through
        // lightChannel, and no sky or block gating applies.
        if (emitter) {
            float cr = rgb.r() / 255.0F;
            float cg = rgb.g() / 255.0F;
            float cb = rgb.b() / 255.0F;

            return ARGB.color(
                    a,
                    lightChannel(r, cr, 1.0F),
                    lightChannel(g, cg, 1.0F),
                    lightChannel(b, cb, 1.0F)
            );
        }

        int block = LightCoordsUtil.block(packedLight);
        int sky = LightCoordsUtil.sky(packedLight);

        float cr = rgb.r() / 255.0F;
        float cg = rgb.g() / 255.0F;
        float cb = rgb.b() / 255.0F;
        // Brightness is the strongest light channel; chroma, strongest minus weakest, measures how
        // saturated the light is.
        float rgbEnergy = Math.max(cr, Math.max(cg, cb));
        float rgbMin = Math.min(cr, Math.min(cg, cb));
        float chroma = rgbEnergy - rgbMin;

        // For pure red (255,0,0) with block 0, sky 0 and strength 1: blockGate = max(0, 0.98) =
        // 0.98, skyGate = 1, amount = 1 x 0.98 x 1 x 1 x 1.5 = 1.47, later clamped to 0.91.
        float blockGate = Math.max(block / 15.0F, rgbEnergy * 0.98F);
        // Sky light weakens the tint: sky 15 gives 1 - 0.38 = 0.62.
        float skyGate = 1.0F - Math.min(0.56F, sky / 15.0F * 0.38F);
        float amount = rgbEnergy * blockGate * skyGate * strengthCached() * 1.50F;

        // Near-white light is damped: chroma 0 multiplies amount by 0.52, and chroma 0.09 gives
        // neutral 0.5, so a factor of 0.76.
        if (chroma < 0.18F) {
            float neutral = 1.0F - clamp(chroma / 0.18F, 0.0F, 1.0F);
            amount *= 1.0F - neutral * 0.48F;
        }

        // Gives faint light a floor of at most 0.075; energy 0.2 with skyGate 1 and strength 1
        // gives 0.011, so the floor is 0.011.
        float edgeFill = rgbEnergy * skyGate * strengthCached() * 0.055F;
        amount = Math.max(amount, Math.min(0.075F, edgeFill));
        amount = clamp(amount, 0.0F, 0.91F);

        // Amounts this small return the input color unchanged.
        if (amount <= 0.0008F) {
            return color;
        }

        return applySoftColoredLight(a, r, g, b, cr, cg, cb, amount, rgbEnergy);
    }

    private static int maxChannel(RGBLightColor8 color) {
        return Math.max(color.r(), Math.max(color.g(), color.b()));
    }

    /**
     * Adds tinted light to the surface color: direct light falls off slightly on bright surfaces,
     * and bleed does not. Base 0 with light 0.5 gives 0.5 x 0.88 + 0.5 x 0.22 = 0.55, which is
     * 140.
     */
    private static int lightChannel(int base, float light, float amount) {
        float albedo = base / 255.0F;
        float direct = light * amount * (0.88F - albedo * 0.28F);
        float bleed = light * amount * 0.22F;
        float lit = albedo + direct + bleed;
        return clamp255(Math.round(clamp(lit, 0.0F, 1.0F) * 255.0F));
    }

    private static int applySoftColoredLight(int a, int r, int g, int b, float cr, float cg, float cb, float amount, float rgbEnergy) {
        float ar = litChannelFloat(r, cr, amount);
        float ag = litChannelFloat(g, cg, amount);
        float ab = litChannelFloat(b, cb, amount);

        float max = Math.max(ar, Math.max(ag, ab));
        // Overshoot is compressed by scaling all three channels by one factor, which brings the
        // brightest to 1, so the hue stays put instead of clipping each channel and a brighter
        // input never renders darker.
        if (max > 1.0F) {
            float compressedMax = clamp(max, 0.0F, 1.0F);
            float scale = compressedMax / max;
            ar *= scale;
            ag *= scale;
            ab *= scale;
        }

        // Runs after compression and pushes each channel toward 1; a channel the light lacks moves
        // with weight 0.58, and a full one with weight 1.0.
        float shadowLift = rgbShadowLift(amount, rgbEnergy, ar, ag, ab);
        if (shadowLift > 0.0F) {
            ar += shadowLift * (1.0F - ar) * (0.58F + cr * 0.42F);
            ag += shadowLift * (1.0F - ag) * (0.58F + cg * 0.42F);
            ab += shadowLift * (1.0F - ab) * (0.58F + cb * 0.42F);
        }

        return ARGB.color(
                a,
                clamp255(Math.round(clamp(ar, 0.0F, 1.0F) * 255.0F)),
                clamp255(Math.round(clamp(ag, 0.0F, 1.0F) * 255.0F)),
                clamp255(Math.round(clamp(ab, 0.0F, 1.0F) * 255.0F))
        );
    }

    /**
     * Grows with the square of how dark the result is, up to 0.085; with amount 0.5, energy 1 and
     * a brightest channel of 0.2, presence is 0.835, darkness 0.8, and the lift is about 0.045.
     */
    private static float rgbShadowLift(float amount, float rgbEnergy, float ar, float ag, float ab) {
        if (amount <= 0.0008F || rgbEnergy <= 0.0F) {
            return 0.0F;
        }

        float brightest = Math.max(ar, Math.max(ag, ab));
        float darkness = 1.0F - clamp(brightest, 0.0F, 1.0F);
        if (darkness <= 0.0F) {
            return 0.0F;
        }

        float presence = clamp(amount * 1.35F + rgbEnergy * 0.16F, 0.0F, 1.0F);
        return 0.085F * presence * darkness * darkness;
    }

    /**
     * Matches lightChannel but leaves the result unclamped, so applySoftColoredLight can compress
     * an overshoot across all three channels together.
     */
    private static float litChannelFloat(int base, float light, float amount) {
        float albedo = base / 255.0F;
        float direct = light * amount * (0.88F - albedo * 0.28F);
        float bleed = light * amount * 0.22F;
        return albedo + direct + bleed;
    }

    /**
     * Returns a packed 0xRRGGBB color, or -1 when the block has none.
     */
    public static int rgbForState(BlockState state) {
        if (state == null) {
            return -1;
        }

        Block block = state.getBlock();
        Integer cached = RGB_BY_BLOCK.get(block);
        if (cached != null) {
            return cached;
        }

        int rgb = parseRgbBlock(block);
        // The cache is cleared before the insert when it has grown past its limit, so it can hold
        // RGB_CACHE_LIMIT + 1 entries.
        if (RGB_BY_BLOCK.size() > RGB_CACHE_LIMIT) {
            RGB_BY_BLOCK.clear();
        }
        RGB_BY_BLOCK.put(block, rgb);
        return rgb;
    }

    private static int parseRgbBlock(Block block) {
        try {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            // Only blocks in this mod's namespace whose path ends in "_glow" get a color.
            if (id == null || !MOD_ID.equals(id.getNamespace())) {
                return -1;
            }

            String path = id.getPath();
            if (!path.endsWith("_glow")) {
                return -1;
            }

            Matcher matcher = RGB_PATTERN.matcher(path);
            if (!matcher.matches()) {
                return -1;
            }

            // Numbers up to 999 pass the pattern; anything above 255 is clamped to 255.
            int r = clamp255(Integer.parseInt(matcher.group(1)));
            int g = clamp255(Integer.parseInt(matcher.group(2)));
            int b = clamp255(Integer.parseInt(matcher.group(3)));

            // 255, 128 and 0 pack to (255 << 16) | (128 << 8) | 0 = 16744448.
            return (r << 16) | (g << 8) | b;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Builds a chiseled source from model parts, reading source().blockState() on each part by
     * reflection; every colored part weighs 0.055, so five parts give weight 0.275 and two give
     * 0.11, which toSource raises to 0.24.
     */
    public static void registerCnbModelPartSources(BlockPos pos, List<?> parts) {
        if (!enabled() || !RGBClientConfig.ENABLE_CNB_SOURCE_TRACKING_CACHED || pos == null || parts == null || parts.isEmpty()) {
            return;
        }

        CnbAccumulator acc = new CnbAccumulator();
        int count = 0;

        for (Object part : parts) {
            if (part == null) {
                continue;
            }

            try {
                Object info = part.getClass().getMethod("source").invoke(part);
                if (info == null) {
                    continue;
                }

                Object stateObj = info.getClass().getMethod("blockState").invoke(info);
                if (!(stateObj instanceof BlockState state)) {
                    continue;
                }

                int rgb = rgbForState(state);
                if (rgb < 0) {
                    continue;
                }

                acc.add(rgb, 0.055F);
                if (++count >= MAX_CNB_ENTRIES) {
                    break;
                }
            } catch (Throwable ignored) {
            }
        }

        CnbSource source = acc.toSource();
        // An inactive result leaves both the cache and the known sources untouched.
        if (source.active()) {
            if (CNB_CACHE.size() > CNB_CACHE_LIMIT) {
                CNB_CACHE.clear();
            }
            // Stored under the current epoch's key, so the next invalidation makes cnbSource
            // compute it afresh.
            CNB_CACHE.put(cnbKey(pos), source);
            rememberCnbSource(pos, source);
        }
    }

    private static CnbSource cnbSource(BlockAndTintGetter level, BlockPos pos) {
        // With tracking off, NONE is returned and nothing is cached.
        if (!RGBClientConfig.ENABLE_CNB_SOURCE_TRACKING_CACHED) {
            return CnbSource.NONE;
        }

        long key = cnbKey(pos);
        CnbSource cached = CNB_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        CnbSource computed = computeCnbSource(level, pos);
        if (CNB_CACHE.size() > CNB_CACHE_LIMIT) {
            CNB_CACHE.clear();
        }
        CNB_CACHE.put(key, computed);
        return computed;
    }

    private static CnbSource computeCnbSource(BlockAndTintGetter level, BlockPos pos) {
        BlockEntity be;
        try {
            be = level.getBlockEntity(pos);
        } catch (Throwable ignored) {
            return CnbSource.NONE;
        }

        if (be == null) {
            // A restored source stands in until its block entity can give its own data.
            PersistedCnbSource known = KNOWN_CNB_SOURCES.get(pos.asLong());
            // The restored source is converted but not cached here; cnbSource caches it.
            return known == null ? CnbSource.NONE : new CnbSource(known.rgb(), known.energy());
        }

        CnbAccess access = CNB_ACCESS.computeIfAbsent(be.getClass(), RGBRealLightEngine::buildCnbAccess);
        if (!access.valid) {
            return CnbSource.NONE;
        }

        try {
            Object streamObj = access.stream.invoke(be);
            if (!(streamObj instanceof Stream<?> stream)) {
                return CnbSource.NONE;
            }

            CnbAccumulator acc = new CnbAccumulator();
            // Reads at most MAX_CNB_ENTRIES entries; entries that fail to read are skipped one at
            // a time by addCnbEntry.
            stream.limit(MAX_CNB_ENTRIES).forEach(entry -> addCnbEntry(access, entry, acc));
            CnbSource source = acc.toSource();
            // Active results overwrite the remembered source, and inactive ones erase it.
            rememberCnbSource(pos, source);
            return source;
        } catch (Throwable ignored) {
            return CnbSource.NONE;
        }
    }

    private static void rememberCnbSource(BlockPos pos, CnbSource source) {
        if (source.active()) {
            KNOWN_CNB_SOURCES.put(pos.asLong(), new PersistedCnbSource(pos.asLong(), source.rgb(), source.energy()));
        } else {
            KNOWN_CNB_SOURCES.remove(pos.asLong());
        }
    }

    private static void addCnbEntry(CnbAccess access, Object entry, CnbAccumulator acc) {
        try {
            Object info = access.getBlockInformation.invoke(entry);
            if (info == null) {
                return;
            }

            Object stateObj = access.blockState.invoke(info);
            if (!(stateObj instanceof BlockState state)) {
                return;
            }

            int rgb = rgbForState(state);
            if (rgb < 0) {
                return;
            }

            // A box 1/16 on each side has volume 1/4096, which is also the floor when the corners
            // cannot be read.
            float volume = 1.0F / 4096.0F;
            try {
                Object startObj = access.getStartPoint.invoke(entry);
                Object endObj = access.getEndPoint.invoke(entry);

                if (startObj instanceof Vec3 start && endObj instanceof Vec3 end) {
                    volume = (float) Math.max(
                            1.0D / 4096.0D,
                            Math.abs((end.x - start.x) * (end.y - start.y) * (end.z - start.z))
                    );
                }
            } catch (Throwable ignored) {
                volume = 1.0F / 4096.0F;
            }

            // Volume times 42: a full 1x1x1 box gives 42 and is clamped to 1, while a 1/16 cube
            // gives about 0.010 and is raised to 0.22 for a colored part.
            float scaledEnergy = volume * 42.0F;
            // Black gets no minimum, and CnbAccumulator.add drops it anyway because its strongest
            // channel is zero.
            float minimumEmitter = rgb == 0 ? 0.0F : 0.22F;
            acc.add(rgb, clamp(Math.max(scaledEnergy, minimumEmitter), 0.12F, 1.0F));
        } catch (Throwable ignored) {
        }
    }

    private static CnbAccess buildCnbAccess(Class<?> type) {
        try {
            // Any missing interface, class or method gives INVALID, which CNB_ACCESS then keeps
            // for that class.
            if (!implementsCnbAccessor(type)) {
                return CnbAccess.INVALID;
            }

            Method stream = type.getMethod("stream");
            Class<?> entryType = Class.forName("mod.chiselsandbits.api.multistate.accessor.IStateEntryInfo");
            Class<?> infoType = Class.forName("mod.chiselsandbits.api.blockinformation.BlockInformation");

            return new CnbAccess(
                    true,
                    stream,
                    entryType.getMethod("getBlockInformation"),
                    entryType.getMethod("getStartPoint"),
                    entryType.getMethod("getEndPoint"),
                    infoType.getMethod("blockState")
            );
        } catch (Throwable ignored) {
            return CnbAccess.INVALID;
        }
    }

    private static boolean implementsCnbAccessor(Class<?> type) {
        // Walks the superclass chain and checks the interfaces each class declares directly;
        // isCnbAccessorInterface covers their super-interfaces.
        Class<?> current = type;
        while (current != null) {
            for (Class<?> iface : current.getInterfaces()) {
                if (isCnbAccessorInterface(iface)) {
                    return true;
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    private static boolean isCnbAccessorInterface(Class<?> iface) {
        String name = iface.getName();
        // Interfaces are matched by name, so none of these types is needed at compile time.
        if (name.equals("mod.chiselsandbits.api.multistate.accessor.IAreaAccessor")
                || name.equals("mod.chiselsandbits.api.multistate.accessor.ISingleBlockAxisAlignedAreaAccessor")
                || name.equals("mod.chiselsandbits.api.multistate.accessor.world.IWorldAreaAccessor")) {
            return true;
        }

        for (Class<?> parent : iface.getInterfaces()) {
            if (isCnbAccessorInterface(parent)) {
                return true;
            }
        }

        return false;
    }

    private static BlockAndTintGetter clientLevel() {
        try {
            return Minecraft.getInstance().level;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // The epoch is mixed into the key so entries from before an invalidation no longer match.
    private static long cnbKey(BlockPos pos) {
        // Only the low 20 bits of the epoch are shifted up 24 bits and XORed into the packed
        // position, so epochs 2^20 apart give the same key.
        return pos.asLong() ^ ((epoch & 0xFFFFFL) << 24);
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    private static int clampInt(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /**
     * Each color is scaled so its brightest channel is 1 before weighting, so only hues are
     * averaged and brightness is carried by the total weight.
     */
    private static final class CnbAccumulator {
        private float r;
        private float g;
        private float b;
        private float weight;

        void add(int rgb, float amount) {
            float rr = ((rgb >>> 16) & 255) / 255.0F;
            float gg = ((rgb >>> 8) & 255) / 255.0F;
            float bb = (rgb & 255) / 255.0F;

            float max = Math.max(rr, Math.max(gg, bb));
            if (max <= 0.0F || amount <= 0.0F) {
                return;
            }

            // Adding (255,0,0) and (0,0,128), each with amount 0.5, gives r = 0.5, b = 0.5 and
            // weight 1, so the result is (128,0,128) with energy 1.
            r += (rr / max) * amount;
            g += (gg / max) * amount;
            b += (bb / max) * amount;
            weight += amount;
        }

        CnbSource toSource() {
            if (weight <= 0.0F) {
                return CnbSource.NONE;
            }

            int rr = RGBRealLightEngine.clamp255(Math.round((r / weight) * 255.0F));
            int gg = RGBRealLightEngine.clamp255(Math.round((g / weight) * 255.0F));
            int bb = RGBRealLightEngine.clamp255(Math.round((b / weight) * 255.0F));
            // Energy is the total weight kept within 0.24..1, so one tiny part still counts as a
            // source and many parts stop adding at 1.
            return new CnbSource((rr << 16) | (gg << 8) | bb, RGBRealLightEngine.clamp(Math.max(weight, 0.24F), 0.24F, 1.0F));
        }
    }

    private record CnbSource(int rgb, float energy) {
        /**
         * rgb -1 marks no source; active() needs both a color of zero or more and energy above
         * zero.
         */
        static final CnbSource NONE = new CnbSource(-1, 0.0F);

        boolean active() {
            return rgb >= 0 && energy > 0.0F;
        }
    }

    private record CnbAccess(
            boolean valid,
            Method stream,
            Method getBlockInformation,
            Method getStartPoint,
            Method getEndPoint,
            Method blockState
    ) {
        /**
         * Holds null handles and is only returned with valid false, which computeCnbSource checks
         * before any handle is used.
         */
        static final CnbAccess INVALID = new CnbAccess(false, null, null, null, null, null);
    }
}
