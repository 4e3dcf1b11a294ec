package dev.garnofen.antenna;

import dev.garnofen.radio.Band;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/** Antenna models: a feed-impedance model per type plus a parametric azimuth
 * pattern for directionals. */
public enum AntennaType {
    /**
     * Arguments: display name, vertical flag, azimuth pattern, front-to-back in dB and beamwidth
     * in degrees (read only by the YAGI pattern), then feed height.
     */
    DIPOLE("Half-Wave Dipole (inverted V)", false, Pattern.DIPOLE, 0f, 0f, 0.6),
    EFHW("End-Fed Half-Wave (49:1)", false, Pattern.DIPOLE, 0f, 0f, 0.5),
    HF_VERTICAL("Multiband HF Vertical", true, Pattern.OMNI, 0f, 0f, 0.0),
    GROUND_PLANE("Quarter-Wave Ground Plane", true, Pattern.OMNI, 0f, 0f, 0.8),
    HF_YAGI("3-Element Tribander Yagi", false, Pattern.YAGI, 20f, 66f, 0.9),
    MONO_YAGI("3-Element Monoband Yagi", false, Pattern.YAGI, 22f, 64f, 0.9),
    HEX_BEAM("Hex Beam", false, Pattern.YAGI, 16f, 72f, 1.0),
    JPOLE("J-Pole", true, Pattern.OMNI, 0f, 0f, 1.0),
    COLLINEAR("Dual-Band Collinear", true, Pattern.OMNI, 0f, 0f, 1.6),
    VU_YAGI("VHF/UHF Yagi", false, Pattern.YAGI, 18f, 40f, 0.6),
    DISCONE("Discone", true, Pattern.OMNI, 0f, 0f, 1.0),
    RUBBER_DUCK("Rubber Duck", true, Pattern.OMNI, 0f, 0f, 0.1),
    BROADCAST("Broadcast Mast Radiator", true, Pattern.OMNI, 0f, 0f, 15.0),
    T_ANTENNA("T-Antenna (LW/MW)", true, Pattern.OMNI, 0f, 0f, 1.0),
    NONE("No antenna", true, Pattern.OMNI, 0f, 0f, 0.0),
    HT_YAGI("Handheld 4-Element Yagi (2 m)", true, Pattern.YAGI, 20f, 38f, 0.0),
    DIPOLE_FLAT("Half-Wave Dipole (horizontal)", false, Pattern.DIPOLE, 0f, 0f, 0.6),
    RANDOM_WIRE("Random Wire (9:1 unun)", true, Pattern.OMNI, 0f, 0f, 0.5);

    /**
     * Wire length limits in metres; wireLength clamps into this range.
     */
    public static final double WIRE_MIN = 2.0;
    public static final double WIRE_MAX = 200.0;
    /**
     * Peak field per electrical length, keyed by round(n * 200), so lengths within 0.005
     * wavelength share an entry.
     */
    private static final Map<Long, Double> LONG_WIRE_PEAK =
            new ConcurrentHashMap<>();

    /** Bands covered by the hex beam. */
    public static final Band[] HEX_BANDS = {Band.B20, Band.B17, Band.B15, Band.B12, Band.B10, Band.B6};

    /**
     * Packs a random-wire length in decimetres and a slope into one tuning
     * value: slope * 10000 + length.
     */
    public static int wireTuning(int lengthDm, int slope) {
        // lengthDm must stay below 10000 or it carries into the slope. Example: 41.5 m at 30
        // degrees packs to 300415.
        return slope * 10000 + lengthDm;
    }

    /**
     * Example: 300415 gives 41.5 m; negative tunings fall to WIRE_MIN.
     */
    public static double wireLength(int tuning) { return Math.clamp(tuning % 10000 / 10.0, WIRE_MIN, WIRE_MAX); }
    public static int wireSlope(int tuning) { return tuning / 10000; }

