// Stand-in for the game itself: an integrated server and a client in one process, driven by one command a line.
package net.minecraft.client.main;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import mod.chiselsandbits.client.colors.ChiseledBlockColorProvider;
import mod.chiselsandbits.client.model.block.ChiseledBlockStateModel;
import mod.chiselsandbits.client.model.data.ChiseledBlockModelDataManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Reads commands (join, dimension, disconnect, place, chisel, tick, render, sodium, player, mode, bake, config,
 * state, quit) and prints what each did. Worlds live under saves/, the client config under config/.
 */
public final class Main {
    private static final String CHISELED = "chiselsandbits:chiseled_block";

    private final Path gameDir;
    private final Minecraft minecraft;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private String world;
    // The world's blocks per dimension, as the integrated server saves them: "id" or "chiseled_block bitId bits".
    private final Map<String, Map<BlockPos, String>> saved = new LinkedHashMap<>();

    public Main(Path gameDir) {
        this.gameDir = gameDir;
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        minecraft = new Minecraft(gameDir.toFile());
        FabricLoaderImpl.INSTANCE.invokeEntrypointsForClient();
    }

    /**
     * Unlike the game's Main, which parses many launch options and opens the client window, this
     * one honours only a leading --gameDir pair (otherwise the folder run), then answers one
     * command per line from standard input until quit or the end of input.
     */
    public static void main(String[] args) throws IOException {
        Main game = new Main(Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(game.run(line));
            if (line.trim().equals("quit")) {
                break;
            }
        }
    }

    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            return switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : "minecraft:overworld");
                case "dimension" -> switchDimension(a[1]);
                case "disconnect" -> disconnect();
                case "place" -> place(pos(a, 1), a[4]);
                case "chisel" -> chisel(pos(a, 1), a[4], Integer.parseInt(a[5]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "render" -> render(pos(a, 1));
                case "sodium" -> sodium(pos(a, 1));
                case "player" -> {
                    requireWorld();
                    minecraft.player.setPos(pos(a, 1));
                    yield "player at " + minecraft.player.blockPosition();
                }
                case "mode" -> mode(a[1]);
                case "bake" -> bake(a);
                case "config" -> config(a[1], a[2]);
                case "state" -> "mode=" + runtime("clientTargetMode") + " bakeAll=" + runtime("clientBakeAll")
                        + " bakeRadius=" + runtime("clientBakeRadius") + " worldId=" + runtime("clientWorldId");
                case "quit" -> (world != null ? disconnect() + "\n" : "") + "bye";
                default -> "unknown command: " + a[0];
            };
        } catch (RuntimeException | IOException error) {
            return "error: " + error;
        }
    }

    private String join(String name, String dimension) throws IOException {
        if (world != null) {
            return "already in " + world;
        }
        world = name;
        server = new MinecraftServer(gameDir.resolve("saves").resolve(name));
        minecraft.singleplayerServer = server;
        loadBlocks();
        enterLevel(dimension);
        return "joined " + name + " in " + dimension;
    }

    // As in the game: the client level and the runtime state first, one client tick, then the level's
    // saved blocks chunk by chunk, each chunk's blocks and block entities followed by its chunk-load event.
    private void enterLevel(String dimension) {
        ResourceKey<Level> key = ResourceKey.create(Identifier.parse(dimension));
        ClientLevel level = new ClientLevel(key);
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, new BlockPos(0, 64, 0));
        serverPlayer = new ServerPlayer(server.getLevel(key), "player");
        server.getPlayerList().add(serverPlayer);
        tick(1);
        Map<Long, List<Map.Entry<BlockPos, String>>> chunks = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, String> entry : saved.computeIfAbsent(dimension, d -> new LinkedHashMap<>()).entrySet()) {
            BlockPos pos = entry.getKey();
            chunks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), c -> new ArrayList<>()).add(entry);
        }
        for (List<Map.Entry<BlockPos, String>> chunk : chunks.values()) {
            for (Map.Entry<BlockPos, String> entry : chunk) {
                String[] parts = entry.getValue().split(" ");
                level.receiveChunkBlock(entry.getKey(), block(parts[0]).defaultBlockState());
                if (parts.length == 3) {
                    ChiseledBlockEntity be = new ChiseledBlockEntity(entry.getKey(), block(CHISELED).defaultBlockState());
                    be.fill(block(parts[1]).defaultBlockState(), Integer.parseInt(parts[2]));
                    level.setBlockEntity(be);
                }
            }
            level.getLightEngine().runLightUpdates();
            BlockPos first = chunk.get(0).getKey();
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, new LevelChunk(new ChunkPos(first.getX() >> 4, first.getZ() >> 4)));
        }
    }

    private String switchDimension(String dimension) {
        requireWorld();
        server.getPlayerList().remove(serverPlayer);
        enterLevel(dimension);
        return "now in " + dimension;
    }

    private String disconnect() throws IOException {
        requireWorld();
        minecraft.disconnectWithSavingScreen();
        server.getPlayerList().remove(serverPlayer);
        server.saveAll();
        saveBlocks();
        String left = world;
        world = null;
        server = null;
        return "left " + left;
    }

    private String place(BlockPos pos, String id) {
        requireWorld();
        boolean changed = minecraft.level.setBlock(pos, block(id).defaultBlockState(), 3, 512);
        currentSaved().put(pos, id);
        minecraft.level.getLightEngine().runLightUpdates();
        return (changed ? "placed " : "unchanged ") + id + " at " + pos;
    }

    private String chisel(BlockPos pos, String id, int bits) {
        requireWorld();
        ClientLevel level = minecraft.level;
        BlockState bitState = block(id).defaultBlockState();
        ChiseledBlockEntity be;
        String what;
        if (level.getBlockEntity(pos) instanceof ChiseledBlockEntity existing) {
            be = existing;
            be.receivePayload(new ChiseledBlockEntity.Payload(bitState, bits));
            what = "payload update";
        } else {
            level.setBlock(pos, block(CHISELED).defaultBlockState(), 3, 512);
            be = new ChiseledBlockEntity(pos, block(CHISELED).defaultBlockState());
            be.fill(bitState, bits);
            level.setBlockEntity(be);
            what = "chiseled";
        }
        currentSaved().put(pos, CHISELED + " " + id + " " + bits);
        return what + " " + bits + " bits of " + id + " at " + pos + ", vanilla emission factor "
                + be.getStatistics().getLightEmissionFactor() + ", model bakes "
                + ChiseledBlockModelDataManager.getInstance().bakeCount(be);
    }

    private String tick(int count) {
        for (int i = 0; i < count; i++) {
            minecraft.tick();
            if (minecraft.level != null) {
                minecraft.level.getLightEngine().runLightUpdates();
            }
        }
        return "ticked " + count;
    }

    private String render(BlockPos pos) {
        requireWorld();
        ClientLevel level = minecraft.level;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() == block(CHISELED)) {
            new ChiseledBlockStateModel().collectParts(level, pos, state, RandomSource.create(0L), new ArrayList<>());
            new ChiseledBlockColorProvider().collect(state, level, pos, new IntArrayList());
        }
        List<String> lines = new ArrayList<>();
        new ModelBlockRenderer().tesselateTopFace(level, state, pos, (x, y, z, quad, instance) -> {
            for (int v = 0; v < 4; v++) {
                lines.add(vertex(v, instance.getLightCoords(v), instance.getColor(v)));
            }
        });
        return String.join("\n", lines);
    }

    private String sodium(BlockPos pos) {
        requireWorld();
        BlockRenderer renderer = new BlockRenderer(new LevelSlice(minecraft.level));
        renderer.renderModel(null, minecraft.level.getBlockState(pos), pos, pos);
        List<String> lines = new ArrayList<>();
        for (int v = 0; v < 4; v++) {
            lines.add(vertex(v, renderer.quad.lightmap(v), renderer.quad.color(v)));
        }
        return String.join("\n", lines);
    }

    private static String vertex(int v, int light, int color) {
        return "v" + v + " block=" + LightCoordsUtil.block(light) + " sky=" + LightCoordsUtil.sky(light)
                + " color=" + ARGB.alpha(color) + "," + ARGB.red(color) + "," + ARGB.green(color) + "," + ARGB.blue(color);
    }

    private String mode(String mode) {
        requireWorld();
        if (mode.equals("toggle")) {
            runtime("toggleMode", server);
        } else {
            runtime("setMode", server, modeConstant(mode.toUpperCase()));
        }
        return "server mode " + call(runtime("data", server), "mode");
    }

    private String bake(String[] a) {
        requireWorld();
        if (a.length > 1 && a[1].equals("all")) {
            runtime("setBakeAll", server);
        } else if (a.length > 2 && a[1].equals("radius")) {
            runtime("setBakeRadius", server, Integer.parseInt(a[2]));
        }
        runtime("broadcastBake", server);
        return "bake sent: " + call(runtime("data", server), "bakeDescription");
    }

    private String config(String key, String value) throws IOException {
        Path file = FabricLoaderImpl.INSTANCE.getConfigDir().resolve("mellanor-client.json");
        JsonObject root = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        if (value.equals("true") || value.equals("false")) {
            root.addProperty(key, Boolean.parseBoolean(value));
        } else {
            root.addProperty(key, Double.parseDouble(value));
        }
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        return "config " + key + " = " + value;
    }

    /**
     * Blocks are made on first use from their id: _glow ids and glowstone emit 15, stone is an opaque full
     * block, glass and the chiseled block let light through.
     */
    private static Block block(String id) {
        Identifier key = Identifier.parse(id);
        if (BuiltInRegistries.BLOCK.containsKey(key)) {
            return BuiltInRegistries.BLOCK.getValue(key);
        }
        // The game's block registry is fixed at startup, and an unknown id there resolves to air;
        // here an id not yet registered makes and registers a new block on first use.
        Block block;
        if (key.getPath().endsWith("_glow") || id.equals("minecraft:glowstone")) {
            block = new Block(15, 15, true, true);
        } else if (id.equals("minecraft:glass") || id.equals(CHISELED)) {
            block = new Block(0, 0, false, false);
        } else {
            block = new Block(0, 15, true, true);
        }
        return BuiltInRegistries.BLOCK.register(key, block);
    }

    // The operator's calls reach the mod's server runtime the way a command would: by name, as the game
    // is not built against the mod.
    private static Object runtime(String method, Object... args) {
        try {
            return call(Class.forName("com.mellanor.runtime.RGBRuntime"), method, args);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("the mod is not loaded", error);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object modeConstant(String name) {
        try {
            return Enum.valueOf((Class) Class.forName("com.mellanor.runtime.RGBRuntime$Mode"), name);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("the mod is not loaded", error);
        }
    }

    private static Object call(Object target, String method, Object... args) {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof Class<?> ? null : target, args);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(method + " failed", error);
                }
            }
        }
        throw new IllegalStateException("no " + method);
    }

    private void requireWorld() {
        if (world == null) {
            throw new IllegalStateException("not in a world");
        }
    }

    private Map<BlockPos, String> currentSaved() {
        return saved.computeIfAbsent(minecraft.level.dimension().identifier().toString(), d -> new LinkedHashMap<>());
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private Path blocksFile() {
        return server.getWorldPath().resolve("blocks.txt");
    }

    // One line a block: dimension x y z, then the saved value.
    private void loadBlocks() throws IOException {
        saved.clear();
        if (!Files.exists(blocksFile())) {
            return;
        }
        for (String line : Files.readAllLines(blocksFile())) {
            String[] p = line.split(" ", 5);
            saved.computeIfAbsent(p[0], d -> new LinkedHashMap<>()).put(pos(p, 1), p[4]);
        }
    }

    /**
     * The game stores chunks in region files; here the world persists as plain text lines in
     * blocks.txt under the world folder, and only disconnect writes them.
     */
    private void saveBlocks() throws IOException {
        List<String> lines = new ArrayList<>();
        saved.forEach((dimension, blocks) -> blocks.forEach((pos, value) ->
                lines.add(dimension + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + value)));
        Files.createDirectories(blocksFile().getParent());
        Files.write(blocksFile(), lines);
    }
}
