/*
 * Checks RadioNetwork's receive filter, its signal-report formatting, squelch, screen routing and
 * handling of bad input, some through direct calls and some through scripted play in the shared
 * GameTest world. The helpers build each side of a check. rig places a radio with coax and a
 * dipole in a row and returns the placed entity. tx makes a transmission from one fixed virtual
 * station. rx makes receiver settings from the HF rig defaults. Each world-driven test first moves
 * to its own distant area.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.propagation.Station;
import dev.garnofen.registry.ModItems;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

/** The rules the radio engine rests on: what a receiver lets through, reports, routing and bad input. */
class RadioNetworkRulesTest extends GameTest {
    /**
     * The radio goes at x, the RG213 coax at x+1 and the dipole at x+2, all on one row at height
     * 64, so the coax sits between rig and antenna. Each block is given and then placed, and the
     * returned entity is the one found at x, z.
     */
    static RadioBlockEntity rig(String block, int x, int z) {
        play("give garnofen:" + block, "place " + x + " 64 " + z, "give garnofen:coax_rg213",
                "place " + (x + 1) + " 64 " + z, "give garnofen:dipole", "place " + (x + 2) + " 64 " + z);
        return radio(x, z);
    }

    /**
     * Every test transmission comes from the same virtual dipole station under the callsign MC1TX.
     * Only frequency, mode and tone change between calls, and the other arguments are fixed.
     */
    static Transmission tx(long hz, Mode mode, float tone) {
        return new Transmission(null, Station.virtual(1000, 0, AntennaType.DIPOLE, 1), hz, mode, 100, "MC1TX",
                "TEST", tone, 0, "dx:MC1TX", false, null);
    }

    /**
     * Passes a tone of 0, which the tone test below treats as an untoned carrier.
     */
    static Transmission tx(long hz, Mode mode) {
        return tx(hz, mode, 0);
    }

    /**
     * Only frequency and mode differ from the HF rig defaults, so squelch, tone and power stay at
     * their defaults unless a test sets them.
     */
    static RadioSettings rx(long hz, Mode mode) {
        return RadioSettings.defaults(RadioModel.HF_RIG).withFrequency(hz).withMode(mode);
    }

    /**
     * The offsets trace the passband. With an LSB dial at 7.150 MHz, a signal 200 Hz above passes
     * and one 400 Hz above fails. In DIGI, 1500 Hz above 7.074 MHz passes but 100 Hz below fails,
     * so the window is not symmetric about the dial. AM hears LSB, but LSB rejects USB and CW.
     */
    @Test
    void aReceiverHearsOnlyItsPassbandAndCompatibleModes() {
        assertTrue(RadioNetwork.passes(tx(7_150_200, Mode.LSB), rx(7_150_000, Mode.LSB), RadioModel.HF_RIG));
        assertFalse(RadioNetwork.passes(tx(7_150_400, Mode.LSB), rx(7_150_000, Mode.LSB), RadioModel.HF_RIG));
        assertFalse(RadioNetwork.passes(tx(7_150_000, Mode.USB), rx(7_150_000, Mode.LSB), RadioModel.HF_RIG));
        assertTrue(RadioNetwork.passes(tx(7_150_000, Mode.LSB), rx(7_150_000, Mode.AM), RadioModel.HF_RIG));
        assertFalse(RadioNetwork.passes(tx(7_150_000, Mode.CW), rx(7_150_000, Mode.LSB), RadioModel.HF_RIG));
        // Narrow FM is heard on a wideband broadcast receiver, not the other way round.
        assertTrue(RadioNetwork.passes(tx(99_800_000, Mode.FM), rx(99_800_000, Mode.WFM), RadioModel.RECEIVER));
        assertFalse(RadioNetwork.passes(tx(99_800_000, Mode.WFM), rx(99_800_000, Mode.FM), RadioModel.RECEIVER));
        assertTrue(RadioNetwork.passes(tx(7_075_500, Mode.DIGI), rx(7_074_000, Mode.DIGI), RadioModel.HF_RIG));
        assertFalse(RadioNetwork.passes(tx(7_073_900, Mode.DIGI), rx(7_074_000, Mode.DIGI), RadioModel.HF_RIG));
        // A repeater cannot tune HF at all.
        assertFalse(RadioNetwork.passes(tx(7_150_000, Mode.LSB), rx(7_150_000, Mode.LSB), RadioModel.REPEATER));
    }

