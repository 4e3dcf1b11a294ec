// Stand-in for Minecraft's ModelFeatureRenderer: only the nested type this mod names.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay() {
    }
}
