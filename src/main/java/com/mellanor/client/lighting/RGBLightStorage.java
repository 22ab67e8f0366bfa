/*
 * Sparse RGB light store for block positions, built on a concurrent map from packed section key to
 * RGBLightSection. Writing an active colour creates a section on demand, writing black clears the
 * cell and drops the section once it has no active cell, and reading from a missing section
 * returns BLACK. snapshotActiveSections and restoreActiveSections convert the map to and from raw
 * byte arrays.
 */
package com.mellanor.client.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public final class RGBLightStorage {
    private final Map<Long, RGBLightSection> sections = new ConcurrentHashMap<>();

    public RGBLightColor4 get(BlockPos pos) {
        return get(pos.getX(), pos.getY(), pos.getZ());
    }

    public RGBLightColor4 get(int x, int y, int z) {
        RGBLightSection section = sections.get(sectionKey(x, y, z));
        if (section == null) {
            return RGBLightColor4.BLACK;
        }
        return section.get(x & 15, y & 15, z & 15);
    }

    public boolean setMax(BlockPos pos, RGBLightColor4 color) {
        return setMax(pos.getX(), pos.getY(), pos.getZ(), color);
    }

    public boolean setMax(int x, int y, int z, RGBLightColor4 color) {
        // Null or inactive colours cannot raise any channel, so they return false without
        // allocating a section.
        if (color == null || !color.active()) {
            return false;
        }
        return sections.computeIfAbsent(sectionKey(x, y, z), ignored -> new RGBLightSection())
                .setMax(x & 15, y & 15, z & 15, color);
    }

    public void set(BlockPos pos, RGBLightColor4 color) {
        set(pos.getX(), pos.getY(), pos.getZ(), color);
    }

    public void set(int x, int y, int z, RGBLightColor4 color) {
        // Null is treated as black; clearing a cell in a missing section does nothing, so no empty
        // section is created.
        if (color == null) {
            color = RGBLightColor4.BLACK;
        }
        long key = sectionKey(x, y, z);
        if (color.active()) {
            sections.computeIfAbsent(key, ignored -> new RGBLightSection())
                    .set(x & 15, y & 15, z & 15, color);
            return;
        }
        RGBLightSection section = sections.get(key);
        if (section != null) {
            section.set(x & 15, y & 15, z & 15, RGBLightColor4.BLACK);
            if (section.isEmpty()) {
                // The two-argument remove deletes only if the key still maps to this same section,
                // leaving alone a section another thread put there meanwhile.
                sections.remove(key, section);
            }
        }
    }

    public boolean hasActiveNear(BlockPos center, int radius) {
        if (center == null) {
            return false;
        }
        // Radius is at least 1, so radius 0 scans 3 × 3 × 3 = 27 positions and radius 2 scans 125;
        // the loop returns at the first active cell.
        int r = Math.max(1, radius);
        for (int y = center.getY() - r; y <= center.getY() + r; y++) {
            for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                for (int x = center.getX() - r; x <= center.getX() + r; x++) {
                    if (get(x, y, z).active()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void clear() {
        sections.clear();
    }

    /**
     * Clears all light in the cube of the given radius around one position and drops
     * sections that become empty. A null center clears everything.
     */
    public void clearCube(BlockPos center, int radius) {
        if (center == null) {
            clear();
            return;
        }
        int r = Math.max(1, radius);
        // Empty sections are removed once per touched key after the scan, not after every cell;
        // sections missing from the map are skipped, never created.
        Set<Long> touched = new HashSet<>();
        for (int y = center.getY() - r; y <= center.getY() + r; y++) {
            for (int z = center.getZ() - r; z <= center.getZ() + r; z++) {
                for (int x = center.getX() - r; x <= center.getX() + r; x++) {
                    long key = sectionKey(x, y, z);
                    RGBLightSection section = sections.get(key);
                    if (section != null) {
                        section.set(x & 15, y & 15, z & 15, RGBLightColor4.BLACK);
                        touched.add(key);
                    }
                }
            }
        }
        for (long key : touched) {
            RGBLightSection section = sections.get(key);
            if (section != null && section.isEmpty()) {
                sections.remove(key, section);
            }
        }
    }

    /**
     * Copies each non-empty section's bytes, so later writes do not change the snapshot.
     */
    Map<Long, byte[]> snapshotActiveSections() {
        Map<Long, byte[]> snapshot = new HashMap<>();
        for (Map.Entry<Long, RGBLightSection> entry : sections.entrySet()) {
            RGBLightSection section = entry.getValue();
            if (section != null && !section.isEmpty()) {
                snapshot.put(entry.getKey(), section.copyData());
            }
        }
        return snapshot;
    }

    void restoreActiveSections(Map<Long, byte[]> snapshot) {
        // Existing sections are cleared first, so a null or empty snapshot leaves the store empty;
        // entries with a null part, the wrong length or no active cell are skipped.
        sections.clear();
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, byte[]> entry : snapshot.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            RGBLightSection section = new RGBLightSection();
            if (section.loadData(entry.getValue()) && !section.isEmpty()) {
                sections.put(entry.getKey(), section);
            }
        }
    }

    int activeSectionCount() {
        int count = 0;
        for (RGBLightSection section : sections.values()) {
            if (section != null && !section.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static long sectionKey(int x, int y, int z) {
        // The arithmetic shift rounds negative coordinates down, so x = -1 lands in section -1 at
        // local x = 15 (-1 & 15).
        return SectionPos.asLong(x >> 4, y >> 4, z >> 4);
    }
}
