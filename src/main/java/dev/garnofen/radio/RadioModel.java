package dev.garnofen.radio;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Capability profile of one radio model — which bands and modes it can do, the
 * output power range it reaches, and whether it has wideband receive coverage.
 */
public enum RadioModel {
    /** All-band base station. */
    HF_RIG("HR-990 All-Band Transceiver", EnumSet.allOf(Band.class), EnumSet.allOf(Mode.class), 5, 100, true, 10.0F),
    /** Mobile VHF/UHF rig: transmits on 2 m and 70 cm only. */
    VU_RIG(
            "HR-2070 VHF/UHF Transceiver",
            EnumSet.of(Band.B2, Band.B70),
            EnumSet.of(Mode.FM, Mode.USB, Mode.LSB, Mode.CW, Mode.DIGI, Mode.AM, Mode.WFM),
            5,
            50,
            true,
            3.0F),
    /** Walkie-talkie: 2 m / 70 cm only, FM, AM and WFM. Weak, short-range. */
    HANDHELD("HT-5 Handheld", EnumSet.of(Band.B2, Band.B70), EnumSet.of(Mode.FM, Mode.AM, Mode.WFM), 1, 5, true, 5.0F),
    /** Voice FM repeater (2 m / 70 cm). */
    REPEATER("RPT-1 Repeater", EnumSet.of(Band.B2, Band.B70), EnumSet.of(Mode.FM), 5, 25, false, 3.0F),
    /** CW-only robot station. */
    CW_BOT("CWB-1 CW Robot", EnumSet.allOf(Band.class), EnumSet.of(Mode.CW), 5, 100, false, 8.0F),
    /** Beacon transmitter on any amateur band. */
    BEACON(
            "BT-1 Beacon Transmitter",
            EnumSet.allOf(Band.class),
            EnumSet.of(Mode.FM, Mode.CW, Mode.USB, Mode.LSB, Mode.AM, Mode.DIGI),
            1,
            100,
            false,
            10.0F),
    /** AM/FM broadcast transmitter — transmits only inside a {@link BroadcastBand}, never on amateur bands. */
    BROADCAST("BC-500 Broadcast Transmitter", EnumSet.noneOf(Band.class), EnumSet.of(Mode.AM, Mode.WFM), 1000, 500000,
            true, 10.0F),
    /**
     * Single-band FM broadcast studio — transmission is gated via
     * {@link #canTransmit} (WFM on FM broadcast only).
     */
    STUDIO(
            "FM-1 Broadcast Studio",
            EnumSet.noneOf(Band.class),
            EnumSet.of(Mode.WFM),
            1,
            1000,
            true, 10.0F),
    /**
     * Both power limits are 0, so clamp() always sets power to 0. With no amateur bands, receiving
     * depends entirely on general coverage.
     */
    RECEIVER("WR-1 World Receiver", EnumSet.noneOf(Band.class), EnumSet.of(Mode.AM, Mode.WFM, Mode.FM, Mode.USB, Mode.LSB), 0, 0,
            // General-coverage receiver; it never transmits.
            true, 6.0F),
    /** Fox beacon on 2 m / 70 cm. */
    FOX("FX-1 Fox Beacon", EnumSet.of(Band.B2, Band.B70), EnumSet.of(Mode.FM, Mode.AM), 1, 5, false, 10.0F),
    /** Automatic FT8 robot station (DIGI only). */
    FT8_BOT("FTB-1 FT8 Robot", EnumSet.allOf(Band.class), EnumSet.of(Mode.DIGI), 5, 100, false, 8.0F);

    /**
     * Continuous general-coverage receive span: 100 kHz – 500 MHz. Used by
     * {@link #canReceive} for general-coverage models.
     */
    public static final long RX_MIN = 100_000;

    /**
     * This is an inclusive upper bound. canReceive accepts exactly RX_MAX.
     */
    public static final long RX_MAX = 500_000_000;

    /** English display name. */
    public final String displayName;

