package dev.garnofen.radio;

import dev.garnofen.Tr;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.block.MeterBlockEntity;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.config.HamConfig;
import dev.garnofen.dx.DxManager;
import dev.garnofen.dx.TimeStation;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.power.GridPower;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.propagation.HeightCache;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.propagation.Propagation;
import dev.garnofen.propagation.Station;
import dev.garnofen.registry.ModItems;
import dev.garnofen.world.HamData;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The server's radio engine: the clock every service counts in, a tick scheduler, the world's
 * stores through the server's life, the loaded radios, and the entry points of the radio screens
 * and items. A client screen calls {@link #sMeter}, so nothing here may touch the server when the
 * class loads.
 */
public final class RadioNetwork {

    /** Ticks between saves of the stores: five minutes, as often as the game saves itself. */
    private static final int SAVE_TICKS = 6000;
    /** Ticks between status updates of an open radio: the client wants one at least every second. */
    private static final int STATUS_TICKS = 10;
    /** Ticks between meter readings to an open meter screen. */
    private static final int METER_TICKS = 5;
    /** How far a player may be from a block to work it: the rotor's 16 blocks, squared. */
    private static final double REACH_SQR = 256;

    private static @Nullable MinecraftServer server;
    /** Loaded radio block entities, kept up to date by onLoad and onUnload. */
    private static final Set<RadioBlockEntity> RADIOS = new HashSet<>();
    /** Tasks waiting for their tick, in the order they were scheduled. */
    private static final List<Task> TASKS = new ArrayList<>();
    /** Signals on the air, with the listeners that have had them already. */
    private static final List<OnAir> AIR = new ArrayList<>();
    /** Players with radio screens open, and the radios they show. */
    private static final Map<UUID, Set<RadioRef>> SESSIONS = new HashMap<>();
    /** Players with a meter screen open, and the meter it shows. */
    private static final Map<UUID, BlockPos> METERS = new HashMap<>();
    /** The handhelds' logs: a handheld item keeps none, so they live here while the server runs. */
    private static final Map<UUID, List<LogLine>> HANDHELD_LOGS = new HashMap<>();

    private record Task(long due, Runnable run) {
    }

    /** A live transmission; {@code radio} is the block keying it, null for other sources. */
    private record OnAir(Transmission tx, @Nullable ServerLevel level, @Nullable BlockPos radio,
            Set<String> done) {
    }

    /**
     * A radio that can hear: a block, or a player's handheld. {@code key} is what its
     * own transmissions carry as their source key.
     */
    private record Rx(String key, ServerLevel level, RadioRef ref, RadioModel model, RadioSettings settings,
            @Nullable RadioBlockEntity be, @Nullable ServerPlayer holder, @Nullable ItemStack stack) {

        Vec3 speaker() {
            return be != null ? Vec3.atCenterOf(be.getBlockPos()) : holder.getEyePosition();
        }

        Station station() {
            return be != null ? Station.forRadio(level, be.getBlockPos(), model) : handheldStation(holder);
        }

        /** The player who works this radio: the holder, or the owner of a player's rig. */
        @Nullable UUID operator() {
            if (holder != null) return holder.getUUID();
            return model == RadioModel.HF_RIG || model == RadioModel.VU_RIG ? be.owner() : null;
        }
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
        AIR.clear();
        SESSIONS.clear();
        METERS.clear();
        HANDHELD_LOGS.clear();
        HUD.clear();
        ft8Reset();
        SPEECH.clear();
        PROGRAMS.clear();
        STREAMED.clear();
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
        DxManager.tick(s);
        TimeStation.tick(s);
        for (RadioBlockEntity be : List.copyOf(RADIOS)) {
            if (be.model() == RadioModel.CW_BOT && !be.isRemoved() && GridPower.effective(be).on()) CwBot.tick(be);
        }
        stations(s, now);
        ft8Tick(s, System.currentTimeMillis());
        AIR.removeIf(a -> a.tx.end < now);
        List<Rx> receivers = receivers(s);
        for (OnAir a : List.copyOf(AIR)) {
            // A carrier longer than the key-down window keeps its rig and amplifiers drawing.
            if (a.radio != null && a.level != null) key(a.level, a.radio, a.tx.station);
            for (Rx r : receivers) {
                if (!a.done.contains(r.key)) receive(a, r, now);
            }
        }
        programs(now, receivers);
        if (now % STATUS_TICKS == 0) {
            for (var e : List.copyOf(SESSIONS.entrySet())) {
                ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
                if (p == null) continue;
                for (RadioRef ref : List.copyOf(e.getValue())) status(p, ref, now);
            }
        }
        if (now % METER_TICKS == 0) {
            METERS.entrySet().removeIf(e -> {
                ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
                // Walking away from the meter ends its stream, as with the rotor's.
                if (p == null || p.distanceToSqr(Vec3.atCenterOf(e.getValue())) > REACH_SQR
                        || !(p.level().getBlockEntity(e.getValue()) instanceof MeterBlockEntity m)) return true;
                ServerPlayNetworking.send(p, new Payloads.MeterData(e.getValue(), m.forward, m.reflected, m.swr,
                        m.frequency, now <= m.keyedUntil, false));
                return false;
            });
        }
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
        SESSIONS.remove(player.getUUID());
        METERS.remove(player.getUUID());
        HUD.remove(player.getUUID());
        RotorService.close(player);
        FT8_WATCHERS.remove(player.getUUID());
        endSpeech(player.getUUID());
    }

    // ---- screens and items ---------------------------------------------------

    public static void openRadio(ServerPlayer player, RadioBlockEntity be) {
        RadioRef ref = new RadioRef(be.getBlockPos(), false);
        SESSIONS.computeIfAbsent(player.getUUID(), k -> new LinkedHashSet<>()).add(ref);
        RadioModel model = be.model();
        String call = switch (model) {
            case STUDIO -> be.stationName;
            case CW_BOT, FT8_BOT -> be.botCall.isBlank() ? "NO CALL" : be.botCall.toUpperCase(Locale.ROOT);
            default -> HamData.get().callsign(player.getUUID());
        };
        ServerPlayNetworking.send(player, new Payloads.OpenRadio(ref, model, be.settings(), cut(call, 32),
                be.beacon, beaconText(be), List.copyOf(be.log())));
    }

    public static void openHandheld(ServerPlayer player) {
        ItemStack stack = handheld(player);
        if (stack == null) return;
        SESSIONS.computeIfAbsent(player.getUUID(), k -> new LinkedHashSet<>()).add(RadioRef.HANDHELD);
        ServerPlayNetworking.send(player, new Payloads.OpenRadio(RadioRef.HANDHELD, RadioModel.HANDHELD,
                settings(stack), HamData.get().callsign(player.getUUID()), false, "",
                List.copyOf(HANDHELD_LOGS.getOrDefault(player.getUUID(), List.of()))));
    }

    /** Streams the meter's readings to the player until the screen closes or the player walks off. */
    public static void watchMeter(ServerPlayer player, BlockPos pos) {
        METERS.put(player.getUUID(), pos.immutable());
    }

    public static void handleSettings(ServerPlayer player, Payloads.UpdateSettings msg) {
        RadioRef ref = msg.ref();
        RadioSettings stored;
        if (ref.handheld()) {
            ItemStack stack = handheld(player);
            if (stack == null) return;
            stored = msg.settings().clamp(RadioModel.HANDHELD);
            stack.set(ModItems.RADIO_SETTINGS, stored);
        } else {
            RadioBlockEntity be = blockInReach(player, ref);
            if (be == null) return;
            be.setSettings(msg.settings());
            stored = be.settings();
        }
        // A handheld's screen is its holder's alone; a block's is shared by all who opened it.
        if (ref.handheld()) return;
        for (var e : SESSIONS.entrySet()) {
            if (e.getKey().equals(player.getUUID()) || !e.getValue().contains(ref)) continue;
            ServerPlayer other = server == null ? null : server.getPlayerList().getPlayer(e.getKey());
            if (other != null) ServerPlayNetworking.send(other, new Payloads.SettingsSync(ref, stored));
        }
    }

    public static void handleAction(ServerPlayer player, Payloads.Action msg) {
        RadioRef ref = msg.ref();
        String value = msg.value();
        switch (msg.action()) {
            // Every screen that streams to its player sends close: the radio, the meter and the
            // rotor's control box.
            case "close" -> {
                Set<RadioRef> open = SESSIONS.get(player.getUUID());
                if (open != null) open.remove(ref);
                FT8_WATCHERS.remove(player.getUUID(), ref);
                if (ref.pos().equals(METERS.get(player.getUUID()))) METERS.remove(player.getUUID());
                RotorService.close(player);
            }
            case "send" -> {
                String text = value.strip();
                RadioSettings s = ref.handheld() ? settingsInHands(player) : settingsInReach(player, ref);
                if (s == null || text.isEmpty()) return;
                text = cut(text, s.mode().maxLength());
                transmit(player, ref, text, s.mode() == Mode.CW ? Morse.encode(text, s.wpm()) : null);
            }
            case "cw" -> {
                int[] keying = Morse.fromCsv(value);
                if (keying.length > 0) transmit(player, ref, "", keying);
            }
            case "rotor" -> rotor(player, ref, value.strip());
            case "bot_call", "bot_name", "bot_qth" -> {
                RadioBlockEntity be = blockInReach(player, ref);
                if (be == null) return;
                String v = value.strip();
                switch (msg.action()) {
                    case "bot_call" -> be.botCall = v;
                    case "bot_name" -> be.botName = v;
                    default -> be.botQth = v;
                }
                be.setChanged();
            }
            case "bot_cq", "bot_answer" -> {
                RadioBlockEntity be = blockInReach(player, ref);
                if (be == null) return;
                if (be.model() == RadioModel.FT8_BOT) {
                    ft8Robot(be, msg.action(), value);
                    return;
                }
                if (msg.action().equals("bot_cq")) be.botAutoCq = value.equals("on");
                else be.botAnswerCq = value.equals("on");
                be.setChanged();
            }
            case "beacon", "beacon_text", "beacon_gap", "beacon_steps", "beacon_step_secs", "prog_add",
                 "prog_clear", "bc_audio", "seek_up", "seek_down", "fox_number",
                 "fox_cycle", "bearing", "bearing_clear", "bearing_del", "hud_meter" ->
                    stationAction(player, ref, msg.action(), value);
            case "ft8_open", "ft8_watch", "ft8", "reopen" -> ft8Action(player, ref, msg.action(), value);
            case "studio_shuffle", "studio_skip", "studio_rescan", "studio_toggle", "studio_up",
                 "studio_down", "studio_folder_on", "studio_folder_off", "station_name" ->
                    studio(player, ref, msg.action(), value);
            // A name no screen sends is a client's fault; the server goes on.
            default -> {
            }
        }
    }

    /** The rotor under the radio's beam: relative steps, an absolute heading, or stop. */
    private static void rotor(ServerPlayer player, RadioRef ref, String value) {
        RadioBlockEntity be = ref.handheld() ? null : blockInReach(player, ref);
        if (be == null) return;
        BlockPos antenna = Feedline.trace(player.level(), be.getBlockPos()).antennaPos();
        RotorBlockEntity r = antenna == null ? null : RotorService.rotorBelow(player.level(), antenna);
        if (r == null) return;
        if (value.equals("stop")) {
            RotorService.command(r, -1);
            return;
        }
        float v;
        try {
            v = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return;
        }
        boolean relative = value.startsWith("+") || value.startsWith("-");
        // A step below north wraps round; command would take a negative bearing for stop.
        float target = relative ? r.azimuth + v : v;
        RotorService.command(r, ((target % 360) + 360) % 360);
    }

    // ---- on the air ------------------------------------------------------------

    /** True while some powered receiver could hear a station. */
    public static boolean anyoneListening() {
        return server != null && !receivers(server).isEmpty();
    }

    /** Puts a transmission built elsewhere (DX stations, the time station) on the air. */
    public static void broadcast(Transmission tx) {
        air(tx, null);
    }

    /** Transmits from a block radio; null when it cannot transmit. */
    public static @Nullable Transmission transmitFromBlock(RadioBlockEntity be, RadioSettings settings,
            String callsign, String text, boolean fromRepeater, @Nullable UUID operator, int @Nullable [] keying) {
        if (!(be.getLevel() instanceof ServerLevel level) || !GridPower.effective(be).on()) return null;
        RadioModel model = be.model();
        long f = settings.transmitFrequency();
        if (!model.canTransmit(f, settings.mode())) return null;
        Station station = Station.forRadio(level, be.getBlockPos(), model);
        Feedline.Chain chain = station.chain(f, settings.power());
        long now = now();
        Transmission tx = new Transmission(level, station, f, settings.mode(), chain.radiated(), callsign, text,
                settings.toneHz(), now, sourceKey(be), fromRepeater, operator, keying);
        for (Feedline.MeterReading m : chain.meters()) {
            if (level.getBlockEntity(m.pos()) instanceof MeterBlockEntity meter)
                meter.record((float) m.forward(), (float) m.reflected(), (float) m.swr(), f, now, tx.end);
        }
        key(level, be.getBlockPos(), station);
        if (!text.isEmpty()) log(be, null, txLine(tx, chain));
        air(tx, be.getBlockPos());
        if (operator != null) DxManager.onPlayerTransmission(tx);
        return tx;
    }

    /** The signal report a station gives: RST in CW, RS in phone. */
    public static String report(double ratio, double sMeter, Mode mode) {
        // Readability 1 to 5 from the ratio, strength 1 to 9 from the meter; a keyed tone is
        // always a clean 9.
        int r = Math.clamp(1 + Math.round(ratio * 4), 1, 5);
        int s = Math.clamp(Math.round(sMeter), 1, 9);
        return mode == Mode.CW ? "" + r + s + "9" : "" + r + s;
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

    /** A player's send, keyed CW or voice from the screen's radio; null when it cannot transmit. */
    private static @Nullable Transmission transmit(ServerPlayer player, RadioRef ref, String text,
            int @Nullable [] keying) {
        String call = HamData.get().callsign(player.getUUID());
        if (!ref.handheld()) {
            RadioBlockEntity be = blockInReach(player, ref);
            return be == null ? null : transmitFromBlock(be, be.settings(), call, text, false, player.getUUID(), keying);
        }
        ItemStack stack = handheld(player);
        if (stack == null) return null;
        RadioSettings s = settings(stack);
        long f = s.transmitFrequency();
        if (s.on() && !ItemBattery.live(stack)) dead(player, stack);
        if (!s.on() || !ItemBattery.live(stack) || !RadioModel.HANDHELD.canTransmit(f, s.mode())) return null;
        Station station = handheldStation(player);
        Feedline.Chain chain = station.chain(f, s.power());
        Transmission tx = new Transmission(player.level(), station, f, s.mode(), chain.radiated(), call, text,
                s.toneHz(), now(), sourceKey(player), false, player.getUUID(), keying);
        if (!text.isEmpty()) log(null, player, txLine(tx, chain));
        air(tx, null);
        DxManager.onPlayerTransmission(tx);
        return tx;
    }

    private static LogLine txLine(Transmission tx, Feedline.Chain chain) {
        return new LogLine(tx.start, tx.frequency, tx.mode, cut(tx.callsign, 32), cut(tx.text, 2048), 0f,
                String.format(Locale.ROOT, "%.0f W", chain.radiated()), tx.airtimeMs(), LogLine.TX);
    }

    private static void air(Transmission tx, @Nullable BlockPos radio) {
        AIR.add(new OnAir(tx, tx.level, radio, new HashSet<>()));
        // Terrain along every path to a listener is measured off the server thread before the
        // links are worked out on the next tick.
        if (tx.level == null || server == null) return;
        LongArrayList columns = new LongArrayList();
        for (Rx r : receivers(server)) {
            if (r.level != tx.level) continue;
            Vec3 at = r.speaker();
            Propagation.pathColumns(tx.station.pos.x, tx.station.pos.z, at.x, at.z, columns);
        }
        if (!columns.isEmpty()) HeightCache.prefetch(tx.level, columns);
    }

    /** Keys the radio and every amplifier on its feedline for the grid's demand. */
    private static void key(ServerLevel level, BlockPos radio, Station station) {
        GridPower.keyed(level, radio);
        for (Feedline.Node n : station.path.nodes()) {
            if (n.kind() == Feedline.Kind.AMP) GridPower.keyed(level, n.pos());
        }
    }

    /** Whether the receiver, as set, lets this carrier through to its demodulator at all. */
    static boolean passes(Transmission tx, RadioSettings s, RadioModel model) {
        if (!tx.withinPassband(s.frequency(), s.mode()) || !tx.mode.compatibleWith(s.mode())
                || !model.canReceive(s.frequency())) return false;
        // A CTCSS tone opens an FM receiver only to carriers with the same tone.
        return s.mode() != Mode.FM || s.toneHz() == 0 || tx.tone == s.toneHz();
    }

    /** Whether the radio listens on the carrier: never its own; a repeater on its input, not its dial. */
    private static boolean tunedTo(Transmission tx, Rx r) {
        return !tx.sourceKey.equals(r.key)
                && (r.model == RadioModel.REPEATER ? repeaterTakes(tx, r.settings) : passes(tx, r.settings, r.model));
    }

    /** Squelch 0 is open; otherwise the signal must reach that many S units. */
    private static boolean opensSquelch(Propagation.Link link, RadioSettings s) {
        return s.squelch() == 0 || sUnits(link.signal(), s.frequency()) >= s.squelch();
    }

    /** One listener's reception of one signal: log, sound, and what the radio does with it. */
    private static void receive(OnAir a, Rx r, long now) {
        Transmission tx = a.tx;
        RadioSettings s = r.settings;
        if (!tunedTo(tx, r)) return;
        a.done.add(r.key);
        Propagation.Link link = link(tx, r, r.station());
        double sUnits = sUnits(link.signal(), s.frequency());
        Mode m = s.mode();
        // Below the level a DX station still hears as a call (minSnr - 4) nothing comes through the noise.
        if (!opensSquelch(link, s) || link.snr() < m.minSnr - 4) return;
        boolean readable = link.snr() >= m.minSnr;
        double ratio = Math.clamp((link.snr() - m.minSnr) / (m.fullSnr - m.minSnr), 0.0, 1.0);
        String report = report(ratio, sUnits, m);
        // A CW receiver logs what its decoder reads, so with DEC OFF only its tones are heard. A player's
        // hand keying carries no text: the decoder reads it from the keying.
        String text = m != Mode.CW ? tx.text : !s.decoder() ? ""
                : tx.text.isEmpty() && tx.keying != null && tx.operator != null ? Morse.decode(tx.keying) : tx.text;
        if (!text.isEmpty()) {
            log(r.be, r.holder, new LogLine(now, tx.frequency, m, cut(tx.callsign, 32),
                    readable ? cut(text, 2048) : Tr.t("garnofen.log.noise"), (float) link.snr(), report,
                    tx.airtimeMs(), readable ? LogLine.RX : LogLine.NOISE));
        }
        if (!STREAMED.contains(tx)) sound(r, tx, readable, (float) ratio);
        if (r.be != null) {
            r.be.busyUntil = Math.max(r.be.busyUntil, tx.end);
            if (readable && r.model == RadioModel.CW_BOT && !tx.text.isEmpty()) {
                RadioSettings before = r.be.settings();
                CwBot.onReceive(r.be, tx, tx.text, link.snr());
                // QRS and QRQ change the robot's speed: its open panels take the new settings.
                if (!r.be.settings().equals(before)) toViewers(r.ref, new Payloads.SettingsSync(r.ref, r.be.settings()));
            }
            // Voice goes out again frame by frame through relay().
            if (readable && r.model == RadioModel.REPEATER && !STREAMED.contains(tx)) repeat(r.be, tx, now);
        }
        UUID me = r.operator();
        // FT8 periods log their QSOs through the FT8 sequencer, with FT8 reports.
        if (readable && tx.operator != null && me != null && !me.equals(tx.operator)
                && tx.ft8Period == Long.MIN_VALUE)
            HamData.get().heard(HamData.get().callsign(me), tx.callsign, now, tx.frequency, tx.mode.label, report);
    }

    /** The link to this listener, worked out once per transmission and then kept. */
    private static Propagation.Link link(Transmission tx, Rx r, Station station) {
        RadioSettings s = r.settings;
        // The attenuator sits behind the feedline: it takes signal and outside noise down alike,
        // as the line's own loss does.
        return tx.links.computeIfAbsent(r.key, k -> Propagation.compute(tx.station, station, tx.frequency,
                tx.radiated, station.chain(s.frequency(), 1).rxLoss() + s.att(), s.mode()));
    }

    private static double sUnits(double dbm, long hz) {
        return 9 + (dbm - Mode.s9(hz)) / 6;
    }

    /** The speaker's sound to the players near it. */
    private static void sound(Rx r, Transmission tx, boolean readable, float quality) {
        HamConfig cfg = HamConfig.get();
        double range = r.holder != null ? cfg.handheldSpeakerRange : cfg.speakerRange;
        Vec3 at = r.speaker();
        float volume = r.settings.gain();
        Payloads.RadioAudio text = null;
        Payloads.CwAudio cw = null;
        if (tx.keying != null) {
            // One amplitude per key-down element.
            float[] amplitude = new float[(tx.keying.length + 1) / 2];
            Arrays.fill(amplitude, Math.max(0.03f, quality));
            cw = new Payloads.CwAudio(at.x, at.y, at.z, tx.keying, amplitude, 1f, 1f - quality,
                    tx.sourceKey.hashCode(), volume);
        } else {
            text = new Payloads.RadioAudio(at.x, at.y, at.z, (byte) tx.mode.ordinal(),
                    readable ? cut(tx.text, 512) : "", tx.airtimeMs(), quality, volume);
        }
        for (ServerPlayer p : r.level.players()) {
            if (p.distanceToSqr(at) > range * range) continue;
            ServerPlayNetworking.send(p, cw != null ? cw : text);
        }
    }

    /** Adds a line to a block's log or a holder's handheld log, and to the screens showing it. */
    private static void log(@Nullable RadioBlockEntity be, @Nullable ServerPlayer holder, LogLine line) {
        RadioRef ref;
        if (be != null) {
            be.addLog(line);
            ref = new RadioRef(be.getBlockPos(), false);
        } else {
            List<LogLine> log = HANDHELD_LOGS.computeIfAbsent(holder.getUUID(), k -> new ArrayList<>());
            log.add(line);
            while (log.size() > RadioBlockEntity.LOG_SIZE) log.removeFirst();
            ref = RadioRef.HANDHELD;
        }
        for (var e : SESSIONS.entrySet()) {
            if (!e.getValue().contains(ref) || holder != null && !e.getKey().equals(holder.getUUID())) continue;
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(e.getKey());
            if (p != null) ServerPlayNetworking.send(p, new Payloads.RadioLog(ref, line));
        }
    }

    /** Sends to every player with a screen open on the block. */
    private static void toViewers(RadioRef ref, CustomPacketPayload payload) {
        for (var e : SESSIONS.entrySet()) {
            ServerPlayer p = server == null || !e.getValue().contains(ref) ? null
                    : server.getPlayerList().getPlayer(e.getKey());
            if (p != null) ServerPlayNetworking.send(p, payload);
        }
    }

    /** The status of one open radio screen. */
    private static void status(ServerPlayer player, RadioRef ref, long now) {
        Rx r = rx(player, ref);
        if (r == null) {
            // The block is gone, or the handheld left the player.
            SESSIONS.get(player.getUUID()).remove(ref);
            return;
        }
        RadioSettings s = r.settings;
        Station station = r.station();
        Feedline.Chain tx = station.chain(s.transmitFrequency(), s.power());
        Feedline.Chain rx = station.chain(s.frequency(), 1);
        double noise = Propagation.noise(station, s.frequency(), s.mode(), rx.rxLoss() + s.att());
        double signal = noise;
        int txRemaining = 0;
        int half = switch (s.mode()) {
            case WFM -> 500_000;
            case FM -> 75_000;
            case AM -> 24_000;
            default -> 12_000;
        };
        List<Payloads.SpectrumSignal> spectrum = new ArrayList<>();
        for (OnAir a : AIR) {
            Transmission t = a.tx;
            if (t.sourceKey.equals(r.key)) {
                txRemaining = (int) Math.max(txRemaining, t.end - now);
                continue;
            }
            long offset = t.frequency - s.frequency();
            if (Math.abs(offset) > half) continue;
            Propagation.Link link = link(t, r, station);
            spectrum.add(new Payloads.SpectrumSignal((int) offset, (float) link.snr(), t.mode.bandwidth,
                    (byte) t.mode.ordinal()));
            if (s.on() && passes(t, s, r.model)) signal = Math.max(signal, link.signal());
        }
        // The handheld's rubber duck is its antenna, though no feedline leads to one; a radio that
        // cannot transmit here has no transmit chain to warn of.
        String warning = r.be == null || tx.warning() == null
                || !r.model.canTransmit(s.transmitFrequency(), s.mode()) ? "" : tx.warning();
        double power = tx.ampOut() > 0 ? tx.ampOut() : s.power() * tx.foldback();
        String condition = Ionosphere.get().condition(s.frequency() / 1e6).toLowerCase(Locale.ROOT);
        float rotorAz = -1, rotorTarget = -1;
        BlockPos antenna = station.path.antennaPos();
        RotorBlockEntity rotor = antenna == null ? null : RotorService.rotorBelow(r.level, antenna);
        if (rotor != null) {
            rotorAz = rotor.azimuth;
            rotorTarget = rotor.target;
        }
        ServerPlayNetworking.send(player, new Payloads.RadioStatus(ref, (float) signal, (float) noise, txRemaining,
                (float) tx.radioSwr(), (float) power, Tr.t(station.antenna.key()), warning,
                Tr.t("garnofen.cond." + condition), spectrum, rotorAz, rotorTarget));
    }

    /** Every radio that is on and can hear: loaded blocks with power, and players' handhelds. */
    private static List<Rx> receivers(MinecraftServer s) {
        List<Rx> out = new ArrayList<>();
        for (RadioBlockEntity be : RADIOS) {
            if (be.isRemoved() || !(be.getLevel() instanceof ServerLevel level)) continue;
            RadioSettings eff = GridPower.effective(be);
            if (eff.on()) out.add(new Rx(sourceKey(be), level, new RadioRef(be.getBlockPos(), false), be.model(),
                    eff, be, null, null));
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Rx r = rx(p, RadioRef.HANDHELD);
            if (r != null && r.settings.on() && ItemBattery.live(r.stack)) out.add(r);
        }
        return out;
    }

    /** The radio a player's screen shows, on or off; null when it is not there. */
    private static @Nullable Rx rx(ServerPlayer player, RadioRef ref) {
        if (ref.handheld()) {
            ItemStack stack = handheld(player);
            return stack == null ? null : new Rx(sourceKey(player), player.level(), ref, RadioModel.HANDHELD,
                    settings(stack), null, player, stack);
        }
        if (!(player.level().getBlockEntity(ref.pos()) instanceof RadioBlockEntity be) || be.isRemoved()) return null;
        return new Rx(sourceKey(be), player.level(), ref, be.model(), GridPower.effective(be), be, null, null);
    }

    private static String sourceKey(RadioBlockEntity be) {
        return "radio:" + be.getBlockPos().asLong();
    }

    private static String sourceKey(ServerPlayer holder) {
        return "handheld:" + holder.getUUID();
    }

    // ---- radios in reach ---------------------------------------------------------

    /** The player's handheld where the client looks for it: in the hands, main hand first, then the inventory. */
    private static @Nullable ItemStack handheld(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(ModItems.HANDHELD)) return stack;
        }
        for (ItemStack stack : player.getInventory()) {
            if (stack.is(ModItems.HANDHELD)) return stack;
        }
        return null;
    }

    private static RadioSettings settings(ItemStack handheld) {
        RadioSettings s = handheld.get(ModItems.RADIO_SETTINGS);
        return s != null ? s : RadioSettings.defaults(RadioModel.HANDHELD).withOn(false);
    }

    private static @Nullable RadioSettings settingsInHands(ServerPlayer player) {
        ItemStack stack = handheld(player);
        return stack == null ? null : settings(stack);
    }

    private static @Nullable RadioSettings settingsInReach(ServerPlayer player, RadioRef ref) {
        RadioBlockEntity be = blockInReach(player, ref);
        return be == null ? null : be.settings();
    }

    private static @Nullable RadioBlockEntity blockInReach(ServerPlayer player, RadioRef ref) {
        if (ref.handheld() || player.distanceToSqr(Vec3.atCenterOf(ref.pos())) > REACH_SQR) return null;
        return player.level().getBlockEntity(ref.pos()) instanceof RadioBlockEntity be ? be : null;
    }

    /** The model's settings as the radio screen reads them from OpenRadio's beacon text. */
    private static String beaconText(RadioBlockEntity be) {
        return switch (be.model()) {
            case BEACON -> {
                List<String> steps = new ArrayList<>();
                for (double w : be.powerSteps)
                    steps.add(w == Math.rint(w) ? String.valueOf((long) w) : String.valueOf(w));
                yield be.beaconGap + "\u0001" + be.beaconText + "\u0001" + String.join(", ", steps)
                        + "\u0001" + be.stepSeconds;
            }
            case STUDIO -> studioInfo(be);
            case BROADCAST -> be.audioMode ? "\u0003" + studioInfo(be) : be.beaconText;
            case FOX -> String.format(Locale.ROOT, "%.1f|%d|%b|%b",
                    100 * be.foxWh / ItemBattery.Pack.FOX.capacityWh, be.foxNumber, be.foxArdf,
                    foxOnAir(be, now()));
            case FT8_BOT -> be.ft8.robotCq + "|" + be.ft8.robotAnswer;
            case CW_BOT -> be.botName + "|" + be.botQth + "|" + be.botAutoCq + "|" + be.botAnswerCq;
            default -> be.beaconText;
        };
    }

    /** Shuffle, what is playing, the music folder and the tracks with their on/off marks. */
    private static String studioInfo(RadioBlockEntity be) {
        List<String> tracks = new ArrayList<>();
        for (String t : AudioBroadcast.playlist(be)) tracks.add((be.disabledTracks.contains(t) ? "-" : "+") + t);
        Speech program = PROGRAMS.get(be);
        return (be.shuffle ? "1" : "0") + "\u0001" + (program == null ? "" : program.title) + "\u0001"
                + AudioBroadcast.folder() + "\u0001" + String.join("\u0002", tracks);
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    // ---- beacons, repeater, broadcast, receiver, fox, handheld, bearings

    /** The fox's codes by its number, as its panel names them. */
    private static final String[] FOX_CODES = {"MO", "MOE", "MOI", "MOS", "MOH", "MO5"};
    /** Ticks in a minute: the ARDF cycle and the repeater's ID count in them. */
    private static final int MINUTE = 1200;
    /** Players whose HUD S-meter wants the handheld's status while no radio screen is open. */
    private static final Set<UUID> HUD = new HashSet<>();

    /** The actions of the unattended stations' panels, the receiver, the handheld and the bearing map. */
    private static void stationAction(ServerPlayer player, RadioRef ref, String action, String value) {
        try {
            switch (action) {
                case "hud_meter" -> {
                    if (value.equals("on")) HUD.add(player.getUUID());
                    else HUD.remove(player.getUUID());
                    return;
                }
                case "bearing", "bearing_clear", "bearing_del" -> {
                    bearings(player, action, value.strip());
                    return;
                }
                case "seek_up", "seek_down" -> {
                    seek(player, ref, action.equals("seek_up") ? 1 : -1);
                    return;
                }
                default -> {
                }
            }
            RadioBlockEntity be = blockInReach(player, ref);
            if (be == null) return;
            switch (action) {
                case "beacon" -> {
                    be.beacon = value.equals("on");
                    be.nextBeacon = now();
                    be.stepsDue = false;
                    be.stepIndex = -1;
                }
                case "beacon_text" -> be.beaconText = value.strip();
                case "beacon_gap" -> be.beaconGap = Integer.parseInt(value.strip());
                case "beacon_steps" -> {
                    // Watts, in whatever separators were typed; "off" has no numbers and clears.
                    be.powerSteps.clear();
                    for (String w : value.split("[^0-9.]+")) {
                        if (!w.isEmpty()) be.powerSteps.add(Double.parseDouble(w));
                    }
                }
                case "beacon_step_secs" -> be.stepSeconds = Integer.parseInt(value.strip());
                case "prog_add" -> {
                    if (!value.isBlank()) be.program.add(value.strip());
                }
                case "prog_clear" -> {
                    be.program.clear();
                    be.programIndex = 0;
                }
                case "bc_audio" -> {
                    be.audioMode = value.equals("on");
                    // The audio panel that takes the text program's place lists the tracks.
                    if (be.audioMode) ServerPlayNetworking.send(player,
                            new Payloads.StudioInfo(ref.pos(), studioInfo(be)));
                }
                case "fox_number" -> be.foxNumber = Math.clamp(Integer.parseInt(value.strip()), 0, 5);
                case "fox_cycle" -> be.foxArdf = value.equals("ardf");
                default -> {
                }
            }
            be.setChanged();
            if (be.model() == RadioModel.FOX) toViewers(ref, new Payloads.StudioInfo(ref.pos(), beaconText(be)));
        } catch (NumberFormatException e) {
            // A number no panel sends: the setting stays.
        }
    }

    /** The stations that run by themselves, the handhelds' cells and the HUD meters, each tick. */
    private static void stations(MinecraftServer s, long now) {
        for (RadioBlockEntity be : List.copyOf(RADIOS)) {
            if (be.isRemoved() || !(be.getLevel() instanceof ServerLevel level)) continue;
            switch (be.model()) {
                case HF_RIG, VU_RIG -> {
                    if (!be.beacon || be.beaconText.isBlank() || now < be.nextBeacon) continue;
                    be.nextBeacon = now + HamConfig.get().beaconIntervalSeconds * 20L;
                    sendText(be, be.settings(), ownerCall(be), be.beaconText);
                }
                case BEACON -> beacon(be, now);
                case REPEATER -> repeaterId(be, now);
                case BROADCAST -> {
                    if (!be.beacon || be.audioMode || be.program.isEmpty() || now < be.nextBeacon) continue;
                    int i = Math.floorMod(be.programIndex, be.program.size());
                    Transmission tx = transmitFromBlock(be, be.settings(), be.stationName, be.program.get(i), false,
                            null, null);
                    be.programIndex = (i + 1) % be.program.size();
                    be.nextBeacon = tx == null ? now + 20 : tx.end;
                }
                case RECEIVER -> scan(level, be);
                case FOX -> fox(level, be, now);
                default -> {
                }
            }
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            ItemStack stack = handheld(p);
            if (stack == null) continue;
            if (now % 20 == 0) drainHandheld(p, stack, now);
            Set<RadioRef> open = SESSIONS.get(p.getUUID());
            if (now % STATUS_TICKS == 0 && HUD.contains(p.getUUID()) && (open == null || open.isEmpty()))
                status(p, RadioRef.HANDHELD, now);
        }
    }

    /** A text on the block's settings, through the same path as a player's send; null if it cannot go. */
    private static @Nullable Transmission sendText(RadioBlockEntity be, RadioSettings s, String call, String text) {
        return transmitFromBlock(be, s, call, text, false, null,
                s.mode() == Mode.CW ? Morse.encode(text, s.wpm()) : null);
    }

    /** The call an unattended station signs with: its owner's. */
    private static String ownerCall(RadioBlockEntity be) {
        return be.owner() == null ? "" : HamData.get().callsign(be.owner());
    }

    /**
     * The beacon transmitter's cycle: its message, then a carrier of {@code stepSeconds} at each
     * power step in turn, then the pause, and again.
     */
    private static void beacon(RadioBlockEntity be, long now) {
        if (!be.beacon) return;
        RadioModel model = be.model();
        if (be.stepsDue) {
            if (now < be.stepEnd) return;
            be.stepIndex++;
            if (be.stepIndex < be.powerSteps.size()) {
                int watts = Math.clamp(Math.round(be.powerSteps.get(be.stepIndex)), model.minPower,
                        model.maxPower);
                Transmission tx = transmitFromBlock(be, be.settings().withPower(watts), ownerCall(be), "", false,
                        null, new int[] {be.stepSeconds * 1000});
                be.stepEnd = tx == null ? now + be.stepSeconds * 20L : tx.end;
                return;
            }
            be.stepsDue = false;
            be.stepIndex = -1;
            be.nextBeacon = now + be.beaconGap * 20L;
            return;
        }
        if (now < be.nextBeacon || be.beaconText.isBlank()) return;
        Transmission tx = sendText(be, be.settings(), ownerCall(be), be.beaconText);
        long end = tx == null ? now : tx.end;
        if (be.powerSteps.isEmpty()) {
            be.nextBeacon = end + be.beaconGap * 20L;
        } else {
            be.stepsDue = true;
            be.stepIndex = -1;
            be.stepEnd = end;
        }
    }

    /**
     * Whether a repeater set so takes a signal to repeat it: FM on its input, with its CTCSS tone
     * when it has one, and never a repeater's own output.
     */
    private static boolean repeaterTakes(Transmission tx, RadioSettings s) {
        return !tx.fromRepeater && tx.mode == Mode.FM && tx.withinPassband(s.transmitFrequency(), Mode.FM)
                && (s.toneHz() == 0 || tx.tone == s.toneHz());
    }

    /** The repeater sends what it heard on its output, the dial frequency. */
    private static void repeat(RadioBlockEntity be, Transmission tx, long now) {
        if (transmitFromBlock(be, be.settings().withShift(0), tx.callsign, tx.text, true, tx.operator, tx.keying)
                != null) be.lastRepeat = now;
    }

    /** While in use the repeater signs with its call in CW, after an over, every repeaterIdMinutes. */
    private static void repeaterId(RadioBlockEntity be, long now) {
        long every = HamConfig.get().repeaterIdMinutes * (long) MINUTE;
        if (be.lastRepeat == Long.MIN_VALUE || now - be.lastRepeat > every || now <= be.busyUntil + 1
                || be.lastId != Long.MIN_VALUE && now - be.lastId < every) return;
        String call = ownerCall(be);
        if (call.isEmpty()) return;
        RadioSettings s = be.settings().withShift(0);
        if (transmitFromBlock(be, s, call, call, true, null, Morse.encode(call, s.wpm())) != null) be.lastId = now;
    }

    /** A probe of the radio as if set so: the same listener, other settings. */
    private static Rx tuned(Rx r, RadioSettings s) {
        return new Rx(r.key, r.level, r.ref, r.model, s, r.be, r.holder, r.stack);
    }

    /** Whether the radio, set so, hears a station now: above its squelch and readable. */
    private static boolean hears(Rx r, Station station) {
        RadioSettings s = r.settings;
        for (OnAir a : AIR) {
            if (!tunedTo(a.tx, r)) continue;
            Propagation.Link link = link(a.tx, r, station);
            if (link.snr() >= s.mode().minSnr && opensSquelch(link, s)) return true;
        }
        return false;
    }

    /** The band the frequency is in as {low, high, raster}: a broadcast band, else an amateur band. */
    private static long @Nullable [] raster(long hz) {
        BroadcastBand bb = BroadcastBand.of(hz);
        if (bb != null) return new long[] {bb.low, bb.high, bb.raster};
        Band b = Band.of(hz);
        return b == null ? null : new long[] {b.low, b.high, b.step};
    }

    /** Seek: the next channel up or down the band where the radio hears a station. */
    private static void seek(ServerPlayer player, RadioRef ref, int dir) {
        Rx r = ref.handheld() || blockInReach(player, ref) != null ? rx(player, ref) : null;
        if (r == null || !r.settings.on()) return;
        long f = r.settings.frequency();
        long[] band = raster(f);
        if (band == null) return;
        TreeSet<Long> channels = new TreeSet<>();
        for (OnAir a : AIR) {
            long c = Math.round((double) a.tx.frequency / band[2]) * band[2];
            if (c >= band[0] && c <= band[1]) channels.add(c);
        }
        Station station = r.station();
        for (Long c = dir > 0 ? channels.higher(f) : channels.lower(f); c != null;
                c = dir > 0 ? channels.higher(c) : channels.lower(c)) {
            Rx probe = tuned(r, r.settings.withFrequency(c));
            if (hears(probe, station)) {
                retune(probe);
                return;
            }
        }
    }

    /** Scanning: the receiver holds while it hears a station and otherwise steps up its band. */
    private static void scan(ServerLevel level, RadioBlockEntity be) {
        RadioSettings s = GridPower.effective(be);
        if (!be.beacon || !s.on()) return;
        RadioRef ref = new RadioRef(be.getBlockPos(), false);
        Rx r = new Rx(sourceKey(be), level, ref, RadioModel.RECEIVER, s, be, null, null);
        long[] band = raster(s.frequency());
        if (band == null || hears(r, r.station())) return;
        long next = (s.frequency() / band[2] + 1) * band[2];
        if (next > band[1]) next = (band[0] + band[2] - 1) / band[2] * band[2];
        retune(tuned(r, be.settings().withFrequency(next)));
    }

    /** Stores the radio's new frequency and shows it on the screens open on it. */
    private static void retune(Rx r) {
        RadioSettings stored;
        if (r.be != null) {
            r.be.setSettings(r.settings);
            stored = r.be.settings();
        } else {
            stored = r.settings.clamp(RadioModel.HANDHELD);
            r.stack.set(ModItems.RADIO_SETTINGS, stored);
        }
        Payloads.SettingsSync sync = new Payloads.SettingsSync(r.ref, stored);
        if (r.holder != null) ServerPlayNetworking.send(r.holder, sync);
        else toViewers(r.ref, sync);
    }

    /** A fox on its own cell is on the air when on, always or in its minute of five. */
    private static boolean foxOnAir(RadioBlockEntity be, long now) {
        return GridPower.effective(be).on() && (!be.foxArdf || now / MINUTE % 5 == be.foxNumber % 5);
    }

    /** The fox keys its code over and over while on the air, and its cell runs down meanwhile. */
    private static void fox(ServerLevel level, RadioBlockEntity be, long now) {
        // The block is placed unpowered when power is gated; its own cell is what powers it.
        GridPower.refreshState(level, be.getBlockPos());
        if (now % 20 == 0) {
            RadioRef ref = new RadioRef(be.getBlockPos(), false);
            toViewers(ref, new Payloads.StudioInfo(ref.pos(), beaconText(be)));
        }
        if (!foxOnAir(be, now)) return;
        if (ItemBattery.active()) {
            be.foxWh = Math.max(0, be.foxWh - ItemBattery.Pack.FOX.capacityWh / ItemBattery.FOX_TICKS);
            be.setChanged();
        }
        if (now < be.nextBeacon) return;
        RadioSettings s = GridPower.effective(be);
        String code = FOX_CODES[Math.clamp(be.foxNumber, 0, 5)];
        Transmission tx = transmitFromBlock(be, s, code, code, false, null, Morse.encode(code, s.wpm()));
        be.nextBeacon = tx == null ? now + 20 : tx.end;
    }

    /** The handheld's station: the rubber duck, or the HT yagi aimed where the player looks. */
    private static Station handheldStation(ServerPlayer player) {
        long seed = player.getUUID().getLeastSignificantBits();
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(ModItems.HT_YAGI))
                return Station.forHandheld(player.level(), player.getEyePosition(), seed, look(player));
        }
        return Station.forHandheld(player.level(), player.getEyePosition(), seed);
    }

    /** The compass bearing of the player's look: 0 north, 90 east (yaw 0 faces south). */
    private static float look(ServerPlayer player) {
        return ((player.getYRot() + 180) % 360 + 360) % 360;
    }

    /** A second of a powered handheld's draw: receiving, and more while its signal is on the air. */
    private static void drainHandheld(ServerPlayer player, ItemStack stack, long now) {
        RadioSettings s = settings(stack);
        if (!s.on() || !ItemBattery.live(stack)) return;
        String key = sourceKey(player);
        boolean sending = AIR.stream().anyMatch(a -> a.tx.sourceKey.equals(key) && a.tx.end >= now);
        // Transmitting takes twice the power out, as a rig's does from the grid.
        double watts = ItemBattery.HANDHELD_RX_W + (sending ? s.power() / 0.5 : 0);
        if (ItemBattery.drainWatts(stack, watts, 1)) dead(player, stack);
    }

    /** Tells the holder why the handheld stays silent, as the VNA tells of its flat cell. */
    private static void dead(ServerPlayer player, ItemStack stack) {
        player.sendOverlayMessage(Tr.component(ItemBattery.deadMessage(stack)));
    }

    /** Takes a bearing where the player stands and looks, or edits the list, on the handheld. */
    private static void bearings(ServerPlayer player, String action, String value) {
        ItemStack stack = handheld(player);
        if (stack == null) return;
        List<Bearing> list = new ArrayList<>(stack.getOrDefault(ModItems.BEARINGS, List.<Bearing>of()));
        switch (action) {
            case "bearing_clear" -> list.clear();
            case "bearing_del" -> {
                int i = Integer.parseInt(value);
                if (i >= 0 && i < list.size()) list.remove(i);
            }
            default -> {
                RadioSettings s = settings(stack);
                long f = s.frequency();
                Station station = handheldStation(player);
                double rxLoss = station.chain(f, 1).rxLoss() + s.att();
                double signal = Propagation.noise(station, f, s.mode(), rxLoss);
                String key = sourceKey(player);
                // Worked out afresh: the cached links are for where the yagi pointed before.
                for (OnAir a : s.on() && ItemBattery.live(stack) ? AIR : List.<OnAir>of()) {
                    if (a.tx.sourceKey.equals(key) || !passes(a.tx, s, RadioModel.HANDHELD)) continue;
                    signal = Math.max(signal, Propagation.compute(a.tx.station, station, a.tx.frequency,
                            a.tx.radiated, rxLoss, s.mode()).signal());
                }
                BlockPos at = BlockPos.containing(player.position());
                list.add(new Bearing(at.getX(), at.getZ(), look(player), (float) sUnits(signal, f), f,
                        station.antenna == AntennaType.HT_YAGI, player.level().dimension().identifier().toString()));
                while (list.size() > Bearing.MAX) list.removeFirst();
            }
        }
        stack.set(ModItems.BEARINGS, List.copyOf(list));
    }

    // ---- FT8 ---------------------------------------------------------------------

    /** Players with an FT8 screen open, and the radio it shows. */
    private static final Map<UUID, RadioRef> FT8_WATCHERS = new HashMap<>();
    /** The FT8 transmissions of the period under way, from players, robots and DX stations. */
    private static final List<Transmission> FT8_AIR = new ArrayList<>();
    /** What each station keys in the period under way; a station keyed on it hears nothing. */
    private static final Map<RadioBlockEntity, String> FT8_SENDING = new HashMap<>();
    /** Each station's decodes of the last period, which a robot answers in the next. */
    private static final Map<RadioBlockEntity, List<Ft8State.Decode>> FT8_DECODES = new HashMap<>();
    /** A lookup's country and distance, with the DX call it was made for. */
    private static final Map<RadioBlockEntity, String[]> FT8_INFO = new HashMap<>();
    /** The last period started and the last one decoded. */
    private static long ft8Period = Long.MIN_VALUE, ft8Decoded = Long.MIN_VALUE;

    /**
     * The period engine on the wall clock in ms, as the FT8 screen keeps time: the period's
     * transmissions as it starts, its decodes at {@link Ft8#DECODE_MS}.
     */
    static void ft8Tick(MinecraftServer s, long ms) {
        long period = Ft8.period(ms);
        if (period > ft8Period) {
            // The period under way when the engine first ticks began without it: stations wait for the next.
            boolean first = ft8Period == Long.MIN_VALUE;
            ft8Period = period;
            if (!first) ft8Start(period);
        }
        if (period == ft8Period && ft8Decoded < period && ms - period * Ft8.PERIOD_MS >= Ft8.DECODE_MS) {
            ft8Decoded = period;
            ft8Decode(s, period);
        }
    }

    private static void ft8Reset() {
        FT8_WATCHERS.clear();
        FT8_AIR.clear();
        FT8_SENDING.clear();
        FT8_DECODES.clear();
        FT8_INFO.clear();
        ft8Period = ft8Decoded = Long.MIN_VALUE;
    }

    private static void ft8Start(long period) {
        FT8_SENDING.clear();
        FT8_AIR.clear();
        FT8_INFO.keySet().retainAll(RADIOS);
        DxManager.ft8Period(period);
        for (RadioBlockEntity be : List.copyOf(RADIOS)) {
            if (!ft8Station(be)) continue;
            Ft8State ft8 = be.ft8;
            boolean changed = be.model() == RadioModel.FT8_BOT && ft8.robotStep(
                    FT8_DECODES.getOrDefault(be, List.of()), ft8Call(be), ft8Grid(be), period, robotEven(be));
            String msg = ft8.tune ? "" : ft8.due(period);
            if (msg != null) changed |= ft8Send(be, period, msg);
            if (changed) {
                be.setChanged();
                ft8State(be);
            }
        }
        for (OnAir a : AIR) {
            if (a.tx.ft8Period == period) FT8_AIR.add(a.tx);
        }
    }

    /** Keys the station at dial + its Tx offset; an empty message is the tune carrier. */
    private static boolean ft8Send(RadioBlockEntity be, long period, String msg) {
        Ft8State ft8 = be.ft8;
        RadioSettings s = GridPower.effective(be);
        // A robot works for no one; a rig's QSOs go to the player who opened its screen.
        UUID op = be.model() == RadioModel.FT8_BOT ? null : ft8.operator;
        Transmission tx = transmitFromBlock(be, s.withFrequency(s.frequency() + ft8.txHz), ft8Call(be), msg, false,
                op, null);
        if (tx == null) return false;
        tx.ft8Period = period;
        FT8_SENDING.put(be, msg.isEmpty() ? "TUNE" : msg);
        if (msg.isEmpty()) return true;
        String[] qso = ft8.sent(period, msg);
        if (qso != null && op != null) ft8Log(op, qso[0], tx.frequency, qso[1], qso[2]);
        ft8Lines(be, List.of(Ft8State.line(period * Ft8.PERIOD_MS, 0, 0, ft8.txHz, 'T', msg)));
        return true;
    }

    private static void ft8Log(UUID op, String call, long hz, String sent, String received) {
        String country = DxManager.countryOf(call);
        HamData.get().logQso(op, new HamData.Qso(now(), call, country == null ? "Minecraft" : country, hz, "FT8",
                sent, received));
    }

    private static void ft8Decode(MinecraftServer s, long period) {
        FT8_DECODES.clear();
        for (Rx r : receivers(s)) {
            RadioBlockEntity be = r.be;
            if (be == null || !ft8Station(be) || !be.ft8.monitor || FT8_SENDING.containsKey(be)) continue;
            Station station = r.station();
            List<Ft8State.Decode> decodes = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            for (Transmission tx : FT8_AIR) {
                long hz = tx.frequency - r.settings.frequency();
                if (tx.text.isEmpty() || tx.sourceKey.equals(r.key) || !passes(tx, r.settings, r.model)
                        || hz < Ft8.AUDIO_LOW || hz > Ft8.AUDIO_HIGH) continue;
                int snr = Ft8.wsjtSnr(link(tx, r, station).snr());
                if (snr < Ft8.THRESHOLD_DB) continue;
                // Each station's clock is a little off, and always by the same.
                float dt = (Math.floorMod(tx.sourceKey.hashCode(), 11) - 3) / 10f;
                decodes.add(new Ft8State.Decode(period, snr, dt, (int) hz, tx.text));
                lines.add(Ft8State.line(period * Ft8.PERIOD_MS, snr, dt, (int) hz, 'R', tx.text));
            }
            FT8_DECODES.put(be, decodes);
            if (!lines.isEmpty()) ft8Lines(be, lines);
            if (be.model() != RadioModel.FT8_BOT && be.ft8.autoSequence(decodes, ft8Call(be), ft8Grid(be))) {
                be.setChanged();
                ft8State(be);
            }
        }
        List<Transmission> sent = new ArrayList<>();
        for (Transmission tx : FT8_AIR) {
            if (!tx.station.virtual) sent.add(tx);
        }
        DxManager.ft8Decode(period, sent);
    }

    /** The models with the WSJT-X screen: the rigs and the FT8 robot. */
    private static boolean ft8Model(RadioModel m) {
        return m == RadioModel.HF_RIG || m == RadioModel.VU_RIG || m == RadioModel.FT8_BOT;
    }

    /** A loaded, powered rig or robot in DIGI. */
    private static boolean ft8Station(RadioBlockEntity be) {
        if (!ft8Model(be.model()) || be.isRemoved()) return false;
        RadioSettings s = GridPower.effective(be);
        return s.on() && s.mode() == Mode.DIGI;
    }

    private static String ft8Call(RadioBlockEntity be) {
        if (be.model() == RadioModel.FT8_BOT) return be.botCall.strip().toUpperCase(Locale.ROOT);
        return be.ft8.operator == null ? "" : HamData.get().callsign(be.ft8.operator);
    }

    private static String ft8Grid(RadioBlockEntity be) {
        return Ft8.grid(be.getBlockPos().getX() + 0.5, be.getBlockPos().getZ() + 0.5);
    }

    /** The robot's own periods: nothing stores them, so they follow from where it stands. */
    private static boolean robotEven(RadioBlockEntity be) {
        return Math.floorMod(be.getBlockPos().getX() + be.getBlockPos().getZ(), 2) == 0;
    }

    /** The screen's header: the state and what the screen reads besides. */
    private static String ft8Header(RadioBlockEntity be) {
        RadioSettings s = GridPower.effective(be);
        Band band = Band.of(s.frequency());
        String[] info = FT8_INFO.get(be);
        Map<String, Object> more = new LinkedHashMap<>();
        more.put("ms", System.currentTimeMillis());
        more.put("sending", FT8_SENDING.getOrDefault(be, ""));
        more.put("robot", be.model() == RadioModel.FT8_BOT);
        more.put("band", band == null ? "" : band.label);
        more.put("rig", be.model().name());
        more.put("call", ft8Call(be));
        more.put("mygrid", ft8Grid(be));
        more.put("dxinfo", info != null && info[0].equals(be.ft8.dxCall) ? info[1] : "");
        // A robot in a QSO sends in the periods the other station leaves free, not always its own.
        more.put("peven", be.ft8.dxCall.isEmpty() ? robotEven(be) : be.ft8.txEven);
        more.put("on", s.on());
        more.put("mode", s.mode().label);
        more.put("dial", s.frequency());
        StringBuilder b = new StringBuilder(be.ft8.serialize());
        more.forEach((k, v) -> b.append('\u0001').append(k).append('=').append(v));
        return b.toString();
    }

    private static void ft8ToWatchers(RadioBlockEntity be, String kind, String data) {
        RadioRef ref = new RadioRef(be.getBlockPos(), false);
        for (var e : FT8_WATCHERS.entrySet()) {
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(e.getKey());
            if (p != null && e.getValue().equals(ref) && p.level() == be.getLevel())
                ServerPlayNetworking.send(p, new Payloads.Ft8Data(be.getBlockPos(), kind, data));
        }
    }

    private static void ft8State(RadioBlockEntity be) {
        ft8ToWatchers(be, "state", ft8Header(be));
    }

    /** Adds the lines to the station's activity and to its screens. */
    private static void ft8Lines(RadioBlockEntity be, List<String> lines) {
        for (String l : lines) be.ft8.addActivity(l);
        ft8ToWatchers(be, "lines", String.join("\n", lines));
    }

    /** ft8_open, ft8_watch, reopen and the screen's ft8 commands. */
    private static void ft8Action(ServerPlayer player, RadioRef ref, String action, String value) {
        RadioBlockEntity be = blockInReach(player, ref);
        if (be == null) return;
        if (action.equals("reopen")) {
            FT8_WATCHERS.remove(player.getUUID(), ref);
            openRadio(player, be);
            return;
        }
        if (!ft8Model(be.model())) return;
        switch (action) {
            case "ft8_open" -> {
                if (be.settings().mode() != Mode.DIGI) return;
                be.ft8.operator = player.getUUID();
                be.setChanged();
                FT8_WATCHERS.put(player.getUUID(), ref);
                ServerPlayNetworking.send(player, new Payloads.Ft8Data(be.getBlockPos(), "open",
                        ft8Header(be) + "\u0002" + String.join("\n", be.ft8.activity)));
            }
            // The screen's status and settings come as a radio screen's do.
            case "ft8_watch" -> {
                FT8_WATCHERS.put(player.getUUID(), ref);
                SESSIONS.computeIfAbsent(player.getUUID(), k -> new LinkedHashSet<>()).add(ref);
            }
            default -> ft8Command(player, be, value);
        }
    }

    private static void ft8Command(ServerPlayer player, RadioBlockEntity be, String value) {
        int sp = value.indexOf(' ');
        String cmd = sp < 0 ? value : value.substring(0, sp);
        String arg = sp < 0 ? "" : value.substring(sp + 1).strip();
        boolean on = arg.equals("1");
        Ft8State f = be.ft8;
        String me = ft8Call(be), grid = ft8Grid(be);
        try {
            switch (cmd) {
                case "log" -> {
                    if (f.dxCall.isEmpty()) return;
                    ft8Log(player.getUUID(), f.dxCall, be.settings().frequency() + f.txHz, Ft8.report(f.rpt),
                            f.rcvd == Integer.MIN_VALUE ? "" : Ft8.report(f.rcvd));
                    if (!f.logged) f.qsos++;
                    f.logged = true;
                }
                case "monitor" -> f.monitor = on;
                case "erase" -> f.activity.clear();
                // A robot's Enable button is its Auto CQ.
                case "enable" -> {
                    if (be.model() == RadioModel.FT8_BOT) f.robotCq = on;
                    else f.txEnabled = on;
                }
                case "halt" -> f.txEnabled = f.tune = false;
                case "tune" -> f.tune = on;
                case "bans" -> f.robotAnswer = on;
                case "dxcall" -> f.dxCall = cut(arg.toUpperCase(Locale.ROOT), 11);
                case "dxgrid" -> f.dxGrid = cut(arg.toUpperCase(Locale.ROOT), 6);
                case "lookup" -> {
                    String country = DxManager.countryOf(f.dxCall), g = DxManager.gridOf(f.dxCall);
                    if (g != null) f.dxGrid = g;
                    double[] ad = Ft8.azDist(grid, f.dxGrid);
                    String info = country == null ? "" : ad == null ? country
                            : String.format(Locale.ROOT, "%s, %d km", country, Math.round(ad[1]));
                    FT8_INFO.put(be, new String[] {f.dxCall, info});
                }
                case "txhz" -> f.txHz = audioHz(arg);
                case "rxhz" -> f.rxHz = audioHz(arg);
                case "both" -> f.txHz = f.rxHz = audioHz(arg);
                case "gen" -> f.generate(me, grid);
                case "msg" -> {
                    String[] p = arg.split(" ", 2);
                    f.tx[Integer.parseInt(p[0]) - 1] = p.length > 1 ? Ft8.normalize(p[1]) : "";
                }
                case "now" -> {
                    f.next = message(arg);
                    f.txEnabled = true;
                }
                case "next" -> f.next = message(arg);
                case "band" -> {
                    Band band = null;
                    for (Band b : be.model().bands) if (b.label.equals(arg)) band = b;
                    if (band == null) return;
                    be.setSettings(be.settings().withFrequency(DxManager.ft8(band)).withMode(Mode.DIGI));
                    RadioRef ref = new RadioRef(be.getBlockPos(), false);
                    toViewers(ref, new Payloads.SettingsSync(ref, be.settings()));
                    ft8Lines(be, List.of(Ft8State.line(Ft8.period(System.currentTimeMillis()) * Ft8.PERIOD_MS, 0, 0,
                            0, 'B', band.label)));
                }
                case "pick" -> {
                    String[] p = arg.split(" ", 5);
                    f.pick(new Ft8State.Decode(Long.parseLong(p[0]), Integer.parseInt(p[1]), Float.parseFloat(p[2]),
                            Integer.parseInt(p[3]), p[4]), me, grid);
                }
                case "even" -> f.txEven = on;
                case "hold" -> f.holdTx = on;
                // The report is sent in Tx2 and Tx3, which follow it; wsjtSnr gives no more than 30 dB either way.
                case "rpt" -> {
                    f.rpt = Math.clamp(Integer.parseInt(arg), -30, 30);
                    if (!f.dxCall.isEmpty()) f.generate(me, grid);
                }
                case "autoseq" -> f.autoSeq = on;
                case "call1st" -> f.call1st = on;
                default -> {
                    return;
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return;
        }
        be.setChanged();
        ft8State(be);
    }

    /** The robot's Auto CQ and Answer CQ from the radio screen. */
    private static void ft8Robot(RadioBlockEntity be, String action, String value) {
        if (action.equals("bot_cq")) be.ft8.robotCq = value.equals("on");
        else be.ft8.robotAnswer = value.equals("on");
        be.setChanged();
        ft8State(be);
    }

    /** An audio offset in the window the decoder searches. */
    private static int audioHz(String arg) {
        return Math.clamp(Integer.parseInt(arg), Ft8.AUDIO_LOW, Ft8.AUDIO_HIGH);
    }

    private static int message(String arg) {
        int n = Integer.parseInt(arg);
        if (n < 1 || n > 6) throw new NumberFormatException(arg);
        return n;
    }

    // ---- audio program and voice -------------------------------------------------

    /** Ticks a voice carrier stays up past its last frame: frames come in bursts, a client tick apart. */
    private static final int VOICE_HANG = 10;
    /** Ticks between fresh carriers of an audio program, so that each listener's link follows him. */
    private static final int PROGRAM_CARRIER_TICKS = 20;
    private static final int VOICE_RATE = 8000;

    /** Voice key-downs in progress, by talker. */
    private static final Map<UUID, Speech> SPEECH = new HashMap<>();
    /** Audio programs on the air, by station. */
    private static final Map<RadioBlockEntity, Speech> PROGRAMS = new HashMap<>();
    /** Carriers whose sound goes out as VoiceDown frames rather than as a RadioAudio. */
    private static final Set<Transmission> STREAMED = new HashSet<>();
    /** The client keys its playback lines by stream id alone: sessions and streams share one counter. */
    private static long nextVoiceId;

    /** A key-down of voice or a program on the air: its carrier, a stream per listening speaker, who heard it. */
    private static final class Speech {
        final long session = nextVoiceId++;
        final Map<String, Long> streams = new HashMap<>();
        final Set<UUID> heard = new HashSet<>();
        /** Voice only: the repeaters sending it on, each under its own session. */
        final Map<RadioBlockEntity, Speech> relays = new HashMap<>();
        @Nullable Transmission tx;
        /** Programs only: the file on the air and its title. */
        int track = -1;
        String title = "";
    }

    /** A frame of the player's microphone: on the air from his radio while it can carry voice. */
    public static void handleVoice(ServerPlayer player, Payloads.VoiceUp msg) {
        if (msg.end() || !canSpeak(player, msg.ref())) {
            endSpeech(player.getUUID());
            return;
        }
        Speech sp = SPEECH.computeIfAbsent(player.getUUID(), k -> new Speech());
        long now = now();
        // After a pause longer than the hang the carrier has dropped; the session goes on under a new one.
        if (sp.tx == null || sp.tx.end < now) {
            sp.tx = transmit(player, msg.ref(), "", null);
            if (sp.tx == null) return;
            STREAMED.add(sp.tx);
        }
        sp.tx.end = now + VOICE_HANG;
        if (server != null) deliver(sp, receivers(server), msg.data(), VOICE_RATE);
    }

    /** Whether the radio is on, powered, in a phone mode and allowed to transmit where it is set. */
    private static boolean canSpeak(ServerPlayer player, RadioRef ref) {
        Rx r = ref.handheld() || blockInReach(player, ref) != null ? rx(player, ref) : null;
        if (r == null || !r.settings.on() || r.stack != null && !ItemBattery.live(r.stack)) return false;
        Mode m = r.settings.mode();
        return (m == Mode.FM || m == Mode.AM || m.isSideband()) && r.model.canTransmit(r.settings.transmitFrequency(), m);
    }

    private static void endSpeech(UUID talker) {
        Speech sp = SPEECH.remove(talker);
        if (sp != null) end(sp);
    }

    /** Key-up: the carrier drops and everyone who heard the session, or a relay of it, is told it is over. */
    private static void end(Speech sp) {
        sp.relays.values().forEach(RadioNetwork::end);
        if (sp.tx != null) sp.tx.end = now();
        for (UUID id : sp.heard) {
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
            if (p != null) ServerPlayNetworking.send(p, new Payloads.VoiceDown(sp.session, 0, 0, 0, 0, (byte) 0,
                    0, 0, false, VOICE_RATE, 0, 0, new byte[0], true));
        }
    }

    /** Each on-air studio and audio-mode broadcast transmitter sends the chunks its deck has due. */
    private static void programs(long now, List<Rx> receivers) {
        STREAMED.removeIf(t -> t.end < now);
        Set<RadioBlockEntity> stations = new HashSet<>(RADIOS);
        stations.addAll(PROGRAMS.keySet());
        for (RadioBlockEntity be : stations) {
            boolean audio = be.model() == RadioModel.STUDIO || be.model() == RadioModel.BROADCAST && be.audioMode;
            boolean onAir = audio && be.beacon && RADIOS.contains(be) && !be.isRemoved() && GridPower.effective(be).on();
            Speech sp = PROGRAMS.get(be);
            if (!onAir) {
                if (sp == null) continue;
                PROGRAMS.remove(be);
                AudioBroadcast.stop(be);
                if (sp.tx != null) sp.tx.end = now;
                tellStudio(be);
                continue;
            }
            if (sp == null) PROGRAMS.put(be, sp = new Speech());
            if (sp.tx == null || now - sp.tx.start >= PROGRAM_CARRIER_TICKS) {
                if (sp.tx != null) sp.tx.end = now;
                sp.tx = transmitFromBlock(be, be.settings(), be.stationName, "", false, null, null);
                if (sp.tx != null) STREAMED.add(sp.tx);
            }
            for (AudioBroadcast.Chunk c : AudioBroadcast.due(be)) {
                if (c.track() != sp.track) {
                    sp.track = c.track();
                    sp.title = c.title();
                    tellStudio(be);
                }
                if (sp.tx != null) deliver(sp, receivers, c.data(), AudioBroadcast.RATE);
            }
        }
    }

    /** A frame to the players near every receiver that hears the carrier, in a stream per speaker. */
    private static void deliver(Speech sp, List<Rx> receivers, byte[] data, int rate) {
        HamConfig cfg = HamConfig.get();
        for (Rx r : receivers) {
            Propagation.Link link = heard(sp.tx, r);
            if (link == null) continue;
            if (r.model == RadioModel.REPEATER && r.be != null && link.snr() >= r.settings.mode().minSnr)
                relay(sp, r.be, receivers, data, rate);
            Mode m = r.settings.mode();
            float quality = (float) Math.clamp((link.snr() - m.minSnr) / (m.fullSnr - m.minSnr), 0.0, 1.0);
            long stream = sp.streams.computeIfAbsent(r.key, k -> nextVoiceId++);
            double range = r.holder != null ? cfg.handheldSpeakerRange : cfg.speakerRange;
            Vec3 at = r.speaker();
            for (ServerPlayer p : r.level.players()) {
                if (p.distanceToSqr(at) > range * range) continue;
                sp.heard.add(p.getUUID());
                ServerPlayNetworking.send(p, new Payloads.VoiceDown(sp.session, stream, at.x, at.y, at.z,
                        (byte) m.ordinal(), (float) link.snr(), quality, p == r.holder, rate, qrn(link, r),
                        r.settings.gain(), data, false));
            }
        }
    }

    /** Voice a repeater takes goes out again on its output, as a carrier that is never repeated. */
    private static void relay(Speech sp, RadioBlockEntity rep, List<Rx> receivers, byte[] data, int rate) {
        Speech out = sp.relays.computeIfAbsent(rep, k -> new Speech());
        long now = now();
        if (out.tx == null || out.tx.end < now) {
            out.tx = transmitFromBlock(rep, rep.settings().withShift(0), sp.tx.callsign, "", true, sp.tx.operator,
                    null);
            if (out.tx == null) return;
            STREAMED.add(out.tx);
            rep.lastRepeat = now;
        }
        out.tx.end = now + VOICE_HANG;
        // The channel stays busy while the over goes on, so that the ID waits for its end.
        rep.busyUntil = Math.max(rep.busyUntil, out.tx.end);
        deliver(out, receivers, data, rate);
    }

    /** The link by which the receiver hears the carrier through its squelch, or null. */
    private static Propagation.@Nullable Link heard(Transmission tx, Rx r) {
        if (!tunedTo(tx, r)) return null;
        Propagation.Link link = tx.links.get(r.key);
        if (link == null) link = link(tx, r, r.station());
        return !opensSquelch(link, r.settings) || link.snr() < r.settings.mode().minSnr - 4 ? null : link;
    }

    /** Static crashes a second: one for every 3 dB the band's outside noise lifts the receiver's own floor. */
    private static float qrn(Propagation.Link link, Rx r) {
        double floor = -174 + 10 * Math.log10(r.settings.mode().bandwidth) + r.model.noiseFigure;
        return (float) Math.max(0, (link.noise() - floor) / 3);
    }

    /** The studio console: an edit of the program, then the deck re-reads it and the open screens are told. */
    private static void studio(ServerPlayer player, RadioRef ref, String action, String value) {
        RadioBlockEntity be = blockInReach(player, ref);
        if (be == null) return;
        switch (action) {
            case "studio_shuffle" -> be.shuffle = value.equals("on");
            case "studio_skip" -> AudioBroadcast.skip(be);
            case "studio_toggle" -> {
                if (!be.disabledTracks.remove(value)) be.disabledTracks.add(value);
            }
            case "studio_up", "studio_down" -> {
                List<String> order = new ArrayList<>(AudioBroadcast.playlist(be));
                int i = order.indexOf(value), j = i + (action.equals("studio_up") ? -1 : 1);
                if (i < 0 || j < 0 || j >= order.size()) return;
                order.set(i, order.get(j));
                order.set(j, value);
                // A broadcast transmitter keeps its text program in the same list: those entries stay.
                be.program.removeIf(order::contains);
                be.program.addAll(0, order);
            }
            case "studio_folder_on" -> be.disabledTracks.removeIf(t -> AudioBroadcast.inFolder(t, value));
            case "studio_folder_off" -> {
                for (String t : AudioBroadcast.files()) {
                    if (AudioBroadcast.inFolder(t, value) && !be.disabledTracks.contains(t)) be.disabledTracks.add(t);
                }
            }
            // A blank name keeps the old one, as the screen shows it.
            case "station_name" -> {
                if (!value.isBlank()) be.stationName = value.strip();
            }
            // studio_rescan: the folder is read again below.
            default -> {
            }
        }
        be.setChanged();
        AudioBroadcast.configure(be);
        tellStudio(be);
    }

    /** The studio's state to every screen open on it. */
    private static void tellStudio(RadioBlockEntity be) {
        toViewers(new RadioRef(be.getBlockPos(), false), new Payloads.StudioInfo(be.getBlockPos(), studioInfo(be)));
    }
}
