package dev.garnofen.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.jspecify.annotations.Nullable;

/**
 * A cached drawing surface: paint into an RGBA pixel buffer, upload it only when the pixels
 * changed, and draw it with one {@code blit} per frame.
 *
 * <p>Typical use: call {@link #moveTo} every frame, repaint when it returns {@code true} or the
 * caller's own state changed, then {@link #draw}. Call {@link #close()} when the owning screen
 * is removed.
 *
 * <p>Painting coordinates are screen coordinates; they are translated by the position given to
 * {@link #moveTo} and clipped to the surface. Colours are {@code 0xAARRGGBB}.
 */
public final class PixelCanvas implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;

    private @Nullable DynamicTexture tex;
    /**
     * The sentinels never decide the first call, because a fresh texture always reports a repaint.
     */
    private int ox = Integer.MIN_VALUE;
    private int oy = Integer.MIN_VALUE;
    private long key = Long.MIN_VALUE;
    private boolean dirty;

    /**
     * Creates an empty surface; the texture is allocated on the first {@link #moveTo}.
     *
     * @param label  name used in the texture label and in error messages
     * @param width  surface width in pixels
     * @param height surface height in pixels
     */
    public PixelCanvas(final String label, final int width, final int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /** Positions the surface's top-left corner at a screen pixel. */
    public boolean moveTo(final int x, final int y) {
        // A constant key, so only the first call and moves report a repaint.
        return moveTo(x, y, 0L);
    }

    /**
     * Positions the surface and names the content painted in it, allocating the texture on
     * first use.
     *
     * @param key caller-chosen key identifying the requested content
     * @return true on the first call, after a move or when the key changed, i.e. when the
     *         content should be repainted
     */
    public boolean moveTo(final int x, final int y, final long key) {
        final var fresh = tex == null;
        if (fresh) {
            tex = new DynamicTexture(() -> "garnofen " + label, width, height, true);
        }
        // A fresh texture always reports true, so callers paint before the first draw.
        if (!fresh && x == ox && y == oy && key == this.key) {
            return false;
        }
        ox = x;
        oy = y;
        this.key = key;
        return true;
    }

    private NativeImage img() {
        // Painting before the first moveTo has no texture to write into.
        if (tex == null) {
            throw new IllegalStateException("PixelCanvas " + label + " used before moveTo()");
        }
        return tex.getPixels();
    }

    // ---- painting (ARGB 0xAARRGGBB, alpha source-over) ----

    /**
     * Fills the whole surface with one colour.
     *
     * @param argb colour {@code 0xAARRGGBB}
     */
    public void clear(int argb) {
        img().fillRect(0, 0, width, height, argb);
        dirty = true;
    }

    /**
     * Fills the rectangle from {@code (x0, y0)} inclusive to {@code (x1, y1)} exclusive, clipped to
     * the surface. Opaque colours overwrite; translucent ones are blended over the existing pixels.
     */
    public void fill(int x0, int y0, int x1, int y1, final int argb) {
        // Corners may arrive in either order; they are swapped into a normal rectangle.
        if (x0 > x1) {
            final var t = x0;
            x0 = x1;
            x1 = t;
        }
        if (y0 > y1) {
            final var t = y0;
            y0 = y1;
            y1 = t;
        }
        // Translates to surface-local pixels and clips. A rectangle wholly outside the surface
        // touches nothing and leaves dirty unchanged.
        x0 = Math.max(0, x0 - ox);
        y0 = Math.max(0, y0 - oy);
        x1 = Math.min(width, x1 - ox);
        y1 = Math.min(height, y1 - oy);
        if (x1 > x0 && y1 > y0) {
            final var img = img();
            // Fully opaque colours take the fillRect path, and any other alpha blends pixel by
            // pixel. So alpha 0 draws nothing here, while clear() with alpha 0 erases.
            if (argb >>> 24 == 255) {
                img.fillRect(x0, y0, x1 - x0, y1 - y0, argb);
            } else {
                for (var y = y0; y < y1; y++) {
                    for (var x = x0; x < x1; x++) {
                        img.setPixel(x, y, over(img.getPixel(x, y), argb));
                    }
                }
            }
            dirty = true;
        }
    }

    /**
     * Draws a line by stamping a {@code thickness x thickness} square at evenly spaced points,
     * two per pixel of the longer axis.
     */
    public void line(final float ax, final float ay, final float bx, final float by, final int argb, final int thickness) {
        final var dx = bx - ax;
        final var dy = by - ay;
        // Two samples per pixel of the longer axis, at least one: (0,0) to (10,3) gives 20 steps
        // and 21 stamps. The stamps overlap, so a translucent colour blends several times over the
        // same pixels.
        final var steps = (int) Math.max(1.0, Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * 2.0f));
        for (var i = 0; i <= steps; i++) {
            final var t = (float) i / steps;
            final var x = Math.round(ax + dx * t);
            final var y = Math.round(ay + dy * t);
            fill(x, y, x + thickness, y + thickness, argb);
        }
    }

    /** Filled circle drawn as one horizontal span per row. */
    public void disc(final int cx, final int cy, final int radius, final int color) {
        for (var y = -radius; y <= radius; y++) {
            // Half-width of the row, with +0.5 for rounding: radius 3 at y = 0 gives sqrt(9.5),
            // truncated to 3, a 7-pixel span.
            final var halfWidth = (int) Math.sqrt(radius * radius - y * y + 0.5);
            fill(cx - halfWidth, cy + y, cx + halfWidth + 1, cy + y + 1, color);
        }
    }

    // ---- upload/draw ----

    /** Uploads pending changes and blits the surface at its position and natural size. */
    public void draw(final GuiGraphicsExtractor g) { draw(g, width, height); }

    /**
     * Stretches the whole texture (UV 0..1) into w by h at the current position, and does nothing
     * before the first moveTo.
     */
    public void draw(final GuiGraphicsExtractor g, final int w, final int h) {
        if (tex == null) {
            return;
        }
        // Uploads only when something was painted since the last draw.
        if (dirty) {
            tex.upload();
            dirty = false;
        }
        g.blit(tex.getTextureView(), tex.getSampler(), ox, oy, ox + w, oy + h, 0, 1, 0, 1);
    }

    /** Frees the GPU texture. */
    @Override
    public void close() {
        // Calling again does nothing; a later moveTo allocates a new texture.
        if (tex != null) {
            tex.close();
            tex = null;
        }
    }

    /** Straight-alpha source-over blend of {@code src} onto {@code dst}. */
    private static int over(final int dst, final int src) {
        // Straight alpha: the output alpha is a + (1 - a) * dstAlpha, and each channel is a
        // weighted sum divided by it. 50 % white over opaque black gives alpha 255 and channels of
        // 128.
        final var a = (src >>> 24) / 255f;
        final var b = (dst >>> 24) / 255f * (1 - a);
        final var o = a + b;
        // Two fully transparent inputs give transparent black, without dividing by zero.
        if (o <= 0) {
            return 0;
        }
        final var r = Math.round(((src >> 16 & 255) * a + (dst >> 16 & 255) * b) / o);
        final var gr = Math.round(((src >> 8 & 255) * a + (dst >> 8 & 255) * b) / o);
        final var bl = Math.round(((src & 255) * a + (dst & 255) * b) / o);
        return Math.round(o * 255) << 24 | r << 16 | gr << 8 | bl;
    }
}
