/*
 * Plays the radio's other jobs through its screen's payloads: settings that spread to every open
 * screen of a rig, sideband and CW text heard as distance, antenna and power allow, keyer
 * timelines and CW decoding, QSOs with virtual DX stations, with players and with the CW robot,
 * the time station, and the rotor, SWR meter and warnings. Each rig is built as a row along x of
 * radio, coax, SWR meter, coax and antenna, so the meter sits at x+2 and an antenna or rotor at
 * x+4. The tests share one game and keep apart by using far-apart coordinates, and extra players
 * leave at the end.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.MeterBlockEntity;
import dev.garnofen.config.HamConfig;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.dx.DxManager;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The radio's jobs on the air, played in the stand-in game as the radio screen would; one game for all. */
class RadioNetworkJobsTest extends GameTest {
    static RadioRef ref(int x, int z) {
        // The position is always at y 64, where the rig helper places its blocks.
        return new RadioRef(new BlockPos(x, 64, z), false);
    }

    /** A player stands by a new rig at x, z fed through coax (and a meter) to the antenna, if any. */
    static RadioBlockEntity rig(String who, String block, int x, int z, String antenna) {
        // Each block is placed with the player standing three blocks short on z, as in the FT8
        // test's rig.
        if (player(who) == null) play("join " + who);
        play("as " + who, "tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z,
                "give garnofen:coax_rg213", "place " + (x + 1) + " 64 " + z, "give garnofen:swr_meter",
                "place " + (x + 2) + " 64 " + z, "give garnofen:coax_rg213", "place " + (x + 3) + " 64 " + z);
        // With a null antenna, x+4 is left empty, and the rotor test builds its own mast there.
        if (antenna != null) play("give garnofen:" + antenna, "place " + (x + 4) + " 64 " + z);
        return radio(x, z);
    }

    /** The newest line of the kind in the radio's log whose text has the words, or null. */
    static LogLine line(List<LogLine> log, int kind, String words) {
        // The log is walked from the end, so the newest matching line wins.
        for (LogLine l : log.reversed()) if (l.kind() == kind && l.text().contains(words)) return l;
        return null;
    }

    static RadioSettings lsb(RadioBlockEntity be, long hz) {
        // Keeps the radio's other settings and changes only the frequency and LSB mode.
        return be.settings().withFrequency(hz).withMode(Mode.LSB);
    }

