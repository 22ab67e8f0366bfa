// Stand-in for Fabric API's ClientPlayNetworking (not served here): decodes received payload bytes and calls the receiver.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    // False when a receiver for the type is already registered.
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /**
     * Stub-only entry point, not in Fabric API: it decodes the bytes with the registered codec and
     * calls the receiver directly, and only logs when either is missing.
     */
    @SuppressWarnings("unchecked")
    public static void receiveBytes(Identifier id, byte[] bytes) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
            (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.codecFor(id);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            System.err.println("Dropped payload " + id + ": no codec or receiver");
            return;
        }
        CustomPacketPayload payload = codec.decode(new FriendlyByteBuf(bytes));
        handler.receive(payload, Minecraft::getInstance);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This stub's Context offers only client(); Fabric API's also gives the player and a response
     * sender.
     */
    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
