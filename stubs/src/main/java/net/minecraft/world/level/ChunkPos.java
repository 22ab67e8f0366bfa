// Stand-in for Minecraft's ChunkPos (the real game is not served here).
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long asLong(int x, int z) {
        // Minecraft packs x in the low half and z in the high half. This stub swaps them.
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
