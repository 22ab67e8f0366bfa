/*
 * Saves and restores the client's RGB light state as one gzip-compressed binary file per world and
 * dimension. tick stores the new identifiers in loadedWorldId and loadedDimension, then
 * loadCurrentBlocking reads that context's file and hands its sections, C&B sources, indexed
 * sources and dirty positions to RGBLightEngine, RGBRealLightEngine and RGBSourceIndex.
 * saveCurrentBlocking collects the same four collections from those owners, and writeSnapshot
 * encodes them. All state is static, and status together with loadFailed decides whether a save
 * may run. readSnapshot follows the writeSnapshot layout field for field and also accepts the two
 * older format versions.
 */
package com.mellanor.client.lighting;

import com.mellanor.client.cnb.RGBCnbReloadWakeup;
import com.mellanor.runtime.RGBRuntime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Keeps RGB light data on disk per world and dimension.
 *
 * A tick watcher notices when the client world or dimension changes and
 * loads the snapshot for the new context.
 */
final class RGBLightPersistence {
    private static final int MAGIC = 0x5247424C; // RGBL
    private static final int FORMAT_VERSION = 3;
    /**
     * Cap on the compressed file size, 512 × 2^20 = 536,870,912 bytes; readSnapshot checks it
     * before decompressing anything.
     */
    private static final long MAX_FILE_BYTES = 512L << 20;
    /**
     * Count caps keep a corrupt header from driving huge allocations or loops; writeSnapshot
     * enforces the same caps, so it never writes a file that readSnapshot refuses.
     */
    private static final int MAX_SECTIONS = 262_144;
    private static final int MAX_CNB_SOURCES = 65_536;
    private static final int MAX_INDEXED_SOURCES = 65_536;
    private static final int MAX_DIRTY_POSITIONS = 262_144;

    /**
     * Empty strings mean no context has been loaded since startup or reset, which is how tick
     * tells a first load from a switch between contexts.
     */
    private static String loadedWorldId = "";
    private static String loadedDimension = "";
    /**
     * Read by saveCurrentIfReady and readyForCurrentDimension, and reported through diagnostics.
     */
    private static Status status = Status.NOT_LOADED;
    /**
     * Entry counts from the last successful load or save, shown in diagnostics and in the log
     * lines.
     */
    private static int persistedSections;
    private static int persistedCnbSources;
    private static int persistedIndexedSources;
    private static int persistedDirtyPositions;
    private static String lastError = "";
    /**
     * Set when a load throws and cleared when the next load begins; it is kept apart from status
     * because a failed save also sets ERROR, and that must not block later saves.
     */
    private static boolean loadFailed;

    private RGBLightPersistence() {
    }

