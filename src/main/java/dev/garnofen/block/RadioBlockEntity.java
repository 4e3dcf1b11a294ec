/*
 * Holds a radio block's saved state: model-specific RadioSettings, an owner, a bounded message
 * log, beacon and broadcast fields, power steps, chat-bot identity, FT8 state and the Fox battery.
 * Settings start from presets chosen by the block's RadioModel and are clamped to that model by
 * setSettings and on load. Configuration fields round-trip through saveAdditional and
 * loadAdditional with fallbacks equal to their initializers, while timing and session fields live
 * only in memory. Fox charge also travels through the item's BATTERY_WH component via the
 * implicit-component hooks.
 */
package dev.garnofen.block;

import com.mojang.serialization.Codec;

import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.Ft8State;
import dev.garnofen.radio.LogLine;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class RadioBlockEntity extends BlockEntity {

    /**
     * This is the maximum number of log lines kept; addLog drops the oldest lines beyond it.
     */
    public static final int LOG_SIZE = 60;

    private RadioSettings settings;
    private @Nullable UUID owner;

    private final List<LogLine> log = new ArrayList<>();

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.RADIO_BE, pos, state);
        // Settings are derived from the block state given here, before any saved data is read;
        // loadAdditional falls back to them when the save has no settings.
        this.settings = defaults(state);
    }

    private static RadioSettings defaults(BlockState state) {
        // If the state belongs to some other block, the HF_RIG presets are used.
        RadioModel model = state.getBlock() instanceof RadioBlock rb ? rb.model
                : RadioModel.HF_RIG;
        RadioSettings s = RadioSettings.defaults(model);
        if (model == RadioModel.BEACON)
            s = RadioSettings.defaults(model);
        // The CW bot, the FT8 bot and the repeater replace the model defaults with fixed presets
        // that carry their own frequency, Mode and further RadioSettings arguments; any other
        // model keeps RadioSettings.defaults(model).
        if (model == RadioModel.CW_BOT)
            s = new RadioSettings(14_045_000L, Mode.CW, 100, 0, 0, -1, true, 18,
                    true, 7);
        if (model == RadioModel.FT8_BOT)
            s = new RadioSettings(14_074_000L, Mode.DIGI, 50, 0, 0, -1, true, 20,
                    true, 7);
        if (model == RadioModel.REPEATER)
            s = new RadioSettings(145_700_000L, Mode.FM, 25, 1, -1, 12, true, 20,
                    true, 7);
        return s;
    }

    public RadioSettings settings() { return settings; }

    public void setSettings(RadioSettings s) {
        // Callers may pass out-of-range values, because what this setter stores has been passed
        // through RadioSettings.clamp for the current model.
        this.settings = s.clamp(model());
        setChanged();
    }

    public @Nullable UUID owner() { return owner; }

    public void setOwner(UUID u) { this.owner = u; setChanged(); }

    public List<LogLine> log() { return log; }

    public void addLog(LogLine line) {
        log.add(line);
        while (log.size() > LOG_SIZE) log.removeFirst();
        setChanged();
    }

    public RadioModel model() {
        // The model is read from the current block state on every call rather than cached, with
        // the same HF_RIG fallback as defaults.
        return getBlockState().getBlock() instanceof RadioBlock rb ? rb.model
                : RadioModel.HF_RIG;
    }

    public boolean beacon;
    public String beaconText = "";
    /**
     * saveAdditional does not write nextBeacon, lastRepeat, lastId, busyUntil, stepIndex, stepEnd,
     * stepsDue, programIndex, botState, botPartner, botLastText or botNextCq, so they return to
     * these initial values after a reload.
     */
    public long nextBeacon;
    public long lastRepeat = Long.MIN_VALUE;
    public long lastId = Long.MIN_VALUE;
    public long busyUntil = Long.MIN_VALUE;
    public String stationCall = "";
    public int beaconSeconds;
    public int beaconGap = 2;
    public final List<Double> powerSteps = new ArrayList<>();
    public int stepSeconds = 1;
    /**
     * stepIndex starts at -1, which is before the first entry of powerSteps.
     */
    public int stepIndex = -1;
    public long stepEnd;
    public boolean stepsDue;
    public String stationName = "RADIO MINECRAFT";
    public final List<String> program = new ArrayList<>();
    public int programIndex;
    public final List<String> disabledTracks = new ArrayList<>();
    public boolean shuffle = true;
    public boolean audioMode;

    public String botCall = "";
    public String botName = "ROBBY";
    public String botQth = "REDSTONE CITY";
    public boolean botAutoCq = true;
    public boolean botAnswerCq = true;
    public int botCqSeconds = 90;

    public int botState;
    public String botPartner = "";
    public String botLastText = "";
    /**
     * Half of Long.MIN_VALUE lets a difference such as now minus botLastSent stay within long
     * range for any non-negative tick below 2^62; with Long.MIN_VALUE itself, any tick of 0 or
     * more would overflow.
     */
    public long botLastSent = Long.MIN_VALUE >> 1; // session memory, never saved
    public long botNextCq;

    public final Ft8State ft8 = new Ft8State();

    /**
     * The charge is in the units of Pack.FOX.capacityWh; the pack starts full and
     * applyImplicitComponents overwrites it from the item.
     */
    public double foxWh = ItemBattery.Pack.FOX.capacityWh;
    public int foxNumber = 1;
    public boolean foxArdf;

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("settings", RadioSettings.CODEC, settings);
        // The owner is written only when set; a missing key is read back as null.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        // Each live list is stored as a List.copyOf snapshot, an immutable copy taken at save
        // time.
        output.store("log", LogLine.CODEC.listOf(), List.copyOf(log));
        output.putBoolean("beacon", beacon);
        output.putString("beaconText", beaconText);
        output.putString("stationCall", stationCall);
        output.putInt("beaconSeconds", beaconSeconds);
        output.putInt("beaconGap", beaconGap);
        output.store("powerSteps", Codec.DOUBLE.listOf(), List.copyOf(powerSteps));
        output.putInt("stepSeconds", stepSeconds);
        output.putString("stationName", stationName);
        output.store("program", Codec.STRING.listOf(), List.copyOf(program));
        output.store("disabledTracks", Codec.STRING.listOf(), List.copyOf(disabledTracks));
        output.putBoolean("shuffle", shuffle);
        output.putBoolean("audioMode", audioMode);
        output.putString("botCall", botCall);
        output.putString("botName", botName);
        output.putString("botQth", botQth);
        output.putBoolean("botAutoCq", botAutoCq);
        output.putBoolean("botAnswerCq", botAnswerCq);
        output.putInt("botCqSeconds", botCqSeconds);
        output.putDouble("foxWh", foxWh);
        output.putInt("foxNumber", foxNumber);
        output.putBoolean("foxArdf", foxArdf);
        // FT8 state is flattened to one string by Ft8State.serialize and rebuilt by Ft8State.load.
        output.putString("ft8", ft8.serialize());
    }

    /** Takes the Fox battery charge from the item; without one the pack starts full. */
    @Override
    protected void applyImplicitComponents(DataComponentGetter c) {
        super.applyImplicitComponents(c);
        Float wh = c.get(ModItems.BATTERY_WH);
        double cap = ItemBattery.Pack.FOX.capacityWh;
        // A stack whose BATTERY_WH is below 0 places a Fox at 0, and one above capacity places it
        // at capacity.
        foxWh = wh == null ? cap : Math.clamp(wh, 0f, cap);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder b) {
        super.collectImplicitComponents(b);
        // Only Fox blocks put the charge onto item components, using the same BATTERY_WH key that
        // applyImplicitComponents and RadioBlock.getDrops use.
        if (model() == RadioModel.FOX) b.set(ModItems.BATTERY_WH, (float) foxWh);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing or unreadable settings entry keeps the constructor's model presets; either way
        // the result is clamped to the model.
        settings = input.read("settings", RadioSettings.CODEC)
                .orElse(settings)
                .clamp(model());
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        // Each list is cleared before it is refilled, so a repeated load replaces entries rather
        // than appending to them.
        log.clear();
        log.addAll(input.read("log", LogLine.CODEC.listOf()).orElse(List.of()));
        // Every fallback from here on matches the field's initializer, so a save without a key
        // yields the same value as a new entity.
        beacon = input.getBooleanOr("beacon", false);
        beaconText = input.getStringOr("beaconText", "");
        stationCall = input.getStringOr("stationCall", "");
        beaconSeconds = input.getIntOr("beaconSeconds", 0);
        beaconGap = input.getIntOr("beaconGap", 2);
        powerSteps.clear();
        powerSteps.addAll(input.read("powerSteps", Codec.DOUBLE.listOf()).orElse(List.of()));
        stepSeconds = input.getIntOr("stepSeconds", 1);
        stationName = input.getStringOr("stationName", "RADIO MINECRAFT");
        program.clear();
        program.addAll(input.read("program", Codec.STRING.listOf()).orElse(List.of()));
        disabledTracks.clear();
        disabledTracks.addAll(input.read("disabledTracks", Codec.STRING.listOf()).orElse(List.of()));
        shuffle = input.getBooleanOr("shuffle", true);
        audioMode = input.getBooleanOr("audioMode", false);
        botCall = input.getStringOr("botCall", "");
        botName = input.getStringOr("botName", "ROBBY");
        botQth = input.getStringOr("botQth", "REDSTONE CITY");
        botAutoCq = input.getBooleanOr("botAutoCq", true);
        botAnswerCq = input.getBooleanOr("botAnswerCq", true);
        botCqSeconds = input.getIntOr("botCqSeconds", 90);
        foxWh = input.getDoubleOr("foxWh", ItemBattery.Pack.FOX.capacityWh);
        // foxNumber is clamped into 0..5 on load: a saved 9 becomes 5 and a saved -2 becomes 0.
        foxNumber = Math.clamp(input.getIntOr("foxNumber", 1), 0, 5);
        foxArdf = input.getBooleanOr("foxArdf", false);
        // When the ft8 key is absent, an empty string is passed to Ft8State.load.
        ft8.load(input.getStringOr("ft8", ""));
    }

    static Codec<UUID> uuidCodec() { return UUIDUtil.CODEC; }
}
