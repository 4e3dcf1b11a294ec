// Stand-in for Blaze3D's NativeImage: keeps ARGB pixels in memory, as the mod reads them back to blend.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) setPixel(i, j, argb);
    }

    /**
     * Does nothing; the real NativeImage frees its native pixel memory here.
     */
    @Override
    public void close() {
    }
}
