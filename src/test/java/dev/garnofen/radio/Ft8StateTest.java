/*
 * Drives Ft8State one FT8 period at a time, in three roles. As an operator it answers a CQ and
 * follows the standard exchange up to 73. Its watchdog is checked, and as a robot it calls CQ,
 * works callers and returns to CQ. In each step decodes go in through pick, autoSequence or
 * robotStep, due(period) gives the message to send in that period or null, and sent(period,
 * message) returns a log entry when a contact completes.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class Ft8StateTest {

    /**
     * Builds a decode with a fixed 0.1f and 1200, so only the period, the SNR and the text vary
     * between cases.
     */
    private static Ft8State.Decode d(long period, int snr, String msg) {
        return new Ft8State.Decode(period, snr, 0.1f, 1200, msg);
    }

    @Test
    void operatorAnswersACqAndLogsOnItsSeventyThree() {
        Ft8State s = new Ft8State();
        // The grid is passed as FN42xx, but the reply at 149 carries only its first four
        // characters.
        assertTrue(s.pick(d(10, -5, "CQ DL1XYZ JO40"), "K1ABC", "FN42xx"));
        assertEquals("DL1XYZ", s.dxCall);
        assertEquals("JO40", s.dxGrid);
        // They called in an even period, so we answer in the odd ones with our grid.
        assertNull(s.due(12));
        assertEquals("DL1XYZ K1ABC FN42", s.due(11));
        // sent returns null for every message that does not complete a contact.
        assertNull(s.sent(11, "DL1XYZ K1ABC FN42"));

        assertTrue(s.autoSequence(List.of(d(12, -9, "K1ABC DL1XYZ -12")), "K1ABC", "FN42"));
        // The R report -05 comes from the SNR of -5 measured on DL1XYZ's CQ, not from the -9 of
        // their latest decode.
        assertEquals("DL1XYZ K1ABC R-05", s.due(13));
        assertNull(s.sent(13, "DL1XYZ K1ABC R-05"));

        assertTrue(s.autoSequence(List.of(d(14, -9, "K1ABC DL1XYZ RR73")), "K1ABC", "FN42"));
        assertEquals("DL1XYZ K1ABC 73", s.due(15));
        // The completed contact is logged as the other call, the report we sent and the report we
        // received.
        assertArrayEquals(new String[] {"DL1XYZ", "-05", "-12"}, s.sent(15, "DL1XYZ K1ABC 73"));
        assertEquals(1, s.qsos);
        assertFalse(s.txEnabled);
        assertEquals(6, s.next);
    }

    @Test
    void watchdogStopsARepeatedMessage() {
        Ft8State s = new Ft8State();
        s.pick(d(10, -5, "CQ DL1XYZ JO40"), "K1ABC", "FN42");
        // Sends the same text WATCHDOG - 1 times in periods 13, 15 and so on; transmitting stays
        // on until the next repeat.
        for (int i = 1; i < Ft8State.WATCHDOG; i++) s.sent(11 + 2 * i, "DL1XYZ K1ABC FN42");
        assertTrue(s.txEnabled);
        // Period 99 is not next in sequence, so the watchdog counts repeats of the text and not
        // consecutive periods.
        s.sent(99, "DL1XYZ K1ABC FN42");
        assertFalse(s.txEnabled);
    }

    @Test
    void robotRunsAQsoFromItsCq() {
        Ft8State s = new Ft8State();
        String me = "W1BOT", grid = "FN31";
        // With no decodes and robotCq true, the robot queues its own CQ in the current period,
        // 100.
        assertTrue(s.robotStep(List.of(), me, grid, 100, true));
        assertEquals("CQ W1BOT FN31", s.due(100));

        // Two callers: the stronger one is worked.
        assertTrue(s.robotStep(List.of(d(101, -15, "W1BOT N0XYZ EM10"), d(101, -8, "W1BOT K1ABC FN42")),
                me, grid, 101, true));
        // K1ABC at -8 beats N0XYZ at -15, and the report -08 is taken from that SNR.
        assertEquals("K1ABC W1BOT -08", s.due(102));
        s.sent(102, "K1ABC W1BOT -08");

        assertTrue(s.robotStep(List.of(d(103, -8, "W1BOT K1ABC R-10")), me, grid, 103, true));
        assertEquals("K1ABC W1BOT RR73", s.due(104));
        assertArrayEquals(new String[] {"K1ABC", "-08", "-10"}, s.sent(104, "K1ABC W1BOT RR73"));

        // They missed our RR73 and repeat their R-report: send RR73 again, without a second log.
        assertTrue(s.robotStep(List.of(d(105, -8, "W1BOT K1ABC R-10")), me, grid, 105, true));
        assertEquals("K1ABC W1BOT RR73", s.due(106));
        assertNull(s.sent(106, "K1ABC W1BOT RR73"));
        assertEquals(1, s.qsos);

        // Back to CQ; a station just worked is not answered again.
        s.robotCq = false;
        // This 73 from K1ABC ends the contact, so the next step can pick a new station.
        s.robotStep(List.of(d(107, -8, "W1BOT K1ABC 73")), me, grid, 107, true);
        // K1ABC is the stronger CQ at -3 but was just worked, so the weaker DL1XYZ at -20 is
        // answered with our grid in period 109.
        assertTrue(s.robotStep(List.of(d(108, -3, "CQ K1ABC FN42"), d(108, -20, "CQ DL1XYZ JO40")),
                me, grid, 108, true));
        assertEquals("DL1XYZ", s.dxCall);
        assertEquals("DL1XYZ W1BOT FN31", s.due(109));
    }
}
