/*
 * A pole with one fixed slim box. Its only other role is to declare itself a FeedlineBlock.
 */
package dev.garnofen.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A mast section. The feedline runs up inside it, so the antenna on top counts its height from
 * the mast's base, and a rotor below turns the beam through it.
 */
public class MastBlock extends Block implements FeedlineBlock {
    /** A slim pole, as thin as the plain antennas. */
    private static final VoxelShape SHAPE = Block.box(6, 0, 6, 10, 16, 10);

    public MastBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The same box for every state and position, because the mast has no orientation.
        return SHAPE;
    }
}
