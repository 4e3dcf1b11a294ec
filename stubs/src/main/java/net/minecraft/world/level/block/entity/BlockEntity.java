// Stand-in for Minecraft's BlockEntity: only what this mod calls and overrides, plus the game's entry points.
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueIO;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Identity equals: the mod keeps block entities in hash sets. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** Kept up to date by the level when the block's state changes. */
    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        blockState = state;
    }

    /** Null until the block entity is placed in a level. */
    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The stand-in saves every block entity on quit, so nothing needs marking. */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /** Its chunk was loaded again. */
    public void clearRemoved() {
        remove = false;
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    public final void loadWithComponents(ValueInput input) {
        // Reads only the subclass's data, where the game's version also reads the saved components
        // onto the block entity.
        loadAdditional(input);
    }

    public final void saveWithoutMetadata(ValueOutput output) {
        // Writes only the subclass's data, where the game's version also writes the kept
        // components.
        saveAdditional(output);
    }

    /** Placement from an item: the stack's components go onto the block entity. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        // Hands the whole stack to applyImplicitComponents, where the game's version also keeps
        // the components the block entity did not take.
        applyImplicitComponents(stack);
    }

    /** The components this block entity puts on its item (e.g. picked with the block). */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = new DataComponentMap.Builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The registries argument is ignored here.
        saveAdditional(new TagValueIO(tag.json()));
        return tag;
    }

    /** What goes to the client with the block; nothing by default. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }
}
