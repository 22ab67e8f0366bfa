/*
 * Wraps each call to Sodium's BlockRenderer.renderModel in a begin/end pair on SodiumRgbBridge.
 * HEAD opens the context with the block's state and position, and TAIL closes it. Both injections
 * use require = 0, so when the pseudo target or its method is absent nothing is injected and mixin
 * loading does not fail.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.lighting.SodiumRgbBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the RGB bridge context for each block Sodium meshes, so the quad view hooks colour its
 * vertices, and closes it afterwards.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public abstract class SodiumBlockRendererMixin {
    @Inject(method = "renderModel", at = @At("HEAD"), require = 0, remap = false)
    @Dynamic("Sodium 0.8.11 BlockRenderer#renderModel")
    private void mellanor$beginRgbBlock(@Coerce Object model, BlockState state, BlockPos pos, BlockPos origin, CallbackInfo ci) {
        // The first argument to begin is null here; the model and the origin position that Sodium
        // passes are not forwarded.
        SodiumRgbBridge.begin(null, state, pos);
    }

    @Inject(method = "renderModel", at = @At("TAIL"), require = 0, remap = false)
    @Dynamic("Sodium 0.8.11 BlockRenderer#renderModel")
    private void mellanor$endRgbBlock(CallbackInfo ci) {
        // Closing at TAIL pairs each begin with one end, so a block's context does not stay open
        // for the next block.
        SodiumRgbBridge.end();
    }
}
