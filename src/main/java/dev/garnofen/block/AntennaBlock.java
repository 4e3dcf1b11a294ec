/*
 * Antenna block whose orientation, tuned band and VU yagi polarization live in blockstate, with a
 * block entity created for every antenna but read only for random wires. Placement takes the
 * player's facing as the rotation. Right-clicks go through useWithoutItem, which picks rotate,
 * retune or polarization steps by type and sneak state, writes the new state on the server and
 * shows describe as an overlay. describe assembles one " | "-separated line from feedline height,
 * element cut sizes, the T antenna scan, azimuth, polarization and the radial system. tuning gives
 * other code the effective band index, including the one derived from random wire geometry.
 */
package dev.garnofen.block;

import dev.garnofen.Tr;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.antenna.RadialSystem;
import dev.garnofen.antenna.TAntenna;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Band;
import dev.garnofen.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A placeable antenna. Properties live in blockstate: {@code rotation} turns the
 * antenna in 22.5&deg; steps, {@code band} selects the tuned band, and
 * {@code vertical} switches a VU yagi to vertical polarization. Random wires
 * store their wire length and slope in the {@link AntennaBlockEntity}.
 *
 * <p>Right-click rotates or retunes one step; sneak-right-click rotates back,
 * cycles bands or, on a random wire, opens the wire settings. The VNA and
 * pattern analyzer handle their own use on antennas.</p>
 */
public class AntennaBlock extends Block implements EntityBlock {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    /**
     * The range spans every Band ordinal so any band can be stored; which bands are actually
     * reachable is narrowed by nextBand.
     */
    public static final IntegerProperty BAND = IntegerProperty.create("band", 0, Band.values().length - 1);
    public static final BooleanProperty VERTICAL = BooleanProperty.create("vertical");

    /**
     * Index i names azimuth (i * 22.5 + 180) mod 360, which is why describe adds 180 before
     * indexing: azimuth 0 maps to index 8, "N", and azimuth 90 to index 12, "E".
     */
    private static final String[] COMPASS = {"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE"};

    public final AntennaType type;
    private final VoxelShape shape;

