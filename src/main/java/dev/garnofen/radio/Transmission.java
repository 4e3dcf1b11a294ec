package dev.garnofen.radio;

import dev.garnofen.propagation.Propagation;
import dev.garnofen.propagation.Station;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * One signal on the in-world radio environment, from {@link #start} until
 * {@link #end}.
 */
public final class Transmission {

    /**
     * A static counter shared by all transmissions. It starts at 0 whenever the class loads, and
     * there is no locking.
     */
    private static long nextId;

    /** Unique id, increasing with every created transmission. */
    public final long id = nextId++;

    public final @Nullable ServerLevel level;
    public final Station station;
    /** Carrier, Hz. */
    public final long frequency;

    public final Mode mode;
    public final double radiated;
    public final String callsign;
    /** Spoken/keyed content. */
    public final String text;
    /** CTCSS sub-audio, Hz; 0 = none. */
    public final float tone;
    /** Tick the transmission started. */
    public final long start;
    /** Tick the carrier ends (set at creation from the airtime). */
    public long end;
    /** Key of the source transmitter. */
    public final String sourceKey;
    /** This is a repeater's rebroadcast. */
    public final boolean fromRepeater;
    /** The operating player, if any. */
    public final @Nullable UUID operator;

    /**
     * Morse keying timings in ms; null = not keyed.
     */
    public final int @Nullable [] keying;

    /** Per-listener link cache ({@link Propagation.Link}). */
    public final Map<String, Propagation.Link> links = new HashMap<>();

    /** FT8 only: the slot number this wave was keyed in; MIN_VALUE = unset. */
    public long ft8Period = Long.MIN_VALUE;

    public Transmission(
            @Nullable ServerLevel level,
            Station station,
            long frequency,
            Mode mode,
            double radiated,
            String callsign,
            String text,
            float tone,
            long start,
            String sourceKey,
            boolean fromRepeater,
            @Nullable UUID operator) {

        // Only CW gets keying timings here. Every other mode passes null, so its airtime comes
        // from Mode.airtimeMs.
        this(
                level,
                station,
                frequency,
                mode,
                radiated,
                callsign,
                text,
                tone,
                start,
                sourceKey,
                fromRepeater,
                operator,
                mode == Mode.CW ? Morse.encode(text, 22) : null);
    }

    public Transmission(
            @Nullable ServerLevel level,
            Station station,
            long frequency,
            Mode mode,
            double radiated,
            String callsign,
            String text,
            float tone,
            long start,
            String sourceKey,
            boolean fromRepeater,
            @Nullable UUID operator,
            int @Nullable [] keying) {

        this.level = level;
        this.station = station;
        this.frequency = frequency;
        this.mode = mode;
        this.radiated = radiated;
        this.callsign = callsign;
        this.text = text;
        this.tone = tone;
        this.start = start;
        this.keying = keying;
        // Keyed carriers get an extra 300 ms on their end tick. airtimeMs() leaves this 300 ms
        // out.
        int airtime = keying != null ? Morse.duration(keying) + 300 : mode.airtimeMs(text);
        // 1 tick = 50 ms; a transmission lasts at least 10 ticks.
        this.end = start + Math.max(10, airtime / 50);
        this.sourceKey = sourceKey;
        this.fromRepeater = fromRepeater;
        this.operator = operator;
    }

    /**
     * Airtime from the content — Morse keying when present, else
     * {@link Mode#airtimeMs}.
     */
    public int airtimeMs() {

        return keying != null ? Morse.duration(keying) : mode.airtimeMs(text);
    }

    /**
     * Does this carrier fall within the listener's receive bandwidth? A DIGI
     * receiver hears only DIGI signals up to 3 kHz above its dial frequency; other
     * modes accept carriers within {@link Mode#acceptance} of the dial.
     */
    public boolean withinPassband(long rxFreq, Mode rxMode) {

        long df = frequency - rxFreq;
        // The DIGI window is one-sided, above the dial only. For example, a dial of 14.074.000
        // hears a carrier at 14.075.500 (df 1500) but not one at 14.073.900.
        if (rxMode == Mode.DIGI) return mode == Mode.DIGI && df >= 0 && df <= 3_000;
        // The window is symmetric and sized by the receiver's mode. The transmitter's mode is not
        // compared here.
        return Math.abs(df) <= rxMode.acceptance;
    }
}
