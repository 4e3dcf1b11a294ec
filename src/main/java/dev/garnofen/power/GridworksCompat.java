package dev.garnofen.power;

import dev.garnofen.block.AmplifierBlock;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RotorBlock;
import dev.garnofen.block.TunerBlock;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.antwire.gridworks.api.Chargeable;
import net.antwire.gridworks.api.ElectricDevice;
import net.antwire.gridworks.api.GridworksApi;
import net.antwire.gridworks.grid.VoltageClass;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers the radio blocks and battery-carrying items with Grid Works.
 *
 * Power state reaches us as the grid reports supply to each device.
 */
public final class GridworksCompat {

    private GridworksCompat() {}

    /**
     * Scans the block registry, so it must run after every radio block is registered; blocks added
     * later are never offered to the grid.
     */
    public static void register() {
        // Every radio, amplifier, tuner and rotor block, except the FOX
        // beacon, which runs on its own cell.
        List<Block> blocks = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            // && binds tighter than ||: a block is skipped when it is the FOX radio, or when it is
            // none of the four block kinds.
            if (b instanceof RadioBlock rb && rb.model == RadioModel.FOX
                    || !(b instanceof RadioBlock) && !(b instanceof AmplifierBlock)
                    && !(b instanceof TunerBlock) && !(b instanceof RotorBlock)) {
                continue;
            }
            blocks.add(b);
        }
        // pos.immutable() keeps the device from holding a mutable position the caller may reuse.
        GridworksApi.DEVICE.registerForBlocks(
                (Level level, BlockPos pos, BlockState state, BlockEntity be, Direction side) -> new Device(level, pos.immutable()),
                blocks.toArray(new Block[0]));

        // Items that carry their own cell.
        GridworksApi.CHARGEABLE.registerForItems(
                (ItemStack stack, Void ctx) -> new Battery(stack),
                new ItemLike[]{ModItems.HANDHELD, ModItems.HT_BATTERY, ModItems.VNA, ModItems.PATTERN_ANALYZER,
                ModBlocks.FOX_BEACON.asItem()});
    }

    /** An item's cell as the grid sees it. */
    private record Battery(ItemStack stack) implements Chargeable {
        /**
         * A handheld with its cell out has no pack, so it reports zero capacity and zero charge
         * rate.
         */
        @Override public double capacityWh() {
            ItemBattery.Pack p = ItemBattery.pack(stack);
            return p == null ? 0 : p.capacityWh;
        }
        @Override public double storedWh()  { return ItemBattery.stored(stack); }
        /**
         * Returns only what fitted; anything beyond the remaining room is refused.
         */
        @Override public double insert(double wh) { return ItemBattery.insert(stack, wh); }
        @Override public double maxChargeWatts() {
            ItemBattery.Pack p = ItemBattery.pack(stack);
            return p == null ? 0 : p.chargeWatts;
        }
    }

    /** One radio block as the grid sees it. */
    private record Device(Level level, BlockPos pos) implements ElectricDevice {

        @Override public VoltageClass voltage() {
            // Read from the current blockstate on every call, never cached.
            return switch (GridPower.supplyOf(level.getBlockState(pos))) {
                case MEDIUM_VOLTAGE -> VoltageClass.MV_10KV;
                case MAINS -> VoltageClass.AC_230V;
                case DC -> VoltageClass.DC_12V;
            };
        }

        /** Accepts its own voltage class, and 12 V DC where the device also runs from DC. */
        @Override public boolean accepts(VoltageClass v) {
            // Parsed as v == voltage() || (v is 12 V DC && the block also runs from DC).
            return v == voltage() || v == VoltageClass.DC_12V && GridPower.alsoDc(level.getBlockState(pos));
        }

        @Override public double demand() {
            return GridPower.demand(level, pos, level.getBlockState(pos));
        }

        @Override public void supplied(double fraction, long gameTime) {
            // A report without a voltage stores -1, so it can never count as low voltage.
            supplied(fraction, -1, gameTime);
        }

        @Override public void supplied(double fraction, double volts, long gameTime) {
            // Only a device whose own class is 12 V DC keeps the voltage; anything else stores -1
            // so it cannot trip the 11.7 V floor.
            GridPower.supplied(level, pos, fraction, voltage() == VoltageClass.DC_12V ? volts : -1, gameTime);
            // Updates the blockstate on every report so clients see each power change.
            GridPower.refreshState(level, pos);
        }

        /**
         * Here the voltage follows the feed actually used, so a receiver running on DC keeps its
         * voltage even though its own class is mains.
         */
        @Override public void supplied(double fraction, double volts, VoltageClass via, long gameTime) {
            // The voltage counts only when the feed is 12 V DC.
            GridPower.supplied(level, pos, fraction, via == VoltageClass.DC_12V ? volts : -1, gameTime);
            GridPower.refreshState(level, pos);
        }
    }
}
