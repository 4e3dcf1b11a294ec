// Stand-in for Minecraft's RotatedPillarBlock: the mod never reads its axis, so the stand-in has none.
package net.minecraft.world.level.block;

/**
 * Has no axis property, unlike the game's pillar blocks.
 */
public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(Properties properties) {
        super(properties);
    }
}
