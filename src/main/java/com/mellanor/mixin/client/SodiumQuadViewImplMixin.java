package com.mellanor.mixin.client;

import com.mellanor.client.lighting.SodiumQuadDataAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives SodiumMutableQuadViewImplMixin the quad's vertex data; the fields are declared on
 * QuadViewImpl, the superclass of the mutable view.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.model.QuadViewImpl", remap = false)
public abstract class SodiumQuadViewImplMixin implements SodiumQuadDataAccessor {
    /**
     * remap is off because these are Sodium's own field names.
     */
    @Shadow(remap = false)
    public int[] data;

    @Shadow(remap = false)
    public int baseIndex;

    @Override
    public int[] mellanor$getData() {
        return data;
    }

    @Override
    public int mellanor$getBaseIndex() {
        return baseIndex;
    }
}
