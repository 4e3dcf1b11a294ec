// Stand-in for Minecraft's RotationSegment: the 16 yaw segments of 22.5 degrees.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    /** The nearest segment to a yaw in degrees, wrapping at 16. */
    public static int convertToSegment(float yaw) {
        return (int) Math.floor(yaw / 22.5 + 0.5) & 15;
    }

    public static float convertToDegrees(int segment) {
        return segment * 22.5f;
    }
}
