/*
 * Loads the client config before any handler is registered. Then it routes the server's state and
 * bake payloads into RGBRuntime and marks each newly loaded chunk's column for relighting.
 */
package com.mellanor.client;

import com.mellanor.client.config.RGBClientConfig;
import com.mellanor.client.lighting.RGBRealLightEngine;
import com.mellanor.runtime.RGBRuntime;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client entry point: loads the client config, mirrors the server runtime payloads and relights chunks as they load.
 */
public final class RGBBlocksClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        RGBClientConfig.initialize();
        // Both receivers only hand the payload to RGBRuntime; the networking context is not used.
        ClientPlayNetworking.registerGlobalReceiver(RGBRuntime.StatePayload.TYPE, (payload, context) -> RGBRuntime.acceptState(payload));
        ClientPlayNetworking.registerGlobalReceiver(RGBRuntime.BakePayload.TYPE, (payload, context) -> RGBRuntime.acceptBake(payload));
        // Only the chunk's x and z are passed on, so the whole column is invalidated and the chunk
        // object is not kept.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> RGBRealLightEngine.invalidateChunk(chunk.getPos().x, chunk.getPos().z));
    }
}
