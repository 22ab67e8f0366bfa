/*
 * Tests when RGB light gets filled. In manual mode new lamps stay dark and their sections are
 * recorded as dirty until a bake relights them. In auto mode restored dirty positions drain over
 * several ticks. After a dimension change, lazy filling waits for a tick in the new level.
 */
package com.mellanor.client.lighting;

import static com.mellanor.client.lighting.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mellanor.runtime.RGBRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBManualBakeTest {
    private static final BlockPos NEAR = new BlockPos(3, 64, 3);
    private static final BlockPos FAR = new BlockPos(200, 64, 3);

    /**
     * Static, so JUnit creates one directory that every test here shares; each test joins with its
     * own world id.
     */
    @TempDir
    static Path dir;
    private TestWorld world;

    @AfterEach
    void leave() {
        world.disconnect();
    }

    /**
     * Gives the centre of the 16-block section that holds pos: each coordinate is rounded down to
     * a multiple of 16, then 8 is added. For example, NEAR (3,64,3) gives (8,72,8) and FAR
     * (200,64,3) gives (200,72,8).
     */
    private static long centre(BlockPos pos) {
        return BlockPos.asLong((pos.getX() & ~15) + 8, (pos.getY() & ~15) + 8, (pos.getZ() & ~15) + 8);
    }

    /** A lamp that arrived with the chunk: indexed, its light not filled yet. */
    private void lampFromChunk(BlockPos pos) {
        world.level.receiveChunkBlock(pos, state(LAMP));
        RGBSourceIndex.refresh(world.level, pos);
    }

    /**
     * Copied into a set so the comparison ignores order and duplicates in the snapshot.
     */
    private static Set<Long> dirty() {
        return new HashSet<>(RGBRealLightEngine.snapshotDirtyPositions(OVERWORLD));
    }

    @Test
    void manualModeRecordsDirtySectionsAndBakesRelightThem() {
        world = TestWorld.join(dir, "manual", false);
        lampFromChunk(NEAR);
        lampFromChunk(FAR);
        RGBLightEngine.ensureBootstrapped(world.level, NEAR);
        RGBLightEngine.ensureBootstrapped(world.level, FAR);
        RGBLightEngine.ensureBootstrapped(world.level, null);
        // With auto off, the bootstrap calls leave the lamp dark, and the sections of both NEAR
        // and FAR are recorded dirty instead.
        assertFalse(lightNear(NEAR).active());
        assertEquals(Set.of(centre(NEAR), centre(FAR)), dirty());

        // Placing the player at NEAR puts NEAR's section inside the radius-16 bake. FAR, about 200
        // blocks away along x, stays dark and dirty.
        world.minecraft.player.setPos(NEAR);
        RGBRuntime.acceptBake(new RGBRuntime.BakePayload(false, 16));
        world.tick(1);
        assertTrue(lightNear(NEAR).r() > 0);
        assertFalse(lightNear(FAR).active());
        assertEquals(Set.of(centre(FAR)), dirty());

        // A bake with the all flag set is not limited by the radius, so FAR is relit and the dirty
        // set empties.
        RGBRuntime.acceptBake(new RGBRuntime.BakePayload(true, 16));
        world.tick(1);
        assertTrue(lightNear(FAR).r() > 0);
        assertTrue(dirty().isEmpty());
    }

    @Test
    void lazyFillingWaitsForTheCurrentDimensionsLightmap() {
        world = TestWorld.join(dir, "waiting", true);
        world.place(NEAR, LAMP);
        RGBLightColor8 overworldLight = lightNear(NEAR);
        assertTrue(overworldLight.r() > 0);

        // Entering a dimension swaps in a new level. The reading at NEAR is unchanged until the
        // next tick, and FAR's lamp in this level stays dark.
        world.enter(NETHER);
        lampFromChunk(FAR);
        RGBLightEngine.ensureBootstrapped(world.level, FAR);
        assertFalse(lightNear(FAR).active());
        assertEquals(overworldLight, lightNear(NEAR));

        // After one tick in the new level the overworld reading is gone, and the same lamp
        // arriving again is filled at once.
        world.tick(1);
        assertFalse(lightNear(NEAR).active());
        lampFromChunk(FAR);
        RGBLightEngine.ensureBootstrapped(world.level, FAR);
        assertTrue(lightNear(FAR).r() > 0);
    }

    @Test
    void autoModeRelightsRestoredDirtyPositionsAFewPerTick() {
        world = TestWorld.join(dir, "auto", true);
        world.level.receiveChunkBlock(NEAR, state(LAMP));
        List<Long> restored = new ArrayList<>();
        // Ten section centres along x (8, 24, ..., 152); the first is NEAR's section.
        for (int i = 0; i < 10; i++) {
            restored.add(BlockPos.asLong(16 * i + 8, 72, 8));
        }
        RGBRealLightEngine.restoreDirtyPositions(OVERWORLD, restored);

        world.tick(1);
        int left = dirty().size();
        // One tick relights some but not all ten, so the positions are drained in batches.
        assertTrue(left > 0 && left < restored.size(), "left " + left);
        // Ten more ticks give at least one tick for each remaining position.
        world.tick(restored.size());
        assertTrue(dirty().isEmpty());
        assertTrue(lightNear(NEAR).r() > 0);
    }
}
