// Stand-in for Minecraft's LevelHeightAccessor: only the type this mod passes on.
package net.minecraft.world.level;

/**
 * Empty, unlike the game's interface, which reports the level's height range.
 */
public interface LevelHeightAccessor {
}
