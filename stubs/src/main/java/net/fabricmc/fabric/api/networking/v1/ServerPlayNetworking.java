// Stand-in for Fabric API's ServerPlayNetworking (not served here): sends payload bytes to the one local client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * This stub ignores player: canSend checks the codec registry and the local receivers, and send
 * goes to the local client, not over that player's connection.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.codecFor(type.id()) != null && ClientPlayNetworking.hasReceiver(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
            (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.codecFor(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        byte[] bytes = buf.toByteArray();
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.execute(() -> ClientPlayNetworking.receiveBytes(id, bytes));
        }
    }
}