    /** Electrical length of the wire in wavelengths at the given frequency. */
    public static double wireWavelengths(int tuning, long frequencyHz) {
        // 299.79 / MHz is the free-space wavelength in metres, and dividing by 0.95 lengthens the
        // wire electrically. Example: 41.5 m at 7.1 MHz is 41.5 / 0.95 / 42.22 = 1.03 wavelengths.
        return wireLength(tuning) / 0.95 / (299.79 / (frequencyHz / 1e6));
    }

    /**
     * Normalised field factor of a long wire of n wavelengths at the given
     * cos(theta), relative to the wire's own peak.
     */
    public static double longWireField(double n, double cosTheta) {
        // The peak depends only on n, so it is cached per rounded n.
        double peak = LONG_WIRE_PEAK.computeIfAbsent(Math.round(n * 200.0), key -> {
            // The floor keeps the later division finite if the field is zero at every sampled
            // angle.
            double m = 1e-9;
            // The peak is searched in 1-degree steps at the key's rounded n, so the normalised
            // field can slightly exceed 1 between samples.
            for (int t = 0; t <= 180; t++) m = Math.max(m, longWireRaw(key / 200.0, Math.cos(Math.toRadians(t))));
            return m;
        });
        return longWireRaw(n, cosTheta) / peak;
    }

    /** Numerically integrates the sinusoidal current distribution along the wire. */
    private static double longWireRaw(double n, double cosTheta) {
        double sinTheta = Math.sqrt(Math.max(0.0, 1.0 - cosTheta * cosTheta));
        int steps = 48; double re = 0, im = 0;
        for (int i = 0; i < steps; i++) {
            // Midpoint rule over 48 segments. The current falls to zero at the far end (u = 1),
            // and each segment adds phase along the wire.
            double u = (i + 0.5) / steps, c = Math.sin(2 * Math.PI * n * (1 - u));
            double ph = 2 * Math.PI * n * u * cosTheta;
            re += c * Math.cos(ph); im += c * Math.sin(ph);
        }
        // sin(theta) is the element factor, so nothing radiates along the wire axis.
        return Math.hypot(re, im) / steps * sinTheta;
    }

    /** Extra gain (dB) of a long wire over a dipole. */
    public static double longWireExtraGain(double n) {
        // Example: n = 2.5 gives 1.1 * 2^0.85 = 1.98 dB. Half a wavelength or shorter adds
        // nothing.
        return n <= 0.5 ? 0.0 : 1.1 * Math.pow(n - 0.5, 0.85);
    }

    /**
     * Pattern gain (dB) of the random wire at the given azimuth offset for its
     * slope and the frequency; sky uses a higher elevation angle.
     */
    public static float randomWirePattern(double relative, boolean sky, int tuning, long frequencyHz) {
        double n = wireWavelengths(tuning, frequencyHz);
        double s = Math.toRadians(wireSlope(tuning));
        double el = Math.toRadians(sky ? 20.0 : 5.0);
        double az = Math.toRadians(relative);
        // Cosine of the angle between the wire, tilted up by its slope toward azimuth 0, and a ray
        // at elevation el and azimuth az.
        double cosTheta = Math.cos(s) * Math.cos(el) * Math.cos(az) + Math.sin(s) * Math.sin(el);
        double field = longWireField(n, cosTheta);
        // Floors of 0.1 (-20 dB) on the ground path and 0.3 (-10.5 dB) for sky keep nulls finite.
        return (float) (20.0 * Math.log10(Math.max(field, sky ? 0.3 : 0.1)));
    }

    public enum Pattern {OMNI, DIPOLE, YAGI}

    /** A resonance: centre frequency, feed resistance, Q, peak gain (dBi). */
    public record Resonance(double f0, double r0, double q, float gain) {}

    public final String displayName;
    public final boolean vertical;
    public final Pattern pattern;
    public final float frontToBack;
    public final float beamwidth;
    public final double feedHeight;

