/*
 * Complex arithmetic on immutable values: every operation returns a new record and leaves both
 * operands as they were, so results can be chained and passed around without copies.
 */
package dev.garnofen.antenna;

/** An immutable complex number, for impedances and reflection coefficients. */
public record Complex(double re, double im) {

    public static final Complex ONE = new Complex(1.0, 0.0);

    public static Complex of(double re, double im) {
        return new Complex(re, im);
    }

    public Complex plus(Complex o) {
        return new Complex(re + o.re, im + o.im);
    }

    public Complex minus(Complex o) {
        return new Complex(re - o.re, im - o.im);
    }

    public Complex times(Complex o) {
        return new Complex(re * o.re - im * o.im, re * o.im + im * o.re);
    }

    /** Scales by a real factor. */
    public Complex times(double k) {
        return new Complex(re * k, im * k);
    }

    public Complex div(Complex o) {
        // Multiplies by the conjugate and divides by |o|², so (1+2j)/(3+4j) gives d = 25 and (11 +
        // 2j)/25 = 0.44 + 0.08j; a zero divisor makes d 0 and the parts come out infinite or NaN
        // instead of throwing.
        double d = o.re * o.re + o.im * o.im;
        return new Complex((re * o.re + im * o.im) / d, (im * o.re - re * o.im) / d);
    }

    public double abs() {
        return Math.hypot(re, im);
    }

    /** tanh(a + jb) = (sinh 2a + j sin 2b) / (cosh 2a + cos 2b). */
    public static Complex tanh(Complex z) {
        double a = z.re, b = z.im;
        // Past |a| = 20 tanh is ±1 to double precision, while sinh and cosh of 2a overflow near
        // |a| = 355 and would give Inf/Inf = NaN. A 200 m random wire at 1 GHz reaches a ≈ 190.
        if (Math.abs(a) > 20) return new Complex(Math.signum(a), 0.0);
        // Both parts share this denominator. For z = 0.5j, d = 1 + cos 1 ≈ 1.540, so the result is
        // j·sin 1/d ≈ 0.546j, which is j·tan 0.5.
        double d = Math.cosh(2 * a) + Math.cos(2 * b);
        return new Complex(Math.sinh(2 * a) / d, Math.sin(2 * b) / d);
    }
}
