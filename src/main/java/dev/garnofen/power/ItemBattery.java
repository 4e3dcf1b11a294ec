package dev.garnofen.power;

import dev.garnofen.Tr;
import dev.garnofen.config.HamConfig;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The cell in an item that carries its own power.
 *
 * A handheld's cell is removable.  Pull it out and the set is dead until a
 * cell goes back in.
 */
public final class ItemBattery {

    public static final double HANDHELD_RX_W = 0.3;
    public static final int FOX_TICKS = 720000;
    public static final double VNA_SWEEP_W = 2.0;
    public static final double VNA_SWEEP_S = 5.0;
    public static final double ANALYZER_RUN_W = 3.0;
    public static final double ANALYZER_RUN_S = 10.0;

    private ItemBattery() {}

    /** What the cell inside an item contains. */
    public enum Pack {
        /**
         * Capacity is voltage times charge: 7.4 V × 2.6 Ah ≈ 19.2 Wh, 3.7 × 2.0 = 7.4, 3.7 × 3.0 =
         * 11.1, 4.8 × 2.0 = 9.6.
         */
        HANDHELD(19.2, 8.0, "7.4 V 2600 mAh Li-ion"),
        VNA(7.4, 5.0, "3.7 V 2000 mAh Li-ion"),
        ANALYZER(11.1, 5.0, "3.7 V 3000 mAh Li-ion"),
        FOX(9.6, 5.0, "4.8 V 2000 mAh NiMH");

        public final double capacityWh;
        public final double chargeWatts;
        /** The cell description shown in the tooltip. */
        public final String cell;
        Pack(double capacityWh, double chargeWatts, String cell) {
            this.capacityWh = capacityWh;
            this.chargeWatts = chargeWatts;
            this.cell = cell;
        }
    }

    public static @Nullable Pack pack(ItemStack stack) {
        if (stack.is(ModItems.HANDHELD)) {
            // A handheld with its cell out has no pack at all, so every energy query on it returns
            // 0.
            return hasBattery(stack) ? Pack.HANDHELD : null;
        }
        // The loose handheld cell shares the handheld's pack, so charge carries across takeOut and
        // putIn.
        if (stack.is(ModItems.HT_BATTERY)) return Pack.HANDHELD;
        if (stack.is(ModItems.VNA)) return Pack.VNA;
        if (stack.is(ModItems.PATTERN_ANALYZER)) return Pack.ANALYZER;
        if (stack.is(ModBlocks.FOX_BEACON.asItem())) return Pack.FOX;
        return null;
    }

    /** False only for a handheld whose cell has been taken out. */
    public static boolean hasBattery(ItemStack stack) {
        // A handheld counts as having its cell unless BATTERY_OUT is explicitly true.
        return !stack.is(ModItems.HANDHELD) || !Boolean.TRUE.equals(stack.get(ModItems.BATTERY_OUT));
    }

    /** Batteries are modelled only when power gating is enabled. */
    public static boolean active() {
        return GridPower.enabled();
    }

    public static double stored(ItemStack stack) {
        Pack p = pack(stack);
        if (p == null) return 0;
        Float wh = stack.get(ModItems.BATTERY_WH);
        // An item with no stored charge reads as full; stored values are clamped to 0..capacity.
        return wh == null ? p.capacityWh : Math.clamp(wh, 0, p.capacityWh);
    }

    public static double fraction(ItemStack stack) {
        Pack p = pack(stack);
        return p == null ? 0 : stored(stack) / p.capacityWh;
    }

    /** Does the cell have energy enough to keep the set on the air. */
    public static boolean live(ItemStack stack) {
        if (!hasBattery(stack)) return false;
        // With gating off, or for items without a pack, the set is always live; 0.0001 Wh or less
        // counts as flat.
        return !active() || pack(stack) == null || stored(stack) > 0.0001;
    }

    /** Message for a handheld that will not run: flat or missing cell. */
    public static String deadMessage(ItemStack handheld) {
        return Tr.t(hasBattery(handheld) ? "garnofen.info.ht_empty" : "garnofen.info.ht_no_battery");
    }

    /** Scale from real time to drained energy. */
    public static double timeScale() {
        HamConfig c = HamConfig.get();
        return c.energyTimeScale * c.batteryTimeScale;
    }

