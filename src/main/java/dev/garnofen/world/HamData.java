/*
 * Keeps the mod's per-world ham radio data in memory under one static instance and writes it as
 * pretty-printed JSON in the world folder. load replaces that instance, so anything fetched from
 * get before load points at the old object. Changing methods only raise a dirty flag, and
 * saveIfDirty writes the whole object when it is up. heard pairs two one-way receptions into a
 * QSO, maps calls to players through ownerOf, and records through logQso, which drops
 * near-duplicates.
 */
package dev.garnofen.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.config.HamConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Tiny server-side store: unique callsigns per player and each ham's
 * logbook (QSOs made over the air on the in-world band).
 */
public class HamData {
    /**
     * Gson skips transient fields, so path, dirty and the two heard maps never reach the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Until load runs, or when the file is there but could not be read, path is null and
     * saveIfDirty writes nothing, so the file is not saved over.
     */
    private static HamData instance = new HamData();

    /**
     * Insertion order is kept, so ownerOf returns the first player whose call matches.
     */
    public Map<String, String> callsigns = new LinkedHashMap<>(); // playerUuid -> call
    public Map<String, List<Qso>> logbooks = new HashMap<>();     // playerUuid -> qsos

    private transient Path path;
    /**
     * Set by every method here that changes the maps; edits made directly to a list returned by
     * logbook do not set it.
     */
    private transient boolean dirty;

    public static class Qso {
        public long time;
        public String call;
        public String country;
        public long frequency;
        public String mode;
        public String sent;
        public String received;

        public Qso() {
        }

        public Qso(long time, String call, String country, long frequency, String mode, String sent,
                String received) {
            this.time = time;
            this.call = call;
            this.country = country;
            this.frequency = frequency;
            this.mode = mode;
            this.sent = sent;
            this.received = received;
        }
    }

    public static HamData get() {
        return instance;
    }

    public static void load(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("garnofen_data.json");
        HamData loaded = null;
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                loaded = GSON.fromJson(r, HamData.class);
            } catch (Exception e) {
                GarnoFenMod.LOGGER.error("Could not read {}", path, e);
                path = null;
            }
        }
        // A missing file, or one Gson parses to null, gives a fresh store whose path is still set,
        // so the first save creates the file.
        instance = loaded == null ? new HamData() : loaded;
        // A file that sets either map to null overrides the field defaults, so each map is
        // replaced to keep later calls from failing.
        if (instance.callsigns == null) {
            instance.callsigns = new LinkedHashMap<>();
        }
        if (instance.logbooks == null) {
            instance.logbooks = new HashMap<>();
        }
        instance.path = path;
    }

    public void saveIfDirty() {
        if (!dirty || path == null) {
            return;
        }
        // Cleared before writing, so a failed write is only logged and is not retried until
        // another change sets the flag.
        dirty = false;
        try (Writer w = Files.newBufferedWriter(path)) {
            GSON.toJson(this, w);
        } catch (Exception e) {
            GarnoFenMod.LOGGER.error("Could not save {}", path, e);
        }
    }

    // ---- callsigns -------------------------------------------------------

    /** Existing call or a freshly generated unique one (prefix, digit, three letters). */
    public String callsign(UUID player) {
        String call = callsigns.get(player.toString());
        if (call == null) {
            // Seeding with the UUID's low bits gives a player the same run of candidates each
            // time, and a taken call just draws the next one. With prefix "k" a candidate might be
            // "K7QXB"; a prefix allows 10·26³ = 175,760 calls.
            RandomSource random = RandomSource.create(player.getLeastSignificantBits());
            do {
                StringBuilder sb = new StringBuilder(HamConfig.get().callsignPrefix.toUpperCase(Locale.ROOT));
                sb.append(random.nextInt(10));
                for (int i = 0; i < 3; i++) {
                    sb.append((char) ('A' + random.nextInt(26)));
                }
                call = sb.toString();
            } while (callsigns.containsValue(call));
            callsigns.put(player.toString(), call);
            dirty = true;
        }
        return call;
    }

    /** Player-chosen call, uppercased; false if taken by someone else. */
    public boolean setCallsign(UUID player, String call) {
        call = call.toUpperCase(Locale.ROOT);
        for (Map.Entry<String, String> e : callsigns.entrySet()) {
            // Only another player's identical call blocks, and the match is exact, while ownerOf
            // ignores case; setting a player's own current call succeeds and still marks dirty.
            if (e.getValue().equals(call) && !e.getKey().equals(player.toString())) {
                return false;
            }
        }
        callsigns.put(player.toString(), call);
        dirty = true;
        return true;
    }

    /** The owner of an in-world callsign, or null. */
    public UUID ownerOf(String call) {
        for (Map.Entry<String, String> e : callsigns.entrySet()) {
            if (e.getValue().equalsIgnoreCase(call)) {
                try {
                    // Keys that are not valid UUID strings are skipped and the search goes on.
                    return UUID.fromString(e.getKey());
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    // ---- logbook ---------------------------------------------------------

    public List<Qso> logbook(UUID player) {
        // Stores an empty list for a new player without setting dirty; the list returned is the
        // stored one.
        return logbooks.computeIfAbsent(player.toString(), k -> new ArrayList<>());
    }

    public void logQso(UUID player, Qso qso) {
        List<Qso> book = logbook(player);
        // Dedup: same call close in time and within 1 MHz is the same QSO.
        for (Qso q : book) {
            // Both windows are strict. Example: an entry for the same call at 1000 on 14,074,000
            // and a new one at 5000 on 14,500,000 differ by 4000 and 426,000, so the new one is
            // dropped.
            if (q.call.equals(qso.call) && Math.abs(q.time - qso.time) < 12000
                    && Math.abs(q.frequency - qso.frequency) < 1_000_000) {
                return;
            }
        }
        book.add(qso);
        dirty = true;
    }

    /**
     * Records that rxCall heard txCall. If txCall recently heard rxCall too,
     * that is a QSO and both owners get a logbook entry.
     */
    public void heard(String rxCall, String txCall, long now, long frequency, String mode, String report) {
        // Keys read receiver>sender, so swapping the calls finds the opposite direction.
        heard.put(rxCall + ">" + txCall, new long[] { now, report.hashCode() });
        heardReports.put(rxCall + ">" + txCall, report);
        long[] other = heard.get(txCall + ">" + rxCall);
        // Example: A hears B at 100, then B hears A at 5000; 4900 < 12000, so both sides are
        // logged. Later receptions inside the window reach logQso again and are dropped there.
        if (other != null && now - other[0] < 12000) {
            UUID rx = ownerOf(rxCall);
            UUID tx = ownerOf(txCall);
            String theirReport = heardReports.getOrDefault(txCall + ">" + rxCall, "59");
            // A call with no owner gets no entry; each side is logged on its own.
            if (rx != null) {
                // The rx entry's sent report is what txCall reported on hearing rxCall; the tx
                // entry swaps the two.
                logQso(rx, new Qso(now, txCall, "Minecraft", frequency, mode, theirReport, report));
            }
            if (tx != null) {
                logQso(tx, new Qso(now, rxCall, "Minecraft", frequency, mode, report, theirReport));
            }
        }
    }

    /**
     * Not saved and reset by load, so pairing only spans one server run.
     */
    private final transient Map<String, long[]> heard = new HashMap<>();
    private final transient Map<String, String> heardReports = new HashMap<>();
}
