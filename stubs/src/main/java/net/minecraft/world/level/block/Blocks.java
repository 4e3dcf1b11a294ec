// Stand-in for Minecraft's Blocks: the blocks this mod names, plus the flat world's and a few for building tests.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", MapColor.NONE);
    public static final Block STONE = register("stone", MapColor.STONE);
    public static final Block DIRT = register("dirt", MapColor.DIRT);
    /**
     * Grass block has no snowy property here, and farmland below has no moisture property, unlike
     * in the game.
     */
    public static final Block GRASS_BLOCK = register("grass_block", MapColor.GRASS);
    /**
     * Water and lava here have no properties and are always a still source, unlike the game's,
     * which carry a level from 0 to 15 and flow.
     */
    public static final Block WATER = liquid("water", Fluids.WATER, MapColor.WATER);
    public static final Block LAVA = liquid("lava", Fluids.LAVA, MapColor.FIRE);
    /**
     * Sand and gravel are plain blocks here that never fall, unlike the game's falling blocks.
     */
    public static final Block SAND = register("sand", MapColor.SAND);
    public static final Block GRAVEL = register("gravel", MapColor.STONE);
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", MapColor.STONE);
    public static final Block CLAY = register("clay", MapColor.CLAY);
    public static final Block FARMLAND = register("farmland", MapColor.DIRT);
    public static final Block DIRT_PATH = register("dirt_path", MapColor.DIRT);
    public static final Block END_STONE = register("end_stone", MapColor.SAND);
    public static final Block SOUL_SAND = register("soul_sand", MapColor.COLOR_BROWN);
    public static final Block SOUL_SOIL = register("soul_soil", MapColor.COLOR_BROWN);
    public static final Block BEDROCK = register("bedrock", MapColor.STONE);
    public static final Block NETHERRACK = register("netherrack", MapColor.NETHER);
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", MapColor.CRIMSON_NYLIUM);
    public static final Block SNOW_BLOCK = register("snow_block", MapColor.SNOW);
    public static final Block ICE = register("ice", MapColor.ICE);
    public static final Block COAL_ORE = register("coal_ore", MapColor.STONE);
    /** A solid block that is not ground, for roofs and platforms. */
    public static final Block OAK_PLANKS = register("oak_planks", MapColor.WOOD);
    /** Solid but see-through: not a solid render block. */
    public static final Block GLASS = register("glass", new Block(props("glass", MapColor.NONE).noOcclusion()));

    private Blocks() {}

    private static BlockBehaviour.Properties props(String name, MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color)
                .setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Block register(String name, MapColor color) {
        return register(name, new Block(props(name, color)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** A still source of the fluid: no collision and no outline, the fluid state tells what it is. */
    private static Block liquid(String name, Fluid fluid, MapColor color) {
        return register(name, new Block(props(name, color).noOcclusion()) {
            @Override
            protected FluidState getFluidState(BlockState state) {
                return fluid.defaultFluidState();
            }

            @Override
            protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return Shapes.empty();
            }
        });
    }
}
