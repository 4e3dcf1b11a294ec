// Stand-in for Minecraft's Level: the world model this mod reads and writes (blocks, block entities, time, weather).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every column is the generator's terrain plus the blocks changed in it. A chunk is loaded while a player of
 * this level is within 10 chunks of it. Identity equals: the mod keys maps by level.
 */
public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")),
            Identifier.withDefaultNamespace("overworld"));
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int VIEW_DISTANCE = 10;
    private static final NavigableMap<Integer, BlockState> UNCHANGED = Collections.emptyNavigableMap();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final RandomSource random;
    protected final ChunkGenerator generator;
    /** Changed blocks by column (x and z packed), then by Y. */
    protected final Map<Long, NavigableMap<Integer, BlockState>> columns = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide,
                    ChunkGenerator generator, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.generator = generator;
        this.random = RandomSource.create(seed);
    }

    public abstract List<? extends Player> players();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getMinY() {
        // Fixed for every dimension; Minecraft reads the bottom from the dimension type, which is
        // 0 in the Nether.
        return MIN_Y;
    }

    public int getSeaLevel() {
        // Fixed in every dimension; Minecraft takes it from the generator settings, 32 in the
        // Nether.
        return 63;
    }

    /** Ticks since the world was made; +1 each tick. */
    public long getGameTime() {
        return gameTime;
    }

    /** Time of day of the overworld, 24000 a day; +1 each tick. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public boolean isRaining() {
        // Switches at once here; Minecraft's isRaining turns true only once the fading rain level
        // passes 0.2.
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    /** No weather cycle in the stand-in: it stays as set. Thunder comes with rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        for (Player p : players()) {
            // Loading is only this square around players; Minecraft holds chunks by tickets, so a
            // force-loaded chunk stays loaded with nobody near.
            if (Math.abs(((int) Math.floor(p.getX()) >> 4) - chunkX) <= VIEW_DISTANCE
                    && Math.abs(((int) Math.floor(p.getZ()) >> 4) - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Stored blocks are there whether or not their chunk is loaded. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        // Plain air here; Minecraft returns void air outside the build height.
        if (y < MIN_Y || y > MAX_Y) return Blocks.AIR.defaultBlockState();
        BlockState s = columns.getOrDefault(column(pos.getX(), pos.getZ()), UNCHANGED).get(y);
        return s != null ? s : generator.terrain(y);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Every block entity, for the client's frame. */
    public Collection<BlockEntity> blockEntities() {
        return Collections.unmodifiableCollection(blockEntities.values());
    }

    /**
     * Stores the state; a block entity stays with a state change of the same block, and is replaced otherwise.
     * Without UPDATE_KNOWN_SHAPE the six neighbours are then reshaped against the new block, as the game does.
     * False when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        BlockState old = getBlockState(pos);
        if (old == state || pos.getY() < MIN_Y || pos.getY() > MAX_Y) return false;
        pos = pos.immutable();
        putState(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && old.getBlock() == state.getBlock()) {
            be.setBlockState(state);
        } else {
            if (be != null) {
                blockEntities.remove(pos);
                onBlockEntityRemoved(be);
                be.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock eb && eb.newBlockEntity(pos, state) instanceof BlockEntity nb) {
                addBlockEntity(nb);
            }
        }
        // Only UPDATE_KNOWN_SHAPE is read; the neighbour updates, client sends and onPlace calls
        // of Minecraft's setBlock don't happen here.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && depth > 0) {
            for (Direction d : Direction.values()) {
                BlockPos at = pos.relative(d);
                BlockState near = getBlockState(at);
                BlockState shaped = near.updateShape(this, this, at, d.getOpposite(), pos, state, random);
                // A neighbour reshaped to air is just set here; Minecraft breaks it, with drops
                // unless the flags suppress them.
                if (shaped != near) setBlock(at, shaped, flags, depth - 1);
            }
        }
        return true;
    }

    /** Only the difference from the terrain is kept. */
    protected void putState(BlockPos pos, BlockState state) {
        NavigableMap<Integer, BlockState> col =
                columns.computeIfAbsent(column(pos.getX(), pos.getZ()), k -> new TreeMap<>());
        if (state == generator.terrain(pos.getY())) col.remove(pos.getY());
        else col.put(pos.getY(), state);
    }

    /** Every position whose block differs from the terrain: what a stand-in that walks the world visits. */
    public List<BlockPos> changedPositions() {
        List<BlockPos> out = new ArrayList<>();
        for (Map.Entry<Long, NavigableMap<Integer, BlockState>> col : columns.entrySet()) {
            for (int y : col.getValue().keySet()) out.add(new BlockPos((int) (col.getKey() >> 32), y, (int) (long) col.getKey()));
        }
        return out;
    }

    protected void addBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
        onBlockEntityAdded(be);
    }

    /** Hooks for the server's block-entity events. */
    protected void onBlockEntityAdded(BlockEntity be) {
    }

    protected void onBlockEntityRemoved(BlockEntity be) {
    }

    /** The stand-in client shares the server's blocks, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The first free Y above the column's top block of the kind (vanilla heightmap value). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Computed whether or not the chunk is loaded; Minecraft gives the minimum Y for a chunk
        // it does not have.
        NavigableMap<Integer, BlockState> col = columns.getOrDefault(column(x, z), UNCHANGED);
        int top = generator.getBaseHeight(x, z, type, this, null) - 1;
        for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet()) {
            if (e.getKey() <= top) break;
            if (counts(type, e.getValue())) return e.getKey() + 1;
        }
        for (int y = top; y >= MIN_Y; y--) {
            BlockState s = col.get(y);
            if (counts(type, s != null ? s : generator.terrain(y))) return y + 1;
        }
        return MIN_Y;
    }

    private static boolean counts(Heightmap.Types type, BlockState s) {
        // isSolid stands in for Minecraft's blocksMotion, which also leaves out cobwebs and bamboo
        // saplings; every other type counts any non-air block, unlike Minecraft's OCEAN_FLOOR and
        // MOTION_BLOCKING_NO_LEAVES.
        return type == Heightmap.Types.MOTION_BLOCKING ? s.isSolid() || !s.getFluidState().isEmpty() : !s.isAir();
    }

    /** Nothing that blocks motion above. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /**
     * Walks the blocks along the segment (voxel traversal) and returns the first hit on a collision box, a fluid
     * counting as a full block. The face is approximated by the ray's main direction.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] c = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            c[i] = (int) Math.floor(o[i]);
            step[i] = (int) Math.signum(d[i]);
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? c[i] + 1 - o[i] : o[i] - c[i]) * delta[i];
        }
        int main = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0
                : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
        Direction face = new Direction[][] {{Direction.EAST, Direction.WEST}, {Direction.UP, Direction.DOWN},
                {Direction.SOUTH, Direction.NORTH}}[main][d[main] > 0 ? 1 : 0];
        for (double t = 0; t <= 1; ) {
            BlockPos pos = new BlockPos(c[0], c[1], c[2]);
            BlockState s = getBlockState(pos);
            // Minecraft uses the fluid's own, usually lower shape and tests it alongside the
            // block's collision shape, taking the nearer hit.
            List<AABB> boxes = s.getFluidState().isEmpty() ? s.getCollisionShape(this, pos).toAabbs()
                    : List.of(new AABB(0, 0, 0, 1, 1, 1));
            Vec3 hit = null;
            for (AABB box : boxes) {
                Vec3 h = box.move(c[0], c[1], c[2]).clip(from, to).orElse(null);
                if (h != null && (hit == null || h.distanceToSqr(from) < hit.distanceToSqr(from))) hit = h;
            }
            if (hit != null) return new BlockHitResult(hit, face, pos, false);
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[i];
            c[i] += step[i];
            next[i] += delta[i];
        }
        return BlockHitResult.miss(to, face, new BlockPos(
                (int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    protected static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
