package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The audio program and voice on the air, played in the stand-in game as a user would; one game for all. */
class RadioNetworkAudioJobsTest extends GameTest {
    /** A WAV and an MP3 of twelve seconds each, longer than a deck's four seconds of pre-roll. */
    static void putFiles() throws IOException {
        tone(AudioBroadcast.folder().resolve("01_Morning_Tone.wav"), 12);
        silence(AudioBroadcast.folder().resolve("Quiet.mp3"), 12);
    }

    /** A 440 Hz tone, 8 kHz mono. */
    static void tone(Path file, int seconds) throws IOException {
        byte[] pcm = new byte[8000 * seconds * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
    }

    /** MPEG-1 layer III frames of silence: 32 kbit/s at 32 kHz mono is 144 bytes and 36 ms a frame. */
    static void silence(Path file, int seconds) throws IOException {
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = 0x18;
        frame[3] = (byte) 0xC0;
        byte[] all = new byte[frame.length * seconds * 28];
        for (int i = 0; i < all.length; i += frame.length) System.arraycopy(frame, 0, all, i, frame.length);
        Files.write(file, all);
    }

    /** Ticks in real time: the decks and the test microphone run on the wall clock. */
    static void live(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            game.run("tick");
            Thread.sleep(50);
        }
    }

    static RadioBlockEntity block(int x, int z, String block, String antenna) {
        play("tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z,
                "give garnofen:coax_rg213", "place " + (x + 1) + " 64 " + z, "give garnofen:" + antenna,
                "place " + (x + 2) + " 64 " + z);
        return radio(x, z);
    }