    @Test
    void settingsFollowTheScreenAndReachTheOtherScreensOfTheRig() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 3000, 3000, "dipole");
        RadioRef ref = ref(3000, 3000);
        play("use 3000 64 3000");
        // The first OpenRadio after the use carries the rig's ref, model, the player's callsign
        // and the current settings.
        Payloads.OpenRadio open = sent(Payloads.OpenRadio.class, "Steve").getFirst();
        assertEquals(ref, open.ref());
        assertEquals(RadioModel.HF_RIG, open.model());
        assertEquals(call("Steve"), open.callsign());
        assertEquals(rig.settings(), open.settings());
        rig("Alex", "hf_transceiver", 3010, 3000, null);
        // Alex keeps the one client, so his screen stays open.
        play("as Alex", "use 3000 64 3000");
        set("Steve", ref, rig.settings().withOn(false));
        // Each set goes through the server, so the four changes below are four syncs for Alex.
        assertFalse(rig.settings().on());
        RadioSettings tuned = rig.settings().withOn(true).withFrequency(7_074_000).withMode(Mode.DIGI).withPower(50);
        set("Steve", ref, tuned);
        set("Steve", ref, tuned.withFrequency(7_074_100));
        assertEquals(tuned.withFrequency(7_074_100), rig.settings());
        set("Steve", ref, tuned.withPower(500));
        // A 500 W request is clamped to the model's 100 W.
        assertEquals(100, rig.settings().power(), "clamped to the model");
        List<Payloads.SettingsSync> synced = sent(Payloads.SettingsSync.class, "Alex");
        // Alex gets one SettingsSync per change (off, tuned, retuned, power), four in all, and the
        // last one matches the final settings.
        assertEquals(4, synced.size());
        assertEquals(new Payloads.SettingsSync(ref, rig.settings()), synced.getLast());
        assertTrue(sent(Payloads.SettingsSync.class, "Steve").isEmpty(), "the sender's own screen has them");
        play("leave Alex");
    }

    @Test
    void aTextIsHeardByTheRigsTunedToItAsDistanceAntennaAndPowerAllow() {
        // The rigs sit 400 blocks (a to b) and 1400 blocks (a to far) apart on z; bare stands
        // beside b with no antenna.
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 1000, 1000, "dipole");
        RadioBlockEntity b = rig("Bob", "hf_transceiver", 1000, 1400, "dipole");
        RadioBlockEntity bare = rig("Bob", "hf_transceiver", 1010, 1400, null);
        RadioBlockEntity far = rig("Cleo", "hf_transceiver", 1000, 2400, "dipole");
        // All four are tuned to 7.150 MHz LSB on the block entities directly.
        for (RadioBlockEntity be : List.of(a, b, bare, far)) be.setSettings(lsb(be, 7_150_000));
        play("as Steve", "use 1000 64 1000");
        // Bob's screen is open on his own client, which the stand-in game does not have.
        RadioNetwork.openRadio(player("Bob"), b);
        act("Steve", ref(1000, 1000), "send", "CQ CQ DE " + call("Steve") + " K");
        assertNotNull(line(a.log(), LogLine.TX, "CQ CQ DE"));
        play("tick 10");
        Payloads.RadioStatus sending = sent(Payloads.RadioStatus.class, "Steve").getLast();
        // While sending, the status shows transmit time left, an SWR above 1:1 and output power.
        assertTrue(sending.txRemaining() > 0 && sending.swr() > 1 && sending.power() > 0, sending.toString());
        Payloads.RadioStatus listening = sent(Payloads.RadioStatus.class, "Bob").getLast();
        // Bob's first spectrum entry sits at offset 0, since both rigs are on the same frequency.
        assertEquals(0, listening.spectrum().getFirst().offset());
        assertTrue(listening.signal() > listening.noise());
        LogLine near = line(b.log(), LogLine.RX, "CQ CQ DE");
        assertEquals(call("Steve"), near.callsign());
        assertTrue(sent(Payloads.RadioLog.class, "Bob").stream().anyMatch(l -> l.line().equals(near)));
        assertTrue(far.log().getLast().snr() < near.snr(), "farther is weaker");
        assertTrue(bare.log().getLast().snr() < near.snr(), "without an antenna it is weaker");

        set("Steve", ref(1000, 1000), lsb(a, 7_150_000).withPower(5));
        set("Bob", ref(1010, 1400), lsb(bare, 7_100_000));
        set("Cleo", ref(1000, 2400), far.settings().withMode(Mode.CW));
        // The log sizes are taken before the second text, so the two checks below can show that
        // nothing new was heard.
        int heardFar = far.log().size(), heardBare = bare.log().size();
        act("Steve", ref(1000, 1000), "send", "QRP TEST");
        play("tick 10");
        // At 5 W the same text reaches Bob weaker than it did at full power.
        assertTrue(line(b.log(), LogLine.RX, "QRP TEST").snr() < near.snr(), "less power is weaker");
        assertEquals(heardBare, bare.log().size(), "tuned elsewhere");
        assertEquals(heardFar, far.log().size(), "CW does not hear sideband");
        play("leave Bob", "leave Cleo");
    }

    @Test
    void cwTextAndTheKeyersTimelineAreHeardAsCw() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 5000, 5000, "dipole");
        RadioBlockEntity b = rig("Bob", "hf_transceiver", 5000, 5300, "dipole");
        for (RadioBlockEntity be : List.of(a, b)) be.setSettings(be.settings().withFrequency(7_030_000).withMode(Mode.CW));
        play("as Steve");
        act("Steve", ref(5000, 5000), "send", "cq test");
        play("tick 5");
        assertNotNull(line(b.log(), LogLine.RX, "cq test"));
        Payloads.CwAudio audio = sent(Payloads.CwAudio.class, "Bob").getLast();
        // The timeline the receiver gets is the Morse of the text at 20 wpm.
        assertEquals(List.of(Morse.encode("cq test", 20)).getFirst().length, audio.timeline().length);
        // Tones and gaps alternate and start and end on a tone, so a timeline of n entries has (n
        // + 1) / 2 tones: 5 entries give 3 amplitudes.
        assertEquals((audio.timeline().length + 1) / 2, audio.amplitude().length);
        // Space pressed three times on the straight key (the KEY button once): the frames the game draws
        // send the keying once the key has rested, with no screen gesture.
        play("use 5000 64 5000", "mouse 55 161", "key 44", "keyup 44", "key 44", "keyup 44", "key 44", "keyup 44", "wait 1");
        // Three presses of the key give tone, gap, tone, gap, tone: 5 entries.
        assertEquals(5, sent(Payloads.CwAudio.class, "Bob").getLast().timeline().length);
        assertTrue(sent(Payloads.CwAudio.class, "Steve").isEmpty(), "a rig does not hear itself");
        // CQ keyed by hand at about 15 wpm, unevenly; DEC ON reads it from the keying.
        act("Steve", ref(5000, 5000), "cw", "250,70,90,85,230,75,80,260,240,80,250,90,70,75,260");
        play("tick 5");
        assertEquals(15, sent(Payloads.CwAudio.class, "Bob").getLast().timeline().length);
        assertEquals("CQ", b.log().getLast().text());
        set("Bob", ref(5000, 5300), b.settings().withDecoder(false));
        int heard = b.log().size();
        act("Steve", ref(5000, 5000), "send", "dec off");
        act("Steve", ref(5000, 5000), "cw", "60,60,180");
        play("tick 5");
        assertEquals(heard, b.log().size(), "DEC OFF logs no text");
        assertEquals(3, sent(Payloads.CwAudio.class, "Bob").getLast().timeline().length, "its tones are heard");
        play("leave Bob");
    }

    @Test
    void aVirtualDxStationAnswersItsCallAndTheQsoIsLogged() {
        // A kilowatt through a tuner: the station must hear the call well to answer it.
        play("as Steve", "tp 7000.5 64 6997.5 0", "give garnofen:hf_transceiver", "place 7000 64 7000",
                "give garnofen:hf_amplifier", "place 7001 64 7000", "give garnofen:antenna_tuner", "place 7002 64 7000",
                "give garnofen:hf_vertical", "place 7003 64 7000", "use 7000 64 7000");
        // The transceiver feeds an amplifier and a tuner before the vertical.
        RadioBlockEntity a = radio(7000, 7000);
        // A fresh band with stations coming fast, FT8 ones fastest.
        DxManager.reset();
        // A fresh band with a 3-second spawn interval brings stations quickly; the default of 90
        // is set back once one answers.
        HamConfig.get().dxSpawnSeconds = 3;
        String me = call("Steve");
        List<String> tried = new ArrayList<>();
        // Bands open and fade as they will: try stations until one is heard and hears the call.
        for (int i = 0; i < 300 && tried.size() < 12; i++) {
            play("tick 20");
            String[] spot = null;
            // Takes the first untried non-DIGI station among the first 15 spots; a spot's words
            // are frequency in kHz, call and mode.
            for (String sp : DxManager.spots().subList(0, Math.min(15, DxManager.spots().size()))) {
                String[] w = sp.trim().split("\\s+");
                if (spot == null && !w[2].equals("DIGI") && !tried.contains(w[1])) spot = w;
            }
            if (spot == null) continue;
            String dx = spot[1];
            tried.add(dx);
            assertTrue(play("/garnofen cluster").contains(dx));
            // The frequency in kHz is scaled to Hz, and the mode name is used as the Mode
            // constant, for example "7025.0 … CW" gives 7_025_000 Hz in CW.
            a.setSettings(a.settings().withFrequency(Math.round(Double.parseDouble(spot[0]) * 1000))
                    .withMode(Mode.valueOf(spot[2])));
            // Listens for up to 70 × 20 ticks for anything from the station.
            for (int t = 0; t < 70 && a.log().stream().noneMatch(l -> l.callsign().equals(dx)); t++) play("tick 20");
            // They fill the band for minutes; it is cleared for the next try.
            if (a.log().stream().noneMatch(l -> l.kind() == LogLine.RX && l.callsign().equals(dx))) {
                DxManager.reset();
                continue;
            }
            act("Steve", ref(7000, 7000), "send", dx + " DE " + me + " K");
            play("tick 600");
            // An answer is a received line from the station that begins with Steve's call, and the
            // QSO must then be in the log.
            if (a.log().stream().anyMatch(l -> l.kind() == LogLine.RX && l.callsign().equals(dx)
                    && l.text().startsWith(me))) {
                assertTrue(play("/garnofen log").contains(dx));
                HamConfig.get().dxSpawnSeconds = 90;
                return;
            }
            DxManager.reset();
        }
        throw new AssertionError("no DX station answered; tried " + tried + ": " + a.log());
    }

    @Test
    void twoPlayersWhoHearEachOtherLogTheQsoBoth() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 9000, 9000, "dipole");
        RadioBlockEntity b = rig("Dora", "hf_transceiver", 9000, 9300, "dipole");
        a.setSettings(lsb(a, 7_170_000));
        b.setSettings(lsb(b, 7_170_000));
        // Each sends a text naming the other, a few ticks apart, and that is enough for both logs
        // to hold the QSO.
        act("Steve", ref(9000, 9000), "send", call("Dora") + " DE " + call("Steve"));
        play("tick 5");
        act("Dora", ref(9000, 9300), "send", call("Steve") + " DE " + call("Dora") + " 59");
        play("tick 5");
        play("as Steve");
        assertTrue(play("/garnofen log").contains(call("Dora")));
        play("as Dora");
        assertTrue(play("/garnofen log").contains(call("Steve")));
        play("leave Dora");
    }

    @Test
    void theCwRobotCallsCqAnswersCallsAndSlowsDown() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 11000, 11000, "dipole");
        RadioBlockEntity bot = rig("Steve", "cw_bot", 11000, 11010, "dipole");
        RadioSettings cw = a.settings().withFrequency(7_025_000).withMode(Mode.CW);
        a.setSettings(cw);
        set("Steve", ref(11000, 11010), bot.settings().withFrequency(7_025_000));
        act("Steve", ref(11000, 11010), "bot_call", "mc0bot");
        // With its call set, the robot calls CQ within 40 ticks.
        play("tick 40");
        assertNotNull(line(a.log(), LogLine.RX, "CQ CQ CQ DE MC0BOT"));
        String me = call("Steve");
        act("Steve", ref(11000, 11000), "send", "CQ CQ DE " + me + " K");
        play("tick 300");
        // A CQ from Steve brings the robot's reply, with its call sent twice.
        assertNotNull(line(a.log(), LogLine.RX, me + " DE MC0BOT MC0BOT K"));
        act("Steve", ref(11000, 11000), "send", "MC0BOT DE " + me + " UR 599 K");
        play("tick 900");
        // A call with a report gets "TNX QSO 73"; a call without one gets the longer reply that
        // gives a report.
        assertNotNull(line(a.log(), LogLine.RX, "TNX QSO 73"));
        act("Steve", ref(11000, 11000), "send", "MC0BOT DE " + me + " K");
        play("tick 900");
        assertNotNull(line(a.log(), LogLine.RX, " OM ES TNX FER CALL UR RST"));
        int wpm = bot.settings().wpm();
        // The robot's panel is opened first, so it can be checked after QRS slows the robot.
        play("use 11000 64 11010");
        act("Steve", ref(11000, 11000), "send", "QRS MC0BOT");
        play("tick 900");
        // QRS lowers the robot's speed by 5 wpm, the robot announces the new speed, and the open
        // panel shows it.
        assertEquals(wpm - 5, bot.settings().wpm());
        assertNotNull(line(a.log(), LogLine.RX, "QRS " + (wpm - 5) + " WPM"));
        assertTrue(screen().stream().anyMatch(l -> l.endsWith(" " + (wpm - 5) + "WPM")), "the open panel follows");
    }

    @Test
    void theTimeStationIsHeardOnTenMegahertzOnceAMinute() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", -1000, -1000, "dipole");
        a.setSettings(a.settings().withFrequency(10_000_000).withMode(Mode.AM));
        // 1200 ticks is one minute at the game's 20 ticks a second, and the station is heard
        // exactly once in it.
        play("tick 1200");
        assertEquals(1, a.log().stream().filter(l -> l.callsign().equals("MCV")).count(), a.log().toString());
    }

    @Test
    void theRigsRotorButtonsTurnTheBeamAndTheMeterShowsTheTransmission() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 13000, 13000, null);
        // The rotor takes the antenna's place at x+4, with the mast and yagi stacked above it.
        play("give garnofen:antenna_rotor", "place 13004 64 13000", "give garnofen:antenna_mast", "place 13004 65 13000",
                "give garnofen:hf_yagi", "place 13004 66 13000", "use 13000 64 13000", "tick 10");
        assertEquals(0f, sent(Payloads.RadioStatus.class, "Steve").getLast().rotorAz());
        RotorBlockEntity rotor = (RotorBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(13004, 64, 13000));
        act("Steve", ref(13000, 13000), "rotor", "-10");
        // A turn of -10° from 0° wraps to a target of 350°.
        assertEquals(350f, rotor.target);
        act("Steve", ref(13000, 13000), "rotor", "90");
        play("tick 100");
        // The rotor turns 0.3° a tick: 30° in 100 ticks toward 90°, then 3° in 10 ticks.
        assertEquals(30f, rotor.azimuth, 1e-3);
        act("Steve", ref(13000, 13000), "rotor", "359");
        play("tick 10");
        assertEquals(33f, rotor.azimuth, 1e-3, "a held ▶ turns clockwise from 030°");
        act("Steve", ref(13000, 13000), "rotor", "stop");
        // Stop leaves no target, which the rotor marks as -1.
        assertEquals(-1f, rotor.target);

        // Opening the meter's screen at x+2 makes Steve receive its MeterData.
        play("use 13002 64 13000");
        act("Steve", ref(13000, 13000), "send", "TEST");
        MeterBlockEntity meter = (MeterBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(13002, 64, 13000));
        // The meter reads forward and reflected power at the rig's frequency as soon as the text
        // is sent.
        assertTrue(meter.forward > 0 && meter.reflected > 0 && meter.frequency == a.settings().frequency());
        play("tick 5");
        Payloads.MeterData data = sent(Payloads.MeterData.class, "Steve").getLast();
        assertTrue(data.keyed() && data.forward() == meter.forward && !data.open());
        // Closing on the meter's ref stops its data reaching Steve.
        act("Steve", new RadioRef(new BlockPos(13002, 64, 13000), false), "close", "");
        play("tick 5");
        assertTrue(sent(Payloads.MeterData.class, "Steve").isEmpty());
    }

    @Test
    void aRigWithoutAnAntennaWarnsOfItAndAReceiverOfNoTransmitChain() {
        rig("Steve", "hf_transceiver", 15000, 15000, null);
        play("use 15000 64 15000", "tick 10");
        // The warning is sent as a translation key, here the one for a missing antenna.
        assertTrue(sent(Payloads.RadioStatus.class, "Steve").getLast().warning().contains("garnofen.warn.no_antenna"));
        RadioBlockEntity rx = rig("Steve", "world_receiver", 15010, 15000, "dipole");
        // A world receiver never transmits, so it gets no warning about its transmit chain even
        // without an amplifier or tuner.
        rx.setSettings(rx.settings().withFrequency(5_000_000).withMode(Mode.AM));
        play("close", "use 15010 64 15000", "tick 10");
        assertEquals("", sent(Payloads.RadioStatus.class, "Steve").getLast().warning(), "it never transmits");
    }
}
