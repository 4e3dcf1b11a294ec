// Stand-in for Minecraft's CameraRenderState: a type shell.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
