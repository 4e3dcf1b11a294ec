package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.registry.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * The rules voice and the audio program rest on: sessions and streams, end frames, which receivers
 * get a frame, the radios that may speak, the console's edits and when a deck stops. With Gridworks,
 * so that a handheld's cell can be flat and a blackout can take a studio off the air.
 */
@GameTest.Gridworks
class RadioNetworkAudioRulesTest extends GameTest {
    private static final RadioSettings TWO_METRES = RadioSettings.defaults(RadioModel.HANDHELD)
            .withFrequency(145_500_000).withMode(Mode.FM).withOn(true);

    static List<Payloads.VoiceDown> voice(String to) {
        return game.sent().stream().filter(s -> s.player().equals(to)).map(StandInGame.Sent::payload)
                .filter(p -> p instanceof Payloads.VoiceDown).map(p -> (Payloads.VoiceDown) p).toList();
    }

    static List<String> studio(String to) {
        return game.sent().stream().filter(s -> s.player().equals(to)).map(StandInGame.Sent::payload)
                .filter(p -> p instanceof Payloads.StudioInfo).map(p -> ((Payloads.StudioInfo) p).extra()).toList();
    }

    static RadioBlockEntity block(String block, int x, int z) {
        play("tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z);
        return radio(x, z);
    }

    /** A player standing at x, z with a handheld on 2 m in his hand. */
    static void handheld(String who, int x, int z) {
        if (player(who) == null) play("join " + who);
        play("as " + who, "tp " + x + ".5 64 " + z + ".5 0", "give garnofen:handheld", "as Steve");
        ServerPlayNetworking.receive(player(who), new Payloads.UpdateSettings(RadioRef.HANDHELD, TWO_METRES));
    }

    static void frame(String who, RadioRef ref) {
        ServerPlayNetworking.receive(player(who), new Payloads.VoiceUp(ref, new byte[640], false));
    }

    static void keyUp(String who, RadioRef ref) {
        ServerPlayNetworking.receive(player(who), new Payloads.VoiceUp(ref, new byte[0], true));
    }

    static void act(RadioRef ref, String action, String value) {
        ServerPlayNetworking.receive(player("Steve"), new Payloads.Action(ref, action, value));
    }

    @Test
    void aKeyDownIsOneSessionWithAStreamPerSpeakerEndedAtKeyUpOrWhenTheTalkerLeaves() {
        handheld("Ann", 40000, 40000);
        handheld("Bob", 40000, 40030);
        // A world receiver beside Bob gives him a second speaker.
        RadioBlockEntity rx = block("world_receiver", 40002, 40030);
        rx.setSettings(rx.settings().withFrequency(145_500_000).withMode(Mode.FM));
        play("tp 40000.5 64 39900.5", "tick 2");
        frame("Ann", RadioRef.HANDHELD);
        frame("Ann", RadioRef.HANDHELD);
        List<Payloads.VoiceDown> first = voice("Bob");
        assertEquals(4, first.size(), "two frames from each speaker");
        long session = first.getFirst().session();
        assertTrue(first.stream().allMatch(v -> v.session() == session && !v.end() && v.rate() == 8000));
        assertEquals(2, first.stream().map(Payloads.VoiceDown::stream).distinct().count());
        assertEquals(1, first.stream().filter(Payloads.VoiceDown::local).map(Payloads.VoiceDown::stream).distinct().count(),
                "his own handheld is local, the receiver is not");
        assertTrue(voice("Ann").isEmpty(), "a handheld does not hear itself");
        keyUp("Ann", RadioRef.HANDHELD);
        List<Payloads.VoiceDown> end = voice("Bob").subList(4, voice("Bob").size());
        assertEquals(1, end.size());
        assertTrue(end.getFirst().end() && end.getFirst().session() == session);

        play("tick");
        frame("Ann", RadioRef.HANDHELD);
        Payloads.VoiceDown again = voice("Bob").getFirst();
        assertNotEquals(session, again.session(), "a new key-down is a new session");
        assertTrue(first.stream().noneMatch(v -> v.stream() == again.stream()), "with new streams");
        play("leave Ann");
        assertTrue(voice("Bob").getLast().end() && voice("Bob").getLast().session() == again.session(),
                "leaving ends the session");
        play("leave Bob");
    }

    @Test
    void aFrameGoesOnlyToPlayersNearAReceiverThatHearsItThroughItsSquelch() {
        handheld("Cid", 42000, 42000);
        RadioBlockEntity tuned = block("world_receiver", 42000, 42050);
        RadioBlockEntity elsewhere = block("world_receiver", 42100, 42050);
        RadioBlockEntity squelched = block("world_receiver", 42200, 42050);
        RadioSettings fm = tuned.settings().withFrequency(145_500_000).withMode(Mode.FM);
        tuned.setSettings(fm);
        elsewhere.setSettings(fm.withFrequency(145_550_000));
        squelched.setSettings(fm.withSquelch(9));
        play("join Near", "as Near", "tp 42000.5 64 42058.5", "join Off", "as Off", "tp 42100.5 64 42052.5",
                "join Sq", "as Sq", "tp 42200.5 64 42052.5", "join Beyond", "as Beyond", "tp 42000.5 64 42062.5",
                "as Steve", "tp 42000.5 64 41900.5", "tick 2");
        frame("Cid", RadioRef.HANDHELD);
        assertEquals(1, voice("Near").size(), "8 blocks from the speaker");
        assertFalse(voice("Near").getFirst().local());
        assertTrue(voice("Beyond").isEmpty(), "12 blocks off, past the speaker's 10");
        assertTrue(voice("Off").isEmpty(), "tuned 50 kHz away");
        assertTrue(voice("Sq").isEmpty(), "below a squelch of S9");
        keyUp("Cid", RadioRef.HANDHELD);
        play("leave Cid", "leave Near", "leave Off", "leave Sq", "leave Beyond");
    }

    @Test
    void onlyARadioThatIsOnLiveInAPhoneModeAndInReachSpeaks() {
        handheld("Dan", 44000, 44000);
        handheld("Eve", 44000, 44030);
        play("tick 2");
        ServerPlayer dan = player("Dan");
        dan.getMainHandItem().set(ModItems.RADIO_SETTINGS, TWO_METRES.withOn(false));
        frame("Dan", RadioRef.HANDHELD);
        assertTrue(voice("Eve").isEmpty(), "off");
        dan.getMainHandItem().set(ModItems.RADIO_SETTINGS, TWO_METRES);
        dan.getMainHandItem().set(ModItems.BATTERY_WH, 0f);
        frame("Dan", RadioRef.HANDHELD);
        assertTrue(voice("Eve").isEmpty(), "flat");
        dan.getMainHandItem().remove(ModItems.BATTERY_WH);
        frame("Dan", RadioRef.HANDHELD);
        assertEquals(1, voice("Eve").size(), "charged again");
        keyUp("Dan", RadioRef.HANDHELD);

        // A 2 m rig beside Eve listens; Dan works a rig of his own.
        RadioBlockEntity rig = block("vu_transceiver", 44003, 44000);
        play("give garnofen:coax_rg213", "place 44004 64 44000", "give garnofen:collinear", "place 44005 64 44000");
        RadioBlockEntity ear = block("vu_transceiver", 44003, 44030);
        play("give garnofen:coax_rg213", "place 44004 64 44030", "give garnofen:collinear", "place 44005 64 44030");
        ear.setSettings(ear.settings().withFrequency(144_300_000).withMode(Mode.USB));
        RadioRef ref = new RadioRef(rig.getBlockPos(), false);
        play("as Dan", "tp 44000.5 64 44000.5", "as Steve", "tp 44000.5 64 43900.5", "tick 2");
        rig.setSettings(ear.settings().withMode(Mode.CW));
        frame("Dan", ref);
        assertTrue(voice("Eve").isEmpty(), "CW is no phone mode");
        rig.setSettings(ear.settings());
        play("as Dan", "tp 44000.5 64 44030.5", "as Steve");
        frame("Dan", ref);
        assertTrue(voice("Eve").isEmpty(), "out of reach");
        play("as Dan", "tp 44000.5 64 44000.5", "as Steve");
        frame("Dan", ref);
        assertEquals(Mode.USB.ordinal(), voice("Eve").getLast().mode());
        play("grid 0", "tick 2");
        frame("Dan", ref);
        assertTrue(voice("Eve").getLast().end(), "without power the rig drops the session");
        play("grid 5000", "leave Dan", "leave Eve");
    }

    @Test
    void theConsoleEditsTheProgramAndTellsEveryOpenScreen() throws IOException {
        Path folder = AudioBroadcast.folder();
        Files.createDirectories(folder.resolve("jazz"));
        for (String f : List.of("c.wav", "jazz/a.wav", "jazz/b.wav")) Files.write(folder.resolve(f), new byte[0]);
        RadioBlockEntity be = block("fm_studio", 46000, 46000);
        RadioRef ref = new RadioRef(be.getBlockPos(), false);
        play("join Fay", "as Fay", "tp 46000.5 64 46003.5", "join Gus", "as Steve", "use 46000 64 46000");
        RadioNetwork.openRadio(player("Fay"), be);
        play();
        act(ref, "studio_rescan", "");
        assertEquals(1, studio("Fay").size());
        assertTrue(studio("Gus").isEmpty(), "no screen open");
        assertEquals("+c.wav\u0002+jazz/a.wav\u0002+jazz/b.wav", studio("Steve").getLast().split("\u0001")[3]);
        act(ref, "studio_folder_off", "jazz");
        assertEquals("+c.wav\u0002-jazz/a.wav\u0002-jazz/b.wav", studio("Steve").getLast().split("\u0001")[3]);
        act(ref, "studio_folder_on", "jazz");
        act(ref, "studio_toggle", "jazz/b.wav");
        act(ref, "studio_toggle", "c.wav");
        act(ref, "studio_toggle", "c.wav");
        assertEquals(List.of("jazz/b.wav"), be.disabledTracks);
        act(ref, "studio_up", "c.wav");
        act(ref, "studio_down", "jazz/a.wav");
        assertEquals("+c.wav\u0002-jazz/b.wav\u0002+jazz/a.wav", studio("Steve").getLast().split("\u0001")[3]);
        act(ref, "studio_down", "jazz/a.wav");
        assertEquals(List.of("c.wav", "jazz/b.wav", "jazz/a.wav"), AudioBroadcast.playlist(be), "the last stays last");
        act(ref, "station_name", "  ");
        assertEquals("RADIO MINECRAFT", be.stationName);
        act(ref, "station_name", " Fen FM ");
        assertEquals("Fen FM", be.stationName);
        act(ref, "studio_shuffle", "off");
        assertTrue(studio("Steve").getLast().startsWith("0\u0001"));
        assertEquals(10, studio("Fay").size(), "every action is told but the two moves off the ends");
        play("leave Fay", "leave Gus");
    }

    @Test
    void aDeckPlaysOnlyWhileItsStationIsOnTheAirPoweredAndStanding() throws Exception {
        RadioBlockEntity be = block("fm_studio", 48000, 48000);
        RadioNetworkAudioJobsTest.tone(AudioBroadcast.folder().resolve("tone.wav"), 4);
        play("tick 2");
        be.beacon = true;
        assertTrue(decking(be), "on the air");
        play("grid 0", "tick 2");
        assertNull(AudioBroadcast.nowPlaying(be), "a blackout takes it off the air");
        play("grid 5000");
        assertTrue(decking(be));
        be.beacon = false;
        play("tick");
        assertNull(AudioBroadcast.nowPlaying(be), "off the air");
        be.beacon = true;
        assertTrue(decking(be));
        play("break 48000 64 48000", "tick");
        assertNull(AudioBroadcast.nowPlaying(be), "broken");
    }

    /** Whether the station's deck is playing a file within a second. */
    static boolean decking(RadioBlockEntity be) throws InterruptedException {
        for (int i = 0; i < 20 && AudioBroadcast.nowPlaying(be) == null; i++) {
            play("tick");
            Thread.sleep(50);
        }
        return AudioBroadcast.nowPlaying(be) != null;
    }
}
