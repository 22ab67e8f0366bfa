package com.mellanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per feature, each through the mod's woven mixins as the stand-in game calls them.
 */
class StandInGameTest {
    /**
     * Static, so one directory serves every test and holds what each joined world writes under it.
     */
    @TempDir
    static Path gameDir;
    static Main game;

    @BeforeAll
    static void start() {
        game = new Main(gameDir);
    }

    @AfterEach
    void leave() {
        game.run("disconnect");
    }

    /**
     * Runs the commands in order and returns only the last output. Any output starting with
     * "error" or "unknown" fails the test, and the message names the command.
     */
    private static String run(String... commands) {
        String out = "";
        for (String command : commands) {
            out = game.run(command);
            assertTrue(!out.startsWith("error") && !out.startsWith("unknown"), command + " -> " + out);
        }
        return out;
    }

    // Red, green and blue of the first vertex in render or sodium output.
    private static int[] rgb(String out) {
        // Takes the first line and strips everything up to the last "color=", because .* is
        // greedy. It then splits on commas and reads indices 1 to 3, so "color=255,200,120,40"
        // gives {200,120,40}.
        String[] c = out.lines().findFirst().orElseThrow().replaceAll(".*color=", "").split(",");
        return new int[]{Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3])};
    }

    private static boolean white(String out) {
        int[] c = rgb(out);
        return c[0] == 255 && c[1] == 255 && c[2] == 255;
    }

    private static boolean orange(String out) {
        int[] c = rgb(out);
        // Orange means red above green above blue, with blue below 200; 255,255,255 already fails
        // the first comparison.
        return c[0] > c[1] && c[1] > c[2] && c[2] < 200;
    }

    @Test
    void lampTintsNearbyFacesInBothRenderersButNotFarOrWhenDisabled() throws Exception {
        // The lamp is two blocks along x and one block above the stone it should tint.
        run("join tint", "place 0 64 0 mellanor:lamp_255_64_0_glow", "place 2 63 0 minecraft:stone");
        String vanilla = run("render 2 63 0");
        assertTrue(orange(vanilla), vanilla);
        assertTrue(vanilla.contains("block=13"), vanilla);
        assertTrue(orange(run("sodium 2 63 0")));
        // Same height but 40 blocks away, where the lamp's light is expected not to reach.
        assertTrue(white(run("render 40 63 0")));

        run("config enabled false");
        // The test waits before rendering so the changed config is in effect; the same wait
        // follows re-enabling.
        Thread.sleep(400);
        assertTrue(white(run("render 2 63 0")));
        run("config enabled true");
        Thread.sleep(400);
        assertTrue(orange(run("render 2 63 0")));
    }

    @Test
    void removingTheLampClearsItsLight() {
        run("join removal", "place 0 64 0 mellanor:lamp_255_64_0_glow", "place 2 63 0 minecraft:stone");
        assertTrue(orange(run("render 2 63 0")));
        run("place 0 64 0 minecraft:air");
        assertTrue(white(run("render 2 63 0")));
    }

    @Test
    void chiseledGlowBitsTintWithoutVanillaEmission() {
        run("join chisel", "place 2 63 0 minecraft:stone");
        String chiseled = run("chisel 0 64 0 mellanor:rgb_0_0_255_glow 2048");
        // Emission for 2048 glow bits must be reported as zero, yet the stone must still render
        // blue, with blue above red and green by more than 40.
        assertTrue(chiseled.contains("vanilla emission factor 0.0"), chiseled);
        int[] c = rgb(run("render 2 63 0"));
        assertTrue(c[2] > c[0] + 40 && c[2] > c[1] + 40, c[0] + "," + c[1] + "," + c[2]);
    }

    @Test
    void serverModeAndBakeSettingsReachTheClientMirror() {
        run("join modes");
        run("mode manual", "bake radius 20", "tick");
        String state = run("state");
        // Only the prefix is checked, because the world id follows it.
        assertTrue(state.startsWith("mode=MANUAL bakeAll=false bakeRadius=20 worldId="), state);
        // Toggling from MANUAL gives AUTO, and "bake all" turns bakeAll on.
        run("bake all", "mode toggle", "tick");
        assertTrue(run("state").startsWith("mode=AUTO bakeAll=true"));
    }

    @Test
    void rejoiningTheSameWorldBringsBackTheSavedLightmap() {
        run("join persist", "place 0 64 0 mellanor:lamp_255_64_0_glow", "place 2 63 0 minecraft:stone");
        String lit = run("render 2 63 0");
        assertTrue(orange(lit), lit);
        // In MANUAL mode nothing is filled lazily, so after the rejoin only the saved lightmap can light it.
        run("mode manual", "tick", "disconnect");
        // After disconnect the mirror is back to AUTO, radius 32 and an empty world id.
        assertEquals("mode=AUTO bakeAll=false bakeRadius=32 worldId=", run("state"));
        run("join persist");
        // The whole render line must match, not just the tint, so the saved light reproduces the
        // lit colour exactly.
        assertEquals(lit, run("render 2 63 0"));
    }

    @Test
    void lampsArrivingWithTheirChunkLightWithoutASavedLightmap() throws Exception {
        run("join arrival", "place 6 65 4 minecraft:stone", "place 4 66 4 mellanor:lamp_255_64_0_glow", "disconnect");
        // Reverse path order deletes files before their directories, so the directories are empty
        // when removed and no saved lightmap exists at the rejoin.
        try (Stream<Path> files = Files.walk(gameDir.resolve("mellanor"))) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        run("join arrival");
        assertTrue(orange(run("render 6 65 4")));
    }
}
