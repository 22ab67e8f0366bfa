/*
 * Unit checks of the colour and storage rules. They cover building 4-bit colours from rgb and
 * emission, channel clamping, attenuation, per-channel max, 4- to 8-bit mapping and lerp, and
 * applyColor never darkening a brighter texel. They also cover RGBLightStorage's sectioned sparse
 * storage, with set, setMax, clearCube, and snapshot and restore. The last test joins a world and
 * relights a cube whose corner holds a lamp.
 */
package com.mellanor.client.lighting;

import static com.mellanor.client.lighting.TestWorld.LAMP;
import static com.mellanor.client.lighting.TestWorld.lightNear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.ARGB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBLightRulesTest {
    private static final RGBLightColor4 BLACK = RGBLightColor4.BLACK;

    private static RGBLightColor4 c4(int r, int g, int b) {
        return new RGBLightColor4(r, g, b);
    }

    /**
     * Reads the private sections map by reflection, so tests can count how many sections storage
     * still holds.
     */
    private static int sectionCount(RGBLightStorage storage) throws Exception {
        Field field = RGBLightStorage.class.getDeclaredField("sections");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(storage)).size();
    }

    @Test
    void emissionScalesBrightestChannelToClampedLevel() {
        // In 0x804000 red 128 is the brightest channel, so red maps to emission 12 and green 64 to
        // half of it, 6.
        assertEquals(c4(12, 6, 0), RGBLightColor4.fromRgbAndEmission(0x804000, 12));
        // emission 40 is clamped to 15 before scaling, so blue is 8 rather than 15
        assertEquals(c4(0, 15, 8), RGBLightColor4.fromRgbAndEmission(0x008040, 40));
    }

    @Test
    void negativeRgbBlackOrZeroEmissionGiveBlack() {
        // A top byte set makes the int negative; pure black and zero emission also give black.
        assertEquals(BLACK, RGBLightColor4.fromRgbAndEmission(0xFF804000, 12));
        assertEquals(BLACK, RGBLightColor4.fromRgbAndEmission(0x000000, 12));
        assertEquals(BLACK, RGBLightColor4.fromRgbAndEmission(0xFFFFFF, 0));
    }

    @Test
    void channelsClampToFourBits() {
        // -3 clamps up to 0 and 20 down to 15.
        assertEquals(c4(0, 15, 7), c4(-3, 20, 7));
    }

    @Test
    void attenuateRemovesAtLeastOneLevel() {
        // Attenuating by 0 and by -3 both still drop one level, while 3 drops three, so red goes 5
        // to 4, 4 and 2, and green 1 stays at 0.
        assertEquals(c4(4, 0, 0), c4(5, 1, 0).attenuate(0));
        assertEquals(c4(4, 0, 0), c4(5, 1, 0).attenuate(-3));
        assertEquals(c4(2, 0, 0), c4(5, 1, 0).attenuate(3));
    }

    @Test
    void maxTakesEachChannelsLarger() {
        // Channels are compared one at a time: 5 vs 1, 2 vs 9, 3 vs 0.
        assertEquals(c4(5, 9, 3), c4(5, 2, 3).max(c4(1, 9, 0)));
    }

    @Test
    void from4MapsLevelsOntoEightBits() {
        // Each level is multiplied by 17, so 15 gives 255 and 8 gives 136.
        assertEquals(new RGBLightColor8(255, 136, 0), RGBLightColor8.from4(c4(15, 8, 0)));
    }

    @Test
    void lerpClampsT() {
        RGBLightColor8 a = new RGBLightColor8(100, 100, 100);
        RGBLightColor8 b = new RGBLightColor8(200, 0, 50);
        // t = 0.5 gives the midpoint 150,50,75, and t outside 0..1 clamps to an endpoint.
        assertEquals(new RGBLightColor8(150, 50, 75), RGBLightColor8.lerp(a, b, 0.5));
        assertEquals(b, RGBLightColor8.lerp(a, b, 2.0));
        assertEquals(a, RGBLightColor8.lerp(a, b, -1.0));
    }

    @Test
    void brighterTexelNeverRendersDarker(@TempDir Path dir) {
        FabricLoaderImpl.INSTANCE.setGameDir(dir);
        RGBLightColor8 light = new RGBLightColor8(40, 40, 40);
        for (boolean emitter : new boolean[] {true, false}) {
            int previous = 0;
            for (int grey = 200; grey <= 255; grey++) {
                // Steps grey from 200 to 255 under light 40,40,40 with a fixed 0xF0 argument; red
                // output must never drop, for emitters and non-emitters alike.
                int red = ARGB.red(RGBRealLightEngine.applyColor(ARGB.color(255, grey, grey, grey), 0xF0, light, emitter));
                assertTrue(red >= previous, "grey " + grey + (emitter ? " on an emitter" : ""));
                previous = red;
            }
        }
    }

    @Test
    void negativeCoordinatesLandInTheirOwnSection() throws Exception {
        RGBLightStorage storage = new RGBLightStorage();
        // -1 on each axis lies in section -1. x = 15 is in section 0 and x = -17 in section -2, so
        // both read black.
        storage.set(-1, -1, -1, c4(3, 4, 5));
        assertEquals(c4(3, 4, 5), storage.get(-1, -1, -1));
        assertEquals(BLACK, storage.get(15, -1, -1));
        assertEquals(BLACK, storage.get(-17, -1, -1));
        // Setting the only lit block back to black must leave no section.
        storage.set(-1, -1, -1, BLACK);
        assertEquals(0, sectionCount(storage));
    }

    @Test
    void setMaxOnlyRaises() {
        RGBLightStorage storage = new RGBLightStorage();
        storage.set(1, 2, 3, c4(5, 2, 0));
        // Nothing rises, so setMax returns false; with green rising the next call returns true and
        // stores the per-channel max 5,9,1.
        assertFalse(storage.setMax(1, 2, 3, c4(3, 2, 0)));
        assertTrue(storage.setMax(1, 2, 3, c4(3, 9, 1)));
        assertEquals(c4(5, 9, 1), storage.get(1, 2, 3));
    }

    @Test
    void clearCubeDropsEmptiedSectionsAndKeepsLightOutside() throws Exception {
        RGBLightStorage storage = new RGBLightStorage();
        storage.set(0, 0, 0, c4(9, 9, 9));
        storage.set(-1, 0, 0, c4(9, 9, 9));
        storage.set(5, 0, 0, c4(1, 2, 3));
        // x = 0 and x = 5 share section 0, and x = -1 is in section -1. Clearing empties section
        // -1, so it goes, while section 0 keeps 5,0,0.
        storage.clearCube(new BlockPos(0, 0, 0), 2);
        assertEquals(BLACK, storage.get(0, 0, 0));
        assertEquals(BLACK, storage.get(-1, 0, 0));
        assertEquals(c4(1, 2, 3), storage.get(5, 0, 0));
        assertEquals(1, sectionCount(storage));
    }

    @Test
    void snapshotRestoresActiveSectionsAndSkipsWrongLength() throws Exception {
        RGBLightStorage source = new RGBLightStorage();
        source.set(-20, 3, 40, c4(1, 2, 3));
        source.set(7, 7, 7, c4(15, 0, 8));
        Map<Long, byte[]> snapshot = source.snapshotActiveSections();
        // Ten bytes is the wrong length for a section, so this entry must be skipped on restore.
        snapshot.put(SectionPos.asLong(9, 9, 9), new byte[10]);

        RGBLightStorage target = new RGBLightStorage();
        target.set(300, 300, 300, c4(4, 4, 4));
        // Restoring replaces what the target held: the block at 300,300,300 goes, and only the two
        // snapshot sections remain.
        target.restoreActiveSections(snapshot);
        assertEquals(c4(1, 2, 3), target.get(-20, 3, 40));
        assertEquals(c4(15, 0, 8), target.get(7, 7, 7));
        assertEquals(BLACK, target.get(300, 300, 300));
        assertEquals(2, sectionCount(target));
    }

    @Test
    void relightKeepsASourceInTheCornerOfTheClearedCube(@TempDir Path dir) {
        TestWorld world = TestWorld.join(dir, "corner", true);
        BlockPos lamp = new BlockPos(0, 64, 0);
        world.place(lamp, LAMP);
        assertTrue(lightNear(lamp).active());
        // Eight blocks off on every axis: the lamp and the light beside it lie in the cube that is cleared.
        RGBLightEngine.invalidateAround(world.level, new BlockPos(8, 72, 8));
        // The lamp sits inside the cleared cube, so it must be relit as a source, not lost with
        // the cleared light.
        assertTrue(lightNear(lamp).active());
        world.disconnect();
    }
}
