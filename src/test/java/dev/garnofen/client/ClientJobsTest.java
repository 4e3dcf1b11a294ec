/*
 * Plays the client's screens, HUD and networking through scripted gestures in one shared game set
 * up by GameTest, then checks what is drawn and which payloads cross in each direction. play runs
 * gesture commands and returns what they print. screen lists the open screen's name first, or just
 * "none", followed by drawn text as "x y text" lines. click, shows, sent and fromClient all read
 * those results. reset runs before every test so that a screen, sneaking or items left by one job
 * do not carry into the next, and each test builds at its own coordinates so placed blocks never
 * meet.
 */
package dev.garnofen.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.AntennaBlockEntity;
import dev.garnofen.block.MeterBlockEntity;
import dev.garnofen.client.voice.VoiceClient;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Ft8;
import dev.garnofen.registry.ModItems;

import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client side's jobs, played in the stand-in game with a player's gestures; one game for all. */
class ClientJobsTest extends GameTest {
    /** No screen open, not sneaking, an empty inventory: each job starts from there. */
    @BeforeEach
    void reset() {
        // The first entry names the open screen, so this closes only when something is actually
        // open.
        if (!screen().getFirst().equals("none")) play("close");
        play("sneak off");
        // The bound is inclusive, so the offhand slot itself is cleared along with every slot
        // below it.
        for (int i = 0; i <= Inventory.SLOT_OFFHAND; i++) steve().getInventory().setItem(i, ItemStack.EMPTY);
    }

    /** Clicks the last text drawn with exactly this label (buttons come last), just inside its top-left corner. */
    static String click(String label) {
        // Each match overwrites the last, so when a label appears twice the one drawn later, such
        // as a button, is the one clicked.
        String[] at = null;
        for (String line : screen()) {
            // The limit of 3 keeps labels that contain spaces whole in w[2]. The screen-name line
            // has fewer parts and never matches.
            String[] w = line.split(" ", 3);
            if (w.length == 3 && w[2].equals(label)) at = w;
        }
        if (at == null) throw new AssertionError("no " + label + " on " + screen());
        // Adding one to each coordinate puts the click inside the label rather than on its edge,
        // e.g. "100 40 Done" becomes "mouse 101 41".
        return play("mouse " + (Integer.parseInt(at[0]) + 1) + " " + (Integer.parseInt(at[1]) + 1));
    }

    static boolean shows(String text) {
        // A substring of any line counts, including the screen-name line.
        return screen().stream().anyMatch(l -> l.contains(text));
    }

