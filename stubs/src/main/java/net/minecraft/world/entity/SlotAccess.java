// Stand-in for Minecraft's SlotAccess: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** A place holding one stack; the game hands the mouse cursor over as one. */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
