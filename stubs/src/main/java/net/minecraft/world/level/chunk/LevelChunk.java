// Stand-in for Minecraft's LevelChunk: a view of one chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.x = chunkX;
        this.z = chunkZ;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Asks the level at the exact position, while Minecraft's chunk masks x and z into its own
        // 16 by 16 columns.
        return level.getBlockState(pos);
    }

    /** Unlike Level.getHeight, the Y of the top block itself; x and z are 0 to 15 within the chunk. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return level.getHeight(type, x * 16 + (localX & 15), z * 16 + (localZ & 15)) - 1;
    }
}
