/*
 * Tests RGBRuntime's saved settings and its payloads. The settings are read from
 * data/mellanor_runtime.json under a world folder. Unknown values fall back to a default, ranges
 * are clamped, and changes mark the data dirty so that saving writes them. Payloads go through a
 * byte round trip before the client accepts them.
 */
package com.mellanor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mellanor.runtime.RGBRuntime.BakePayload;
import com.mellanor.runtime.RGBRuntime.RuntimeData;
import com.mellanor.runtime.RGBRuntime.StatePayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBRuntimeTest {
    @TempDir
    Path dir;

    /**
     * Writes json where RGBRuntime.data reads it, under <name>/data, and returns a server rooted
     * at that folder.
     */
    private MinecraftServer server(String name, String json) throws Exception {
        Path data = dir.resolve(name).resolve("data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("mellanor_runtime.json"), json);
        return new MinecraftServer(dir.resolve(name));
    }

    /**
     * Encodes into one buffer and decodes from a new buffer built from its bytes, so only what the
     * wire format carries survives.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, value);
        return codec.decode(new FriendlyByteBuf(out.toByteArray()));
    }

    @Test
    void unknownModeLoadsAsAuto() throws Exception {
        RuntimeData data = RGBRuntime.data(server("w", "{\"mode\":\"TURBO\",\"world_id\":\"w1\"}"));
        assertEquals(RGBRuntime.Mode.AUTO, data.mode());
    }

    @Test
    void missingWorldIdGetsFreshIdWrittenOnSave() throws Exception {
        MinecraftServer server = server("w", "{\"mode\":\"MANUAL\"}");
        RuntimeData data = RGBRuntime.data(server);
        assertFalse(data.worldId().isBlank());
        // A newly made id counts as a change, which is why saveAll writes it back to the file.
        assertTrue(data.isDirty());
        server.saveAll();
        String saved = Files.readString(dir.resolve("w/data/mellanor_runtime.json"));
        assertEquals(data.worldId(), JsonParser.parseString(saved).getAsJsonObject().get("world_id").getAsString());
    }

    @Test
    void savedBakeRadiusIsClamped() throws Exception {
        // The radius is clamped into 4..256: 999 loads as 256 and 1 loads as 4.
        assertEquals(256, RGBRuntime.data(server("a", "{\"bake_radius\":999,\"world_id\":\"a\"}")).bakeRadius());
        assertEquals(4, RGBRuntime.data(server("b", "{\"bake_radius\":1,\"world_id\":\"b\"}")).bakeRadius());
    }

    @Test
    void setBakeRadiusTurnsBakeAllOffEvenWithSameRadius() throws Exception {
        RuntimeData data = RGBRuntime.data(server("w", "{\"bake_all\":true,\"bake_radius\":32,\"world_id\":\"w\"}"));
        assertFalse(data.isDirty());
        // Setting the same radius of 32 still clears bake_all and marks the data dirty, while
        // loading alone did not.
        data.setBakeRadius(32);
        assertFalse(data.bakeAll());
        assertTrue(data.isDirty());
    }

    @Test
    void stateWithNullWorldIdArrivesEmptyAndRadiusIsClamped() {
        // A null world id goes over the wire as an empty string. After acceptState, the first
        // field false reads back as manual on the client, and radius 1000 comes out as 256.
        StatePayload received = roundTrip(StatePayload.STREAM_CODEC, new StatePayload(false, true, 1000, null));
        assertEquals("", received.worldId());
        RGBRuntime.acceptState(received);
        assertTrue(RGBRuntime.clientTargetManual());
        assertTrue(RGBRuntime.clientBakeAll());
        assertEquals(256, RGBRuntime.clientBakeRadius());
    }

    @Test
    void bakeQueuesOneRequestWithClampedRadius() {
        RGBRuntime.acceptBake(roundTrip(BakePayload.STREAM_CODEC, new BakePayload(false, 0)));
        // Radius 0 comes out as the minimum 4, and consuming removes the request, so a second call
        // gets null.
        assertEquals(new RGBRuntime.BakeRequest(false, 4), RGBRuntime.consumeBakeRequest());
        assertNull(RGBRuntime.consumeBakeRequest());
    }
}
