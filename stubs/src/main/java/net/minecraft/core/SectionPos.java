// Stand-in for Minecraft's SectionPos (the real game is not served here).
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    // Section coordinates are block coordinates divided by 16, so BlockPos's packing holds them without loss.
    public static long asLong(int sx, int sy, int sz) {
        return BlockPos.asLong(sx, sy, sz);
    }
}