    AntennaType(String displayName, boolean vertical, Pattern pattern,
                float frontToBack, float beamwidth, double feedHeight) {
        this.displayName = displayName;
        this.vertical = vertical;
        this.pattern = pattern;
        this.frontToBack = frontToBack;
        this.beamwidth = beamwidth;
        this.feedHeight = feedHeight;
    }

    public String key() {
        // Locale.ROOT keeps the key independent of the default locale's case rules.
        return "garnofen.antenna." + name().toLowerCase(Locale.ROOT);
    }

    private static double mhz(Band band) {
        return band.defaultFrequency / 1e6;
    }

    /** Feed resonances for this model given the antenna's tuned band (a
     * tunable dipole resonates wherever you set it). */
    public List<Resonance> resonances(int tunedBand) {
        List<Resonance> r = new ArrayList<>();
        // Out-of-range indices clamp to the first or last band.
        Band tuned = Band.values()[Math.clamp(tunedBand, 0, Band.values().length - 1)];
        switch (this) {
            case DIPOLE -> {
                // The second entry is the third-harmonic resonance, 3.04 times the fundamental.
                r.add(new Resonance(mhz(tuned), 55, 12, 2.15f));
                r.add(new Resonance(mhz(tuned) * 3.04, 105, 14, 3.0f));
            }
            case EFHW -> {
                // Tuned to 80 m, the EFHW gains a 3.6 MHz resonance and higher gains on the upper
                // harmonics.
                boolean eighty = tuned == Band.B80;
                if (eighty) r.add(new Resonance(3.6, 50, 14, 1.6f));
                r.add(new Resonance(7.1, 52, 15, 1.8f));
                r.add(new Resonance(14.22, 55, 16, eighty ? 2.4f : 1.8f));
                r.add(new Resonance(21.4, 58, 17, eighty ? 2.8f : 1.9f));
                r.add(new Resonance(28.6, 62, 18, eighty ? 3.2f : 2.0f));
            }
            case GROUND_PLANE -> r.add(new Resonance(mhz(tuned), 48, tuned.isHf() ? 10 : 8, tuned.isHf() ? 0.8f : 1.8f));
            case HF_VERTICAL -> {
                // {frequency, Q} per band; feed resistance is replaced by the radial model
                double[][] res = {{7.1, 25}, {10.12, 30}, {14.18, 30}, {18.12, 32},
                        {21.25, 32}, {24.94, 34}, {28.5, 36}};
                // impedance reads the 44 Ω only for reactance; resistance becomes 36 Ω plus radial
                // loss.
                for (double[] x : res) r.add(new Resonance(x[0], 44, x[1], 0.5f));
            }
            case HF_YAGI -> {
                r.add(new Resonance(14.18, 50, 20, 7.0f));
                r.add(new Resonance(21.25, 50, 20, 7.5f));
                r.add(new Resonance(28.45, 50, 22, 8.0f));
            }
            // Relies on Band ordinal order: bands up to B40 get the higher Q.
            case MONO_YAGI -> r.add(new Resonance(mhz(tuned), 50, tuned.ordinal() <= Band.B40.ordinal() ? 18 : 14,
                    tuned == Band.B6 ? 8.0f : 7.6f));
            case HEX_BEAM -> {
                double[] f = {14.17, 18.12, 21.25, 24.94, 28.5, 50.2};
                float[] g = {5.8f, 6.0f, 6.0f, 6.2f, 6.3f, 6.0f};
                // Frequencies follow HEX_BANDS in the same order.
                for (int i = 0; i < f.length; i++) r.add(new Resonance(f[i], 50, 14, g[i]));
            }
            case JPOLE -> {
                r.add(new Resonance(145.2, 50, 10, 2.2f));
                r.add(new Resonance(435.0, 80, 12, 2.0f));
            }
            case COLLINEAR -> {
                r.add(new Resonance(145.3, 52, 8, 4.5f));
                r.add(new Resonance(434.0, 58, 9, 7.2f));
            }
            case VU_YAGI -> r.add(tuned == Band.B70 ? new Resonance(433.5, 50, 14, 12.5f)
                    : new Resonance(144.8, 50, 12, 10.5f));
            case RUBBER_DUCK -> {
                r.add(new Resonance(145.5, 35, 6, -3f));
                r.add(new Resonance(434.0, 40, 6, -1f));
            }
            case HT_YAGI -> r.add(new Resonance(145.0, 50, 9, 8.5f));
            case DIPOLE_FLAT -> {
                r.add(new Resonance(mhz(tuned), 70, 13, 2.6f));
                r.add(new Resonance(mhz(tuned) * 3.04, 110, 15, 3.4f));
            }
            // impedance and response both return before this entry is looked up.
            case RANDOM_WIRE -> r.add(new Resonance(7.1, 50, 1, 1.5f));
            // Empty: these types return before any resonance lookup.
            case DISCONE, BROADCAST, T_ANTENNA, NONE -> { }
        }
        return r;
    }

