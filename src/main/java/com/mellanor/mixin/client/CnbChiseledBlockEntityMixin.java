/*
 * Hooks the lifecycle of Chisels & Bits block entities by class name and forwards each event to
 * the RGB engine or the geometry bake debouncer. Attaching to a level, finishing a payload and
 * being marked changed each refresh the entity's RGB source, and removal drops that source before
 * setRemoved's own body runs. receivePayload is hooked at both ends. The head marks the entity so
 * the debouncer can recognise the model update the payload triggers, and the tail refreshes light
 * once the payload has been applied. With require set to 0, a hook whose target method is absent
 * is simply not applied.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.cnb.RGBCnbGeometryBakeDebouncer;
import com.mellanor.client.lighting.RGBRealLightEngine;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps RGB light sources in sync with the lifecycle of Chisels & Bits block entities:
 * level attach, payload updates, changes and removal.
 */
@Pseudo
@Mixin(targets = "mod.chiselsandbits.block.entities.ChiseledBlockEntity", remap = false)
public abstract class CnbChiseledBlockEntityMixin
{
    @Inject(method = "setLevel(Lnet/minecraft/world/level/Level;)V", at = @At("TAIL"), require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity#setLevel")
    private void mellanor$refreshCnbSourceAfterLevelAttach(Level level, CallbackInfo ci)
    {
        try
        {
            // Every hook passes this, the mixed-in block entity, and swallows any failure so RGB
            // errors never propagate into Chisels & Bits.
            RGBRealLightEngine.refreshCnbBlockEntity(this);
        }
        catch (Throwable ignored)
        {
        }
    }

    @Inject(method = "receivePayload(Lmod/chiselsandbits/block/entities/ChiseledBlockEntity$Payload;)V", at = @At("HEAD"), require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity#receivePayload")
    private void mellanor$markLivePayloadBeforeModelUpdate(CallbackInfo ci)
    {
        try
        {
            RGBCnbGeometryBakeDebouncer.markPayloadModelUpdate(this);
        }
        catch (Throwable ignored)
        {
        }
    }

    @Inject(method = "receivePayload(Lmod/chiselsandbits/block/entities/ChiseledBlockEntity$Payload;)V", at = @At("TAIL"), require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity#receivePayload")
    private void mellanor$refreshCnbSourceAfterPayload(CallbackInfo ci)
    {
        try
        {
            RGBRealLightEngine.refreshCnbBlockEntity(this);
        }
        catch (Throwable ignored)
        {
        }
    }

    @Inject(method = "setChanged()V", at = @At("TAIL"), require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity#setChanged")
    private void mellanor$refreshCnbSourceAfterChanged(CallbackInfo ci)
    {
        try
        {
            RGBRealLightEngine.refreshCnbBlockEntity(this);
        }
        catch (Throwable ignored)
        {
        }
    }

    @Inject(method = "setRemoved()V", at = @At("HEAD"), require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity#setRemoved")
    private void mellanor$removeCnbSourceOnRemoved(CallbackInfo ci)
    {
        try
        {
            RGBRealLightEngine.removeCnbBlockEntity(this);
        }
        catch (Throwable ignored)
        {
        }
    }
}
