// Stand-in for Minecraft's ServerPlayer (the real game is not served here).
package net.minecraft.server.level;

public class ServerPlayer {
    public final String name;
    private final ServerLevel level;

    public ServerPlayer(ServerLevel level, String name) {
        this.level = level;
        this.name = name;
    }

    public ServerLevel level() {
        return level;
    }
}
