/*
 * Builds a client in a world for lighting tests. join points the Fabric loader at the game
 * directory, creates the client, enters the overworld and hands RGBRuntime a state payload (auto
 * flag, bake-all off, radius 32, world id), then ticks once. enter swaps in a fresh level and
 * player, and the static helpers register block ids on first use and sample light.
 */
package com.mellanor.client.lighting;

import com.mellanor.runtime.RGBRuntime;

import java.nio.file.Path;

import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in client in a world, wired as the stand-in game's Main does. */
public final class TestWorld {
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";
    public static final String LAMP = "mellanor:lamp_255_64_0_glow";
    public static final String BLUE = "mellanor:rgb_0_0_255_glow";
    public static final String RED = "mellanor:rgb_255_0_0_glow";
    public static final String CHISELED = "chiselsandbits:chiseled_block";

    public final Minecraft minecraft;
    /**
     * Replaced by each enter call, so after join it refers to the level of the dimension entered
     * last.
     */
    public ClientLevel level;

    private TestWorld(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static TestWorld join(Path gameDir, String worldId, boolean auto) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        TestWorld world = new TestWorld(new Minecraft(gameDir.toFile()));
        world.enter(OVERWORLD);
        RGBRuntime.acceptState(new RGBRuntime.StatePayload(auto, false, 32, worldId));
        world.tick(1);
        return world;
    }

    public ClientLevel enter(String dimension) {
        level = new ClientLevel(ResourceKey.create(Identifier.parse(dimension)));
        minecraft.level = level;
        // Each level gets a new player at (0, 64, 0); tests move it with setPos.
        minecraft.player = new LocalPlayer(level, new BlockPos(0, 64, 0));
        return level;
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            minecraft.tick();
        }
    }

    public void settle() {
        // Ticks until no bootstrap work is pending, capped at 200 ticks so that a queue that never
        // empties cannot hang a test.
        for (int i = 0; i < 200 && RGBLightEngine.hasPendingBootstrapWork(); i++) {
            minecraft.tick();
        }
    }

    public void disconnect() {
        minecraft.disconnect(null, false, false);
    }

    public static BlockState state(String id) {
        Identifier key = Identifier.parse(id);
        // Registers an id the first time it is asked for, so later calls reuse the same block.
        // Only the _glow suffix picks which block is built, so LAMP, BLUE and RED all get the same
        // kind.
        if (!BuiltInRegistries.BLOCK.containsKey(key)) {
            BuiltInRegistries.BLOCK.register(key, id.endsWith("_glow")
                    ? new Block(15, 15, true, true) : new Block(0, 0, false, false));
        }
        return BuiltInRegistries.BLOCK.getValue(key).defaultBlockState();
    }

    public void place(BlockPos pos, String id) {
        level.setBlock(pos, state(id), 3, 512);
    }

    /**
     * Places the chiseled block first, then attaches an entity whose first bits bits are bitId and
     * the rest air. With 256, that is the bottom layer.
     */
    public ChiseledBlockEntity chisel(BlockPos pos, String bitId, int bits) {
        place(pos, CHISELED);
        ChiseledBlockEntity be = new ChiseledBlockEntity(pos, state(CHISELED));
        be.fill(state(bitId), bits);
        level.setBlockEntity(be);
        return be;
    }

    /** The light two blocks east of pos. */
    public static RGBLightColor8 lightNear(BlockPos pos) {
        return RGBLightEngine.lightColorAt(new BlockPos(pos.getX() + 2, pos.getY(), pos.getZ()), 0.5f, 0.5f, 0.5f);
    }
}