    /**
     * Spend energy, in watt-hours.
     *
     * @return {@code true} on the tick the cell runs flat, once.
     */
    public static boolean drain(ItemStack stack, double wh) {
        // With gating off nothing drains and the flat signal never fires.
        if (!active() || pack(stack) == null) return false;
        double before = stored(stack);
        double after = Math.max(0, before - wh);
        stack.set(ModItems.BATTERY_WH, (float) after);
        // Fires only on the crossing: once a cell is flat, later calls see before at or below
        // 0.0001 and return false.
        return before > 0.0001 && after <= 0.0001;
    }

    /**
     * Spend a draw for a length of time.
     *
     * @return {@code true} on the tick the cell runs flat, once.
     */
    public static boolean drainWatts(ItemStack stack, double watts, double realSeconds) {
        // For example, a handheld receiving at 0.3 W for 60 s at scale 1 spends 0.3 × 60 / 3600 =
        // 0.005 Wh.
        return drain(stack, watts * realSeconds * timeScale() / 3600.0);
    }

    /** Take charge, in watt-hours, and return how much was accepted. */
    public static double insert(ItemStack stack, double wh) {
        Pack p = pack(stack);
        if (p == null) return 0;
        double before = stored(stack);
        // Capped at the room left: 18 Wh stored in a 19.2 Wh pack, offered 5, accepts 1.2.
        double add = Math.min(p.capacityWh - before, wh);
        // A full cell, or a zero or negative offer, returns 0 and leaves the stack untouched.
        if (add <= 0) return 0;
        stack.set(ModItems.BATTERY_WH, (float) (before + add));
        return add;
    }

    /** Does this item carry a power bar: a cell-bearing item, but only with Grid Works loaded. */
    public static boolean barVisible(ItemStack stack) {
        // Depends only on Grid Works being loaded, not on whether gating is enabled.
        return GridPower.GRIDWORKS && pack(stack) != null;
    }

    // ---------------------------------------------------------------------
    // The cell in a handheld, removed and put back.
    // ---------------------------------------------------------------------

    /** Empties the handheld and hands back its cell as an item. */
    public static ItemStack takeOut(ItemStack handheld) {
        ItemStack pack = new ItemStack(ModItems.HT_BATTERY);
        // The charge must be read before BATTERY_OUT is set; after that the handheld has no pack
        // and stored() returns 0.
        pack.set(ModItems.BATTERY_WH, (float) stored(handheld));
        handheld.set(ModItems.BATTERY_OUT, true);
        handheld.remove(ModItems.BATTERY_WH);
        return pack;
    }

    /** Seats a cell, carrying over its charge. */
    public static void putIn(ItemStack handheld, ItemStack pack) {
        // A cell item with no stored charge comes in as full.
        float wh = (float) stored(pack);
        handheld.remove(ModItems.BATTERY_OUT);
        handheld.set(ModItems.BATTERY_WH, wh);
    }

    // ---------------------------------------------------------------------
    // Item bar
    // ---------------------------------------------------------------------

    public static int barWidth(ItemStack stack) {
        // Width is out of 13: full gives 13, half gives round(6.5) = 7.
        return Math.round(13 * (float) fraction(stack));
    }

    public static int barColor(ItemStack stack) {
        // Hue runs from 0 (red) when empty to 1/3 (green) when full.
        return Mth.hsvToRgb((float) fraction(stack) / 3, 1, 1);
    }

    // ---------------------------------------------------------------------
    // Tooltip
    // ---------------------------------------------------------------------

    public static void tooltip(ItemStack stack, Consumer<Component> out) {
        // A handheld with its cell out shows only this line.
        if (!hasBattery(stack)) {
            out.accept(Component.translatable("garnofen.tooltip.no_battery").withStyle(ChatFormatting.RED));
            return;
        }
        // A handheld with its cell seated: hint that it can be taken out.
        if (stack.is(ModItems.HANDHELD)) {
            out.accept(Component.translatable("garnofen.tooltip.take_battery").withStyle(ChatFormatting.DARK_GRAY));
        }
        Pack p = pack(stack);
        // The charge lines appear only with Grid Works loaded, even when gating is off.
        if (!GridPower.GRIDWORKS || p == null) return;
        double f = fraction(stack);
        // Red when flat, gold below 15 %, otherwise aqua.
        out.accept(Component.translatable("garnofen.tooltip.battery",
                String.format(Locale.ROOT, "%.0f", f * 100),
                String.format(Locale.ROOT, "%.1f", stored(stack)),
                String.format(Locale.ROOT, "%.1f", p.capacityWh))
                .withStyle(f <= 0.0001 ? ChatFormatting.RED
                        : f < 0.15 ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        out.accept(Component.translatable("garnofen.tooltip.recharge", p.cell).withStyle(ChatFormatting.DARK_GRAY));
    }
}
