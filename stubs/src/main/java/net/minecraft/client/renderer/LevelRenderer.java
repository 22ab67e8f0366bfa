// Stand-in for Minecraft's LevelRenderer (the real game is not served here); it records each invalidation call.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only records calls; the game's methods schedule section rebuilds.
 */
public class LevelRenderer {
    // One entry per call, e.g. "setSectionDirty 1 4 -2".
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        calls.add("setBlocksDirty " + minX + " " + minY + " " + minZ + " " + maxX + " " + maxY + " " + maxZ);
    }

    public void setSectionRangeDirty(int minSx, int minSy, int minSz, int maxSx, int maxSy, int maxSz) {
        calls.add("setSectionRangeDirty " + minSx + " " + minSy + " " + minSz + " " + maxSx + " " + maxSy + " " + maxSz);
    }

    public void setSectionDirtyWithNeighbors(int sx, int sy, int sz) {
        calls.add("setSectionDirtyWithNeighbors " + sx + " " + sy + " " + sz);
    }

    public void setSectionDirty(int sx, int sy, int sz) {
        calls.add("setSectionDirty " + sx + " " + sy + " " + sz);
    }

    public void allChanged() {
        calls.add("allChanged");
    }
}
