// Stand-in for Minecraft's LevelReader: only the type this mod names.
package net.minecraft.world.level;

/**
 * Adds nothing to BlockGetter, unlike the game's level reader.
 */
public interface LevelReader extends BlockGetter {
}
