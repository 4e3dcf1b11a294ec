/*
 * The meter is a facing device, a feedline piece and a block with its own block entity. Using it
 * with an empty hand sends the stored reading to the player once and registers them with
 * RadioNetwork, which then keeps sending readings. The VNA and the pattern analyzer are passed on,
 * so their own use acts on the block.
 */
package dev.garnofen.block;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The inline SWR meter: a feedline piece whose block entity keeps the last forward and reflected
 * reading of the transmitter behind it. Using it shows that reading.
 */
public class MeterBlock extends DeviceBlock implements FeedlineBlock, EntityBlock {
    public MeterBlock(BlockBehaviour.Properties props) {
        // A narrow desk meter, lower than the radios.
        super(props, 4, 0, 5, 12, 7, 11);
    }

    /**
     * Each meter gets its own MeterBlockEntity, and that entity holds the fields the reading is
     * built from.
     */
    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MeterBlockEntity(pos, state);
    }

    /** The VNA and pattern analyzer pass, so the VNA can probe the line at the meter. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // PASS skips the block's own handling for these items, so the item's use can act on the
        // meter.
        if (stack.is(ModItems.VNA) || stack.is(ModItems.PATTERN_ANALYZER))
            return InteractionResult.PASS;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Returns SUCCESS on both sides, but only the server sends the reading. The port counts
        // as keyed until the tick recorded with the reading.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof MeterBlockEntity m) {
            // The final true marks this as the reading sent when the screen opens; the readings
            // RadioNetwork streams afterwards carry false.
            ServerPlayNetworking.send(sp, new Payloads.MeterData(pos, m.forward, m.reflected, m.swr,
                    m.frequency, level.getGameTime() <= m.keyedUntil, true));
            // From now on the player gets a fresh reading every 5 ticks, until the screen sends
            // close or the player is more than 16 blocks from the meter.
            RadioNetwork.watchMeter(sp, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
