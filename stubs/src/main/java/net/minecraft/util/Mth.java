// Stand-in for Minecraft's Mth: only what this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The textbook HSV to RGB conversion; hue, saturation and value in 0..1, the result packed as 0xRRGGBB. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        // Hues outside 0..1 wrap here, so 1.25 acts as 0.25; Minecraft's version does not take the
        // fraction first.
        float h = (hue - (float) Math.floor(hue)) * 6f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);
        float[] rgb = switch (sector) {
            case 0 -> new float[] {value, t, p};
            case 1 -> new float[] {q, value, p};
            case 2 -> new float[] {p, value, t};
            case 3 -> new float[] {p, q, value};
            case 4 -> new float[] {t, p, value};
            default -> new float[] {value, p, q};
        };
        int packed = 0;
        for (float c : rgb) packed = packed << 8 | Math.clamp((int) (c * 255), 0, 255);
        return packed;
    }
}
