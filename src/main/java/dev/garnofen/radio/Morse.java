/*
 * Converts between text and Morse keying timelines. encode builds a timeline from dit-based
 * lengths, and decode recovers text by measuring every entry against the shortest one. toCsv and
 * fromCsv carry a timeline through a text value, with limits on what is read back, and duration
 * sums it. encode and decode share one code table and the alternating key-down and gap layout.
 */
package dev.garnofen.radio;

import java.util.Arrays;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Morse keying timelines in milliseconds: even entries key-down, odd entries gaps, starting with
 * a key-down and never ending with a gap, as CwKeyer records them and CwAudioPlayer plays them.
 */
public final class Morse {

    private Morse() {}

    /** The CwAudio payload reads at most this many timeline entries. */
    public static final int MAX_ENTRIES = 1000;
    /** Bounds for a received entry: CwKeyer's 5 ms floor and CW's 30 s airtime cap. */
    private static final int MIN_MS = 5, MAX_MS = 30_000;

    /**
     * Keys the text at the given speed; characters without a code are skipped and runs of spaces
     * make one word gap. A text too long for {@link #MAX_ENTRIES} is cut after the last character
     * that fits whole.
     */
    public static int[] encode(String text, int wpm) {
        // Same speed floor as CwKeyer: 20 wpm gives a 60 ms dit.
        int dit = 1200 / Math.max(5, wpm);
        // Sized for the worst case: the loop stops before n would pass MAX_ENTRIES, and the final
        // copy trims the array.
        int[] t = new int[MAX_ENTRIES];
        int n = 0;
        // Any run of spaces sets this, and keying the next character clears it, so several spaces
        // make one word gap and leading spaces add nothing.
        boolean space = false;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == ' ') { space = true; continue; }
            String code = code(c);
            if (code == null) continue;
            // The gap before a character is one odd entry: 3 dits between letters, 7 between words.
            int need = (n > 0 ? 1 : 0) + 2 * code.length() - 1;
            // Stops at the first character that does not fit whole, so the timeline never ends on
            // a gap and no later, shorter character is tried. E.g. 'A' after other characters
            // needs 1 + 3 = 4 entries: gap, dit, gap, dah.
            if (n + need > MAX_ENTRIES) break;
            // At 20 wpm this is a 180 ms gap between letters and a 420 ms gap between words.
            if (n > 0) t[n++] = (space ? 7 : 3) * dit;
            space = false;
            for (int i = 0; i < code.length(); i++) {
                if (i > 0) t[n++] = dit;
                // E.g. 'A' at 20 wpm keys 60, 60, 180: a dit, an in-character gap, a dah.
                t[n++] = code.charAt(i) == '-' ? 3 * dit : dit;
            }
        }
        // Empty text, or text with no codes, gives an empty array.
        return Arrays.copyOf(t, n);
    }

    /** Total length of a timeline in ms. */
    public static int duration(int[] timeline) {
        int sum = 0;
        for (int v : timeline) sum += v;
        return sum;
    }

    /** The {@code cw} action's value, e.g. {@code 60,60,180}. */
    public static String toCsv(int[] timeline) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < timeline.length; i++) {
            // No trailing comma, so fromCsv reads back exactly these entries.
            if (i > 0) sb.append(',');
            sb.append(timeline[i]);
        }
        return sb.toString();
    }

    /**
     * Reads a {@code cw} action's value back. The value comes from a client, so the count is
     * capped and each entry clamped; anything malformed gives an empty timeline.
     */
    public static int[] fromCsv(String csv) {
        // Blank input gives an empty timeline instead of a parse failure.
        if (csv.isBlank()) return new int[0];
        // With a limit of MAX_ENTRIES + 1, splitting stops early: everything past the cap lands
        // whole in the last part, which n then leaves out.
        String[] parts = csv.split(",", MAX_ENTRIES + 1);
        int n = Math.min(parts.length, MAX_ENTRIES);
        int[] t = new int[n];
        try {
            // Values are clamped, not rejected: 2 becomes 5 and 99999 becomes 30 000. trim lets
            // spaces around the commas through.
            for (int i = 0; i < n; i++) t[i] = Math.clamp(Integer.parseInt(parts[i].trim()), MIN_MS, MAX_MS);
        } catch (NumberFormatException e) {
            // One bad entry, including the empty part left by a trailing comma, discards the whole
            // timeline.
            return new int[0];
        }
        return t;
    }

    /**
     * Reads keying back into text at the speed it shows: its shortest entry is taken for a dit,
     * which holds whenever a dit or a gap inside a character was keyed. Key-downs of 2 dits or more
     * are dahs; a gap of 2 ends a character and one of 5 a word. Codes without a character are skipped.
     */
    public static String decode(int[] timeline) {
        // Empty input leaves dit at MAX_VALUE; the loop then runs only its end step with no code
        // and returns empty text.
        int dit = Integer.MAX_VALUE;
        for (int v : timeline) dit = Math.min(dit, v);
        StringBuilder text = new StringBuilder(), code = new StringBuilder();
        // Going one step past the last index lets the end step flush the final character.
        for (int i = 0; i <= timeline.length; i++) {
            boolean end = i == timeline.length;
            // Even entries are key-downs: with a 60 ms dit, 180 is a dah, while 60 or 100 is a
            // dot.
            if (!end && i % 2 == 0) code.append(timeline[i] >= 2 * dit ? '-' : '.');
            // A gap under 2 dits stays inside the character; a longer gap, or the end, finishes
            // it.
            if (!end && (i % 2 == 0 || timeline[i] < 2 * dit)) continue;
            // Searches the table in character order for the collected code; a code with no
            // character appends nothing.
            for (char c = '!'; c <= 'Z' && !code.isEmpty(); c++) {
                if (code.toString().equals(code(c))) text.append(c);
            }
            code.setLength(0);
            // With a 60 ms dit, a 180 ms gap ends a letter, and a gap of 300 ms or more also adds
            // a space, as encode's 420 ms word gap does.
            if (!end && timeline[i] >= 5 * dit) text.append(' ');
        }
        return text.toString();
    }

    /** Dots and dashes for a character, or null for one without a code (ITU set). */
    private static @Nullable String code(char c) {
        // Keys are upper case only: encode upper-cases the text first, and decode's search from
        // '!' to 'Z' covers every key.
        return switch (c) {
            case 'A' -> ".-";
            case 'B' -> "-...";
            case 'C' -> "-.-.";
            case 'D' -> "-..";
            case 'E' -> ".";
            case 'F' -> "..-.";
            case 'G' -> "--.";
            case 'H' -> "....";
            case 'I' -> "..";
            case 'J' -> ".---";
            case 'K' -> "-.-";
            case 'L' -> ".-..";
            case 'M' -> "--";
            case 'N' -> "-.";
            case 'O' -> "---";
            case 'P' -> ".--.";
            case 'Q' -> "--.-";
            case 'R' -> ".-.";
            case 'S' -> "...";
            case 'T' -> "-";
            case 'U' -> "..-";
            case 'V' -> "...-";
            case 'W' -> ".--";
            case 'X' -> "-..-";
            case 'Y' -> "-.--";
            case 'Z' -> "--..";
            case '0' -> "-----";
            case '1' -> ".----";
            case '2' -> "..---";
            case '3' -> "...--";
            case '4' -> "....-";
            case '5' -> ".....";
            case '6' -> "-....";
            case '7' -> "--...";
            case '8' -> "---..";
            case '9' -> "----.";
            case '.' -> ".-.-.-";
            case ',' -> "--..--";
            case '?' -> "..--..";
            case '\'' -> ".----.";
            case '/' -> "-..-.";
            case '(' -> "-.--.";
            case ')' -> "-.--.-";
            case ':' -> "---...";
            case '=' -> "-...-";
            case '+' -> ".-.-.";
            case '-' -> "-....-";
            case '"' -> ".-..-.";
            case '@' -> ".--.-.";
            default -> null;
        };
    }
}
