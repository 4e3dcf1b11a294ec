/*
 * Runs RadioSettings, LogLine and Bearing values through both their JSON codec and their byte
 * stream codec and expects equal values back. It also decodes hand-written JSON to check how
 * missing fields and an unlisted mode are handled. Bearing lists are checked for the twelve-entry
 * cap of the stream form.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** RadioSettings, LogLine and Bearing through their save codec (JSON text) and their stream codec. */
class CodecsTest {

    /**
     * Encodes, turns the result into JSON text, parses that text again and decodes it, so the
     * round trip covers the text form and not only the in-memory tree.
     */
    private static <T> T viaJson(Codec<T> codec, T value) {
        return codec.decode(JsonParser.parseString(codec.encode(value).toString()));
    }

    private static <T> T viaStream(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // An empty buffer after decoding shows that the reader consumes exactly the bytes the
        // writer produced, so fields do not drift out of step.
        assertEquals(0, buf.readableBytes(), "reader leaves bytes");
        return back;
    }

    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    void radioSettings() {
        // Negative shift and the -1 "no tone" must survive the byte fields.
        RadioSettings s = new RadioSettings(145_000_000L, Mode.FM, 500_000, 3, -1, -1, false, 33, false, 9, 20);
        assertEquals(s, viaJson(RadioSettings.CODEC, s));
        assertEquals(s, viaStream(RadioSettings.STREAM_CODEC, s));
        // Only frequency, mode and power are given, so every other field must decode to the value
        // written here, DEFAULT_VOLUME included.
        assertEquals(new RadioSettings(14_200_000L, Mode.USB, 100, 0, 0, -1, true, 20, true, RadioSettings.DEFAULT_VOLUME, 0),
                RadioSettings.CODEC.decode(json("{\"frequency\":14200000,\"mode\":\"USB\",\"power\":100}")));
        // A mode name of SSTV decodes to FM instead of failing.
        assertEquals(Mode.FM, RadioSettings.CODEC.decode(json("{\"frequency\":1,\"mode\":\"SSTV\",\"power\":1}")).mode());
    }

    @Test
    void logLine() {
        LogLine l = new LogLine(1_234_567_890_123L, 7_074_000L, Mode.DIGI, "K1ABC", "CQ DL1XYZ JO40", -12.5f, "-12", 12_640, LogLine.TX);
        assertEquals(l, viaJson(LogLine.CODEC, l));
        assertEquals(l, viaStream(LogLine.STREAM_CODEC, l));
        // The JSON has no airtime key, so airtime decodes as 0, and an empty "c" string is
        // accepted.
        assertEquals(0, LogLine.CODEC.decode(json(
                "{\"t\":1,\"f\":2,\"m\":\"CW\",\"c\":\"\",\"x\":\"hi\",\"s\":0.5,\"r\":\"599\",\"k\":2}")).airtime());
    }

    @Test
    void bearing() {
        // A negative x, a fractional bearing and a dimension other than the overworld test signs,
        // floats and the string field.
        Bearing b = new Bearing(-300, 1200, 271.5f, 7.5f, 144_500_000L, false, "minecraft:the_nether");
        assertEquals(b, viaJson(Bearing.CODEC, b));
        assertEquals(b, viaStream(Bearing.STREAM_CODEC, b));
        assertEquals(List.of(b, b), viaJson(Bearing.LIST_CODEC, List.of(b, b)));
        assertEquals(List.of(b, b), viaStream(Bearing.LIST_STREAM_CODEC, List.of(b, b)));
        List<Bearing> thirteen = java.util.stream.IntStream.range(0, 13)
                .mapToObj(x -> new Bearing(x, 0, 90f, 1f, 0L, true, "minecraft:overworld")).toList();
        // Thirteen bearings go in and the last twelve come out, so the list stream codec drops the
        // oldest entry (x = 0) once the list is longer than twelve.
        assertEquals(thirteen.subList(1, 13), viaStream(Bearing.LIST_STREAM_CODEC, thirteen));
        // Only x, z and bearing are given, so the remaining fields default to 0f, 0L, true and the
        // overworld.
        assertEquals(new Bearing(1, 2, 30f, 0f, 0L, true, "minecraft:overworld"),
                Bearing.CODEC.decode(json("{\"x\":1,\"z\":2,\"bearing\":30}")));
    }
}
