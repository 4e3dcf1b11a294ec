package dev.garnofen.propagation;

import dev.garnofen.GarnoFenMod;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persistent cache of terrain heights per dimension, written as one file in the
 * world folder.
 *
 * <p>Cells are 4x4 blocks wide. The game's own terrain estimate is used rather
 * than generated chunks: it answers from noise alone, without generating the
 * world.
 *
 * <p>All state is guarded by one lock.
 */
public final class HeightCache {

    /**
     * A file that does not start with this value is rejected by load and dropped.
     */
    private static final int MAGIC = 0x48524831;     // "HRH1"

    /**
     * Upper bound on cached cells per dimension. Reaching it clears the
     * dimension's cells; they are measured again when needed.
     */
    private static final int MAX_CELLS = 2_000_000;
    private static final String FILE = "garnofen_heights.bin";

    /**
     * One dimension's cells, keyed by key(). The seed names the generator the heights came from.
     * checked records whether that seed has been compared since the Dim was made or loaded.
     */
    private static final class Dim {
        final Long2IntOpenHashMap cells = new Long2IntOpenHashMap();
        long seed;
        boolean checked;

        /**
         * MIN_VALUE marks "not cached", so get() needs no separate containsKey.
         */
        Dim() { cells.defaultReturnValue(Integer.MIN_VALUE); }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Dim> DIMS = new HashMap<>();
    /**
     * Volatile because save() reads it outside the lock and the worker thread sets it again after
     * a failed write.
     */
    private static volatile boolean dirty;
    private static Path path;

    // Low-priority daemon thread for prefetching heights and writing the file.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "GarnoFen terrain heights");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private HeightCache() { }

    /**
     * The arithmetic shift floors, so all 16 columns of a 4x4 cell share one key, negatives
     * included: bx 5, bz -3 gives cell (1, -1). The mask stops bz's sign bits from overwriting the
     * x half.
     */
    private static long key(int bx, int bz) {
        return ((long) (bx >> 2) << 32) | ((bz >> 2) & 0xFFFFFFFFL);
    }

