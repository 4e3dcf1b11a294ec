/*
 * Amplifier block in the feedline that records its amplifier type and hands fixed device values to
 * its parent, one of which differs for HF.
 */
package dev.garnofen.block;

import dev.garnofen.antenna.AmplifierType;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Linear amplifier; part of the feedline. */
public class AmplifierBlock extends DeviceBlock implements FeedlineBlock {
    public final AmplifierType type;

    public AmplifierBlock(AmplifierType type, BlockBehaviour.Properties props) {
        super(props, 1.0, 0.0, 2.0, 15.0, type == AmplifierType.HF ? 8.0 : 6.0, 15.0);
        this.type = type;
    }
}
