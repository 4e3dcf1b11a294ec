package dev.garnofen.power;

import dev.garnofen.block.AmplifierBlock;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlock;
import dev.garnofen.block.TunerBlock;
import dev.garnofen.config.HamConfig;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bridge between Grid Works and the radio blocks.
 *
 * Everything in here exists whether or not Grid Works is present.  When power
 * gating is not enabled, every block counts as powered.
 */
public final class GridPower {

    /**
     * Checked once, when the class loads.
     */
    public static final boolean GRIDWORKS = FabricLoader.getInstance().isModLoaded("gridworks");

    /** Once supply stops being reported for this long, the block has lost power. */
    private static final long STALE_TICKS = 30;
    /** How long a block still counts as keyed after the last key-down. */
    private static final long KEY_TICKS = 40;

    /** Low point of a 12 V battery. */
    public static final double MIN_DC_VOLTS = 11.7;

    /**
     * @param volts terminal voltage for a DC load, -1 when the reading has none.
     * @param tick  game time of the reading.
     */
    private record Supply(double fraction, double volts, long tick) {
        /** True when this reading is a real voltage and it is too low to run anything. */
        boolean lowVoltage() {
            // A volts of -1 marks a reading with no voltage, so non-DC readings are never low.
            return volts >= 0 && volts < MIN_DC_VOLTS;
        }
    }

    /** Level -> packed block position -> last reading. */
    private static final Map<Level, Map<Long, Supply>> SUPPLY = new WeakHashMap<>();
    /** Level -> packed block position -> game time until which it counts as keyed. */
    private static final Map<Level, Map<Long, Long>> KEYED = new WeakHashMap<>();

    private GridPower() {}

    /** Power gating is in force only when Grid Works is loaded and the server wants it. */
    public static boolean enabled() {
        // The config is read on every call rather than cached here.
        return GRIDWORKS && HamConfig.get().requireGridPower;
    }

    // ---------------------------------------------------------------------
    // Supply, as reported by Grid Works
    // ---------------------------------------------------------------------

    public static void supplied(Level level, BlockPos pos, double fraction, double volts, long tick) {
        Map<Long, Supply> map = SUPPLY.computeIfAbsent(level, k -> new HashMap<>());
        Supply now = new Supply(fraction, volts, tick);
        // A reading from an earlier tick is always replaced, whatever its strength.
        Supply had = map.get(pos.asLong());
        // Several reports in one tick: keep the stronger reading.
        if (had == null || had.tick != tick || score(had) < score(now)) {
            map.put(pos.asLong(), now);
        }
    }

    /**
     * How strong a reading is.  A cell too flat to run anything is the
     * weakest possible supply, whatever its fraction.
     */
    private static double score(Supply s) {
        // For example, fraction 1.0 at 11.5 V scores 0, so a 0.95 reading at 12.6 V in the same
        // tick replaces it.
        return s.lowVoltage() ? 0 : s.fraction;
    }

    /** Terminal voltage at this block, or -1 when it has none or the reading is stale. */
    public static double volts(Level level, BlockPos pos) {
        Supply s = SUPPLY.getOrDefault(level, Map.of()).get(pos.asLong());
        // A reading goes stale 31 ticks on: taken at tick 100, it still counts at 130 and reads -1
        // at 131.
        return s == null || level.getGameTime() - s.tick > STALE_TICKS ? -1 : s.volts;
    }

