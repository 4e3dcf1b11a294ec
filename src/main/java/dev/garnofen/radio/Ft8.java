/*
 * Models FT8-style messages and positions. parse cleans raw text, then tries the CQ forms, then
 * two- or three-token call-call-extra forms, and otherwise falls back to free text cut to 13
 * characters; the Msg record classifies its extra field. period and even divide milliseconds into
 * 15 second cycles and their parity. grid maps block x/z through a fixed origin latitude and
 * longitude and the configured meters per block to a 4-character locator, and latLon and azDist
 * turn locators back into coordinates, bearing and distance.
 */
package dev.garnofen.radio;

import dev.garnofen.config.HamConfig;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * FT8 message model: 15 second cycles, standard message parsing, a 13
 * character free-text limit and Maidenhead grid helpers.
 */
public final class Ft8 {
    public static final long PERIOD_MS = 15_000;
    public static final long DECODE_MS = 13_400;
    public static final int MAX_FREE = 13;
    public static final double THRESHOLD_DB = -21.0;
    public static final int AUDIO_LOW = 100;
    public static final int AUDIO_HIGH = 3000;
    public static final int WIDTH = 50;

    /**
     * Either one to three characters, a digit and one to four letters with an optional /suffix, or
     * digit-letter-digit followed by one to three letters.
     */
    private static final Pattern CALL = Pattern.compile("[A-Z0-9]{1,3}[0-9][A-Z]{1,4}(/[A-Z0-9]{1,4})?|[0-9][A-Z][0-9][A-Z]{1,3}");
    private static final Pattern GRID = Pattern.compile("[A-R]{2}[0-9]{2}");
    private static final Pattern REPORT = Pattern.compile("[+-][0-9]{2}");
    private static final Pattern R_REPORT = Pattern.compile("R[+-][0-9]{2}");
    /**
     * CQ modifiers are one to four letters, such as DX, or exactly three digits.
     */
    private static final Pattern CQ_MOD = Pattern.compile("[A-Z]{1,4}|[0-9]{3}");

    // Reference latitude/longitude of the world origin.
    private static final double LAT0 = 50.5;
    private static final double LON0 = 9.0;

    private Ft8() {}

    public static long period(long ms) {
        // floorDiv puts negative times into earlier cycles: -1 ms is period -1 rather than 0, and
        // floorMod then calls it odd.
        return Math.floorDiv(ms, PERIOD_MS);
    }

    public static boolean even(long period) {
        return Math.floorMod(period, 2) == 0;
    }

    public static boolean isCall(String s) {
        return CALL.matcher(s).matches();
    }

    public static boolean isGrid(String s) {
        // "RR73" fits the grid pattern (R and R in A..R, then two digits), so it is excluded to
        // stay a roger.
        return GRID.matcher(s).matches() && !s.equals("RR73");
    }

    public enum Kind { CQ, STD, FREE }

    /** Parsed message: CALL CALL [EXT]. For CQ, {@code to} holds "CQ" and any modifier. */
    public record Msg(Kind kind, String to, String from, String extra, String text) {

        /** True if the extra field is a grid square or blank. */
        public boolean isGridOrBlank() {
            return extra.isEmpty() || isGrid(extra);
        }

        public boolean isReport() {
            return REPORT.matcher(extra).matches();
        }

        public boolean isRReport() {
            return R_REPORT.matcher(extra).matches();
        }

        public boolean isRoger() {
            return extra.equals("RRR") || extra.equals("RR73");
        }

        public boolean is73() {
            return extra.equals("73");
        }

