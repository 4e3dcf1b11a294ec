/*
 * Registers every block of the mod as the static fields initialise, top to bottom, and records
 * each one in ALL in that order. The antenna blocks come from the loop in the static block, one
 * per listed type and in array order. The block entity types are declared last, because they take
 * the blocks above as their valid sets. Any first read of a field, such as ModItems reading ALL,
 * runs the whole initialiser, so every block exists before items are built from ALL. init exists
 * only to trigger that.
 */
package dev.garnofen.registry;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.antenna.AmplifierType;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.CableType;
import dev.garnofen.block.AmplifierBlock;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.AntennaBlockEntity;
import dev.garnofen.block.CableBlock;
import dev.garnofen.block.MastBlock;
import dev.garnofen.block.MeterBlock;
import dev.garnofen.block.MeterBlockEntity;
import dev.garnofen.block.RadialBlock;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlock;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.block.TunerBlock;
import dev.garnofen.block.WallFeedthroughBlock;
import dev.garnofen.radio.RadioModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Every block of the mod and its block entity types.
 */
public final class ModBlocks {
    private ModBlocks() {}

    /** Every registered block, in registration order. */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * Each call builds new properties, so the strength(3f) chained on a few blocks changes only
     * those blocks. strength with one value sets both hardness and blast resistance, which
     * replaces 1.5 and 4 for those blocks.
     */
    private static BlockBehaviour.Properties device() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(1.5f, 4f)
                .sound(SoundType.METAL)
                .noOcclusion();
    }

    /**
     * These settings are shared by all three cable blocks: soft, breaks quickly and has wool
     * sounds.
     */
    private static BlockBehaviour.Properties cable() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(0.3f)
                .sound(SoundType.WOOL)
                .noOcclusion();
    }

    /**
     * ALL is declared above every call to this method, so it already exists when the first field
     * initialiser adds to it. The key is set on the properties before the factory runs, because
     * the block is built from those properties. The block lands in ALL only after registration
     * succeeds.
     */
    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, GarnoFenMod.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
        ALL.add(block);
        return block;
    }

    // ---- Radios and station equipment ---------------------------------------

    public static final Block HF_TRANSCEIVER = register("hf_transceiver",
            p -> new RadioBlock(RadioModel.HF_RIG, p), device());

    /**
     * Every radio-type block is a RadioBlock. They differ only by their RadioModel and, for some,
     * their strength.
     */
    public static final Block VU_TRANSCEIVER = register("vu_transceiver",
            p -> new RadioBlock(RadioModel.VU_RIG, p), device());

    /**
     * The repeater is overridden to strength 3 for both hardness and resistance.
     */
    public static final Block REPEATER = register("repeater",
            p -> new RadioBlock(RadioModel.REPEATER, p), device().strength(3f));

    public static final Block CW_BOT = register("cw_bot",
            p -> new RadioBlock(RadioModel.CW_BOT, p), device());

    public static final Block FT8_BOT = register("ft8_bot",
            p -> new RadioBlock(RadioModel.FT8_BOT, p), device());

    public static final Block BEACON_TRANSMITTER = register("beacon_transmitter",
            p -> new RadioBlock(RadioModel.BEACON, p), device());

    /**
     * The fox beacon is the one easier-to-break device, and ModItems gives it its own item class.
     */
    public static final Block FOX_BEACON = register("fox_beacon",
            p -> new RadioBlock(RadioModel.FOX, p), device().strength(1f));

    public static final Block WORLD_RECEIVER = register("world_receiver",
            p -> new RadioBlock(RadioModel.RECEIVER, p), device());

    public static final Block FM_STUDIO = register("fm_studio",
            p -> new RadioBlock(RadioModel.STUDIO, p), device().strength(3f));

    public static final Block BROADCAST_TRANSMITTER = register("broadcast_transmitter",
            p -> new RadioBlock(RadioModel.BROADCAST, p), device().strength(3f));

    /**
     * The two amplifiers share one class and differ only by AmplifierType.
     */
    public static final Block HF_AMPLIFIER = register("hf_amplifier",
            p -> new AmplifierBlock(AmplifierType.HF, p), device());

    public static final Block VU_AMPLIFIER = register("vu_amplifier",
            p -> new AmplifierBlock(AmplifierType.VU, p), device());

    /**
     * The tuner and the meter take no extra argument, so a constructor reference serves as the
     * factory.
     */
    public static final Block ANTENNA_TUNER = register("antenna_tuner", TunerBlock::new, device());

    public static final Block SWR_METER = register("swr_meter", MeterBlock::new, device());

    /**
     * The three cable blocks differ only by CableType.
     */
    public static final Block COAX_RG58 = register("coax_rg58",
            p -> new CableBlock(CableType.RG58, p), cable());

    public static final Block COAX_RG213 = register("coax_rg213",
            p -> new CableBlock(CableType.RG213, p), cable());

    public static final Block HARDLINE_LMR400 = register("hardline_lmr400",
            p -> new CableBlock(CableType.LMR400, p), cable());

    /**
     * Stone-like and slower to break, and it drops only with the correct tool.
     */
    public static final Block WALL_FEEDTHROUGH = register("wall_feedthrough",
            WallFeedthroughBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(2f, 6f)
                    .sound(SoundType.STONE)
                    .requiresCorrectToolForDrops());

    // ---- Masts, rotors and radials ------------------------------------------

    public static final Block ANTENNA_MAST = register("antenna_mast", MastBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2f, 6f)
                    .sound(SoundType.METAL).noOcclusion());

    /**
     * The rotor uses the same properties as the mast, but its own block class and a block entity
     * type below.
     */
    public static final Block ANTENNA_ROTOR = register("antenna_rotor", RotorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2f, 6f)
                    .sound(SoundType.METAL).noOcclusion());

    /** Surface ground radial. */
    public static final Block GROUND_RADIAL = register("ground_radial",
            p -> new RadialBlock(RadialBlock.Kind.SURFACE, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.2f).sound(SoundType.WOOL).noOcclusion());

    /** Buried radial. */
    public static final Block BURIED_RADIAL = register("buried_radial",
            p -> new RadialBlock(RadialBlock.Kind.BURIED, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.DIRT)
                    .strength(0.6f).sound(SoundType.GRAVEL));

    /** Elevated radial. */
    public static final Block ELEVATED_RADIAL = register("elevated_radial",
            p -> new RadialBlock(RadialBlock.Kind.ELEVATED, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(0.2f).sound(SoundType.WOOL).noOcclusion());

    /** Anchor for the T antenna, with a slim post shape. */
    public static final Block T_ANCHOR = register("t_antenna_anchor",
            p -> new Block(p) {
                // Block.box works in sixteenths of a block: a post 6 wide and 14 tall, centred on
                // the block.
                private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 14, 11);

                // The same post shape is returned for every state and position.
                @Override
                protected VoxelShape getShape(BlockState s, BlockGetter l,
                        BlockPos pos, CollisionContext c) {
                    return SHAPE;
                }
            },
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(1.5f, 4f).sound(SoundType.METAL).noOcclusion().lightLevel(s -> 7));

    // ---- Antennas -----------------------------------------------------------

    /** One block per antenna type. */
    public static final Map<AntennaType, Block> ANTENNAS = new EnumMap<>(AntennaType.class);

    static {
        // This array, not the enum order, decides which antenna types get a block and the order
        // they take in ALL. NONE and any other unlisted type get no block.
        for (AntennaType type : new AntennaType[] {
                AntennaType.DIPOLE, AntennaType.EFHW, AntennaType.HF_VERTICAL,
                AntennaType.GROUND_PLANE, AntennaType.HF_YAGI, AntennaType.MONO_YAGI,
                AntennaType.HEX_BEAM, AntennaType.JPOLE, AntennaType.COLLINEAR,
                AntennaType.VU_YAGI, AntennaType.DISCONE, AntennaType.BROADCAST,
                AntennaType.T_ANTENNA, AntennaType.DIPOLE_FLAT, AntennaType.RANDOM_WIRE}) {
            // Two types take custom ids. The rest use their lowercased enum name, for example
            // DIPOLE_FLAT becomes dipole_flat.
            String id = type == AntennaType.BROADCAST ? "broadcast_antenna"
                    : type == AntennaType.T_ANTENNA ? "t_antenna_feed"
                    : type.name().toLowerCase(Locale.ROOT);
            // The loop variable is new in each iteration, so each factory lambda captures its own
            // type.
            ANTENNAS.put(type, register(id,
                    p -> new AntennaBlock(type, p),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(1.5f, 4f).sound(SoundType.METAL).noOcclusion()));
        }
    }

    // ---- Block entities -----------------------------------------------------

    public static final BlockEntityType<RadioBlockEntity> RADIO_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, GarnoFenMod.id("radio"),
            new BlockEntityType<>(RadioBlockEntity::new,
                    Set.of(HF_TRANSCEIVER, VU_TRANSCEIVER, REPEATER,
                            CW_BOT, FT8_BOT, BEACON_TRANSMITTER, BROADCAST_TRANSMITTER,
                            FM_STUDIO, WORLD_RECEIVER, FOX_BEACON)));

    /**
     * The rotor is the only block that carries this entity type.
     */
    public static final BlockEntityType<RotorBlockEntity> ROTOR_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, GarnoFenMod.id("rotor"),
            new BlockEntityType<>(RotorBlockEntity::new, Set.of(ANTENNA_ROTOR)));

    /**
     * This initialiser follows the static block in the source, so ANTENNAS is already full when
     * the set is copied. Moving it above the block would leave the set empty.
     */
    public static final BlockEntityType<AntennaBlockEntity> ANTENNA_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, GarnoFenMod.id("antenna"),
            new BlockEntityType<>(AntennaBlockEntity::new, Set.copyOf(ANTENNAS.values())));

    /**
     * The SWR meter is the only block that carries this entity type.
     */
    public static final BlockEntityType<MeterBlockEntity> METER_BE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, GarnoFenMod.id("meter"),
            new BlockEntityType<>(MeterBlockEntity::new, Set.of(SWR_METER)));

    /** Touch this to run the static initialisers above. */
    public static void init() {}
}
