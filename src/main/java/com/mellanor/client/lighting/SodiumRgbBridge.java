package com.mellanor.client.lighting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static bridge for chunk rendering paths to apply MellaNor light colouring to
 * block geometry.
 *
 * <p>Usage protocol (per block):
 * <ol>
 *   <li>{@link #begin(Object, BlockState, BlockPos)} — sets up the per-thread context.</li>
 *   <li>Per-vertex: {@link #applyColorWithLight(int, int, float, float, float, Direction)} or
 *       {@link #applyLight(int, float, float, float, Direction)}.</li>
 *   <li>{@link #end()} — cleanup.</li>
 * </ol>
 * </p>
 *
 * <p>The context is held in a {@link ThreadLocal}, so parallel chunk builders each see
 * their own block.</p>
 */
public final class SodiumRgbBridge {
    /**
     * A missing context makes every apply call return its input unchanged.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private SodiumRgbBridge() {
    }

    public static void begin(Object levelObj, BlockState state, BlockPos pos) {
        // Clearing on a bail-out stops a context left on this thread by an earlier block from
        // being used.
        if (!RGBRealLightEngine.enabled() || state == null || pos == null) {
            CURRENT.remove();
            return;
        }

        BlockAndTintGetter level = null;
        try {
            // The client level is preferred; the passed object is used only when there is no
            // client level.
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.level != null) {
                level = minecraft.level;
            }
        } catch (Throwable ignored) {
            level = null;
        }

        if (level == null && levelObj instanceof BlockAndTintGetter getter) {
            level = getter;
        }

        if (level == null) {
            CURRENT.remove();
            return;
        }

        CURRENT.set(new Context(level, pos.immutable()));
    }

    public static void end() {
        CURRENT.remove();
    }

    /**
     * Passthrough — RGB colouring is done in {@link #applyColorWithLight}.
     */
    public static int applyColor(int color) {
        return color;
    }

    /**
     * Applies light-based RGB colouring sampled at the block centre.
     */
    public static int applyColorWithLight(int color, int packedLight) {
        return applyColorWithLight(color, packedLight, 0.5F, 0.5F, 0.5F, null);
    }

    /**
     * Applies light-based RGB colouring sampled at the given vertex position,
     * normalised to block-local [0, 1]. The face is not used.
     */
    public static int applyColorWithLight(int color, int packedLight, float x, float y, float z, Direction face) {
        Context context = CURRENT.get();
        if (context == null) {
            return color;
        }
        return RGBRealLightEngine.applyColor(context.level, context.pos, stableLocal(x), stableLocal(y), stableLocal(z), color, packedLight);
    }

    /**
     * Adjusts only the packed light, sampled at the block centre.
     */
    public static int applyLight(int packedLight) {
        return applyLight(packedLight, 0.5F, 0.5F, 0.5F, null);
    }

    /**
     * Coordinate overload that samples at the given vertex position.
     */
    public static int applyLight(int packedLight, float x, float y, float z, Direction face) {
        Context context = CURRENT.get();
        if (context == null) {
            return packedLight;
        }
        return RGBRealLightEngine.applyPackedLight(context.level, context.pos, stableLocal(x), stableLocal(y), stableLocal(z), packedLight);
    }

    // Wraps coordinates outside the block into its local range and clamps to [0, 1].
    private static float stableLocal(float value) {
        if (!Float.isFinite(value)) {
            return 0.5F;
        }
        float v = value;
        // A small tolerance keeps vertices lying just on a block edge unwrapped; for example
        // 1.0005 clamps to 1.0 instead of wrapping to about 0.0005.
        if (v < -0.001F || v > 1.001F) {
            // Wraps by the fractional part: 1.25 becomes 0.25 and -0.25 becomes 0.75.
            v -= (float) Math.floor(v);
        }
        if (v < 0.0F) {
            return 0.0F;
        }
        if (v > 1.0F) {
            return 1.0F;
        }
        return v;
    }

    private record Context(BlockAndTintGetter level, BlockPos pos) {
    }
}
