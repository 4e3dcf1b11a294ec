// Stand-in for Minecraft's InteractionResult: only what this mod calls.
package net.minecraft.world;

/** TRY_WITH_EMPTY_HAND is what a block's default useItemOn gives: the game then calls useWithoutItem. */
public enum InteractionResult {
    /**
     * An enum here; in Minecraft these are constants of a sealed interface.
     */
    SUCCESS,
    FAIL,
    PASS,
    TRY_WITH_EMPTY_HAND
}