    public AntennaBlock(AntennaType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // Each antenna type starts on its own default band, so freshly placed blocks of different
        // types tune differently.
        int defaultBand = type.defaultBand().ordinal();
        registerDefaultState(stateDefinition.any()
                .setValue(ROTATION, 0)
                .setValue(BAND, defaultBand)
                .setValue(VERTICAL, false));
        // The outline is fixed per type and chosen once here; getShape ignores the state, so
        // rotating never changes the box.
        shape = switch (type) {
            case HF_YAGI, MONO_YAGI, HEX_BEAM, VU_YAGI, DIPOLE, DIPOLE_FLAT,
                    GROUND_PLANE -> Block.box(5, 0, 5, 11, 12, 11);
            case RANDOM_WIRE -> Block.box(5, 0, 5.5, 11, 5, 10.5);
            case T_ANTENNA -> Block.box(1, 0, 1, 15, 16, 15);
            case EFHW -> Block.box(4, 0, 4, 12, 6, 12);
            default -> Block.box(6, 0, 6, 10, 16, 10);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // All three properties exist on every antenna type, even where a type never reads BAND or
        // VERTICAL.
        b.add(ROTATION, BAND, VERTICAL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Only the rotation comes from the placer; band and polarization keep the type defaults.
        return defaultBlockState().setValue(ROTATION,
                RotationSegment.convertToSegment(ctx.getRotation()));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }

    /** Azimuth in degrees: the block rotation turned by 180&deg;, normalised to [0, 360). */
    public static float azimuth(BlockState state) {
        // The block yaw is turned 180 degrees, so a yaw of 90 gives an azimuth of 270.
        float yaw = RotationSegment.convertToDegrees(state.getValue(ROTATION));
        // The second modulo after adding 360 keeps a negative sum inside [0, 360).
        return ((yaw + 180f) % 360f + 360f) % 360f;
    }

    /** Vertical polarization: set by {@link #VERTICAL} on a VU yagi, otherwise
     *  fixed by the antenna type. */
    public boolean verticalPolarization(BlockState state) {
        // Only the VU yagi reads VERTICAL; every other type returns its fixed flag, so toggling
        // the property elsewhere has no effect.
        return type == AntennaType.VU_YAGI ? state.getValue(VERTICAL) : type.vertical;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state,
                                          Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // The VNA and pattern analyzer handle their own use on antennas.
        if (stack.is(ModItems.VNA) || stack.is(ModItems.PATTERN_ANALYZER)) {
            // PASS lets the item's own use logic run instead of the block's.
            return InteractionResult.PASS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Band index the antenna is tuned to; a random wire derives it from its
     *  wire length and slope, using the defaults without a block entity. */
    public static int tuning(Level level, BlockPos pos, BlockState state) {
        // A random wire ignores BAND: its band comes from wireTuning on the block entity's length
        // and slope, falling back to the entity defaults when no entity is present.
        if (state.getBlock() instanceof AntennaBlock ab && ab.type == AntennaType.RANDOM_WIRE) {
            return level.getBlockEntity(pos) instanceof AntennaBlockEntity be
                    ? AntennaType.wireTuning(be.wireDm(), be.slope())
                    : AntennaType.wireTuning(AntennaBlockEntity.DEFAULT_WIRE_DM, AntennaBlockEntity.DEFAULT_SLOPE);
        }
        return state.getValue(BAND);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        // Random wires have their own branch: sneaking sends the settings screen packet with the
        // current length and slope, plain use rotates one step; both happen only on the server.
        if (type == AntennaType.RANDOM_WIRE) {
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                if (player.isShiftKeyDown()) {
                    // Without a block entity no packet is sent and the click still reports
                    // success.
                    if (level.getBlockEntity(pos) instanceof AntennaBlockEntity be) {
                        ServerPlayNetworking.send(sp,
                                new Payloads.WireOpen(pos, be.wireDm(), be.slope()));
                    }
                } else {
                    // Rotate one 22.5 degree step.
                    BlockState next = state.setValue(ROTATION, (state.getValue(ROTATION) + 1) % 16);
                    level.setBlock(pos, next, Block.UPDATE_ALL);
                    player.sendOverlayMessage(describe(level, pos, next));
                }
            }
            // SUCCESS is returned on both sides even though the client changes nothing.
            return InteractionResult.SUCCESS;
        }

        // next starts as the current state so a type that is neither rotatable nor tunable leaves
        // the block unchanged and only shows its description.
        BlockState next = state;
        if (player.isShiftKeyDown()) {
            if (type == AntennaType.VU_YAGI) {
                // The sneak cycle for a VU yagi runs band A horizontal, band A vertical, next band
                // horizontal, so each band is offered in both polarizations.
                boolean v = state.getValue(VERTICAL);
                // Horizontal switches to vertical; vertical moves on to the
                // next band, horizontal again.
                next = v ? nextBand(state).setValue(VERTICAL, false)
                        : state.setValue(VERTICAL, true);
            } else if (type.isTunable()) {
                next = nextBand(state);
            } else if (type.isRotatable()) {
                // Adding 15 modulo 16 steps back one segment, e.g. rotation 0 becomes 15.
                next = state.setValue(ROTATION, (state.getValue(ROTATION) + 15) % 16);
            }
        } else if (type.isRotatable()) {
            // Plain use prefers rotation; a type that is both rotatable and tunable is retuned
            // only by sneaking.
            next = state.setValue(ROTATION, (state.getValue(ROTATION) + 1) % 16);
        } else if (type.isTunable()) {
            next = nextBand(state);
        }
        if (!level.isClientSide()) {
            // The block is written only when next is a different state object; the overlay is sent
            // either way.
            if (next != state) level.setBlock(pos, next, Block.UPDATE_ALL);
            player.sendOverlayMessage(describe(level, pos, next));
        }
        return InteractionResult.SUCCESS;
    }

    private BlockState nextBand(BlockState state) {
        List<Band> bands = type.allowedBands();
        // With no allowed bands the band stays as it is.
        if (bands.isEmpty()) return state;
        // If the current band is not in the allowed list, indexOf yields -1 and the next line
        // picks index 0, the first allowed band.
        int i = bands.indexOf(Band.values()[state.getValue(BAND)]);
        return state.setValue(BAND, bands.get((i + 1) % bands.size()).ordinal());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every antenna gets a block entity, though only random wires use its stored wire data.
        return new AntennaBlockEntity(pos, state);
    }

    /**
     * Builds the overlay text: the type name, then segments joined by " | ", in a fixed order.
     */
    public Component describe(Level level, BlockPos pos, BlockState state) {
        StringBuilder sb = new StringBuilder(Tr.t(type.key()));
        // Height is measured for every type and shown either as a cut line plus wavelength
        // fraction or as a plain height above ground.
        double height = Feedline.heightAboveGround(level, pos, type);
        if (type == AntennaType.RANDOM_WIRE
                && level.getBlockEntity(pos) instanceof AntennaBlockEntity be) {
            sb.append(" | ").append(Tr.t("garnofen.antenna.desc.wire",
                    String.format(Locale.ROOT, "%.1f", be.wireDm() / 10.0), be.slope()));
        }
        if (type.isTunable()) {
            Band band = Band.values()[state.getValue(BAND)];
            // Yagis show both element and boom length; other tunable types show only element
            // length.
            if (type == AntennaType.MONO_YAGI || type == AntennaType.VU_YAGI) {
                sb.append(" | ").append(Tr.t("garnofen.antenna.desc.cut_yagi", band.label,
                        String.format(Locale.ROOT, "%.2f", AntennaType.elementLength(type, band)),
                        String.format(Locale.ROOT, "%.2f", AntennaType.boomLength(type, band))));
            } else {
                sb.append(" | ").append(Tr.t("garnofen.antenna.desc.cut", band.label,
                        String.format(Locale.ROOT, "%.2f", AntennaType.elementLength(type, band))));
            }
            // Height also as a fraction of the band's wavelength.
            double lambda = 299.79 / (band.defaultFrequency / 1e6);
            sb.append(" | ").append(Tr.t("garnofen.antenna.desc.high",
                    String.format(Locale.ROOT, "%.0f", height),
                    String.format(Locale.ROOT, "%.2f", height / lambda)));
        } else {
            sb.append(" | ").append(Tr.t("garnofen.antenna.desc.above_ground",
                    String.format(Locale.ROOT, "%.0f", height)));
        }
        if (type == AntennaType.T_ANTENNA) {
            // find returns a result cached for 40 game ticks, or null when no anchor pair at least
            // 3 blocks above the base is found; the Rr figures use the fixed 198 kHz and 1 MHz
            // frequencies.
            TAntenna t = TAntenna.find(level, pos);
            sb.append(" | ").append(t == null ? Tr.t("garnofen.antenna.desc.no_flat_top")
                    : Tr.t("garnofen.antenna.desc.flat_top", String.format(Locale.ROOT, "%.0f", t.span()),
                        String.format(Locale.ROOT, "%.0f", t.height()),
                        String.format(Locale.ROOT, "%.0f", t.effectiveHeight()))
                        + String.format(Locale.ROOT, " | Rr %.1f Ω @198 kHz, %.1f Ω @1 MHz",
                        t.radiationResistance(198_000), t.radiationResistance(1_000_000)));
        }
        if (type == AntennaType.HEX_BEAM) {
            sb.append(" | ").append(Tr.t("garnofen.antenna.desc.hex"));
        }
        if (type.isRotatable()) {
            float az = azimuth(state);
            // Wire antennas report the axis of the wire, other rotatable types the beam heading.
            boolean wire = type == AntennaType.DIPOLE || type == AntennaType.DIPOLE_FLAT
                    || type == AntennaType.EFHW || type == AntennaType.RANDOM_WIRE;
            sb.append(" | ").append(Tr.t(wire ? "garnofen.antenna.desc.wire_axis" : "garnofen.antenna.desc.beam",
                    String.format(Locale.ROOT, "%.1f", az),
                    COMPASS[Math.round(((az + 180f) % 360f) / 22.5f) % 16]));
        }
        // A random wire always reports mixed polarization regardless of state.
        sb.append(" | ").append(Tr.t(type == AntennaType.RANDOM_WIRE ? "garnofen.antenna.desc.pol_mixed"
                : verticalPolarization(state) ? "garnofen.antenna.desc.pol_vertical" : "garnofen.antenna.desc.pol_horizontal"));
        if (type.usesRadials()) {
            // The radial report uses 1.008 MHz for broadcast antennas and 7.1 MHz otherwise,
            // labelled to match on the next line.
            long f = type == AntennaType.BROADCAST ? 1008000L : 7100000L;
            sb.append(" | ").append(RadialSystem.find(level, pos).describe(f))
                    .append(type == AntennaType.BROADCAST ? " @1 MHz" : " @40m");
        }
        // The whole line is one component styled aqua.
        return Tr.component(sb.toString()).withStyle(ChatFormatting.AQUA);
    }
}
