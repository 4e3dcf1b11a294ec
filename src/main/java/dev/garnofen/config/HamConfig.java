package dev.garnofen.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.garnofen.GarnoFenMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Server-side gameplay tuning, stored in config/garnofen.json.
 */
public class HamConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is resolved when the class loads, so FabricLoader must already be running at that
     * point.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("garnofen.json");
    /**
     * This starts as defaults, so get() never returns null even before load() runs.
     */
    private static HamConfig instance = new HamConfig();

    public static HamConfig get() {
        return instance;
    }

    /** Metres per block for ground-wave distances. Default: 1 block = 10 m. */
    public double groundMetersPerBlock = 10.0;
    /** Kilometres per block for sky-wave distances. Default: 1 block = 0.5 km. */
    public double skywaveKmPerBlock = 0.5;
    /** Speaker range in blocks. */
    public int speakerRange = 10;
    /** Handheld radio speaker range in blocks. */
    public int handheldSpeakerRange = 4;
    /** Callsign prefix. */
    public String callsignPrefix = "MC";
    /** Whether virtual DX stations may appear. */
    public boolean virtualDxStations = true;
    /** How often (seconds) a new DX station may appear. */
    public int dxSpawnSeconds = 90;
    /** Whether the time station runs. */
    public boolean timeStation = true;

    // --- Energy ---
    /** Require grid power to transmit. */
    public boolean requireGridPower = true;
    /** Time scale for energy use; 1.0 = normal speed. */
    public double energyTimeScale = 1.0;
    /** Time scale for battery charge and drain. */
    public double batteryTimeScale = 22.0;

    // --- Stations ---
    /** Where the time station sits in the world. */
    public int timeStationX = -3000;
    public int timeStationZ = -3000;
    /** How often (seconds) a beacon transmits. */
    public int beaconIntervalSeconds = 60;
    /** Repeater ID every N minutes. */
    public int repeaterIdMinutes = 10;
    /** Length of the solar cycle in in-game days. */
    public int solarCycleDays = 120;
    /** Whether proximity chat is enabled. */
    public boolean proximityChat = true;
    /** Proximity-chat radius in blocks. */
    public int proximityChatRange = 32;

    public static void load() {
        HamConfig loaded = null;
        if (Files.exists(PATH)) {
            try (Reader r = Files.newBufferedReader(PATH)) {
                // Keys missing from the file keep their field defaults. An empty file or a JSON
                // null yields null here, which leads to a full set of defaults.
                loaded = GSON.fromJson(r, HamConfig.class);
            } catch (Exception e) {
                // After a read or parse error the defaults are used, and the save() at the end of
                // load() overwrites the unreadable file with them.
                GarnoFenMod.LOGGER.error("Could not read {}", PATH, e);
            }
        }
        instance = loaded == null ? new HamConfig() : loaded;

        // Guard against missing or nonsensical values after hand-edits.
        if (instance.groundMetersPerBlock <= 0) instance.groundMetersPerBlock = 10.0;
        if (instance.skywaveKmPerBlock <= 0) instance.skywaveKmPerBlock = 0.5;
        if (instance.callsignPrefix == null || instance.callsignPrefix.isBlank()) instance.callsignPrefix = "MC";
        // Beacons never transmit more often than every 10 seconds, and a solar cycle is never
        // shorter than 10 days.
        instance.beaconIntervalSeconds = Math.max(10, instance.beaconIntervalSeconds);
        instance.solarCycleDays = Math.max(10, instance.solarCycleDays);
        instance.proximityChatRange = java.lang.Math.clamp(instance.proximityChatRange, 1, 10000);
        // NaN is replaced first because clamping NaN would return NaN. Infinities are clamped into
        // 0.01 through 1000.
        instance.energyTimeScale = java.lang.Math.clamp(Double.isNaN(instance.energyTimeScale) ? 1.0 : instance.energyTimeScale, 0.01, 1000.0);
        // a value of 128 is reset to the default as well
        if (Double.isNaN(instance.batteryTimeScale) || instance.batteryTimeScale <= 0.0 || instance.batteryTimeScale == 128.0) {
            instance.batteryTimeScale = 22.0;
        }
        // Positive values above 10000, including infinity, are capped here.
        instance.batteryTimeScale = java.lang.Math.clamp(instance.batteryTimeScale, 0.01, 10000.0);

        save(); // write back the normalized values
    }

    public static void save() {
        try {
            // The config directory is created if needed. Any failure is only logged, so callers
            // continue with the in-memory values.
            Files.createDirectories(PATH.getParent());
            try (Writer w = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, w);
            }
        } catch (Exception e) {
            GarnoFenMod.LOGGER.error("Could not write {}", PATH, e);
        }
    }
}
