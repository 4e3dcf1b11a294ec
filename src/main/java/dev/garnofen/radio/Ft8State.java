package dev.garnofen.radio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The whole operator-session state: what is being worked, where the transmitter
 * sits, which of the six canned messages goes out next, and the Start/Stop flag.
 *
 * <p>Pure logic - no Minecraft types.
 */
public final class Ft8State {
	public static final int ACTIVITY = 160;
	/** Give up retransmitting the same message after this many periods. */
	public static final int WATCHDOG = 12;

	// --- operating settings ---
	/** Audio offset (Hz) the transmitter keys on. */
	public int txHz = 1500;
	/** Audio offset (Hz) of the station being worked. */
	public int rxHz = 1500;
	public boolean txEven = false;
	/** When set, picking a decode leaves the TX offset alone. */
	public boolean holdTx = true;
	public boolean autoSeq = true;
	/** While calling CQ, answer the first station that replies to us. */
	public boolean call1st = true;
	public boolean monitor = true;
	public String dxCall = "";
	public String dxGrid = "";
	public int rpt = -10;
	/** The six outgoing FT8 messages; 0..4 replies, 5 CQ. */
	public final String[] tx = {"", "", "", "", "", ""};
	/** Which message goes out next (1-based). 6 = CQ. */
	public int next = 6;
	public boolean txEnabled = false;
	public boolean tune = false;
	public @Nullable UUID operator;

	// --- session progress ---
	public int rcvd = Integer.MIN_VALUE;
	public boolean logged = false;
	public String lastTx = "";
	public long lastTxPeriod = Long.MIN_VALUE;
	public int sameCount = 0;
	public int qsos = 0;

	/** Robot-only behaviour toggles. */
	public boolean robotCq = true;
	public boolean robotAnswer = true;

	/** call -> epoch millis, so the robot does not rework a station every period. */
	private final transient Map<String, Long> worked = new HashMap<>();
	public final transient ArrayDeque<String> activity = new ArrayDeque<>();

	public void addActivity(String line) {
		activity.addLast(line);
		while (activity.size() > ACTIVITY) activity.removeFirst();
	}

	public void generate(String me, String grid) {
		String g = grid.length() >= 4 ? grid.substring(0, 4) : grid;
		if (dxCall.isEmpty()) {
			for (int i = 0; i < 5; i++) tx[i] = "";
		} else {
			String r = Ft8.report(rpt);
			tx[0] = dxCall + " " + me + " " + g; //      they call us, we send grid
			tx[1] = dxCall + " " + me + " " + r; //      radio report
			tx[2] = dxCall + " " + me + " R" + r; //     R-report
			tx[3] = dxCall + " " + me + " RR73"; //      roger
			tx[4] = dxCall + " " + me + " 73"; //        sign-off
		}
		tx[5] = "CQ " + me + " " + g;
	}

	/** Pull the next queued message when this period belongs to us. */
	public @Nullable String due(long period) {
		if (!txEnabled || Ft8.even(period) != txEven) return null;
		String m = tx[Math.clamp(next, 1, 6) - 1];
		return m.isBlank() ? null : m;
	}

	/** @return the work just logged {dxCall,ourRst,theirRst}, or null when nothing was logged */
	public @Nullable String[] sent(long period, String msg) {
		sameCount = msg.equals(lastTx) ? sameCount + 1 : 1;
		lastTx = msg;
		lastTxPeriod = period;
		Ft8.Msg m = Ft8.parse(msg);
		String[] qso = null;
		if (m.kind() == Ft8.Kind.STD && m.to().equals(dxCall) && (m.isRoger() || m.is73())) {
			if (!logged && rcvd != Integer.MIN_VALUE) {
				qso = new String[] {dxCall, Ft8.report(rpt), Ft8.report(rcvd)};
				logged = true;
				qsos++;
				worked.put(dxCall, System.currentTimeMillis());
			}
			if (m.is73() || m.isRoger()) {
				txEnabled = false;
				next = 6;
			}
		}
		if (sameCount >= WATCHDOG) {
			txEnabled = false;
			sameCount = 0;
		}
		return qso;
	}

