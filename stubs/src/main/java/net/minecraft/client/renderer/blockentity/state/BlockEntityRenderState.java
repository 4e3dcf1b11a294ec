// Stand-in for Minecraft's BlockEntityRenderState: only what this mod reads.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    /** Full sky and block light: the stand-in world has no lighting. */
    public int lightCoords = 0xF000F0;
}
