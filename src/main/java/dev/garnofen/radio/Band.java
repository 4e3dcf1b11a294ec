package dev.garnofen.radio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Amateur bands: edges, default frequency and mode, and tuning step.
 */
public enum Band {
    /**
     * All values are in Hz. low and high are inclusive edges.
     */
    B160("160m", 1_810_000, 2_000_000, 1_840_000, Mode.LSB, 100),
    B80("80m", 3_500_000, 3_800_000, 3_700_000, Mode.LSB, 100),
    B40("40m", 7_000_000, 7_200_000, 7_150_000, Mode.LSB, 100),
    B30("30m", 10_100_000, 10_150_000, 10_120_000, Mode.CW, 100),
    B20("20m", 14_000_000, 14_350_000, 14_200_000, Mode.USB, 100),
    B17("17m", 18_068_000, 18_168_000, 18_130_000, Mode.USB, 100),
    B15("15m", 21_000_000, 21_450_000, 21_300_000, Mode.USB, 100),
    B12("12m", 24_890_000, 24_990_000, 24_940_000, Mode.USB, 100),
    B10("10m", 28_000_000, 29_700_000, 28_500_000, Mode.USB, 100),
    B6("6m", 50_000_000, 52_000_000, 50_150_000, Mode.USB, 100),
    B2("2m", 144_000_000, 146_000_000, 145_500_000, Mode.FM, 12_500),
    B70("70cm", 430_000_000, 440_000_000, 433_500_000, Mode.FM, 12_500),
    B2200("2200m", 135_700, 137_800, 136_000, Mode.CW, 10),
    B630("630m", 472_000, 479_000, 475_000, Mode.CW, 10);

    public final String label;
    public final long low;
    public final long high;
    public final long defaultFrequency;
    public final Mode defaultMode;
    /** Tuning step in Hz. */
    public final long step;

    Band(String label, long low, long high, long defaultFrequency, Mode defaultMode, long step) {
        this.label = label;
        this.low = low;
        this.high = high;
        this.defaultFrequency = defaultFrequency;
        this.defaultMode = defaultMode;
        this.step = step;
    }

    public boolean contains(long hz) {
        return hz >= low && hz <= high;
    }

    public boolean isHf() {
        // 6m, 2m and 70cm have upper edges above 30 MHz, so they are not HF.
        return high <= 30_000_000;
    }

    /**
     * Modes permitted on the band: 30m, 2200m and 630m allow only CW and
     * DIGI; WFM is never allowed; FM only on 10m, 6m, 2m and 70cm; every
     * other mode everywhere else.
     */
    public boolean allowsMode(Mode mode) {
        if (this == B30 || this == B2200 || this == B630) {
            // CW and digital only.
            return mode == Mode.CW || mode == Mode.DIGI;
        }
        if (mode == Mode.WFM) return false;
        if (mode == Mode.FM) return this == B10 || this == B6 || this == B2 || this == B70;
        return true;
    }

    /** By frequency — the band selector lays out low to high. */
    public static List<Band> byFrequency() {
        List<Band> list = new ArrayList<>(List.of(values()));
        // Declaration order is not frequency order: 2200m and 630m are declared last but sort
        // first.
        list.sort(Comparator.comparingLong(b -> b.low));
        return list;
    }

    public static @Nullable Band of(long hz) {
        // The bands do not overlap, so the first match is the only one. Frequencies between bands
        // give null.
        for (Band band : values()) if (band.contains(hz)) return band;
        return null;
    }

    /** LSB below 10 MHz, USB above. */
    public static Mode conventionalSideband(long hz) {
        // Exactly 10 MHz counts as USB.
        return hz < 10_000_000 ? Mode.LSB : Mode.USB;
    }
}
