// Stand-in for Minecraft's Slot: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class Slot {
    public boolean allowModification(Player player) {
        // Always true here; Minecraft's Slot allows it only when the player may pick up the slot's
        // item and place it back.
        return true;
    }
}
