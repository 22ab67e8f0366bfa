/*
 * Exercises per-world, per-dimension lightmap files. A built world holds a lamp, a blue chiseled
 * source and one restored dirty position. After a save and a reset, one tick loads the file again,
 * and sections, indexed sources, chiseled sources and dirty positions must match what was saved. A
 * corrupt file, or a file copied under another dimension's name, must load as ERROR with
 * everything empty. Switching dimension or disconnecting must save the context being left.
 */
package com.mellanor.client.lighting;

import static com.mellanor.client.lighting.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mellanor.client.lighting.RGBLightPersistence.PersistedCnbSource;
import com.mellanor.runtime.RGBRuntime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBLightPersistenceTest {
    private static final BlockPos LAMP_POS = new BlockPos(0, 64, 0);
    private static final BlockPos CNB_POS = new BlockPos(40, 64, 0);
    /**
     * A dirty position apart from both sources; it is saved and must come back unchanged.
     */
    private static final long DIRTY = BlockPos.asLong(8, 72, 8);

    @TempDir
    static Path dir;
    private TestWorld world;

    @AfterEach
    void leave() {
        world.disconnect();
    }

    /** MANUAL, so no tick relights the dirty position. */
    private void build(String worldId) {
        world = TestWorld.join(dir, worldId, false);
        world.place(LAMP_POS, LAMP);
        world.chisel(CNB_POS, BLUE, 600);
        world.settle();
        // Fed in after settle, so it is still listed when the save runs.
        RGBRealLightEngine.restoreDirtyPositions(OVERWORLD, List.of(DIRTY));
        // Both the lamp and the chiseled position must be indexed, and exactly one chiseled source
        // known, before anything is saved.
        assertTrue(RGBSourceIndex.snapshotSources().keySet().containsAll(List.of(LAMP_POS.asLong(), CNB_POS.asLong())));
        assertEquals(1, RGBRealLightEngine.snapshotPersistedCnbSources().size());
    }

    private void buildAndSave(String worldId) {
        build(worldId);
        RGBLightPersistence.saveCurrentIfReady();
        assertEquals("SAVED", RGBLightPersistence.diagnostics().status());
    }

    private static Path lightmap(String worldId, String dimension) {
        // The dimension name is encoded as unpadded URL-safe Base64 and placed under
        // mellanor/lightmaps/<worldId> with the .rgl.gz suffix.
        String file = Base64.getUrlEncoder().withoutPadding().encodeToString(dimension.getBytes(StandardCharsets.UTF_8));
        return dir.resolve("mellanor/lightmaps").resolve(worldId).resolve(file + ".rgl.gz");
    }

    private static void assertSameSections(Map<Long, byte[]> expected) {
        Map<Long, byte[]> actual = RGBLightEngine.snapshotPersistedSections();
        // An empty expected map would let the comparison pass without checking anything, so it is
        // rejected.
        assertFalse(expected.isEmpty());
        assertEquals(expected.keySet(), actual.keySet());
        // Arrays are compared by content, per section key.
        expected.forEach((key, data) -> assertArrayEquals(data, actual.get(key), "section " + key));
    }

    private static void assertFailedAndEmpty(String dimension) {
        assertEquals("ERROR", RGBLightPersistence.diagnostics().status());
        assertTrue(RGBLightEngine.snapshotPersistedSections().isEmpty());
        assertTrue(RGBSourceIndex.snapshotSources().isEmpty());
        assertTrue(RGBRealLightEngine.snapshotPersistedCnbSources().isEmpty());
        assertTrue(RGBRealLightEngine.snapshotDirtyPositions(dimension).isEmpty());
        assertFalse(lightNear(LAMP_POS).active());
    }

    @Test
    void savedFieldComesBackOnLoad() {
        buildAndSave("world-1");
        Map<Long, byte[]> sections = RGBLightEngine.snapshotPersistedSections();
        Map<Long, RGBLightColor4> sources = RGBSourceIndex.snapshotSources();
        List<PersistedCnbSource> cnb = RGBRealLightEngine.snapshotPersistedCnbSources();

        // Clears persistence and all live light, chiseled sources and dirty positions. After the
        // tick, anything the assertions find can then only have come from the file.
        RGBLightPersistence.reset();
        RGBRealLightEngine.invalidateAll();
        RGBRealLightEngine.restorePersistedCnbSources(List.of());
        RGBRealLightEngine.restoreDirtyPositions(OVERWORLD, List.of());
        assertFalse(lightNear(LAMP_POS).active());
        world.tick(1);

        assertEquals("LOADED", RGBLightPersistence.diagnostics().status());
        assertSameSections(sections);
        assertEquals(sources, RGBSourceIndex.snapshotSources());
        assertEquals(cnb, RGBRealLightEngine.snapshotPersistedCnbSources());
        assertEquals(List.of(DIRTY), RGBRealLightEngine.snapshotDirtyPositions(OVERWORLD));
        assertTrue(lightNear(LAMP_POS).r() > 0);
    }

    @Test
    void sourceGoneSinceTheSaveIsCleanedAwayAfterLoad() {
        buildAndSave("world-5");
        // The lamp becomes air after the save. The loaded lamp light must then be dropped, while
        // the chiseled blue source keeps lighting its neighbourhood.
        world.level.receiveChunkBlock(LAMP_POS, state("minecraft:air"));
        RGBLightPersistence.reset();
        world.tick(1);
        assertEquals("LOADED", RGBLightPersistence.diagnostics().status());
        assertFalse(lightNear(LAMP_POS).active());
        assertTrue(lightNear(CNB_POS).b() > 0);
    }

    @Test
    void corruptFileLoadsAsErrorAndLeavesEverythingEmpty() throws IOException {
        buildAndSave("world-2");
        // These bytes overwrite the saved file; the test only needs them to fail to load as a
        // lightmap.
        byte[] corrupt = {31, -117, 8, 0, 42};
        Files.write(lightmap("world-2", OVERWORLD), corrupt);
        RGBLightPersistence.reset();
        world.tick(1);
        assertFailedAndEmpty(OVERWORLD);
        // The failed load's empty state is not saved over the file.
        world.disconnect();
        assertArrayEquals(corrupt, Files.readAllBytes(lightmap("world-2", OVERWORLD)));
    }

    @Test
    void fileOfAnotherDimensionLoadsAsErrorAndLeavesEverythingEmpty() throws IOException {
        buildAndSave("world-3");
        // The overworld file copied under the nether's name must be rejected, not loaded into the
        // nether.
        Files.copy(lightmap("world-3", OVERWORLD), lightmap("world-3", NETHER));
        RGBLightPersistence.reset();
        world.enter(NETHER);
        // Set before the load tick, this dirty position must also be gone after the failed load.
        RGBRealLightEngine.restoreDirtyPositions(NETHER, List.of(DIRTY));
        world.tick(1);
        assertFailedAndEmpty(NETHER);
    }

    @Test
    void dimensionSwitchAndDisconnectSaveThePreviousContext() {
        build("world-4");
        Map<Long, byte[]> sections = RGBLightEngine.snapshotPersistedSections();

        world.enter(NETHER);
        world.tick(1);
        // The nether has no file, so it loads as EMPTY with no sections.
        assertEquals("EMPTY", RGBLightPersistence.diagnostics().status());
        assertTrue(RGBLightEngine.snapshotPersistedSections().isEmpty());

        // Returning must load what was saved when the overworld was left.
        world.enter(OVERWORLD);
        world.tick(1);
        assertEquals("LOADED", RGBLightPersistence.diagnostics().status());
        assertSameSections(sections);

        // Set just before disconnect, this position must be what the rejoin brings back, proving
        // the disconnect saved again.
        long moved = BlockPos.asLong(24, 72, 8);
        RGBRealLightEngine.restoreDirtyPositions(OVERWORLD, List.of(moved));
        world.disconnect();
        assertEquals("NOT_LOADED", RGBLightPersistence.diagnostics().status());
        // Disconnecting also clears the client's world id.
        assertEquals("", RGBRuntime.clientWorldId());

        world = TestWorld.join(dir, "world-4", false);
        assertSameSections(sections);
        assertEquals(List.of(moved), RGBRealLightEngine.snapshotDirtyPositions(OVERWORLD));
        // After the rejoin the chiseled source at CNB_POS must read full blue.
        assertEquals(new RGBLightColor4(0, 0, 15), RGBRealLightEngine.sourceColorAt(world.level, CNB_POS));
    }
}
