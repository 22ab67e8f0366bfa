// Stand-in for Minecraft's MinecraftServer (the real game is not served here).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Path worldDir;
    private final DimensionDataStorage dataStorage;
    private final PlayerList playerList;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"));
        this.playerList = new PlayerList(this);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Creates a level for any key on first request, where Minecraft returns null for a
        // dimension it has not loaded.
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public void saveAll() {
        dataStorage.save();
    }

    public Path getWorldPath() {
        return worldDir;
    }
}