    @Test
    void aToneOpensAnFmReceiverOnlyToTheSameTone() {
        // A receiver with no tone opens to an untoned carrier. A receiver set to CTCSS index 12
        // opens only to that tone's value, stays shut to index 13, and stays shut to an untoned
        // carrier.
        float tone = RadioSettings.CTCSS[12];
        RadioSettings open = rx(145_500_000, Mode.FM);
        assertTrue(RadioNetwork.passes(tx(145_500_000, Mode.FM, 0), open, RadioModel.VU_RIG));
        assertTrue(RadioNetwork.passes(tx(145_500_000, Mode.FM, tone), open.withTone(12), RadioModel.VU_RIG));
        assertFalse(RadioNetwork.passes(tx(145_500_000, Mode.FM, tone), open.withTone(13), RadioModel.VU_RIG));
        assertFalse(RadioNetwork.passes(tx(145_500_000, Mode.FM, 0), open.withTone(12), RadioModel.VU_RIG));
    }

    @Test
    void reportsAreRstInCwAndRsInPhoneWithinTheirScales() {
        // The first argument maps 0, 0.5 and 1 onto readability 1, 3 and 5. The second is held to
        // strength 1..9: 12 gives 9, -4 gives 1 and 3.2 gives 3. CW adds a third digit, 9 here,
        // while phone modes give two digits.
        assertEquals("599", RadioNetwork.report(1, 9, Mode.CW));
        assertEquals("59", RadioNetwork.report(1, 12, Mode.USB));
        assertEquals("339", RadioNetwork.report(0.5, 3.2, Mode.CW));
        assertEquals("11", RadioNetwork.report(0, -4, Mode.AM));
    }

    @Test
    void squelchMutesWeakSignalsAndNoRigHearsItself() {
        play("tp 20000.5 64 19997.5 0");
        // b is 150 blocks north of a, and c sits 10 blocks east of b, so b and c hear a at nearly
        // the same distance.
        RadioBlockEntity a = rig("hf_transceiver", 20000, 20000);
        RadioBlockEntity b = rig("hf_transceiver", 20000, 20150);
        RadioBlockEntity c = rig("hf_transceiver", 20010, 20150);
        // All three rigs are tuned alike at power 5, so the only difference between b and c is the
        // squelch of 9 that c gets next.
        for (RadioBlockEntity be : List.of(a, b, c)) be.setSettings(rx(7_120_000, Mode.LSB).withPower(5));
        c.setSettings(c.settings().withSquelch(9));
        act("Steve", ref(a), "send", "SQUELCH TEST");
        // Two ticks let the transmission reach the other rigs before their logs are read.
        play("tick 2");
        assertEquals(List.of(LogLine.TX), a.log().stream().map(LogLine::kind).toList(), "only its own TX line");
        assertEquals("58", b.log().getLast().report(), "S8 with the squelch open");
        assertTrue(c.log().isEmpty(), "an S8 signal stays below a squelch of S9");
    }

