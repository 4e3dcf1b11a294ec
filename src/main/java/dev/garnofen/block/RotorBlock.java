/*
 * The rotor block has a fixed two-part box for the housing and the clamp, and gets a
 * RotorBlockEntity for each block. Using it hands the control box over to RotorService on the
 * server. Measuring items get PASS so that their own use acts on the rotor. One of these items
 * comes from another mod and is recognised by its registry id.
 */
package dev.garnofen.block;

import dev.garnofen.radio.RotorService;
import dev.garnofen.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The antenna rotator: a mast section that turns the beam above it. RotorService does the
 * turning; using the block opens its control box.
 */
public class RotorBlock extends Block implements FeedlineBlock, EntityBlock {
    /** The motor housing with the mast clamp on top. */
    private static final VoxelShape SHAPE = ShapeUtil.or(Block.box(3, 0, 3, 13, 10, 13),
            Block.box(6, 10, 6, 10, 16, 10));

    public RotorBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // One shape for every state, because the rotor has no facing.
        return SHAPE;
    }

    /**
     * Each rotor gets its own RotorBlockEntity, which keeps the azimuth and target that
     * RotorService reads and commands.
     */
    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RotorBlockEntity(pos, state);
    }

    /** Measurement tools pass, as on radios: the rotor is a VNA port and a grid device. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // The multimeter is matched by its registry id string instead of an item constant, so this
        // compiles and runs without that mod; when the mod is absent the comparison simply never
        // matches.
        if (stack.is(ModItems.VNA) || stack.is(ModItems.PATTERN_ANALYZER)
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("gridworks:multimeter"))
            return InteractionResult.PASS;
        // Any other item gets the default handling.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Returns SUCCESS on both sides, but only the server opens the control box.
        if (player instanceof ServerPlayer sp) RotorService.open(sp, pos);
        return InteractionResult.SUCCESS;
    }
}
