// Stand-in for Fabric Loader's loader core: game/config directories, fabric.mod.json entrypoints and mixin configs.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The loader singleton. Mods are described by the fabric.mod.json files that the system class loader finds: their
 * "entrypoints" (key to a list of class names) and "mixins" (mixin config resource names).
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private boolean entrypointsInvoked;

    private FabricLoaderImpl() {
    }

    @Override
    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configDir;
    }

    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** Game start: the "main" entrypoints, then the "client" ones, once per JVM. */
    public synchronized void invokeEntrypointsForClient() {
        if (entrypointsInvoked) {
            return;
        }
        entrypointsInvoked = true;
        for (String name : listed("entrypoints", "main")) {
            ((ModInitializer) instantiate(name)).onInitialize();
        }
        for (String name : listed("entrypoints", "client")) {
            ((ClientModInitializer) instantiate(name)).onInitializeClient();
        }
    }

    public List<String> mixinConfigs() {
        return listed("mixins", null);
    }

    // The strings of the array at root[key] (or root[key][subKey]) of every fabric.mod.json.
    private static List<String> listed(String key, String subKey) {
        List<String> values = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader).getAsJsonObject().get(key);
                    if (element != null && subKey != null) {
                        element = ((JsonObject) element).get(subKey);
                    }
                    if (element != null) {
                        // Every entry must be a string; the object form Fabric also accepts for
                        // entrypoints and mixins throws here.
                        element.getAsJsonArray().forEach(value -> values.add(value.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }

    private static Object instantiate(String className) {
        try {
            // Only plain class names work here; Fabric's Class::member form fails.
            return Class.forName(className, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + className, e);
        }
    }
}
