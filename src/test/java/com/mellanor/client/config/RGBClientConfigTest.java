/*
 * Checks RGBClientConfig against a config file in a temporary game directory. initialize must
 * write a defaults file when none exists, and refreshCache must fill the cached fields, clamping
 * numbers and falling back to defaults on wrong types or a non-object root. @Order(1) runs the
 * missing-file test first; the other tests then overwrite the file it creates.
 */
package com.mellanor.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RGBClientConfigTest {
    /**
     * Every field set away from its default, so a later load that yields defaults proves each
     * field was reset, not carried over.
     */
    private static final String NON_DEFAULTS = "{\"enabled\":false,\"rgbLightRadius\":5,\"rgbLightStrength\":0.5,"
            + "\"enableCnbRgbSources\":false,\"enableGlobalLightmapTint\":true}";

    @TempDir
    static Path gameDir;
    static Path file;
    /**
     * Each load moves the file's timestamp 10 s past the previous one, so no two writes share a
     * modification time.
     */
    static long stamp = 1_000_000_000_000L;

    @BeforeAll
    static void useTempGameDir() {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        file = gameDir.resolve("config/mellanor-client.json");
    }

    private static void load(String json) throws Exception {
        Files.writeString(file, json);
        // The timestamp is advanced before the refresh, after the contents are written.
        Files.setLastModifiedTime(file, FileTime.fromMillis(stamp += 10_000));
        Thread.sleep(300);
        RGBClientConfig.refreshCache();
    }

    private static void assertDefaults() {
        assertTrue(RGBClientConfig.ENABLED_CACHED);
        assertEquals(9, RGBClientConfig.RADIUS_CACHED);
        assertEquals(1.35F, RGBClientConfig.STRENGTH_CACHED);
        assertTrue(RGBClientConfig.ENABLE_CNB_SOURCE_TRACKING_CACHED);
        assertFalse(RGBClientConfig.ENABLE_GLOBAL_LIGHTMAP_TINT_CACHED);
    }

    @Test
    @Order(1)
    void initializeWritesDefaultsWhenMissing() throws Exception {
        assertFalse(Files.exists(file));
        RGBClientConfig.initialize();
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(root.get("enabled").getAsBoolean());
        assertEquals(9, root.get("rgbLightRadius").getAsInt());
        assertEquals(1.35, root.get("rgbLightStrength").getAsDouble());
        assertTrue(root.get("enableCnbRgbSources").getAsBoolean());
        assertFalse(root.get("enableGlobalLightmapTint").getAsBoolean());
    }

    @Test
    void outOfRangeValuesAreClamped() throws Exception {
        // 20 clamps down to 12 and 5 down to 3.0.
        load("{\"rgbLightRadius\":20,\"rgbLightStrength\":5}");
        assertEquals(12, RGBClientConfig.RADIUS_CACHED);
        assertEquals(3.0F, RGBClientConfig.STRENGTH_CACHED);
        // 0 clamps up to 3 and -2 up to 0.0, so radius stays within 3..12 and strength within
        // 0..3.
        load("{\"rgbLightRadius\":0,\"rgbLightStrength\":-2}");
        assertEquals(3, RGBClientConfig.RADIUS_CACHED);
        assertEquals(0.0F, RGBClientConfig.STRENGTH_CACHED);
    }

    @Test
    void wrongTypesFallBackToDefaults() throws Exception {
        load(NON_DEFAULTS);
        // An object, a string and an array where booleans and numbers belong; each must give that
        // field's default.
        load("{\"enabled\":{},\"rgbLightRadius\":\"wide\",\"rgbLightStrength\":[],"
                + "\"enableCnbRgbSources\":{},\"enableGlobalLightmapTint\":[]}");
        assertDefaults();
    }

    @Test
    void nonObjectRootGivesAllDefaults() throws Exception {
        load(NON_DEFAULTS);
        // A JSON array as root discards every field, not just some.
        load("[]");
        assertDefaults();
    }
}
