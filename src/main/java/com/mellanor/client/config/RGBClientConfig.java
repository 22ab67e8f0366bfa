/*
 * Loads client lighting settings from a JSON file in the Fabric config directory into public
 * volatile static fields that other code reads directly, creating the file with default values
 * when it is absent. initialize runs once under the class lock. refreshCache, which rgbEnabled
 * calls, initializes lazily and then, at most once per 250ms, compares the file's modification
 * time with the last loaded one, reparsing only when it differs. Missing or unreadable entries
 * fall back to defaults, radius and strength are clamped, and any failed load keeps the previous
 * values.
 */
package com.mellanor.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-only RGB config.
 */
public final class RGBClientConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, so the path is fixed for the session.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("mellanor-client.json");

    // Config polling occurs at most every 250ms.
    private static final long CACHE_REFRESH_INTERVAL_NANOS = 250_000_000L;

    // Cached config values, so JSON is only parsed when the file changes.
    public static volatile boolean ENABLED_CACHED = true;
    public static volatile int RADIUS_CACHED = 9;
    public static volatile float STRENGTH_CACHED = 1.35F;
    public static volatile boolean ENABLE_CNB_SOURCE_TRACKING_CACHED = true;
    public static volatile boolean ENABLE_GLOBAL_LIGHTMAP_TINT_CACHED = false;

    private static volatile boolean initialized;
    private static volatile long lastRefreshNanos;
    /**
     * Long.MIN_VALUE marks that nothing has been loaded yet, so if initialize failed, any readable
     * timestamp differs and triggers a reload on the next poll.
     */
    private static volatile long lastModifiedMillis = Long.MIN_VALUE;

    private RGBClientConfig() {
    }

    /**
     * Synchronized so that two first callers cannot both write defaults. The flag is set even
     * after a failure, so initialization is not retried, but later polls can still load the file.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }

        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // An existing file is never overwritten, so user edits survive restarts.
            if (Files.notExists(CONFIG_PATH)) {
                writeDefaults();
            }
            reloadFromDisk();
        } catch (IOException | RuntimeException exception) {
            System.err.println("RGB Blocks could not load " + CONFIG_PATH + "; client defaults will be used.");
            exception.printStackTrace();
        }
        initialized = true;
    }

    public static void refreshCache() {
        if (!initialized) {
            initialize();
        }

        long now = System.nanoTime();
        // Comparing the difference of nanoTime values rather than the raw values stays correct
        // across numeric wraparound. A second call within 250ms of the last poll returns here
        // without touching the disk.
        if (now - lastRefreshNanos < CACHE_REFRESH_INTERVAL_NANOS) {
            return;
        }
        // Updated before the file access, so repeated failures are throttled to the same polling
        // rate.
        lastRefreshNanos = now;

        try {
            long modified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            if (modified != lastModifiedMillis) {
                // Takes the same lock as initialize, so a reload cannot interleave with the first
                // load or with another reload.
                synchronized (RGBClientConfig.class) {
                    reloadFromDisk();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Keep the last good cached values.
        }
    }

    public static boolean rgbEnabled() {
        refreshCache();
        return ENABLED_CACHED;
    }

    private static void reloadFromDisk() throws IOException {
        // The timestamp is taken before parsing, so a file written mid-read differs from it and is
        // picked up again on a later poll.
        long modified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
        try (BufferedReader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A top-level value that is not an object still parses, and it yields every fallback
            // below.
            JsonObject root = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            ENABLED_CACHED = booleanValue(root, "enabled", true);
            // For example, 20 becomes 12 and 1 becomes 3.
            RADIUS_CACHED = clamp(intValue(root, "rgbLightRadius", 9), 3, 12);
            STRENGTH_CACHED = clamp(floatValue(root, "rgbLightStrength", 1.35F), 0.0F, 3.0F);
            ENABLE_CNB_SOURCE_TRACKING_CACHED = booleanValue(root, "enableCnbRgbSources", true);
            ENABLE_GLOBAL_LIGHTMAP_TINT_CACHED = booleanValue(root, "enableGlobalLightmapTint", false);
        }
        // Recorded only after a successful parse, so a failed read leaves the old timestamp and
        // the next poll retries.
        lastModifiedMillis = modified;
    }

    private static void writeDefaults() throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", true);
        root.addProperty("rgbLightRadius", 9);
        // Written as a double and read back through getAsFloat.
        root.addProperty("rgbLightStrength", 1.35D);
        root.addProperty("enableCnbRgbSources", true);
        root.addProperty("enableGlobalLightmapTint", false);

        try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * A missing key returns the fallback, as does any RuntimeException from conversion, such as
     * text that is not a number.
     */
    private static boolean booleanValue(JsonObject root, String name, boolean fallback) {
        try {
            JsonElement value = root.get(name);
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intValue(JsonObject root, String name, int fallback) {
        try {
            JsonElement value = root.get(name);
            return value == null ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float floatValue(JsonObject root, String name, float fallback) {
        try {
            JsonElement value = root.get(name);
            return value == null ? fallback : value.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        // NaN or infinity returns the default strength of 1.35 whatever the bounds are.
        if (!Float.isFinite(value)) {
            return 1.35F;
        }
        return Math.max(min, Math.min(max, value));
    }
}
