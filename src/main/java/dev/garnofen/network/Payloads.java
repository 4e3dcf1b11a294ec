/*
 * Defines the mod's network messages as records, each pairing a TYPE built by the private type
 * helper from a short name with a StreamCodec that writes the record's fields in a fixed order and
 * reads them back in that same order. Radio messages name their target with a RadioRef, which is
 * either a block position or the handheld radio. Server-to-client records carry screen openings,
 * meter and spectrum updates, log lines, positional audio, voice frames and status text.
 * Client-to-server records carry settings, named actions, sweep requests, wire and rotor changes
 * and captured voice. Each codec gives its strings a length cap, and several decoders also cap
 * list and array sizes or discard trailing bytes.
 */
package dev.garnofen.network;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.radio.LogLine;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** All packet definitions. */
public final class Payloads {
    /**
     * The class only groups nested records and the type helper, and the private constructor means
     * it is never instantiated.
     */
    private Payloads() {}

    /**
     * Names the radio a message concerns: a block position, or the handheld radio when the flag is
     * set. On the wire it is the position packed into one long followed by the flag, nine bytes in
     * all.
     */
    public record RadioRef(BlockPos pos, boolean handheld) {
        /**
         * The handheld reference uses the origin as its position, so code must test the flag, not
         * the position, to tell it apart from a block radio at the origin.
         */
        public static final RadioRef HANDHELD = new RadioRef(BlockPos.ZERO, true);
        /**
         * The writer and the reader must agree on order, long first and boolean second;
         * BlockPos.of unpacks the same long that asLong produced.
         */
        public static final StreamCodec<ByteBuf, RadioRef> CODEC = StreamCodec.of(
            (buf, r) -> { buf.writeLong(r.pos.asLong()); buf.writeBoolean(r.handheld); },
            buf -> new RadioRef(BlockPos.of(buf.readLong()), buf.readBoolean()));
    }

    /** One detected signal in a radio's spectrum. */
    public record SpectrumSignal(int offset, float snr, int width, byte mode) {}

