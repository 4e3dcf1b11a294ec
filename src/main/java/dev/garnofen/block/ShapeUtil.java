/*
 * Rotates a box written in pixel coordinates for a north-facing block to the other horizontal
 * facings, and builds an EnumMap with one shape per horizontal direction; or merely unions two
 * shapes.
 */
package dev.garnofen.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Per-facing voxel shape helpers for block definitions. */
final class ShapeUtil {
    private ShapeUtil() {}

    /**
     * Height is never changed. For the north box 1,0,3 to 15,7,14, south gives 1,0,2 to 15,7,13,
     * east gives 2,0,1 to 13,7,15 and west gives 3,0,1 to 14,7,15. NORTH, UP and DOWN keep the box
     * unrotated.
     */
    static VoxelShape box(Direction facing, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        return switch (facing) {
            case SOUTH -> Block.box(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
            case EAST -> Block.box(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
            case WEST -> Block.box(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }

    static Map<Direction, VoxelShape> horizontal(double minX, double minY, double minZ,
                                                  double maxX, double maxY, double maxZ) {
        Map<Direction, VoxelShape> map = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL)
            map.put(d, box(d, minX, minY, minZ, maxX, maxY, maxZ));
        return map;
    }

    static VoxelShape or(VoxelShape a, VoxelShape b) {
        return Shapes.or(a, b);
    }
}