    /** Ground-reflection factor for a feed height in wavelengths, linearly
     * interpolated from a table; 1.0 from one wavelength up. */
    public static double heightFactor(double heightWavelengths) {
        double[][] t = {{0.0, 0.25}, {0.1, 0.62}, {0.2, 1.03}, {0.25, 1.16}, {0.3, 1.23},
                {0.4, 1.10}, {0.5, 0.96}, {0.6, 0.89}, {0.7, 0.99}, {0.8, 1.04}, {1.0, 1.0}};
        if (heightWavelengths >= 1.0) return 1.0;
        // Heights below zero extrapolate along the first segment.
        for (int i = 1; i < t.length; i++) {
            if (heightWavelengths <= t[i][0]) {
                // Example: 0.35 lies between 0.3 (1.23) and 0.4 (1.10), so k = 0.5 gives 1.165.
                double k = (heightWavelengths - t[i - 1][0]) / (t[i][0] - t[i - 1][0]);
                return t[i - 1][1] + (t[i][1] - t[i - 1][1]) * k;
            }
        }
        return 1.0;
    }

    /** Feed impedance at the given frequency when resonant to {@code tunedBand};
     * apart from the special cases it follows the nearest resonance's Q-distorted R +jX. */
    public Complex impedance(long frequencyHz, int tunedBand, double heightBlocks) { return impedance(frequencyHz, tunedBand, heightBlocks, RadialSystem.NONE); }

    /** True for antennas whose performance depends on the radial system. */
    public boolean usesRadials() { return this == HF_VERTICAL || this == BROADCAST || this == T_ANTENNA; }

