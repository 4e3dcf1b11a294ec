package dev.garnofen.antenna;

/**
 * RF math for the antenna model: impedances as complex numbers, transmission lines by
 * hyperbolic functions, SWR and mismatch loss.
 */
public final class Impedance {

    private Impedance() {}

    /** System impedance. */
    public static final double Z0 = 50.0;
    private static final double C = 299_792_458.0;

    /** Reflection coefficient of an impedance against {@link #Z0}. */
    public static Complex gamma(Complex z) {
        Complex z0 = Complex.of(Z0, 0.0);
        return z.minus(z0).div(z.plus(z0));
    }

    /** SWR at an impedance. */
    public static double swr(Complex z) {
        return swrFromGamma(gamma(z).abs());
    }

    /** SWR from the reflection magnitude. |Γ| is capped at 0.9995. */
    public static double swrFromGamma(double g) {
        // The cap keeps the SWR finite, at most 1.9995 / 0.0005 = 3999.
        g = Math.min(g, 0.9995);
        return (1.0 + g) / (1.0 - g);
    }

    /** Mismatch loss in dB from |Γ|. At 1.0 (open end) this is a lot, not infinity. */
    public static double mismatchLossDb(double g) {
        // The floor limits the loss to 60 dB.
        return -10.0 * Math.log10(Math.max(1e-6, 1.0 - g * g));
    }

    /**
     * Impedance at the input of a lossy line of length {@code lengthM}, terminated
     * with {@code load} — the standard transformation by hyperbolic functions.
     *
     * @param lossDbPerM   line loss in dB/m
     * @param velocityFactor fraction of c for the electrical wavelength
     */
    public static Complex throughLine(Complex load, double lengthM, double lossDbPerM,
            double velocityFactor, long hz) {
        // 8.686 = 20/ln 10 converts dB to nepers. Example: at 14 MHz with velocity factor 0.66 the
        // wavelength is about 14.13 m and beta about 0.445 rad/m.
        double alpha = lossDbPerM / 8.686;
        double beta = 2.0 * Math.PI * hz / (C * velocityFactor);
        Complex t = Complex.tanh(Complex.of(alpha * lengthM, beta * lengthM));
        Complex z0 = Complex.of(Z0, 0.0);
        // Zin = Z0 (ZL + Z0 tanh γl) / (Z0 + ZL tanh γl).
        return z0.times(load.plus(z0.times(t))).div(z0.plus(load.times(t)));
    }
}
