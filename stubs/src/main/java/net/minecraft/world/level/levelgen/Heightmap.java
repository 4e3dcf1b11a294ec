// Stand-in for Minecraft's Heightmap: only the kinds this mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    /** WORLD_SURFACE counts any block but air, MOTION_BLOCKING solid blocks and fluids; _WG is the generator's. */
    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, MOTION_BLOCKING }
}
