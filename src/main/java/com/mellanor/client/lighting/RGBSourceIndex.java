/*
 * Keeps a client-side index of active color sources in two concurrent maps: one by packed block
 * position, and one by section key holding a map of the positions in that section. update and
 * remove keep both maps in step, moving or dropping an entry's section link inside atomic compute
 * calls, and an inactive or null color removes the position. forEachSourceAround visits only the
 * sections overlapping a cube around the centre and then filters entries by per-axis distance.
 * snapshotSources and restorePersistedSources copy the index out and rebuild it against the
 * current level.
 */
package com.mellanor.client.lighting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Client-side cache of currently active color sources, indexed both by block
 * position and by section so nearby sources can be looked up without scanning
 * the level.
 */
public final class RGBSourceIndex {
    /**
     * Once BY_POS holds more than this many entries, the next update empties both maps and does
     * not index its own position.
     */
    private static final int MAX_INDEXED_SOURCES = 65536;
    private static final Map<Long, SourceEntry> BY_POS = new ConcurrentHashMap<>();
    /**
     * Outer key is SectionPos.asLong of the block's section and inner key is BlockPos.asLong,
     * matching the BY_POS key.
     */
    private static final Map<Long, Map<Long, SourceEntry>> BY_SECTION = new ConcurrentHashMap<>();

    private RGBSourceIndex() {
    }

    public static void clear() {
        BY_POS.clear();
        BY_SECTION.clear();
    }

    public static void refresh(BlockAndTintGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        // The current color is read from the level each time, so a block that stopped emitting is
        // removed by update.
        RGBLightColor4 source = RGBRealLightEngine.sourceColorAt(level, pos);
        update(pos, source);
    }

    public static void update(BlockPos pos, RGBLightColor4 color) {
        // A null or inactive color removes the position; remove itself ignores a null pos.
        if (pos == null || color == null || !color.active()) {
            remove(pos);
            return;
        }

        if (BY_POS.size() > MAX_INDEXED_SOURCES) {
            clear();
            return;
        }

        BlockPos immutable = pos.immutable();
        long posKey = immutable.asLong();
        SourceEntry next = new SourceEntry(immutable, color);
        SourceEntry old = BY_POS.put(posKey, next);

        if (old != null) {
            // The old entry is unlinked with its own stored position, which yields the same
            // section as the new one because both share this key.
            unlinkFromSection(old.pos, posKey);
        }

        // Empty section maps are removed elsewhere, so compute may need to recreate one; the put
        // runs inside it, so a concurrent remove never drops the section map holding this entry.
        BY_SECTION.compute(sectionKey(immutable), (key, section) -> {
            Map<Long, SourceEntry> target = section == null ? new ConcurrentHashMap<>() : section;
            target.put(posKey, next);
            return target;
        });
    }

    public static void remove(BlockPos pos) {
        if (pos == null) {
            return;
        }

        long posKey = pos.asLong();
        // The section is found from the removed entry's position, so no lookup into BY_SECTION is
        // needed when the position was never indexed.
        SourceEntry old = BY_POS.remove(posKey);
        if (old == null) {
            return;
        }

        unlinkFromSection(old.pos, posKey);
    }

    /**
     * Emptying and dropping the section map is one atomic step for this section key.
     */
    private static void unlinkFromSection(BlockPos pos, long posKey) {
        BY_SECTION.computeIfPresent(sectionKey(pos), (key, section) -> {
            section.remove(posKey);
            return section.isEmpty() ? null : section;
        });
    }

    /**
     * Captures a detached copy of the currently indexed active source colors.
     */
    static Map<Long, RGBLightColor4> snapshotSources() {
        // Keys are BlockPos.asLong values; entries are copied one by one from a live concurrent
        // map, so entries changed during the loop may or may not appear.
        Map<Long, RGBLightColor4> snapshot = new HashMap<>();
        for (Map.Entry<Long, SourceEntry> entry : BY_POS.entrySet()) {
            SourceEntry source = entry.getValue();
            if (entry.getKey() == null || source == null || source.color == null || !source.color.active()) {
                continue;
            }

            snapshot.put(entry.getKey(), source.color);
        }

        return snapshot;
    }

