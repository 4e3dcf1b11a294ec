// Stand-in for Fabric Loader's FabricLoader: only what this mod calls, plus the mod list and entry points the game needs.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    /** Each mod's fabric.mod.json by id, in classpath order. */
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    mods.put(json.get("id").getAsString(), json);
                }
            }
            Files.createDirectories(getConfigDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The game calls this once per JVM before any mod class loads, since the mod reads its config
     * path and installed mods in static initialisers.
     */
    public static FabricLoader start(Path gameDir) {
        if (instance != null && !instance.gameDir.equals(gameDir))
            throw new IllegalStateException("the loader already runs in " + instance.gameDir);
        if (instance == null) instance = new FabricLoader(gameDir);
        return instance;
    }

    public static FabricLoader getInstance() {
        if (instance == null) throw new IllegalStateException("the game has not started the loader");
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** A mod the game installs itself, such as Gridworks' stand-in with --gridworks. */
    public void install(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", "stand-in");
        mods.putIfAbsent(id, json);
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = mods.get(id);
        if (json == null) return Optional.empty();
        String version = json.get("version").getAsString();
        // container -> metadata -> version: each is a one-method interface
        return Optional.of(() -> () -> () -> version);
    }

    /** The class names every mod lists under this entry point key ("main", "client"). */
    public List<String> getEntrypoints(String key) {
        // This returns class names and takes no type, where Fabric's getEntrypoints takes the
        // entry point type and returns instantiated objects, so the caller here must create each
        // class itself.
        List<String> names = new ArrayList<>();
        for (JsonObject json : mods.values()) {
            JsonObject points = json.getAsJsonObject("entrypoints");
            // Each entry must be a plain string here. fabric.mod.json also allows an object with
            // an adapter and a value, which getAsString rejects.
            if (points != null && points.has(key))
                points.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }
}
