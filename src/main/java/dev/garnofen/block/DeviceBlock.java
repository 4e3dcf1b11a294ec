/*
 * Base block for equipment that faces the horizontal way it was placed. The constructor turns one
 * north-facing box into a box per horizontal direction, and the state carries FACING. Placement
 * sets FACING from the placer's view, and getShape picks the matching box. A subclass must keep
 * FACING in its state definition, because getShape reads it on every state.
 */
package dev.garnofen.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A box of station equipment on a desk or the floor: radios, amplifiers, tuners and the SWR meter.
 * Its front faces the player who placed it, and its box turns with it.
 */
public class DeviceBlock extends Block {
    /**
     * Horizontal only: ShapeUtil.horizontal has no box for UP or DOWN.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * One box per horizontal facing, built once in the constructor and shared by every state of
     * this block.
     */
    private final Map<Direction, VoxelShape> shapes;

    /**
     * The box is given in sixteenths for a NORTH-facing block, two opposite corners, minimum
     * first.
     */
    public DeviceBlock(BlockBehaviour.Properties props, double minX, double minY, double minZ,
                       double maxX, double maxY, double maxZ) {
        super(props);
        shapes = ShapeUtil.horizontal(minX, minY, minZ, maxX, maxY, maxZ);
        // NORTH is the default because the box was given for a north-facing block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Subclasses call this first and add their own properties after it. */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    /** The front looks back at the placer. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A player looking north places a SOUTH-facing block, so its front points back at them.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The box is looked up from the state, so turning the block turns its box without building
        // any new shape.
        return shapes.get(state.getValue(FACING));
    }
}