    /**
     * Runs only on the client thread with a level present, and returns early while the context is
     * unchanged, so calling it every tick costs little beyond reading the two identifiers.
     */
    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || !minecraft.isSameThread()) {
            return;
        }
        String worldId = RGBRuntime.clientWorldId();
        String dimension = currentDimension();
        // "unknown" is the fallback from currentDimension, so a level whose dimension cannot be
        // read is treated as not ready and never gets a snapshot file of its own.
        if (worldId == null || worldId.isBlank() || dimension == null || dimension.isBlank()
                || "unknown".equals(dimension)) {
            return;
        }
        if (worldId.equals(loadedWorldId) && dimension.equals(loadedDimension)) {
            return;
        }

        // Non-empty previous identifiers mean engine state from another context is live and must
        // be prepared before it is replaced; right after startup or reset there is none.
        boolean switchingLoadedContext = !loadedWorldId.isBlank() || !loadedDimension.isBlank();
        if (switchingLoadedContext) {
            RGBRealLightEngine.prepareForPersistenceDimensionSwitch();
        }
        // The identifiers must be stored before loading because snapshotPath and the restore calls
        // inside loadCurrentBlocking read them.
        loadedWorldId = worldId;
        loadedDimension = dimension;
        loadCurrentBlocking();
    }

    /**
     * Any finished state counts, including EMPTY and ERROR; a mismatch between the live
     * identifiers and the loaded ones means tick has not switched yet.
     */
    static boolean readyForCurrentDimension() {
        if (status == Status.NOT_LOADED || status == Status.LOADING) {
            return false;
        }
        String worldId = RGBRuntime.clientWorldId();
        String dimension = currentDimension();
        return worldId != null && !worldId.isBlank()
                && dimension != null && !dimension.isBlank()
                && worldId.equals(loadedWorldId)
                && dimension.equals(loadedDimension);
    }

    /**
     * With no context loaded there is no file name to write to, so the method returns without
     * saving.
     */
    static void saveCurrentBlocking() {
        if (loadedWorldId.isBlank() || loadedDimension.isBlank()) {
            return;
        }
        try {
            Map<Long, byte[]> sections = RGBLightEngine.snapshotPersistedSections();
            List<PersistedCnbSource> cnbSources = RGBRealLightEngine.snapshotPersistedCnbSources();
            Map<Long, RGBLightColor4> indexedSources = RGBSourceIndex.snapshotSources();
            List<Long> dirtyPositions = RGBRealLightEngine.snapshotDirtyPositions(loadedDimension);
            writeSnapshot(snapshotPath(loadedWorldId, loadedDimension), loadedDimension,
                    sections, cnbSources, indexedSources, dirtyPositions);
            // Counts and status change only after writeSnapshot returns, so a failed write leaves
            // the previous figures in diagnostics.
            persistedSections = sections.size();
            persistedCnbSources = cnbSources.size();
            persistedIndexedSources = indexedSources.size();
            persistedDirtyPositions = dirtyPositions.size();
            status = Status.SAVED;
            lastError = "";
            System.out.println("[RGB Blocks] Saved RGB lightmap: " + persistedSections
                    + " sections, " + persistedCnbSources + " C&B sources, "
                    + persistedIndexedSources + " indexed sources, "
                    + persistedDirtyPositions + " dirty positions (" + loadedDimension + ").");
        } catch (Throwable error) {
            // Throwable is caught so a failed save never reaches the caller; the message is kept
            // in lastError for diagnostics.
            status = Status.ERROR;
            lastError = error.getClass().getSimpleName() + ": " + error.getMessage();
            System.err.println("[RGB Blocks] Failed to save RGB lightmap for " + loadedDimension + ".");
            error.printStackTrace();
        }
    }

    /**
     * Saves only when a snapshot has already been loaded, so an unloaded
     * context never overwrites the file on disk.
     */
    static void saveCurrentIfReady() {
        // A context that never finished loading, or whose load failed, would otherwise write its
        // empty in-memory state over the stored snapshot.
        if (status == Status.LOADING || status == Status.NOT_LOADED || loadFailed) {
            return;
        }
        saveCurrentBlocking();
    }

    static void reset() {
        loadedWorldId = "";
        loadedDimension = "";
        status = Status.NOT_LOADED;
        persistedSections = 0;
        persistedCnbSources = 0;
        persistedIndexedSources = 0;
        persistedDirtyPositions = 0;
        lastError = "";
    }

    static Diagnostics diagnostics() {
        return new Diagnostics(status.name(), persistedSections, persistedCnbSources,
                persistedIndexedSources, persistedDirtyPositions,
                loadedWorldId, loadedDimension, lastError);
    }

    /**
     * Uses an empty snapshot when no file exists, hands each part to its owner, then rebuilds
     * rendering and wakes the C&B reload watcher for every restored C&B position.
     */
    private static void loadCurrentBlocking() {
        status = Status.LOADING;
        lastError = "";
        loadFailed = false;
        Path path = snapshotPath(loadedWorldId, loadedDimension);
        try {
            Snapshot snapshot = Files.isRegularFile(path)
                    ? readSnapshot(path, loadedDimension)
                    : Snapshot.empty();
            RGBLightEngine.restorePersistedSections(snapshot.sections());
            RGBRealLightEngine.restorePersistedCnbSources(snapshot.cnbSources());

            // Indexed sources with no matching C&B record become recovery candidates; for example,
            // indexed positions {A, B} with a C&B record only for A give candidates {B}.
            HashSet<Long> persistedCnbKeys = new HashSet<>();
            for (PersistedCnbSource source : snapshot.cnbSources()) {
                if (source != null) {
                    persistedCnbKeys.add(source.packedPos());
                }
            }
            HashSet<Long> missingCnbCandidates = new HashSet<>();
            for (Long packedPos : snapshot.indexedSources().keySet()) {
                if (packedPos != null && !persistedCnbKeys.contains(packedPos)) {
                    missingCnbCandidates.add(packedPos);
                }
            }
            RGBRealLightEngine.registerPersistedCnbRecoveryCandidates(missingCnbCandidates);
            List<BlockPos> staleSources = RGBSourceIndex.restorePersistedSources(snapshot.indexedSources());
            // A stale indexed source stays out of cleanup when it is a recovery candidate and its
            // block is still a loaded chiseled block, so the recovery path handles it instead.
            staleSources.removeIf(pos -> missingCnbCandidates.contains(pos.asLong())
                    && RGBRealLightEngine.isLoadedChiseledBlockForPersistence(pos));
            RGBRealLightEngine.deferPersistedSourceCleanup(staleSources);
            RGBRealLightEngine.restoreDirtyPositions(loadedDimension, snapshot.dirtyPositions());
            persistedSections = snapshot.sections().size();
            persistedCnbSources = snapshot.cnbSources().size();
            persistedIndexedSources = snapshot.indexedSources().size();
            persistedDirtyPositions = snapshot.dirtyPositions().size();
            // A missing file gives EMPTY rather than LOADED, which tells a fresh context apart
            // from a restored one.
            status = Files.isRegularFile(path) ? Status.LOADED : Status.EMPTY;

            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.levelRenderer != null) {
                // Marks all rendered chunks for rebuild so the restored light is drawn without
                // waiting for block updates.
                minecraft.levelRenderer.allChanged();
            }
            List<BlockPos> restoredCnbPositions = new ArrayList<>();
            for (PersistedCnbSource source : snapshot.cnbSources()) {
                if (source != null) {
                    restoredCnbPositions.add(BlockPos.of(source.packedPos()));
                }
            }
            RGBCnbReloadWakeup.onPersistedSourcesRestored(loadedDimension, restoredCnbPositions);
            System.out.println("[RGB Blocks] Loaded RGB lightmap: " + persistedSections
                    + " sections, " + persistedCnbSources + " C&B sources, "
                    + persistedIndexedSources + " indexed sources, "
                    + persistedDirtyPositions + " dirty positions (" + loadedDimension + ").");
        } catch (Throwable error) {
            // On any failure every store is emptied so no half-restored state stays live, and
            // loadFailed then stops saveCurrentIfReady from writing this empty state over the
            // unreadable file.
            RGBLightEngine.restorePersistedSections(Map.of());
            RGBRealLightEngine.restorePersistedCnbSources(List.of());
            RGBSourceIndex.clear();
            persistedSections = 0;
            persistedCnbSources = 0;
            persistedIndexedSources = 0;
            persistedDirtyPositions = 0;
            RGBRealLightEngine.restoreDirtyPositions(loadedDimension, List.of());
            status = Status.ERROR;
            loadFailed = true;
            lastError = error.getClass().getSimpleName() + ": " + error.getMessage();
            System.err.println("[RGB Blocks] Failed to load RGB lightmap for "
                    + loadedDimension + ". Starting empty.");
            error.printStackTrace();
        }
    }

    /**
     * Layout inside gzip: int magic, int version, modified-UTF dimension, then four counted
     * blocks: sections as long key, int length and 12,288 bytes; C&B sources as long position, int
     * rgb and float energy; indexed sources as long position and three bytes; dirty positions as
     * longs. An invalid entry or an over-cap count throws before the move, so the existing file is
     * left as it was.
     */
    private static void writeSnapshot(Path path, String dimension, Map<Long, byte[]> sections,
                                      List<PersistedCnbSource> cnbSources,
                                      Map<Long, RGBLightColor4> indexedSources,
                                      List<Long> dirtyPositions) throws IOException {
        Files.createDirectories(path.getParent());
        // Data goes to a sibling .tmp file; the real file is replaced only after the stream has
        // closed and the gzip trailer has been written.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(temporary))))) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeUTF(dimension);
            out.writeInt(checkedCount(sections.size(), MAX_SECTIONS, "section"));
            for (Map.Entry<Long, byte[]> entry : sections.entrySet()) {
                byte[] data = entry.getValue();
                if (data == null || data.length != RGBLightSection.DATA_LENGTH) {
                    throw new IOException("Invalid RGB section snapshot length");
                }
                out.writeLong(entry.getKey());
                out.writeInt(data.length);
                out.write(data);
            }
            out.writeInt(checkedCount(cnbSources.size(), MAX_CNB_SOURCES, "C&B source"));
            for (PersistedCnbSource source : cnbSources) {
                out.writeLong(source.packedPos());
                out.writeInt(source.rgb());
                out.writeFloat(source.energy());
            }
            out.writeInt(checkedCount(indexedSources.size(), MAX_INDEXED_SOURCES, "indexed source"));
            for (Map.Entry<Long, RGBLightColor4> entry : indexedSources.entrySet()) {
                RGBLightColor4 color = entry.getValue();
                if (entry.getKey() == null || color == null || !color.active()) {
                    throw new IOException("Invalid persisted RGB source");
                }
                out.writeLong(entry.getKey());
                // writeByte keeps the low eight bits, and readSnapshot reads them back with
                // readUnsignedByte as 0 to 255.
                out.writeByte(color.r());
                out.writeByte(color.g());
                out.writeByte(color.b());
            }
            List<Long> safeDirty = dirtyPositions == null ? List.of() : dirtyPositions;
            if (safeDirty.size() > MAX_DIRTY_POSITIONS) {
                throw new IOException("Too many dirty RGB positions: " + safeDirty.size());
            }
            out.writeInt(safeDirty.size());
            for (Long packedPos : safeDirty) {
                if (packedPos == null) {
                    throw new IOException("Invalid dirty RGB position");
                }
                out.writeLong(packedPos);
            }
        }
        // An atomic move lets readers see either the old file or the complete new one; where the
        // file system cannot do that, a plain replacing move is used.
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Checks size, magic, version and dimension before trusting any count, then drops C&B sources
     * with negative rgb or unusable energy and indexed sources whose colour is inactive. A
     * zero-byte file fails the size check, since even an empty gzip stream has a header.
     */
    private static Snapshot readSnapshot(Path path, String expectedDimension) throws IOException {
        long size = Files.size(path);
        if (size < 1 || size > MAX_FILE_BYTES) {
            throw new IOException("Invalid RGB lightmap file size: " + size);
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Invalid RGB lightmap magic");
            }
            int version = in.readInt();
            if (version < 1 || version > FORMAT_VERSION) {
                throw new IOException("Unsupported RGB lightmap version: " + version);
            }
            String dimension = in.readUTF();
            // The dimension stored inside must match, so a file written for another dimension is
            // refused even if it sits at this path.
            if (!expectedDimension.equals(dimension)) {
                throw new IOException("RGB lightmap dimension mismatch: " + dimension);
            }
            int sectionCount = checkedCount(in.readInt(), MAX_SECTIONS, "section");
            // Initial capacity is twice the count, capped at MAX_SECTIONS; for example, 1,000
            // sections start at 2,000. Since the count is at most 262,144, the doubling cannot
            // overflow an int.
            Map<Long, byte[]> sections = new HashMap<>(Math.min(sectionCount * 2, MAX_SECTIONS));
            for (int i = 0; i < sectionCount; i++) {
                long key = in.readLong();
                int length = in.readInt();
                if (length != RGBLightSection.DATA_LENGTH) {
                    throw new IOException("Invalid RGB section length: " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                sections.put(key, data);
            }

            int cnbCount = checkedCount(in.readInt(), MAX_CNB_SOURCES, "C&B source");
            List<PersistedCnbSource> cnbSources = new ArrayList<>(cnbCount);
            for (int i = 0; i < cnbCount; i++) {
                long packedPos = in.readLong();
                int rgb = in.readInt();
                float energy = in.readFloat();
                // Energy is clamped to at most 1, so a stored 1.7 is restored as 1.0; zero,
                // negative, NaN or infinite energy drops the source.
                if (rgb >= 0 && Float.isFinite(energy) && energy > 0.0F) {
                    cnbSources.add(new PersistedCnbSource(packedPos, rgb, Math.min(1.0F, energy)));
                }
            }

            Map<Long, RGBLightColor4> indexedSources = new HashMap<>();
            // Version 1 files have no indexed-source block, so the map stays empty for them.
            if (version >= 2) {
                int sourceCount = checkedCount(in.readInt(), MAX_INDEXED_SOURCES, "indexed source");
                for (int i = 0; i < sourceCount; i++) {
                    long packedPos = in.readLong();
                    RGBLightColor4 color = new RGBLightColor4(
                            in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                    if (color.active()) {
                        indexedSources.put(packedPos, color);
                    }
                }
            }
            List<Long> dirtyPositions = new ArrayList<>();
            if (version >= 3) {
                int dirtyCount = checkedCount(in.readInt(), MAX_DIRTY_POSITIONS, "dirty position");
                for (int i = 0; i < dirtyCount; i++) {
                    dirtyPositions.add(in.readLong());
                }
            } else {
                // Older formats store no dirty list; re-queue the known source positions.
                dirtyPositions.addAll(indexedSources.keySet());
                for (PersistedCnbSource source : cnbSources) {
                    if (source != null) {
                        dirtyPositions.add(source.packedPos());
                    }
                }
            }
            return new Snapshot(sections, cnbSources, indexedSources, dirtyPositions);
        } catch (EOFException error) {
            // A file that ends in the middle of a record raises EOFException from whichever read
            // hits the end; it is rethrown as an IOException that names the truncation.
            throw new IOException("Truncated RGB lightmap", error);
        }
    }

    /**
     * Returns the count unchanged when it lies between 0 and max inclusive; a negative value read
     * from a corrupt header fails here too.
     */
    private static int checkedCount(int count, int max, String name) throws IOException {
        if (count < 0 || count > max) {
            throw new IOException("Invalid " + name + " count: " + count);
        }
        return count;
    }

    /**
     * Builds <game directory>/mellanor/lightmaps/<world>/<dimension>.rgl.gz. The dimension is
     * Base64 URL-encoded without padding, so characters such as ':' and '/' become filename-safe
     * and different dimensions keep different names.
     */
    private static Path snapshotPath(String worldId, String dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        Path root = minecraft.gameDirectory.toPath()
                .resolve("mellanor")
                .resolve("lightmaps")
                .resolve(safeComponent(worldId));
        String encodedDimension = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(dimension.getBytes(StandardCharsets.UTF_8));
        return root.resolve(encodedDimension + ".rgl.gz");
    }

    private static String safeComponent(String value) {
        // Each character other than a letter, digit, '.', '_' or '-' becomes '_'; for example, "My
        // World!" becomes "My_World_", and null becomes "unknown".
        return value == null ? "unknown" : value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Returns "unknown" when there is no level or reading the identifier throws; tick skips that
     * value, and readyForCurrentDimension can never match it because tick never stores it.
     */
    static String currentDimension() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return "unknown";
            }
            return minecraft.level.dimension().identifier().toString();
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * EMPTY means no file existed, LOADED means a file was read, SAVED means the last save
     * succeeded, and ERROR means the last load or save threw.
     */
    enum Status {
        NOT_LOADED,
        LOADING,
        EMPTY,
        LOADED,
        SAVED,
        ERROR
    }

    /**
     * After readSnapshot, rgb is non-negative and energy lies in (0, 1]; packedPos is decoded with
     * BlockPos.of.
     */
    record PersistedCnbSource(long packedPos, int rgb, float energy) {
    }

    record Diagnostics(String status, int sections, int cnbSources, int indexedSources,
                       int dirtyPositions, String worldId, String dimension, String lastError) {
    }

    /**
     * In-memory form of one file; empty() supplies immutable collections for a context that has no
     * file yet.
     */
    private record Snapshot(Map<Long, byte[]> sections,
                            List<PersistedCnbSource> cnbSources,
                            Map<Long, RGBLightColor4> indexedSources,
                            List<Long> dirtyPositions) {
        static Snapshot empty() {
            return new Snapshot(Map.of(), List.of(), Map.of(), List.of());
        }
    }

}
