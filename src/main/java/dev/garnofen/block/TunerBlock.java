package dev.garnofen.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * An antenna tuner — a feedline device that sits between the rig and the antenna.
 */
public class TunerBlock extends DeviceBlock implements FeedlineBlock {
    public TunerBlock(BlockBehaviour.Properties p) {
        // Same footprint as the default radio box, one unit taller.
        super(p, 2, 0, 4, 14, 6, 13);
    }
}
