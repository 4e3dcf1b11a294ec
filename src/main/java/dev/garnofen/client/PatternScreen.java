/*
 * Computes antenna gain curves for the antenna described by a Payloads.PatternOpen request and
 * shows them as an azimuth cut and an elevation plot with band and cut-angle buttons. The
 * constructor builds the radial system and calls compute(). compute() samples g() into az, elFront
 * and elBack, derives peak gain, takeoff angle, F/B and beamwidth, rebuilds every label string and
 * sets plotDirty. Button actions change freq or elevationCut and call compute() again. Each frame,
 * extractRenderState repaints the shared PixelCanvas through paintPlot only when moveTo reports a
 * move or plotDirty is set, then draws the text and buttons; removed() closes the canvas.
 */
package dev.garnofen.client;

import dev.garnofen.antenna.AntennaPattern;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.RadialSystem;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Band;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Antenna pattern analyzer: azimuth cut and elevation plot, rasterised into <strong>one</strong>
 * cached {@link PixelCanvas}. The two charts are disjoint patches of that single texture, which
 * is only repainted when the curves change or the surface moves.
 */
public class PatternScreen extends Screen {
    private static final int W = 420;
    private static final int H = 244;
    /**
     * radius() puts maxGain on the outer radius and maxGain minus RANGE at the centre, so a gain
     * 10 dB below peak lands at r * (1 - 10/35), about 0.71 r.
     */
    private static final double RANGE = 35.0; // dB from peak to the centre of the circle

    private static final int TRACE = 0xFF3FE0FF;
    private static final int ACCENT = 0xFFFFC23A;
    private static final int GRID = 0xFF2A2F36;
    private static final int DIM = 0xFF7A8592;
    /**
     * Ring levels are in dB relative to maxGain. The 0 dB ring gets a brighter colour than GRID in
     * both charts.
     */
    private static final double[] RINGS = {0, -3, -10, -20, -30};
    private static final String[] NESW = {"N", "E", "S", "W"};
    /**
     * Indexed by d / 30 in the elevation label loop, so the four entries match 0, 30, 60 and 90
     * degrees.
     */
    private static final String[] EL_DEGREES = {"0\u00b0", "30\u00b0", "60\u00b0", "90\u00b0"};

    private final Payloads.PatternOpen request;
    private final AntennaType type;
    private final RadialSystem radials;

    private long freq;
    /**
     * A negative value means the azimuth cut tracks the takeoff angle. The EL CUT buttons only
     * ever set 1..89.
     */
    private double elevationCut = -1; // -1 = follow the takeoff angle

    private int left;
    private int top;
    private final List<Btn> buttons = new ArrayList<>();

    /**
     * Entry i holds the absolute bearing i * 5 degrees. Entry 72 (360°) repeats 0°, so the drawn
     * curve closes. elFront and elBack hold one sample per degree from 0 to 90.
     */
    private double[] az = new double[73]; // 0..360 step 5
    private double[] elFront = new double[91];
    private double[] elBack = new double[91];
    private double maxGain;
    private double takeoff;
    private double fb;
    private double beamwidth;

    // One cached surface for both charts; repainted only when dirty.
    private final PixelCanvas plot = new PixelCanvas("pattern", 404, 194);
    /**
     * Set by compute() and cleared in extractRenderState when the canvas is repainted.
     */
    private boolean plotDirty = true;

    // Labels precomputed in compute() so rendering formats nothing per frame.
    private String header = "";
    private String azCaption = "";
    private String takeoffText = "";
    private String readout = "";
    private @Nullable String radialText;
    private @Nullable String activeLabel;

