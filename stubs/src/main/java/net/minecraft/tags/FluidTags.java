// Stand-in for Minecraft's FluidTags: only the tags this mod reads.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    /**
     * Minecraft's tags also hold the flowing fluids.
     */
    public static final TagKey<Fluid> WATER = TagKey.of("water", Fluids.WATER);
    public static final TagKey<Fluid> LAVA = TagKey.of("lava", Fluids.LAVA);

    private FluidTags() {}
}
