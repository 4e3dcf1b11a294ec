/*
 * Stores a random wire's length in decimetres and slope for its antenna block, persisting both
 * under "wire_dm" and "slope". setWire clamps the values, marks the entity changed and, on the
 * server, triggers a block update so the client receives the custom-data update tag.
 */
package dev.garnofen.block;

import dev.garnofen.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Wire geometry of a {@link AntennaBlock} random wire: the wire length in
 *  decimetres and its slope, both synced to the client. */
public class AntennaBlockEntity extends BlockEntity {
    public static final int DEFAULT_WIRE_DM = 200; // 20 m
    public static final int DEFAULT_SLOPE = 20;
    public static final int MAX_SLOPE = 70;

    private int wireDm = DEFAULT_WIRE_DM;
    private int slope = DEFAULT_SLOPE;

    public AntennaBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ANTENNA_BE, pos, state);
    }

    public int wireDm() { return wireDm; }
    public int slope() { return slope; }

    public void setWire(int dm, int slope) {
        // Length is held to 20..2000 dm and slope to 0..MAX_SLOPE; out-of-range input is clamped,
        // not rejected.
        wireDm = Math.clamp(dm, 20, 2000);   // 2..200 m
        this.slope = Math.clamp(slope, 0, MAX_SLOPE);
        setChanged();
        // Only the server pushes the block update; the client gets the new values through
        // getUpdatePacket and getUpdateTag.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys load as the defaults, so a wire saved without data reads as 20 m with slope
        // 20.
        wireDm = in.getIntOr("wire_dm", DEFAULT_WIRE_DM);
        slope = in.getIntOr("slope", DEFAULT_SLOPE);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("wire_dm", wireDm);
        out.putInt("slope", slope);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only this entity's custom fields, the same ones written by
        // saveAdditional.
        return saveCustomOnly(registries);
    }
}
