/*
 * Lists commercial broadcast bands as inclusive frequency ranges in Hz, each with a default tuning
 * point, channel spacing, mode and power cap, and maps a frequency to its band by scanning the
 * constants in declaration order.
 */
package dev.garnofen.radio;

import org.jspecify.annotations.Nullable;

/**
 * Commercial broadcast bands: edges, default frequency, channel raster,
 * mode and maximum power.
 */
public enum BroadcastBand {
    /** LW: 148.5–283.5 kHz. */
    LW("LW", 148_500, 283_500, 198_000, 9_000, Mode.AM, 500_000),
    /** MW: 526.5–1606.5 kHz. */
    MW("MW", 526_500, 1_606_500, 1_008_000, 9_000, Mode.AM, 500_000),
    // Shortwave broadcast bands, named by wavelength.
    SW120("120m", 2_300_000, 2_495_000, 2_400_000, 5_000, Mode.AM, 500_000),
    /**
     * All shortwave entries share AM, a 5 kHz raster and the 500_000 cap; none of their ranges
     * overlap each other or LW, MW or FM, so the declaration order never changes which band of()
     * returns.
     */
    SW90("90m", 3_200_000, 3_400_000, 3_300_000, 5_000, Mode.AM, 500_000),
    SW75("75m", 3_900_000, 4_000_000, 3_950_000, 5_000, Mode.AM, 500_000),
    SW60("60m", 4_750_000, 5_060_000, 4_900_000, 5_000, Mode.AM, 500_000),
    SW49("49m", 5_900_000, 6_200_000, 6_070_000, 5_000, Mode.AM, 500_000),
    SW41("41m", 7_200_000, 7_450_000, 7_300_000, 5_000, Mode.AM, 500_000),
    SW31("31m", 9_400_000, 9_900_000, 9_650_000, 5_000, Mode.AM, 500_000),
    SW25("25m", 11_600_000, 12_100_000, 11_850_000, 5_000, Mode.AM, 500_000),
    SW22("22m", 13_570_000, 13_870_000, 13_700_000, 5_000, Mode.AM, 500_000),
    SW19("19m", 15_100_000, 15_800_000, 15_400_000, 5_000, Mode.AM, 500_000),
    SW16("16m", 17_480_000, 17_900_000, 17_700_000, 5_000, Mode.AM, 500_000),
    SW15("15m", 18_900_000, 19_020_000, 18_950_000, 5_000, Mode.AM, 500_000),
    SW13("13m", 21_450_000, 21_850_000, 21_600_000, 5_000, Mode.AM, 500_000),
    SW11("11m", 25_670_000, 26_100_000, 25_800_000, 5_000, Mode.AM, 500_000),
    /** FM: 87.5–108 MHz. */
    FM("FM", 87_500_000, 108_000_000, 98_500_000, 100_000, Mode.WFM, 100_000);

    public final String label;
    public final long low;
    public final long high;
    public final long defaultFrequency;
    /** Channel spacing in Hz. */
    public final long raster;
    public final Mode mode;
    /** Largest transmit power the band permits. */
    public final int maxPower;

    BroadcastBand(String label, long low, long high, long defaultFrequency,
                  long raster, Mode mode, int maxPower) {
        this.label = label;
        this.low = low;
        this.high = high;
        this.defaultFrequency = defaultFrequency;
        this.raster = raster;
        this.mode = mode;
        this.maxPower = maxPower;
    }

    /**
     * Both edges count as inside, and frequencies in the gaps give null: 1_606_500 returns MW,
     * while 1_606_501 up to 2_299_999 matches nothing until SW120 starts at 2_300_000.
     */
    public static @Nullable BroadcastBand of(long hz) {
        for (BroadcastBand b : values()) {
            if (hz >= b.low && hz <= b.high) return b;
        }
        return null;
    }
}
