/*
 * Converts between 16-bit PCM samples and 8-bit mu-law bytes: encode computes each byte directly,
 * while decode reads a 256-entry table filled once in the static block.
 */
package dev.garnofen.radio;

/**
 * G.711 mu-law codec.
 */
public final class MuLaw {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;
	private static final short[] DECODE = new short[256];

	static {
		for (int i = 0; i < 256; i++) {
			int u = ~i & 0xff;
			int t = ((u & 0x0f) << 3) + BIAS;
			t <<= (u & 0x70) >> 4;
			DECODE[i] = (short) ((u & 0x80) != 0 ? (BIAS - t) : (t - BIAS));
		}
	}

	private MuLaw() {}

	public static byte encode(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int v = sign != 0 ? -pcm : pcm;
		if (v > CLIP) v = CLIP;
		v += BIAS;
		int exponent = 7;
		// find the segment: position of the highest set bit
		for (int mask = 0x4000; (v & mask) == 0 && exponent > 0; exponent--, mask >>= 1) {
		}
		int mantissa = (v >> (exponent + 3)) & 0x0f;
		// Packs sign, 3-bit exponent and 4-bit mantissa, then inverts every bit, which the table
		// undoes with ~i.
		return (byte) (~(sign | (exponent << 4) | mantissa));
	}

	public static short decode(byte b) {
		return DECODE[b & 0xff];
	}
}