    /**
     * Buttons are always 12 px tall. contains() is half-open, so neighbouring buttons never both
     * match a point.
     */
    private record Btn(int x, int y, int w, String label, Runnable action, boolean dim) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + 12;
        }
    }

    public PatternScreen(Payloads.PatternOpen request) {
        super(Component.translatable("item.garnofen.pattern_analyzer"));
        this.request = request;
        // Clamping keeps an out-of-range ordinal from the request from throwing; it picks the
        // first or last type instead.
        this.type = AntennaType.values()[Math.clamp(request.antennaType(), 0, AntennaType.values().length - 1)];
        this.freq = request.frequency();
        // Must run before compute(), because g() reads the radials field.
        this.radials = radials();
        compute();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Relative azimuth of the main lobe: 90 for dipole patterns (broadside), 0 for all others.
     */
    private double front() {
        return type.pattern == AntennaType.Pattern.DIPOLE ? 90 : 0;
    }

    private RadialSystem radials() {
        final double[] d = new double[request.radialDistances().length];
        for (int i = 0; i < d.length; i++) d[i] = request.radialDistances()[i];
        return new RadialSystem(d, request.elevatedArms());
    }

    /** Gain at a relative azimuth and an elevation angle. */
    private double g(double rel, double el) {
        // rel is relative to the antenna's own heading. freq is the screen's current frequency,
        // not necessarily the request's.
        return AntennaPattern.gain(type, freq, request.band(), request.height(), rel, el,
                request.vertical(), radials);
    }

    private void compute() {
        // -999 works as minus infinity, so the first elevation sample always becomes the maximum.
        maxGain = -999;
        takeoff = 0;
        for (int e = 0; e <= 90; e++) {
            // Elevation 0 is sampled at 0.5°. The strict > below keeps the lowest angle on ties,
            // and maxGain and takeoff come from the front direction only.
            elFront[e] = g(front(), Math.max(0.5, e));
            elBack[e] = g(front() + 180, Math.max(0.5, e));
            if (elFront[e] > maxGain) {
                maxGain = elFront[e];
                takeoff = e;
            }
        }
        // When following takeoff the cut is at least 1°: takeoff 0 gives a 1° cut.
        double cut = elevationCut < 0 ? Math.max(1, takeoff) : elevationCut;
        double best = -999;
        for (int i = 0; i <= 72; i++) {
            // Converts an absolute bearing to relative. With request azimuth 90, i = 18 (90°)
            // gives rel 0, so the main lobe appears east.
            az[i] = g(i * 5 - request.azimuth(), cut);
            best = Math.max(best, az[i]);
        }
        // Only rotatable Yagi types get a front/back ratio, taken at relative 0 and 180 on the
        // current cut. All other types keep 0.
        fb = type.isRotatable() && type.pattern == AntennaType.Pattern.YAGI
                ? g(0, cut) - g(180, cut) : 0;
        // -3 dB beamwidth by scanning outward from the main lobe direction.
        double peak = g(front(), cut);
        // Steps outward one degree at a time from front() until gain is no longer above peak - 3.
        // The width is doubled on the assumption of a symmetric lobe, so a drop at step 32 gives
        // 64°. With no drop within 179 steps it reports 360.
        int step = 0;
        while (step < 180 && g(front() + step, cut) > peak - 3) step++;
        beamwidth = step >= 180 ? 360 : 2 * step;

        // Labels are rebuilt here, never in the render loop.
        header = L.r(request.description()) + String.format(Locale.ROOT,
                freq < 2_000_000 ? " | %.4f MHz | " : " | %.3f MHz | ", freq / 1e6)
                + L.t(type == AntennaType.VU_YAGI
                ? (request.vertical() ? "garnofen.antenna.desc.pol_vertical" : "garnofen.antenna.desc.pol_horizontal")
                : type == AntennaType.RANDOM_WIRE ? "garnofen.antenna.desc.pol_mixed"
                : type.vertical ? "garnofen.antenna.desc.pol_vertical" : "garnofen.antenna.desc.pol_horizontal");
        // The caption shows the actual cut angle, rounded, whether it follows takeoff or is set by
        // hand.
        azCaption = L.t("garnofen.pattern.az_caption",
                String.format(Locale.ROOT, "%.0f", cut));
        takeoffText = L.t("garnofen.pattern.takeoff",
                String.format(Locale.ROOT, "%.0f", takeoff));
        AntennaType.Response resp = type.response(freq, request.band(), request.height(), radials);
        // Wavelength in metres from MHz. At 14.2 MHz lambda is about 21.1 m, so a 10 m height
        // reads as 0.47 λ.
        double lambda = 299.79 / (freq / 1e6);
        // The penalty is negated into an efficiency in dB. A 3 dB penalty gives 10^(-0.3) * 100,
        // about 50 %.
        double effDb = -resp.penalty();
        // Stays null for types without radials; the render loop skips the line when it is null.
        radialText = type.usesRadials() ? L.r(radials.describe(freq)) + " | "
                + L.t("garnofen.pattern.efficiency",
                String.format(Locale.ROOT, "%.0f", Math.pow(10, effDb / 10) * 100),
                String.format(Locale.ROOT, "%.1f", effDb)) : null;
        // The F/B field appears for every Yagi pattern. For a non-rotatable Yagi, fb was left at 0
        // above.
        readout = String.format(Locale.ROOT, "MAX %.1f dBi @ %.0f\u00b0   %s"
                        + "-3 dB BW %.0f\u00b0   h %.0f m = %.2f \u03bb   SWR %.1f",
                maxGain, takeoff,
                type.pattern == AntennaType.Pattern.YAGI
                        ? String.format(Locale.ROOT, "F/B %.0f dB   ", fb) : "",
                beamwidth, request.height(), request.height() / lambda, resp.swr());
        Band band = Band.of(freq);
        // Applies the same label transform as the band buttons ("m" stripped, then "70c" restored
        // to "70cm"), so equals() can match a button. It is null when freq is in no band.
        activeLabel = band == null ? null : band.label.replace("m", "").replace("70c", "70cm");
        plotDirty = true; // new curves
    }

    @Override
    protected void init() {
        // Centres the panel. buttons.clear() keeps repeated init() calls from stacking duplicate
        // buttons.
        left = (width - W) / 2;
        top = (height - H) / 2;
        buttons.clear();
        int x = left + 8;
        int y = top + H - 30;
        for (Band b : Band.values()) {
            // A band is drawn dimmed when the antenna's gain at its default frequency is -6 dB or
            // less. Dimmed buttons still work.
            boolean usable = type.response(b.defaultFrequency, request.band(), request.height()).gain() > -6;
            buttons.add(new Btn(x, y, 22, b.label.replace("m", "").replace("70c", "70cm"),
                    () -> {
                        freq = b.defaultFrequency;
                        compute();
                    }, !usable));
            // 22 px buttons on a 24 px pitch leave a 2 px gap.
            x += 24;
        }
        // The second row sits 14 px below the band row.
        y += 14;
        buttons.add(new Btn(left + 300, y, 24, "LW", () -> {
            freq = 198_000;
            compute();
        }, false));
        buttons.add(new Btn(left + 326, y, 24, "MW", () -> {
            freq = 1_008_000;
            compute();
        }, false));
        buttons.add(new Btn(left + 352, y, 24, "FM", () -> {
            freq = 98_500_000;
            compute();
        }, false));
        buttons.add(new Btn(left + 8, y, 46, "EL CUT -", () -> {
            // When following takeoff, the first step starts from takeoff. Takeoff 12 gives a 7°
            // cut, and the result never goes below 1.
            elevationCut = Math.max(1, (elevationCut < 0 ? takeoff : elevationCut) - 5);
            compute();
        }, false));
        buttons.add(new Btn(left + 56, y, 46, "EL CUT +", () -> {
            elevationCut = Math.min(89, (elevationCut < 0 ? takeoff : elevationCut) + 5);
            compute();
        }, false));
        buttons.add(new Btn(left + 104, y, 56, "AT TAKEOFF", () -> {
            // Returns to tracking the takeoff angle on the next compute().
            elevationCut = -1;
            compute();
        }, false));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The first hit runs and consumes the click, whichever mouse button was pressed.
        for (Btn b : buttons) if (b.contains(event.x(), event.y())) {
            b.action.run();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    private float radius(double gain, float r) {
        // The clamp at 0 collapses gains more than RANGE below peak onto the centre instead of
        // flipping through it.
        return (float) (r * Math.max(0, 1 + (gain - maxGain) / RANGE));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Drop shadow and panel.
        g.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
        Draw.panel(g, left, top, W, H, 0xFF2E3238, 0xFF16181B);
        g.text(font, "AP-1 ANTENNA PATTERN ANALYZER", left + 8, top + 4, 0xFFC8CCD2, false);

        int sx = left + 8;
        int sy = top + 16;
        int sw = W - 16;
        int sh = H - 50;
        Draw.inset(g, sx, sy, sw, sh, 0xFF050709);

        // Azimuth centre and elevation baseline are fixed offsets from the inset, so both charts
        // fit the 404x194 canvas anchored at (sx, sy).
        int cx = sx + 92;
        int cy = sy + 92;
        float r = 64;
        int ex = sx + 288;
        int ey = sy + 140;
        float er = 100;

        // Repaint the cached plot only when it moved or the curves changed.
        boolean moved = plot.moveTo(sx, sy);
        if (moved || plotDirty) {
            plotDirty = false;
            // A transparent clear lets the dark inset drawn above show through between traces.
            plot.clear(0x00000000);
            paintPlot(plot, cx, cy, r, ex, ey, er);
        }
        // Runs every frame; the texture is uploaded only after a repaint.
        plot.draw(g);

        Draw.smallText(g, font, header, sx + 3, sy + 2, DIM, 0.65f);
        // Azimuth compass.
        for (int i = 0; i < 4; i++) {
            // sin gives x and -cos gives y, so 0° points up as N and angles run clockwise. r + 7
            // puts the letters just outside the outer ring.
            double rad = Math.toRadians(i * 90);
            Draw.smallText(g, font, NESW[i],
                    cx + (float) Math.sin(rad) * (r + 7) - 2, cy - (float) Math.cos(rad) * (r + 7) - 3,
                    ACCENT, 0.7f);
        }
        Draw.smallText(g, font, azCaption, sx + 4, sy + 166, TRACE, 0.7f);
        // Elevation plot labels.
        Draw.smallText(g, font, L.t("garnofen.pattern.rings"), sx + 4, sy + 174, DIM, 0.6f);
        for (int d = 0; d <= 90; d += 30) {
            double rad = Math.toRadians(d);
            // cos gives x and -sin gives y, so 0° lies along the ground to the right and 90°
            // points straight up.
            Draw.smallText(g, font, EL_DEGREES[d / 30],
                    ex + (float) Math.cos(rad) * (er + 3), ey - (float) Math.sin(rad) * (er + 3) - 5, DIM, 0.55f);
        }
        Draw.smallText(g, font, L.t("garnofen.pattern.ground"), ex + er - 22, ey + 2, 0xFF6B5A3A, 0.55f);
        Draw.smallText(g, font, type.pattern == AntennaType.Pattern.YAGI ? "FRONT" : "BROADSIDE",
                ex + er - 30, ey - 10, DIM, 0.55f);
        Draw.smallText(g, font, "BACK", ex - er, ey - 10, DIM, 0.55f);
        // The takeoff label sits at 55 % of the radius along the takeoff ray drawn in paintPlot.
        double tr = Math.toRadians(takeoff);
        Draw.smallText(g, font, takeoffText,
                ex + (float) Math.cos(tr) * (er * 0.55f) + 4, ey - (float) Math.sin(tr) * (er * 0.55f) - 8, ACCENT, 0.65f);
        Draw.smallText(g, font, L.t("garnofen.pattern.elevation"), ex - er, sy + 152, TRACE, 0.7f);
        if (radialText != null) {
            Draw.smallText(g, font, radialText, ex - er, sy + 162, 0xFFB0D8B0, 0.6f);
        }
        g.text(font, readout, sx + 4, sy + sh - 12, ACCENT, false);

        for (Btn b : buttons) {
            boolean hover = b.contains(mouseX, mouseY);
            // The length limit keeps the longer EL CUT and AT TAKEOFF labels from being
            // highlighted.
            boolean active = b.label.length() <= 4 && b.label.equals(activeLabel);
            Draw.panel(g, b.x, b.y, b.w, 12, hover ? 0xFF55595F : 0xFF46494E, hover ? 0xFF2E3034 : 0xFF26282B);
            float tw = Draw.smallWidth(font, b.label, 0.7f);
            Draw.smallText(g, font, b.label, b.x + (b.w - tw) / 2, b.y + 3,
                    active ? ACCENT : b.dim ? 0xFF707478 : 0xFFE0E4E8, 0.7f);
        }
        // Lets the base Screen draw its own renderables after the panel.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Rasterises both charts into the shared cache. Only runs when content changes. */
    private void paintPlot(PixelCanvas c, int cx, int cy, float r, int ex, int ey, float er) {
        // Rings sit at radius(maxGain + ring). The 0 ring is the full radius, and -30 is r * 5/35,
        // about 9 px for r = 64.
        for (double ring : RINGS) {
            circle(c, cx, cy, radius(maxGain + ring, r), ring == 0 ? 0xFF3A4A5A : GRID);
        }
        // Spokes every 30° use the same sin/-cos convention as the compass labels.
        for (int d = 0; d < 360; d += 30) {
            double rad = Math.toRadians(d);
            c.line(cx, cy, cx + (float) Math.sin(rad) * r, cy - (float) Math.cos(rad) * r,
                    GRID, 1);
        }
        // Starting at 1 makes i - 1 a valid index. Each step joins two neighbouring 5° samples,
        // and the final step reaches az[72] to close the loop.
        for (int i = 1; i <= 72; i++) {
            double a0 = Math.toRadians((i - 1) * 5);
            double a1 = Math.toRadians(i * 5);
            float r0 = radius(az[i - 1], r);
            float r1 = radius(az[i], r);
            c.line(cx + (float) Math.sin(a0) * r0, cy - (float) Math.cos(a0) * r0,
                    cx + (float) Math.sin(a1) * r1, cy - (float) Math.cos(a1) * r1, TRACE, 1);
        }
        // Elevation plot.
        for (double ring : RINGS) {
            arc(c, ex, ey, radius(maxGain + ring, er), ring == 0 ? 0xFF3A4A5A : GRID);
        }
        // Spokes every 15° across the upper half-plane, from 0° right to 180° left.
        for (int d = 0; d <= 180; d += 15) {
            double rad = Math.toRadians(d);
            c.line(ex, ey, ex + (float) Math.cos(rad) * er, ey - (float) Math.sin(rad) * er, GRID, 1);
        }
        // The ground line is 1 px high and extends 6 px past the arc on each side.
        c.fill(ex - (int) er - 6, ey, ex + (int) er + 6, ey + 1, 0xFF6B5A3A);
        // Front samples are drawn to the right (+cos) and back samples mirrored to the left
        // (-cos), both rising toward 90° at the top.
        for (int e = 1; e <= 90; e++) {
            double a0 = Math.toRadians(e - 1);
            double a1 = Math.toRadians(e);
            float f0 = radius(elFront[e - 1], er);
            float f1 = radius(elFront[e], er);
            c.line(ex + (float) Math.cos(a0) * f0, ey - (float) Math.sin(a0) * f0,
                    ex + (float) Math.cos(a1) * f1, ey - (float) Math.sin(a1) * f1, TRACE, 1);
            float b0 = radius(elBack[e - 1], er);
            float b1 = radius(elBack[e], er);
            c.line(ex - (float) Math.cos(a0) * b0, ey - (float) Math.sin(a0) * b0,
                    ex - (float) Math.cos(a1) * b1, ey - (float) Math.sin(a1) * b1, TRACE, 1);
        }
        // Takeoff ray.
        double tr = Math.toRadians(takeoff);
        // The takeoff ray always spans the full radius, whatever the gain.
        c.line(ex, ey, ex + (float) Math.cos(tr) * er, ey - (float) Math.sin(tr) * er,
                ACCENT, 1);
    }

    @Override
    public void removed() {
        // Frees the canvas texture when the screen closes; a reopened analyzer is a new instance
        // with its own canvas.
        plot.close();
        super.removed();
    }

    /** Dotted circle outline for the azimuth grid. */
    private void circle(PixelCanvas c, int cx, int cy, float r, int color) {
        // At least 24 dots, otherwise about three per pixel of radius: r = 64 gives 192 dots.
        int steps = (int) Math.max(24, r * 3);
        for (int i = 0; i < steps; i++) {
            double t = Math.PI * 2 * i / steps;
            int x = Math.round(cx + (float) Math.cos(t) * r);
            int y = Math.round(cy + (float) Math.sin(t) * r);
            c.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Dotted upper half-circle for the elevation grid. Screen y grows downward, so 90°
     * points up.
     */
    private void arc(PixelCanvas c, int cx, int cy, float r, int color) {
        // About two dots per pixel of radius, with at least 24. The inclusive bound plots both the
        // 0° and the 180° ends.
        int steps = (int) Math.max(24, r * 2);
        for (int i = 0; i <= steps; i++) {
            double t = Math.PI * i / steps;
            int x = Math.round(cx + (float) Math.cos(t) * r);
            int y = Math.round(cy - (float) Math.sin(t) * r);
            c.fill(x, y, x + 1, y + 1, color);
        }
    }
}