    /**
     * Clears the index and re-indexes snapshot positions that are loaded and still
     * emit in the current level, using their current color.
     *
     * <p>Returns the loaded positions from the snapshot that are no longer active.</p>
     */
    static List<BlockPos> restorePersistedSources(Map<Long, RGBLightColor4> snapshot) {
        // Cleared first, so a null or empty snapshot still leaves the index empty.
        clear();

        List<BlockPos> stale = new ArrayList<>();
        if (snapshot == null || snapshot.isEmpty()) {
            return stale;
        }

        Minecraft minecraft = Minecraft.getInstance();
        BlockAndTintGetter level = minecraft == null ? null : minecraft.level;

        for (Map.Entry<Long, RGBLightColor4> entry : snapshot.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || !entry.getValue().active()) {
                continue;
            }

            BlockPos pos = BlockPos.of(entry.getKey());
            RGBLightColor4 current;
            try {
                // Unloaded positions are skipped and reported neither as stale nor as live.
                if (minecraft == null || minecraft.level == null || !minecraft.level.isLoaded(pos)) {
                    continue;
                }
                current = RGBRealLightEngine.sourceColorAt(level, pos);
                // Only loaded positions that no longer emit count as stale; a lookup that throws
                // skips the entry.
                if (!current.active()) {
                    stale.add(pos);
                    continue;
                }
            } catch (Throwable ignored) {
                continue;
            }

            // Re-indexed with the color read now, not the snapshot color.
            update(pos, current);
        }

        return stale;
    }

    public static boolean forEachSourceAround(BlockPos center, int radius, SourceConsumer consumer) {
        if (center == null || consumer == null || BY_SECTION.isEmpty()) {
            return false;
        }

        // A negative radius becomes 0, which visits only the centre's section and matches only a
        // source exactly at the centre.
        int r = Math.max(0, radius);
        // Arithmetic shift floors toward negative infinity: centre x 5 with r 20 gives sections
        // (-15 >> 4) = -1 through (25 >> 4) = 1.
        int minX = (center.getX() - r) >> 4;
        int maxX = (center.getX() + r) >> 4;
        int minY = (center.getY() - r) >> 4;
        int maxY = (center.getY() + r) >> 4;
        int minZ = (center.getZ() - r) >> 4;
        int maxZ = (center.getZ() + r) >> 4;

        boolean found = false;
        for (int sx = minX; sx <= maxX; sx++) {
            for (int sy = minY; sy <= maxY; sy++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    Map<Long, SourceEntry> section = BY_SECTION.get(SectionPos.asLong(sx, sy, sz));
                    if (section == null || section.isEmpty()) {
                        continue;
                    }

                    for (SourceEntry entry : section.values()) {
                        if (entry == null || entry.pos == null || entry.color == null || !entry.color.active()) {
                            continue;
                        }

                        // Per-axis cube test, not a sphere: a source 20 blocks off on each of the
                        // three axes still matches at r 20.
                        if (Math.abs(entry.pos.getX() - center.getX()) > r
                                || Math.abs(entry.pos.getY() - center.getY()) > r
                                || Math.abs(entry.pos.getZ() - center.getZ()) > r) {
                            continue;
                        }

                        // Returns true when the consumer ran at least once. It runs while the
                        // section map is being iterated.
                        found = true;
                        consumer.accept(entry.pos, entry.color);
                    }
                }
            }
        }

        return found;
    }

    private static long sectionKey(BlockPos pos) {
        // Uses the same >> 4 section coordinates as forEachSourceAround, so lookups and stored
        // entries agree.
        return SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    @FunctionalInterface
    public interface SourceConsumer {
        void accept(BlockPos pos, RGBLightColor4 color);
    }

    private record SourceEntry(BlockPos pos, RGBLightColor4 color) {
    }
}
