/*
 * Stores a rotator's current azimuth and the target bearing it should turn toward, both saved and
 * loaded as floats. The load fallbacks match the field initializers: a missing azimuth becomes 0,
 * and a missing target becomes -1, meaning that no target is set.
 */
package dev.garnofen.block;

import dev.garnofen.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The rotator's stored bearing and target. */
public class RotorBlockEntity extends BlockEntity {

    /** current bearing */
    public float azimuth;
    /** bearing to turn toward; -1 when none is set */
    public float target = -1;

    public RotorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ROTOR_BE, pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putFloat("azimuth", azimuth);
        out.putFloat("target", target);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        azimuth = in.getFloatOr("azimuth", 0f);
        target = in.getFloatOr("target", -1f);
    }
}
