/*
 * Encodes each payload with its own CODEC and decodes it back, checking field by field and
 * requiring every byte to be read. A count of Payloads' nested payload types fails the test when a
 * new payload has no case here. A second test checks that codecs refuse fields longer than they
 * allow.
 */
package dev.garnofen.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.network.Payloads.*;
import dev.garnofen.radio.LogLine;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;

import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    /**
     * Negative x and z and a y below zero make the position test signed encoding.
     */
    private static final BlockPos POS = new BlockPos(-1234, -60, 5678);
    private static final RadioRef REF = new RadioRef(POS, false);
    private static final RadioSettings SETTINGS =
            new RadioSettings(145_000_000L, Mode.FM, 25, 3, -1, 12, true, 25, false, 8, 20);
    private static final LogLine LINE =
            new LogLine(1_700_000_000_000L, 145_000_000L, Mode.FM, "K1ABC", "hello", -3.5f, "59", 2900, LogLine.RX);

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(CustomPacketPayload p) throws ReflectiveOperationException {
        // Each payload class must expose a public static CODEC field. Reflection reads it without
        // naming the type.
        var codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) p.getClass().getField("CODEC").get(null);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, p);
        CustomPacketPayload back = codec.decode(buf);
        // Leftover bytes would mean the codec writes more than it reads.
        assertEquals(0, buf.readableBytes(), p.getClass().getSimpleName() + " leaves bytes");
        return back;
    }

    /** Record equality, but arrays by content. */
    private static void assertSameRecord(Record a, Record b) throws ReflectiveOperationException {
        for (RecordComponent c : a.getClass().getRecordComponents()) {
            // deepEquals compares arrays by content. Wrapping each value in Object[] lets
            // deepToString print arrays and plain values alike.
            Object x = c.getAccessor().invoke(a), y = c.getAccessor().invoke(b);
            assertTrue(Objects.deepEquals(x, y), a.getClass().getSimpleName() + "." + c.getName()
                    + ": " + Arrays.deepToString(new Object[] {x}) + " became " + Arrays.deepToString(new Object[] {y}));
        }
    }

    @Test
    void everyPayloadSurvivesItsCodec() throws ReflectiveOperationException {
        List<CustomPacketPayload> all = List.of(
                new OpenRadio(REF, RadioModel.FT8_BOT, SETTINGS, "K1ABC", true, "Bob|Boston|true|false", List.of(LINE, LINE)),
                new RadioStatus(REF, -93.5f, -121f, -1, 1.5f, 100f, "Dipole", "High SWR", "Good",
                        List.of(new SpectrumSignal(-1500, 12.5f, 2400, (byte) 2)), 123.5f, 90f),
                new RadioLog(RadioRef.HANDHELD, LINE),
                new RadioAudio(1.25, 64.5, -3.75, (byte) 3, "CQ CQ", 6600, 0.8f, 0.5f),
                new MeterData(POS, 100f, 11f, 1.9f, 7_100_000L, true, false),
                new UpdateSettings(REF, SETTINGS),
                new Action(REF, "cw", "60,60,180"),
                new VnaData(POS, 1_000_000L, 30_000_000L, new float[] {50f, 60f}, new float[] {-10f, 5f}, "Dipole", true),
                new VnaSweep(POS, 1_000_000L, 1_000_000_000L),
                new CwAudio(1.5, 2.5, -3.5, new int[] {60, 60, 180}, new float[] {0.5f, 1f}, 700f, 0.1f, 42L, 0.9f),
                new PatternOpen(3, 5, 12.5, 45f, true, 14_200_000L, "Yagi", new float[] {1.5f, 2f}, new int[] {4, 8}),
                new RotorData(POS, 120f, 180f, "Yagi", List.of(new DxSpot("DL1XYZ", 45.5f, 6000)), true),
                new WireOpen(POS, 415, 3),
                new WireSet(POS, 2000, -1),
                new RotorSet(POS, 270f),
                new VoiceUp(REF, new byte[] {1, 2, 3, -4}, false),
                new VoiceDown(1L, 2L, 1.0, 2.0, 3.0, (byte) 4, 12f, 0.7f, true, 48_000, 0.2f, 0.6f, new byte[] {5, 6}, true),
                new StudioInfo(POS, "Now playing"),
                new ModHello("1.2.3"),
                new SettingsSync(REF, SETTINGS),
                new Ft8Data(POS, "decodes", "line 1\nline 2"));
        // Counts the nested classes of Payloads that implement CustomPacketPayload. A payload
        // added there without a case here breaks the equality.
        long declared = Arrays.stream(Payloads.class.getDeclaredClasses())
                .filter(CustomPacketPayload.class::isAssignableFrom).count();
        assertEquals(declared, all.size(), "a payload without a case here");
        for (CustomPacketPayload p : all) assertSameRecord((Record) p, (Record) roundTrip(p));
    }

    @Test
    void overlongFieldsAreRefused() {
        // The values are one past 4096, 64, 1000 and 8192 in turn. The test requires only that
        // encoding or decoding throws.
        assertThrows(RuntimeException.class, () -> roundTrip(new Action(REF, "cw", "6".repeat(4097))));
        assertThrows(RuntimeException.class, () -> roundTrip(new ModHello("v".repeat(65))));
        assertThrows(RuntimeException.class, () -> roundTrip(
                new CwAudio(0, 0, 0, new int[1001], new float[0], 700f, 0f, 0L, 1f)));
        assertThrows(RuntimeException.class, () -> roundTrip(new VoiceUp(REF, new byte[8193], true)));
    }
}
