/*
 * Runs an automatic Morse contact partner for a radio block entity, keeping all of its state in
 * the block entity's bot fields. onReceive reads each decoded transmission and, depending on
 * botState and botPartner, changes speed, repeats its last text, starts or closes an exchange, or
 * stays silent. tick returns stale contacts to IDLE and schedules periodic CQ calls. Every
 * outgoing text goes through send, which records the text and an estimated end time before
 * scheduling the transmission. Finished closings are logged for the partner's owner through
 * HamData.
 */
package dev.garnofen.radio;

import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.world.HamData;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.RandomSource;

/**
 * Simple automatic CW QSO robot driven by the block entity's state.
 * It understands QRS/QRQ speed requests and answers CQ calls with a
 * standard exchange.
 */
public final class CwBot {
    /**
     * Matches one to three letters or digits, a digit, then one to four letters as a whole word,
     * so "AB1CD" matches but "DE" and "K" do not.
     */
    private static final Pattern CALL = Pattern.compile("\\b([A-Z0-9]{1,3}[0-9][A-Z]{1,4})\\b");
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Values of be.botState; ANSWERED_CQ and SENT_EXCHANGE both expire after 2400 time units
     * without sending.
     */
    public static final int IDLE = 0;
    public static final int SENT_EXCHANGE = 1;
    public static final int ANSWERED_CQ = 2;

    private CwBot() {}

    private static String greeting() {
        double h = Ionosphere.get().hour();
        return h < 12 ? "GM" : h < 18 ? "GA" : "GE";
    }

    /** RST 5NN ... style report, noisier reception -> lower readability/strength. */
    private static String rst(double snr) {
        // Readability rises one step per 6 dB: snr 12 gives round(5) = 5, snr -30 clamps to 1, snr
        // 40 clamps to 9.
        int r = Math.clamp((int) Math.round(3 + snr / 6.0), 1, 9);
        int s = snr > 8 ? 5 : snr > 3 ? 4 : 3;
        // Every 9 becomes N, including a readability of 9: strength 5, readability 5 gives "559"
        // and then "55N".
        return ("" + s + r + "9").replace('9', 'N');
    }

    public static void onReceive(RadioBlockEntity be, Transmission tx, String decoded, double snr) {
        String me = be.botCall.toUpperCase(Locale.ROOT);
        // Stays silent without its own callsign and ignores its own transmissions.
        if (me.isBlank() || tx.callsign.equalsIgnoreCase(me)) return;
        String text = decoded.toUpperCase(Locale.ROOT);
        long now = RadioNetwork.now();
        // Replies after the heard transmission ends, plus 25 and a random 0..19, and never sooner
        // than 20: a transmission ending 100 after now with random 5 gives 130.
        int delay = (int) Math.max(20, tx.end - now + 25 + RANDOM.nextInt(20));
        RadioSettings s = be.settings();

        // Speed negotiation honours our own identification.
        if (text.contains("QRS") && text.contains(me)) {
            be.setSettings(s.withWpm(Math.max(5, s.wpm() - 5)));
            // repeat puts the new speed in front of the last text; send strips that prefix again
            // when storing it, so prefixes do not pile up.
            repeat(be, delay, "QRS " + be.settings().wpm() + " WPM");
            return;
        }
        if (text.contains("QRQ") && text.contains(me)) {
            be.setSettings(s.withWpm(Math.min(40, s.wpm() + 5)));
            repeat(be, delay, "QRQ " + be.settings().wpm() + " WPM");
            return;
        }
        // Find the most relevant other callsign to address.
        String other = null;
        // Keeps the last other callsign seen, but stops at the first one that appears after "DE":
        // in "AB1CD DE XY2Z K" with me AB1CD, other becomes XY2Z.
        Matcher cm = CALL.matcher(text);
        while (cm.find()) {
            String c = cm.group(1);
            if (c.equals(me)) continue;
            other = c;
            int de = text.indexOf("DE " + other);
            if (de >= 0) { break; }
        }
        boolean forMe = text.contains(me);

        boolean pleaseRepeat = text.contains("?") || text.contains("AGN") || text.contains("RPT");
        switch (be.botState) {
            case ANSWERED_CQ, SENT_EXCHANGE -> {
                // A timed-out contact falls back to IDLE, and break only leaves the switch, so the
                // message is still handled as a new one below.
                if (now - be.botLastSent > 2400) { be.botState = IDLE; break; }
                if (!forMe && !be.botPartner.equals(other)) return;
                if (pleaseRepeat) { repeat(be, delay, null); return; }
                String p = be.botPartner;
                // The CQ caller's side has not yet sent a report, so its closing carries report,
                // name and QTH; the SENT_EXCHANGE side sent them already and only acknowledges.
                String closing = be.botState == ANSWERED_CQ
                        ? p + " DE " + me + " R R TNX FER RPT " + p + " UR RST " + rst(snr) + " " + rst(snr)
                            + " NAME " + be.botName + " QTH " + be.botQth + " TNX QSO 73 " + p + " DE " + me + " SK"
                        : "R R " + p + " DE " + me + " TNX FER QSO ES 73 GL " + p + " DE " + me + " SK";
                send(be, delay, closing);
                logQso(be, p, rst(snr), tx.frequency);
                be.botState = IDLE;
                // Holds off automatic CQ for 1200 after closing.
                be.botNextCq = now + 1200;
                return;
            }
            default -> {}
        }
        if (forMe && other != null && !text.startsWith("CQ")) {
            be.botPartner = other;
            be.botState = SENT_EXCHANGE;
            send(be, delay, other + " DE " + me + " " + greeting() + " OM ES TNX FER CALL UR RST "
                    + rst(snr) + " " + rst(snr) + " NAME " + be.botName + " " + be.botName
                    + " QTH " + be.botQth + " " + be.botQth + " HW? " + other + " DE " + me + " KN");
        } else if (forMe) {
            send(be, delay, "QRZ? DE " + me + " K");
        } else if (text.startsWith("CQ") && other != null && be.botAnswerCq) {
            be.botPartner = other;
            be.botState = ANSWERED_CQ;
            send(be, delay, other + " DE " + me + " " + me + " K");
        } else if (text.contains(me.substring(0, Math.min(3, me.length())))) {
            send(be, delay, "? DE " + me);
        }
    }

