/*
 * Plays whole station jobs end to end through players, screens and ticks. These are a rig's
 * beacon, a beacon transmitter's power steps, a repeater with a tone, a broadcast program found by
 * seek and scan, an ARDF fox with bearings, and the handheld's HUD meter and removed pack. rig
 * places a radio with coax and an optional antenna for a named player. click finds a drawn label
 * and clicks it. handheld and twoMetres put a tuned FM handheld in hand. Each test uses its own
 * distant area, and at the end it switches off what would keep transmitting.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.client.HudMeter;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.registry.ModItems;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The unattended stations, the receiver, the fox, the handheld and its bearings, played in one stand-in game. */
class RadioNetworkStationsJobsTest extends GameTest {
    /** A player stands by a new radio at x, z fed through coax to the antenna, if any. */
    static RadioBlockEntity rig(String who, String block, int x, int z, String antenna) {
        // Joining only when the player is absent lets one player be reused across tests without a
        // second join.
        if (player(who) == null) play("join " + who);
        // The player stands three blocks south of the radio. The coax goes at x+1, and the
        // antenna, when one is given, at x+2.
        play("as " + who, "tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z,
                "give garnofen:coax_rg213", "place " + (x + 1) + " 64 " + z);
        if (antenna != null) play("give garnofen:" + antenna, "place " + (x + 2) + " 64 " + z);
        return radio(x, z);
    }

    static long heard(RadioBlockEntity be, String words) {
        // Counts RX lines whose text contains the words, so each repeat of a message counts once.
        return be.log().stream().filter(l -> l.kind() == LogLine.RX && l.text().contains(words)).count();
    }

    /** Clicks the last text drawn with exactly this label, just inside its top-left corner. */
    static void click(String label, String... button) {
        // Each screen line is read as x, y and then the text. The loop keeps the last match, so
        // when a label is drawn twice the later one is clicked.
        String[] at = null;
        for (String line : screen()) {
            String[] w = line.split(" ", 3);
            if (w.length == 3 && w[2].equals(label)) at = w;
        }
        if (at == null) throw new AssertionError("no " + label + " on " + screen());
        // One pixel inside the corner keeps the click on the label, and the tick lets the screen
        // handle it.
        play("mouse " + (Integer.parseInt(at[0]) + 1) + " " + (Integer.parseInt(at[1]) + 1) + " "
                + String.join(" ", button), "tick");
    }

    static boolean shows(String text) {
        return screen().stream().anyMatch(l -> l.contains(text));
    }

    /** The acting player's handheld in hand, on and tuned as given. */
    static ItemStack handheld(String who, RadioSettings s) {
        ItemStack ht = player(who).getItemInHand(InteractionHand.MAIN_HAND);
        // A handheld is given only when the main hand holds something else, so an existing stack
        // keeps its bearings and charge.
        if (!ht.is(ModItems.HANDHELD)) {
            play("give garnofen:handheld");
            ht = player(who).getItemInHand(InteractionHand.MAIN_HAND);
        }
        set(who, RadioRef.HANDHELD, s);
        return ht;
    }

    static RadioSettings twoMetres(long hz) {
        // Squelch 0 keeps the handheld open to any signal, so weak stations are still heard.
        return RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(hz).withMode(Mode.FM).withSquelch(0);
    }

