/*
 * Feeds RGB lighting into vanilla block rendering by writing into the renderer's quadInstance
 * field at the start of putQuadWithTint, before the method goes on to emit the quad.
 */
package com.mellanor.mixin.client;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.mellanor.client.lighting.RGBRealLightEngine;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies RGB packed light to the quad instance before vanilla emits each tinted block quad.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin
{
    /**
     * Shadows ModelBlockRenderer's own field, so the engine writes into the same object
     * putQuadWithTint then uses.
     */
    @Shadow private QuadInstance quadInstance;

    @Inject(
            method = "putQuadWithTint",
            at = @At("HEAD")
    )
    private void mellanor$applyRgbPackedLight(
            BlockQuadOutput output,
            float red,
            float green,
            float blue,
            BlockAndTintGetter level,
            BlockState state,
            BlockPos pos,
            BakedQuad bakedQuad,
            CallbackInfo ci
    )
    {
        try
        {
            if (quadInstance == null)
            {
                return;
            }

            // Only the level, position, state and quad are passed on, and the tint colours and
            // output are left to vanilla. A null quadInstance skips the RGB step entirely.
            RGBRealLightEngine.applyToVanillaQuad(level, pos, state, bakedQuad, quadInstance);
        }
        catch (Throwable ignored)
        {
            // Rendering must never die because the RGB lighting path hit something unexpected.
        }
    }
}
