// Stand-in for Minecraft's ServerLevel: the flat overworld, its block-entity events, ticking and saving.
package net.minecraft.server.level;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.TagValueIO;

/**
 * Block entities get BLOCK_ENTITY_LOAD when they are added in a loaded chunk or their chunk loads, and
 * BLOCK_ENTITY_UNLOAD when they are removed or their chunk unloads (they count as removed while unloaded).
 */
public class ServerLevel extends Level {
    private static final String FILE = "level.json";

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    /** Block entities whose load event has fired and whose unload event has not. */
    private final Set<BlockEntity> loaded = Collections.newSetFromMap(new IdentityHashMap<>());

    public ServerLevel(MinecraftServer server, long seed) {
        super(OVERWORLD, new DimensionType(true, false), false, new ChunkGenerator(), seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(generator);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The online players in this level. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) in.add(p);
        return in;
    }

    /** Called by the game each tick: time goes on, and block entities follow the chunks players load. */
    public void tick() {
        gameTime++;
        // Day time always advances here, while Minecraft stops it when the daylight-cycle game
        // rule is off.
        dayTime++;
        // Chunk loading is only noticed by this scan, once per tick. A block entity whose chunk a
        // player reaches fires its load event at the next tick, while Minecraft fires it as the
        // chunk loads.
        for (BlockEntity be : List.copyOf(blockEntities.values())) syncLoaded(be);
    }

    private void syncLoaded(BlockEntity be) {
        if (isLoaded(be.getBlockPos())) {
            if (loaded.add(be)) {
                be.clearRemoved();
                ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(be, this);
            }
        } else if (loaded.remove(be)) {
            ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(be, this);
            be.setRemoved();
        }
    }

    @Override
    protected void onBlockEntityAdded(BlockEntity be) {
        syncLoaded(be);
    }

    @Override
    protected void onBlockEntityRemoved(BlockEntity be) {
        if (loaded.remove(be)) ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.invoker().onUnload(be, this);
    }

    /** Writes time, weather, every block that differs from the flat terrain and its block entity's data. */
    public void save(Path dir) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("game_time", gameTime);
        root.addProperty("day_time", dayTime);
        root.addProperty("raining", raining);
        root.addProperty("thundering", thundering);
        JsonArray blocks = new JsonArray();
        for (Map.Entry<Long, NavigableMap<Integer, BlockState>> col : columns.entrySet()) {
            int x = (int) (col.getKey() >> 32), z = (int) (long) col.getKey();
            for (Map.Entry<Integer, BlockState> e : col.getValue().entrySet()) {
                BlockPos pos = new BlockPos(x, e.getKey(), z);
                BlockState state = e.getValue();
                JsonObject b = new JsonObject();
                JsonArray p = new JsonArray();
                p.add(x);
                p.add(pos.getY());
                p.add(z);
                b.add("pos", p);
                b.addProperty("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                JsonObject props = new JsonObject();
                for (Property<?> prop : state.getBlock().getStateDefinition().getProperties())
                    props.addProperty(prop.getName(), valueName(state, prop));
                b.add("properties", props);
                BlockEntity be = getBlockEntity(pos);
                if (be != null) {
                    JsonObject data = new JsonObject();
                    be.saveWithoutMetadata(new TagValueIO(data));
                    b.add("data", data);
                }
                blocks.add(b);
            }
        }
        root.add("blocks", blocks);
        Files.createDirectories(dir);
        // Everything goes into one JSON file, not Minecraft's region files and level.dat.
        Files.writeString(dir.resolve(FILE), new Gson().toJson(root));
    }

    /**
     * Reads what save wrote, if anything. Each block entity is made by its block, loads its data and is then
     * added, so its load event (once its chunk is loaded) comes after loadAdditional.
     */
    public void load(Path dir) throws IOException {
        Path file = dir.resolve(FILE);
        if (!Files.exists(file)) return;
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        gameTime = root.get("game_time").getAsLong();
        dayTime = root.get("day_time").getAsLong();
        raining = root.get("raining").getAsBoolean();
        thundering = root.get("thundering").getAsBoolean();
        for (JsonElement e : root.getAsJsonArray("blocks")) {
            JsonObject b = e.getAsJsonObject();
            JsonArray p = b.getAsJsonArray("pos");
            BlockPos pos = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(b.get("block").getAsString()));
            if (block == null) continue; // its mod is gone
            BlockState state = block.defaultBlockState();
            for (Map.Entry<String, JsonElement> v : b.getAsJsonObject("properties").entrySet()) {
                for (Property<?> prop : block.getStateDefinition().getProperties())
                    if (prop.getName().equals(v.getKey())) state = withValue(state, prop, v.getValue().getAsString());
            }
            putState(pos, state);
            if (block instanceof EntityBlock eb && eb.newBlockEntity(pos, state) instanceof BlockEntity be) {
                if (b.has("data")) be.loadWithComponents(new TagValueIO(b.getAsJsonObject("data")));
                addBlockEntity(be);
            }
        }
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> prop) {
        return prop.getName(state.getValue(prop));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> prop, String text) {
        return prop.getValue(text).map(v -> state.setValue(prop, v)).orElse(state);
    }
}
