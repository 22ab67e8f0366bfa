// Stand-in for Minecraft's LightCoordsUtil (the real game is not served here).
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 15;
    }
}
