// Stand-in for Minecraft's BlockPlaceContext: only what this mod calls, plus what placement needs.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Where the block goes: the clicked block when it can be replaced (air, water), else the block in front of the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        // Minecraft passes this context in, so slabs and snow layers can be topped up in place.
        pos = getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return pos;
    }
}