	private void start(String call, String grid, int snr, int hz, long theirPeriod,
			String me, String myGrid) {
		dxCall = call;
		dxGrid = grid;
		rpt = snr;
		rcvd = Integer.MIN_VALUE;
		logged = false;
		sameCount = 0;
		rxHz = hz;
		txEven = !Ft8.even(theirPeriod);
		generate(me, myGrid);
	}

	/** Advance the sequencer based on a directed message from the current DX call. */
	private boolean advance(Ft8.Msg m) {
		if (m.isGridOrBlank()) next = 2; //        they answered our CQ / Tx1 press: send our report
		else if (m.isReport()) {
			rcvd = m.reportValue();
			next = 3;
		} else if (m.isRReport()) {
			rcvd = m.reportValue();
			next = 4;
		} else if (m.isRoger()) next = 5;
		else if (m.is73()) {
			txEnabled = false;
			next = 6;
		} else return false;
		return true;
	}

	public record Decode(long period, int snr, float dt, int hz, String msg) {}

	/**
	 * Work the sequencer with one period's decodes. Returns whether anything was
	 * worked.
	 */
	public boolean autoSequence(List<Decode> decodes, String me, String myGrid) {
		if (!autoSeq || me.isBlank()) return false;
		boolean changed = false;
		for (Decode d : decodes) {
			Ft8.Msg m = Ft8.parse(d.msg());
			if (m.kind() != Ft8.Kind.STD || !m.to().equals(me)) continue;

			if (m.from().equals(dxCall)) {
				// learn/refresh their grid whenever it shows up
				if (m.isGridOrBlank() && !m.extra().isEmpty()) dxGrid = m.extra();
				changed |= advance(m);
				if (m.isReport() || m.isRReport()) generate(me, myGrid);
				if (!m.is73() && next != 6) txEnabled = true;
				// Their 73 before ours is answered with our 73, which logs the QSO (see sent).
				if (m.is73() && !logged && rcvd != Integer.MIN_VALUE) {
					next = 5;
					txEnabled = true;
				}
				return true;
			}
			if (call1st && next == 6 && txEnabled && (m.isGridOrBlank() || m.isReport())) {
				start(m.from(), m.isGridOrBlank() ? m.extra() : "", d.snr(), d.hz(),
					d.period(), me, myGrid);
				advance(m);
				txEnabled = true;
				return true;
			}
		}
		return changed;
	}

	/** Double-click a decode row: call this station. @return true if the DX changed */
	public boolean pick(Decode d, String me, String myGrid) {
		Ft8.Msg m = Ft8.parse(d.msg());
		String other;
		if (m.kind() == Ft8.Kind.CQ) other = m.from();
		else if (m.kind() == Ft8.Kind.STD) other = m.from().equals(me) ? m.to() : m.from();
		else return false;
		if (other.equals(me)) return false;
		start(other, m.kind() == Ft8.Kind.CQ ? m.extra() : (m.isGridOrBlank() ? m.extra() : ""),
			d.snr(), d.hz(), d.period(), me, myGrid);
		if (!holdTx) txHz = d.hz();
		next = 1;
		if (m.kind() == Ft8.Kind.STD && m.to().equals(me)) {
			if (m.isReport() || m.isRReport()) rcvd = m.reportValue();
			advance(m);
		}
		txEnabled = next != 6 || m.kind() == Ft8.Kind.CQ;
		if (next == 6) next = 1;
		return true;
	}