    public Complex impedance(long frequencyHz, int tunedBand, double heightBlocks,
                             RadialSystem radials) {
        double f = frequencyHz / 1e6;
        if (this == DISCONE) {
            double lo = 45.0, octaves = Math.log(f / lo) / Math.log(2), ripple = Math.sin(2 * Math.PI * octaves * 1.3);
            // Above 45 MHz the resistance ripples between 47 and 65 Ω around 56.
            if (f >= lo) return Complex.of(56 + 9 * ripple, 14 * Math.cos(ripple * 2));
            // Below 45 MHz resistance falls with the square of the ratio and reactance turns
            // capacitive. Example: 22.5 MHz gives k = 2, so 14 - j434 Ω.
            double k = lo / f; return Complex.of(56 / (k * k), -60 * (k * k * k - 1) - 14);
        }
        if (this == BROADCAST || this == T_ANTENNA) return Complex.of(50, 0);
        // A very high, reactive value stands for an unconnected feed.
        if (this == NONE) return Complex.of(10000, -10000);
        // For this type tunedBand carries the packed wire tuning, not a band index.
        if (this == RANDOM_WIRE) return randomWire(frequencyHz, tunedBand);
        Resonance best = null;
        double bestDist = Double.MAX_VALUE;
        for (Resonance r : resonances(tunedBand)) {
            // Distance in log frequency, so double and half the resonance are equally far; ties
            // keep the earlier resonance.
            double d = Math.abs(Math.log(f / r.f0));
            if (d < bestDist) { bestDist = d; best = r; }
        }
        if (best == null) return Complex.of(10000, -10000);
        double ratio = f / best.f0;
        double r0 = best.r0;
        // Resistance comes from the installation's radial loss, not the model's r0.
        if (this == HF_VERTICAL) r0 = RadialSystem.R_RAD + radials.lossOhms(frequencyHz); // install's rf ground, not the model's
        // Horizontal antennas below 54 MHz: feed resistance follows the height
        // above ground; Yagis and hex beams less strongly.
        if (!vertical && f < 54) {
            double lambda = 299.79 / f;
            double hf = heightFactor(heightBlocks / lambda);
            // heightBlocks is compared to lambda in metres. The square root softens Yagi and hex
            // beam, e.g. a factor 0.25 becomes 0.5.
            r0 *= this == HF_YAGI || this == HEX_BEAM ? Math.sqrt(hf) : hf;
        }
        // Below resonance R falls with ratio squared, above it rises with ratio cubed. Example: r0
        // 50 gives 40.5 Ω at 0.9 and 66.6 Ω at 1.1.
        double r = ratio < 1 ? r0 * ratio * ratio : r0 * Math.pow(ratio, 3);
        // Uses the model's r0, not the height- or radial-adjusted one. Example: Q 12, r0 55, ratio
        // 1.1 gives +126 Ω.
        double x = best.q * best.r0 * (ratio - 1 / ratio);
        return Complex.of(Math.min(r, 5000), Math.clamp(x, -8000, 8000));
    }

    /** Random wire fed through a 9:1 unun: input impedance of a lossy line of
     * the wire's length, divided by nine, plus a small series loss. */
    private static Complex randomWire(long frequencyHz, int tuning) {
        double l = wireLength(tuning);          // metres
        // Phase constant in rad/m, with the same 0.95 factor as wireWavelengths.
        double beta = 2 * Math.PI * (frequencyHz / 1e6) / 299.79 / 0.95;
        double bl = beta * l;
        // Line attenuation grows with electrical length.
        double a = 0.043 * bl + 0.004;
        // Z0 / tanh(γl) is the input impedance of an open-ended line with 550 Ω characteristic
        // impedance.
        Complex zin = Complex.of(550, 0).div(Complex.tanh(Complex.of(a, bl)));
        // Divides by nine for the 9:1 unun and adds 1.5 Ω series loss.
        Complex z = zin.times(0.1111111111111111).plus(Complex.of(1.5, 0));
        return Complex.of(Math.min(z.re(), 5000), Math.clamp(z.im(), -8000, 8000));
    }

    /**
     * Gain and penalty are in dB; every branch of response gives a penalty of zero or more.
     */
    public record Response(float gain, Complex z, float penalty) {
        public float swr() {
            return (float) Impedance.swr(z);
        }
    }

    public Response response(long frequencyHz, int tunedBand, double heightBlocks) { return response(frequencyHz, tunedBand, heightBlocks, RadialSystem.NONE); }

