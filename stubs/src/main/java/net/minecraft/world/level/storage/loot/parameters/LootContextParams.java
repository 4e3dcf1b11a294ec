// Stand-in for Minecraft's LootContextParams: only what this mod reads.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LootContextParams {
    /** The broken block's entity, set by the game when it has one. */
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = new ContextKey<>("block_entity");

    private LootContextParams() {}
}
