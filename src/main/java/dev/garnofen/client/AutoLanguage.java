package dev.garnofen.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/**
 * On a German system, switches a game that is still on the English default to
 * German, once. "Once" is a marker file in the config directory; deleting it
 * makes the check run again.
 */
public final class AutoLanguage {
    private static final String GERMAN = "de_de";
    private static boolean done;

    private AutoLanguage() {
    }

    public static void apply() {
        if (done)
            return;
        // Set before any check, so a second call in the same run does nothing even if this one
        // returned early or failed.
        done = true;
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path marker = gameDir.resolve("config").resolve("auto-language.done");
        if (Files.exists(marker))
            return;
        try {
            // The marker is written for every system language, so a non-German system is checked
            // only on its first start. If the switch throws, no marker is written and the check
            // repeats next start.
            if ("de".equalsIgnoreCase(Locale.getDefault().getLanguage()))
                switchToGerman(gameDir);
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "Game language was set from the system language ("
                    + Locale.getDefault() + ") once. Delete this file to do it again.\n",
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException _) {
            // Failures are ignored; the game starts with its language unchanged.
        }
    }

    private static void switchToGerman(Path gameDir) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        // With a client and loaded options, the change is made in memory. Otherwise options.txt is
        // edited on disk.
        if (mc != null && mc.options != null) {
            // Only ever the English default; a player who picked another
            // language on purpose is respected.
            if (!"en_us".equals(mc.options.languageCode))
                return;
            mc.options.languageCode = GERMAN;
            // Selecting the language, saving and reloading resources wait until the client has
            // started.
            ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
                client.getLanguageManager().setSelected(GERMAN);
                client.options.save();
                client.reloadResourcePacks();
            });
            return;
        }
        Path options = gameDir.resolve("options.txt");
        if (!Files.exists(options)) {
            // A new options file gets the current data version next to the language.
            Files.writeString(options, "version:" + SharedConstants.getCurrentVersion()
                    .dataVersion().version() + "\nlang:" + GERMAN + "\n",
                    StandardCharsets.UTF_8);
            return;
        }
        var lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
        boolean found = false;
        // Any lang: line other than exactly "lang:en_us" (e.g. "lang:fr_fr") returns without
        // writing, even if an earlier lang: line was already changed in the list.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("lang:")) {
                found = true;
                if (!lines.get(i).equals("lang:en_us"))
                    return;
                lines.set(i, "lang:" + GERMAN);
            }
        }
        // With no lang: line at all, German is appended.
        if (!found)
            lines.add("lang:" + GERMAN);
        Files.write(options, lines, StandardCharsets.UTF_8);
    }
}
