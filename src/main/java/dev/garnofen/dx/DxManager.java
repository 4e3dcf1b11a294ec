package dev.garnofen.dx;

import dev.garnofen.antenna.AntennaType;
import dev.garnofen.config.HamConfig;
import dev.garnofen.network.Payloads;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.propagation.Propagation;
import dev.garnofen.propagation.Station;
import dev.garnofen.radio.Band;
import dev.garnofen.radio.Ft8;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.radio.Transmission;
import dev.garnofen.world.HamData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * A simplified stand-in for "the rest of the world". Each virtual DX station appears
 * on the band for a few minutes with its own callsign/country/location, runs CQ on its mode
 * and actually responds to players: contacts are granted based on real propagation, and
 * successful QSOs are written to the player's log.
 */
public final class DxManager {
    private DxManager() {}

    /** [prefix, country, distance km, bearing deg, grid] */
    private static final Object[][] COUNTRIES = {
            {"JA", "Japan", 8900, 35, "PM95"}, {"VK", "Australia", 15600, 75, "QF56"},
            {"ZL", "New Zealand", 18400, 40, "RF72"}, {"W", "USA", 7200, 300, "EM79"},
            {"K", "USA", 8300, 305, "DM79"}, {"VE", "Canada", 6200, 315, "FN25"},
            {"PY", "Brazil", 9600, 230, "GG66"}, {"LU", "Argentina", 11800, 225, "GF05"},
            {"ZS", "South Africa", 9100, 175, "KF05"}, {"G", "England", 900, 290, "IO91"},
            {"EI", "Ireland", 1300, 290, "IO63"}, {"F", "France", 850, 250, "JN18"},
            {"EA", "Spain", 1700, 230, "IN80"}, {"I", "Italy", 1000, 165, "JN61"},
            {"OH", "Finland", 1500, 30, "KP20"}, {"SM", "Sweden", 1100, 20, "JO89"},
            {"LA", "Norway", 1100, 355, "JO59"}, {"SP", "Poland", 700, 75, "KO02"},
            {"OK", "Czech Republic", 500, 110, "JO70"}, {"HA", "Hungary", 900, 125, "JN97"},
            {"YO", "Romania", 1500, 115, "KN34"}, {"UA", "Russia", 2000, 65, "KO85"},
            {"UA9", "Asiatic Russia", 4000, 55, "MO06"}, {"4X", "Israel", 3000, 130, "KM72"},
            {"A6", "United Arab Emirates", 4800, 115, "LL75"}, {"VU", "India", 6600, 95, "MK82"},
            {"BY", "China", 7800, 60, "OM89"}, {"HS", "Thailand", 8900, 80, "OK03"},
            {"9V", "Singapore", 10200, 90, "OJ11"}, {"TF", "Iceland", 2400, 320, "HP94"},
            {"CT", "Portugal", 2100, 240, "IM58"}, {"SV", "Greece", 1800, 140, "KM18"},
            {"TA", "Turkey", 2000, 125, "KM69"}, {"KH6", "Hawaii", 12000, 345, "BL11"},
            {"KL7", "Alaska", 7500, 345, "BP51"}, {"XE", "Mexico", 9500, 295, "EK09"},
            {"CE", "Chile", 12500, 235, "FF46"}, {"5Z", "Kenya", 6400, 150, "KI88"},
            {"CN", "Morocco", 2500, 215, "IM63"}, {"9A", "Croatia", 900, 140, "JN85"},
            {"ON", "Belgium", 450, 270, "JO20"},
            {"PA", "Netherlands", 400, 300, "JO22"},
    };

    private static final class Dx {
        String call, country, grid;
        double km;
        float bearing;
        long frequency;
        Mode mode;
        long nextCall, until;
        Station station;
        boolean replying;
        boolean even;
        String partner = "";   // FT8 messaging with this player
        String pending = "";   // next scheduled TX (follow-up in a later period)
        String lastSent = "";  // for repeats if our partner never answers
        int repeats;
        long lastTxPeriod = Long.MIN_VALUE;
        String sentReport = ""; // what the DX gave us, for the log
    }
    private static final List<Dx> ACTIVE = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();

