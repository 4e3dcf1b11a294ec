// Stand-in for Minecraft's ClientChunkCache: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** Null for a chunk that is not loaded; the client never makes one. */
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        return level.hasChunk(chunkX, chunkZ) ? new LevelChunk(level, chunkX, chunkZ) : null;
    }
}
