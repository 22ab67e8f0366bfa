// Stand-in for Minecraft's client main class (the real game is not served here).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static volatile Minecraft instance;

    public volatile ClientLevel level;
    public LevelRenderer levelRenderer;
    public File gameDirectory;
    public volatile LocalPlayer player;
    public volatile ServerData currentServer;
    public volatile MinecraftServer singleplayerServer;

    private final Thread clientThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.levelRenderer = new LevelRenderer();
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return hasSingleplayerServer();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Runs the tasks queued before this tick; tasks they queue wait for the next tick.
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    public void disconnectWithSavingScreen() {
        disconnect(null, true, false);
    }

    public void disconnectWithProgressScreen() {
        disconnect(null, false, false);
    }

    /**
     * In this stub the screen and both flags are ignored and only the four fields are cleared; the
     * game's disconnect also stops the integrated server, clears the renderer's level and shows
     * the given screen.
     */
    public void disconnect(Screen screen, boolean first, boolean second) {
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
    }

    public void disconnectFromWorld(Component reason) {
        disconnectWithProgressScreen();
    }
}
