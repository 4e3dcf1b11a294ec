package dev.garnofen.antenna;

import dev.garnofen.radio.Band;

/**
 * Amplifier models. Each covers a band range and has an SWR at which its protection trips.
 */
public enum AmplifierType {
    HF("HL-1K HF Linear Amplifier", 10f, 1000, 2.5f),
    VU("VL-250 VHF/UHF Amplifier", 7f, 250, 2.2f);

    public final String displayName;
    public final float gainDb;
    public final int maxOutput;
    /** SWR at which protection trips. */
    public final float tripSwr;

    AmplifierType(String displayName, float gainDb, int maxOutput, float tripSwr) {
        this.displayName = displayName;
        this.gainDb = gainDb;
        this.maxOutput = maxOutput;
        this.tripSwr = tripSwr;
    }

    /**
     * HF covers every band declared up to and including B6, so this depends on Band's declaration
     * order. VU covers only B2 and B70. Frequencies outside any band are never covered.
     */
    public boolean covers(long hz) {
        Band b = Band.of(hz);
        if (b == null) return false;
        return this == HF ? b.ordinal() <= Band.B6.ordinal() : (b == Band.B2 || b == Band.B70);
    }
}