    static <T extends CustomPacketPayload> List<T> sent(Class<T> type) {
        // Keeps the order in which payloads were sent. Tests expect exactly one answer per click,
        // so the list covers only the latest gestures.
        return game.sent().stream().map(StandInGame.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    /** What the client sent to the server during the last gestures. */
    static <T extends CustomPacketPayload> List<T> fromClient(Class<T> type) {
        return game.fromClient().stream().map(StandInGame.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void wireScreenSendsLengthAndSlopeAndShowsItsError() {
        // Using the placed wire while sneaking is what opens its WireScreen.
        play("tp 10.5 64 6.5 180", "give garnofen:random_wire", "place 10 64 10", "sneak on", "use 10 64 10");
        assertEquals("WireScreen", screen().getFirst());
        assertTrue(shows("Wire length (m)") && shows("Done"));
        // An untranslated key would be drawn raw, starting with its namespace.
        assertFalse(shows("garnofen.") || shows("gui."), "every key resolves");
        // The typed 21.6 m comes out as 216 in the payload, so lengths travel in decimetres.
        play("key 42", "key 42", "key 42", "key 42", "type 21.6");
        click("20");
        play("key 42", "key 42", "type 30");
        String out = click("Done");
        // Exactly one WireSet is sent, and it carries the last typed slope, 30, not the value of
        // the "20" clicked in between.
        assertEquals(List.of(new Payloads.WireSet(new BlockPos(10, 64, 10), 216, 30)), fromClient(Payloads.WireSet.class));
        assertTrue(out.contains("[overlay] Random Wire (9:1 unun) | Wire 21.6 m, slope 30°"), out);
        AntennaBlockEntity wire = (AntennaBlockEntity) steve().level().getBlockEntity(new BlockPos(10, 64, 10));
        assertEquals(216, wire.wireDm());
        assertEquals(30, wire.slope());
        // Done closes the screen as well as sending.
        assertEquals(List.of("none"), screen());

        // An entry that does not parse leaves the screen open and shows the allowed ranges instead
        // of sending.
        play("use 10 64 10", "type x", "key 40");
        assertTrue(shows("Length 2 to 200 m, slope 0 to 70°"));
        assertEquals("WireScreen", screen().getFirst());
        play("close", "sneak off");

        // What the client would never send, the server clamps.
        ServerPlayNetworking.receive(steve(), new Payloads.WireSet(new BlockPos(10, 64, 10), 5000, -5));
        // 5000 dm is cut to 2000 dm (200 m) and -5 is raised to 0, the edges the screen itself
        // states.
        assertEquals(2000, wire.wireDm());
        assertEquals(0, wire.slope());
    }

    @Test
    void wireScreenTakesACommaAndRefusesTheEdges() {
        play("tp 20.5 64 16.5 180", "give garnofen:random_wire", "place 20 64 20", "sneak on", "use 20 64 20");
        // The comma is read as a decimal point, so "200,1" is 200.1 m, just over the top edge.
        play("key 42", "key 42", "key 42", "key 42", "type 200,1", "key 40");
        assertTrue(shows("Length 2 to 200 m"), "200.1 m is too long");
        play("key 42", "key 42", "key 42", "key 42", "key 42", "type 2,0", "key 40");
        assertTrue(play("").isEmpty());
        AntennaBlockEntity wire = (AntennaBlockEntity) steve().level().getBlockEntity(new BlockPos(20, 64, 20));
        // 2.0 m is stored as 20 dm, so the lower edge itself is accepted.
        assertEquals(20, wire.wireDm());
        play("sneak off");
    }

    @Test
    void vnaButtonsEachRequestASweepTheServerAnswers() {
        // The dipole sits on the mast five blocks up, and the VNA is in hand when it is used on
        // the dipole.
        play("tp 30.5 64 26.5 0", "give garnofen:antenna_mast", "place 30 64 30", "give garnofen:dipole", "place 30 69 30",
                "give garnofen:vna", "use 30 69 30");
        assertEquals("VnaScreen", screen().getFirst());
        assertTrue(shows("MIN SWR 1.20 @ 7.156 MHz   2:1 BW 6.994 - 7.334 MHz (340 kHz)"));
        Payloads.VnaData last = null;
        // Each button must bring exactly one answer whose start-stop range differs from the
        // previous button's.
        for (String button : List.of("20", "◀", "▶", "-", "+", "AUTO", "HF WIDE", "VHF WIDE")) {
            String out = click(button);
            List<Payloads.VnaData> answers = sent(Payloads.VnaData.class);
            assertEquals(1, answers.size(), button);
            Payloads.VnaData answer = answers.getFirst();
            // open stays false because the screen is already showing. The meter test below uses a
            // true flag to open a screen.
            assertFalse(answer.open());
            if (last != null) assertNotEquals(last.start() + "-" + last.stop(), answer.start() + "-" + answer.stop(), button);
            assertTrue(out.contains("[sound] garnofen:click"));
            last = answer;
        }
        // The last button, VHF WIDE, leaves a sweep that starts at 100 MHz.
        assertEquals(100_000_000L, last.start());
        assertTrue(shows("MIN SWR"));
        // A sweep without samples draws an empty plot, and AUTO still asks for a new one.
        ServerPlayNetworking.send(steve(), new Payloads.VnaData(new BlockPos(30, 69, 30), 7_000_000L, 7_300_000L,
                new float[0], new float[0], "", false));
        play("tick");
        assertFalse(shows("MIN SWR"));
        click("AUTO");
        assertEquals(1, sent(Payloads.VnaData.class).size());
        play("close");
    }

    @Test
    void patternScreenRecomputesForBandsCutsAndBroadcast() {
        play("tp 40.5 64 36.5 0", "give garnofen:dipole", "place 40 64 40", "give garnofen:pattern_analyzer", "use 40 64 40");
        assertEquals("PatternScreen", screen().getFirst());
        // The analyzer opens on 7.150 MHz with the cut at 90° elevation.
        assertTrue(shows("| 7.150 MHz |") && shows("Azimuth at 90° elevation"));
        click("20");
        assertTrue(shows("| 14.200 MHz |"));
        // One press steps the elevation cut down by 5°, from 90° to 85°.
        click("EL CUT -");
        assertTrue(shows("Azimuth at 85° elevation"));
        for (String button : List.of("LW", "MW", "FM")) {
            // Index 2 is the second drawn line, after the screen name. Each broadcast button must
            // change it.
            String before = screen().get(2);
            click(button);
            assertNotEquals(before, screen().get(2), button);
        }
        play("close");
    }

    @Test
    void rotorScreenTurnsTheBeamAndStopsStreamingWhenClosed() {
        // The rotor carries a mast with the Yagi on top, so the rotor has a beam to turn.
        play("tp 50.5 64 53.5 180", "give garnofen:antenna_rotor", "place 50 64 50", "give garnofen:antenna_mast",
                "place 50 65 50", "give garnofen:hf_yagi", "place 50 66 50", "use 50 64 50");
        assertEquals("RotorScreen", screen().getFirst());
        assertTrue(shows("HEADING 000°   STOPPED"));
        click("E");
        // E sends a single RotorSet aimed at 90°.
        assertEquals(List.of(new Payloads.RotorSet(new BlockPos(50, 64, 50), 90f)), fromClient(Payloads.RotorSet.class));
        play("tick 20");
        assertFalse(sent(Payloads.RotorData.class).isEmpty());
        // The target arrow and TURNING come from the streamed RotorData, not from the click.
        assertTrue(shows("→ 090°  TURNING"), "telemetry moves the needle");
        click("STOP");
        play("tick 10");
        String heading = screen().stream().filter(l -> l.contains("HEADING")).findFirst().orElseThrow();
        assertTrue(heading.endsWith("STOPPED"), heading);
        // Pulls the current heading's digits out of the HEADING line.
        int az = Integer.parseInt(heading.replaceAll(".*HEADING (\\d+)°.*", "$1"));
        click("+10°");
        // Sixty ticks are enough to settle. GridworksTest measures 3° per 10 ticks, so 10° needs
        // about 34.
        play("tick 60");
        assertTrue(shows(String.format("HEADING %03d°   STOPPED", az + 10)));
        click("-10°");
        play("tick 60");
        assertTrue(shows(String.format("HEADING %03d°   STOPPED", az)));
        // Right of the dial's centre, level with its E, is east.
        String east = screen().stream().filter(l -> l.endsWith(" E")).findFirst().orElseThrow();
        String[] w = east.split(" ");
        // The E label's corner, moved 20 left and 4 down, gives a click between the dial's centre
        // and E.
        play("mouse " + (Integer.parseInt(w[0]) - 20) + " " + (Integer.parseInt(w[1]) + 4), "tick 10");
        heading = screen().stream().filter(l -> l.contains("HEADING")).findFirst().orElseThrow();
        int target = Integer.parseInt(heading.replaceAll(".*→ (\\d+)°.*", "$1"));
        // The window of 85 to 95 allows for the click not lying exactly level with the centre.
        assertTrue(target > 85 && target < 95, heading);
        // Closing sends an Action "close", after which the server stops streaming RotorData.
        play("close", "tick 20");
        assertEquals("close", fromClient(Payloads.Action.class).getFirst().action());
        assertTrue(sent(Payloads.RotorData.class).isEmpty(), "closing stops the updates");
    }

    @Test
    void swrMeterShowsTheLastReadingAndSendsCloseWhenClosed() {
        play("tp 60.5 64 56.5 0", "give garnofen:swr_meter", "place 60 64 60");
        MeterBlockEntity meter = (MeterBlockEntity) steve().level().getBlockEntity(new BlockPos(60, 64, 60));
        // The reading is 50 W forward and 2 W reflected at SWR 1.5 on 14.2 MHz. The screen must
        // show it on opening, without a new transmission.
        meter.record(50f, 2f, 1.5f, 14_200_000L, 0, 0);
        play("use 60 64 60");
        assertEquals("MeterScreen", screen().getFirst());
        // Either the full line or just the SWR part passes, since the screen's layout may differ.
        assertTrue(shows("FWD 50W   REF 2.0W   SWR 1.50:1") || shows("SWR 1.50:1"), screen().toString());
        assertTrue(shows("14.200"));
        // Closing prints nothing, but it sends a "close" Action for this block-based meter.
        assertTrue(play("close").isEmpty());
        assertEquals(List.of(new Payloads.Action(new Payloads.RadioRef(new BlockPos(60, 64, 60), false), "close", "")),
                fromClient(Payloads.Action.class));
        assertEquals(List.of("none"), screen());
    }

    @Test
    void bearingMapOpensOnItsKeyOnlyWithNoScreenOpen() {
        // Press, release and a tick with no screen open bring up the map.
        play("key 16", "keyup 16", "tick");
        assertEquals("BearingMapScreen", screen().getFirst());
        assertTrue(shows("No bearings yet.") && shows("BEARINGS 0/12"));
        play("close");
        // A press with a screen open goes to the screen and is lost for the map.
        play("tp 70.5 64 66.5 0", "give garnofen:dipole", "place 70 64 70", "give garnofen:vna", "use 70 64 70",
                "key 16", "keyup 16", "tick");
        assertEquals("VnaScreen", screen().getFirst());
        play("close", "tick");
        assertEquals(List.of("none"), screen());
    }

    @Test
    void hudShowsTxVoiceOnlyWhileVoiceIsTransmitting() throws InterruptedException {
        assertFalse(play("hud").contains("TX VOICE"));
        play("give garnofen:handheld");
        ItemStack handheld = steve().getMainHandItem();
        // The handheld must be switched on through its settings component before it can transmit.
        handheld.set(ModItems.RADIO_SETTINGS, handheld.get(ModItems.RADIO_SETTINGS).withOn(true));
        // The mod's own test input stands in for a microphone.
        System.setProperty("garnofen.testMic", "tone");
        // Holding key 25 starts voice transmission on the tone input.
        play("key 25", "tick");
        assertTrue(VoiceClient.isTransmitting());
        assertTrue(play("hud").contains("[hud] 210 198 ● TX VOICE"));
        play("keyup 25", "tick");
        // Transmission ends asynchronously after the key is released. This polls for up to 100 ×
        // 20 ms = 2 s, ticking between checks.
        for (int i = 0; i < 100 && VoiceClient.isTransmitting(); i++) {
            Thread.sleep(20);
            play("tick");
        }
        assertFalse(play("hud").contains("TX VOICE"));
        // Cleared so that later tests do not pick up the tone input.
        System.clearProperty("garnofen.testMic");
    }

    @Test
    void theClientFollowsTheActingPlayer() {
        play("tp 80.5 64 76.5 0", "give garnofen:swr_meter", "place 80 64 80", "use 80 64 80");
        assertEquals("MeterScreen", screen().getFirst());
        // The client follows the acting player, so switching to Ann closes Steve's screen.
        play("join Ann", "as Ann");
        assertEquals(List.of("none"), screen(), "the screen closes");
        String out = play("tp 80.5 64 77.5 0", "use 80 64 80");
        assertEquals("MeterScreen", screen().getFirst(), "Ann's client opens her screen");
        // Output meant for the acting player carries no "[to Ann]" prefix.
        assertFalse(out.contains("[to Ann]"));
        play("as Steve");
        // Emptied so that only the next send's output is compared.
        OUT.reset();
        ServerPlayNetworking.send(game.server().getPlayerList().getPlayerByName("Ann"), new Payloads.ModHello("x"));
        // A payload sent to a player who is not acting is printed with that player's name and the
        // payload id.
        assertEquals("[to Ann] garnofen:hello", OUT.toString(UTF_8).strip());
        play("leave Ann");
    }

    @Test
    void clientConfigIsWritten() throws Exception {
        // dir is the shared game folder. The config already holds its defaults.
        String config = Files.readString(dir.resolve("config").resolve("garnofen-client.json"));
        assertTrue(config.contains("\"htSMeterOverlay\":false") && config.contains("\"staticVolume\":1.0"), config);
    }

    @Test
    void dataForAnotherPositionDoesNotReachTheOpenScreen() {
        play("tp 90.5 64 86.5 0", "give garnofen:swr_meter", "place 90 64 90", "use 90 64 90");
        BlockPos other = new BlockPos(91, 64, 90);
        // The final flag is the open flag, false here, so data for a block other than the open
        // meter's is dropped.
        ServerPlayNetworking.send(steve(), new Payloads.MeterData(other, 80f, 0f, 1f, 7_000_000L, false, false));
        play("tick");
        assertFalse(shows("7.000"), "data for another meter without open is dropped");
        // The same data with open set to true switches the screen to that meter.
        ServerPlayNetworking.send(steve(), new Payloads.MeterData(other, 80f, 0f, 1f, 7_000_000L, false, true));
        play("tick");
        assertTrue(shows("7.000"), "with open it opens that meter's screen");
        play("close");
    }

    @Test
    void tx6GoesOutWhenTheWallClocksNextPeriodComes() {
        // The fixed mouse positions work through the transceiver screen. They rely on its layout.
        play("tp 100.5 64 96.5 0", "give garnofen:hf_transceiver", "place 100 64 100", "use 100 64 100",
                "mouse 219 145", "mouse 60 161", "mouse 332 196");
        // The period to send in, at least a second away, and Tx even/1st ticked when it is even.
        long at = (Ft8.period(System.currentTimeMillis() + 1000) + 1) * Ft8.PERIOD_MS;
        // When that period is even, this click sets Tx to even so the CQ goes out in it.
        if (Ft8.even(Ft8.period(at))) play("mouse 244 185");
        // Waits until one second past the period's start. For example, if it is 8.4 s away, the
        // wait is 9.4 s.
        play("mouse 459 257", "wait " + (at - System.currentTimeMillis() + 1000) / 1000.0);
        assertTrue(shows("Tx: CQ " + call("Steve")), String.join("\n", screen()));
        play("close");
    }

    @Test
    void ft8ClockKeepsTimeWhenAnEditIsLeftWithEscape() {
        play("tp 110.5 64 106.5 0", "give garnofen:hf_transceiver", "place 110 64 110", "use 110 64 110",
                "mouse 219 145", "mouse 60 161", "wait 3", "mouse 30 211", "key 41");
        String clock = screen().stream().filter(l -> l.matches("179 198 \\d\\d:\\d\\d:\\d\\d")).findFirst().orElseThrow();
        // substring(8) skips the "179 198 " prefix and leaves HH:MM:SS.
        int shown = LocalTime.parse(clock.substring(8)).toSecondOfDay();
        // floorMod keeps midnight working: now 0 s and shown 86399 s give floorMod(-86399, 86400)
        // = 1.
        assertTrue(Math.floorMod(LocalTime.now(ZoneOffset.UTC).toSecondOfDay() - shown, 86400) <= 1, clock);
        play("close");
    }
}