    /** Is this block getting enough supply to run this tick? */
    public static boolean isPowered(Level level, BlockPos pos) {
        // The FOX beacon runs on its own cell rather than a feed.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof RadioBlockEntity be
                && be.model() == RadioModel.FOX) {
            // Only the beacon's own stored energy matters here; 0.0001 or less counts as flat, the
            // same threshold ItemBattery uses.
            return !enabled() || be.foxWh > 0.0001;
        }
        // With gating off this is always true; on the client with gating on, only the synced
        // blockstate is available.
        if (!enabled() || level.isClientSide()) return !enabled() || clientPowered(level, pos);
        Supply s = SUPPLY.getOrDefault(level, Map.of()).get(pos.asLong());
        // Needs a fresh reading, a fraction of at least 0.9, and a DC voltage that is either
        // absent or at least 11.7 V.
        return s != null && level.getGameTime() - s.tick <= STALE_TICKS
                && s.fraction >= 0.9
                && !s.lowVoltage();
    }

    /** The client only ever knows what the blockstate already says. */
    private static boolean clientPowered(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks without a POWERED property always count as powered on the client.
        return !state.hasProperty(RadioBlock.POWERED) || state.getValue(RadioBlock.POWERED);
    }

    /** Bring the POWERED blockstate in line with what the supply really is. */
    public static void refreshState(Level level, BlockPos pos) {
        // Only the server writes the state; clients learn it through the block update.
        if (level.isClientSide()) return;
        BlockState state = level.getBlockState(pos);
        if (!state.hasProperty(RadioBlock.POWERED)) return;
        boolean powered = isPowered(level, pos);
        if (state.getValue(RadioBlock.POWERED) != powered) {
            // UPDATE_CLIENTS syncs the new state to clients, which clientPowered relies on,
            // without notifying neighbours.
            level.setBlock(pos, state.setValue(RadioBlock.POWERED, powered), Block.UPDATE_CLIENTS);
        }
    }

    // ---------------------------------------------------------------------
    // Key-down
    // ---------------------------------------------------------------------

    public static void keyed(Level level, BlockPos pos) {
        // Each key-down pushes the window forward: keyed at tick 1000, the block counts as keyed
        // through tick 1040.
        KEYED.computeIfAbsent(level, k -> new HashMap<>())
                .put(pos.asLong(), level.getGameTime() + KEY_TICKS);
    }

    private static boolean isKeyed(Level level, BlockPos pos) {
        Long until = KEYED.getOrDefault(level, Map.of()).get(pos.asLong());
        // Inclusive, so the tick stored in KEYED still counts as keyed.
        return until != null && until >= level.getGameTime();
    }

    // ---------------------------------------------------------------------
    // What a rig actually does on the air
    // ---------------------------------------------------------------------

    /**
     * Settings with power applied: a rig without power is off.
     */
    public static RadioSettings effective(RadioBlockEntity be) {
        RadioSettings s = be.settings();
        // A block entity not yet in a level keeps its stored settings.
        if (s.on() && be.getLevel() != null && !isPowered(be.getLevel(), be.getBlockPos())) {
            return s.withOn(false);
        }
        return s;
    }

    // ---------------------------------------------------------------------
    // Which plug a device works from
    // ---------------------------------------------------------------------

    /** What kind of feed a device expects from the grid. */
    public enum Feed { DC, MAINS, MEDIUM_VOLTAGE }

    public static Feed supplyOf(BlockState state) {
        if (state.getBlock() instanceof RadioBlock rb) {
            return switch (rb.model) {
                case BROADCAST -> Feed.MEDIUM_VOLTAGE;
                case STUDIO, RECEIVER -> Feed.MAINS;
                // Every other model, including the handheld and FOX, is treated as a DC device.
                default -> Feed.DC;
            };
        }
        // Amplifiers run from mains; tuners and rotors from DC.
        if (state.getBlock() instanceof AmplifierBlock) return Feed.MAINS;
        return Feed.DC;
    }

    /**
     * The receiver also accepts a 12 V DC feed besides mains.
     */
    public static boolean alsoDc(BlockState state) {
        return state.getBlock() instanceof RadioBlock rb && rb.model == RadioModel.RECEIVER;
    }

    // ---------------------------------------------------------------------
    // Demand
    // ---------------------------------------------------------------------

    /** Watts this block draws right now. */
    public static double demand(Level level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        if (block instanceof RadioBlock rb && level.getBlockEntity(pos) instanceof RadioBlockEntity be) {
            RadioSettings s = be.settings();
            if (!s.on()) return 0;
            // No default branch: each RadioModel constant must appear here or the switch does not
            // compile.
            double idle = switch (rb.model) {
                case BROADCAST -> 2000;
                case STUDIO -> 150;
                // Volume 0 draws 1.5 W and volume 10 draws 3 W.
                case RECEIVER -> 1.5 + 1.5 * s.volume() / 10.0;
                case HF_RIG, CW_BOT -> 25;
                case FT8_BOT -> 35;
                case VU_RIG -> 15;
                case REPEATER -> 12;
                case BEACON -> 5;
                case HANDHELD, FOX -> 0;   // a battery, not a feed
            };
            // Transmitting draws on top of that, in proportion to the power set.
            double efficiency = rb.model == RadioModel.BROADCAST ? 0.75 : 0.5;
            // Broadcast and studio sets are on the air while be.beacon is set; every other model
            // only within the key-down window.
            boolean onAir = rb.model == RadioModel.BROADCAST || rb.model == RadioModel.STUDIO
                    ? be.beacon : isKeyed(level, pos);
            return idle + (onAir ? s.power() / efficiency : 0);
        }
        if (block instanceof AmplifierBlock amp) {
            // While keyed, an amplifier draws its full rated output at 0.6 efficiency, regardless
            // of the drive it is given.
            return 40 + (isKeyed(level, pos) ? amp.type.maxOutput / 0.6 : 0);
        }
        if (block instanceof TunerBlock) return 8;
        if (block instanceof RotorBlock) return 20;
        return 0;
    }
}
