// Stand-in for Minecraft's DynamicTexture: owns its pixels; nothing is uploaded anywhere.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    public GpuTextureView getTextureView() {
        return null;
    }

    public GpuSampler getSampler() {
        return null;
    }

    @Override
    public void close() {
    }
}
