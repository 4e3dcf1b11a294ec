// Stand-in for Minecraft's BlockTags: only the tags this mod reads, over the stand-in's vanilla blocks.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    /**
     * Tags hold only these blocks; Minecraft's add variants such as red sand, granite or deepslate
     * ores.
     */
    public static final TagKey<Block> DIRT = TagKey.of("dirt", Blocks.DIRT, Blocks.GRASS_BLOCK);
    public static final TagKey<Block> GRASS_BLOCKS = TagKey.of("grass_blocks", Blocks.GRASS_BLOCK);
    public static final TagKey<Block> SAND = TagKey.of("sand", Blocks.SAND);
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.of("base_stone_overworld", Blocks.STONE);
    public static final TagKey<Block> BASE_STONE_NETHER = TagKey.of("base_stone_nether", Blocks.NETHERRACK);
    public static final TagKey<Block> NYLIUM = TagKey.of("nylium", Blocks.CRIMSON_NYLIUM);
    public static final TagKey<Block> SNOW = TagKey.of("snow", Blocks.SNOW_BLOCK);
    public static final TagKey<Block> ICE = TagKey.of("ice", Blocks.ICE);
    public static final TagKey<Block> ORES = TagKey.of("ores", Blocks.COAL_ORE);

    private BlockTags() {}
}
