/*
 * Checks the antenna maths against numbers worked by hand: an impedance from AntennaType,
 * reflection and SWR from Impedance, impedance carried along a feed line, AntennaPattern's
 * ground-reflection factor, and Complex.tanh where sinh and cosh would overflow.
 */
package dev.garnofen.antenna;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ComplexTest {

    /**
     * Compares the real and imaginary parts separately with the same tolerance, naming the whole
     * value in each message.
     */
    private static void assertZ(double re, double im, Complex z, double tol) {
        assertEquals(re, z.re(), tol, "re of " + z);
        assertEquals(im, z.im(), tol, "im of " + z);
    }

    @Test
    void workedImpedances() {
        // AntennaType's comment: 22.5 MHz on the discone gives k = 2, so 14 - j434 ohm.
        assertZ(14, -434, AntennaType.DISCONE.impedance(22_500_000L, 0, 1.0), 1e-9);
        // 100 ohm against 50 reflects 1/3, an SWR of 2.
        assertEquals(1.0 / 3, Impedance.gamma(Complex.of(100, 0)).abs(), 1e-12);
        // An SWR of (1 + 1/3) / (1 - 1/3) = 2.
        assertEquals(2.0, Impedance.swr(Complex.of(100, 0)), 1e-12);
        // 14 MHz at velocity factor 0.66: a wavelength of 14.13 m on the line (Impedance's
        // comment). An eighth wave turns 100 ohm into 40 - j30, a quarter wave into 50²/100.
        double lambda = 299_792_458.0 * 0.66 / 14e6;
        assertZ(40, -30, Impedance.throughLine(Complex.of(100, 0), lambda / 8, 1e-6, 0.66, 14_000_000L), 0.01);
        // 50² / 100 = 25 ohm, with no reactance.
        assertZ(25, 0, Impedance.throughLine(Complex.of(100, 0), lambda / 4, 1e-6, 0.66, 14_000_000L), 0.01);
    }

    @Test
    void groundReflection() {
        // AntennaPattern's comment: h = 10 m, lambda = 20 m, 30 degrees puts the reflected ray at
        // a phase of pi, so the factor is |1 - Gamma| with the Fresnel coefficients of
        // er = 13 - j6 (values worked with independent complex arithmetic).
        double elev = Math.toRadians(30);
        // The true case is the horizontal one, the one that reflects with Gamma = -1 at grazing
        // incidence below.
        assertEquals(1.76632, AntennaPattern.groundFactor(true, 10, 20, elev, 0), 1e-5);
        assertEquals(0.68387, AntennaPattern.groundFactor(false, 10, 20, elev, 0), 1e-5);
        // At 7.5 m the phase is 3 pi / 4, a product with both parts non-zero.
        assertEquals(0.72541, AntennaPattern.groundFactor(false, 7.5, 20, elev, 0), 1e-5);
        // At grazing incidence horizontal polarisation reflects with Gamma = -1: full cancellation.
        assertEquals(0.0, AntennaPattern.groundFactor(true, 10, 20, 0, 0), 1e-12);
    }

    @Test
    void tanhStaysFiniteForLargeArguments() {
        // Past |a| ~ 355 sinh and cosh of 2a overflow; tanh must still come out as ±1.
        assertZ(1, 0, Complex.tanh(Complex.of(400, 4_400)), 0);
        assertZ(-1, 0, Complex.tanh(Complex.of(-1e6, 1)), 0);
        // A 200 m random wire at 1 GHz (a ~ 190): so lossy that it shows its 550 ohm characteristic
        // impedance through the 9:1 unun, 550 / 9 + 1.5.
        Complex z = AntennaType.RANDOM_WIRE.impedance(1_000_000_000L, AntennaType.wireTuning(2000, 0), 1.0);
        assertZ(550.0 / 9 + 1.5, 0, z, 1e-9);
    }
}