    public static List<String> spots() {
        List<String> out = new ArrayList<>();
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Dx d = ACTIVE.get(i);
            // The frequency is shown in kHz with one decimal, so 14,074,000 Hz prints as 14074.0.
            // Spots are listed newest first.
            out.add(String.format(Locale.ROOT, "%10.1f  %-9s %-5s %s (%.0f km, %.0f°)",
                    d.frequency / 1_000d, d.call, d.mode.label, d.country, d.km, d.bearing));
        }
        return out;
    }

    public static List<Payloads.DxSpot> spotList() {
        List<Payloads.DxSpot> out = new ArrayList<>();
        for (Dx d : ACTIVE) {
            // The distance is truncated to whole km.
            out.add(new Payloads.DxSpot(d.call, d.bearing, (int) d.km));
        }
        return out;
    }

    public static void reset() {
        ACTIVE.clear();
    }

    public static void tick(MinecraftServer server) {
        long now = RadioNetwork.now();
        HamConfig cfg = HamConfig.get();
        ACTIVE.removeIf(d -> d.until < now);

        if (cfg.virtualDxStations && RadioNetwork.anyoneListening()) {
            // Spawning runs only when now is a multiple of 20. FT8 spawning uses offset 10, so the
            // two never run on the same step. At most 24 stations may be active before this check
            // stops spawning.
            if (now % 20 == 0 && ACTIVE.size() < 24) {
                for (Band band : Band.values()) {
                    // This relies on Band declaration order. Every constant after B6 is skipped,
                    // so only bands up to 6 m get DX.
                    if (band.ordinal() > Band.B6.ordinal()) break;
                    // Spawn: one in dxSpawnSeconds.
                    if (RANDOM.nextInt(Math.max(1, cfg.dxSpawnSeconds)) != 0) continue;
                    Object[] c = COUNTRIES[RANDOM.nextInt(COUNTRIES.length)];
                    // Jitters the table distance by ±10%. For example, 8900 km becomes somewhere
                    // between 8010 and 9790 km.
                    double km = ((int) c[2]) * (0.9 + RANDOM.nextDouble() * 0.2);
                    double f = band.defaultFrequency / 1_000_000d;
                    // An infinite sky loss means there is no path at this distance on this band.
                    // No station is spawned that nobody could hear.
                    if (Double.isInfinite(Ionosphere.get().skyLoss(f, km, 0))) continue; // no propagation right now
                    spawn(band, c, km, now, null);
                }
            }
            // FT8 stations spawn separately, up to ten per band.
            if (now % 20 == 10) {
                for (Band band : Band.values()) {
                    if (band.ordinal() > Band.B6.ordinal()) break;
                    if (band == Band.B2200 || band == Band.B630) continue; // no FT8 there
                    // FT8 is capped at ten stations per band. Its spawn chance is three times
                    // higher: with dxSpawnSeconds 30, the chance is 1 in 10.
                    long onBand = ACTIVE.stream().filter(d -> d.mode == Mode.DIGI && Band.of(d.frequency) == band).count();
                    if (onBand >= 10 || RANDOM.nextInt(Math.max(1, cfg.dxSpawnSeconds / 3)) != 0) continue;
                    Object[] c = COUNTRIES[RANDOM.nextInt(COUNTRIES.length)];
                    double km = ((int) c[2]) * (0.9 + RANDOM.nextDouble() * 0.2);
                    if (Double.isInfinite(Ionosphere.get().skyLoss(band.defaultFrequency / 1_000_000d, km, 0))) continue;
                    spawn(band, c, km, now, Mode.DIGI);
                }
            }
            // Iterates a snapshot, so changes to ACTIVE during the loop don't disturb it.
            for (Dx d : List.copyOf(ACTIVE)) {
                if (d.mode == Mode.DIGI) continue; // FT8 TX is driven by ft8Period
                // A station with a reply scheduled does not call CQ until that reply clears
                // replying.
                if (now < d.nextCall || d.replying) continue;
                d.nextCall = now + (d.mode == Mode.DIGI ? 600 : 700 + RANDOM.nextInt(500));
                send(d, cq(d));
            }
        }

    }

    private static void spawn(Band band, Object[] c, double km, long now, Mode forced) {
        Dx d = new Dx();
        String prefix = (String) c[0];
        // A digit is added only if the prefix doesn't already end in one. "UA9" stays as it is,
        // while "JA" becomes "JA0".."JA9". The suffix has 2 or 3 letters.
        String digit = Character.isDigit(prefix.charAt(prefix.length() - 1)) ? "" : String.valueOf(RANDOM.nextInt(10));
        d.call = prefix + digit + (char) ('A' + RANDOM.nextInt(26)) + (char) ('A' + RANDOM.nextInt(26))
                + (RANDOM.nextBoolean() ? String.valueOf((char) ('A' + RANDOM.nextInt(26))) : "");
        d.country = (String) c[1];
        d.grid = (String) c[4];
        d.km = km;
        // Spreads the table bearing by ±3 degrees.
        d.bearing = (int) c[3] + RANDOM.nextFloat() * 6 - 3;
        float r = RANDOM.nextFloat();
        d.mode = forced != null ? forced
                : band == Band.B30 ? (r < 0.5f ? Mode.CW : Mode.DIGI) // 30m is CW/FT8 only
                : band == Band.B2200 || band == Band.B630 ? Mode.CW // no FT8 there, and no phone
                : r < 0.4f ? Band.conventionalSideband(band.defaultFrequency) : r < 0.7f ? Mode.CW : Mode.DIGI;
        d.even = RANDOM.nextBoolean(); // whether they transmit in even or odd FT8 periods
        d.frequency = switch (d.mode) {
            // Only the random offset is rounded to 100 Hz, because of operator precedence. An
            // offset of 12345 becomes 12300, placed 5 kHz above band.low (a third of the band up on
            // bands narrower than 15 kHz, so that the station stays inside them).
            case CW -> band.low + Math.min(5_000, (band.high - band.low) / 3)
                    + RANDOM.nextInt((int) Math.min(50_000, (band.high - band.low) / 3)) / 100 * 100;
            // The audio offset is 200..2799 Hz above the calling frequency. This stays inside the
            // 0..3000 Hz window that ft8Decode accepts.
            case DIGI -> ft8(band) + 200 + RANDOM.nextInt(2600);
            default -> {
                // Concentrate on the upper 60% of the band (the SSB segment side)
                long lo = band.low + (band.high - band.low) * 2 / 5;
                // Rounds down to a whole kHz and stays at least 5 kHz below the top. The
                // max(1_000, ...) keeps the random bound positive on narrow bands.
                yield (lo + RANDOM.nextInt((int) Math.max(1_000, band.high - lo - 5_000))) / 1_000 * 1_000;
            }
        };
        // Two FT8 stations must be at least 60 Hz apart; any other pair needs 600 Hz. On a clash
        // the spawn is dropped silently, so ACTIVE may not grow.
        for (Dx other : ACTIVE) if (Math.abs(other.frequency - d.frequency) < (d.mode == Mode.DIGI && other.mode == Mode.DIGI ? 60 : 600)) return;
        // The seed is the callsign hash. The receiving Station built in ft8Decode and
        // onPlayerTransmission uses the same arguments.
        d.station = Station.virtual(d.km, d.bearing, AntennaType.HF_YAGI, d.call.hashCode());
        // The first CQ comes 20..219 after spawning.
        d.nextCall = now + 20 + RANDOM.nextInt(200);
        d.until = now + 3600 + RANDOM.nextInt(4800); // 3-7 minutes on the band
        ACTIVE.add(d);
    }

    /** Conventional FT8 calling frequency by band. */
    public static long ft8(Band band) {
        // This switch has no default, so every new Band constant needs a case here or it won't
        // compile.
        return switch (band) {
            case B160 -> 1_840_000;
            case B80 -> 3_573_000;
            case B40 -> 7_074_000;
            case B30 -> 10_136_000;
            case B20 -> 14_074_000;
            case B17 -> 18_100_000;
            case B15 -> 21_074_000;
            case B12 -> 24_915_000;
            case B10 -> 28_074_000;
            case B6 -> 50_313_000;
            case B2 -> 144_174_000;
            case B70 -> 432_174_000;
            case B2200 -> 136_000;
            case B630 -> 474_200;
        };
    }

    private static String cq(Dx d) {
        return switch (d.mode) {
            case CW -> "CQ CQ DE " + d.call + " " + d.call + " K";
            case DIGI -> "CQ " + d.call + " " + d.grid;
            default -> RANDOM.nextBoolean()
                    ? "CQ CQ CQ, this is " + d.call + ", " + d.country + ", calling CQ and listening"
                    : "CQ DX CQ DX, " + d.call + " " + d.call + " standing by";
        };
    }

    private static void send(Dx d, String text) {
        RadioNetwork.broadcast(new Transmission(null, d.station, d.frequency, d.mode, 400, d.call,
                text, 0, RadioNetwork.now(), "dx:" + d.call, false, null));
    }

    /**
     * Returns the country for the virtual DX with the given callsign (null if no such station is active).
     */
    public static @Nullable String countryOf(String call) {
        for (Dx d : ACTIVE) if (d.call.equals(call)) return d.country;
        return null;
    }

    /**
     * The grid square of the virtual DX with the given callsign (null if no such station is active).
     */
    public static @Nullable String gridOf(String call) {
        for (Dx d : ACTIVE) if (d.call.equals(call)) return d.grid;
        return null;
    }

    /** Called once per FT8 period; DX stations whose period parity matches transmit. */
    public static void ft8Period(long period) {
        // Priority order: a pending reply, then up to three repeats while the partner is silent,
        // then dropping the partner. CQ goes out only when idle, with a 75% chance per matching
        // period.
        for (Dx d : List.copyOf(ACTIVE)) {
            if (d.mode != Mode.DIGI || d.even != Ft8.even(period)) continue;
            String msg = null;
            if (!d.pending.isEmpty()) {          // next step of the exchange
                msg = d.pending;
                d.pending = "";
            } else if (!d.partner.isEmpty()) {   // not heard back from the partner -> up to three repeats
                if (d.repeats < 3 && !d.lastSent.isEmpty()) {
                    msg = d.lastSent;
                    d.repeats++;
                } else d.partner = "";
            }
            if (msg == null && d.partner.isEmpty() && RANDOM.nextFloat() < 0.75f) msg = cq(d);
            if (msg == null) continue;
            // The repeat count restarts whenever the message changes.
            if (!msg.equals(d.lastSent)) d.repeats = 0;
            d.lastSent = msg;
            // ft8Decode reads this to skip stations that transmitted in the period being decoded.
            d.lastTxPeriod = period;
            Transmission tx = new Transmission(null, d.station, d.frequency, Mode.DIGI, 40, d.call,
                    msg, 0, RadioNetwork.now(), "dx:" + d.call, false, null);
            tx.ft8Period = period;
            RadioNetwork.broadcast(tx);
            // Conversation ends after 73 is sent.
            if (msg.endsWith(" 73") || msg.endsWith(" RR73")) d.partner = "";
        }
    }

    /**
     * Works out the replies to the FT8 messages sent by players in the given period.
     * Messages addressed to a DX station are answered, and player CQs occasionally. The SNR in the report is based on physics.
     */
    public static void ft8Decode(long period, List<Transmission> sent) {
        for (Dx d : List.copyOf(ACTIVE)) {
            // A station that transmitted in this period does not decode it.
            if (d.mode != Mode.DIGI || d.lastTxPeriod == period) continue;
            Band band = Band.of(d.frequency);
            if (band == null) continue;
            long base = ft8(band);
            for (Transmission tx : sent) {
                // Only player signals are considered, and only those within 0..3000 Hz above the
                // calling frequency. Virtual stations never answer each other.
                if (tx.station.virtual || tx.text.isEmpty() || tx.frequency < base || tx.frequency > base + 3000) continue;
                Ft8.Msg m = Ft8.parse(tx.text);
                boolean toMe = m.kind() == Ft8.Kind.STD && m.to().equals(d.call);
                // A player's CQ is answered only by an idle station, with a 20% chance.
                boolean cq = m.kind() == Ft8.Kind.CQ && d.partner.isEmpty() && d.pending.isEmpty()
                        && RANDOM.nextFloat() < 0.2f; // occasionally answers a player's CQ
                if (!toMe && !cq) continue;
                String them = m.from();
                // A station busy with one partner ignores everyone else.
                if (!d.partner.isEmpty() && !d.partner.equals(them)) continue;
                Station dxRx = Station.virtual(d.km, d.bearing, AntennaType.HF_YAGI, d.call.hashCode());
                Propagation.Link link = Propagation.compute(tx.station, dxRx, tx.frequency, tx.radiated, 0.5, Mode.DIGI);
                int db = Ft8.wsjtSnr(link.snr());
                // Signals below -20 dB are not decoded.
                if (db < -20) continue; // too weak to be decoded
                String rpt = Ft8.report(db);
                String reply = null;
                // The replies follow the exchange. A grid or blank gets a report, and a report
                // gets "R" plus a report. An R-report gets RR73 and is logged, and a roger gets 73
                // and is logged.
                if (cq) reply = them + " " + d.call + " " + d.grid;
                else if (m.isGridOrBlank()) { reply = them + " " + d.call + " " + rpt; d.sentReport = rpt; }
                else if (m.isReport()) { reply = them + " " + d.call + " R" + rpt; d.sentReport = rpt; }
                else if (m.isRReport()) { reply = them + " " + d.call + " RR73";
                    // substring(1) drops the leading "R" of the player's R-report, so "R-10"
                    // becomes "-10".
                    logFt8(tx, d, m.extra().substring(1)); }
                else if (m.isRoger()) { reply = them + " " + d.call + " 73";
                    logFt8(tx, d, ""); }
                else if (m.is73()) { d.partner = ""; continue; }
                if (reply == null) continue;
                d.partner = them;
                d.pending = reply;
                // Flips parity so the reply goes out in the next, opposite period.
                d.even = !Ft8.even(period); // reply in the opposite period
                // Keeps the station on the band for at least 2400 more, so the exchange can
                // finish.
                d.until = Math.max(d.until, RadioNetwork.now() + 2400);
                // A station replies to one message per period.
                break;
            }
        }
    }

    private static void logFt8(Transmission tx, Dx d, String theirReport) {
        // A transmission without an operator has no log to write to.
        if (tx.operator == null) return;
        HamData.get().logQso(tx.operator, new HamData.Qso(
                RadioNetwork.now(), d.call, d.country, d.frequency, "FT8",
                theirReport, d.sentReport));
    }

    /**
     * Answers a player calling a DX station by callsign. With a strong enough signal the DX gives a report
     * and the QSO is logged; a weaker one gets a request to repeat.
     */
    public static void onPlayerTransmission(Transmission tx) {
        if (tx.operator == null || tx.level == null || tx.mode == Mode.DIGI) return; // FT8 is handled by ft8Decode
        String text = tx.text.toUpperCase(Locale.ROOT);
        for (Dx d : ACTIVE) {
            // The text was uppercased, so a callsign typed in lowercase still matches.
            if (d.replying || !text.contains(d.call)) continue;
            // The call must be close to the DX frequency and in a compatible mode.
            long tolerance = d.mode == Mode.DIGI ? 3_000 : d.mode == Mode.CW ? 400 : 600;
            if (Math.abs(tx.frequency - d.frequency) > tolerance || !tx.mode.compatibleWith(d.mode)) continue;
            Station dxRx = Station.virtual(d.km, d.bearing, AntennaType.HF_YAGI, d.call.hashCode());
            Propagation.Link link = Propagation.compute(tx.station, dxRx, tx.frequency, tx.radiated, 0.5, d.mode);
            String me = tx.callsign;
            // Set before scheduling, so further calls and CQs are blocked until the scheduled
            // reply or the weak-signal branch clears it.
            d.replying = true;
            int delay = d.mode == Mode.DIGI ? 300 : 50 + RANDOM.nextInt(60);
            // At or above fullSnr-2 the station gives a report and the QSO is logged. At or above
            // minSnr-4 it asks for a repeat. Anything weaker gets no answer.
            if (link.snr() >= d.mode.fullSnr - 2) {
                double ratio = Math.clamp((link.snr() - d.mode.minSnr) / (d.mode.fullSnr - d.mode.minSnr), 0.0, 1.0);
                // A signal of -73 reads S9, and each 6 dB is one S unit. For example, -97 gives 9
                // + (-24)/6 = S5.
                double sMeter = 9.0 + (link.signal() + 73) / 6.0;
                String report = RadioNetwork.report(ratio, sMeter, d.mode);
                String exchange = switch (d.mode) {
                    // For CW, every 9 is sent as N, so "599" becomes "5NN".
                    case CW -> me + " DE " + d.call + " TU UR " + (report.length() == 3 ? report.replace('9', 'N') : report)
                            + " " + report.replace('9', 'N') + " 73";
                    case DIGI -> me + " " + d.call + " " + report;
                    // Speaks the first two report digits, so "59" becomes "5 by 9".
                    default -> me + ", this is " + d.call + ". You are " + report.charAt(0)
                            + " by " + report.charAt(1) + " into " + d.country + ". Thanks for the call, 73!";
                };
                RadioNetwork.schedule(delay, () -> {
                    send(d, exchange);
                    d.replying = false;
                    d.until = Math.max(d.until, RadioNetwork.now() + 1200);
                    d.nextCall = RadioNetwork.now() + 400;
                    if (tx.operator != null) {
                        HamData.get().logQso(tx.operator, new HamData.Qso(
                                RadioNetwork.now(), d.call, d.country, d.frequency, d.mode.label,
                                d.mode == Mode.DIGI ? "-10" : d.mode == Mode.CW ? "599" : "59", report));
                    }
                });
            } else if (link.snr() >= d.mode.minSnr - 4) {
                String reply = d.mode == Mode.CW ? "QRZ? DE " + d.call
                        : d.mode == Mode.DIGI ? "QRZ " + d.call
                        : "QRZ? Station calling, please repeat, " + d.call;
                RadioNetwork.schedule(delay, () -> { send(d, reply); d.replying = false; });
            } else {
                d.replying = false; // too weak to read at all
            }
            // Only the first matching DX station answers a given call.
            return;
        }
    }

}
