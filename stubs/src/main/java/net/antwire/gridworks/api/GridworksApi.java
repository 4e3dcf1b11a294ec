// Stand-in for Gridworks' GridworksApi: only what this mod calls; the lookups keep nothing until the Gridworks stand-in comes.
package net.antwire.gridworks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class GridworksApi {
    public static final BlockLookup<ElectricDevice, Direction> DEVICE = (provider, blocks) -> {};
    public static final ItemLookup<Chargeable, Void> CHARGEABLE = (provider, items) -> {};

    private GridworksApi() {}

    public interface BlockLookup<A, C> {
        void registerForBlocks(BlockProvider<A, C> provider, Block... blocks);
    }

    public interface BlockProvider<A, C> {
        A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }

    public interface ItemLookup<A, C> {
        void registerForItems(ItemProvider<A, C> provider, ItemLike... items);
    }

    public interface ItemProvider<A, C> {
        A find(ItemStack stack, C context);
    }
}
