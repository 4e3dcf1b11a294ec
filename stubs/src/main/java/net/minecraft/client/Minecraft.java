// Stand-in for Minecraft's Minecraft: the client singleton, only what this mod calls plus what the game drives.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;

/** One per JVM, made by the game before the mod's client entry point runs; player and level follow the acting player. */
public class Minecraft {
    // USB HID codes of the left and right modifier keys.
    private static final int L_CTRL = 224, L_SHIFT = 225, L_ALT = 226, R_CTRL = 228, R_SHIFT = 229, R_ALT = 230;
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final Options options;
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public Minecraft(Path gameDir) {
        options = new Options(gameDir);
        languageManager = new LanguageManager(options.languageCode);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs on the client thread at its next turn, whichever thread asks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Null while the client is not connected to a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public int getFps() {
        return 20;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The keyboard's held keys, which the modifier queries read. */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    public boolean hasShiftDown() {
        return keysDown.contains(L_SHIFT) || keysDown.contains(R_SHIFT);
    }

    public boolean hasControlDown() {
        return keysDown.contains(L_CTRL) || keysDown.contains(R_CTRL);
    }

    public boolean hasAltDown() {
        return keysDown.contains(L_ALT) || keysDown.contains(R_ALT);
    }

    /** The stand-in's only resources are the language files, read on every lookup. */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }
}