    /**
     * Every TYPE below is built here from its name, so the names must differ between records and
     * match on client and server, or messages would not reach the right codec.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(GarnoFenMod.id(name));
    }

    // ---------- S2C ----------

    /** Server asks a client to open the radio GUI. */
    public record OpenRadio(RadioRef ref, RadioModel model, RadioSettings settings,
                            String callsign, boolean beacon, String beaconText,
                            List<LogLine> log) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenRadio> TYPE = Payloads.type("open_radio");
        public static final StreamCodec<FriendlyByteBuf, OpenRadio> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                RadioRef.CODEC.encode(buf, p.ref);
                // The model is sent as its ordinal in one byte and the reader indexes
                // RadioModel.values() with it, so both sides must declare the enum constants in
                // the same order.
                buf.writeByte(p.model.ordinal());
                RadioSettings.STREAM_CODEC.encode(buf, p.settings);
                // The callsign is capped at 32 characters. The decoder uses the same cap, so both
                // limits have to change together.
                buf.writeUtf(p.callsign, 32);
                buf.writeBoolean(p.beacon);
                // The beacon text is allowed up to 65536 characters, which is well above the
                // callsign cap.
                buf.writeUtf(p.beaconText, 65536);
                // The log goes as a VarInt count followed by each line in list order. An empty log
                // writes only the count 0.
                buf.writeVarInt(p.log.size());
                p.log.forEach(l -> LogLine.STREAM_CODEC.encode(buf, l));
            },
            buf -> {
                RadioRef ref = RadioRef.CODEC.decode(buf);
                RadioModel model = RadioModel.values()[buf.readByte()];
                RadioSettings settings = RadioSettings.STREAM_CODEC.decode(buf);
                String call = buf.readUtf(32);
                boolean beacon = buf.readBoolean();
                String text = buf.readUtf(65536);
                int n = buf.readVarInt();
                // The list is sized from the count read off the wire. For n = 0 the loop does not
                // run and the screen gets an empty log.
                List<LogLine> log = new ArrayList<>(n);
                for (int i = 0; i < n; i++) log.add(LogLine.STREAM_CODEC.decode(buf));
                return new OpenRadio(ref, model, settings, call, beacon, text, log);
            });

        /**
         * Returns the shared TYPE, so every instance of this record reports the same packet id.
         */
        @Override public Type<OpenRadio> type() { return TYPE; }
    }

    /** Meter / spectrum update for an open radio UI. */
    public record RadioStatus(RadioRef ref, float signal, float noise, int txRemaining,
                              float swr, float power, String antenna, String warning,
                              String propagation, List<SpectrumSignal> spectrum,
                              float rotorAz, float rotorTarget) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadioStatus> TYPE = Payloads.type("radio_status");
        public static final StreamCodec<FriendlyByteBuf, RadioStatus> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // The layout is the reference, five meter values, three capped strings, the
                // spectrum list and then the two rotor floats. The reader below must follow
                // exactly this order.
                RadioRef.CODEC.encode(buf, p.ref);
                buf.writeFloat(p.signal);
                buf.writeFloat(p.noise);
                buf.writeVarInt(p.txRemaining);
                buf.writeFloat(p.swr);
                buf.writeFloat(p.power);
                // The antenna and propagation texts are capped at 1024 characters and the warning
                // at 512. The decoder repeats each cap.
                buf.writeUtf(p.antenna, 1024);
                buf.writeUtf(p.warning, 512);
                buf.writeUtf(p.propagation, 1024);
                // Each spectrum entry is an int offset, a float SNR, a VarInt width and one mode
                // byte. Nothing marks where an entry ends, so the field order is the only framing.
                buf.writeVarInt(p.spectrum.size());
                for (SpectrumSignal s : p.spectrum) {
                    buf.writeInt(s.offset);
                    buf.writeFloat(s.snr);
                    buf.writeVarInt(s.width);
                    buf.writeByte(s.mode);
                }
                // The rotor floats come last, after the spectrum, and the reader treats them as
                // optional trailing data.
                buf.writeFloat(p.rotorAz);
                buf.writeFloat(p.rotorTarget);
            },
            buf -> {
                RadioRef ref = RadioRef.CODEC.decode(buf);
                float signal = buf.readFloat();
                float noise = buf.readFloat();
                int tx = buf.readVarInt();
                float swr = buf.readFloat();
                float power = buf.readFloat();
                String antenna = buf.readUtf(1024);
                String warning = buf.readUtf(512);
                String prop = buf.readUtf(1024);
                int n = buf.readVarInt();
                List<SpectrumSignal> spectrum = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so the four reads take offset, SNR,
                    // width and mode in the order they were written.
                    spectrum.add(new SpectrumSignal(buf.readInt(), buf.readFloat(), buf.readVarInt(), buf.readByte()));
                }
                // rotorAz is read only when at least eight bytes remain, enough for both floats;
                // otherwise it becomes -1. For example, a payload that ends right after the
                // spectrum leaves 0 bytes and gives -1 for both, while one carrying both floats
                // leaves 8 and both are read.
                float rotorAz = buf.readableBytes() >= 8 ? buf.readFloat() : -1;
                // The check runs again after the first read. With 8 bytes left at the start, 4
                // remain here and rotorTarget is read. With 4 to 7 left at the start, rotorAz is
                // -1 and the next four bytes become rotorTarget.
                float rotorTarget = buf.readableBytes() >= 4 ? buf.readFloat() : -1;
                buf.skipBytes(buf.readableBytes()); // tolerate layout growth
                return new RadioStatus(ref, signal, noise, tx, swr, power, antenna, warning,
                    prop, spectrum, rotorAz, rotorTarget);
            });

        @Override public Type<RadioStatus> type() { return TYPE; }
    }

    /** A new transcript line for an open UI. */
    public record RadioLog(RadioRef ref, LogLine line) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadioLog> TYPE = Payloads.type("radio_log");
        /**
         * Only the single new line is sent, in the same LogLine format that OpenRadio uses for the
         * whole log.
         */
        public static final StreamCodec<FriendlyByteBuf, RadioLog> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { RadioRef.CODEC.encode(buf, p.ref); LogLine.STREAM_CODEC.encode(buf, p.line); },
            buf -> new RadioLog(RadioRef.CODEC.decode(buf), LogLine.STREAM_CODEC.decode(buf)));

        @Override public Type<RadioLog> type() { return TYPE; }
    }

    /** Spatial audio: a received transmission, to be heard client-side at its position. */
    public record RadioAudio(double x, double y, double z, byte mode, String text,
                             int airtime, float quality, float volume) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RadioAudio> TYPE = Payloads.type("radio_audio");
        public static final StreamCodec<FriendlyByteBuf, RadioAudio> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // The position is three doubles, giving the exact point to play the sound at
                // rather than a block position.
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeByte(p.mode);
                // The text is capped at 512 characters on both sides. Airtime follows as a VarInt,
                // and quality and volume follow as floats.
                buf.writeUtf(p.text, 512);
                buf.writeVarInt(p.airtime);
                buf.writeFloat(p.quality);
                buf.writeFloat(p.volume);
            },
            buf -> new RadioAudio(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readByte(), buf.readUtf(512), buf.readVarInt(),
                buf.readFloat(), buf.readFloat()));

        @Override public Type<RadioAudio> type() { return TYPE; }
    }

    /**
     * Carries a block's meter readings: forward, reflected and SWR floats, a frequency long, and
     * the keyed and open flags, in that wire order.
     */
    public record MeterData(BlockPos pos, float forward, float reflected, float swr,
                            long frequency, boolean keyed, boolean open) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MeterData> TYPE = Payloads.type("meter");
        public static final StreamCodec<FriendlyByteBuf, MeterData> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // writeBlockPos packs the position into one long, as RadioRef does, but without a
                // flag after it.
                buf.writeBlockPos(p.pos);
                buf.writeFloat(p.forward); buf.writeFloat(p.reflected); buf.writeFloat(p.swr);
                buf.writeLong(p.frequency);
                buf.writeBoolean(p.keyed);
                buf.writeBoolean(p.open);
            },
            buf -> new MeterData(buf.readBlockPos(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readLong(), buf.readBoolean(), buf.readBoolean()));

        @Override public Type<MeterData> type() { return TYPE; }
    }

    // ---------- C2S ----------

    /** Apply new settings from the UI. */
    public record UpdateSettings(RadioRef ref, RadioSettings settings) implements CustomPacketPayload {
        /**
         * This record has the same layout as SettingsSync. Only the type name differs, and that
         * name is what separates the client's request from the server's snapshot.
         */
        public static final CustomPacketPayload.Type<UpdateSettings> TYPE = Payloads.type("update_settings");
        public static final StreamCodec<FriendlyByteBuf, UpdateSettings> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { RadioRef.CODEC.encode(buf, p.ref); RadioSettings.STREAM_CODEC.encode(buf, p.settings); },
            buf -> new UpdateSettings(RadioRef.CODEC.decode(buf), RadioSettings.STREAM_CODEC.decode(buf)));

        @Override public Type<UpdateSettings> type() { return TYPE; }
    }

    /** A discrete UI action by name, with an optional value. */
    public record Action(RadioRef ref, String action, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = Payloads.type("action");
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                RadioRef.CODEC.encode(buf, p.ref);
                // The action name is capped at 32 characters and its value at 4096. Both are
                // always sent, so an action with no value still writes a string.
                buf.writeUtf(p.action, 32);
                buf.writeUtf(p.value, 4096);
            },
            buf -> new Action(RadioRef.CODEC.decode(buf), buf.readUtf(32), buf.readUtf(4096)));

        @Override public Type<Action> type() { return TYPE; }
    }

    // ---------- VNA ----------

    /** VNA sweep result for a block, with a description and whether to open the screen. */
    public record VnaData(BlockPos pos, long start, long stop, float[] re, float[] im,
                          String description, boolean open)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VnaData> TYPE = Payloads.type("vna_data");
        public static final StreamCodec<FriendlyByteBuf, VnaData> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeBlockPos(p.pos);
                buf.writeLong(p.start); buf.writeLong(p.stop);
                // A single count taken from re is followed by interleaved re and im pairs, so im
                // must hold at least as many entries as re for encoding to succeed.
                buf.writeVarInt(p.re.length);
                for (int i = 0; i < p.re.length; i++) { buf.writeFloat(p.re[i]); buf.writeFloat(p.im[i]); }
                // The description, capped at 2048 characters, and the open flag follow the points.
                buf.writeUtf(p.description, 2048);
                buf.writeBoolean(p.open);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                long s = buf.readLong(), e = buf.readLong();
                // Both arrays are sized from the wire count capped at 2001. A count of 5000, for
                // example, allocates 2001-entry arrays, so one message cannot make the reader
                // allocate more than that.
                int n = Math.min(buf.readVarInt(), 2001);
                float[] re = new float[n], im = new float[n];
                for (int i = 0; i < n; i++) { re[i] = buf.readFloat(); im[i] = buf.readFloat(); }
                // The description is read before the open flag because arguments evaluate left to
                // right, which matches the order they were written.
                return new VnaData(pos, s, e, re, im, buf.readUtf(2048), buf.readBoolean());
            });

        @Override public Type<VnaData> type() { return TYPE; }
    }

    /** Client asks the server to run a sweep (for the displayed block). */
    public record VnaSweep(BlockPos pos, long start, long stop) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VnaSweep> TYPE = Payloads.type("vna_sweep");
        /**
         * The layout is the block position followed by the start and stop longs of the requested
         * sweep.
         */
        public static final StreamCodec<FriendlyByteBuf, VnaSweep> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeBlockPos(p.pos); buf.writeLong(p.start); buf.writeLong(p.stop); },
            buf -> new VnaSweep(buf.readBlockPos(), buf.readLong(), buf.readLong()));

        @Override public Type<VnaSweep> type() { return TYPE; }
    }

    // ---------- CW audio ----------

    /** CW key timeline to play at the source position on receiving clients. */
    public record CwAudio(double x, double y, double z, int[] timeline, float[] amplitude,
                          float pitch, float noise, long source, float volume)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CwAudio> TYPE = Payloads.type("cw_audio");
        public static final StreamCodec<FriendlyByteBuf, CwAudio> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                // writeVarIntArray writes a length and then each entry. On read, readVarIntArray
                // rejects a timeline longer than 1000 entries.
                buf.writeVarIntArray(p.timeline);
                // Amplitudes go as an explicit VarInt count followed by plain floats, not as a
                // VarInt array.
                buf.writeVarInt(p.amplitude.length);
                for (float a : p.amplitude) buf.writeFloat(a);
                buf.writeFloat(p.pitch);
                buf.writeFloat(p.noise);
                buf.writeLong(p.source);
                buf.writeFloat(p.volume);
            },
            buf -> {
                double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                int[] tl = buf.readVarIntArray(1000);
                // The amplitude array is capped at 1000 entries, the same limit the timeline gets.
                int n = Math.min(buf.readVarInt(), 1000);
                float[] amp = new float[n];
                for (int i = 0; i < n; i++) amp[i] = buf.readFloat();
                // Pitch, noise, source and volume are read left to right, which is the order they
                // were written.
                return new CwAudio(x, y, z, tl, amp, buf.readFloat(), buf.readFloat(),
                    buf.readLong(), buf.readFloat());
            });

        @Override public Type<CwAudio> type() { return TYPE; }
    }

    /** Antenna configuration and frequency for an opened pattern diagram. */
    public record PatternOpen(int antennaType, int band, double height, float azimuth,
                              boolean vertical, long frequency, String description,
                              float[] radialDistances, int[] elevatedArms)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PatternOpen> TYPE = Payloads.type("pattern_open");
        public static final StreamCodec<FriendlyByteBuf, PatternOpen> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // The scalar fields follow the record's declaration order. The radial distances
                // then go as a count plus floats, and the elevated arms as a VarInt array.
                buf.writeVarInt(p.antennaType);
                buf.writeVarInt(p.band);
                buf.writeDouble(p.height);
                buf.writeFloat(p.azimuth);
                buf.writeBoolean(p.vertical);
                buf.writeLong(p.frequency);
                // The description is capped at 1024 characters, and the decoder uses the same cap.
                buf.writeUtf(p.description, 1024);
                buf.writeVarInt(p.radialDistances.length);
                for (float d : p.radialDistances) buf.writeFloat(d);
                buf.writeVarIntArray(p.elevatedArms);
            },
            buf -> {
                int type = buf.readVarInt();
                int band = buf.readVarInt();
                double height = buf.readDouble();
                float az = buf.readFloat();
                boolean v = buf.readBoolean();
                long f = buf.readLong();
                String d = buf.readUtf(1024);
                // The radial distance array is capped at 8000 entries on read, whatever count
                // arrives.
                int n = Math.min(buf.readVarInt(), 8000);
                float[] dist = new float[n];
                for (int i = 0; i < n; i++) dist[i] = buf.readFloat();
                // The elevated arms are read last, and readVarIntArray limits them to 16 entries.
                return new PatternOpen(type, band, height, az, v, f, d, dist, buf.readVarIntArray(16));
            });

        @Override public Type<PatternOpen> type() { return TYPE; }
    }

    /** A spot row: call, bearing and distance. */
    public record DxSpot(String call, float bearing, int km) {}

    /** Rotor GUI data: current heading, target, antenna description and spots. */
    public record RotorData(BlockPos pos, float azimuth, float target, String antenna,
                            List<DxSpot> spots, boolean open)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RotorData> TYPE = Payloads.type("rotor_data");
        /**
         * Position, azimuth and target come first, then the antenna text capped at 512 characters,
         * then the spot list, and finally the open flag.
         */
        public static final StreamCodec<FriendlyByteBuf, RotorData> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeBlockPos(p.pos);
                buf.writeFloat(p.azimuth); buf.writeFloat(p.target);
                buf.writeUtf(p.antenna, 512);
                buf.writeVarInt(p.spots.size());
                for (DxSpot s : p.spots) {
                    // Each spot is its call capped at 16 characters, its bearing as a float and
                    // its distance as a VarInt, with no separator between spots.
                    buf.writeUtf(s.call, 16);
                    buf.writeFloat(s.bearing);
                    buf.writeVarInt(s.km);
                }
                buf.writeBoolean(p.open);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                float az = buf.readFloat(), target = buf.readFloat();
                String antenna = buf.readUtf(512);
                // At most 64 spots are read, whatever count arrives.
                int n = Math.min(buf.readVarInt(), 64);
                List<DxSpot> spots = new ArrayList<>(n);
                for (int i = 0; i < n; i++)
                    spots.add(new DxSpot(buf.readUtf(16), buf.readFloat(), buf.readVarInt()));
                return new RotorData(pos, az, target, antenna, spots, buf.readBoolean());
            });

        @Override public Type<RotorData> type() { return TYPE; }
    }

    /** Wire GUI to open: the wire's current length (decimetres) and slope field. */
    public record WireOpen(BlockPos pos, int lengthDm, int slope) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WireOpen> TYPE = Payloads.type("wire_open");
        /**
         * This record has the same layout as WireSet: the position, then the length in decimetres
         * and the slope as VarInts. Only the type name tells the two apart.
         */
        public static final StreamCodec<FriendlyByteBuf, WireOpen> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.lengthDm); buf.writeVarInt(p.slope); },
            buf -> new WireOpen(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<WireOpen> type() { return TYPE; }
    }

    /** Wire GUI apply: new length (decimetres) and slope field. */
    public record WireSet(BlockPos pos, int lengthDm, int slope) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WireSet> TYPE = Payloads.type("wire_set");
        /**
         * Mirrors WireOpen field for field, so a change to one layout must be matched in the other
         * only if both are meant to stay in step.
         */
        public static final StreamCodec<FriendlyByteBuf, WireSet> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.lengthDm); buf.writeVarInt(p.slope); },
            buf -> new WireSet(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<WireSet> type() { return TYPE; }
    }

    /**
     * Carries a block position followed by a single float target.
     */
    public record RotorSet(BlockPos pos, float target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RotorSet> TYPE = Payloads.type("rotor_set");
        public static final StreamCodec<FriendlyByteBuf, RotorSet> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeBlockPos(p.pos); buf.writeFloat(p.target); },
            buf -> new RotorSet(buf.readBlockPos(), buf.readFloat()));
        @Override public Type<RotorSet> type() { return TYPE; }
    }

    // ---------- Voice chat ----------

    /** One frame of locally captured speech, C2S. {@code end} marks the end of the stream. */
    public record VoiceUp(RadioRef ref, byte[] data, boolean end) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VoiceUp> TYPE = Payloads.type("voice_up");
        public static final StreamCodec<FriendlyByteBuf, VoiceUp> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                RadioRef.CODEC.encode(buf, p.ref);
                // writeByteArray writes the length and then the bytes. On read, frames over 8192
                // bytes are rejected.
                buf.writeByteArray(p.data);
                // The end flag follows the audio bytes, so even the frame that closes a stream
                // carries a data array.
                buf.writeBoolean(p.end);
            },
            buf -> new VoiceUp(RadioRef.CODEC.decode(buf),
                buf.readByteArray(8192), buf.readBoolean()));
        @Override public Type<VoiceUp> type() { return TYPE; }
    }

    /** One voice frame (or the end of a stream), S2C, played at {@code (x,y,z)}. */
    public record VoiceDown(long session, long stream, double x, double y, double z,
                            byte mode, float snr, float quality, boolean local,
                            int rate, float qrn, float volume,
                            byte[] data, boolean end) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VoiceDown> TYPE = Payloads.type("voice_down");
        public static final StreamCodec<FriendlyByteBuf, VoiceDown> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // Session and stream lead the frame. Position, mode, SNR, quality, the local flag,
                // the VarInt rate, noise and volume follow, and the audio bytes and end flag close
                // it.
                buf.writeLong(p.session); buf.writeLong(p.stream);
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeByte(p.mode);
                buf.writeFloat(p.snr); buf.writeFloat(p.quality); buf.writeBoolean(p.local);
                buf.writeVarInt(p.rate); buf.writeFloat(p.qrn); buf.writeFloat(p.volume);
                buf.writeByteArray(p.data); buf.writeBoolean(p.end);
            },
            buf -> new VoiceDown(buf.readLong(), buf.readLong(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readByte(),
                buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readVarInt(),
                buf.readFloat(), buf.readFloat(), buf.readByteArray(8192), buf.readBoolean()));
        @Override public Type<VoiceDown> type() { return TYPE; }
    }

    /** S2C: the studio's current status as a single {@code extra} text string. */
    public record StudioInfo(BlockPos pos, String extra) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StudioInfo> TYPE = Payloads.type("studio_info");
        /**
         * The whole status travels as one position plus one string. Writer and reader share the
         * 65536-character cap.
         */
        public static final StreamCodec<FriendlyByteBuf, StudioInfo> CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.extra, 65536); // above the default writeUtf limit
            },
            buf -> new StudioInfo(buf.readBlockPos(), buf.readUtf(65536)));
        @Override public Type<StudioInfo> type() { return TYPE; }
    }

    /** Handshake carrying the mod version. */
    public record ModHello(String version) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ModHello> TYPE = Payloads.type("hello");
        public static final StreamCodec<FriendlyByteBuf, ModHello> CODEC = CustomPacketPayload.codec(
            (p, buf) -> buf.writeUtf(p.version, 64),
            buf -> {
                // Only the version is interpreted, so a hello carrying extra fields after it still
                // decodes into the same record.
                String v = buf.readUtf(64);
                buf.skipBytes(buf.readableBytes()); // ignore any trailing bytes
                return new ModHello(v);
            });

        @Override public Type<ModHello> type() { return TYPE; }
    }

    /** Server → client: a full settings snapshot after a remote change. */
    public record SettingsSync(RadioRef ref, RadioSettings settings)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SettingsSync> TYPE = Payloads.type("settings_sync");
        /**
         * The snapshot reuses the reference and settings codecs, so it stays byte-compatible with
         * UpdateSettings whenever those codecs change.
         */
        public static final StreamCodec<FriendlyByteBuf, SettingsSync> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { RadioRef.CODEC.encode(buf, p.ref); RadioSettings.STREAM_CODEC.encode(buf, p.settings); },
            buf -> new SettingsSync(RadioRef.CODEC.decode(buf), RadioSettings.STREAM_CODEC.decode(buf)));
        @Override public Type<SettingsSync> type() { return TYPE; }
    }

    /** FT8 text message for a block: a {@code kind} and its {@code data}. */
    public record Ft8Data(BlockPos pos, String kind, String data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Ft8Data> TYPE = Payloads.type("ft8_data");
        public static final StreamCodec<FriendlyByteBuf, Ft8Data> CODEC = CustomPacketPayload.codec(
            (p, buf) -> { buf.writeBlockPos(p.pos); buf.writeUtf(p.kind, 16); buf.writeUtf(p.data, 262144); },
            buf -> new Ft8Data(buf.readBlockPos(), buf.readUtf(16), buf.readUtf(262144)));
        @Override public Type<Ft8Data> type() { return TYPE; }
    }
}
