/*
 * Represents an 8-bit render color with channels clamped to 0..255. It can be expanded from the
 * 4-bit form and blended linearly.
 */
package com.mellanor.client.lighting;

/**
 * 8-bit render color.
 */
public record RGBLightColor8(int r, int g, int b) {
    public static final RGBLightColor8 BLACK = new RGBLightColor8(0, 0, 0);

    public RGBLightColor8 {
        r = clamp8(r);
        g = clamp8(g);
        b = clamp8(b);
    }

    public boolean active() {
        return r > 0 || g > 0 || b > 0;
    }

    public static RGBLightColor8 from4(RGBLightColor4 c) {
        if (c == null || !c.active()) return BLACK;
        // Multiplying by 17 maps 15 to 255 exactly, spreading the sixteen levels evenly. For
        // example, 8 becomes 136.
        return new RGBLightColor8(c.r() * 17, c.g() * 17, c.b() * 17);
    }

    public static RGBLightColor8 lerp(RGBLightColor8 a, RGBLightColor8 b, double t) {
        // t is clamped so the blend never extrapolates. For example, t=0.5 from 0 to 255 gives
        // 127.5, which rounds to 128.
        double u = Math.max(0.0, Math.min(1.0, t));
        return new RGBLightColor8(
                (int) Math.round(a.r + (b.r - a.r) * u),
                (int) Math.round(a.g + (b.g - a.g) * u),
                (int) Math.round(a.b + (b.b - a.b) * u)
        );
    }

    private static int clamp8(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
