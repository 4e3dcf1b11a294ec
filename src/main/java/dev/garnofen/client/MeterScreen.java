package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.RadioSettings;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Cross-needle SWR/power meter screen: the FWD needle pivots below the
 * window's left corner, the REF needle below its right corner, and the SWR is
 * read from curves where the two needles cross. A digital readout plate sits
 * under the meter. The server streams data while open; closing stops it.
 */
public class MeterScreen extends Screen {
    private static final int W = 240;
    private static final int H = 176;

    private final BlockPos pos;
    private Payloads.MeterData data;
    private float fwdNeedle, refNeedle; // smoothed scale fractions
    private int range; // full-scale forward watts

    public MeterScreen(Payloads.MeterData data) {
        super(Component.translatable("block.garnofen.swr_meter"));
        this.pos = data.pos();
        this.data = data;
    }

    public BlockPos pos() { return pos; }
    public void onData(Payloads.MeterData d) { this.data = d; }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Tells the server to stop streaming for this block, and frees the cached face.
     */
    @Override public void removed() {
        ClientPlayNetworking.send(new Payloads.Action(
                new Payloads.RadioRef(pos, false), "close", ""));
        face.close();
        super.removed();
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    // Shared 0..1 -> angle mapping for the face and the needles. FWD amplitude
    // = sqrt(P/range); REF = sqrt(P/(range/5)), so both full-scale at 1.0.
    private double fwdAngle(float f) { return Math.toRadians(12 + 50 * f); }
    private double refAngle(float f) { return Math.toRadians(-12 - 50 * f); }
    /**
     * This depends on range having been set by extractRenderState; before the first frame range is
     * 0. Negative watts are treated as 0.
     */
    private float scaleFwd(double watts) { return (float) Math.sqrt(Math.max(0, watts) / range); }
    private float scaleRef(double watts) { return (float) Math.sqrt(Math.max(0, watts) / (range / 5.0)); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int left = (width - W) / 2;
        int top = (height - H) / 2;
        // Auto range: 20, 200 or 2000 W full scale.
        range = data.forward() > 200 ? 2000 : data.forward() > 20 ? 200 : 20;

        // Case shadow + faceplate.
        g.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
        Draw.panel(g, left, top, W, H, 0xFF3C4046, 0xFF202226);
        g.text(font, "CN-2000 CROSS-NEEDLE SWR / POWER METER", left + 8, top + 5, 0xFFC8CCD2, false);

        // Meter window: cream face with a glass sheen.
        int mx = left + 10;
        int my = top + 18;
        int mw = W - 20;
        int mh = 110;
        Draw.inset(g, mx, my, mw, mh, 0xFF101010);
        g.fillGradient(mx + 1, my + 1, mx + mw - 1, my + mh - 1, 0xFFF4EBCF, 0xFFE0D4B0);

        // Pivots below the window's bottom corners: FWD left, REF right; the
        // needles cross between them.
        fx = mx + 16;
        fy = my + mh + 8;
        rx = mx + mw - 16;
        ry = fy;

        // Static face (curves, ticks, labels), cached per origin and range.
        if (face.moveTo(mx + 1, my + 1, range)) paintFace();

        // The scissor keeps the needles inside the window; at 114px long they run past its top.
        g.enableScissor(mx + 1, my + 1, mx + mw - 1, my + mh - 1);
        face.draw(g);
        // Scale numerals drawn over the face through the text matrix.
        for (int i = 0; i < labelCount; i++)
            Draw.smallText(g, font, labelText[i], labelX[i], labelY[i], labelColor[i], labelScale[i]);

        // Position-hold needles with a per-frame lerp.
        float tf = Mth.clamp(scaleFwd(data.forward()), 0, 1.05f);
        float tr = Mth.clamp(scaleRef(data.reflected()), 0, 1.05f);
        // The lerp moves 0.25 of the gap per frame, so needle speed depends on frame rate.
        fwdNeedle += (tf - fwdNeedle) * 0.25f;
        refNeedle += (tr - refNeedle) * 0.25f;
        double fa = fwdAngle(fwdNeedle);
        double ra = refAngle(refNeedle);
        float len = 114;
        Draw.lineQuad(g, fx, fy, fx + (float) Math.sin(fa) * len, fy - (float) Math.cos(fa) * len, 0xFF101010, 1);
        Draw.lineQuad(g, rx, ry, rx + (float) Math.sin(ra) * len, ry - (float) Math.cos(ra) * len, 0xFFB01818, 1);
        g.disableScissor();
        Draw.smallText(g, font, "FWD", mx + 4, my + mh - 9, 0xFF202020, 0.7f);
        Draw.smallText(g, font, "REF", mx + mw - 18, my + mh - 9, 0xFF2040A0, 0.7f);
        Draw.smallText(g, font, "SWR", mx + mw / 2f - 6, my + 4, 0xFFB01818, 0.7f);
        // This is drawn after the needles so the sheen covers them too.
        g.fillGradient(mx + 1, my + 1, mx + mw - 1, my + 8, 0x30FFFFFF, 0x00FFFFFF);

        // Digital readout plate.
        int dy = my + mh + 6;
        Draw.inset(g, mx, dy, mw, 26, 0xFF061206);
        int on = 0xFF5CFF8A;
        String l1 = String.format(Locale.ROOT, "FWD %s   REF %s   SWR %s",
                formatW(data.forward()), formatW(data.reflected()),
                data.forward() <= 0 ? "---" : String.format(Locale.ROOT, "%.2f:1", data.swr()));
        g.text(font, l1, mx + 4, dy + 3, on, false);
        String l2 = data.frequency() == 0 ? L.t("garnofen.meter.nothing")
                : RadioSettings.formatMhz(data.frequency()) + " MHz   "
                + (data.keyed() ? "\u25cf ON AIR" : "PEAK HOLD")
                + "   " + L.t("garnofen.meter.range", range);
        Draw.smallText(g, font, l2, mx + 4, dy + 15, data.keyed() ? 0xFFFF7070 : 0xFF3FA860, 0.75f);

        super.extractRenderState(g, mouseX, mouseY, a);
    }

    /**
     * Sized to the window interior: W - 22 = 218 = mw - 2, and 108 = mh - 2.
     */
    private final PixelCanvas face = new PixelCanvas("meter face", W - 22, 108);

    // Scale numerals: positions resolved at canvas-paint time and drawn
    // every frame through the text matrix, below the needles.
    private static final int MAX_LABELS = 13; // 5 SWR + 8 power numerals
    private final String[] labelText = new String[MAX_LABELS];
    private final float[] labelX = new float[MAX_LABELS], labelY = new float[MAX_LABELS],
            labelScale = new float[MAX_LABELS];
    private final int[] labelColor = new int[MAX_LABELS];
    private int labelCount;

    private float fx, fy, rx, ry; // pivots
    private static final float LEN = 112; // FWD scale radius

    /** Paints the constant-SWR curves, the FWD and REF scale ticks and their
     *  labels into the face canvas. SWR curves trace the needle crossings for
     *  each SWR over the forward power range; power labels follow the
     *  square-root scale. */
    private void paintFace() {
        PixelCanvas c = face;
        c.clear(0);
        labelCount = 0;

        float[] swrs = {1.2f, 1.5f, 2f, 3f, 5f};
        for (float swr : swrs) {
            // This is the reflection coefficient for the SWR; reflected power is forward power
            // times its square. For example, SWR 2 gives 1/3, so 90 W forward means 10 W
            // reflected.
            double gamma = (swr - 1) / (swr + 1);
            for (int i = 4; i <= 100; i++) { // dotted curve of constant SWR
                // Squaring i/100 makes scaleFwd(pf) exactly i/100, so the dots are evenly spaced
                // along the FWD travel.
                double pf = range * (i / 100.0) * (i / 100.0);
                double pr = pf * gamma * gamma;
                float[] p = cross(scaleFwd(pf), scaleRef(pr));
                if (p != null) c.fill((int) p[0], (int) p[1], (int) p[0] + 1, (int) p[1] + 1, 0xFFC02020);
            }
            // Each curve's label sits at its crossing for 95% of full-scale forward power.
            float[] lab = cross(scaleFwd(range * 0.95), scaleRef(range * 0.95 * gamma * gamma));
            if (lab != null)
                addLabel(String.format(Locale.ROOT, swr % 1 == 0 ? "%.0f" : "%.1f", swr),
                        lab[0] + 2, lab[1] - 6, 0xFFB01818, 0.6f);
        }
        for (int i = 0; i <= 10; i++) {
            float f = i / 10f;
            for (int s = 0; s < 2; s++) {
                double a = s == 0 ? fwdAngle(f) : refAngle(f);
                float px = s == 0 ? fx : rx;
                float r = s == 0 ? LEN : 90;
                int col = s == 0 ? 0xFF202020 : 0xFF2040A0;
                float len = i % 2 == 0 ? 6 : 3;
                float ox = px + (float) Math.sin(a) * (r - len);
                // fy serves both pivots because ry is set equal to it.
                float oy = fy - (float) Math.cos(a) * (r - len);
                float ex = px + (float) Math.sin(a) * r;
                float ey = fy - (float) Math.cos(a) * r;
                c.line(ox, oy, ex, ey, col, 1);
                // Only the even inner ticks get numerals; 0 and full scale stay blank.
                if (i % 2 == 0 && i > 0 && i < 10) {
                    double watts = (s == 0 ? range : range / 5.0) * f * f; // REF full scale is range / 5
                    String l = formatW(watts);
                    float wdt = Draw.smallWidth(font, l, 0.55f);
                    // FWD numerals sit outside their arc, REF numerals inside theirs.
                    float lr = s == 0 ? r + 6 : r - 11;
                    float lx = px + (float) Math.sin(a) * lr;
                    float ly = fy - (float) Math.cos(a) * lr;
                    addLabel(l, lx - wdt / 2, ly - 3, col, 0.55f);
                }
            }
        }
    }

    private void addLabel(String t, float x, float y, int color, float scale) {
        if (labelCount == MAX_LABELS) return; // labels past the capacity are dropped
        labelText[labelCount] = t;
        labelX[labelCount] = x; labelY[labelCount] = y;
        labelColor[labelCount] = color; labelScale[labelCount] = scale;
        labelCount++;
    }

    /** Where two values sit on the two scales: each value is an angle on its
     *  own pivot, so its ray is a line from that pivot; the two lines cross
     *  here, or null when the rays are near parallel. */
    private float[] cross(float ff, float rf) {
        double fa = fwdAngle(ff), ra = refAngle(rf);
        double fdx = Math.sin(fa), fdy = -Math.cos(fa);
        double rdx = Math.sin(ra), rdy = -Math.cos(ra);
        // This solves fpivot + t * fdir = rpivot + u * rdir by Cramer's rule. det is the 2D cross
        // product of the two directions, so it nears zero as they turn parallel; t is the distance
        // along the FWD ray.
        double det = fdx * (-rdy) - fdy * (-rdx);
        if (Math.abs(det) < 1e-6) return null; // near-parallel rays, no crossing
        double bx = rx - fx, by = ry - fy, t = (bx * (-rdy) - by * (-rdx)) / det;
        return new float[]{(float) (fx + fdx * t), (float) (fy + fdy * t)};
    }

    private static String formatW(double w) {
        // 10 W and up print as whole watts, 1..10 W with one decimal, and below 1 W with two
        // decimals. For example, 3.456 gives "3.5W".
        if (w >= 100) return String.format(Locale.ROOT, "%.0fW", w);
        if (w >= 10) return String.format(Locale.ROOT, "%.0fW", w);
        if (w >= 1) return String.format(Locale.ROOT, "%.1fW", w);
        return String.format(Locale.ROOT, "%.2fW", w);
    }

}
