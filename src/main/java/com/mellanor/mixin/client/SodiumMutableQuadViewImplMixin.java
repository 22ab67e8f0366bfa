/*
 * Hooks Sodium's mutable quad view so that each time a vertex light value is set, the light and
 * color words of that vertex in the quad's int array are rewritten through SodiumRgbBridge. The
 * target class is matched by name at runtime and both injections are optional, so loading does not
 * fail if the class or methods are absent. The hook casts itself to SodiumQuadDataAccessor to
 * reach the backing array and the quad's start index, and the constants below give word offsets
 * from that start.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.lighting.SodiumQuadDataAccessor;
import com.mellanor.client.lighting.SodiumRgbBridge;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl", remap = false)
public abstract class SodiumMutableQuadViewImplMixin {
    /**
     * Each vertex takes 8 int words; the X, Y and Z words hold float bit patterns, read back with
     * Float.intBitsToFloat.
     */
    private static final int MELLANOR_VERTEX_STRIDE = 8;
    private static final int MELLANOR_VERTEX_X = 4;
    private static final int MELLANOR_VERTEX_Y = 5;
    private static final int MELLANOR_VERTEX_Z = 6;
    private static final int MELLANOR_VERTEX_COLOR = 7;
    /**
     * Offsets count from the quad start, header included: with the 4-word header, vertex v's 8
     * words are 4 to 11 (plus 8v), and offset 10 is its own light slot.
     */
    private static final int MELLANOR_VERTEX_LIGHTMAP = 10;

    @Inject(
        method = "setColor(II)Lnet/caffeinemc/mods/sodium/client/render/model/MutableQuadViewImpl;",
        at = @At("TAIL"),
        remap = false,
        require = 0
    )
    @Dynamic("Sodium 0.8.11 MutableQuadViewImpl#setColor")
    private void mellanor$doNotPaintAlbedo(int vertexIndex, int color, CallbackInfoReturnable<Object> cir) {
    }

    /**
     * Runs after setLight has stored its value, so the word read at the light slot is the value
     * just written; require = 0 lets the mixin apply even when this method cannot be found.
     */
    @Inject(
        method = "setLight(II)Lnet/caffeinemc/mods/sodium/client/render/model/MutableQuadViewImpl;",
        at = @At("TAIL"),
        remap = false,
        require = 0
    )
    @Dynamic("Sodium 0.8.11 MutableQuadViewImpl#setLight")
    private void mellanor$applyRgbLightField(int vertexIndex, int lightmap, CallbackInfoReturnable<Object> cir) {
        // The whole body is guarded so that any throwable, including a failed cast to the
        // accessor, is swallowed and leaves setLight's stored value in place.
        try {
            // Only vertices 0 to 3 of a quad are handled; any other index leaves the data
            // untouched.
            if (vertexIndex < 0 || vertexIndex > 3) {
                return;
            }

            SodiumQuadDataAccessor accessor = (SodiumQuadDataAccessor) this;
            int[] data = accessor.mellanor$getData();
            if (data == null) {
                return;
            }

            int base = accessor.mellanor$getBaseIndex();
            // Example: base 0 and vertex 2 give vertexBase 16, light index 26, color index 23 and
            // position words 20 to 22.
            int vertexBase = base + vertexIndex * MELLANOR_VERTEX_STRIDE;
            int lightIndex = vertexBase + MELLANOR_VERTEX_LIGHTMAP;
            int colorIndex = vertexBase + MELLANOR_VERTEX_COLOR;
            int xIndex = vertexBase + MELLANOR_VERTEX_X;
            int yIndex = vertexBase + MELLANOR_VERTEX_Y;
            int zIndex = vertexBase + MELLANOR_VERTEX_Z;
            // Every index is checked against the array bounds, so a short buffer or an odd base
            // index ends the hook instead of throwing.
            if (lightIndex < 0 || lightIndex >= data.length
                || colorIndex < 0 || colorIndex >= data.length
                || xIndex < 0 || yIndex < 0 || zIndex < 0
                || xIndex >= data.length || yIndex >= data.length || zIndex >= data.length) {
                return;
            }

            float x = Float.intBitsToFloat(data[xIndex]);
            float y = Float.intBitsToFloat(data[yIndex]);
            float z = Float.intBitsToFloat(data[zIndex]);
            // No face direction is available here, so the bridge always receives null for it.
            Direction face = null;
            // Light is rewritten first and the new value is fed to the color step, so the color
            // follows the adjusted light, not the raw value setLight stored.
            int newLight = SodiumRgbBridge.applyLight(data[lightIndex], x, y, z, face);
            data[lightIndex] = newLight;
            data[colorIndex] = SodiumRgbBridge.applyColorWithLight(data[colorIndex], newLight, x, y, z, face);
        } catch (Throwable ignored) {
        }
    }
}
