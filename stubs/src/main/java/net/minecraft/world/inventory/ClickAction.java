// Stand-in for Minecraft's ClickAction: only what this mod calls.
package net.minecraft.world.inventory;

/** PRIMARY is a left click, SECONDARY a right click. */
public enum ClickAction {
    PRIMARY,
    SECONDARY
}
