// Stand-in for Minecraft's PlayerList (the real game is not served here).
package net.minecraft.server.players;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        // A read-only view here; Minecraft returns its own mutable list.
        return Collections.unmodifiableList(players);
    }

    public void add(ServerPlayer player) {
        players.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(
            new ServerGamePacketListenerImpl(player), payload -> ServerPlayNetworking.send(player, payload), server);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