	/**
	 * One robot period: answer whoever is mid-QSO with us, otherwise pick a fresh
	 * caller, otherwise CQ.
	 *
	 * @return whether transmit state changed in a way the client should know about
	 */
	public boolean robotStep(List<Decode> decodes, String me, String myGrid, long period,
			boolean robotEven) {
		if (me.isBlank()) {
			txEnabled = false;
			return false;
		}
		autoSeq = true;
		call1st = true;
		long nowMs = System.currentTimeMillis();
		worked.values().removeIf(t -> nowMs - t > 30 * 60_000L);

		// 1. Mid-QSO: answer the current station's next step immediately.
		boolean inQso = !dxCall.isEmpty() && next != 6 && txEnabled;
		if (inQso) {
			for (Decode d : decodes) {
				Ft8.Msg m = Ft8.parse(d.msg());
				if (m.kind() != Ft8.Kind.STD || !m.to().equals(me) || !m.from().equals(dxCall)) continue;
				if (m.isGridOrBlank() && !m.extra().isEmpty()) dxGrid = m.extra();
				advance(m); // exchange -> roger -> 73
				if (m.isReport() || m.isRReport()) generate(me, myGrid); // step on
				if (m.is73()) {
					worked.put(dxCall, nowMs);
					idle(me, myGrid, robotEven);
				}
				return true;
			}
			if (next == 1)
				// still waiting on our first reply: work whoever else called us instead
				for (Decode d : decodes) {
					Ft8.Msg m = Ft8.parse(d.msg());
					if (m.kind() == Ft8.Kind.STD && m.to().equals(me) && !m.from().equals(me)
						&& (m.isGridOrBlank() || m.isReport())) {
						start(m.from(), m.isGridOrBlank() ? m.extra() : "", d.snr(), d.hz(),
							d.period(), me, myGrid);
						if (m.isReport()) rcvd = m.reportValue();
						advance(m);
						txEnabled = true;
						return true;
					}
				}
			// give up on a QSO that is not progressing
			if (sameCount >= 5) {
				worked.put(dxCall, nowMs);
				idle(me, myGrid, robotEven);
				return true;
			}
			return false;
		}

		// 2. Clean up a QSO the other end finished with us but dropped - otherwise
		//    our "73" loop waits forever and the rig never calls CQ again.
		for (Decode d : decodes) {
			Ft8.Msg m = Ft8.parse(d.msg());
			Long when = worked.get(m.from());
			if (m.kind() == Ft8.Kind.STD && m.to().equals(me) && m.isRReport() && when != null
				&& nowMs - when < 2 * 60_000L) {
				start(m.from(), "", d.snr(), d.hz(), d.period(), me, myGrid);
				rcvd = m.reportValue();
				logged = true;
				next = 4;
				txEnabled = true;
				return true;
			}
		}

		// 3. Reply to a caller, strongest first
		Decode caller = null;
		for (Decode d : decodes) {
			Ft8.Msg m = Ft8.parse(d.msg());
			if (m.kind() == Ft8.Kind.STD && m.to().equals(me) && !m.from().equals(me)
				&& (m.isGridOrBlank() || m.isReport())
				&& (caller == null || d.snr() > caller.snr())) caller = d;
		}
		if (caller != null) {
			Ft8.Msg m = Ft8.parse(caller.msg());
			start(m.from(), m.isGridOrBlank() ? m.extra() : "", caller.snr(), caller.hz(),
				caller.period(), me, myGrid);
			if (m.isReport()) rcvd = m.reportValue();
			advance(m); // caller sent their grid -> next is our report
			txEnabled = true;
			return true;
		}

		// 4. Find a fresh station to answer. A robot that also calls CQ replies to
		//    a CQ only in one period of three, so listening robots do not all land
		//    on the same caller at once.
		if (robotAnswer) {
			List<Decode> cqs = new ArrayList<>();
			for (Decode d : decodes) {
				Ft8.Msg m = Ft8.parse(d.msg());
				if (m.kind() == Ft8.Kind.CQ && m.to().equals("CQ") && !m.from().equals(me)
					&& !worked.containsKey(m.from())) cqs.add(d);
			}
			if (!cqs.isEmpty()
				&& (!robotCq || Math.floorMod(period * 31L + me.hashCode(), 3) == 0)) {
				Decode d = cqs.get(Math.floorMod((int) period, cqs.size()));
				Ft8.Msg m = Ft8.parse(d.msg());
				start(m.from(), m.extra(), d.snr(), d.hz(), d.period(), me, myGrid);
				next = 1; // they CQ'd: answer with our grid
				txEnabled = true;
				return true;
			}
		}
		// 5. Nothing to answer: fall back to CQ, or silence when robotCq is off
		boolean before = txEnabled;
		idle(me, myGrid, robotEven);
		return before != txEnabled;
	}

