/*
 * Drives FT8 end to end through the server's action and settings payloads and through clicks on
 * the WSJT-X screen, then checks the radios' activity lines, the screen's rows, the payloads sent
 * to players and the logbooks. The helpers build a rig, open its screen, advance whole periods on
 * the class clock, wait for virtual DX on a band, and split screen rows and activity lines into
 * fields. Every period is driven by two ft8Tick calls, one at its start for the transmissions and
 * one at its decode time for the decodes. All tests share one game and one clock, so each places
 * its rigs at its own z and turns them off at the end, and any test that changes HamConfig sets it
 * back.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.config.HamConfig;
import dev.garnofen.dx.DxManager;
import dev.garnofen.network.Payloads;
import dev.garnofen.world.HamData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/**
 * FT8 on the air, played through the WSJT-X screen in the stand-in game; one game for all. The
 * period engine keeps the wall clock, so the tests run it on a clock of their own, hours ahead,
 * where the game's ticks leave it alone: a whole QSO takes no longer than its gestures.
 */
class RadioNetworkFt8Test extends GameTest {
    /** The engine's clock, at the start of an even period. */
    private static long clock = (Ft8.period(System.currentTimeMillis()) / 2 * 2 + 1000) * Ft8.PERIOD_MS;
    /**
     * Captures screen-dump lines drawn at x 85, the Band Activity column: group 1 is the row's y,
     * which a test can feed back to a mouse click, and group 2 is the message.
     */
    private static final Pattern ROW = Pattern.compile("\\[screen\\] 85 (\\d+) (.+)");

    /**
     * The Action goes in as if from the named player's client, so the server handles it with that
     * player's identity and reach, which the out-of-reach check in the range test relies on.
     */
    static void act(String who, RadioBlockEntity be, String action, String value) {
        ServerPlayNetworking.receive(player(who), new Payloads.Action(ref(be), action, value));
    }

    /** A player stands by a new radio at x, z with coax to a vertical, if any, and tunes it to DIGI. */
    static RadioBlockEntity rig(String who, String block, int x, int z, long hz, boolean antenna) {
        // Joins a player only on first use, so several rigs can belong to the same player.
        if (player(who) == null) play("join " + who);
        // The player stands three blocks short of the radio on z, and the chain runs along x:
        // radio at x, coax at x+1, and the vertical, if any, at x+2.
        play("as " + who, "tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z,
                "give garnofen:coax_rg213", "place " + (x + 1) + " 64 " + z);
        if (antenna) play("give garnofen:hf_vertical", "place " + (x + 2) + " 64 " + z);
        RadioBlockEntity be = radio(x, z);
        // Frequency and mode are sent as an UpdateSettings from the player rather than set on the
        // block entity, so they pass through the server's handling of that payload.
        ServerPlayNetworking.receive(player(who), new Payloads.UpdateSettings(ref(be),
                be.settings().withFrequency(hz).withMode(Mode.DIGI)));
        return be;
    }

    /** Steve opens the rig's panel and presses its WSJT-X button. */
    static void wsjtx(RadioBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // The click lands on the panel that the use command has just opened, so the two gestures
        // must stay in this order.
        play("as Steve", "use " + p.getX() + " " + p.getY() + " " + p.getZ(), "mouse 59 160");
    }

    /** The next FT8 period on the engine's clock: its transmissions, then its decodes. */
    static void periods(int n) {
        for (int i = 0; i < n; i++) {
            // Each pass moves exactly one period forward, so activity lines from different passes
            // have different period-start times in their first field.
            clock += Ft8.PERIOD_MS;
            // This first call starts the period and keys the stations due to send in it; the two
            // game ticks after it let the game deliver those transmissions.
            RadioNetwork.ft8Tick(game.server(), clock);
            game.run("tick 2");
            // The second call, at DECODE_MS into the same period, produces that period's decodes;
            // the empty run afterwards flushes what they send to the screens.
            RadioNetwork.ft8Tick(game.server(), clock + Ft8.DECODE_MS);
            game.run("");
        }
    }

