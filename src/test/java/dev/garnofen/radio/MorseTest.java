/*
 * Checks Morse.encode, which turns text and a speed in wpm into key-down and gap durations in
 * milliseconds that alternate and start and end on a key-down. Morse.duration sums such a timing,
 * and toCsv and fromCsv convert it to and from text. The tests cover timing, how text is cleaned,
 * the 1000-entry cap and the value limits applied when parsing.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MorseTest {

    @Test
    void timingFollowsTheParisStandard() {
        // At 20 wpm a dit is 60 ms. "PARIS" is 43 dits without a trailing gap; a word gap of 7
        // makes the standard 50 dits per word.
        int[] paris = Morse.encode("PARIS", 20);
        // P is dit, dah, dah, dit: 60, 60, 180, 60, 180, 60, 60, then a 180 letter gap before A's
        // 60, 60, 180.
        assertArrayEquals(new int[] {60, 60, 180, 60, 180, 60, 60, 180, 60, 60, 180},
                Arrays.copyOf(paris, 11));
        assertEquals(43 * 60, Morse.duration(paris));
        // Two PARIS words with one 7-dit gap come to 43 + 7 + 43 = 93 dits of 60 ms each.
        assertEquals((50 + 43) * 60, Morse.duration(Morse.encode("PARIS PARIS", 20)));
        assertEquals(1, paris.length % 2, "ends on a key-down");
        // At 22 wpm a dit is 1200 / 22, which is 54 after integer division.
        assertArrayEquals(new int[] {54}, Morse.encode("E", 22));
        // A speed of 0 is raised to 5 wpm, so a dit is 1200 / 5 = 240 ms.
        assertArrayEquals(new int[] {240}, Morse.encode("E", 0), "speed floored at 5 wpm");
    }

    @Test
    void textIsNormalised() {
        assertArrayEquals(Morse.encode("PARIS PARIS", 20), Morse.encode("  paris   paris ", 20));
        // The # and the é are dropped, so only P, A and R are keyed.
        assertArrayEquals(Morse.encode("PAR", 20), Morse.encode("P#A\u00e9R", 20));
        assertArrayEquals(new int[0], Morse.encode("", 20));
        assertArrayEquals(new int[0], Morse.encode(" # ", 20));
        assertEquals(0, Morse.duration(new int[0]));
    }

    @Test
    void longTextIsCutAtAWholeCharacter() {
        // A digit is 9 entries and each further one adds a gap: 100 digits make 999 entries, and
        // the 101st would pass the CwAudio payload's 1000.
        int[] t = Morse.encode("0".repeat(120), 20);
        assertEquals(999, t.length);
        assertArrayEquals(Morse.encode("0".repeat(100), 20), t);
    }

    @Test
    void csvRoundTripAndLimits() {
        assertEquals("60,180,180", Morse.toCsv(Morse.encode("ET", 20)));
        int[] t = Morse.encode("CQ CQ DE K1ABC K", 25);
        assertArrayEquals(t, Morse.fromCsv(Morse.toCsv(t)));
        assertArrayEquals(new int[0], Morse.fromCsv(""));
        assertArrayEquals(new int[0], Morse.fromCsv("60,x,60"));
        // Values are clamped into 5 to 30000, so 0 and -3 become 5 and 99999999 becomes 30000.
        assertArrayEquals(new int[] {5, 5, 30_000}, Morse.fromCsv("0,-3,99999999"));
        // 1501 values are cut to the first 1000.
        assertEquals(1000, Morse.fromCsv("60,".repeat(1500) + "60").length);
    }
}
