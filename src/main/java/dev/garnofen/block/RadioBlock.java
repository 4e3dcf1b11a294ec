/*
 * Defines the radio device block, where each instance is bound to one RadioModel that picks its
 * pixel bounds; every instance creates a RadioBlockEntity, and a POWERED flag is added on top of
 * the parent's block state. Placement sets POWERED from the grid-power switch and records a
 * placing player as owner on the block entity. A Fox drop carries the entity's battery charge on
 * the item stack. A bare-hand use on the server opens the radio screen through RadioNetwork, while
 * the listed measurement tools are passed through to their own handling.
 */
package dev.garnofen.block;

import dev.garnofen.power.GridPower;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class RadioBlock extends DeviceBlock implements EntityBlock {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public RadioBlock(RadioModel model, BlockBehaviour.Properties props) {
        // Bounds come from box(model) in Block.box pixel units, ordered minX, minY, minZ, maxX,
        // maxY, maxZ. They must be ready before the super call, when no instance field is usable
        // yet, which is why box is static and takes the model as an argument.
        super(props, box(model)[0], box(model)[1], box(model)[2], box(model)[3], box(model)[4], box(model)[5]);
        this.model = model;
        // The default state is powered; getStateForPlacement replaces this value when a player
        // places the block.
        registerDefaultState(defaultBlockState().setValue(POWERED, true));
    }

    private static double[] box(RadioModel m) {
        return switch (m) {
            case HF_RIG      -> new double[]{1, 0, 3, 15, 7, 14};
            case RECEIVER    -> new double[] {2, 0, 5, 14, 8, 11};
            case BEACON      -> new double[] {4, 0, 4, 12, 10, 12};
            case FOX         -> new double[] {5, 0, 6, 11, 6, 10};
            // full-height floor cabinet
            case REPEATER, BROADCAST, STUDIO -> new double[]{1, 0, 1, 15, 16, 15};
            // Any model not named above gets a low box spanning 2..14 by 4..13, five pixels tall.
            default -> new double[] {2, 0, 4, 14, 5, 13};
        };
    }

    public final RadioModel model;

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(POWERED);
    }

    /** Placed powered unless grid power is enabled. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = super.getStateForPlacement(ctx);
        // With grid power enabled the block starts with POWERED false; with it disabled it starts
        // powered. A null from the parent, meaning placement is refused, is passed on unchanged.
        return s == null ? null : s.setValue(POWERED, !GridPower.enabled());
    }

    /** The pack rides out on the stack: a Fox drops with the charge it had, not a full pack. */
    @Override
    protected List<ItemStack> getDrops(
            BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        // Only the Fox copies charge, and only when the loot context supplies this position's
        // RadioBlockEntity. Each dropped stack of this block's own item gets the double charge
        // narrowed to float, which RadioBlockEntity.applyImplicitComponents reads back when the
        // stack is placed again.
        if (model == RadioModel.FOX
                && params.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
                        instanceof RadioBlockEntity be) {
            for (ItemStack s : drops)
                if (s.is(asItem()))
                    s.set(ModItems.BATTERY_WH, (float) be.foxWh);
        }
        return drops;
    }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity who,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, who, stack);
        // Ownership is set only for players; a block placed by any other living entity, or with no
        // placer, keeps a null owner.
        if (who instanceof Player p && level.getBlockEntity(pos) instanceof RadioBlockEntity r) r.setOwner(p.getUUID());
    }

    /** Measurement tools pass, so they act on the block instead of opening the radio. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // The multimeter is matched by its full registry key string, since no item reference to it
        // is held here; the other two tools are compared as registered items.
        if (stack.is(ModItems.VNA) || stack.is(ModItems.PATTERN_ANALYZER)
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("gridworks:multimeter"))
            return InteractionResult.PASS;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The screen opens only on the server side and only for a ServerPlayer. SUCCESS is
        // returned on both sides, so the click counts as handled even where nothing is opened.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof RadioBlockEntity r)
            RadioNetwork.openRadio(sp, r);
        return InteractionResult.SUCCESS;
    }
}
