package dev.garnofen.radio;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One transcript line, as delivered to clients. Everything a panel needs to render
 * itself: when, on what frequency and mode, who, what, and how readable it was.
 *
 * @param kind one of {@link #RX} {@link #TX} {@link #INFO} {@link #NOISE}
 */
public record LogLine(long time, long frequency, Mode mode, String callsign, String text,
					  float snr, String report, int airtime, int kind) {

	public static final int RX = 0, TX = 1, INFO = 2, NOISE = 3;

	/**
	 * Airtime "a" is optional and defaults to 0, so saved lines without it still load.
	 */
	public static final Codec<LogLine> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.LONG.fieldOf("t").forGetter(LogLine::time),
			Codec.LONG.fieldOf("f").forGetter(LogLine::frequency),
			RadioSettings.MODE_CODEC.fieldOf("m").forGetter(LogLine::mode),
			Codec.STRING.fieldOf("c").forGetter(LogLine::callsign),
			Codec.STRING.fieldOf("x").forGetter(LogLine::text),
			Codec.FLOAT.fieldOf("s").forGetter(LogLine::snr),
			Codec.STRING.fieldOf("r").forGetter(LogLine::report),
			Codec.INT.optionalFieldOf("a", 0).forGetter(LogLine::airtime),
			Codec.INT.fieldOf("k").forGetter(LogLine::kind)).apply(i, LogLine::new));

	public static final StreamCodec<ByteBuf, LogLine> STREAM_CODEC = StreamCodec.of(
			(buf, l) -> {
				FriendlyByteBuf b = new FriendlyByteBuf(buf);
				b.writeLong(l.time);
				b.writeLong(l.frequency);
				// Mode travels as its ordinal in one byte, and the reader indexes Mode.values().
				// Reordering or inserting Mode constants changes what older data decodes to.
				b.writeByte(l.mode.ordinal());
				// These length caps must match the readUtf caps below: 32, 2048 and 16. The writer
				// and reader must also keep the same field order.
				b.writeUtf(l.callsign, 32);
				b.writeUtf(l.text, 2048);
				b.writeFloat(l.snr);
				b.writeUtf(l.report, 16);
				b.writeVarInt(l.airtime);
				b.writeByte(l.kind);
			},
			buf -> {
				FriendlyByteBuf b = new FriendlyByteBuf(buf);
				return new LogLine(b.readLong(), b.readLong(), Mode.values()[b.readByte()],
					b.readUtf(32), b.readUtf(2048), b.readFloat(), b.readUtf(16),
					b.readVarInt(), b.readByte());
			});
}
