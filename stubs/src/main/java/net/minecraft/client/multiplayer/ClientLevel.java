// Stand-in for Minecraft's ClientLevel: mirrors the server's level by reading blocks, block entities and time from it.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

/** The game has one process and no network, so the client sees the server's world as it is. */
public class ClientLevel extends Level {
    private final ServerLevel server;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.dimensionType(), true, new ChunkGenerator(), server.getSeed());
        this.server = server;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The server's players decide which chunks are loaded, here as there. */
    @Override
    public List<? extends Player> players() {
        return server.players();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public Collection<BlockEntity> blockEntities() {
        return server.blockEntities();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getOverworldClockTime() {
        return server.getOverworldClockTime();
    }

    @Override
    public boolean isRaining() {
        return server.isRaining();
    }

    @Override
    public boolean isThundering() {
        return server.isThundering();
    }
}
