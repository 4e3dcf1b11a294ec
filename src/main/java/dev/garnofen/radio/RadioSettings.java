package dev.garnofen.radio;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Persisted, synced settings of one radio. CTCSS support (39 standard tones).
 * {@link #wpm} drives the CW transmit Morse speed; {@link #decoder} toggles the
 * received-audio decoder.
 */
public record RadioSettings(
        long frequency,
        Mode mode,
        int power,
        int squelch,
        /**
         * Repeater shift: 0 = simplex, +1 = positive offset, −1 = negative offset.
         * Applied on transmit in FM — see {@link #transmitFrequency()}.
         */
        int shift,
        /**
         * CTCSS tone index into {@link #CTCSS}, or {@code -1} = none (open squelch).
         */
        int tone,
        /**
         * Power switch.
         */
        boolean on,
        /**
         * Morse speed for CW transmission, words-per-minute.
         */
        int wpm,
        /**
         * Auto-decode the received audio into a text log.
         */
        boolean decoder,
        /**
         * Speaker volume, 0..{@link #MAX_VOLUME}; {@link #DEFAULT_VOLUME} is unity gain
         * (see {@link #gain()}).
         */
        int volume,
        /**
         * Receive attenuation in dB, 0..{@link #MAX_ATT}; {@link #clamp} snaps it to 10 dB steps.
         */
        int att) {

    /**
     * Together with the 10 dB snapping in clamp(), the only attenuation values are 0, 10, 20 and
     * 30.
     */
    public static final int MAX_ATT = 30;
    public static final int MAX_VOLUME = 10;
    /**
     * Default volume index; {@link #gain()} is 1.0 here.
     */
    public static final int DEFAULT_VOLUME = 7;

    /**
     * 39 standard CTCSS tones, Hz.
     */
    public static final float[] CTCSS = {
        67.0F, 69.3F, 71.9F, 74.4F, 77.0F, 79.7F, 82.5F, 85.4F, 88.5F, 91.5F, 94.8F, 97.4F, 100.0F,
        103.5F, 107.2F, 110.9F, 114.8F, 118.8F, 123.0F, 127.3F, 131.8F, 136.5F, 141.3F, 146.2F, 151.4F,
        156.7F, 162.2F, 167.9F, 173.8F, 179.9F, 186.2F, 192.8F, 203.5F, 210.7F, 218.1F, 225.7F, 233.6F,
        241.8F, 250.3F
    };

    /**
     * An unknown mode name decodes as FM instead of failing the whole record. Values are stored by
     * enum name, so renaming a Mode constant changes what saved data decodes to.
     */
    public static final Codec<Mode> MODE_CODEC =
            Codec.STRING.xmap(s -> {
                try {
                    return Mode.valueOf(s);
                } catch (IllegalArgumentException e) {
                    return Mode.FM;
                }
            }, Enum::name);
    /**
     * Only frequency, mode and power are required. Every other field falls back to the default
     * shown when absent.
     */
    public static final Codec<RadioSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.LONG.fieldOf("frequency").forGetter(RadioSettings::frequency),
                    MODE_CODEC.fieldOf("mode").forGetter(RadioSettings::mode),
                    Codec.INT.fieldOf("power").forGetter(RadioSettings::power),
                    Codec.INT.optionalFieldOf("squelch", 0).forGetter(RadioSettings::squelch),
                    Codec.INT.optionalFieldOf("shift", 0).forGetter(RadioSettings::shift),
                    Codec.INT.optionalFieldOf("tone", -1).forGetter(RadioSettings::tone),
                    Codec.BOOL.optionalFieldOf("on", true).forGetter(RadioSettings::on),
                    Codec.INT.optionalFieldOf("wpm", 20).forGetter(RadioSettings::wpm),
                    Codec.BOOL.optionalFieldOf("decoder", true).forGetter(RadioSettings::decoder),
                    Codec.INT.optionalFieldOf("volume", DEFAULT_VOLUME).forGetter(RadioSettings::volume),
                    Codec.INT.optionalFieldOf("att", 0).forGetter(RadioSettings::att))
            .apply(i, RadioSettings::new));

    /**
     * The writer and reader must list the fields in the same order. Adding or reordering a field
     * breaks the wire format in both directions.
     */
    public static final StreamCodec<ByteBuf, RadioSettings> STREAM_CODEC =
            StreamCodec.of(
                    (buf, s) -> {
                        buf.writeLong(s.frequency);
                        // The mode is sent by ordinal, so reordering Mode changes its meaning on
                        // the wire. The reader wraps any byte into range with floorMod rather than
                        // throwing.
                        buf.writeByte(s.mode.ordinal());
                        // A VarInt is used because BROADCAST power reaches 500000, which does not
                        // fit in a byte.
                        new FriendlyByteBuf(buf).writeVarInt(s.power);
                        // writeByte keeps the low 8 bits and readByte sign-extends. So -1 for
                        // shift and tone survives the round trip, but values above 127 do not.
                        buf.writeByte(s.squelch);
                        buf.writeByte(s.shift);
                        buf.writeByte(s.tone);
                        buf.writeBoolean(s.on);
                        buf.writeByte(s.wpm);
                        buf.writeBoolean(s.decoder);
                        buf.writeByte(s.volume);
                        buf.writeByte(s.att);
                    },
                    buf -> new RadioSettings(
                            buf.readLong(),
                            Mode.values()[Math.floorMod(buf.readByte(), Mode.values().length)],
                            new FriendlyByteBuf(buf).readVarInt(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readByte(),
                            buf.readBoolean(),
                            buf.readByte(),
                            buf.readBoolean(),
                            buf.readByte(),
                            buf.readByte()));

    /** 10-field convenience (att defaults 0). */
    public RadioSettings(
            long frequency,
            Mode mode,
            int power,
            int squelch,
            int shift,
            int tone,
            boolean on,
            int wpm,
            boolean decoder,
            int volume) {

        // Attenuation starts at 0 (off).
        this(frequency, mode, power, squelch, shift, tone, on, wpm, decoder, volume, 0);
    }

    public static RadioSettings defaults(RadioModel model) {
        // The beacon boots on 432.4 MHz FM.
        if (model == RadioModel.BEACON)
            return new RadioSettings(432_400_000L, Mode.FM, 1, 0, 0, -1, true, 20, true, DEFAULT_VOLUME);
        // The WR-1 boots tuned to 99.8 MHz WFM.
        if (model == RadioModel.RECEIVER)
            return new RadioSettings(99_800_000L, Mode.WFM, 0, 0, 0, -1, true, 20, true, DEFAULT_VOLUME);
        // The FM-1 Studio boots on 99.8 MHz WFM.
        if (model == RadioModel.STUDIO)
            return new RadioSettings(99_800_000L, Mode.WFM, 1, 0, 0, -1, true, 20, true, DEFAULT_VOLUME);
        // The Fox boots on 2 m FM at 10 WPM.
        if (model == RadioModel.FOX)
            return new RadioSettings(144_500_000L, Mode.FM, 1, 0, 0, -1, true, 10, true, DEFAULT_VOLUME);
        // The BC-500 boots on 1008 kHz AM.
        if (model == RadioModel.BROADCAST)
            return new RadioSettings(1_008_000L, Mode.AM, 100_000, 0, 0, -1, true, 20, true, DEFAULT_VOLUME);
        // Models without 20 m start on 2 m. HF_RIG starts with squelch 0 and every other model
        // with 1. All start at full model power.
        Band b = model.bands.contains(Band.B20) ? Band.B20 : Band.B2;
        return new RadioSettings(
                b.defaultFrequency, b.defaultMode, model.maxPower, model == RadioModel.HF_RIG ? 0 : 1, 0, -1, true, 20, true, DEFAULT_VOLUME);
    }

    /**
     * The frequency actually keyed on transmit: the carrier offset by the repeater
     * shift. Only FM is offset (other modes stay simplex); positive shift transmits
     * above the dial frequency by the band's standard offset, negative below.
     */
    public long transmitFrequency() {

        // The offset is picked from the dial frequency. For example, 145.000 MHz in FM with shift
        // -1 transmits on 144.400 MHz. Non-FM modes ignore shift.
        return frequency + (mode == Mode.FM ? shift * repeaterOffset(frequency) : 0L);
    }

    /** Standard repeater offset for a frequency: 7.6 MHz on 70 cm, 600 kHz on 2 m and 6 m, 100 kHz elsewhere. */
    public static long repeaterOffset(long hz) {

        // Thresholds are tested from the top down, so the first match wins. For example, 433 MHz
        // gives 7.6 MHz and 146 MHz gives 600 kHz.
        if (hz >= 420_000_000L) return 7_600_000L; // 70 cm: 7.6 MHz
        if (hz >= 144_000_000L) return 600_000L; // 2 m: 600 kHz
        if (hz >= 50_000_000L) return 600_000L; // 6 m: 600 kHz
        return 100_000L; // below 6 m: 100 kHz
    }

    public float toneHz() {

        // A tone of -1 or any index out of range yields 0 Hz, which Transmission treats as no
        // tone.
        return (tone >= 0 && tone < CTCSS.length) ? CTCSS[tone] : 0.0F;
    }

    /** Clamp every field into the valid domain of the given model. */
    public RadioSettings clamp(RadioModel model) {

        // The frequency is settled first, because the broadcast mode and power cap below are read
        // from the final frequency. A frequency in a gap between bands jumps to the first band's
        // default, or to 1008 kHz if the model has no bands.
        long f = Math.clamp(frequency, model.minFrequency(), model.maxFrequency());
        if (!model.canReceive(f))
            f = model.bands.isEmpty() ? 1_008_000L : model.bands.iterator().next().defaultFrequency;
        // The mode falls back to the first supported mode, in EnumSet order.
        Mode m = model.modes.contains(mode) ? mode : model.modes.iterator().next();
        int max = model.maxPower;
        // The BC-500's power ceiling depends on the broadcast band you're on, and its
        // mode must match the band (AM / FM) — snap both when the band changes.
        if (model == RadioModel.BROADCAST) {
            BroadcastBand bb = BroadcastBand.of(f);
            if (bb != null) max = bb.maxPower;
            if (bb != null) m = bb.mode;
        }
        // The FM-1 only broadcasts on the FM band — snap an off-band tune back to its default.
        if (model == RadioModel.STUDIO && BroadcastBand.of(f) != BroadcastBand.FM) f = 99_800_000L;
        // Power is clamped only after max may have been replaced by the broadcast band's ceiling.
        int p = Math.clamp(power, model.minPower, max);
        // -1 means no tone and is kept. Any other out-of-range index becomes -1.
        int t = (tone >= -1 && tone < CTCSS.length) ? tone : -1;
        // Only models with an attenuator keep it: snap its dB to 10 dB steps within
        // 0..MAX_ATT there; every other model gets 0.
        int a = model.hasAttenuator() ? Math.clamp(att / 10 * 10, 0, MAX_ATT) : 0;
        return new RadioSettings(
                f,
                m,
                p,
                Math.clamp(squelch, 0, 9),
                Math.clamp(shift, -1, 1),
                t,
                on,
                Math.clamp(wpm, 5, 40),
                decoder,
                Math.clamp(volume, 0, RadioSettings.MAX_VOLUME),
                a);
    }

    public RadioSettings withFrequency(long v) {
        return new RadioSettings(v, mode, power, squelch, shift, tone, on, wpm, decoder, volume, att);
    }

    public RadioSettings withMode(Mode v) {
        return new RadioSettings(frequency, v, power, squelch, shift, tone, on, wpm, decoder, volume, att);
    }

    public RadioSettings withPower(int v) {
        return new RadioSettings(frequency, mode, v, squelch, shift, tone, on, wpm, decoder, volume, att);
    }

    public RadioSettings withSquelch(int v) {
        return new RadioSettings(frequency, mode, power, v, shift, tone, on, wpm, decoder, volume, att);
    }

    public RadioSettings withShift(int v) {
        return new RadioSettings(frequency, mode, power, squelch, v, tone, on, wpm, decoder, volume, att);
    }

    public RadioSettings withTone(int v) {
        return new RadioSettings(frequency, mode, power, squelch, shift, v, on, wpm, decoder, volume, att);
    }

    public RadioSettings withOn(boolean v) {
        return new RadioSettings(frequency, mode, power, squelch, shift, tone, v, wpm, decoder, volume, att);
    }

    public RadioSettings withWpm(int v) {
        return new RadioSettings(frequency, mode, power, squelch, shift, tone, on, v, decoder, volume, att);
    }

    public RadioSettings withDecoder(boolean v) {
        return new RadioSettings(frequency, mode, power, squelch, shift, tone, on, wpm, v, volume, att);
    }

    /**
     * Of the with-methods, only this one clamps. The others rely on a later clamp(model).
     */
    public RadioSettings withVolume(int v) {
        return new RadioSettings(
                frequency,
                mode,
                power,
                squelch,
                shift,
                tone,
                on,
                wpm,
                decoder,
                Math.clamp(v, 0, RadioSettings.MAX_VOLUME),
                att);
    }

    public RadioSettings withAtt(int v) {
        return new RadioSettings(frequency, mode, power, squelch, shift, tone, on, wpm, decoder, volume, v);
    }

    /** Volume as a playback gain factor — 1.0 at {@link #DEFAULT_VOLUME}. */
    public float gain() {

        // Linear scale: volume 7 gives 1.0, 10 gives about 1.43, and 0 mutes.
        return volume / (float) DEFAULT_VOLUME;
    }

    /**
     * Frequency formatted as a dotted group — {@code 145.500.000} for a 145.5 MHz VFO.
     */
    public static String formatFrequency(long hz) {

        // For example, 7_125_000 formats as 7.125.000, and 145_500_000 as 145.500.000.
        long mhz = hz / 1_000_000L;
        long khz = (hz / 1_000L) % 1_000L;
        long h = hz % 1_000L;
        return String.format(Locale.ROOT, "%d.%03d.%03d", mhz, khz, h);
    }

    /**
     * Compact MHz form for lists — {@code 7.125}, {@code 145.500}.
     */
    public static String formatMhz(long hz) {

        // The value is rounded to whole kHz. For example, 7_125_400 shows as 7.125.
        return String.format(Locale.ROOT, "%.3f", hz / 1.0e6);
    }
}