    /** Ticks until virtual FT8 stations work the band. */
    static void dxOn(Band band) {
        // A 3-second spawn interval fills the band quickly; the default of 90 is restored after
        // the wait, whether or not a station turned up.
        HamConfig.get().dxSpawnSeconds = 3;
        // Waits at most 200 × 20 ticks for a DIGI spot on the band. A spot's first word is its
        // frequency in kHz, so "14074.0" × 1000 rounds to 14_074_000 Hz, which Band.of maps to
        // B20.
        for (int i = 0; i < 200 && DxManager.spots().stream().noneMatch(s -> s.contains(" DIGI ")
                && Band.of(Math.round(Double.parseDouble(s.strip().split(" ")[0]) * 1000)) == band); i++) play("tick 20");
        HamConfig.get().dxSpawnSeconds = 90;
    }

    /** The rows of the screen's Band Activity pane: y and message. */
    static List<String[]> rows() {
        List<String[]> out = new ArrayList<>();
        Matcher m = ROW.matcher(play("screen"));
        while (m.find()) out.add(new String[] {m.group(1), m.group(2)});
        return out;
    }

    /** The activity lines of the kind: {ms, snr, dt, hz, kind, msg}. */
    static List<String[]> lines(RadioBlockEntity be, char kind) {
        List<String[]> out = new ArrayList<>();
        for (String l : be.ft8.activity) {
            // The limit of 6 keeps any tabs inside the message in the last field. Field 4 starts
            // with the kind, 'R' for a decode or 'T' for a transmission, as the tests use it.
            String[] p = l.split("\t", 6);
            if (p[4].charAt(0) == kind) out.add(p);
        }
        return out;
    }

    static void off(RadioBlockEntity... rigs) {
        // Switches each radio off on the block entity itself, so it stops sending and hearing in
        // the shared world before the next test.
        for (RadioBlockEntity be : rigs) be.setSettings(be.settings().withOn(false));
    }

    // ---- jobs ---------------------------------------------------------------------

