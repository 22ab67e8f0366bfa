// Stand-in for Minecraft's DimensionDataStorage (the real game is not served here): saved data as <dataDir>/<namespace>_<path>.json.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData cached = cache.get(type.id());
        if (cached != null) {
            return (T) cached;
        }
        T data = read(type);
        if (data == null) {
            // A new instance has never been written, so it counts as unsaved.
            data = type.constructor().get();
            data.setDirty();
        }
        cache.put(type.id(), data);
        types.put(type.id(), type);
        return data;
    }

    public synchronized void save() {
        for (Map.Entry<Identifier, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data.isDirty()) {
                write(types.get(entry.getKey()), data);
                data.setDirty(false);
            }
        }
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileFor(type.id());
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // Decodes the stored JSON as is: the type's DataFixTypes is ignored, where Minecraft
            // reads NBT and first upgrades old data with its data fixer.
            return type.codec().decodeJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not load saved data " + file + ", starting fresh: " + e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        JsonElement json = type.codec().encodeJson((T) data);
        Path file = fileFor(type.id());
        try {
            Files.createDirectories(file.getParent());
            // Writes plain JSON text, where Minecraft writes gzip-compressed NBT.
            Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path fileFor(Identifier id) {
        return dataDir.resolve(id.getNamespace() + "_" + id.getPath() + ".json");
    }
}
