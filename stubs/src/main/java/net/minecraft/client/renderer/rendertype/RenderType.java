// Stand-in for Minecraft's RenderType: a type shell.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
