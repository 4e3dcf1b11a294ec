// Stand-in for Blaze3D's PoseStack: a type shell passed through to the no-op collector.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
