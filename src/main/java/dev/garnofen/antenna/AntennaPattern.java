package dev.garnofen.antenna;

/**
 * Far-field pattern model.
 *
 * Produces a gain (dBi) toward any direction from element radiation patterns and a two-ray
 * ground reflection formed with <b>complex</b> reflection coefficients (horizontal and
 * vertical polarisation), plus single-hop skywave geometry. Polarisation, height, take-off
 * angle and beam direction all come out of the geometry.
 */
public final class AntennaPattern {

    private AntennaPattern() {}

    /** Mean relative permittivity of the modelled "average" ground. */
    private static final double EPS_R = 13.0;
    /** Mean conductivity (S/m) of the modelled average ground. */
    private static final double SIGMA = 0.005;

    /**
     * Gain of {@code type} (installed for {@code band}, mounted at {@code heightM}) toward
     * {@code relAzimuthDeg} off boresight - so 0 is dead ahead - at {@code elevationDeg},
     * for a signal on {@code hz}.
     */
    public static double gain(AntennaType type, long hz, int band, double heightM,
                              double relAzimuthDeg, double elevationDeg) {
        return gain(type, hz, band, heightM, relAzimuthDeg, elevationDeg, RadialSystem.NONE);
    }

    /** As above, with an explicit ground-radial system under monopole bases. */
    public static double gain(AntennaType type, long hz, int band, double heightM,
                              double relAzimuthDeg, double elevationDeg, RadialSystem radials) {
        double f = hz / 1e6;
        // Wavelength in metres from the frequency in MHz, so 14 MHz gives about 21.4 m.
        double lambda = 299.79 / f;
        AntennaType.Response r = type.response(hz, band, heightM, radials);

        // The 0.05 degree floor keeps sin(elev) above zero, so the grazing reflection never fully
        // cancels the direct ray.
        double elev = Math.toRadians(Math.clamp(elevationDeg, 0.05, 90.0));
        double az   = Math.toRadians(relAzimuthDeg);

        // polarisation of the dominant field follows the antenna type
        boolean horizontal = !type.vertical;

        if (type == AntennaType.RANDOM_WIRE) {
            // field of an inclined long wire at an arbitrary compass bearing
            double s = Math.toRadians(AntennaType.wireSlope(band));
            double cosTheta = Math.cos(s) * Math.cos(elev) * Math.cos(az) + Math.sin(s) * Math.sin(elev);
            double element = AntennaType.longWireField(AntennaType.wireWavelengths(band, hz), cosTheta);
            // Slopes below 45 degrees count as horizontal polarisation.
            horizontal = s < Math.toRadians(45);
            // the ends rise with the slope: ground interaction uses the wire's mean height
            double mean = heightM + (AntennaType.wireLength(band) / 2.0) * Math.sin(s);
            double gf = groundFactor(horizontal, horizontal ? mean : heightM, lambda, elev, az);
            // The 1e-4 floor caps nulls at -80 dB relative to r.gain() instead of taking log10(0).
            return r.gain() + 20.0 * Math.log10(Math.max(1e-4, element * gf));
        }

        double element;
        switch (type.pattern) {
            case DIPOLE -> {
                // half-wave dipole: a null along its own axis (azimuth 0)
                double cosPsi = Math.cos(elev) * Math.cos(az);
                // Along the wire axis cosPsi is ±1. The floor keeps the division finite while the
                // numerator also goes to zero there.
                double sinPsi = Math.sqrt(Math.max(1e-9, 1 - cosPsi * cosPsi));
                element = Math.abs(Math.cos((Math.PI / 2) * cosPsi) / sinPsi);
            }
            case YAGI -> {
                // directivity taken from the type's pattern table
                double cosOff = Math.cos(elev) * Math.cos(az);
                // Rounding can push cosOff just past ±1, where acos would return NaN.
                double off = Math.toDegrees(Math.acos(Math.clamp(cosOff, -1.0, 1.0)));
                double lobe = Math.pow(10.0, type.patternGain(off, false) / 20.0);
                // and the dipole's far-field factor for the beam plane's cut
                double z = Math.cos((Math.PI / 2) * Math.cos(elev) * Math.sin(az));
                double sinAzEl = Math.sqrt(Math.max(1e-9, 1 - Math.pow(Math.cos(elev) * Math.sin(az), 2)));
                element = lobe * Math.abs(z / sinAzEl);
                // the VHF/UHF Yagi's elements are horizontal regardless of the type's default
                if (type == AntennaType.VU_YAGI) {
                    horizontal = true;
                }
            }
            default -> {   // vertical radiators
                // doughnut: ring around the mast, falling off toward zenith
                double e = Math.abs(Math.cos((Math.PI / 2) * Math.sin(elev))
                        / Math.max(1e-6, Math.cos(elev)));
                // the collinear sharpens the low-angle lobe; the discone broadens it
                double sharpness = type == AntennaType.COLLINEAR ? 2.5 : type == AntennaType.DISCONE ? 0.8 : 1.0;
                // e lies between 0 and 1. An exponent above 1 narrows the lobe toward the horizon,
                // and one below 1 widens it.
                element = Math.pow(e, sharpness);
            }
        }

        // T-antenna and broadcast radiators meet the ground at half their height
        double gh = (type == AntennaType.T_ANTENNA || type == AntennaType.BROADCAST)
            ? heightM / 2.0 : heightM;
        double ground = groundFactor(horizontal, gh, lambda, elev, az);
        double field = element * ground;
        return r.gain() + 20.0 * Math.log10(Math.max(1e-4, field));
    }

