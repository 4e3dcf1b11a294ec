/*
 * Coax cable block with one boolean per side, each true when the neighbour is a feedline block,
 * radio or antenna. Placement evaluates all six neighbours at once; later neighbour changes update
 * only the affected side through updateShape. The constructor builds one outline per combination
 * of sides from a central core and arms, whose thickness depends on the cable type, and getShape
 * turns the six flags into a bitmask to pick the prebuilt shape.
 */
package dev.garnofen.block;

import dev.garnofen.antenna.CableType;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Coax cable segment. Connects on each side to feedlines, radios and
 *  antennas; the shape is precomputed for every combination of sides. */
public class CableBlock extends Block implements FeedlineBlock {
    public static final Map<Direction, BooleanProperty> PROPS = PipeBlock.PROPERTY_BY_DIRECTION;

    public final CableType type;
    /**
     * 64 entries, one per subset of the six sides, indexed by a bitmask with bit n set for the
     * Direction of ordinal n.
     */
    private final VoxelShape[] shapes = new VoxelShape[64];

    public CableBlock(CableType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        BlockState s = stateDefinition.any();
        for (BooleanProperty p : PROPS.values()) s = s.setValue(p, false);
        registerDefaultState(s);

        // Half-thickness in pixels of the core and arms, so the shape width varies with cable
        // type.
        double r = switch (type) {
            case RG58 -> 1.5;
            case RG213 -> 1.5;
            case LMR400 -> 2.0;
        };
        // With r = 1.5 the core spans 6.5..9.5 on each axis; with r = 2.0 it spans 6..10.
        double lo = 8 - r, hi = 8 + r;
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape s2 = Block.box(lo, lo, lo, hi, hi, hi);
            for (Direction d : Direction.values()) {
                // Each set bit adds an arm running from the core face out to that block edge.
                if ((mask & (1 << d.ordinal())) != 0) {
                    s2 = Shapes.or(s2, switch (d) {
                        case DOWN -> Block.box(lo, 0, lo, hi, lo, hi);
                        case UP -> Block.box(lo, hi, lo, hi, 16, hi);
                        case NORTH -> Block.box(lo, lo, 0, hi, hi, lo);
                        case SOUTH -> Block.box(lo, lo, hi, hi, hi, 16);
                        case WEST -> Block.box(0, lo, lo, lo, hi, hi);
                        case EAST -> Block.box(hi, lo, lo, 16, hi, hi);
                    });
                }
            }
            shapes[mask] = s2;
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        PROPS.values().forEach(p -> b.add(p));
    }

    public static boolean connects(BlockState facing) {
        Block b = facing.getBlock();
        // Other cables count as FeedlineBlock too, so adjacent cables and amplifiers join.
        return b instanceof FeedlineBlock || b instanceof RadioBlock || b instanceof AntennaBlock;
    }

    private BlockState withConnections(BlockState base, BlockGetter level, BlockPos pos) {
        BlockState s = base;
        for (Direction d : Direction.values()) {
            // All six sides are computed from the world at placement, since no neighbour update
            // has happened yet.
            s = s.setValue(PROPS.get(d), connects(level.getBlockState(pos.relative(d))));
        }
        return s;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return withConnections(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction dir, BlockPos nPos, BlockState nState, RandomSource random) {
        // Only the side facing the changed neighbour is recomputed; the other five keep their
        // values.
        return state.setValue(PROPS.get(dir), connects(nState));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Ordinals run DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5, so a cable joined below and
        // to the north gives mask 1 | 4 = 5.
        int mask = 0;
        for (Direction d : Direction.values()) {
            if (state.getValue(PROPS.get(d))) mask |= 1 << d.ordinal();
        }
        return shapes[mask];
    }
}
