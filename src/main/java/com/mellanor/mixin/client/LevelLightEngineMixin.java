/*
 * Adds two empty TAIL hooks to the vanilla level light engine, one after checkBlock and one after
 * runLightUpdates, leaving vanilla light behaviour unchanged.
 */
package com.mellanor.mixin.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injection points after vanilla light checks and updates; they currently do nothing.
 */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin
{
    @Inject(
            method = "checkBlock",
            at = @At("TAIL")
    )
    private void mellanor$updateRgbStorageForLightPropertyChange(
            BlockPos pos,
            CallbackInfo ci
    )
    {
    }

    /**
     * runLightUpdates returns an int, so this hook takes a CallbackInfoReturnable even though it
     * reads nothing.
     */
    @Inject(
            method = "runLightUpdates",
            at = @At("TAIL")
    )
    private void mellanor$afterVanillaLightUpdates(CallbackInfoReturnable<Integer> cir)
    {
    }
}
