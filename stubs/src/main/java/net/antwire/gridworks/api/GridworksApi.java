// Stand-in for Gridworks' GridworksApi: only what this mod calls, plus the lookups the stand-in grid makes.
package net.antwire.gridworks.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class GridworksApi {
    public static final BlockLookup<ElectricDevice, Direction> DEVICE = new BlockLookup<>();
    public static final ItemLookup<Chargeable, Void> CHARGEABLE = new ItemLookup<>();

    private GridworksApi() {}

    /** One provider a block; a later registration for the same block wins. */
    public static final class BlockLookup<A, C> {
        private final Map<Block, BlockProvider<A, C>> providers = new HashMap<>();

        public void registerForBlocks(BlockProvider<A, C> provider, Block... blocks) {
            for (Block b : blocks) providers.put(b, provider);
        }

        public @Nullable A find(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity,
                                @Nullable C context) {
            BlockProvider<A, C> p = providers.get(state.getBlock());
            return p == null ? null : p.find(level, pos, state, blockEntity, context);
        }
    }

    public interface BlockProvider<A, C> {
        A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }

    /** One provider an item; a later registration for the same item wins. */
    public static final class ItemLookup<A, C> {
        private final Map<Item, ItemProvider<A, C>> providers = new HashMap<>();

        public void registerForItems(ItemProvider<A, C> provider, ItemLike... items) {
            for (ItemLike i : items) providers.put(i.asItem(), provider);
        }

        public @Nullable A find(ItemStack stack, @Nullable C context) {
            ItemProvider<A, C> p = providers.get(stack.getItem());
            return p == null ? null : p.find(stack, context);
        }
    }

    public interface ItemProvider<A, C> {
        A find(ItemStack stack, C context);
    }
}
