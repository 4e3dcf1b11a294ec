// Stand-in for the Gridworks mod's power grid: supplies every loaded device each tick; the game's grid and charge gestures set it.
package net.antwire.gridworks.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.antwire.gridworks.api.Chargeable;
import net.antwire.gridworks.api.ElectricDevice;
import net.antwire.gridworks.api.GridworksApi;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** One grid for every device: its capacity is shared out evenly once the demand passes it. */
public final class Grid {
    /** What a 12 V DC feed delivers unless `grid` says otherwise. */
    public static final double DC_VOLTS = 12.6;

    private static double capacityWatts = 5000;
    private static double dcVolts = DC_VOLTS;

    private Grid() {}

    /** Once per JVM, before the mods load: the multimeter item. */
    public static void install() {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("gridworks", "multimeter"));
        Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().stacksTo(1).setId(key)));
    }

    /** One tick: every loaded device's demand, then its supply. */
    public static void tick(ServerLevel level) {
        List<ElectricDevice> devices = new ArrayList<>();
        for (BlockPos pos : level.changedPositions()) {
            if (!level.isLoaded(pos)) continue;
            ElectricDevice d = GridworksApi.DEVICE.find(level, pos, level.getBlockState(pos), level.getBlockEntity(pos), null);
            if (d != null) devices.add(d);
        }
        double demand = 0;
        for (ElectricDevice d : devices) demand += d.demand();
        double fraction = capacityWatts <= 0 ? 0 : demand <= capacityWatts ? 1 : capacityWatts / demand;
        for (ElectricDevice d : devices) {
            VoltageClass via = d.voltage();
            double volts = switch (via) {
                case DC_12V -> dcVolts;
                case AC_230V -> 230;
                case MV_10KV -> 10_000;
            };
            d.supplied(fraction, volts, via, level.getGameTime());
        }
    }

    /** The `grid <watts> [dc volts]` gesture; 0 watts is a blackout. */
    public static void set(double watts, double dcVolts) {
        capacityWatts = watts;
        Grid.dcVolts = dcVolts;
    }

    /** The `charge <minutes>` gesture: the held item's cell takes what it can. */
    public static void charge(ServerPlayer player, double minutes) {
        Chargeable cell = GridworksApi.CHARGEABLE.find(player.getMainHandItem(), null);
        if (cell == null) throw new IllegalArgumentException("the main hand holds nothing to charge");
        double took = cell.insert(cell.maxChargeWatts() * minutes / 60);
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT, "Charged %.2f Wh: %.2f / %.2f Wh",
                took, cell.storedWh(), cell.capacityWh())));
    }
}
