/*
 * Starts a new game in an empty temporary folder with the default locale set to Germany. It checks
 * that the first start selects German in the options and the language manager, writes it to
 * options.txt, and leaves the marker file.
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
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first start on a German system, in a game folder of its own. */
class GermanFirstStartTest {
    @TempDir
    static Path dir;

    @Test
    void theFirstStartSwitchesTheGameToGermanAndLeavesAMarker() throws Exception {
        // Game output goes into a buffer that nothing reads.
        StandInGame.setOut(new PrintStream(new ByteArrayOutputStream(), true, UTF_8));
        Locale system = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            StandInGame.start(dir).quit();
        } finally {
            // Restored in finally so the rest of the JVM keeps the system locale, even if the
            // start throws.
            Locale.setDefault(system);
        }
        assertEquals("de_de", Minecraft.getInstance().options.languageCode);
        assertEquals("de_de", Minecraft.getInstance().getLanguageManager().getSelected());
        // options.txt holds only the language line.
        assertEquals("lang:de_de", Files.readString(dir.resolve("options.txt")).strip());
        assertTrue(Files.exists(dir.resolve("config").resolve("auto-language.done")));
    }
}
