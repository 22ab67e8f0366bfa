/*
 * Checks payload-bake debouncing on one chiseled block entity per test, counting the bakes
 * ChiseledBlockModelDataManager records for it. Payloads start bakes, and ticks run the deferred
 * work. The light engine is switched off in config so that only the bake timing is measured.
 */
package com.mellanor.client.cnb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mellanor.client.lighting.TestWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import mod.chiselsandbits.client.model.data.ChiseledBlockModelDataManager;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBCnbGeometryBakeDebouncerTest {
    private final ChiseledBlockModelDataManager models = ChiseledBlockModelDataManager.getInstance();

    @TempDir
    static Path dir;
    private TestWorld world;
    private ChiseledBlockEntity be;

    /** Light off: at the default radius a payload's own relight outlasts the 100 ms window. */
    @BeforeAll
    static void lightOff() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        // Written before any test joins, so every world in this class starts with the light
        // disabled.
        Files.writeString(dir.resolve("config/mellanor-client.json"), "{\"enabled\": false}");
    }

    @BeforeEach
    void join() {
        world = TestWorld.join(dir, "debounce", true);
        be = world.chisel(new BlockPos(0, 64, 0), TestWorld.BLUE, 64);
    }

    @AfterEach
    void leave() {
        world.disconnect();
    }

    private void payload(int bits) {
        be.receivePayload(new ChiseledBlockEntity.Payload(TestWorld.state(TestWorld.BLUE), bits));
    }

    @Test
    void rapidPayloadBakeIsDelayedThenRunOnceWhenQuiet() throws InterruptedException {
        // No earlier payload bake is on record, so this one bakes at once.
        payload(100);
        assertEquals(1, models.bakeCount(be));
        // Both arrive within 100 ms of the previous payload bake, so each is delayed; the delayed
        // set holds the entity once, not twice.
        payload(200);
        payload(300);
        world.tick(1);
        assertEquals(1, models.bakeCount(be));

        // 150 ms exceeds the 100 ms quiet window, so the tick re-issues exactly one forced bake
        // for both delayed payloads.
        Thread.sleep(150);
        world.tick(2);
        assertEquals(2, models.bakeCount(be));

        // The quiet entry was dropped on the last tick, so this payload bakes at once, and the
        // later tick adds no bake.
        payload(400);
        Thread.sleep(150);
        world.tick(2);
        assertEquals(3, models.bakeCount(be));
    }

    @Test
    void forcedAndUnmarkedBakesAreNeverDelayed() {
        payload(100);
        // This call was not marked by a payload, so it is not delayed.
        models.updateModelData(be, null, false);
        RGBCnbGeometryBakeDebouncer.markPayloadModelUpdate(be);
        // Marked but forced; force wins, and the mark is consumed.
        models.updateModelData(be, null, true);
        assertEquals(3, models.bakeCount(be));
    }
}
