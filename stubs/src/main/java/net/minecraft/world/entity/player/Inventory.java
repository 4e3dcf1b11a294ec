// Stand-in for Minecraft's Inventory: the player's slots, the selected one and the mouse cursor.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.Iterator;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 are the hotbar, 9-35 the rest, 36 the off hand. */
public class Inventory implements Iterable<ItemStack> {
    /**
     * Minecraft uses 40 here, after the armor slots.
     */
    public static final int SLOT_OFFHAND = 36;

    private final ItemStack[] items = new ItemStack[37];
    private int selected;
    /**
     * In Minecraft the cursor stack lives on the open container menu, not on the inventory.
     */
    private ItemStack carried = ItemStack.EMPTY;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /** Tops up stacks of the same kind first, then fills empty main slots; false if something is left over. */
    public boolean add(ItemStack stack) {
        // Minecraft tops up the selected slot and the off hand first; here slots 0-35 go in order.
        for (int i = 0; i < SLOT_OFFHAND && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.setCount(here.getCount() + moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < SLOT_OFFHAND && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                items[i].setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
                stack.shrink(items[i].getCount());
            }
        }
        return stack.isEmpty();
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** A click on a slot with the cursor's stack: the slot's item may take it over, else the two swap. */
    public void click(int slot, ClickAction action, Player player) {
        ItemStack here = items[slot];
        SlotAccess cursor = new SlotAccess() {
            @Override public ItemStack get() { return carried; }
            @Override public boolean set(ItemStack stack) { carried = stack; return true; }
        };
        if (here.getItem().overrideOtherStackedOnMe(here, carried, new Slot(), action, player, cursor)) return;
        items[slot] = carried;
        carried = here;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(items).iterator();
    }
}
