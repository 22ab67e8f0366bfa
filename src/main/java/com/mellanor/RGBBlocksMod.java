package com.mellanor;

import com.mellanor.runtime.RGBRuntime;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/**
 * Common entry point: registers the runtime payloads and sends the runtime state to each joining
 * player.
 */
public final class RGBBlocksMod implements ModInitializer {
    @Override
    public void onInitialize() {
        // Registered before the join handler below, since that handler sends a state payload.
        RGBRuntime.registerPayloadTypes();
        // Each joining player gets the current runtime state, so the client mirror matches the
        // server from the start.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> RGBRuntime.sendState(handler.getPlayer()));
    }
}