    @Test
    void theWsjtxButtonOpensTheFt8ScreenWithDialBandGridAndClockAndBackReturnsToThePanel() {
        // Sets the rig to 14.074 MHz with a vertical; z 100 keeps it clear of the other tests'
        // rigs.
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 100, 14_074_000, true);
        wsjtx(rig);
        String shown = play("screen");
        assertTrue(shown.contains("Ft8Screen") && shown.contains("14.074 000") && shown.contains("20m ▾"), shown);
        // The grid is computed from the radio's block centre (x + 0.5, z + 0.5) and follows the
        // callsign after two spaces.
        assertTrue(shown.contains(call("Steve") + "  " + Ft8.grid(0.5, 100.5)), shown);
        // The clock row is drawn at y 198 and shows the time as HH:MM:SS.
        assertTrue(Pattern.compile("\\] \\d+ 198 \\d\\d:\\d\\d:\\d\\d\n").matcher(shown).find(), shown);
        // Opening the screen makes the player who pressed the button the FT8 operator.
        assertEquals(player("Steve").getUUID(), rig.ft8.operator);
        // The screen's meter and waterfall are fed as the radio panel's were.
        play("tick 10");
        assertFalse(sent(Payloads.RadioStatus.class, "Steve").isEmpty());
        // The click at 448, 3 is the screen's back control, which brings the radio panel back.
        play("mouse 448 3");
        assertTrue(play("screen").contains("RadioScreen"));
        // Toggling monitor would feed an FT8 screen, but Steve is back on the panel, so no Ft8Data
        // may reach him.
        act("Steve", rig, "ft8", "monitor 0");
        assertTrue(sent(Payloads.Ft8Data.class, "Steve").isEmpty(), "back on the panel, the FT8 screen is not fed");
        off(rig);
    }

    @Test
    void withMonitorOnVirtualStationsCqsAreDecodedOnceAPeriodWithSnrsFromPropagation() {
        // A rig with no antenna on the same frequency, ten blocks away, hears the same stations as
        // the rig that has one, for the SNR comparison below.
        RadioBlockEntity bare = rig("Steve", "hf_transceiver", 10, 200, 14_074_000, false);
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 200, 14_074_000, true);
        wsjtx(rig);
        dxOn(Band.B20);
        // Runs up to 8 periods until some CQ is decoded, so stations calling CQ are likely in the
        // hand-driven period that follows.
        for (int i = 0; i < 8 && lines(rig, 'R').stream().noneMatch(d -> d[5].startsWith("CQ ")); i++) periods(1);
        // The period is started by hand so the state between its start and its decode time can be
        // checked.
        clock += Ft8.PERIOD_MS;
        RadioNetwork.ft8Tick(game.server(), clock);
        int before = rig.ft8.activity.size();
        play("tick 1");
        assertEquals(before, rig.ft8.activity.size(), "nothing is decoded before the period's decode time");
        RadioNetwork.ft8Tick(game.server(), clock + Ft8.DECODE_MS);
        play("tick 1");
        // This holds the decodes of every period so far, not only the last one.
        List<String[]> decodes = lines(rig, 'R');
        assertFalse(decodes.isEmpty(), "no CQ decoded; DX on the air: " + DxManager.spots());
        assertTrue(decodes.stream().anyMatch(d -> d[5].startsWith("CQ ")), DxManager.spots().toString());
        List<String> heard = new ArrayList<>();
        for (String[] d : decodes) {
            assertTrue(Integer.parseInt(d[1]) >= Ft8.THRESHOLD_DB);
            // The first field is the period's start time in ms, so only this period's decodes are
            // checked for repeats.
            if (Long.parseLong(d[0]) == clock) {
                assertFalse(heard.contains(d[5]), "once a period");
                heard.add(d[5]);
            }
        }
        // The screen shows the last period's CQs.
        List<String> shown = rows().stream().map(r -> r[1]).toList();
        assertTrue(shown.containsAll(heard), shown + " " + heard);
        // Without an antenna the same stations come in weaker, or not at all.
        int sum = 0, bareSum = 0;
        // Each of the rig's decodes is matched against the bare rig's decode of the same period
        // and message, and a miss counts as -30. For example, if the rig has -5 and -12 (sum -17)
        // and the bare rig heard only the first, at -15, then bareSum is -15 + -30 = -45, which is
        // below -17.
        for (String[] d : decodes) {
            sum += Integer.parseInt(d[1]);
            String[] b = lines(bare, 'R').stream().filter(x -> x[0].equals(d[0]) && x[5].equals(d[5])).findFirst()
                    .orElse(null);
            bareSum += b == null ? -30 : Integer.parseInt(b[1]);
        }
        assertTrue(bareSum < sum, bareSum + " " + sum);
        // Stop ends the decoding, Monitor starts it again.
        play("mouse 80 171");
        int size = rig.ft8.activity.size();
        periods(2);
        assertEquals(size, rig.ft8.activity.size());
        // The click at 130, 171 is Monitor, which turns decoding back on.
        play("mouse 130 171");
        assertTrue(rig.ft8.monitor);
        off(rig, bare);
    }

    @Test
    void doubleClickingACqWorksTheVirtualStationThroughAutoSequenceIntoTheLog() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 300, 14_074_000, true);
        wsjtx(rig);
        dxOn(Band.B20);
        String me = call("Steve");
        String[] cq = null;
        // Looks for a screen row that shows a CQ decoded in the current period, up to 12 periods,
        // so the y clicked below is a row that is on the screen now.
        for (int i = 0; i < 12 && cq == null; i++) {
            periods(1);
            List<String> now = lines(rig, 'R').stream().filter(l -> Long.parseLong(l[0]) == clock)
                    .map(l -> l[5]).filter(m -> m.startsWith("CQ ")).toList();
            for (String[] r : rows()) if (now.contains(r[1])) cq = r;
        }
        assertNotNull(cq, "no CQ decoded; DX on the air: " + DxManager.spots());
        // A CQ reads "CQ call grid", so the second word is the DX call.
        String dx = cq[1].split(" ")[1];
        // Two clicks on the same row make a double click: it sets dxCall and generates Tx1, "dx me
        // grid", shown at x 324, y 205.
        play("mouse 100 " + cq[0], "mouse 100 " + cq[0]);
        assertEquals(dx, rig.ft8.dxCall);
        assertTrue(play("screen").contains("] 324 205 " + dx + " " + me + " "), "Tx1 generated");
        // Auto sequence runs on its own for up to 8 periods, until the station appears in Steve's
        // logbook.
        for (int i = 0; i < 8 && HamData.get().logbook(player("Steve").getUUID()).stream()
                .noneMatch(q -> q.call.equals(dx)); i++) periods(1);
        List<String> sentMsgs = lines(rig, 'T').stream().map(t -> t[5]).toList();
        // The first message sent is Tx1, and somewhere in the exchange comes a roger report such
        // as "DX ME R-07".
        assertTrue(sentMsgs.size() >= 2 && sentMsgs.getFirst().startsWith(dx + " " + me + " ")
                && sentMsgs.stream().anyMatch(t -> t.matches(dx + " " + me + " R[+-]\\d\\d")), sentMsgs.toString());
        String log = play("/garnofen log");
        assertTrue(log.contains(dx) && log.contains("FT8"), log + lines(rig, 'R').stream().map(r -> r[5]).toList());
        off(rig);
    }

    @Test
    void twoPlayersRigsWorkEachOtherOnFt8AndEachLogsTheQso() {
        // With DX cleared and virtual stations off, only the two players are on 40 m.
        DxManager.reset();
        HamConfig.get().virtualDxStations = false; // no DX station's CQ among the lines heard
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 0, 4000, 7_074_000, true);
        // The two rigs stand 30 blocks apart on z, on the same 40 m frequency.
        RadioBlockEntity b = rig("Dora", "hf_transceiver", 0, 4030, 7_074_000, true);
        act("Steve", a, "ft8_open", "");
        act("Dora", b, "ft8_open", "");
        // Generate and then Enable with no DX call set make Steve call CQ, as the first decode at
        // Dora's rig shows.
        act("Steve", a, "ft8", "gen");
        act("Steve", a, "ft8", "enable 1");
        String steve = call("Steve"), dora = call("Dora");
        for (int i = 0; i < 3 && lines(b, 'R').isEmpty(); i++) periods(1);
        String[] cq = lines(b, 'R').getLast();
        assertEquals("CQ " + steve + " " + Ft8.grid(0.5, 4000.5), cq[5]);
        // Pick carries the decode's period index, SNR, DT, audio Hz and message, taken from the
        // activity fields the way a double click takes them from the row.
        act("Dora", b, "ft8", "pick " + Ft8.period(Long.parseLong(cq[0])) + " " + cq[1] + " " + cq[2] + " " + cq[3]
                + " " + cq[5]);
        // Six periods cover Dora's call with her grid, her roger report and her 73, with Steve's
        // replies in between.
        periods(6);
        String heard = String.join(",", lines(a, 'R').stream().map(r -> r[5]).toList());
        // Steve hears exactly these three messages, in this order; any other line, such as a stray
        // CQ, would break the match.
        assertTrue(heard.matches(steve + " " + dora + " " + Ft8.grid(0.5, 4030.5) + "," + steve + " " + dora
                + " R[+-]\\d\\d," + steve + " " + dora + " 73"), heard);
        HamData.Qso q1 = HamData.get().logbook(player("Steve").getUUID()).getLast();
        HamData.Qso q2 = HamData.get().logbook(player("Dora").getUUID()).getLast();
        assertEquals(List.of(dora, "FT8", steve, "FT8"), List.of(q1.call, q1.mode, q2.call, q2.mode));
        // Each gives the report the other sent.
        assertEquals(List.of(q1.sent, q1.received), List.of(q2.received, q2.sent));
        assertFalse(a.ft8.txEnabled || b.ft8.txEnabled, "both stop when done");
        // Virtual stations are turned back on for the tests that follow in the same game.
        HamConfig.get().virtualDxStations = true;
        off(a, b);
        // Dora leaves so her player is not around in later tests.
        play("leave Dora");
    }

    @Test
    void anFt8RobotCallsCqOnItsOwnAndAnswersAPlayersCall() {
        DxManager.reset();
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 500, 10_136_000, true);
        // The robot stands six blocks from the rig on the same 10 MHz frequency.
        RadioBlockEntity bot = rig("Steve", "ft8_bot", 6, 500, 10_136_000, true);
        // The call is given in lower case and comes out upper-cased in the robot's messages.
        act("Steve", bot, "bot_call", "mc0bot");
        wsjtx(rig);
        String[] cq = null;
        for (int i = 0; i < 3 && cq == null; i++) {
            periods(1);
            // The robot's CQ carries the grid of its own block centre.
            for (String[] r : rows()) if (r[1].equals("CQ MC0BOT " + Ft8.grid(6.5, 500.5))) cq = r;
        }
        assertNotNull(cq, "the robot calls CQ");
        // A double click on the robot's CQ answers it; within two periods the robot replies with a
        // signal report.
        play("mouse 100 " + cq[0], "mouse 100 " + cq[0]);
        periods(2);
        String me = call("Steve");
        assertTrue(rows().stream().anyMatch(r -> r[1].matches(me + " MC0BOT [+-]\\d\\d")), "the robot answers");
        periods(4);
        // The robot counts the QSO as done once the exchange has run its course, and Steve's log
        // holds the robot's call.
        assertEquals(1, bot.ft8.qsos);
        assertTrue(play("/garnofen log").contains("MC0BOT"));
        off(rig, bot);
    }

    @Test
    void bandOffsetsHaltTuneReportAndTheTxMessagesActAsTheScreenShows() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 600, 14_074_000, true);
        wsjtx(rig);
        // The band menu: 40 m is the third band.
        play("mouse 30 187", "mouse 30 213");
        assertEquals(7_074_000, rig.settings().frequency());
        String shown = play("screen");
        assertTrue(shown.contains("7.074 000") && shown.contains("40m ▾") && shown.contains("- 40m"), shown);
        // Tx up, Rx down, Tx←Rx, then a right click on the waterfall sets both.
        play("mouse 309 196", "mouse 309 213");
        // Tx up and Rx down leave the two offsets 20 Hz apart.
        assertEquals(List.of(1510, 1490), List.of(rig.ft8.txHz, rig.ft8.rxHz));
        // Tx←Rx copies the Rx offset into Tx.
        play("mouse 260 222");
        assertEquals(1490, rig.ft8.txHz);
        // A right click on the waterfall sets the Rx offset to 1500 Hz, and the label at x 281, y
        // 197 shows it.
        play("mouse 240 30 right");
        assertTrue(play("screen").contains("] 281 197 1500 Hz"));
        assertEquals(1500, rig.ft8.rxHz);
        // The report spinner, then Generate with a DX call.
        play("mouse 309 243", "mouse 30 212", "type mc9zzz", "key 40", "mouse 330 195");
        String me = call("Steve");
        assertTrue(play("screen").contains("] 324 215 MC9ZZZ " + me + " -09"));
        // Tx5 edited and sent now.
        play("mouse 350 247");
        for (int i = 0; i < 30; i++) play("key 42");
        play("type tnx 73 gl", "key 40", "mouse 460 247");
        // Sending the edited Tx5 now makes it the next message and enables Tx in one click.
        assertEquals(List.of(5, true), List.of(rig.ft8.next, rig.ft8.txEnabled));
        periods(2);
        // The free text goes out upper-cased, and the screen shows it as the last Tx.
        assertEquals("TNX 73 GL", lines(rig, 'T').getLast()[5]);
        assertTrue(play("screen").contains("Last Tx: TNX 73 GL"));
        // Halt stops it; Tune keys a carrier every period until halted.
        play("mouse 340 171");
        assertFalse(rig.ft8.txEnabled);
        // Tune keys a carrier: the state payload shows sending as TUNE, and the radio's status
        // reports transmit time left.
        play("mouse 395 171");
        periods(1);
        assertTrue(sent(Payloads.Ft8Data.class, "Steve").stream()
                .anyMatch(d -> Ft8State.fields(d.data()).getOrDefault("sending", "").equals("TUNE")));
        play("tick 10");
        assertTrue(sent(Payloads.RadioStatus.class, "Steve").getLast().txRemaining() > 0);
        play("mouse 340 171");
        // Halt clears tune as well as Tx enable.
        assertFalse(rig.ft8.tune);
        off(rig);
    }

    // ---- rules ------------------------------------------------------------------------

    @Test
    void aStationDecodesOnlyWhatFallsInItsAudioWindowWhileMonitoringAndNotKeyed() {
        DxManager.reset();
        // The listening rig's dial is 18.100 MHz; the low rig's dial is 50 Hz below it, and the
        // edge rig's dial is the same.
        RadioBlockEntity rx = rig("Steve", "hf_transceiver", 0, 5000, 18_100_000, true);
        RadioBlockEntity low = rig("Steve", "hf_transceiver", 6, 5000, 18_100_000 - 50, true);
        RadioBlockEntity edge = rig("Steve", "hf_transceiver", 12, 5000, 18_100_000, true);
        act("Steve", rx, "ft8_open", "");
        // Picks the parity of the next period, so both senders go out in the very first period run
        // below.
        String even = "even " + (Ft8.even(Ft8.period(clock) + 1) ? 1 : 0);
        for (RadioBlockEntity be : List.of(low, edge)) {
            // Both send "CQ TEST" at 100 Hz audio, so the low rig lands 50 Hz above the listener's
            // dial and the edge rig 100 Hz above it.
            act("Steve", be, "ft8", "txhz 100");
            act("Steve", be, "ft8", "msg 1 CQ TEST");
            act("Steve", be, "ft8", "now 1");
            act("Steve", be, "ft8", even);
        }
        periods(1);
        // 50 Hz above the dial is in the passband but below the decoder's window; 100 Hz is in it.
        assertEquals(List.of("100"), lines(rx, 'R').stream().map(r -> r[3]).toList());
        assertTrue(lines(low, 'R').isEmpty() && lines(edge, 'R').isEmpty(), "a keyed station hears nothing");
        // With monitor off, two more periods bring no decode, so the count stays at 1.
        act("Steve", rx, "ft8", "monitor 0");
        periods(2);
        assertEquals(1, lines(rx, 'R').size());
        act("Steve", rx, "ft8", "monitor 1");
        // The listener now transmits in the same parity as the others, so it is keyed whenever
        // they send and hears nothing more.
        act("Steve", rx, "ft8", "gen");
        act("Steve", rx, "ft8", even);
        act("Steve", rx, "ft8", "enable 1");
        periods(2);
        assertEquals(1, lines(rx, 'R').size(), "keyed in the periods the others send");
        off(rx, low, edge);
    }

    @Test
    void eachPeriodStartsOnceAndAClockThatGoesBackIsIgnored() {
        DxManager.reset();
        RadioBlockEntity a = rig("Steve", "hf_transceiver", 0, 5200, 21_074_000, true);
        RadioBlockEntity b = rig("Steve", "hf_transceiver", 6, 5200, 21_074_000, true);
        act("Steve", a, "ft8_open", "");
        act("Steve", a, "ft8", "gen");
        // Sets a to send in the next period, the one started below.
        act("Steve", a, "ft8", "even " + (Ft8.even(Ft8.period(clock) + 1) ? 1 : 0));
        act("Steve", a, "ft8", "enable 1");
        clock += Ft8.PERIOD_MS;
        // The period start is ticked again at +5 s, then a period in the past, then the decode
        // time twice. Only the first start and the first decode count, so a sends once and b
        // decodes once.
        RadioNetwork.ft8Tick(game.server(), clock);
        RadioNetwork.ft8Tick(game.server(), clock + 5_000);
        RadioNetwork.ft8Tick(game.server(), clock - Ft8.PERIOD_MS);
        RadioNetwork.ft8Tick(game.server(), clock + Ft8.DECODE_MS);
        RadioNetwork.ft8Tick(game.server(), clock + Ft8.DECODE_MS + 500);
        assertEquals(1, lines(a, 'T').size());
        assertEquals(1, lines(b, 'R').size());
        off(a, b);
    }

    @Test
    void commandsKeepTheirValuesInRangeAndBadOnesChangeNothing() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 5400, 14_074_000, true);
        act("Steve", rig, "ft8_open", "");
        // Out-of-range values are clamped rather than refused: 9999 Hz goes to AUDIO_HIGH, 5 Hz to
        // AUDIO_LOW, and a report of -99 to -30.
        act("Steve", rig, "ft8", "txhz 9999");
        act("Steve", rig, "ft8", "rxhz 5");
        act("Steve", rig, "ft8", "rpt -99");
        assertEquals(List.of(Ft8.AUDIO_HIGH, Ft8.AUDIO_LOW, -30), List.of(rig.ft8.txHz, rig.ft8.rxHz, rig.ft8.rpt));
        // The serialized state is a snapshot that every bad command below must leave unchanged.
        String before = rig.ft8.serialize();
        play("");
        // These cover a non-numeric value, a slot out of range, a missing text, a zero flag, a
        // next slot out of range, too few or non-numeric pick fields, an unknown band, a missing
        // value and an unknown command.
        for (String bad : List.of("txhz abc", "msg 7 HELLO", "msg x", "now 0", "next 9", "pick 1 2", "pick a -5 0.1 900 CQ X",
                "band 11m", "rpt", "frobnicate 1")) act("Steve", rig, "ft8", bad);
        assertEquals(before, rig.ft8.serialize());
        // Bad commands may bring at most state payloads, never any other kind.
        assertEquals(List.of(), sent(Payloads.Ft8Data.class, "Steve").stream()
                .filter(d -> !d.kind().equals("state")).toList());
        act("Steve", rig, "ft8", "msg 2 hello there my dear friend");
        assertEquals("HELLO THERE M", rig.ft8.tx[1], "free text is cut to 13 characters");
        // The band command retunes the dial; 2m lands on 144.174 MHz.
        act("Steve", rig, "ft8", "band 2m");
        assertEquals(144_174_000, rig.settings().frequency());
        // From out of reach nothing is taken.
        play("tp 0.5 64 5600.5");
        act("Steve", rig, "ft8", "txhz 1000");
        assertEquals(Ft8.AUDIO_HIGH, rig.ft8.txHz);
        off(rig);
    }

    @Test
    void theScreenOpensOnlyOnAnFt8CapableRadioInDigi() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 5800, 14_074_000, true);
        RadioBlockEntity cw = rig("Steve", "cw_bot", 6, 5800, 14_074_000, true);
        // The rig goes to USB, and a cw_bot is not FT8-capable, so neither ft8_open sends any FT8
        // data.
        ServerPlayNetworking.receive(player("Steve"), new Payloads.UpdateSettings(ref(rig),
                rig.settings().withMode(Mode.USB)));
        play("");
        act("Steve", rig, "ft8_open", "");
        act("Steve", cw, "ft8_open", "");
        assertTrue(sent(Payloads.Ft8Data.class, "Steve").isEmpty());
        off(rig, cw);
    }

    @Test
    void aRobotWithoutACallOrWithAutoCqOffStaysQuietAndItsButtonsShowOnItsPanel() {
        DxManager.reset();
        // A robot with no call sends nothing, even with Auto CQ left at its default.
        RadioBlockEntity bot = rig("Steve", "ft8_bot", 0, 6000, 24_915_000, true);
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 6, 6000, 24_915_000, true);
        periods(2);
        assertTrue(lines(rig, 'R').isEmpty(), "no call, no CQ");
        act("Steve", bot, "bot_call", "mc0rob");
        act("Steve", bot, "bot_cq", "off");
        periods(2);
        assertTrue(lines(rig, 'R').isEmpty(), "Auto CQ off");
        // The panel's OpenRadio carries the robot's upper-cased call, and its beacon text holds
        // the two toggles, here both off.
        act("Steve", bot, "bot_answer", "off");
        play("use 0 64 6000");
        Payloads.OpenRadio open = sent(Payloads.OpenRadio.class, "Steve").getLast();
        assertEquals(List.of("MC0ROB", "false|false"), List.of(open.callsign(), open.beaconText()));
        // With Auto CQ back on, the first thing the rig decodes is the robot's CQ with the grid of
        // its block.
        act("Steve", bot, "bot_cq", "on");
        periods(2);
        assertEquals("CQ MC0ROB " + Ft8.grid(0.5, 6000.5), lines(rig, 'R').getFirst()[5]);
        play("close");
        off(rig, bot);
    }

    @Test
    void aRobotAnsweringACqShowsThePeriodsItAnswersIn() {
        DxManager.reset();
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 6600, 28_074_000, true);
        RadioBlockEntity bot = rig("Steve", "ft8_bot", 6, 6600, 28_074_000, true);
        act("Steve", bot, "bot_call", "mc0ans");
        act("Steve", bot, "bot_cq", "off");
        act("Steve", rig, "ft8_open", "");
        // The rig calls CQ in the robot's own, even periods.
        for (String c : List.of("gen", "even 1", "enable 1")) act("Steve", rig, "ft8", c);
        act("Steve", bot, "ft8_open", "");
        periods(3);
        // The robot answers with "me MC0ANS …", and its own screen shows the odd parity.
        assertTrue(lines(bot, 'T').getLast()[5].startsWith(call("Steve") + " MC0ANS "));
        assertTrue(play("screen").contains("Tx odd periods"));
        off(rig, bot);
    }

    @Test
    void thePeriodUnderWayWhenTheServerStartsStartsNoStation() {
        RadioBlockEntity a = rig("Steve", "ft8_bot", 0, -100, 18_100_000, true);
        RadioBlockEntity b = rig("Steve", "ft8_bot", 7, -100, 18_100_000, true);
        act("Steve", a, "bot_call", "mc0one");
        act("Steve", b, "bot_call", "mc0two");
        // The server is restarted on the same world directory, so the block entities must be
        // fetched again afterwards.
        game.quit();
        game = StandInGame.start(dir);
        play("tick");
        a = radio(0, -100);
        b = radio(7, -100);
        // The first tick after the restart runs on the wall clock, in a period already under way,
        // and keys neither robot.
        assertTrue(lines(a, 'T').isEmpty() && lines(b, 'T').isEmpty(), "one of them has this period's parity");
        // The next wall-clock period start keys exactly one of the two robots.
        RadioNetwork.ft8Tick(game.server(), (Ft8.period(System.currentTimeMillis()) + 1) * Ft8.PERIOD_MS);
        assertEquals(1, lines(a, 'T').size() + lines(b, 'T').size(), "the next period starts");
        off(a, b);
    }

    @Test
    void logQsoLogsTheStationWorkedAndLookupFindsAVirtualStation() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 6200, 14_074_000, true);
        // Spawns DX quickly until at least one spot exists; a spot's second word is the station's
        // call.
        HamConfig.get().dxSpawnSeconds = 3;
        for (int i = 0; i < 100 && DxManager.spots().isEmpty(); i++) play("tick 20");
        HamConfig.get().dxSpawnSeconds = 90;
        String dx = DxManager.spots().getFirst().strip().split("\\s+")[1];
        act("Steve", rig, "ft8_open", "");
        // The call is given in lower case; lookup fills the DX grid and an info line of the form
        // "country, … km".
        act("Steve", rig, "ft8", "dxcall " + dx.toLowerCase());
        act("Steve", rig, "ft8", "lookup");
        Map<String, String> state = Ft8State.fields(sent(Payloads.Ft8Data.class, "Steve").getLast().data());
        assertEquals(DxManager.gridOf(dx), state.get("dxg"));
        assertTrue(state.get("dxinfo").startsWith(DxManager.countryOf(dx) + ", ") && state.get("dxinfo").endsWith(" km"));
        // A call with no virtual station behind it clears the info line.
        act("Steve", rig, "ft8", "dxcall MC9XYZ");
        assertEquals("", Ft8State.fields(sent(Payloads.Ft8Data.class, "Steve").getLast().data()).get("dxinfo"));
        // Log records dxCall in FT8 with the current report as sent and an empty received report,
        // and counts one QSO.
        act("Steve", rig, "ft8", "log");
        HamData.Qso q = HamData.get().logbook(player("Steve").getUUID()).getLast();
        assertEquals(List.of("MC9XYZ", "FT8", Ft8.report(rig.ft8.rpt), ""), List.of(q.call, q.mode, q.sent, q.received));
        assertEquals(1, rig.ft8.qsos);
        off(rig);
    }

    @Test
    void closingTheScreenOrLeavingEndsTheWatch() {
        RadioBlockEntity rig = rig("Steve", "hf_transceiver", 0, 6400, 14_074_000, true);
        // Ivy gets her own rig here only so that she joins and stands near Steve's rig.
        rig("Ivy", "hf_transceiver", 6, 6400, 14_074_000, true);
        act("Ivy", rig, "ft8_open", "");
        // Ivy watches Steve's rig, so a monitor change by Steve sends exactly one Ft8Data to her.
        act("Ivy", rig, "ft8_watch", "");
        act("Steve", rig, "ft8_open", "");
        play("");
        act("Steve", rig, "ft8", "monitor 0");
        assertEquals(1, sent(Payloads.Ft8Data.class, "Ivy").size());
        // After Ivy has left and Steve has closed the screen, no one watches the rig, so a monitor
        // change sends nothing.
        play("leave Ivy");
        act("Steve", rig, "close", "");
        play("");
        act("Steve", rig, "ft8", "monitor 1");
        assertTrue(sent(Payloads.Ft8Data.class, "Steve").isEmpty());
        off(rig);
    }
}
