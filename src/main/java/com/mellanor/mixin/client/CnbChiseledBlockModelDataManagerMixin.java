/*
 * Gives RGBCnbGeometryBakeDebouncer a veto over Chisels & Bits model data updates: at the start of
 * updateModelData it asks whether to delay, and when told so it cancels the whole call.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.cnb.RGBCnbGeometryBakeDebouncer;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets RGBCnbGeometryBakeDebouncer cancel CNB model data updates that it decides to delay.
 */
@Pseudo
@Mixin(targets = "mod.chiselsandbits.client.model.data.ChiseledBlockModelDataManager", remap = false)
public abstract class CnbChiseledBlockModelDataManagerMixin
{
    @Inject(method = "updateModelData(Lmod/chiselsandbits/block/entities/ChiseledBlockEntity;Ljava/lang/Runnable;Z)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockModelDataManager#updateModelData")
    private void mellanor$debounceRapidServerMicrobitModelBake(@Coerce Object tileEntity,
                                                                Runnable onCompleteCallback,
                                                                boolean force,
                                                                CallbackInfo ci)
    {
        try
        {
            // Cancelling at HEAD skips the entire update, including any use of onCompleteCallback
            // inside it. If the debouncer throws, the update proceeds as normal.
            if (RGBCnbGeometryBakeDebouncer.shouldDelayModelBake(tileEntity, force))
            {
                ci.cancel();
            }
        }
        catch (Throwable ignored)
        {
        }
    }
}