    /** Clicks the text on the open screen. */
    static void click(String text) {
        for (String l : play("screen").split("\n")) {
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].strip().equals(text)) {
                play("mouse " + (Integer.parseInt(w[1]) + 2) + " " + (Integer.parseInt(w[2]) + 2));
                return;
            }
        }
        throw new AssertionError("no " + text + " on the screen");
    }

    static String[] info(String to) {
        return sent(Payloads.StudioInfo.class, to).getLast().extra().split("\u0001", -1);
    }

    static String playing(StandInGame.Sent s) {
        return s.payload() instanceof Payloads.StudioInfo i ? i.extra().split("\u0001", -1)[1] : null;
    }

    @Test
    void theStudioPlaysItsFolderToReceiversAndHandheldsNearAndFarAndItsConsoleEditsTheProgram() throws Exception {
        play("join Bob", "join Cleo", "as Bob", "tp 20000.5 64 20297.5", "give garnofen:world_receiver",
                "place 20000 64 20300", "as Cleo", "tp 20000.5 64 20060.5", "give garnofen:handheld");
        set("Cleo", RadioRef.HANDHELD, RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(99_800_000)
                .withMode(Mode.WFM).withOn(true));
        play("as Steve", "give garnofen:world_receiver", "place 20000 64 19990");
        RadioBlockEntity studio = block(20000, 20000, "fm_studio", "discone");
        RadioRef ref = new RadioRef(studio.getBlockPos(), false);
        set("Steve", ref, studio.settings().withPower(1000));
        Files.deleteIfExists(AudioBroadcast.folder().resolve("01_Morning_Tone.wav"));
        Files.deleteIfExists(AudioBroadcast.folder().resolve("Quiet.mp3"));
        play("use 20000 64 20000");
        assertFalse(play("screen").contains("Quiet"));
        putFiles();
        Files.writeString(AudioBroadcast.folder().resolve("notes.txt"), "not audio");
        click("RESCAN");
        String shown = play("screen");
        assertTrue(shown.contains("Morning Tone") && shown.contains("Quiet") && !shown.contains("notes"), shown);

        click("OFF AIR");
        assertTrue(studio.beacon);
        live(2.5);
        List<Payloads.VoiceDown> near = sent(Payloads.VoiceDown.class, "Steve");
        List<Payloads.VoiceDown> far = sent(Payloads.VoiceDown.class, "Bob");
        List<Payloads.VoiceDown> handheld = sent(Payloads.VoiceDown.class, "Cleo");
        for (List<Payloads.VoiceDown> got : List.of(near, far, handheld)) {
            assertTrue(got.size() >= 10, "a second and more of 100 ms chunks: " + got.size());
            assertTrue(got.stream().allMatch(v -> v.rate() == 16000 && v.data().length == 1600 && !v.end()
                    && v.mode() == Mode.WFM.ordinal()));
            assertEquals(1, got.stream().map(Payloads.VoiceDown::stream).distinct().count(), "one stream a speaker");
        }
        assertTrue(near.getLast().snr() > far.getLast().snr(), "weaker further away");
        assertTrue(handheld.getLast().local() && !near.getLast().local());
        assertTrue(sent(Payloads.RadioAudio.class, "Steve").isEmpty(), "the program is heard as itself, not as a text");
        String first = info("Steve")[1];
        assertFalse(first.isEmpty());

        // The screen learns that the studio is on the air when it opens again, and shows SKIP.
        play("close", "use 20000 64 20000");
        click("SKIP ▶▶");
        live(2);
        assertNotEquals(first, info("Steve")[1], "skip plays the other file");

        // The file playing now is switched off in the list; skip then brings the other one back on.
        String other = info("Steve")[1];
        click("▶ " + other);
        String[] edited = info("Steve");
        assertTrue(edited[3].contains("-" + (other.equals("Quiet") ? "Quiet.mp3" : "01_Morning_Tone.wav")), edited[3]);
        play("close", "use 20000 64 20000");
        click("SKIP ▶▶");
        live(2);
        assertEquals(first, info("Steve")[1]);
        click("SKIP ▶▶");
        live(2);
        assertEquals(first, info("Steve")[1], "the track off stays out");

        click("SHUFFLE");
        assertEquals("0", info("Steve")[0]);
        assertFalse(studio.shuffle);
        String order = info("Steve")[3];
        click("▼");
        assertEquals(List.of(order.split("\u0002")).reversed(), List.of(info("Steve")[3].split("\u0002")));
        studio.beacon = false;
        play("tick", "leave Bob", "leave Cleo");
    }

    @Test
    void theBroadcastTransmitterInAudioModePlaysTheFolderOnMediumWave() throws Exception {
        putFiles();
        play("as Steve", "give garnofen:world_receiver", "place 24000 64 23990");
        RadioBlockEntity bc = block(24000, 24000, "broadcast_transmitter", "broadcast_antenna");
        RadioBlockEntity receiver = (RadioBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(24000, 64, 23990));
        receiver.setSettings(receiver.settings().withFrequency(1_008_000).withMode(Mode.AM));
        play("use 24000 64 24000");
        click("TEXT");
        click("OFF AIR");
        assertTrue(bc.audioMode && bc.beacon);
        play("close", "use 24000 64 24000");
        assertTrue(sent(Payloads.OpenRadio.class, "Steve").getLast().beaconText().startsWith("\u0003"));
        live(2.5);
        List<Payloads.VoiceDown> got = sent(Payloads.VoiceDown.class, "Steve");
        assertTrue(got.size() >= 10 && got.stream().allMatch(v -> v.rate() == 16000 && v.mode() == Mode.AM.ordinal()));
        assertFalse(info("Steve")[1].isEmpty());
        assertTrue(play("screen").contains("Quiet"));
        bc.beacon = false;
        play("tick");
    }

    @Test
    void holdingPushToTalkOnAHandheldIsHeardOnAnotherPlayersHandheldAndNotOutOfRange() throws Exception {
        System.setProperty("garnofen.testMic", "tone");
        RadioSettings twoMetres = RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(145_500_000)
                .withMode(Mode.FM).withOn(true);
        play("join Dora", "join Eve", "as Dora", "tp 30000.5 64 30080.5", "give garnofen:handheld",
                "as Eve", "tp 30000.5 64 34000.5", "give garnofen:handheld",
                "as Steve", "tp 30000.5 64 30000.5", "give garnofen:handheld");
        for (String who : List.of("Steve", "Dora", "Eve")) set(who, RadioRef.HANDHELD, twoMetres);
        play("key 25", "tick");
        live(1.2);
        game.run("keyup 25");
        live(0.5);
        List<Payloads.VoiceDown> dora = sent(Payloads.VoiceDown.class, "Dora");
        assertTrue(dora.size() >= 10, "80 ms frames: " + dora.size());
        Payloads.VoiceDown end = dora.getLast();
        assertTrue(end.end(), "an end frame at release");
        for (Payloads.VoiceDown v : dora.subList(0, dora.size() - 1)) {
            assertTrue(!v.end() && v.rate() == 8000 && v.data().length == 640 && v.local()
                    && v.mode() == Mode.FM.ordinal() && v.session() == end.session(), v.toString());
        }
        assertTrue(sent(Payloads.VoiceDown.class, "Eve").isEmpty(), "out of range");
        assertTrue(sent(Payloads.RadioAudio.class, "Dora").isEmpty(), "the voice is heard as itself, not as a text");
        assertTrue(sent(Payloads.VoiceDown.class, "Steve").isEmpty(), "a handheld does not hear itself");
        play("leave Dora", "leave Eve");
    }

    @Test
    void voiceThroughTheRepeaterReachesAHandheldOnItsOutput() throws Exception {
        System.setProperty("garnofen.testMic", "tone");
        RadioBlockEntity rpt = block(36000, 36000, "repeater", "collinear");
        RadioSettings output = RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(145_700_000)
                .withMode(Mode.FM).withSquelch(0).withOn(true);
        play("join Dora", "as Dora", "tp 36000.5 64 36300.5", "give garnofen:handheld",
                "as Steve", "tp 36000.5 64 36040.5", "give garnofen:handheld");
        set("Dora", RadioRef.HANDHELD, output);
        // Steve talks on the repeater's input, 600 kHz below the output Dora listens to.
        set("Steve", RadioRef.HANDHELD, output.withShift(-1).withTone(rpt.settings().tone()));
        play("key 25", "tick");
        live(1.2);
        game.run("keyup 25");
        live(0.5);
        List<Payloads.VoiceDown> dora = sent(Payloads.VoiceDown.class, "Dora");
        assertTrue(dora.size() >= 10, "relayed frames: " + dora.size());
        assertTrue(dora.getLast().end(), "an end frame at release");
        assertTrue(rpt.lastRepeat != Long.MIN_VALUE, "the repeater was in use");
        assertTrue(sent(Payloads.RadioAudio.class, "Dora").isEmpty(), "relayed once, as voice");
        assertTrue(sent(Payloads.CwAudio.class, "Dora").isEmpty(), "no ID during the over");
        play("tick 20");
        assertEquals(1, sent(Payloads.CwAudio.class, "Dora").size(), "the ID once the channel is quiet");
        play("leave Dora");
    }
}
