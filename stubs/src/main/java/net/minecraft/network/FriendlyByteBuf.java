// Stand-in for Minecraft's FriendlyByteBuf: only what this mod calls, on top of a real netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;

/** Writes throw IllegalArgumentException and reads IllegalStateException when a length cap is broken. */
public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_UTF = 32767;

    public FriendlyByteBuf(ByteBuf buf) {
        super(buf);
    }

    /** Seven bits a byte, low bits first; a negative value takes five bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_UTF);
    }

    public FriendlyByteBuf writeUtf(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (" + s.length() + " > " + max + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(MAX_UTF);
    }

    /** UTF-8 takes at most three bytes a char, so a longer byte count cannot hold a legal string. */
    public String readUtf(int max) {
        int n = readVarInt();
        if (n < 0 || n > max * 3L) throw new IllegalStateException("String buffer too long (" + n + " > " + max * 3L + ")");
        String s = new String(readArray(n, n), StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalStateException("String too long (" + s.length() + " > " + max + ")");
        return s;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int max) {
        return readArray(readVarInt(), max);
    }

    private byte[] readArray(int n, int max) {
        if (n < 0 || n > max) throw new IllegalStateException("Array too long (" + n + " > " + max + ")");
        if (n > readableBytes()) throw new IllegalStateException("Array of " + n + " past the end");
        byte[] bytes = new byte[n];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray(int max) {
        int n = readVarInt();
        if (n < 0 || n > max) throw new IllegalStateException("VarInt array too long (" + n + " > " + max + ")");
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }
}
