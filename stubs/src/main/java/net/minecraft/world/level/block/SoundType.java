// Stand-in for Minecraft's SoundType: only the constants this mod passes; the stand-in plays no block sounds.
package net.minecraft.world.level.block;

/**
 * These constants carry no sounds, volume or pitch, unlike the game's.
 */
public final class SoundType {
    public static final SoundType METAL = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType STONE = new SoundType();
    public static final SoundType GRAVEL = new SoundType();

    private SoundType() {}
}
