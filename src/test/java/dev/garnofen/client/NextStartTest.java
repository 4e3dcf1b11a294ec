/*
 * Prepares a game folder before one start under a German locale: a marker, an English options.txt
 * and a client config whose volume is out of range. All tests then share that game and its files.
 * They check that the marker keeps English, that the config is clamped and written back with every
 * field, and that a broken file is left as it is and not applied.
 */
package dev.garnofen.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.StandInGame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A later start on a German system: the game folder already has the marker, options and client config. */
class NextStartTest {
    @TempDir
    static Path dir;
    /**
     * Started once in start and quit in stop, so every test sees the same loaded config.
     */
    private static StandInGame game;

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("auto-language.done"), "done\n");
        Files.writeString(dir.resolve("options.txt"), "lang:en_us\n");
        // A volume of 1.7 lies outside the accepted range. It reads back as 1.0.
        Files.writeString(config.resolve("garnofen-client.json"), "{\"htSMeterOverlay\":true,\"staticVolume\":1.7}");
        StandInGame.setOut(new PrintStream(new ByteArrayOutputStream(), true, UTF_8));
        Locale system = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            game = StandInGame.start(dir);
        } finally {
            Locale.setDefault(system);
        }
    }

    @AfterAll
    static void stop() {
        game.quit();
    }

    @Test
    void theMarkerLeavesTheLanguageAlone() throws Exception {
        assertEquals("lang:en_us", Files.readString(dir.resolve("options.txt")).strip());
    }

    @Test
    void theClientConfigIsReadBackClampedAndWrittenAgain() throws Exception {
        assertTrue(HudMeter.enabled());
        assertEquals(1.0, ClientConfig.staticVolume);
        // The rewritten file adds the micDevice and micLeveller fields with their defaults, in
        // this order.
        assertEquals("{\"htSMeterOverlay\":true,\"staticVolume\":1.0,\"micDevice\":\"\",\"micLeveller\":true}",
                Files.readString(dir.resolve("config").resolve("garnofen-client.json")));
    }

    @Test
    void aBrokenClientConfigIsKeptAndChangesNothing() throws Exception {
        Path file = dir.resolve("config").resolve("garnofen-client.json");
        String good = Files.readString(file);
        // The closing brace is missing and the volume is a string.
        Files.writeString(file, "{\"htSMeterOverlay\":false,\"staticVolume\":\"loud\"");
        ClientConfig.load();
        // The broken file is left exactly as it was written, not overwritten with defaults.
        assertEquals("{\"htSMeterOverlay\":false,\"staticVolume\":\"loud\"", Files.readString(file));
        assertEquals(1.0, ClientConfig.staticVolume);
        // Restored so that the other tests do not depend on running before this one.
        Files.writeString(file, good);
    }
}