    public Response response(long frequencyHz, int tunedBand, double heightBlocks,
                             RadialSystem radials) {
        Complex z = impedance(frequencyHz, tunedBand, heightBlocks, radials);
        if (this == NONE) return new Response(-40, z, 40);
        // Short verticals: radiation resistance from electrical height against
        // the radial loss gives the efficiency.
        if (this == T_ANTENNA) {
            double hl = Math.max(heightBlocks, 1) / (299.79 / (frequencyHz / 1e6));
            // 1579 (h/λ)² is the short-monopole radiation resistance, capped at a quarter wave's
            // 36 Ω. Example: 30 blocks at 1 MHz gives hl 0.1 and rr 15.8 Ω.
            double rr = Math.min(36, 1579 * hl * hl);
            // The extra 1 Ω keeps eff below 1 even with no radial loss. Example: with 10 Ω radial
            // loss, 15.8 / 26.8 is about -2.3 dB.
            double eff = rr / (rr + radials.lossOhms(frequencyHz) + 1);
            float effDb = (float) (10 * Math.log10(eff));
            return new Response(5.2f + effDb, z, -effDb);
        }
        if (this == BROADCAST) {
            // From 30 MHz up a flat 6 dBi.
            if (frequencyHz >= 30_000_000L) return new Response(6.0f, z, 0.0f);
            double hl = Math.max(heightBlocks, 1) / (299.79 / (frequencyHz / 1e6));
            // 395 * 3 = 1185 (h/λ)², also capped at 36 Ω.
            double rr = Math.min(36, 395 * hl * hl * 3.0);
            double eff = rr / (rr + radials.lossOhms(frequencyHz) + 1);
            float effDb = (float) (10 * Math.log10(eff));
            return new Response(5.2f + effDb, z, -effDb);
        }
        double f = frequencyHz / 1e6;
        if (this == RANDOM_WIRE) {
            // tunedBand is the packed wire tuning here.
            double x = wireLength(tunedBand) / (299.79 / f);
            // Fixed 8 Ω loss. Example: 41.5 m at 7.1 MHz caps rr at 36 Ω, so eff is 36/44 = -0.87
            // dB, then 0.8 dB more.
            double rr = Math.min(36, 395 * x * x * 1.6), eff = rr / (rr + 8);
            float effDb = (float) (10 * Math.log10(eff)) - 0.8f;
            // Peak gain rises with electrical length; the azimuth pattern is
            // handled by randomWirePattern.
            float directivity = (float) (2.15 + longWireExtraGain(wireWavelengths(tunedBand, frequencyHz)));
            return new Response(directivity + effDb, z, -effDb);
        }
        if (this == DISCONE) {
            // Usable from 45 MHz up; gain falls off per octave below.
            float dg = f >= 45 ? (f > 300 ? 1.0f : f > 100 ? 0.5f : 0.0f)
                    : (float) Math.max(-30, -24 * Math.log(45.0 / f) / Math.log(2));
            return new Response(dg, z, Math.max(0, -dg));
        }
        // Penalty grows with the distance in octaves from the nearest resonance.
        Resonance best = null;
        double bestDist = Double.MAX_VALUE;
        for (Resonance r : resonances(tunedBand)) {
            double d = Math.abs(Math.log(f / r.f0));
            if (d < bestDist) { bestDist = d; best = r; }
        }
        if (best == null) return new Response(-30, z, 30);
        // Verticals only: ground efficiency relative to the reference radial system.
        double octaves = Math.log(f / best.f0) / Math.log(2);
        double groundEff = this == HF_VERTICAL
                ? 10 * Math.log10(radials.efficiency(frequencyHz)) - 10 * Math.log10(18.0 / 22.0) : 0;
        // Within 0.03 octave no penalty; below resonance 12 dB per octave up to 30, above 4 dB per
        // octave up to 12. Example: half an octave low costs 6 dB.
        double penalty = Math.abs(octaves) < 0.03 ? 0 : octaves < 0
                ? Math.min(30, 12 * -octaves) : Math.min(12, 4 * octaves);
        // Only a ground-efficiency loss adds to the penalty.
        return new Response((float) (best.gain - penalty + groundEff), z, (float) (penalty - Math.min(0, groundEff)));
    }

