/*
 * A radial wire whose kind, fixed at construction, picks one of three boxes. The kind stays in a
 * public field for other code to read.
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
 * A radial wire for a vertical antenna. RadialSystem counts surface and buried radials around the
 * mast base as ground radials and straight runs of elevated ones at the antenna as its arms. Not a
 * feedline piece: cables do not join it and the ground search does not skip it.
 */
public class RadialBlock extends Block {
    /**
     * The kind is not part of the block state, so each kind has to be its own block instance.
     */
    public enum Kind { SURFACE, BURIED, ELEVATED }

    public final Kind kind;
    /**
     * Chosen once from kind and returned for every state.
     */
    private final VoxelShape shape;

    public RadialBlock(Kind kind, BlockBehaviour.Properties props) {
        super(props);
        this.kind = kind;
        // A switch expression over the enum with no default must cover every kind, so a new kind
        // without a case here stops compilation.
        shape = switch (kind) {
            // Wire laid on the ground.
            case SURFACE -> Block.box(0, 0, 0, 16, 1, 16);
            // Wire strung in the air, at the middle of the block.
            case ELEVATED -> Block.box(0, 7.5, 0, 16, 8.5, 16);
            // Wire dug into the soil: the block is the soil.
            case BURIED -> Block.box(0, 0, 0, 16, 16, 16);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }
}