    private static void repeat(RadioBlockEntity be, int delay, String prefix) {
        // Falls back to a QRZ? call when nothing has been sent yet.
        String last = be.botLastText.isBlank() ? "QRZ? DE " + be.botCall + " K" : be.botLastText;
        send(be, delay, prefix == null ? last : prefix + " " + last);
    }

    private static void send(RadioBlockEntity be, int delay, String text) {
        be.botLastText = text.replaceFirst("^(QRS|QRQ) \\d+ WPM ", "");
        // An estimate from the Morse duration; the scheduled task replaces it with the real end
        // time, and both timeouts measure from this value.
        be.botLastSent = RadioNetwork.now() + delay + Morse.duration(Morse.encode(text, be.settings().wpm())) / 50;
        RadioNetwork.schedule(delay, () -> {
            if (be.isRemoved()) return;
            // Sends in CW at the current speed, so a QRS or QRQ made during the delay takes
            // effect.
            RadioSettings rs = be.settings().withMode(Mode.CW);
            Transmission tx = RadioNetwork.transmitFromBlock(be, rs, be.botCall.toUpperCase(Locale.ROOT), text, false, null, Morse.encode(text, rs.wpm()));
            if (tx != null) be.botLastSent = tx.end;
        });
    }

    private static void logQso(RadioBlockEntity be, String partner, String sent, long freq) {
        UUID owner = HamData.get().ownerOf(partner);
        // Only partners whose callsign has a known owner get a log entry.
        if (owner == null) return;
        HamData.get().logQso(owner, new HamData.Qso(RadioNetwork.now(), be.botCall.toUpperCase(Locale.ROOT),
                "CW robot (" + be.botQth + ")", freq, "CW", "599", sent.replace('N', '9')));
    }

    /** Server tick: drops stale QSOs and sends automatic CQ calls. */
    public static void tick(RadioBlockEntity be) {
        long now = RadioNetwork.now();
        if (be.botState != IDLE && now - be.botLastSent > 2400) be.botState = IDLE;
        if (be.botAutoCq && be.botState == IDLE && now >= be.botNextCq && now >= be.busyUntil
                && !be.botCall.isBlank()) {
            // Interval is botCqSeconds times 20 plus a random 0..199: 60 gives 1200 to 1399.
            be.botNextCq = now + 20L * be.botCqSeconds + RANDOM.nextInt(200);
            String me = be.botCall.toUpperCase(Locale.ROOT);
            send(be, 1, "CQ CQ CQ DE " + me + " " + me + " " + me + " K");
        }
    }
}