    public float patternGain(double relative, boolean sky) {
        // Folds any angle, negatives included, into 0..180. Example: -90 gives 90 and 350 gives
        // 10.
        double a = Math.abs((relative % 360 + 540) % 360 - 180);
        return switch (pattern) {
            case OMNI -> 0f;
            case DIPOLE -> {
                // 0 degrees lies along the wire, where the sine gives a null.
                double s = Math.abs(Math.sin(Math.toRadians(a)));
                double floor = this == DIPOLE_FLAT ? 0.08 : 0.15;
                // Floors: 0.5 (-6 dB) for sky, otherwise 0.15 (-16.5 dB), or 0.08 (-21.9 dB) for
                // the flat dipole.
                yield (float) (20 * Math.log10(Math.max(s, sky ? 0.5 : floor)));
            }
            case YAGI -> {
                // 12 (a/bw)² reaches 3 dB at half the beamwidth.
                double lobe = 12.0 * (a / beamwidth) * (a / beamwidth);
                float back = sky ? frontToBack * 0.6f : frontToBack;
                // Beyond 120 degrees attenuation stops at front-to-back, on the sides at
                // front-to-back plus 6 dB. Example: HF_YAGI gives -22.3 dB at 90 degrees and -20
                // dB at 180.
                yield (float) -Math.min(lobe, a > 120 ? back : back + 6);
            }
        };
    }

    /** Directional antennas can be rotated. */
    public boolean isRotatable() {
        return pattern != Pattern.OMNI;
    }

    public boolean isTunable() {
        return this == DIPOLE || this == DIPOLE_FLAT || this == GROUND_PLANE || this == MONO_YAGI || this == VU_YAGI
            || this == EFHW;
    }

    public List<Band> allowedBands() {
        return switch (this) {
            case DIPOLE, GROUND_PLANE,
                 DIPOLE_FLAT -> List.of(Band.B160, Band.B80, Band.B40, Band.B30, Band.B20,
                 Band.B17, Band.B15, Band.B12, Band.B10, Band.B6, Band.B2, Band.B70);
            case EFHW -> List.of(Band.B40, Band.B80);
            case MONO_YAGI -> List.of(Band.B40, Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10, Band.B6);
            case VU_YAGI -> List.of(Band.B2, Band.B70);
            case HF_YAGI, RANDOM_WIRE -> List.of();
            case HF_VERTICAL, HEX_BEAM, JPOLE, COLLINEAR, DISCONE, BROADCAST,
                 T_ANTENNA, NONE, RUBBER_DUCK, HT_YAGI -> List.of();
        };
    }

    public Band defaultBand() {
        return switch (this) {
            case GROUND_PLANE, VU_YAGI -> Band.B2;
            case MONO_YAGI -> Band.B20;
            default -> Band.B40;
        };
    }

    /** Element length in metres at the band's default frequency. */
    public static double elementLength(AntennaType type, Band band) {
        double lambda = 299.79 / (band.defaultFrequency / 1e6);
        return switch (type) {
            // 0.95 of a free-space half wave. Example: 14.2 MHz gives λ 21.11 m and 10.03 m.
            case DIPOLE, EFHW -> lambda * 0.95 / 2;
            case DIPOLE_FLAT -> lambda * 0.95 / 2;
            case MONO_YAGI, VU_YAGI -> lambda * 0.51;
            // Other types get 0.95 of a quarter wave.
            default -> lambda * 0.95 / 4;
        };
    }

    /** Boom length in metres; zero for types without a boom. */
    public static double boomLength(AntennaType type, Band band) {
        double lambda = 299.79 / (band.defaultFrequency / 1e6);
        return switch (type) {
            case HF_YAGI -> 4.3;
            case MONO_YAGI -> lambda * 0.4;
            case VU_YAGI -> band == Band.B70 ? lambda * 2.0 : lambda * 1.45;
            default -> 0;
        };
    }

    public static @Nullable AntennaType byName(String name) {
        // Matches the constant name ignoring case, not displayName; unknown names return null.
        for (AntennaType t : values()) if (t.name().equalsIgnoreCase(name)) return t;
        return null;
    }
}