    /**
     * Amateur bands the model works on. Models without general coverage can only
     * receive inside these; transmitting amateur models are always limited to them.
     */
    public final Set<Band> bands;

    /**
     * Amateur models transmit only in modes that are both in this set and allowed by the band.
     * clamp() falls back to the first mode in EnumSet order, which is Mode declaration order.
     */
    public final Set<Mode> modes;
    /**
     * RadioSettings.clamp keeps power within minPower..maxPower. For BROADCAST the current
     * BroadcastBand's ceiling replaces maxPower.
     */
    public final int minPower;
    public final int maxPower;
    /**
     * General-coverage: the model can receive anywhere in RX_MIN..RX_MAX. When false
     * the model is limited to {@link #bands} for receive.
     */
    public final boolean generalCoverage;
    /** Receiver noise figure in dB. */
    public final float noiseFigure;

    /** Stable translation/recipe key (locale-independent id). */
    public String key() {

        // Locale.ROOT keeps the key the same on every default locale. Under a Turkish locale, for
        // example, an 'I' would lowercase differently.
        return "garnofen.model." + name().toLowerCase(Locale.ROOT);
    }

    RadioModel(
            String displayName,
            Set<Band> bands,
            Set<Mode> modes,
            int minPower,
            int maxPower,
            boolean generalCoverage,
            float noiseFigure) {
        this.displayName = displayName;
        this.bands = bands;
        this.modes = modes;
        this.minPower = minPower;
        this.maxPower = maxPower;
        this.generalCoverage = generalCoverage;
        this.noiseFigure = noiseFigure;
    }

    /** Whether the model has a receive attenuator (value = dB of attenuation). */
    public boolean hasAttenuator() {
        // Only models listed here keep a non-zero att after clamp(). All others are forced to 0.
        return this == HF_RIG || this == VU_RIG || this == HANDHELD || this == REPEATER || this == CW_BOT || this == FT8_BOT;
    }

    /** Whether the model can receive AT this frequency: general-coverage models in 100 kHz–500 MHz, and any model inside {@link #bands}. */
    public boolean canReceive(long hz) {
        // The general-coverage span is checked first. Models without it can only receive inside
        // their own amateur bands. A null from Band.of means no band, which means no receive.
        if (generalCoverage && hz >= RX_MIN && hz <= RX_MAX) return true;
        Band b = Band.of(hz);
        return b != null && bands.contains(b);
    }

    /**
     * Whether the model can TRANSMIT at this frequency + mode. Receiver-only models
     * never; STUDIO only WFM on FM broadcast; BROADCAST only inside a {@link BroadcastBand}
     * matching the mode — nowhere else; amateur models use {@link #bands}/{@link #modes}.
     */
    public boolean canTransmit(long hz, Mode mode) {
        if (this == RECEIVER) return false;
        // STUDIO ignores its empty bands and modes and relies only on the FM broadcast band.
        if (this == STUDIO) return mode == Mode.WFM && BroadcastBand.of(hz) == BroadcastBand.FM;
        if (this == BROADCAST) {
            BroadcastBand bb = BroadcastBand.of(hz);
            return bb != null && bb.mode == mode;
        }
        Band b = Band.of(hz);
        // All four checks must pass: a band exists, the model has that band, the model has the
        // mode, and the band allows the mode.
        return b != null && bands.contains(b) && modes.contains(mode) && b.allowsMode(mode);
    }

    /**
     * With no bands and no general coverage this returns Long.MAX_VALUE. Every empty-band model
     * here has general coverage, so that case does not arise.
     */
    public long minFrequency() {

        if (generalCoverage) return RX_MIN;
        long m = Long.MAX_VALUE;
        for (Band b : bands) m = Math.min(m, b.low);
        return m;
    }

    /**
     * General coverage overrides the band maximum. With no bands and no coverage the result is 0.
     */
    public long maxFrequency() {

        long m = 0;
        for (Band b : bands) m = Math.max(m, b.high);
        return generalCoverage ? RX_MAX : m;
    }
}
