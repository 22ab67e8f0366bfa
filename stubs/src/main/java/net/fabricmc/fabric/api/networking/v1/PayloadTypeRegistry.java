// Stand-in for Fabric API's PayloadTypeRegistry (not served here): payload id to stream codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> Object register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        // A repeated id replaces the codec here, unlike Fabric, which throws.
        codecs.put(type.id(), codec);
        return type;
    }

    // The clientbound play codec for id, or null when none is registered.
    public static StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codecFor(Identifier id) {
        return CLIENTBOUND_PLAY.codecs.get(id);
    }
}
