/*
 * Represents a light color whose three channels are each kept within 0..15. It combines colors
 * with a per-channel max, fades them by a fixed step, and builds one from a packed 24-bit RGB
 * value scaled to an emission level.
 */
package com.mellanor.client.lighting;

/**
 * 4-bit compact output channel.
 */
public record RGBLightColor4(int r, int g, int b) {
    public static final RGBLightColor4 BLACK = new RGBLightColor4(0, 0, 0);

    public RGBLightColor4 {
        r = clamp4(r);
        g = clamp4(g);
        b = clamp4(b);
    }

    public boolean active() {
        return r > 0 || g > 0 || b > 0;
    }

    public int maxChannel() {
        return Math.max(r, Math.max(g, b));
    }

    public RGBLightColor4 max(RGBLightColor4 other) {
        if (other == null) return this;
        return new RGBLightColor4(Math.max(r, other.r), Math.max(g, other.g), Math.max(b, other.b));
    }

    public RGBLightColor4 attenuate(int amount) {
        // An amount below 1 still subtracts 1, so repeated attenuation always reaches black. For
        // example, (5,3,0) attenuated by 0 gives (4,2,0).
        int a = Math.max(1, amount);
        return new RGBLightColor4(Math.max(0, r - a), Math.max(0, g - a), Math.max(0, b - a));
    }

    public static RGBLightColor4 fromRgbAndEmission(int rgb, int emission) {
        int e = clamp4(emission);
        // A negative rgb, meaning a bit above the 24 color bits is set, gives black.
        if (e <= 0 || rgb < 0) return BLACK;

        int rr = (rgb >>> 16) & 0xFF;
        int gg = (rgb >>> 8) & 0xFF;
        int bb = rgb & 0xFF;
        int max = Math.max(rr, Math.max(gg, bb));
        if (max <= 0) return BLACK;

        // The brightest channel becomes e and the others scale in proportion. For example,
        // 0xFF8000 at emission 15 gives (15, round(7.53)=8, 0).
        return new RGBLightColor4(
                Math.round(rr / (float) max * e),
                Math.round(gg / (float) max * e),
                Math.round(bb / (float) max * e)
        );
    }

    public static int clamp4(int v) {
        return v < 0 ? 0 : Math.min(v, 15);
    }
}
