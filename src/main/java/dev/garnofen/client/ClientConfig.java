package dev.garnofen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.garnofen.GarnoFenMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Plain local client settings, kept in a JSON config file. */
public final class ClientConfig {
    /**
     * Resolved once when the class loads.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("garnofen-client.json");

    /** Whether the HT S-meter overlay is shown. */
    public static boolean htSMeterOverlay;

    /** Volume multiplier for the static noise loop (1.0 = default). */
    public static double staticVolume = 1.0;
    /** Microphone device name. Empty = the default. */
    public static String micDevice = "";
    /** Whether the microphone leveller is on. */
    public static boolean micLeveller = true;

    private ClientConfig() {
    }

    public static void load() {
        try {
            if (Files.exists(PATH)) {
                // A non-object document or a wrongly typed value throws into the catch. Fields
                // read before the failure keep their new values.
                JsonObject j = JsonParser.parseString(Files.readString(PATH)).getAsJsonObject();
                if (j.has("htSMeterOverlay"))
                    htSMeterOverlay = j.get("htSMeterOverlay").getAsBoolean();
                if (j.has("staticVolume")) {
                    // A finite value is clamped, e.g. 1.7 is kept as 1.0 and -0.2 as 0.0. NaN or
                    // infinity leaves the previous value.
                    double v = j.get("staticVolume").getAsDouble();
                    if (Double.isFinite(v)) // a poisoned value must not survive load/save
                        staticVolume = Math.clamp(v, 0.0, 1.0);
                }
                if (j.has("micDevice"))
                    micDevice = j.get("micDevice").getAsString();
                if (j.has("micLeveller"))
                    micLeveller = j.get("micLeveller").getAsBoolean();
            }
        } catch (Exception e) {
            GarnoFenMod.LOGGER.warn("Could not read {} (keeping it, using defaults): {}",
                    PATH, e.toString());
            return; // never overwrite a broken file: that would erase whatever was in it
        }
        // Also reached when the file is missing, which creates it.
        save(); // write the file back, with defaults for missing values
    }

    public static void save() {
        try {
            JsonObject j = new JsonObject();
            j.addProperty("htSMeterOverlay", htSMeterOverlay);
            j.addProperty("staticVolume", staticVolume);
            j.addProperty("micDevice", micDevice);
            j.addProperty("micLeveller", micLeveller);
            // Files.writeString creates no missing parent directories. A failure here is only
            // logged.
            Files.writeString(PATH, j.toString());
        } catch (Exception e) {
            GarnoFenMod.LOGGER.warn("Could not write {}: {}", PATH, e.toString());
        }
    }
}
