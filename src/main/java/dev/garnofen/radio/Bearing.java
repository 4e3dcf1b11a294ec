package dev.garnofen.radio;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One direction-finding report: where it was taken, the bearing in degrees,
 * the signal strength in S units, the frequency, whether a yagi was used,
 * and the dimension.
 */
public record Bearing(int x, int z, float bearing, float sUnits, long frequency, boolean yagi, String dimension) {
    /** Most bearings read from a list stream. */
    public static final int MAX = 12;

    /**
     * Only x, z and bearing are required. A missing s reads as 0, frequency as 0, yagi as true and
     * dimension as the overworld.
     */
    public static final Codec<Bearing> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("x").forGetter(Bearing::x),
            Codec.INT.fieldOf("z").forGetter(Bearing::z),
            Codec.FLOAT.fieldOf("bearing").forGetter(Bearing::bearing),
            Codec.FLOAT.optionalFieldOf("s", 0f).forGetter(Bearing::sUnits),
            Codec.LONG.optionalFieldOf("frequency", 0L).forGetter(Bearing::frequency),
            Codec.BOOL.optionalFieldOf("yagi", true).forGetter(Bearing::yagi),
            Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld")
                    .forGetter(Bearing::dimension))
            .apply(i, Bearing::new));
    public static final Codec<List<Bearing>> LIST_CODEC = CODEC.listOf();

    /**
     * Fields are written in the same order the reader below reads them. Changing one side alone
     * breaks decoding.
     */
    public static final StreamCodec<ByteBuf, Bearing> STREAM_CODEC = StreamCodec.of(
            (buf, b) -> {
                FriendlyByteBuf f = new FriendlyByteBuf(buf);
                f.writeVarInt(b.x);
                f.writeVarInt(b.z);
                f.writeFloat(b.bearing);
                f.writeFloat(b.sUnits);
                f.writeLong(b.frequency);
                f.writeBoolean(b.yagi);
                f.writeUtf(b.dimension);
            },
            buf -> {
                FriendlyByteBuf f = new FriendlyByteBuf(buf);
                return new Bearing(f.readVarInt(), f.readVarInt(), f.readFloat(), f.readFloat(),
                        f.readLong(), f.readBoolean(), f.readUtf());
            });
    public static final StreamCodec<ByteBuf, List<Bearing>> LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                FriendlyByteBuf f = new FriendlyByteBuf(buf);
                // No more than the reader takes: the newest MAX.
                int n = Math.min(MAX, list.size());
                f.writeVarInt(n);
                for (Bearing b : list.subList(list.size() - n, list.size())) STREAM_CODEC.encode(buf, b);
            },
            buf -> {
                // Cap the count so a bad length cannot allocate a huge list.
                int n = Math.min(MAX, new FriendlyByteBuf(buf).readVarInt());
                List<Bearing> list = new ArrayList<>(n);
                for (int j = 0; j < n; j++) list.add(STREAM_CODEC.decode(buf));
                return list;
            });

    /** Direction vector along the bearing (minecraft compass convention: north = −z). */
    public double dx() {
        // Example: bearing 90 gives dx = 1 and dz ≈ 0, east along +x. Bearing 0 gives dz = -1,
        // north along -z.
        return Math.sin(Math.toRadians(bearing));
    }

    public double dz() {
        return -Math.cos(Math.toRadians(bearing));
    }
}
