package dev.garnofen.radio;

import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.dx.DxManager;
import dev.garnofen.network.Payloads;
import dev.garnofen.propagation.HeightCache;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.world.HamData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The server's radio engine: the clock every service counts in, a tick scheduler, the world's
 * stores through the server's life, the loaded radios, and the entry points of the radio screens
 * and items. A client screen calls {@link #sMeter}, so nothing here may touch the server when the
 * class loads.
 */
public final class RadioNetwork {

    private static final String PART_1 = "RadioNetwork, part 1: operating a radio on the air";
    private static final String PART_2 =
            "RadioNetwork, part 2: beacons, repeater, broadcast text, receiver, fox, the handheld and bearings";
    private static final String PART_3 =
            "RadioNetwork, part 3: FT8 — the WSJT-X screen, the period engine and the FT8 robot";
    private static final String PART_4 = "RadioNetwork, part 4: the broadcast audio program and voice over the air";

    /** Ticks between saves of the stores: five minutes, as often as the game saves itself. */
    private static final int SAVE_TICKS = 6000;

    private static @Nullable MinecraftServer server;
    /** Loaded radio block entities, kept up to date by onLoad and onUnload. */
    private static final Set<RadioBlockEntity> RADIOS = new HashSet<>();
    /** Tasks waiting for their tick, in the order they were scheduled. */
    private static final List<Task> TASKS = new ArrayList<>();

    private record Task(long due, Runnable run) {
    }

    private RadioNetwork() {
    }

    // ---- lifecycle -----------------------------------------------------------

    public static void onServerStarted(MinecraftServer s) {
        server = s;
        HamData.load(s);
        Ionosphere.load(s);
        HeightCache.load(s);
        AudioBroadcast.setServer(s);
        RotorService.clear();
        DxManager.reset();
    }

    public static void onServerStopping(MinecraftServer s) {
        HamData.get().saveIfDirty();
        Ionosphere.get().save();
        HeightCache.close();
        AudioBroadcast.setServer(null);
        RADIOS.clear();
        TASKS.clear();
        server = null;
    }

    public static void tick(MinecraftServer s) {
        long now = now();
        // Due tasks are taken out before any runs, so a task scheduled by one of them waits at
        // least until the next tick.
        List<Task> due = new ArrayList<>();
        TASKS.removeIf(t -> t.due <= now && due.add(t));
        for (Task t : due) t.run.run();
        Ionosphere.get().tick(s.overworld());
        RotorService.tick(s, now);
        // DxManager.tick and TimeStation.tick belong here too, but both put stations on the air
        // through anyoneListening and broadcast, which part 1 writes.
        if (now % SAVE_TICKS == 0) {
            HamData.get().saveIfDirty();
            HeightCache.save(false);
        }
    }

    /** The clock of every service, in ticks: the overworld's game time; 0 with no server. */
    public static long now() {
        return server == null ? 0 : server.overworld().getGameTime();
    }

    /** Runs the task on the server thread {@code ticks} ticks from now. */
    public static void schedule(int ticks, Runnable task) {
        TASKS.add(new Task(now() + ticks, task));
    }

    public static void onLoad(BlockEntity be) {
        if (be instanceof RadioBlockEntity r) RADIOS.add(r);
    }

    public static void onUnload(BlockEntity be) {
        if (be instanceof RadioBlockEntity r) RADIOS.remove(r);
    }

    /** Drops what the player had open. */
    public static void onPlayerLeave(ServerPlayer player) {
        RotorService.close(player);
    }

    // ---- screens and items ---------------------------------------------------

    public static void openRadio(ServerPlayer player, RadioBlockEntity be) {
        throw missing(PART_1);
    }

    public static void openHandheld(ServerPlayer player) {
        throw missing(PART_1);
    }

    public static void handleSettings(ServerPlayer player, Payloads.UpdateSettings msg) {
        throw missing(PART_1);
    }

    public static void handleVoice(ServerPlayer player, Payloads.VoiceUp msg) {
        throw missing(PART_4);
    }

    public static void handleAction(ServerPlayer player, Payloads.Action msg) {
        switch (msg.action()) {
            // Every screen that streams to its player sends close; the rotor's control box is
            // the one that streams so far.
            case "close" -> RotorService.close(player);
            case "beacon", "beacon_text", "beacon_gap", "beacon_steps", "beacon_step_secs", "prog_add",
                 "prog_clear", "bc_audio", "station_name", "seek_up", "seek_down", "fox_number",
                 "fox_cycle", "bearing", "bearing_clear", "bearing_del", "hud_meter" -> throw missing(PART_2);
            case "ft8_open", "ft8_watch", "ft8", "reopen" -> throw missing(PART_3);
            case "studio_shuffle", "studio_skip", "studio_rescan", "studio_toggle", "studio_up",
                 "studio_down", "studio_folder_on", "studio_folder_off" -> throw missing(PART_4);
            default -> throw missing(PART_1);
        }
    }

    // ---- on the air ------------------------------------------------------------

    /** True while some powered receiver could hear a station. */
    public static boolean anyoneListening() {
        throw missing(PART_1);
    }

    /** Puts a transmission built elsewhere (DX stations, the time station) on the air. */
    public static void broadcast(Transmission tx) {
        throw missing(PART_1);
    }

    /** Transmits from a block radio; null when it cannot transmit. */
    public static @Nullable Transmission transmitFromBlock(RadioBlockEntity be, RadioSettings settings,
            String callsign, String text, boolean fromRepeater, @Nullable UUID operator, int @Nullable [] keying) {
        throw missing(PART_1);
    }

    /** The signal report a station gives: RST in CW, RS in phone. */
    public static String report(double ratio, double sMeter, Mode mode) {
        throw missing(PART_1);
    }

    /**
     * An S-meter reading as the radio screen prints it: whole S units below S9, dB over S9 above
     * it, 6 dB a unit.
     */
    public static String sMeter(double sUnits) {
        if (sUnits >= 9) {
            int over = (int) Math.round((sUnits - 9) * 6);
            // Under 1 dB over reads S9.
            return over >= 1 ? "S9+" + over + "dB" : "S9";
        }
        return "S" + Math.max(0, (int) Math.floor(sUnits));
    }

    private static UnsupportedOperationException missing(String issue) {
        return new UnsupportedOperationException("Not written yet; comes with \"" + issue + "\"");
    }
}
