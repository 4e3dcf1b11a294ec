package dev.garnofen.block;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The wall feedthrough — a feedline piece that passes through a wall, at the cost of a
 * small insertion loss.
 */
public class WallFeedthroughBlock extends RotatedPillarBlock implements FeedlineBlock {
    public WallFeedthroughBlock(BlockBehaviour.Properties p) { super(p); }

    /** dB the feedthrough itself eats at {@code freq}: base + insertion that grows ~√f */
    public static double lossDb(long freq) {
        // At freq 100_000_000 this is 0.04 + 0.10 = 0.14 dB, and four times that frequency gives
        // 0.24. A negative freq yields NaN.
        return 0.04 + 0.10 * Math.sqrt(freq / 100_000_000.0);
    }
}