	private void idle(String me, String myGrid, boolean robotEven) {
		dxCall = "";
		dxGrid = "";
		rcvd = Integer.MIN_VALUE;
		logged = false;
		sameCount = 0;
		next = 6;
		txEven = robotEven;
		generate(me, myGrid);
		txEnabled = robotCq;
	}

	// ---- persistence ----------------------------------------------------------

	public String serialize() {
		StringBuilder b = new StringBuilder();
		put(b, "tx", txHz);
		put(b, "rx", rxHz);
		put(b, "even", txEven);
		put(b, "hold", holdTx);
		put(b, "auto", autoSeq);
		put(b, "c1st", call1st);
		put(b, "mon", monitor);
		put(b, "dx", dxCall);
		put(b, "dxg", dxGrid);
		put(b, "rpt", rpt);
		for (int i = 0; i < 6; i++) put(b, "m" + (i + 1), tx[i]);
		put(b, "next", next);
		put(b, "en", txEnabled);
		put(b, "tune", tune);
		put(b, "rcvd", rcvd);
		put(b, "logged", logged);
		put(b, "last", lastTx);
		put(b, "same", sameCount);
		put(b, "qsos", qsos);
		put(b, "bcq", robotCq);
		put(b, "bans", robotAnswer);
		if (operator != null) put(b, "op", operator.toString());
		return b.toString();
	}

	private static void put(StringBuilder b, String k, Object v) {
		if (!b.isEmpty()) b.append('\u0001');
		b.append(k).append('=').append(String.valueOf(v).replace('\u0001', ' ').replace('\u0002', ' '));
	}

	public static Map<String, String> fields(String s) {
		Map<String, String> out = new HashMap<>();
		if (s == null || s.isEmpty()) return out;
		for (String kv : s.split("\u0001")) {
			int i = kv.indexOf('=');
			if (i > 0) out.put(kv.substring(0, i), kv.substring(i + 1));
		}
		return out;
	}

	public void load(String s) {
		Map<String, String> f = fields(s);
		txHz = intOf(f, "tx", 1500);
		rxHz = intOf(f, "rx", 1500);
		txEven = boolOf(f, "even", false);
		holdTx = boolOf(f, "hold", true);
		autoSeq = boolOf(f, "auto", true);
		call1st = boolOf(f, "c1st", true);
		monitor = boolOf(f, "mon", true);
		dxCall = f.getOrDefault("dx", "");
		dxGrid = f.getOrDefault("dxg", "");
		rpt = intOf(f, "rpt", -10);
		for (int k = 0; k < 6; k++) tx[k] = f.getOrDefault("m" + (k + 1), "");
		next = Math.clamp(intOf(f, "next", 6), 1, 6);
		txEnabled = boolOf(f, "en", false);
		tune = false;
		rcvd = intOf(f, "rcvd", Integer.MIN_VALUE);
		logged = boolOf(f, "logged", false);
		lastTx = f.getOrDefault("last", "");
		sameCount = intOf(f, "same", 0);
		qsos = intOf(f, "qsos", 0);
		robotCq = boolOf(f, "bcq", true);
		robotAnswer = boolOf(f, "bans", true);
		try {
			operator = f.containsKey("op") ? UUID.fromString(f.get("op")) : null;
		} catch (IllegalArgumentException e) {
			operator = null;
		}
	}

	private static int intOf(Map<String, String> f, String k, int d) {
		try {
			return f.containsKey(k) ? Integer.parseInt(f.get(k)) : d;
		} catch (NumberFormatException e) {
			return d;
		}
	}

	private static boolean boolOf(Map<String, String> f, String k, boolean d) {
		return f.containsKey(k) ? Boolean.parseBoolean(f.get(k)) : d;
	}

	/** Persisted log line: {@code ms\tsnr\tdt\thz\tkind\tmsg}. */
	public static String line(long periodStartMs, int snr, float dt, int hz, char kind, String msg) {
		return periodStartMs + "\t" + snr + "\t" + String.format(Locale.ROOT, "%.1f", dt)
			+ "\t" + hz + "\t" + kind + "\t" + msg;
	}
}
