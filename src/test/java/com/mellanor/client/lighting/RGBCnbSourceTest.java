/*
 * Checks how a chiseled block entity becomes an RGB light source. Its glow bits must yield a
 * persisted source (packed position, rgb, energy), an RGBSourceIndex entry and light nearby.
 * Payloads, removal and events on another level must keep these three in step. Each test joins a
 * fresh world in one shared temporary directory and disconnects afterwards.
 */
package com.mellanor.client.lighting;

import static com.mellanor.client.lighting.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mellanor.client.lighting.RGBLightPersistence.PersistedCnbSource;

import java.nio.file.Path;
import java.util.List;

import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RGBCnbSourceTest {
    private static final BlockPos POS = new BlockPos(5, 64, 0);

    @TempDir
    static Path dir;
    private TestWorld world;

    @BeforeEach
    void join() {
        world = TestWorld.join(dir, "cnb", true);
    }

    @AfterEach
    void leave() {
        world.disconnect();
    }

    /**
     * Fails unless exactly one persisted source exists and it sits at POS.
     */
    private static PersistedCnbSource known() {
        List<PersistedCnbSource> sources = RGBRealLightEngine.snapshotPersistedCnbSources();
        assertEquals(1, sources.size());
        assertEquals(POS.asLong(), sources.get(0).packedPos());
        return sources.get(0);
    }

    private static RGBLightColor4 indexed() {
        // Null when nothing is indexed at POS.
        return RGBSourceIndex.snapshotSources().get(POS.asLong());
    }

    @Test
    void glowBitsGiveABlueSourceBrighterWithVolumeUpToTheCap() {
        ChiseledBlockEntity be = world.chisel(POS, BLUE, 1);
        float previous = 0.0f;
        int previousBlue = 0;
        // Refills with 1, 3 and then 600 bits. Energy and indexed blue must rise strictly at each
        // step while red and green stay zero, and the last step reaches the caps 1.0 and 15.
        for (int bits : new int[] {1, 3, 600}) {
            be.fill(state(BLUE), bits);
            PersistedCnbSource source = known();
            assertEquals(0x0000FF, source.rgb());
            assertTrue(source.energy() > previous, bits + " bits");
            RGBLightColor4 color = indexed();
            assertEquals(0, color.r() + color.g());
            assertTrue(color.b() > previousBlue, bits + " bits");
            previous = source.energy();
            previousBlue = color.b();
        }
        assertEquals(1.0f, previous);
        assertEquals(15, previousBlue);
        RGBLightColor8 lit = lightNear(POS);
        assertTrue(lit.b() > 0 && lit.r() == 0 && lit.g() == 0, lit.toString());
    }

    @Test
    void refreshAndRemoveKeepIndexAndLightInStep() {
        ChiseledBlockEntity be = world.chisel(POS, BLUE, 600);
        // A red payload replaces the blue fill, so the persisted rgb, the index entry and the
        // light must all switch to red with no blue left.
        be.receivePayload(new ChiseledBlockEntity.Payload(state(RED), 600));
        assertEquals(0xFF0000, known().rgb());
        assertEquals(new RGBLightColor4(15, 0, 0), indexed());
        RGBLightColor8 lit = lightNear(POS);
        assertTrue(lit.r() > 0 && lit.b() == 0, lit.toString());

        // Removing the block entity must clear the persisted source, the index entry and the light
        // together.
        world.level.removeBlockEntity(POS);
        assertTrue(RGBRealLightEngine.snapshotPersistedCnbSources().isEmpty());
        assertNull(indexed());
        assertFalse(lightNear(POS).active());
    }

    @Test
    void chiseledBlockEntityOfAnotherLevelIsIgnored() {
        // Seeds a blue persisted source and relights around it. Then a red chiseled block is set
        // and removed on a separate server level at the same position.
        RGBRealLightEngine.restorePersistedCnbSources(List.of(new PersistedCnbSource(POS.asLong(), 0x0000FF, 1.0f)));
        RGBRealLightEngine.invalidateAround(POS);
        ServerLevel server = new MinecraftServer(dir.resolve("server"))
                .getLevel(ResourceKey.create(Identifier.parse(OVERWORLD)));
        ChiseledBlockEntity serverBe = new ChiseledBlockEntity(POS, state(CHISELED));
        serverBe.fill(state(RED), 600);
        server.setBlockEntity(serverBe);
        server.removeBlockEntity(POS);

        // None of the server-level events may touch the client's blue source, its index entry or
        // its light.
        assertEquals(0x0000FF, known().rgb());
        assertEquals(new RGBLightColor4(0, 0, 15), indexed());
        assertTrue(lightNear(POS).b() > 0);
    }
}
