/*
 * Guards Chisels & Bits tint collection. At the start of collect it checks the tint getter's class
 * and the calling thread, and when either rules the call out it empties the output list and
 * cancels, so the original method body never runs.
 */
package com.mellanor.mixin.client;

import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips CNB dynamic tint collection when called from Sodium level views or off the client thread,
 * leaving the tint list empty instead.
 */
@Pseudo
@Mixin(targets = "mod.chiselsandbits.client.colors.ChiseledBlockColorProvider", remap = false)
public abstract class CnbChiseledBlockColorProviderMixin
{
    @Inject(method = "collect(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;Lit/unimi/dsi/fastutil/ints/IntList;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockColorProvider#collect")
    private void mellanor$skipThreadUnsafeSodiumDynamicTint(BlockState blockState,
                                                             BlockAndTintGetter blockAndTintGetter,
                                                             BlockPos blockPos,
                                                             IntList intList,
                                                             CallbackInfo ci)
    {
        if (!mellanor$mustSkip(blockAndTintGetter))
        {
            return;
        }

        try
        {
            // The list is cleared before cancelling so the caller receives no tints at all. A
            // failure to clear is ignored and the call is still cancelled.
            intList.clear();
        }
        catch (Throwable ignored)
        {
        }

        ci.cancel();
    }

    private static boolean mellanor$mustSkip(BlockAndTintGetter getter)
    {
        if (getter == null)
        {
            return false;
        }

        try
        {
            // Classes are matched by name, so Sodium need not be present at compile time, and any
            // class under its client world package qualifies.
            String name = getter.getClass().getName();

            // Sodium's chunk-build level views
            if (name.equals("net.caffeinemc.mods.sodium.client.world.LevelSlice")
                    || name.startsWith("net.caffeinemc.mods.sodium.client.world."))
            {
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            Minecraft minecraft = Minecraft.getInstance();
            // A call off the client's main thread is skipped as well. A null getter, or an error
            // while asking Minecraft, lets the original collection run.
            return minecraft != null && !minecraft.isSameThread();
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }
}
