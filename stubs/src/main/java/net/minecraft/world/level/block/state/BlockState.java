// Stand-in for Minecraft's BlockState: property values of a block, and the game's way into the block's methods.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Canonical: the StateDefinition hands out one instance per combination of values, so == compares states. */
public final class BlockState {
    /** Shapes of the mod's blocks depend on the state alone, so solidity is worked out once against nothing. */
    private static final BlockGetter NOTHING = pos -> Blocks.AIR.defaultBlockState();
    private static final AABB FULL = new AABB(0, 0, 0, 1, 1, 1);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private Boolean solid;
    private Boolean solidRender;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        return (T) v;
    }

    /** The same instance when the value does not change. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        if (old.equals(value)) return this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException(value + " is not a value of " + property.getName());
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return block.getStateDefinition().state(next);
    }

    public boolean isAir() {
        // Only this one block counts as air here, where the game also treats cave air and void air
        // as air.
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    /** Air and fluids can be walked and built through; everything else collides. */
    public boolean canBeReplaced() {
        // The game takes this from the block's replaceable property. Here every block that is
        // neither air nor fluid counts as not replaceable.
        return isAir() || !getFluidState().isEmpty();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Collision follows canBeReplaced here, not the block's own collision shape as in the
        // game.
        return canBeReplaced() ? Shapes.empty() : getShape(level, pos);
    }

    /** Vanilla's rule: a colliding shape at least about three quarters of a block on average, or a full block high. */
    public boolean isSolid() {
        if (solid == null) {
            VoxelShape s = getCollisionShape(NOTHING, BlockPos.ZERO);
            AABB b = s.isEmpty() ? null : s.bounds();
            solid = b != null && ((b.maxX() - b.minX() + b.maxY() - b.minY() + b.maxZ() - b.minZ()) / 3
                    >= 0.7291666666666666 || b.maxY() - b.minY() >= 1);
        }
        return solid;
    }

    /** An occluding full cube: the blocks that hide what is behind them. */
    public boolean isSolidRender() {
        if (solidRender == null) {
            // Uses the collision shape here, not the block's occlusion shape as the game does.
            solidRender = block.properties.canOcclude
                    && getCollisionShape(NOTHING, BlockPos.ZERO).toAabbs().contains(FULL);
        }
        return solidRender;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties.mapColor;
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                       BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                  BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return block.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return block.getDrops(this, params);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).sorted().toList().toString());
    }
}
