/*
 * Registers the item data components, the standalone items and then one item for each block in
 * ModBlocks.ALL, adding each item to ALL in registration order. Reading ModBlocks.ALL runs the
 * ModBlocks initialiser first, so the block list is complete when the loop runs. The creative tab
 * lists ALL in that same order, with the standalone items first and the block items after. init
 * exists only to trigger these initialisers.
 */
package dev.garnofen.registry;

import com.mojang.serialization.Codec;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.item.FoxBeaconItem;
import dev.garnofen.item.HandheldItem;
import dev.garnofen.item.HtBatteryItem;
import dev.garnofen.item.HtYagiItem;
import dev.garnofen.item.PatternAnalyzerItem;
import dev.garnofen.item.VnaItem;
import dev.garnofen.radio.Bearing;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Items, item data components and the creative tab.
 */
public final class ModItems {
    private ModItems() {}

    /** The radio state riding on a radio item's stack — see {@link RadioSettings}. */
    public static final DataComponentType<RadioSettings> RADIO_SETTINGS = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, GarnoFenMod.id("radio_settings"),
            DataComponentType.<RadioSettings>builder()
                    .persistent(RadioSettings.CODEC)
                    .networkSynchronized(RadioSettings.STREAM_CODEC)
                    .build());

    /** Battery charge, in watt-hours. */
    public static final DataComponentType<Float> BATTERY_WH = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, GarnoFenMod.id("battery_wh"),
            DataComponentType.<Float>builder()
                    .persistent(Codec.FLOAT)
                    .networkSynchronized(ByteBufCodecs.FLOAT)
                    .build());

    /** Battery-removed flag. */
    public static final DataComponentType<Boolean> BATTERY_OUT = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, GarnoFenMod.id("battery_out"),
            DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL)
                    .build());

    /** Collected bearings. */
    public static final DataComponentType<List<Bearing>> BEARINGS = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, GarnoFenMod.id("bearings"),
            DataComponentType.<List<Bearing>>builder()
                    .persistent(Bearing.LIST_CODEC)
                    .networkSynchronized(Bearing.LIST_STREAM_CODEC)
                    .build());

    /**
     * This list must be declared above the item fields, because register appends to it while they
     * initialise.
     */
    public static final List<Item> ALL = new ArrayList<>();

    /**
     * The key is set on the properties before the item is built. A BlockItem is also entered in
     * Item.BY_BLOCK, so a lookup from the block finds this item.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory,
            Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, GarnoFenMod.id(name));
        Item item = factory.apply(props.setId(key));
        if (item instanceof BlockItem bi) {
            bi.registerBlocks(Item.BY_BLOCK, item);
        }
        Registry.register(BuiltInRegistries.ITEM, key, item);
        ALL.add(item);
        return item;
    }

    // ---- handheld -----------------------------------------------------------

    /** The handheld radio; new stacks start switched off. */
    public static final Item HANDHELD = register("handheld", HandheldItem::new,
            new Item.Properties().stacksTo(1).component(RADIO_SETTINGS,
                    RadioSettings.defaults(RadioModel.HANDHELD).withOn(false)));

    public static final Item HT_BATTERY = register("ht_battery", HtBatteryItem::new,
            new Item.Properties().stacksTo(1));

    // ---- tools --------------------------------------------------------------

    public static final Item HT_YAGI = register("ht_yagi", HtYagiItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * VnaService checks held stacks against this item to decide whether a sweep drains a battery.
     */
    public static final Item VNA = register("vna", VnaItem::new,
            new Item.Properties().stacksTo(1));

    public static final Item PATTERN_ANALYZER = register("pattern_analyzer", PatternAnalyzerItem::new,
            new Item.Properties().stacksTo(1));

    // ---- one item per block --------------------------------------------------

    static {
        // Each block gets exactly one item, in the order blocks were registered.
        for (Block block : ModBlocks.ALL) {
            // The fox beacon gets its own item class and stacks to one. Its fixed name matches the
            // block's registered name.
            if (block == ModBlocks.FOX_BEACON) {
                register("fox_beacon", p -> new FoxBeaconItem(block, p),
                        new Item.Properties().useBlockDescriptionPrefix().stacksTo(1));
                // This skip stops a second item from being registered under the same name.
                continue;
            }
            // The item takes its block's registry path as its name, and useBlockDescriptionPrefix
            // makes it use the block's translation key.
            register(BuiltInRegistries.BLOCK.getKey(block).getPath(),
                    p -> new BlockItem(block, p), new Item.Properties().useBlockDescriptionPrefix());
        }
    }

    // ---- creative tab ---------------------------------------------------------

    public static final CreativeModeTab TAB = Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB, GarnoFenMod.id("garnofen"),
            FabricCreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.garnofen"))
                    .icon(() -> new ItemStack(ModBlocks.HF_TRANSCEIVER))
                    .displayItems((params, output) -> ALL.forEach(output::accept))
                    .build());

    /** Touch this to run the static initialisers above. */
    public static void init() {}
}
