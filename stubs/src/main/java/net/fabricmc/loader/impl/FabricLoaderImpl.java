// Stand-in for Fabric Loader's loader core: game/config directories, fabric.mod.json entrypoints and mixin configs.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The loader singleton. Mods are described by the {@code fabric.mod.json} files that the system class loader
 * finds; their "entrypoints" (key to a list of class names) and "mixins" (list of mixin config resource names)
 * are read from there.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private static final String MOD_JSON = "fabric.mod.json";

    private volatile Path gameDir = Paths.get("").toAbsolutePath().normalize();
    private boolean clientEntrypointsInvoked;

    private FabricLoaderImpl() {
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create config directory " + configDir, e);
        }
        return configDir;
    }

    /** Sets the game directory (the config directory becomes gameDir/config, created here). */
    public void setGameDir(Path dir) {
        gameDir = Objects.requireNonNull(dir, "dir").toAbsolutePath().normalize();
        getConfigDir();
    }

    /**
     * Invokes the entrypoints listed under {@code key} in every fabric.mod.json, in class path order and then in
     * the order listed. Each class is instantiated with its no-arg constructor and must implement {@code type}.
     */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<T> invoker) {
        for (String className : entrypointClassNames(key)) {
            T entrypoint = instantiate(className, type, key);
            invoker.accept(entrypoint);
        }
    }

    /**
     * Game start: invokes the "main" entrypoints ({@link ModInitializer#onInitialize()}), then the "client" ones
     * ({@link ClientModInitializer#onInitializeClient()}). Runs once per JVM, like a real game start; later calls
     * do nothing and return false.
     */
    public synchronized boolean invokeEntrypointsForClient() {
        if (clientEntrypointsInvoked) {
            return false;
        }
        clientEntrypointsInvoked = true;
        invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        return true;
    }

    /** The class names listed under {@code key} in the "entrypoints" object of every fabric.mod.json. */
    public List<String> entrypointClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (JsonObject mod : readModJsons()) {
            JsonElement entrypoints = mod.get("entrypoints");
            if (entrypoints == null || !entrypoints.isJsonObject()) {
                continue;
            }
            JsonElement entries = entrypoints.getAsJsonObject().get(key);
            if (entries == null) {
                continue;
            }
            JsonArray list = entries.isJsonArray() ? entries.getAsJsonArray() : singleton(entries);
            for (JsonElement entry : list) {
                if (entry.isJsonPrimitive()) {
                    names.add(entry.getAsString());
                } else if (entry.isJsonObject() && entry.getAsJsonObject().has("value")) {
                    names.add(entry.getAsJsonObject().get("value").getAsString());
                } else {
                    throw new IllegalStateException("bad entrypoint entry under \"" + key + "\": " + entry);
                }
            }
        }
        return names;
    }

    /** The mixin config resource names listed (as strings) in the "mixins" array of every fabric.mod.json. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : readModJsons()) {
            JsonElement mixins = mod.get("mixins");
            if (mixins == null || !mixins.isJsonArray()) {
                continue;
            }
            for (JsonElement entry : mixins.getAsJsonArray()) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                }
            }
        }
        return configs;
    }

    private static JsonArray singleton(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static List<JsonObject> readModJsons() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources(MOD_JSON);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream();
                        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (!root.isJsonObject()) {
                        throw new IllegalStateException(url + " is not a JSON object");
                    }
                    mods.add(root.getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + MOD_JSON, e);
        }
        return mods;
    }

    private static <T> T instantiate(String className, Class<T> type, String key) {
        try {
            Class<?> cls = Class.forName(className, true, ClassLoader.getSystemClassLoader());
            if (!type.isAssignableFrom(cls)) {
                throw new IllegalStateException("entrypoint " + className + " (\"" + key + "\") does not implement "
                        + type.getName());
            }
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("entrypoint " + className + " (\"" + key + "\") failed in its constructor",
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot instantiate entrypoint " + className + " (\"" + key + "\")", e);
        }
    }
}
