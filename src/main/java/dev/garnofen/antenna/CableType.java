package dev.garnofen.antenna;

/** Coaxial cable types. */
public enum CableType {
    RG58("RG-58", 15.7f, 0.66),
    RG213("RG-213", 6.8f, 0.66),
    LMR400("LMR-400", 4.0f, 0.85);

    public final String label;
    /** dB per 100 m at 100 MHz. */
    public final float lossPer100mAt100MHz;
    public final double velocityFactor;

    CableType(String label, float lossPer100mAt100MHz, double velocityFactor) {
        this.label = label;
        this.lossPer100mAt100MHz = lossPer100mAt100MHz;
        this.velocityFactor = velocityFactor;
    }

    /** dB for one block at frequency: a skin-effect term (0.92) plus a
     * small dielectric term. */
    public double lossPerBlock(long frequencyHz) {
        // The terms sum to 1 at 100 MHz, so one block, taken as one metre, loses a hundredth of
        // the rating. Example: RG-58 at 14 MHz loses 0.157 * 0.355 = 0.056 dB.
        double f = frequencyHz / 1e8;                 // 100 MHz reference
        return (lossPer100mAt100MHz / 100.0) * (0.92 * Math.sqrt(f) + 0.08 * f);
    }
}
