// Stand-in for Minecraft's RandomState: only the type this mod passes on; the flat generator needs no noise.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