    @Test
    void screensGetOnlyTheirRadiosLinesUntilClosedOrLeft() {
        play("tp 22000.5 64 21997.5 0");
        RadioBlockEntity a = rig("hf_transceiver", 22000, 22000);
        RadioBlockEntity b = rig("hf_transceiver", 22000, 22010);
        for (RadioBlockEntity be : List.of(a, b)) be.setSettings(rx(7_110_000, Mode.LSB));
        // A second player joins and stands by b, while the first opens a's screen by using the
        // block at a's position.
        play("join Eve", "as Eve", "tp 22000.5 64 22007.5 0", "as Steve", "use 22000 64 22000");
        // Eve's screen is open on her own client, which the stand-in game does not have.
        RadioNetwork.openRadio(player("Eve"), b);
        // Right after sending, the sender gets exactly one RadioLog, for a, and it holds the TX
        // line.
        act("Steve", ref(a), "send", "ROUTING");
        List<Payloads.RadioLog> own = sent(Payloads.RadioLog.class, "Steve");
        assertEquals(1, own.size());
        assertEquals(ref(a), own.getFirst().ref());
        assertEquals(LogLine.TX, own.getFirst().line().kind());
        play("tick 10");
        assertTrue(sent(Payloads.RadioLog.class, "Steve").isEmpty(), "the sender's screen shows its TX line only");
        // b's received line and every status update go to the second player tagged with b's ref,
        // never a's.
        assertEquals(ref(b), sent(Payloads.RadioLog.class, "Eve").getFirst().ref());
        assertTrue(sent(Payloads.RadioStatus.class, "Eve").stream().allMatch(st -> st.ref().equals(ref(b))));
        // Closing b's screen stops both logs and status updates to the second player. The sender's
        // screen stays open and keeps getting status.
        act("Eve", ref(b), "close", "");
        act("Steve", ref(a), "send", "AGAIN");
        play("tick 10");
        assertTrue(sent(Payloads.RadioLog.class, "Eve").isEmpty() && sent(Payloads.RadioStatus.class, "Eve").isEmpty());
        assertFalse(sent(Payloads.RadioStatus.class, "Steve").isEmpty());
        // Leaving and rejoining does not reopen the screen, so no status reaches the rejoined
        // player.
        play("leave Eve", "join Eve", "tick 10");
        assertTrue(sent(Payloads.RadioStatus.class, "Eve").isEmpty());
        // The second player leaves so the later tests in the shared game start without them.
        play("leave Eve");
    }

    @Test
    void theHandheldOpensAndKeepsItsSettingsOnTheStack() {
        play("tp 24000.5 64 24000.5 0", "give garnofen:handheld", "useitem");
        Payloads.OpenRadio open = sent(Payloads.OpenRadio.class, "Steve").getFirst();
        assertEquals(RadioRef.HANDHELD, open.ref());
        assertEquals(RadioModel.HANDHELD, open.model());
        // The update asks for power 50, but the held stack stores power 5. The server clamps the
        // value to the handheld's limit instead of rejecting the whole update.
        ServerPlayNetworking.receive(player("Steve"), new Payloads.UpdateSettings(RadioRef.HANDHELD,
                open.settings().withOn(true).withPower(50)));
        assertEquals(open.settings().withOn(true).withPower(5),
                player("Steve").getMainHandItem().get(ModItems.RADIO_SETTINGS), "clamped to the handheld");
    }

    @Test
    void badInputChangesNothing() {
        play("tp 26000.5 64 25997.5 0");
        RadioBlockEntity a = rig("hf_transceiver", 26000, 26000);
        RadioBlockEntity b = rig("hf_transceiver", 26000, 26010);
        for (RadioBlockEntity be : List.of(a, b)) be.setSettings(rx(7_030_000, Mode.CW));
        // The player opens b's screen, so any CwAudio reaching them would show that a signal went
        // out.
        play("use 26000 64 26010");
        // A malformed cw payload and an unknown action are both sent to a, and neither may key it.
        act("Steve", ref(a), "cw", "60,dah,180");
        act("Steve", ref(a), "no_such_action", "");
        play("tick 5");
        assertTrue(b.log().isEmpty() && sent(Payloads.CwAudio.class, "Steve").isEmpty(), "nothing went on the air");
        RadioSettings before = a.settings();
        // Moving about 100 blocks away puts the player out of reach, so the settings update that
        // follows is ignored.
        play("tp 26100.5 64 26000.5 0");
        ServerPlayNetworking.receive(player("Steve"), new Payloads.UpdateSettings(ref(a), before.withPower(5)));
        assertEquals(before, a.settings(), "out of reach");
        play("tp 26000.5 64 25997.5 0");
        // Off, or on a frequency the model may not use, a rig does not transmit.
        assertNull(RadioNetwork.transmitFromBlock(a, before.withMode(Mode.FM), "MC1X", "X", false, null, null));
        // Switching the rig off and transmitting with its own settings also returns null.
        a.setSettings(before.withOn(false));
        assertNull(RadioNetwork.transmitFromBlock(a, a.settings(), "MC1X", "X", false, null, null));
    }
}
