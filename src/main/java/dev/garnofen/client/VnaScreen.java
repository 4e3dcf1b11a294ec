package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Band;
import dev.garnofen.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Vector network analyser display: an SWR plot with optional R/X traces and
 * a Smith chart of the same sweep.
 *
 * <p>Γ and SWR are computed client-side from the impedances the server sends.</p>
 */
public class VnaScreen extends Screen {
    private static final int W = 420;
    private static final int H = 240;

    private static final int YELLOW = 0xFFFFE135;
    private static final int CYAN = 0xFF3FE0FF;
    private static final int GREEN = 0xFF60FF80;
    private static final int MAGENTA = 0xFFFF6AD5;
    private static final int GRID = 0xFF2A2F36;
    private static final int DIM = 0xFF6F7A86;
    /** SWR grid lines and their labels. */
    private static final double[] SWR_LINES = {1, 1.5, 2, 3, 5, 10};
    /**
     * Must stay index-aligned with SWR_LINES; drawSwrPlot pairs them by position.
     */
    private static final String[] SWR_LABELS = {"1", "1.5", "2", "3", "5", "10"};

    /**
     * Smith grid: constant-resistance and constant-reactance circles, in
     * normalised units. They are drawn once into the canvas.
     */
    private static final double[] SMITH_R = {0, 0.2, 0.5, 1, 2, 5};
    /**
     * Each value is drawn twice, as the +jX arc and the -jX arc.
     */
    private static final double[] SMITH_X = {0.2, 0.5, 1, 2, 5};

    private Payloads.VnaData data;
    private boolean showRx = true;
    /**
     * -1 means no cursor yet. drawSwrPlot sets it on every frame, to the sample under the mouse or
     * to the SWR minimum.
     */
    private int marker = -1;

    private int left;
    private int top;
    private final List<Btn> buttons = new ArrayList<>();

    // Cached derived data
    private double[] gRe = new double[0];
    private double[] gIm = new double[0];
    private double[] swrA = new double[0];
    /**
     * Index of the lowest SWR. It is 0 for an empty sweep.
     */
    private int minIdx;
    private final String[] axis = new String[5];
    /** Readout lines, rebuilt only when the sweep or the marker changes. */
    private String l2 = "";
    private String l1 = "";
    /**
     * -2 matches no sample index, so the next drawReadout rebuilds l1.
     */
    private int readoutFor = -2;
    /**
     * Both plots live here: the SWR trace and the dense Smith locus stop
     * being per-vertex GUI draw calls and become one texture, repainted
     * only when the sweep or the view changes and never when the cursor moves.
     */
    private final PixelCanvas plot = new PixelCanvas("vna", W - 16, 189);
    private boolean plotDirty = true;