    @Test
    void aRigsBeaconIsHeardEveryIntervalUntilItIsSwitchedOff() {
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 20000, 20000, "dipole");
        // b is 300 blocks north of a, tuned to the same LSB frequency.
        RadioBlockEntity b = rig("Bob", "hf_transceiver", 20000, 20300, "dipole");
        a.setSettings(a.settings().withFrequency(7_120_000).withMode(Mode.LSB));
        b.setSettings(b.settings().withFrequency(7_120_000).withMode(Mode.LSB));
        play("as Steve", "use 20000 64 20000", "type VVV BEACON");
        // SET BCN TX stores the typed text as the beacon, and then BCN switches the beacon on,
        // which sends it once right away.
        click("SET BCN TX");
        click("BCN");
        assertTrue(a.beacon);
        assertEquals(1, heard(b, "VVV BEACON"));
        // After 1199 ticks there is still one copy, and the 1200th tick brings the second, so the
        // interval here is 1200 ticks.
        play("tick 1199");
        assertEquals(1, heard(b, "VVV BEACON"));
        play("tick 1");
        assertEquals(2, heard(b, "VVV BEACON"), "every beaconIntervalSeconds");
        click("BCN");
        // After BCN is clicked again, two full intervals pass with no new copy.
        play("tick 2400");
        assertEquals(2, heard(b, "VVV BEACON"));
        play("close", "leave Bob");
    }

    @Test
    void aBeaconTransmittersMessagePauseAndPowerStepsAreHeardWithTheLevelsChanging() {
        RadioBlockEntity bcn = rig("Steve", "beacon_transmitter", 22000, 22000, "collinear");
        RadioBlockEntity rx = rig("Bob", "vu_transceiver", 22000, 22200, "collinear");
        rx.setSettings(rx.settings().withFrequency(432_400_000).withMode(Mode.FM).withSquelch(0));
        RadioNetwork.openRadio(player("Bob"), rx);
        act("Steve", ref(bcn), "beacon_text", "VVV DE BEACON");
        act("Steve", ref(bcn), "beacon_gap", "3");
        // The step list mixes a comma, a unit and a semicolon, yet it parses to 1, 10 and 50.
        act("Steve", ref(bcn), "beacon_steps", "1, 10 W; 50");
        act("Steve", ref(bcn), "beacon_step_secs", "2");
        assertEquals(List.of(1.0, 10.0, 50.0), bcn.powerSteps);
        play("as Steve", "use 22000 64 22000");
        assertTrue(shows("PAUSE 3s") && shows("2s"), screen().toString());
        // Clicking the OFF AIR label starts the beacon, and its first message is heard at once.
        click("OFF AIR");
        assertEquals(1, heard(rx, "VVV DE BEACON"));
        // low records the first signal more than 6 dB above noise, and high records the strongest
        // seen. Both are sampled from the receiver's status each tick until the message repeats or
        // 300 ticks pass.
        double noise = 0, low = 0, high = -999;
        for (int t = 0; t < 300 && heard(rx, "VVV DE BEACON") < 2; t++) {
            play("tick");
            for (Payloads.RadioStatus st : sent(Payloads.RadioStatus.class, "Bob")) {
                if (low == 0 && st.signal() > st.noise() + 6) low = st.signal();
                high = Math.max(high, st.signal());
                noise = st.noise();
            }
        }
        assertEquals(2, heard(rx, "VVV DE BEACON"));
        assertTrue(low > noise + 6);
        // 1 W for the message, then 1, 10 and 50 W: the last step 17 dB over the message.
        assertEquals(10 * Math.log10(50), high - low, 1.5);
        act("Steve", ref(bcn), "beacon", "off");
        play("close", "leave Bob");
    }

    @Test
    void aHandheldTalksThroughTheRepeaterWithItsToneAndTheRepeaterIdentifies() {
        RadioBlockEntity rpt = rig("Steve", "repeater", 24000, 24000, "collinear");
        RadioBlockEntity far = rig("Bob", "vu_transceiver", 24000, 24400, "collinear");
        far.setSettings(far.settings().withFrequency(145_700_000).withMode(Mode.FM));
        play("as Steve", "tp 24000.5 64 24040.5");
        RadioSettings s = rpt.settings();
        assertEquals(145_100_000, s.transmitFrequency(), "the input below the output");
        // The handheld listens on the repeater's output, shifts down to its input and sends the
        // repeater's own tone.
        handheld("Steve", twoMetres(145_700_000).withShift(-1).withTone(s.tone()));
        act("Steve", RadioRef.HANDHELD, "send", "HELLO VIA THE REPEATER");
        play("tick 2");
        LogLine line = far.log().stream().filter(l -> l.text().contains("HELLO VIA")).findFirst().orElseThrow();
        // The far station logs the handheld's callsign, not the repeater's, and logs it at the
        // output frequency.
        assertEquals(call("Steve"), line.callsign());
        assertEquals(145_700_000, line.frequency(), "heard from the repeater's output");
        // The route is the same but the tone is changed to -1, and the repeater does not pass the
        // message.
        handheld("Steve", twoMetres(145_700_000).withShift(-1).withTone(-1));
        act("Steve", RadioRef.HANDHELD, "send", "NO TONE HERE");
        play("tick 200");
        assertEquals(0, heard(far, "NO TONE"));
        // An RX line whose text equals the sender's callsign is the repeater's identification, and
        // within 200 ticks it appears exactly once.
        assertEquals(1, far.log().stream().filter(l -> l.kind() == LogLine.RX && l.text().equals(call("Steve")))
                .count(), "the repeater's ID after the over, once");
        play("leave Bob");
    }

    @Test
    void aBroadcastProgramIsHeardInTurnAndTheReceiverSeeksAndScansToIt() {
        RadioBlockEntity bc = rig("Steve", "broadcast_transmitter", 26000, 26000, "broadcast_antenna");
        act("Steve", ref(bc), "prog_add", "NEWS AT NOON");
        act("Steve", ref(bc), "prog_add", "WEATHER FAIR");
        act("Steve", ref(bc), "station_name", "RADIO GARNO");
        act("Steve", ref(bc), "beacon", "on");
        RadioBlockEntity rx = rig("Steve", "world_receiver", 26000, 26120, null);
        rx.setSettings(rx.settings().withFrequency(900_000).withMode(Mode.AM));
        play("use 26000 64 26120", "tick 5");
        // SEEK ▶ moves from 900 kHz to the transmitter's 1008 kHz, and the last SettingsSync
        // carries the same new settings.
        click("SEEK ▶");
        assertEquals(1_008_000, rx.settings().frequency());
        assertEquals(rx.settings(), sent(Payloads.SettingsSync.class, "Steve").getLast().settings());
        play("tick 400");
        List<LogLine> program = rx.log().stream().filter(l -> l.kind() == LogLine.RX).toList();
        assertEquals("RADIO GARNO", program.getLast().callsign());
        assertTrue(program.size() >= 4, program.toString());
        // No program line repeats the one before it, so the two items alternate.
        for (int i = 1; i < program.size(); i++) assertFalse(program.get(i).text().equals(program.get(i - 1).text()));
        // Retuned to 531 kHz, the scan reaches the station and holds there.
        rx.setSettings(rx.settings().withFrequency(531_000));
        click("SCAN");
        play("tick 120");
        assertEquals(1_008_000, rx.settings().frequency(), "the scan holds on the station");
        assertTrue(shows("SCANNING"));
        act("Steve", ref(bc), "beacon", "off");
        play("close");
    }

    @Test
    void aFoxInArdfModeTransmitsInItsMinuteAndBearingsOnItGiveAFix() {
        RadioBlockEntity fox = rig("Steve", "fox_beacon", 28000, 28000, null);
        act("Steve", ref(fox), "fox_number", "2");
        act("Steve", ref(fox), "fox_cycle", "ardf");
        // Aligns to a 6000-tick boundary so the next 6000 ticks cover one full cycle of five
        // 1200-tick minutes.
        play("tick " + (6000 - RadioNetwork.now() % 6000));
        play("tick 6000");
        List<LogLine> sent = fox.log().stream().filter(l -> l.kind() == LogLine.TX).toList();
        // Within that cycle the fox sends more than ten TX lines, all of them the text MOI.
        assertTrue(sent.size() > 10 && sent.stream().allMatch(l -> l.text().equals("MOI")), sent.toString());
        assertTrue(sent.stream().allMatch(l -> l.time() / 1200 % 5 == 2), "only in the third minute of five");
        act("Steve", ref(fox), "fox_cycle", "cont");

        // Three bearings looking at the fox, the first two with the yagi in the other hand.
        play("tp 27860.5 64 28000.5 270", "give garnofen:ht_yagi", "offhand 0");
        ItemStack ht = handheld("Steve", twoMetres(fox.settings().frequency()).withOn(true));
        // key 10 takes a bearing at each of the first two spots. The third comes from the bearing
        // action after offhand 8, so it is recorded without the yagi.
        play("tick 5", "key 10", "tick");
        play("tp 28000.5 64 28140.5 180", "key 10", "tick");
        play("tp 28100.5 64 27900.5 45", "offhand 8");
        act("Steve", RadioRef.HANDHELD, "bearing", "");
        List<Bearing> list = ht.get(ModItems.BEARINGS);
        assertEquals(3, list.size());
        assertEquals(List.of(true, true, false), list.stream().map(Bearing::yagi).toList());
        // Each bearing is the player's yaw plus 180, modulo 360: 270 gives 90, 180 gives 0 and 45
        // gives 225. The first two point at the fox.
        assertEquals(List.of(90f, 0f, 225f), list.stream().map(Bearing::bearing).toList());
        play("key 16", "tick");
        assertTrue(shows("BEARINGS 3/12"), screen().toString());
        String fix = screen().stream().filter(l -> l.contains("crossings")).findFirst().orElseThrow();
        // Non-digits become spaces, and the third- and second-from-last numbers are read as the
        // fix's x and z, which must be within 3 blocks of the fox.
        String[] w = fix.replaceAll("[^0-9 ]", " ").trim().split("\\s+");
        assertEquals(28000, Integer.parseInt(w[w.length - 3]), 3);
        assertEquals(28000, Integer.parseInt(w[w.length - 2]), 3);
        assertTrue(shows("YAGI"));
        int[] row = screen().stream().filter(l -> l.contains("225°")).map(l -> l.split(" ", 3))
                .map(a -> new int[] {Integer.parseInt(a[0]), Integer.parseInt(a[1])}).findFirst().orElseThrow();
        // Right-clicking the 225° row removes that one bearing.
        play("mouse " + (row[0] + 1) + " " + (row[1] + 1) + " right", "tick");
        assertEquals(2, ht.get(ModItems.BEARINGS).size());
        click("CLEAR ALL");
        assertTrue(ht.get(ModItems.BEARINGS).isEmpty());
        play("close");
        fox.setSettings(fox.settings().withOn(false));
    }

    @Test
    void theHudMetersButtonAndKeyShowTheHandheldsSignalAndAHandheldWithoutItsPackStaysSilent() {
        RadioBlockEntity fox = rig("Steve", "fox_beacon", 30000, 30000, null);
        play("tp 30000.5 64 30050.5 180");
        ItemStack ht = handheld("Steve", twoMetres(fox.settings().frequency()).withOn(true));
        play("useitem");
        // If the meter is already on, one click turns it off first, so the next click always
        // leaves it on.
        if (HudMeter.enabled()) click("S-HUD");
        click("S-HUD");
        assertTrue(HudMeter.enabled());
        play("close", "tick 20");
        String hud = play("hud");
        // The HUD must show the channel and an S reading rather than --.
        assertTrue(hud.contains("144.500 FM") && hud.contains(" S") && !hud.contains(" --"), hud);
        // Out of the hands, first in the inventory (the other tests left theirs in the lower slots), it is
        // still the handheld: it hears and takes bearings.
        int at = player("Steve").getInventory().getSelectedSlot();
        if (at > 0) play("cursor 0", "putback 35", "cursor " + at, "putback 0");
        int bearings = ht.getOrDefault(ModItems.BEARINGS, List.of()).size();
        // Taking coax into the selected slot leaves the handheld in the inventory. 2000 blocks
        // away, the meter still shows the channel but not S9.
        play("give garnofen:coax_rg58", "tp 32000.5 64 30000.5 90", "tick 200");
        String far = play("hud");
        assertTrue(far.contains("144.500 FM") && !far.contains("S9"), far);
        play("tp 30000.5 64 30050.5 180", "tick 200", "key 10", "tick");
        assertTrue(play("hud").contains("S9"));
        // Back near the fox, key 10 adds one bearing, even with the handheld out of hand.
        assertEquals(bearings + 1, ht.get(ModItems.BEARINGS).size());
        assertTrue(ht.get(ModItems.BEARINGS).getLast().sUnits() >= 9, "the fox is heard");
        play("hold 0");
        // After the key press and release the meter is off, and the HUD no longer shows the
        // channel.
        play("key -1", "keyup -1", "tick");
        assertFalse(HudMeter.enabled());
        assertFalse(play("hud").contains("144.500"));

        fox.setSettings(fox.settings().withOn(false));
        play("inv");
        int slot = player("Steve").getInventory().getSelectedSlot();
        // Right-clicking the handheld in the inventory takes its pack out, which clears BATTERY_WH
        // and sets BATTERY_OUT.
        play("click " + slot + " right");
        assertNull(ht.get(ModItems.BATTERY_WH));
        assertTrue(Boolean.TRUE.equals(ht.get(ModItems.BATTERY_OUT)));
        play("useitem");
        assertTrue(shows("NO BATTERY"), screen().toString());
        // Trying to send CQ without a pack only brings up the overlay, and the last status shows
        // nothing left to transmit.
        String out = play("type CQ", "key 40", "tick 10");
        assertTrue(out.contains("[overlay] The handheld has no battery."), out);
        assertEquals(0, sent(Payloads.RadioStatus.class, "Steve").getLast().txRemaining(), "nothing went out");
        play("close");
    }
}
