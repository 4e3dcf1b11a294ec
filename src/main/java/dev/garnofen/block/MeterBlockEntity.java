package dev.garnofen.block;

import dev.garnofen.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An inline RF probe plugged into a coax run. The last reading is stored here by
 * {@link #record} and rides the ordinary block-entity data.
 */
public class MeterBlockEntity extends BlockEntity {

    /** Forward and reflected readings at the probe's port. */
    public float forward, reflected;
    /** Standing-wave ratio of the reading; 1 when idle. */
    public float swr = 1f;
    /** The frequency the reading was taken on. */
    public long frequency;
    /** Tick the reading was taken at. */
    public long measuredAt = Long.MIN_VALUE;
    /** Tick until which the port counts as keyed. */
    public long keyedUntil = Long.MIN_VALUE;

    /**
     * Runs when the block entity is created; record sets the first reading.
     */
    public MeterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.METER_BE, pos, state);
    }

    /**
     * Overwrites all six fields together, so they always describe one measurement. It does not
     * call setChanged.
     */
    public void record(float forward, float reflected, float swr, long frequency, long now, long keyedUntil) {
        this.forward = forward;
        this.reflected = reflected;
        this.swr = swr;
        this.frequency = frequency;
        measuredAt = now;
        this.keyedUntil = keyedUntil;
    }
}