    private record Btn(int x, int y, int w, String label, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + 12;
        }
    }

    public VnaScreen(Payloads.VnaData data) {
        super(Component.translatable("item.garnofen.vna"));
        this.data = data;
        analyse();
    }

    public BlockPos pos() {
        return data.pos();
    }

    /**
     * A new sweep invalidates every cache: the marker, Γ/SWR, the texture and the readout line.
     */
    public void onData(Payloads.VnaData data) {
        this.data = data;
        marker = -1;
        analyse();
        plotDirty = true;
        readoutFor = -2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        buttons.clear();
        int x = left + 8;
        int y = top + H - 30;
        // Band buttons: each sweeps its band plus a margin on either side.
        for (Band b : Band.values()) {
            // "20m" becomes "20". "70cm" would lose its m and become "70c", so the m is put back.
            String l = b.label.replace("m", "").replace("70c", "70cm");
            buttons.add(new Btn(x, y, 22, l, () -> {
                // The margin is half the band's width or 1/40 of its default frequency, whichever
                // is larger. For example, 14.000–14.350 MHz with a default of 14.175 MHz gives
                // max(175 kHz, 354 kHz), a 354 kHz margin.
                long m = Math.max((b.high - b.low) / 2, b.defaultFrequency / 40);
                sweep(b.low - m, b.high + m);
            }));
            // The 24 px pitch is a 22 px button plus a 2 px gap.
            x += 24;
        }
        y += 14;
        x = left + 8;
        buttons.add(new Btn(x, y, 22, "◀", () -> pan(-0.25)));
        buttons.add(new Btn(x + 24, y, 22, "▶", () -> pan(0.25)));
        buttons.add(new Btn(x + 48, y, 22, "-", () -> zoom(2.0)));
        buttons.add(new Btn(x + 72, y, 22, "+", () -> zoom(0.5)));
        buttons.add(new Btn(x + 96, y, 34, "AUTO", this::auto));
        buttons.add(new Btn(x + 132, y, 34, "R/X", () -> {
            showRx = !showRx;
            plotDirty = true;
        }));
        buttons.add(new Btn(x + 168, y, 46, "HF WIDE", () -> sweep(1_000_000L, 55_000_000L)));
        buttons.add(new Btn(x + 216, y, 50, "VHF WIDE", () -> sweep(100_000_000L, 480_000_000L)));
    }

    @Override
    public void removed() {
        plot.close();
        super.removed();
    }

    // ------------------------------------------------------------------
    // Sweep navigation
    // ------------------------------------------------------------------

    private void sweep(long start, long stop) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(ModSounds.CLICK, 1.2f, 0.4f));
        // Only the start is floored, at 100 kHz. Near the bottom, a pan or zoom therefore shrinks
        // the span instead of shifting it.
        ClientPlayNetworking.send(new Payloads.VnaSweep(data.pos(), Math.max(100_000L, start), stop));
    }

    private void pan(double fraction) {
        long span = data.stop() - data.start();
        // For example, a 2 MHz span with fraction 0.25 moves both edges by 500 kHz.
        long d = (long) (span * fraction);
        sweep(data.start() + d, data.stop() + d);
    }

    private void zoom(double factor) {
        // The factor is new span / old span. The marker is normally set by the last frame, so zoom
        // centres on the cursor, or on the SWR minimum when the mouse is outside the plot.
        long centre = marker >= 0 ? freqAt(marker) : (data.start() + data.stop()) / 2;
        long half = (long) ((data.stop() - data.start()) * factor / 2);
        sweep(centre - half, centre + half);
    }

    /** SWR-minimum centring: one click from "flat line" to "there's the dip". */
    private void auto() {
        int min = minIndex();
        long centre = freqAt(min);
        long[] bw = bandwidth(min);
        // The new span is three times the 2:1 bandwidth, with a half-width of at least 20 kHz. A
        // 200 kHz bandwidth gives ±300 kHz. With no 2:1 region, the span halves around the
        // minimum.
        long half = bw == null ? (data.stop() - data.start()) / 4 : Math.max(20_000L, (bw[1] - bw[0]) * 3 / 2);
        sweep(centre - half, centre + half);
    }

    // ------------------------------------------------------------------
    // Data analysis
    // ------------------------------------------------------------------

    private int n() {
        return data.re().length;
    }

    private long freqAt(int i) {
        // Sample 0 maps to start and sample n-1 to stop. Multiplying before dividing keeps the Hz
        // exact, and max(1, …) avoids a zero divisor when n is 0 or 1.
        return data.start() + (data.stop() - data.start()) * i / Math.max(1, n() - 1);
    }

    /** Precomputes Γ against 50 Ω, the SWR, its minimum, the axis labels and the summary line. */
    private void analyse() {
        int n = n();
        double[] re = new double[n], im = new double[n], s = new double[n];
        for (int i = 0; i < n; i++) {
            double r = data.re()[i], x = data.im()[i];
            // Γ = (Z − 50)/(Z + 50), computed by multiplying through by the conjugate of Z + 50. d
            // is the squared magnitude of that denominator.
            double dr = r + 50, d = dr * dr + x * x;
            re[i] = ((r - 50) * dr + x * x) / d;
            im[i] = (x * dr - (r - 50) * x) / d;
            // |Γ| is capped below 1 so the SWR stays finite: at most 1.9995/0.0005 = 3999.
            double m = Math.min(0.9995, Math.hypot(re[i], im[i]));
            s[i] = (1 + m) / (1 - m);
        }
        gRe = re;
        gIm = im;
        swrA = s;
        int best = 0;
        // Ties keep the earliest sample.
        for (int i = 1; i < n; i++) if (s[i] < s[best]) best = i;
        minIdx = best;
        for (int i = 0; i <= 4; i++) {
            axis[i] = fmtMhz(data.start() + (data.stop() - data.start()) * i / 4);
        }
        // The 2:1 bandwidth comes from the trace we already hold.
        if (n == 0) {
            l2 = "";
            return;
        }
        int min = best;
        long[] bw = bandwidth(min);
        l2 = String.format(Locale.ROOT, "MIN SWR %.2f @ %s MHz   ", swr(min), fmtMhz(freqAt(min)))
                + (bw == null ? L.t("garnofen.vna.no_bw")
                : String.format(Locale.ROOT, "2:1 BW %s - %s MHz (%s)", fmtMhz(bw[0]), fmtMhz(bw[1]),
                bw[1] - bw[0] >= 1_000_000 ? String.format(Locale.ROOT, "%.2f MHz", (bw[1] - bw[0]) / 1e6)
                        : (bw[1] - bw[0]) / 1000 + " kHz"));
    }

    /**
     * Returns the frequencies at the edges of the contiguous run of samples with SWR ≤ 2 around
     * min, so the edges are only as fine as one sample step. Returns null when there are no samples
     * or min itself is above 2:1.
     */
    private long[] bandwidth(int min) {
        if (n() == 0 || swr(min) > 2.0) return null;
        int a = min, b = min;
        while (a > 0 && swr(a - 1) <= 2.0) a--;
        while (b < n() - 1 && swr(b + 1) <= 2.0) b++;
        return new long[]{freqAt(a), freqAt(b)};
    }

    private double swr(int i) {
        return swrA[i];
    }

    private int minIndex() {
        return minIdx;
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Btn b : buttons) {
            if (b.contains(event.x(), event.y())) {
                b.action.run();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolling up zooms in and scrolling down zooms out. The two factors are not exact
        // inverses (0.7 × 1.4 = 0.98). The scroll is always consumed.
        if (scrollY != 0) zoom(scrollY > 0 ? 0.7 : 1.4);
        return true;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
        Draw.panel(g, left, top, W, H, 0xFF2E3238, 0xFF16181B);

        g.text(font, "HV-4 VECTOR NETWORK ANALYZER", left + 8, top + 4, 0xFFC8CCD2, false);
        Draw.smallText(g, font, "S11  201 pts", left + W - 52, top + 5, DIM, 0.7F);
        Draw.disc(g, left + W - 64, top + 8, 3, 0xFFD8C27A);

        // sw and sh must stay equal to the canvas size given at the plot field.
        int sx = left + 8, sy = top + 17, sw = W - 16, sh = 189;
        int px = sx + 22, py = sy + 14;       // SWR plot frame
        int pw = 222, ph = 120;
        // With radius 62, the chart's right edge sits 20 px inside the inset.
        int cx = sx + sw - 82, cy = py + 62;  // Smith centre
        int radius = 62;

        Draw.inset(g, sx, sy, sw, sh, 0xFF05070A);

        // The two plots are one texture; repainting it (dense traces are
        // thousands of squares as GUI quads) happens only on change.
        boolean moved = plot.moveTo(sx, sy);
        if (moved || plotDirty) {
            plotDirty = false;
            plot.clear(0xFF05070A);
            paintPlot(plot, px, py, pw, ph, cx, cy, radius);
        }
        plot.draw(g);

        Draw.smallText(g, font, L.r(data.description()),
                sx + 3, sy + 2, DIM, 0.65F);

        // This must run before drawSmith and drawReadout, because it sets this frame's marker.
        drawSwrPlot(g, px, py, pw, ph, mouseX, mouseY);
        drawSmith(g, cx, cy, radius);

        // Readout panel
        drawReadout(g, sx + 3, py + ph + 14, sw - 6);

        // Buttons
        for (Btn b : buttons) {
            boolean hover = b.contains(mouseX, mouseY);
            Draw.panel(g, b.x, b.y, b.w, 12, hover ? 0xFF55595F : 0xFF46494E, hover ? 0xFF2E3034 : 0xFF26282B);
            float tw = Draw.smallWidth(font, b.label, 0.7F);
            Draw.smallText(g, font, b.label, b.x + (b.w - tw) / 2, b.y + 3, 0xFFE0E4E8, 0.7F);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** SWR axis: log-spaced so 1:1 hugs the bottom and 10:1 the top. */
    private float swrY(double swr, int py, int ph) {
        // The scale is log10, so 1:1 maps to the bottom, 2:1 to about 30% of the height, 3:1 to
        // about 48% and 10:1 to the top. Values outside 1–10 are clamped to the edges.
        double v = Math.log10(Math.clamp(swr, 1.0, 10.0));
        return (float) (py + ph - v * ph);
    }

    /**
     * Rasterises both plots into their canvas. Runs when the canvas moves or
     * the plot is marked dirty; otherwise the texture is reused as-is, and
     * the cursor is drawn as GUI quads over it.
     */
    private void paintPlot(PixelCanvas c, int px, int py, int pw, int ph, int cx, int cy, int radius) {
        // SWR grid; the 2:1 line is emphasised.
        for (int i = 0; i <= 10; i++) {
            int x = px + i * pw / 10;
            c.fill(x, py, x + 1, py + ph, GRID);
        }
        for (double s : SWR_LINES) {
            int y = Math.round(swrY(s, py, ph));
            c.fill(px, y, px + pw, y + 1, s == 2 ? 0xFF4A3A20 : GRID);
        }

        int n = n();
        // R/X traces, ±250 Ω around the centre line.
        if (showRx) {
            float mid = py + ph / 2f;
            // This line is 0 Ω. Values of ±250 Ω reach the plot edges, and anything beyond is
            // clamped.
            c.fill(px, (int) mid, px + pw, (int) mid + 1, 0xFF1E3A2A);
            // Segments need at least two samples. With n = 1 the loop never runs, so n - 1 is
            // never a zero divisor here.
            for (int i = 1; i < n; i++) {
                float x0 = px + (float) (i - 1) * pw / (n - 1);
                float x1 = px + (float) i * pw / (n - 1);
                float r0 = (float) Math.clamp(mid - (data.re()[i - 1] / 250.0) * ph / 2, py, py + ph);
                float r1 = (float) Math.clamp(mid - (data.re()[i] / 250.0) * ph / 2, py, py + ph);
                float i0 = (float) Math.clamp(mid - (data.im()[i - 1] / 250.0) * ph / 2, py, py + ph);
                float i1 = (float) Math.clamp(mid - (data.im()[i] / 250.0) * ph / 2, py, py + ph);
                c.line(x0, r0, x1, r1, 0xAA60FF80, 1);
                c.line(x0, i0, x1, i1, 0xAA3FE0FF, 1);
            }
        }
        // SWR trace.
        for (int i = 1; i < n; i++) {
            float x0 = px + (float) (i - 1) * pw / (n - 1);
            float x1 = px + (float) i * pw / (n - 1);
            c.line(x0, swrY(swrA[i - 1], py, ph), x1, swrY(swrA[i], py, ph), YELLOW, 1);
        }

        // Smith chart grid, the 2:1 circle and the locus.
        for (double r : SMITH_R) {
            // The constant-R circle has centre r/(1+r) and radius 1/(1+r). r = 0 is the unit rim,
            // and r = 1 (highlighted) has centre 0.5 and radius 0.5.
            double ccx = r / (1 + r), rr = 1 / (1 + r);
            circle(c, cx, cy, radius, ccx, 0, rr, r == 1 ? 0xFF3A4A5A : GRID);
        }
        for (double x : SMITH_X) {
            // The constant-X arcs have centre (1, ±1/x) and radius 1/x. circle() clips them to the
            // unit disc.
            circle(c, cx, cy, radius, 1, 1 / x, 1 / x, GRID);
            circle(c, cx, cy, radius, 1, -1 / x, 1 / x, GRID);
        }
        c.fill(cx - radius, cy, cx + radius, cy + 1, GRID);
        // |Γ| = 1/3 is exactly SWR 2: (1 + 1/3)/(1 − 1/3) = 2.
        circle(c, cx, cy, radius, 0, 0, 1 / 3.0, 0xFF4A3A20);
        for (int i = 1; i < n; i++) {
            // Screen y grows downward, so +Im Γ is subtracted.
            c.line(cx + (float) gRe[i - 1] * radius, cy - (float) gIm[i - 1] * radius,
                    cx + (float) gRe[i] * radius, cy - (float) gIm[i] * radius, CYAN, 1);
        }
    }

    private void drawSwrPlot(GuiGraphicsExtractor g, int px, int py, int pw, int ph, int mouseX, int mouseY) {
        for (int k = 0; k < SWR_LINES.length; k++) {
            int y = Math.round(swrY(SWR_LINES[k], py, ph));
            String l = SWR_LABELS[k];
            Draw.smallText(g, font, l, px - 4 - Draw.smallWidth(font, l, 0.6F), y - 2, YELLOW, 0.6F);
        }
        Draw.smallText(g, font, "SWR", px - 20, py + ph + 3, YELLOW, 0.6F);

        int n = n();
        if (showRx) {
            Draw.smallText(g, font, "R", px + pw + 3, py, GREEN, 0.6F);
            Draw.smallText(g, font, "X", px + pw + 3, py + 8, CYAN, 0.6F);
            Draw.smallText(g, font, "±250Ω", px + pw + 3, py + 16, DIM, 0.55F);
        }

        // Cursor follows the mouse inside the plot, otherwise the minimum.
        if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
            // Picks the sample nearest the mouse's x position.
            marker = Math.round((float) (mouseX - px) / pw * (n - 1));
        } else {
            marker = minIndex();
        }
        // An empty sweep has no sample to mark.
        if (n > 0) {
            float mx = px + (float) marker * pw / (n - 1);
            g.fill((int) mx, py, (int) mx + 1, py + ph, 0x88FF6AD5);
            float my = swrY(swr(marker), py, ph);
            // Magenta delta marker: three lines, no bitmap needed.
            g.fill((int) mx - 2, (int) my - 5, (int) mx + 3, (int) my - 4, MAGENTA);
            g.fill((int) mx - 1, (int) my - 4, (int) mx + 2, (int) my - 3, MAGENTA);
            g.fill((int) mx, (int) my - 3, (int) mx + 1, (int) my - 2, MAGENTA);
        }

        // Frequency axis labels, kept inside the plot's width.
        for (int i = 0; i <= 4; i++) {
            String l = axis[i];
            float w = Draw.smallWidth(font, l, 0.6F);
            float x = px + i * pw / 4f - w / 2;
            // A label may overhang the frame by at most 6 px on either side.
            Draw.smallText(g, font, l, Math.clamp(x, px - 6, px + pw - w + 6), py + ph + 3, DIM, 0.6F);
        }
    }

    private void drawSmith(GuiGraphicsExtractor g, int cx, int cy, int radius) {
        Draw.smallText(g, font, "2:1",
                cx + radius / 3f + 1, cy - 7, 0xFF8A6A30, 0.55F);
        Draw.smallText(g, font, "SMITH", cx - radius, cy - radius, CYAN, 0.6F);
        Draw.smallText(g, font, "+jX", cx - 6, cy - radius - 1, DIM, 0.55F);
        Draw.smallText(g, font, "-jX", cx - 6, cy + radius - 4, DIM, 0.55F);

        // Marker dot and start/end labels.
        int n = n(), m = Math.max(0, marker);
        if (n == 0) return;
        Draw.disc(g, Math.round(cx + (float) gRe[m] * radius), Math.round(cy - (float) gIm[m] * radius), 2, MAGENTA);
        Draw.smallText(g, font, "S", cx + (float) gRe[0] * radius + 2, cy - (float) gIm[0] * radius - 3, DIM, 0.5F);
        Draw.smallText(g, font, "E",
                cx + (float) gRe[n - 1] * radius + 2, cy - (float) gIm[n - 1] * radius - 3, DIM, 0.5F);
    }

    /**
     * A chart circle of centre (ccx, ccy) and radius rr, in Γ units, stroked
     * into the canvas as single pixels. Points outside the unit disc are
     * skipped.
     */
    private static void circle(PixelCanvas c, int cx, int cy, int radius,
                               double ccx, double ccy, double rr, int color) {
        // At least 48 points, more for larger circles. The unit rim at radius 62 gets 248 points.
        int steps = (int) Math.max(48, rr * radius * 4);
        for (int i = 0; i < steps; i++) {
            double t = 2 * Math.PI * i / steps;
            double gx = ccx + rr * Math.cos(t), gy = ccy + rr * Math.sin(t);
            // The small tolerance keeps rim points that rounding pushes just past 1.
            if (gx * gx + gy * gy > 1.0001) continue;
            int x = (int) Math.round(cx + gx * radius), y = (int) Math.round(cy - gy * radius);
            c.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void drawReadout(GuiGraphicsExtractor g, int x, int y, int w) {
        // l1 is formatted only when the cursor lands on a different sample, not on every frame.
        int i = Math.max(0, marker);
        if (i != readoutFor) {
            readoutFor = i;
            l1 = n() == 0 ? "" : markerLine(i);
        }
        g.text(font, l1, x, y, MAGENTA, false);
        Draw.smallText(g, font, l2, x, y + 11, YELLOW, 0.75F);
    }

    private String markerLine(int i) {
        long f = freqAt(i);
        double r = data.re()[i], xv = data.im()[i];
        double s = swr(i), mag = Math.hypot(gRe[i], gIm[i]);
        // RL = −20·log10|Γ|. |Γ| = 1/3 gives 9.5 dB. The 1e-6 floor turns a perfect match into 120
        // dB rather than infinity.
        double rl = -20 * Math.log10(Math.max(1e-6, mag));
        double omega = 2 * Math.PI * f;
        // Reactance under 0.5 Ω counts as resonant. Otherwise L = X/ω or C = −1/(ωX). For example,
        // X = +100 Ω at 10 MHz gives about 1.59 µH.
        String comp = Math.abs(xv) < 0.5 ? L.t("garnofen.vna.resonant")
                : xv > 0 ? String.format(Locale.ROOT, "L = %s", eng(xv / omega, "H"))
                : String.format(Locale.ROOT, "C = %s", eng(-1 / (omega * xv), "F"));
        return String.format(Locale.ROOT,
                "MKR %s MHz   Z = %.1f %s j%.1f Ω   SWR %.2f   RL %.1f dB   |Γ| %.3f   %s",
                fmtMhz(f), r, xv < 0 ? "-" : "+", Math.abs(xv), s, rl, mag, comp);
    }

    private static String fmtMhz(long hz) {
        // 145,500,000 prints as "145.50" and 14,074,000 as "14.074".
        return hz >= 100_000_000 ? String.format(Locale.ROOT, "%.2f", hz / 1e6)
                : String.format(Locale.ROOT, "%.3f", hz / 1e6);
    }

    private static String eng(double v, String unit) {
        double a = Math.abs(v);
        // There is no larger prefix, so 1 mH prints as "1000.00 µH".
        if (a >= 1e-6) return String.format(Locale.ROOT, "%.2f \u00b5%s", v * 1e6, unit);
        if (a >= 1e-9) return String.format(Locale.ROOT, "%.1f n%s", v * 1e9, unit);
        return String.format(Locale.ROOT, "%.1f p%s", v * 1e12, unit);
    }
}
