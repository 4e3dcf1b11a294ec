// Stand-in for Minecraft's BlockEntityType: only what this mod calls; the mod's blocks create their own entities.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An identity key (renderers are registered per type). */
public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Keeps neither argument, unlike the game's type.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
