/*
 * Ties RGB lighting state to the client session. After every client tick it runs
 * RGBRealLightEngine.processClientTick. At the start of each of four disconnect methods it tears
 * down the engine's client state and resets the bake debouncer and the reload wakeup. Because all
 * four entry points are covered, whichever path the client takes out of a world, the same three
 * resets run in the same order.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.cnb.RGBCnbGeometryBakeDebouncer;
import com.mellanor.client.cnb.RGBCnbReloadWakeup;
import com.mellanor.client.lighting.RGBRealLightEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftDisconnectMixin
{
    @Inject(
            method = "tick",
            at = @At("TAIL")
    )
    private void mellanor$processCnbDeferredRefreshes(CallbackInfo ci)
    {
        // At TAIL this runs once per client tick, after vanilla's tick body has completed.
        RGBRealLightEngine.processClientTick();
    }

    @Inject(
            method = "disconnectWithSavingScreen",
            at = @At("HEAD")
    )
    private void mellanor$beforeDisconnectWithSavingScreen(CallbackInfo ci)
    {
        // HEAD puts these resets ahead of any of the method's own disconnect work, and the engine
        // is cleared before the two Chisels & Bits helpers.
        RGBRealLightEngine.onClientDisconnect();
        RGBCnbGeometryBakeDebouncer.reset();
        RGBCnbReloadWakeup.reset();
    }

    @Inject(
            method = "disconnectWithProgressScreen()V",
            at = @At("HEAD")
    )
    private void mellanor$beforeDisconnectWithProgressScreen(CallbackInfo ci)
    {
        RGBRealLightEngine.onClientDisconnect();
        RGBCnbGeometryBakeDebouncer.reset();
        RGBCnbReloadWakeup.reset();
    }

    @Inject(
            method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;ZZ)V",
            at = @At("HEAD")
    )
    private void mellanor$beforeDisconnect(
            Screen screen,
            boolean first,
            boolean second,
            CallbackInfo ci
    )
    {
        RGBRealLightEngine.onClientDisconnect();
        RGBCnbGeometryBakeDebouncer.reset();
        RGBCnbReloadWakeup.reset();
    }

    @Inject(
            method = "disconnectFromWorld",
            at = @At("HEAD")
    )
    private void mellanor$beforeDisconnectFromWorld(
            Component component,
            CallbackInfo ci
    )
    {
        RGBRealLightEngine.onClientDisconnect();
        RGBCnbGeometryBakeDebouncer.reset();
        RGBCnbReloadWakeup.reset();
    }
}