    /** As above, with an explicit polarisation for the VHF/UHF Yagis. */
    public static double gain(AntennaType type, long hz, int band, double heightM,
                              double relAzimuthDeg, double elevationDeg, boolean vertical) {
        return gain(type, hz, band, heightM, relAzimuthDeg, elevationDeg, vertical, RadialSystem.NONE);
    }

    public static double gain(AntennaType type, long hz, int band, double heightM,
                              double relAzimuthDeg, double elevationDeg, boolean vertical,
                              RadialSystem radials) {
        // Only VU_YAGI and HT_YAGI with vertical polarisation take the path below. Every other
        // case uses the standard pattern.
        if ((type != AntennaType.VU_YAGI && type != AntennaType.HT_YAGI) || !vertical) {
            return gain(type, hz, band, heightM, relAzimuthDeg, elevationDeg, radials);
        }
        double f = hz / 1e6;
        double lambda = 299.79 / f;
        AntennaType.Response r = type.response(hz, band, heightM);
        double elev = Math.toRadians(Math.clamp(elevationDeg, 0.05, 90.0));
        double az   = Math.toRadians(relAzimuthDeg);

        // vertically mounted elements: no dipole factor, the beam lobe is the whole pattern
        double cosOff = Math.cos(elev) * Math.cos(az);
        double off = Math.toDegrees(Math.acos(Math.clamp(cosOff, -1.0, 1.0)));
        double lobe = Math.pow(10.0, type.patternGain(off, false) / 20.0);

        double ground = groundFactor(false, heightM, lambda, elev, az);
        return r.gain() + 20.0 * Math.log10(Math.max(1e-4, lobe * ground));
    }

    // --- ground interference ------------------------------------------------

    /**
     * Two-ray field factor |1 + &Gamma;&middot;e^{-j&phi;}| for a source of unit amplitude at
     * height {@code heightM} with grazing elevation {@code elev}, using the complex
     * plane-wave reflection coefficient of the modelled ground.
     */
    public static double groundFactor(boolean horizontal, double heightM, double lambda, double elev, double az) {
        double sin = Math.sin(elev);
        double cos2 = Math.cos(elev) * Math.cos(elev);

        // effective complex permittivity: &epsilon;r - j60&lambda;&sigma;
        Complex er = Complex.of(EPS_R, -0.3 * lambda);
        Complex k0root = sqrt(er.minus(Complex.of(cos2, 0.0)));   // sqrt(er - cos^2)
        Complex gamma;
        if (horizontal) {
            Complex n0 = Complex.of(sin, 0.0);
            // Fresnel reflection coefficient for horizontal polarisation. The vertical branch
            // differs only in scaling sin by the complex permittivity.
            gamma = n0.minus(k0root).div(n0.plus(k0root));
        } else {
            Complex n0 = er.times(sin);   // er*sin is lossy too
            gamma = n0.minus(k0root).div(n0.plus(k0root));
        }

        // Phase of the reflected ray's extra path 2h·sin(elev), with height floored at 0.05 m. At
        // h = 10 m, λ = 20 m and elev 30° this gives π.
        double phi = 4 * Math.PI * Math.max(0.05, heightM) / lambda * sin;   // reflection phase difference
        Complex phase = Complex.of(Math.cos(phi), -Math.sin(phi));
        Complex r = gamma.times(phase);
        // The result runs from 0 (full cancellation) up to 1 + |Γ|, at most 2, which is +6 dB.
        return Complex.ONE.plus(r).abs();   // |1 + &Gamma;e^{-j&phi;}|
    }

    /**
     * Halving the atan2 angle gives the principal root, whose real part is never negative.
     */
    private static Complex sqrt(Complex z) {
        double m = Math.sqrt(z.abs());
        double a = Math.atan2(z.im(), z.re()) / 2;
        return Complex.of(m * Math.cos(a), m * Math.sin(a));
    }

    // --- skywave ------------------------------------------------------------

    /**
     * Elevation angle (degrees) of the ray that returns to the surface a given horizontal
     * distance away off a reflecting layer at {@code layerKm}, for a single hop over a
     * spherical Earth.
     */
    public static double hopElevation(double hopKm, double layerKm) {
        double earth = 6371.0;
        // A 2000 km hop off a 300 km layer gives half = 0.157 rad, num = 0.0327 and about 11.8
        // degrees. A negative result means the hop is too long for one reflection from that
        // height.
        double half = hopKm / 2.0 / earth;   // centre angle of the hop's arc
        // tan(elevation) = (cos(half) - R/(R+h)) / sin(half)
        double num = Math.cos(half) - earth / (earth + layerKm);
        return Math.toDegrees(Math.atan2(num, Math.sin(half)));
    }

    /**
     * Elevation angle (degrees, 1-90) at which this antenna radiates most strongly, taken
     * broadside for dipoles and dead ahead otherwise.
     */
    public static double takeoffAngle(AntennaType type, long hz, int band,
                                      double heightM, boolean vertical) {
        // Steps whole degrees from 1 to 90, and the strict comparison keeps the lowest elevation
        // on ties. Dipoles are probed 90 degrees off their axis to miss the axial null. The
        // vertical flag only changes the result for VU_YAGI and HT_YAGI.
        double best = -999, bestEl = 0;
        for (int el = 1; el <= 90; el++) {
            double g = gain(type, hz, band, heightM, type.pattern == AntennaType.Pattern.DIPOLE ? 90 : 0, el,
                vertical);
            if (g > best) { best = g; bestEl = el; }
        }
        return bestEl;
    }
}
