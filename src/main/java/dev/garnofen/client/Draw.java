package dev.garnofen.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Gradient panels with edge lines, knobs, lines, small text and seven-segment
 * digits.
 */
public final class Draw {
    private Draw() {
    }

    /** A gradient box with a light top edge and a shaded bottom edge. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int top, int bottom) {
        g.fillGradient(x, y, x + w, y + h, top, bottom);
        // Edges are drawn over the gradient: top and left lightened from the top colour, bottom
        // and right darkened from the bottom colour.
        g.fill(x, y, x + w, y + 1, lighten(top, 40));
        g.fill(x, y, x + 1, y + h, lighten(top, 25));
        g.fill(x, y + h - 1, x + w, y + h, darken(bottom, 50));
        g.fill(x + w - 1, y, x + w, y + h, darken(bottom, 40));
    }

    /** A recessed field effect: dark edges, input-coloured fill. */
    public static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // A dark 1-pixel frame is drawn first; the bottom and right edges are then redrawn lighter
        // before the fill.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0A0A0A);
        g.fill(x - 1, y + h, x + w + 1, y + h + 1, 0xFF5A5C60);
        g.fill(x + w, y - 1, x + w + 1, y + h + 1, 0xFF46484C);
        g.fill(x, y, x + w, y + h, color);
    }

    public static int lighten(int c, int amount) {
        int r = Math.min(255, (c >> 16 & 0xFF) + amount);
        int gr = Math.min(255, (c >> 8 & 0xFF) + amount);
        int b = Math.min(255, (c & 0xFF) + amount);
        // Alpha is kept and each channel clamps, e.g. 0xFFF0F0F0 lightened by 40 gives 0xFFFFFFFF.
        return c & 0xFF000000 | r << 16 | gr << 8 | b;
    }

    public static int darken(int c, int amount) {
        int r = Math.max(0, (c >> 16 & 0xFF) - amount);
        int gr = Math.max(0, (c >> 8 & 0xFF) - amount);
        int b = Math.max(0, (c & 0xFF) - amount);
        return c & 0xFF000000 | r << 16 | gr << 8 | b;
    }

    /** Linear blend of two ARGB colors, t in [0, 1]. */
    public static int mix(int from, int to, float t) {
        t = Math.clamp(t, 0.0F, 1.0F);
        int ar = from >> 16 & 0xFF, ag = from >> 8 & 0xFF, ab = from & 0xFF, aa = from >>> 24;
        int br = to >> 16 & 0xFF, bg = to >> 8 & 0xFF, bb = to & 0xFF, ba = to >>> 24;
        // Alpha uses >>> so it is not sign-extended. The casts truncate, e.g. black to white at
        // 0.5 gives 127 per channel, 0xFF7F7F7F.
        return (int) (aa + (ba - aa) * t) << 24 | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
    }

    /** A thick line from (x0,y0) to (x1,y1), drawn as closely set square fills. */
    public static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color, int t) {
        float dx = x1 - x0, dy = y1 - y0;
        // Two steps per pixel along the longer axis so squares overlap without gaps. E.g. dx=10,
        // dy=3 gives 20 steps and 21 squares. Zero length still draws one spot.
        int steps = (int) Math.max(1, Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * 2));
        for (int i = 0; i <= steps; i++) {
            float k = (float) i / steps;
            int x = Math.round(x0 + dx * k), y = Math.round(y0 + dy * k);
            g.fill(x, y, x + t, y + t, color);
        }
    }

    /** A line drawn as one rotated, scaled quad via the pose matrix. */
    public static void lineQuad(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
                                int color, int t) {
        float dx = x1 - x0, dy = y1 - y0;
        float half = t / 2.0F;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        Matrix3x2fStack pose = g.pose();
        // Transforms apply to the fill in reverse order: scale, shift by half a thickness, rotate,
        // then move to the start. The length len+t covers both end squares, as line() does.
        pose.pushMatrix();
        pose.translate(x0 + half, y0 + half); // the 1x1 fill runs from its corner
        pose.rotate((float) Math.atan2(dy, dx));
        pose.translate(-half, -half);
        pose.scale(len + t, t);
        g.fill(0, 0, 1, 1, color);
        pose.popMatrix();
    }

    /** A filled disc, x counts right, y down (the pixel grid's convention). */
    public static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // +0.5 rounds the half-width, e.g. r=5, dy=3: sqrt(16.5)=4.06 gives 4, so the row is 9
            // pixels wide.
            int dx = (int) Math.sqrt(r * r - dy * dy + 0.5);
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /**
     * A knob: a drop shadow, a vertical light-to-shadow gradient, a slightly
     * darker cap and a light pointer line.
     */
    public static void knob(GuiGraphicsExtractor g, int cx, int cy, int r, float angle, int body) {
        disc(g, cx, cy + 1, r, 0xFF050505); // drop shadow
        for (int dy = -r; dy <= r; dy++) {
            int dx = (int) Math.sqrt(r * r - dy * dy + 0.5);
            float k = (dy + r) / (2.0F * r); // 0 top, 1 bottom
            int c = mix(lighten(body, 50), darken(body, 30), k);
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, c);
        }
        // The cap radius is at least 1, so small knobs still get a cap.
        disc(g, cx, cy, Math.max(1, r - 3), mix(body, 0xFF000000, 0.15F)); // cap
        // Pointer towards the rim, angle in degrees, 0 = straight up
        float a = (float) Math.toRadians(angle);
        // The pointer runs from r-5 to r-1. sin for x and -cos for y make 90 degrees point right.
        line(g, cx + (float) Math.sin(a) * (r - 5), cy - (float) Math.cos(a) * (r - 5),
                cx + (float) Math.sin(a) * (r - 1), cy - (float) Math.cos(a) * (r - 1),
                0xFFE8E8E8, 1);
    }

    /** Text drawn at the given scale via a pose scale. */
    public static void smallText(GuiGraphicsExtractor g, Font font, String text,
                                 float x, float y, int color, float scale) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        pose.popMatrix();
    }

    /** Width of a text drawn at the given scale. */
    public static float smallWidth(Font font, String text, float scale) {
        return font.width(text) * scale;
    }

    /**
     * Bit 6-i of each mask lights segment i, in the order listed in sevenSeg.
     */
    private static final int[] SEGMENTS = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};

    /**
     * One seven-segment digit in a w x h cell, segments t thick, lit in `on`,
     * unlit in `off`. Digits outside 0-9 show all segments unlit.
     */
    public static void sevenSeg(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                int digit, int on, int off, int t) {
        // An out-of-range digit gets mask 0, so every segment is drawn unlit.
        int mask = digit < 0 || digit > 9 ? 0 : SEGMENTS[digit];
        int half = h / 2;
        // The middle bar is centred on half, e.g. t=3 spans y+half-1 to y+half+2.
        int[][] segs = { // top, top-right, bottom-right, bottom, bottom-left, top-left, middle
                {x + t, y, x + w - t, y + t},
                {x + w - t, y + t, x + w, y + half},
                {x + w - t, y + half, x + w, y + h - t},
                {x + t, y + h - t, x + w - t, y + h},
                {x, y + half, x + t, y + h - t},
                {x, y + t, x + t, y + half},
                {x + t, y + half - t / 2, x + w - t, y + half - t / 2 + t}
        };
        for (int i = 0; i < 7; i++) {
            boolean lit = (mask & (1 << (6 - i))) != 0;
            int[] s = segs[i];
            g.fill(s[0], s[1], s[2], s[3], lit ? on : off);
        }
    }
}