        /** dB value of a report message. */
        public int reportValue() {
            try {
                // "R-12" drops the R and gives -12; parseInt accepts "+05" as 5; extras that are
                // not numbers, such as "RRR", give 0.
                return Integer.parseInt(isRReport() ? extra.substring(1) : extra);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Parses a message into CQ, standard or free-text form. */
    public static Msg parse(String raw) {
        String text = clean(raw);
        // Empty text yields no tokens and ends as an empty free-text message.
        String[] t = text.isEmpty() ? new String[0] : text.split(" ");
        if (t.length >= 2 && t[0].equals("CQ")) {
            if (t.length == 2 && isCall(t[1]))
                return new Msg(Kind.CQ, "CQ", t[1], "", text);
            // With three tokens, call-plus-grid is tried before modifier-plus-call: "CQ AB1CD
            // FN42" has a grid, "CQ DX AB1CD" has a modifier.
            if (t.length == 3 && isCall(t[1]) && isGrid(t[2]))
                return new Msg(Kind.CQ, "CQ", t[1], t[2], text);
            if (t.length == 3 && CQ_MOD.matcher(t[1]).matches() && isCall(t[2]))
                return new Msg(Kind.CQ, "CQ " + t[1], t[2], "", text);
            if (t.length == 4 && CQ_MOD.matcher(t[1]).matches() && isCall(t[2]) && isGrid(t[3]))
                return new Msg(Kind.CQ, "CQ " + t[1], t[2], t[3], text);
        }
        if (t.length == 2 || t.length == 3) {
            if (isCall(t[0]) && isCall(t[1])) {
                String extra = t.length == 3 ? t[2] : "";
                // Only these extra fields make a standard message; anything else drops to free
                // text.
                if (extra.isEmpty() || isGrid(extra) || REPORT.matcher(extra).matches()
                        || R_REPORT.matcher(extra).matches() || extra.equals("RRR")
                        || extra.equals("RR73") || extra.equals("73"))
                    return new Msg(Kind.STD, t[0], t[1], extra, text);
            }
        }
        // Only free text is cut: "HELLO WORLD FROM" becomes "HELLO WORLD F"; CQ and standard
        // messages keep their full text.
        return new Msg(Kind.FREE, "", "", "", text.length() > MAX_FREE ? text.substring(0, MAX_FREE).strip() : text);
    }

    private static String clean(String raw) {
        // Tabs and other characters outside the allowed set are deleted by the first replacement,
        // so only runs of spaces are collapsed.
        return raw.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z +\\-./?]", "").replaceAll("\\s+", " ").strip();
    }

    /** Cleaned message text, trimmed to the 13 character free-text limit. */
    public static String normalize(String raw) {
        return parse(raw).text();
    }

    /** Formats a dB report as a signed, two digit value. */
    public static String report(int db) {
        // The width of 3 includes the sign: 5 gives "+05", -5 gives "-05", 0 gives "+00".
        return String.format(Locale.ROOT, "%+03d", db);
    }

    /** Reference SNR in a 2500 Hz bandwidth for a signal in our channel. */
    public static int wsjtSnr(double snrInChannel) {
        // Rescales noise from the channel bandwidth to 2500 Hz, subtracting 10 dB for a 250 Hz
        // channel, then clamps to -30..30.
        return Math.clamp(Math.round(snrInChannel - 10 * Math.log10(2500.0 / Mode.DIGI.bandwidth)), -30, 30);
    }

    /** 4-character Maidenhead locator for a block position. */
    public static String grid(double x, double z) {
        double m = HamConfig.get().groundMetersPerBlock;
        // Uses fixed meters per degree at the origin latitude; larger z moves south.
        double lat = Math.clamp(LAT0 - z * m / 110_574.0, -89.99, 89.99);
        double lon = LON0 + x * m / (111_320.0 * Math.cos(Math.toRadians(LAT0)));
        // Shifts longitude into 0..360: the origin's 9 becomes 189.
        lon = ((lon + 180) % 360 + 360) % 360;
        lat += 90; // 0..180
        // Fields come from 20 and 10 degree bands, digits from 2 and 1 degree steps: at the
        // origin, lon 189 and lat 140.5 give "JO40".
        return "" + (char) ('A' + (int) (lon / 20)) + (char) ('A' + (int) (lat / 10))
                + (char) ('0' + (int) ((lon % 20) / 2)) + (char) ('0' + (int) (lat % 10));
    }

    /** Center latitude/longitude of a 4-character grid square. */
    public static double[] latLon(String grid) {
        if (grid == null || !isGrid(grid)) return null;
        // Adds half a square to reach its center: "JO40" gives lon 9 and lat 50.5, the world
        // origin.
        double lon = (grid.charAt(0) - 'A') * 20 + (grid.charAt(2) - '0') * 2 + 1 - 180;
        double lat = (grid.charAt(1) - 'A') * 10 + (grid.charAt(3) - '0') + 0.5 - 90;
        return new double[] {lat, lon};
    }

    /** Great-circle azimuth (degrees) and distance (km) between two grids, or null. */
    public static double[] azDist(String fromGrid, String toGrid) {
        double[] a = latLon(fromGrid), b = latLon(toGrid);
        if (a == null || b == null) return null;
        double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double dl = Math.toRadians(b[1] - a[1]);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        // Spherical law of cosines; the clamp keeps rounding from pushing acos outside its domain.
        double km = 6371.0 * Math.acos(Math.clamp(c, -1, 1));
        double az = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        // Normalises the atan2 bearing from -180..180 to 0..360; identical grids give azimuth 0
        // and distance 0.
        return new double[] {(az + 360) % 360, km};
    }
}
