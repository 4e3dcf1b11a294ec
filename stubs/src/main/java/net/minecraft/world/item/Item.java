// Stand-in for Minecraft's Item: only what this mod calls and overrides, plus what the game's gestures use.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Filled by BlockItem.registerBlocks; Block.asItem() reads it. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private final int maxStackSize;
    private final String descriptionId;

    public Item(Properties properties) {
        components = properties.components.build();
        maxStackSize = properties.maxStackSize;
        // Without an id this stub falls back to a fixed key; Minecraft's constructor throws when
        // the id is not set.
        descriptionId = properties.id == null ? "item.unregistered"
                : (properties.blockPrefix ? "block." : "item.") + properties.id.identifier().toString().replace(':', '.');
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The defaults every new stack of this item starts with. */
    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** Right-click in the air. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always PASS here; Minecraft's use also starts consuming or equips stacks that carry
        // consumable or equippable components.
        return InteractionResult.PASS;
    }

    /** Right-click on a block that passed the click on. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public boolean isBarVisible(ItemStack stack) {
        // Always false; Minecraft shows the bar when the stack is damaged.
        return false;
    }

    public int getBarWidth(ItemStack stack) {
        // Full width always; Minecraft scales 13 down with damage.
        return 13;
    }

    public int getBarColor(ItemStack stack) {
        // Fixed white; Minecraft shades from green to red with damage.
        return 0xFFFFFF;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
    }

    /** A click with {@code other} on the cursor on a slot holding {@code self}; true when the item handled it. */
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, Slot slot, ClickAction action,
                                            Player player, SlotAccess carried) {
        return false;
    }

    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand, ItemStack oldStack,
                                                  ItemStack newStack) {
        return true;
    }

    public static class Properties {
        private final DataComponentMap.Builder components = new DataComponentMap.Builder();
        private int maxStackSize = 64;
        private ResourceKey<Item> id;
        private boolean blockPrefix;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            blockPrefix = true;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