    private static String id(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    private static Dim dim(ServerLevel level) {
        // Callers must hold LOCK, because DIMS and the cell maps are plain unsynchronised maps.
        Dim d = DIMS.computeIfAbsent(id(level), name -> new Dim());
        if (!d.checked) {
            // The map belongs to one generator. A level recreated under the same
            // dimension key must not answer with its predecessor's hills.
            long seed = level.getSeed();
            if (d.seed != seed) {
                d.cells.clear();
                d.seed = seed;
            }
            d.checked = true;
        }
        return d;
    }

    /**
     * Terrain column height, measured if not already known. Cheap: generates no
     * chunk.
     */
    public static int height(ServerLevel level, int bx, int bz) {
        long key = key(bx, bz);
        synchronized (LOCK) {
            // Only the lookup is locked, and the generator runs outside the lock. Two threads may
            // then measure the same cell, and the later put wins. Each cell stores the height of
            // whichever of its columns was measured last.
            int h = dim(level).cells.get(key);
            if (h != Integer.MIN_VALUE) return h;
        }
        int h = generate(level, bx, bz);
        put(level, key, h);
        return h;
    }

    private static int generate(ServerLevel level, int bx, int bz) {
        ServerChunkCache source = level.getChunkSource();
        // No chunk is created: getBaseHeight is the generator's terrain estimate,
        // and asking for it never materialises the column.
        return source.getGenerator().getBaseHeight(bx, bz,
                Heightmap.Types.WORLD_SURFACE_WG, level, source.randomState());
    }

    private static void put(ServerLevel level, long key, int h) {
        synchronized (LOCK) {
            Dim d = dim(level);
            // A full dimension is emptied at once rather than evicted entry by entry.
            if (d.cells.size() >= MAX_CELLS) d.cells.clear();
            d.cells.put(key, h);
            dirty = true;
        }
    }

    /**
     * Measures the uncached ones among the given packed columns on the
     * background thread.
     */
    public static CompletableFuture<Void> prefetch(ServerLevel level, LongCollection columns) {
        return CompletableFuture.runAsync(() -> {
            for (LongIterator it = columns.iterator(); it.hasNext(); ) {
                long packed = it.next();
                // The packed form comes from column(): x in the high word, z in the low word. The
                // int cast keeps the low 32 bits.
                int bx = (int) (packed >> 32);
                int bz = (int) packed;
                long key = key(bx, bz);
                boolean known;
                synchronized (LOCK) {
                    // The check and the measurement are not atomic. A concurrent height() call may
                    // fill the cell meanwhile, and put then just overwrites it.
                    known = dim(level).cells.containsKey(key);
                }
                if (!known) put(level, key, generate(level, bx, bz));
            }
        }, WORKER);
    }

    /**
     * Packs block coordinates, not cells, in the form prefetch expects.
     */
    public static long column(int bx, int bz) {
        return ((long) bx << 32) | (bz & 0xFFFFFFFFL);
    }

    /** Reads the cache file from the world folder, replacing any cached state. */
    public static void load(MinecraftServer server) {
        synchronized (LOCK) {
            DIMS.clear();
            dirty = false;
            // The path is set before the existence check, so a world without a file still gets one
            // on the next save.
            path = server.getWorldPath(LevelResource.ROOT).resolve(FILE);
            if (!Files.exists(path)) return;
            long t0 = System.nanoTime();
            int total = 0;
            try (InputStream raw = Files.newInputStream(path);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 65536)))) {
                if (in.readInt() != MAGIC) throw new IOException("not a height cache");
                int dims = in.readInt();
                for (int i = 0; i < dims; i++) {
                    String name = in.readUTF();
                    Dim d = new Dim();
                    d.seed = in.readLong();
                    int n = in.readInt();
                    d.cells.ensureCapacity(n);
                    for (int k = 0; k < n; k++) {
                        long key = in.readLong();
                        // Heights are written as 16-bit values and read back sign-extended.
                        d.cells.put(key, in.readShort());
                    }
                    total += n;
                    DIMS.put(name, d);
                }
            } catch (Exception e) {
                // An unreadable cache is dropped; the terrain is measured again.
                GarnoFenMod.LOGGER.warn("Could not read {} ({}); terrain heights are measured again",
                        path, e.toString());
                // A file that fails partway leaves no half-loaded dimensions behind.
                DIMS.clear();
                return;
            }
            GarnoFenMod.LOGGER.info("Terrain heights: {} cells in {} dimension(s) loaded in {} ms",
                    total, DIMS.size(), (System.nanoTime() - t0) / 1_000_000L);
        }
    }

    /**
     * Writes the cache, asynchronously unless asked to wait. The cells are
     * copied under the lock, so a concurrent writer cannot catch the map
     * half-written.
     */
    public static void save(boolean wait) {
        if (!dirty || path == null) return;
        Path target = path;
        Map<String, Dim> copy = new HashMap<>();
        synchronized (LOCK) {
            for (Map.Entry<String, Dim> e : DIMS.entrySet()) {
                Dim d = new Dim();
                d.seed = e.getValue().seed;
                d.cells.putAll(e.getValue().cells);
                copy.put(e.getKey(), d);
            }
            // Cleared at copy time, so a put made during the write marks the next save as needed.
            dirty = false;
        }
        Runnable write = () -> {
            // Replace the file whole or not at all. A server that dies mid-write
            // keeps the previous cache, not a truncated one.
            Path tmp = target.resolveSibling(FILE + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(tmp), 65536)))) {
                out.writeInt(MAGIC);
                out.writeInt(copy.size());
                for (var e : copy.entrySet()) {
                    out.writeUTF(e.getKey());
                    out.writeLong(e.getValue().seed);
                    out.writeInt(e.getValue().cells.size());
                    for (Long2IntMap.Entry cell : e.getValue().cells.long2IntEntrySet()) {
                        out.writeLong(cell.getLongKey());
                        out.writeShort(cell.getIntValue());
                    }
                }
            } catch (Exception failure) {
                GarnoFenMod.LOGGER.warn("Could not write {}: {}", tmp, failure.toString());
                // The data was taken and the file was not written: say so again.
                dirty = true;
                return;
            }
            try {
                // ATOMIC_MOVE throws where the file system cannot rename atomically. That case
                // lands in the catch below.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception failure) {
                // The temp file stays on disk; the next save overwrites it.
                GarnoFenMod.LOGGER.warn("Could not replace {}: {}", target, failure.toString());
            }
        };
        if (wait) {
            // The single worker runs tasks in order, so waiting here also waits for every prefetch
            // queued before this write.
            try { CompletableFuture.runAsync(write, WORKER).get(); }
            catch (Exception e) { GarnoFenMod.LOGGER.warn("Writing terrain heights failed: {}", e.toString()); }
        } else {
            WORKER.execute(write);
        }
    }

    public static void close() {
        // The save must come before clearing, or the final cells would be lost.
        save(true);
        synchronized (LOCK) {
            DIMS.clear();
            path = null;
            // Nothing is held after this, so nothing may claim to be dirty.
            dirty = false;
        }
    }
}
