// Stand-in for Minecraft's ChunkGenerator: the flat world's layers (stone to y 59, dirt 60 to 62, grass at 63).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Stateless, so the mod's height worker thread may ask it too. */
public class ChunkGenerator {
    /** The block the generator puts at this height in every column. */
    public BlockState terrain(int y) {
        return (y > 63 ? Blocks.AIR : y == 63 ? Blocks.GRASS_BLOCK : y >= 60 ? Blocks.DIRT : Blocks.STONE)
                .defaultBlockState();
    }

    /** The first free height above the generated terrain, the same for every kind of heightmap. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Fixed for every column and heightmap kind, while a real generator works it out from its
        // terrain.
        return 64;
    }
}
