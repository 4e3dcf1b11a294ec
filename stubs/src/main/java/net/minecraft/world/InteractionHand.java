// Stand-in for Minecraft's InteractionHand: only what this mod calls.
package net.minecraft.world;

/** Main hand first: the mod looks there before the off hand. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
