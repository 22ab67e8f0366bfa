/*
 * Keeps a per-world AUTO/MANUAL mode and bake settings on the server, persists them as saved data,
 * and mirrors them to clients through two custom play payloads. Server mutators load RuntimeData
 * from the server's data storage, change it, then broadcast a state payload to every player able
 * to receive it. On the client, acceptState and acceptBake copy payload values into volatile
 * static fields, clamping the radius; state updates bump a version counter, while bake payloads
 * queue a one-shot request that consumeBakeRequest hands out once. registerPayloadTypes must run
 * before any payload is sent or received so the codecs are known.
 */
package com.mellanor.runtime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RGBRuntime {
    /**
     * Bounds applied to every stored or received bake radius; a requested 1 becomes 4 and 1000
     * becomes 256.
     */
    private static final int MIN_BAKE_RADIUS = 4;
    private static final int MAX_BAKE_RADIUS = 256;

    public enum Mode {
        AUTO,
        MANUAL
    }

    public record BakeRequest(boolean all, int radius) {
    }

    /**
     * Client-side mirror of the last server state; each field is volatile on its own and no lock
     * groups them, so separate reads may mix two updates.
     */
    private static volatile Mode clientTargetMode = Mode.AUTO;
    private static volatile boolean clientBakeAll;
    private static volatile int clientBakeRadius = 32;
    private static volatile BakeRequest pendingBakeRequest;
    private static volatile boolean clientBootstrapAllowed = true;
    /**
     * Incremented on every accepted state and on reset, so callers can detect a change by
     * comparing against a saved value; bake payloads do not bump it.
     */
    private static volatile long clientStateVersion;
    private static volatile String clientWorldId = "";

    private RGBRuntime() {
    }

    public static Mode clientTargetMode() {
        return clientTargetMode;
    }

    public static boolean clientTargetAuto() {
        return clientTargetMode == Mode.AUTO;
    }

    public static boolean clientTargetManual() {
        return clientTargetMode == Mode.MANUAL;
    }

    public static boolean clientBakeAll() {
        return clientBakeAll;
    }

    public static int clientBakeRadius() {
        return clientBakeRadius;
    }

    public static long clientStateVersion() {
        return clientStateVersion;
    }

    public static String clientWorldId() {
        return clientWorldId;
    }

    public static boolean clientBootstrapAllowed() {
        return clientBootstrapAllowed;
    }

    public static void setClientBootstrapAllowed(boolean allowed) {
        clientBootstrapAllowed = allowed;
    }

    /**
     * Returns the pending request once and clears it, so each bake payload yields at most one
     * request; null means nothing is pending.
     */
    public static BakeRequest consumeBakeRequest() {
        BakeRequest request = pendingBakeRequest;
        pendingBakeRequest = null;
        return request;
    }

    /**
     * Restores the same defaults the fields start with but still bumps the version, so observers
     * see the reset as a change.
     */
    public static void resetClientState() {
        clientTargetMode = Mode.AUTO;
        clientBakeAll = false;
        clientBakeRadius = 32;
        pendingBakeRequest = null;
        clientBootstrapAllowed = true;
        clientWorldId = "";
        clientStateVersion++;
    }

    /**
     * Loads or creates the saved data; a newly created RuntimeData gets a fresh random world id.
     */
    public static RuntimeData data(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(RuntimeData.TYPE);
    }

    public static void setMode(MinecraftServer server, Mode mode) {
        RuntimeData data = data(server);
        data.setMode(mode);
        broadcastState(server);
    }

    /**
     * Flips between the two modes, persists and broadcasts the result, then returns the new mode.
     */
    public static Mode toggleMode(MinecraftServer server) {
        RuntimeData data = data(server);
        Mode next = data.mode() == Mode.AUTO ? Mode.MANUAL : Mode.AUTO;
        data.setMode(next);
        broadcastState(server);
        return next;
    }

    /**
     * Turning on bake-all keeps the stored radius; only setBakeRadius turns bake-all off again.
     */
    public static void setBakeAll(MinecraftServer server) {
        RuntimeData data = data(server);
        data.setBakeAll();
        broadcastState(server);
    }

    public static void setBakeRadius(MinecraftServer server, int radius) {
        RuntimeData data = data(server);
        data.setBakeRadius(radius);
        broadcastState(server);
    }

    public static void registerPayloadTypes() {
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BakePayload.TYPE, BakePayload.STREAM_CODEC);
    }

    /**
     * Sends to a single player; skipped when the player's level has no server or the client cannot
     * receive the state payload.
     */
    public static void sendState(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null || !ServerPlayNetworking.canSend(player, StatePayload.TYPE)) {
            return;
        }
        RuntimeData data = data(server);
        ServerPlayNetworking.send(player, new StatePayload(
            data.mode() == Mode.AUTO,
            data.bakeAll(),
            data.bakeRadius(),
            data.worldId()
        ));
    }

    public static void broadcastState(MinecraftServer server) {
        RuntimeData data = data(server);
        StatePayload payload = new StatePayload(data.mode() == Mode.AUTO, data.bakeAll(), data.bakeRadius(), data.worldId());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, StatePayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Sends the current bake settings as a bake order, which makes clients queue a BakeRequest; it
     * persists nothing, so callers set the settings first.
     */
    public static void broadcastBake(MinecraftServer server) {
        RuntimeData data = data(server);
        BakePayload payload = new BakePayload(data.bakeAll(), data.bakeRadius());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, BakePayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * The wire radius is a raw int, so it is clamped again here; a null world id becomes the empty
     * string.
     */
    public static void acceptState(StatePayload payload) {
        clientTargetMode = payload.auto ? Mode.AUTO : Mode.MANUAL;
        clientBakeAll = payload.bakeAll;
        clientBakeRadius = clamp(payload.bakeRadius, MIN_BAKE_RADIUS, MAX_BAKE_RADIUS);
        clientWorldId = payload.worldId == null ? "" : payload.worldId;
        clientStateVersion++;
    }

    /**
     * Updates bake settings without bumping the state version and queues a request, replacing any
     * not yet consumed.
     */
    public static void acceptBake(BakePayload payload) {
        clientBakeAll = payload.all;
        clientBakeRadius = clamp(payload.radius, MIN_BAKE_RADIUS, MAX_BAKE_RADIUS);
        pendingBakeRequest = new BakeRequest(payload.all, clientBakeRadius);
    }

    public record StatePayload(boolean auto, boolean bakeAll, int bakeRadius, String worldId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mellanor", "runtime_state"));
        /**
         * Wire layout is two booleans, an int and a UTF string; the reader consumes them in the
         * same order the writer emits them.
         */
        public static final StreamCodec<FriendlyByteBuf, StatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBoolean(payload.auto);
                buf.writeBoolean(payload.bakeAll);
                buf.writeInt(payload.bakeRadius);
                // A null id is written as empty, so a null never reaches the wire.
                buf.writeUtf(payload.worldId == null ? "" : payload.worldId);
            },
            buf -> new StatePayload(buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readUtf())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record BakePayload(boolean all, int radius) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BakePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mellanor", "bake"));
        /**
         * Layout is the bake-all flag followed by the radius, read back in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, BakePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBoolean(payload.all);
                buf.writeInt(payload.radius);
            },
            buf -> new BakePayload(buf.readBoolean(), buf.readInt())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static final class RuntimeData extends SavedData {
        /**
         * Every field is optional, with the same defaults as the no-arg constructor except the
         * world id, whose empty default makes the constructor generate a random id.
         */
        private static final Codec<RuntimeData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("mode", Mode.AUTO.name()).forGetter(data -> data.mode.name()),
            Codec.BOOL.optionalFieldOf("bake_all", false).forGetter(RuntimeData::bakeAll),
            Codec.INT.optionalFieldOf("bake_radius", 32).forGetter(RuntimeData::bakeRadius),
            Codec.STRING.optionalFieldOf("world_id", "").forGetter(RuntimeData::worldId)
        ).apply(instance, RuntimeData::new));
        /**
         * New instances come from the no-arg constructor; stored ones are decoded through CODEC.
         */
        public static final SavedDataType<RuntimeData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mellanor", "runtime"),
            RuntimeData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
        );

        private Mode mode;
        private boolean bakeAll;
        private int bakeRadius;
        private String worldId;

        public RuntimeData() {
            this(Mode.AUTO.name(), false, 32, UUID.randomUUID().toString());
        }

        /**
         * Shared by the codec and the no-arg constructor, it normalizes loaded values: an unknown
         * mode name falls back to AUTO and the radius is clamped to 4..256.
         */
        private RuntimeData(String mode, boolean bakeAll, int bakeRadius, String worldId) {
            try {
                this.mode = Mode.valueOf(mode);
            } catch (IllegalArgumentException ignored) {
                this.mode = Mode.AUTO;
            }
            this.bakeAll = bakeAll;
            this.bakeRadius = clamp(bakeRadius, MIN_BAKE_RADIUS, MAX_BAKE_RADIUS);
            // A missing or blank id is replaced and the data marked dirty so the new id gets saved
            // rather than regenerated on every load.
            if (worldId == null || worldId.isBlank()) {
                this.worldId = UUID.randomUUID().toString();
                setDirty();
            } else {
                this.worldId = worldId;
            }
        }

        public Mode mode() {
            return mode;
        }

        public boolean bakeAll() {
            return bakeAll;
        }

        public int bakeRadius() {
            return bakeRadius;
        }

        public String worldId() {
            return worldId;
        }

        /**
         * Gives "ALL dirty positions" when bake-all is on, otherwise for example "radius 32".
         */
        public String bakeDescription() {
            return bakeAll ? "ALL dirty positions" : "radius " + bakeRadius;
        }

        public void setMode(Mode mode) {
            // Null falls back to AUTO; setDirty is called only on a real change, so repeated calls
            // do not trigger saves.
            Mode next = mode == null ? Mode.AUTO : mode;
            if (this.mode != next) {
                this.mode = next;
                setDirty();
            }
        }

        public void setBakeAll() {
            if (!bakeAll) {
                bakeAll = true;
                setDirty();
            }
        }

        /**
         * Example: with bake-all on and radius already 32, setBakeRadius(32) still clears bake-all
         * and marks dirty; with bake-all off, setBakeRadius(2) stores 4.
         */
        public void setBakeRadius(int radius) {
            int next = clamp(radius, MIN_BAKE_RADIUS, MAX_BAKE_RADIUS);
            if (bakeAll || bakeRadius != next) {
                bakeAll = false;
                bakeRadius = next;
                setDirty();
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max; value 2 with bounds 4..256 returns 4 and 300 returns 256.
        return value < min ? min : Math.min(value, max);
    }
}
