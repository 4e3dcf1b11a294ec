package dev.garnofen.client;

import dev.garnofen.block.RadioBlock;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.GridPower;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.AudioBroadcast;
import dev.garnofen.radio.LogLine;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.Morse;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.registry.ModItems;
import dev.garnofen.registry.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The all-in-one radio panel: TRX faceplate + scaled waterfall + log + controls. */
public class RadioScreen extends Screen {

	private record Theme(
			int body1, int body2, int lcdBg, int lcdOn, int lcdOff, int accent, int label, int knob) {
	}

	private static Theme theme(RadioModel model) {
		return switch (model) {
			case HF_RIG -> new Theme(-12960446, -14737116, -14937083, -18905, -13884912,
					-26081, -3617582, -14013392);
			case VU_RIG -> new Theme(-13947341, -15461096, -16444126, -10823425, -16046794,
					-12601345, -4668724, -14802908);
			case HANDHELD -> new Theme(-13354950, -15066083, -6507686, -15196148, -7429294,
					-2056144, -4143930, -14276310);
			case REPEATER -> new Theme(-8749178, -11644071, -16508662, -11665542, -16045548,
					-11665542, -15065824, -12960446);
			case BEACON -> new Theme(-10854812, -13355204, -15463934, -30177, -14019066,
					-30177, -2564896, -14013392);
			case RECEIVER -> new Theme(-9745874, -12703206, -15068664, -15253, -13754352,
					-2056128, -1516344, -14017006);
			case STUDIO -> new Theme(-12828858, -14276563, -16510948, -10503937, -16113098,
					-2084822, -2564896, -14934494);
			case BROADCAST -> new Theme(-3158586, -5658720, -15071738, -46534, -14021622,
					-3135464, -14013910, -12960446);
			case CW_BOT -> new Theme(-13880256, -15394270, -16575992, -12976278, -16111086,
					-15814, -4667692, -14670290);
			case FT8_BOT -> new Theme(-14470582, -15656408, 0xFF000000, 0xFFFFFF00, -14671872,
					-39271, -3878688, -15064012);
			case FOX -> new Theme(-3647970, -7718382, -15463934, -24512, -14019066,
					-12224, -3872, -12969464);
		};
	}

	private record Btn(int x, int y, int w, int h, Supplier<String> label,
					   BooleanSupplier active, Runnable action, @Nullable Runnable right,
					   BooleanSupplier visible) {

		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	private static final int W = 404;
	private static final int H = 238;
	private static final int WF_X = 8;
	private static final int WF_Y = 72;
	private static final int WF_W = 256;
	private static final int WF_H = 46;
	private static final int COLS = 128;  // displayed at 2px per column
	private static final int ROWS = 17;
	private static final int SM_W = 126;
	private static final int SM_H = 48;
	private static final int INFO_W = 126;
	private static final int[] HEAT_STOPS = {
			-16775148, -16767366, -16096040, -14759706, -858560, -38370, 0xFFFFFFFF
	};
	private static final String[] S_LABELS = {"1", "3", "5", "7", "9", "+20", "+40", "+60"};
	private static final float[] S_POS = {
			1 / 15f, 3 / 15f, 5 / 15f, 7 / 15f, 9 / 15f, 11 / 15f, 13 / 15f, 15 / 15f
	};

	private final Payloads.RadioRef ref;
	private final RadioModel model;
	private final Theme theme;
	private RadioSettings settings;
	private String callsign;
	private boolean beacon;
	private String beaconText;

	/** One log line plus its cached wrapping and reveal state. */
	private static final class Entry {
		final LogLine line;
		final long arrived;
		final boolean animate;
		@Nullable List<FormattedCharSequence> wrapped;
		int color;
		int shown = -1;
		int minute = -1;

		Entry(LogLine line, long arrived, boolean animate) {
			this.line = line;
			this.arrived = arrived;
			this.animate = animate;
		}

		LogLine line() {
			return line;
		}

		long arrived() {
			return arrived;
		}

		boolean animate() {
			return animate;
		}
	}

	private final List<Entry> log = new ArrayList<>();
	private Payloads.@Nullable RadioStatus status;
	private final List<Btn> buttons = new ArrayList<>();
	private EditBox input;
	private @Nullable EditBox freqEntry;
	private int stepIndex;
	private int logScroll;
	private int left;
	private int top;
	private float needle;
	private float swrNeedle = 1f;
	private float poNeedle;
	private final float[][] waterfall = new float[ROWS][COLS];
	private final float[] spectrum = new float[COLS];
	private int head;
	private long lastRow;
	private final RandomSource random = RandomSource.create();
	private CwKeyer.Mode keyMode = CwKeyer.Mode.TEXT;
	private final CwKeyer keyer;
	private static final long[] HF_STEPS = {10, 100, 1000, 10000};
	private static final long[] VU_STEPS = {5000, 12500, 25000, 100000};
	/** Bot settings (FT8 and CW bots). */
	private EditBox botCallBox;
	private EditBox botNameBox;
	private EditBox botQthBox;
	private boolean botCq = true;
	private boolean botAnswer = true;
	private int beaconGap = 2;
	private String beaconSteps = "";
	private int stepSeconds = 1;
	private String botName = "ROBBY";
	private String botQth = "REDSTONE CITY";
	private @Nullable Btn plusBtn;

	// Pixel canvases, repositioned when drawn.
	private final PixelCanvas wfCanvas = new PixelCanvas("trx waterfall", WF_W, WF_H);
	private final PixelCanvas sMeterCanvas = new PixelCanvas("trx s-meter", SM_W - 2, SM_H - 2);
	private final PixelCanvas swrBar = new PixelCanvas("trx swr bar", INFO_W - 50, 5);
	private final PixelCanvas poBar = new PixelCanvas("trx po bar", INFO_W - 50, 5);

	// Wrapped log lines with their colors — rebuilt only when something changed.
	private final List<FormattedCharSequence> logLines = new ArrayList<>();
	private int[] logColors = new int[256];
	private boolean logDirty = true;
	private int logWrapW = -1;
	private long logClock = Long.MIN_VALUE;

	private boolean bcAudio;

	public RadioScreen(Payloads.OpenRadio open) {
		super(Component.translatable(open.model().key()));
		this.ref = open.ref();
		this.model = open.model();
		this.theme = theme(model);
		this.settings = open.settings();
		this.bcMode = model == RadioModel.HANDHELD && !inHamBand(model, settings.frequency());
		this.callsign = open.callsign();
		this.beacon = open.beacon();
		this.beaconText = open.beaconText();
		for (var row : waterfall)
			for (int c = 0; c < COLS; c++) row[c] = 0.04f + random.nextFloat() * 0.10f;
		for (var l : open.log()) log.add(new Entry(l, 0, false)); // backlog shows instantly
		// Beacon settings: gap, text, steps and step seconds, separated by U+0001.
		if (model == RadioModel.BEACON) {
			var parts = open.beaconText().split("\u0001", -1);
			try {
				beaconGap = Integer.parseInt(parts[0]);
				if (parts.length > 3) stepSeconds = Integer.parseInt(parts[3]);
			} catch (NumberFormatException ignored) {
			}
			beaconText = parts.length > 1 ? parts[1] : "";
			beaconSteps = parts.length > 2 ? parts[2] : "";
		}
		if (model == RadioModel.STUDIO) onStudioInfo(open.beaconText());
		if (model == RadioModel.FOX) onFoxInfo(open.beaconText());
		if (model == RadioModel.BROADCAST && open.beaconText().startsWith("\u0003")) {
			bcAudio = true;
			onStudioInfo(open.beaconText().substring(1));
		}
		if (model == RadioModel.FT8_BOT) { // "callQ|answerQ"
			var parts = open.beaconText().split("\\|");
			if (parts.length >= 2) {
				botCq = Boolean.parseBoolean(parts[0]);
				botAnswer = Boolean.parseBoolean(parts[1]);
			}
		}
		if (model == RadioModel.CW_BOT) { // "name|qth|callQ|answerQ"
			var parts = open.beaconText().split("\\|");
			if (parts.length >= 4) {
				botName = parts[0];
				botQth = parts[1];
				botCq = Boolean.parseBoolean(parts[2]);
				botAnswer = Boolean.parseBoolean(parts[3]);
			}
		}
		this.keyer = new CwKeyer(t ->
				ClientPlayNetworking.send(new Payloads.Action(ref, "cw", Morse.toCsv(t))));
		keyer.setWpm(settings.wpm());
		// start on a 100 Hz step below 30 MHz, 12.5 kHz above
		long step = settings.frequency() < 30_000_000 ? 100 : 12500;
		long[] steps = steps();
		for (int i = 0; i < steps.length; i++) if (steps[i] == step) stepIndex = i;
	}

	/** The device this screen is controlling. */
	public Payloads.RadioRef ref() {
		return ref;
	}

	/** Studio & station show the audio/playlist panel instead of the message log. */
	private boolean audioPanel() {
		return model == RadioModel.STUDIO || (model == RadioModel.BROADCAST && bcAudio);
	}

	public void onSettingsSync(RadioSettings s) {
		this.settings = s;
	}

	// ---- broadcast studio state (mirrored from the server) ----

	private boolean shuffle = true;
	private String nowPlaying = "";
	private String audioFolder = "";
	private final List<String> tracks = new ArrayList<>();
	private final List<Boolean> trackOn = new ArrayList<>();
	private int playlistScroll;
	private static final int PL_ROW = 9;
	/** Collapsed folder names (client-side view state, survives rescans). */
	private final Set<String> collapsed = new HashSet<>();

	/** One visible playlist row: a folder group header, or a track. */
	private record PlRow(String folder, int track) {
	}

	/** Track rows grouped by folder, each group preceded by a header row. */
	private List<PlRow> plRows() {
		var rows = new ArrayList<PlRow>();
		boolean folders = tracks.stream().anyMatch(t -> t.indexOf('/') >= 0);
		String current = null;
		for (int i = 0; i < tracks.size(); i++) {
			var f = AudioBroadcast.folderOf(tracks.get(i));
			if (folders && !f.equals(current)) {
				current = f;
				rows.add(new PlRow(f, -1));
			}
			if (!folders || !collapsed.contains(f)) rows.add(new PlRow(f, i));
		}
		return rows;
	}

	/** {enabled, total} tracks within a folder. */
	private int[] folderCount(String folder) {
		int on = 0, n = 0;
		for (int i = 0; i < tracks.size(); i++)
			if (AudioBroadcast.inFolder(tracks.get(i), folder)) {
				n++;
				if (trackOn.get(i)) on++;
			}
		return new int[]{on, n};
	}

	private float foxBattery = -1;
	private int foxNumber = 1;
	private boolean foxArdf;
	private boolean foxOnAir;
	private static final String[] FOX_CODES = {"MO", "MOE", "MOI", "MOS", "MOH", "MO5"};
	private boolean bcMode;

	/** Volume + button; the level bar is drawn left of it. */
	private @Nullable Btn volPlus;

	/** Held rotor-arc direction while the mouse button is down, and when. */
	private int rotorHeld;
	private long rotorHeldAt;
	private boolean rotorRunning;
	private @Nullable Btn headingBtn;
	private boolean headingEntry;

	/** Choosable microphone panel over the front panel. */
	private boolean micPicker;
	private @Nullable List<String> micDevices;
	private int micScroll;
	private static final int MIC_X = 8, MIC_Y = 72, MIC_ROW = 10;

	/** Hold-to-talk timer: quick unkey sends text, hold keys the mic. */
	private long pttDown;
	private boolean voiceOn;
	private boolean handOff;

	private void onFoxInfo(String extra) {
		var p = extra.split("\\|");
		if (p.length < 4) return;
		try {
			foxBattery = Float.parseFloat(p[0]);
			foxNumber = Integer.parseInt(p[1]);
		} catch (NumberFormatException ignored) {
		}
		foxArdf = Boolean.parseBoolean(p[2]);
		foxOnAir = Boolean.parseBoolean(p[3]);
	}

	public void onStudioInfo(String extra) {
		if (model == RadioModel.FOX) {
			onFoxInfo(extra);
			return;
		}
		String[] parts = extra.split("\u0001", -1);
		if (parts.length < 4) return;
		shuffle = parts[0].equals("1");
		nowPlaying = parts[1];
		audioFolder = parts[2];
		tracks.clear();
		trackOn.clear();
		if (!parts[3].isEmpty())
			for (var t : parts[3].split("\u0002")) {
				trackOn.add(t.charAt(0) == '+');
				tracks.add(t.substring(1));
			}
		playlistScroll = Math.clamp(playlistScroll, 0, Math.max(0, plRows().size() - playlistRows()));
	}

	private int playlistRows() {
		return 4;
	}

	private void studio(String action, String value) {
		ClientPlayNetworking.send(new Payloads.Action(ref, action, value));
	}

	private void drawPlaylist(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my) {
		Draw.inset(g, x, y, w, h, -16053234);
		String head = nowPlaying.isEmpty()
				? (beacon ? "BUFFERING / NO TRACKS" : "OFF AIR")
				: "▶ NOW PLAYING:  " + nowPlaying;
		String count = L.t(shuffle ? "garnofen.studio.count_shuffled" : "garnofen.studio.count_in_order",
				tracks.size());
		head = font.plainSubstrByWidth(head, (int) ((w - 16) / 0.75f) - font.width(count));
		Draw.smallText(g, font, head, x + 4, y + 3,
				nowPlaying.isEmpty() ? -6642771 : theme.lcdOn, 0.75f);
		Draw.smallText(g, font, count, x + w - 4 - font.width(count) * 0.75f, y + 3,
				-6642771, 0.75f);
		if (tracks.isEmpty()) {
			Draw.smallText(g, font, L.t("garnofen.studio.put_files"), x + 4, y + 14, -2564896, 0.75f);
			Draw.smallText(g, font, audioFolder, x + 4, y + 23, -11654, 0.75f);
			Draw.smallText(g, font, L.t("garnofen.studio.then_rescan"), x + 4, y + 32, -2564896, 0.75f);
			return;
		}
		int rows = playlistRows();
		var list = plRows();
		for (int i = 0; i < rows && playlistScroll + i < list.size(); i++) {
			var row = list.get(playlistScroll + i);
			int ry = y + 12 + i * PL_ROW;
			boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + PL_ROW;
			if (row.track() < 0) {
				g.fill(x + 1, ry, x + w - 1, ry + PL_ROW, hover ? -14276047 : -15197408);
				var c = folderCount(row.folder());
				String box = c[0] == c[1] ? "[✔]" : c[0] == 0 ? "[  ]" : "[–]";
				Draw.smallText(g, font, box, x + 4, ry + 1.5f,
						c[0] > 0 ? -9641862 : -9801866, 0.75f);
				Draw.smallText(g, font, collapsed.contains(row.folder()) ? "▶" : "▼",
						x + 19, ry + 1.5f, -6642771, 0.75f);
				String name = row.folder().isEmpty()
						? L.t("garnofen.studio.main_folder")
						: row.folder().replace("/", " / ");
				String label = font.plainSubstrByWidth(
						name + "   " + c[0] + "/" + c[1], (int) ((w - 30 - 56) / 0.75f));
				Draw.smallText(g, font, label, x + 30, ry + 1.5f, -11654, 0.75f);
				// folder-wide ALL / NONE
				boolean overAll = hover && mx >= x + w - 52 && mx < x + w - 30;
				boolean overNone = hover && mx >= x + w - 28 && mx < x + w - 4;
				Draw.smallText(g, font, "ALL", x + w - 50, ry + 1.5f,
						overAll ? 0xFFFFFFFF : -7696231, 0.75f);
				Draw.smallText(g, font, "NONE", x + w - 26, ry + 1.5f,
						overNone ? 0xFFFFFFFF : -7696231, 0.75f);
				continue;
			}
			int idx = row.track();
			if (hover) g.fill(x + 1, ry, x + w - 1, ry + PL_ROW, -15065822);
			boolean on = trackOn.get(idx);
			String title = AudioBroadcast.title(tracks.get(idx));
			boolean playing = beacon && title.equals(nowPlaying);
			// grouped inside a folder: indent under its header; top-level not
			int indent = (row.folder().isEmpty() && list.getFirst().track() >= 0) ? 0 : 6;
			Draw.smallText(g, font, on ? "[✔]" : "[  ]", x + 4 + indent, ry + 1.5f,
					on ? -9641862 : -9801866, 0.75f);
			Draw.smallText(g, font, String.format(Locale.ROOT, "%2d", idx + 1), x + 18 + indent, ry + 1.5f,
					-9801866, 0.75f);
			String label = font.plainSubstrByWidth(
					(playing ? "▶ " : "") + title, (int) ((w - 30 - indent - 30) / 0.75f));
			Draw.smallText(g, font, label, x + 30 + indent, ry + 1.5f,
					playing ? theme.lcdOn : on ? -2564896 : -9801866, 0.75f);
			Draw.smallText(g, font, "▲", x + w - 22, ry + 1.5f, hover ? 0xFFFFFFFF : -7696231, 0.75f);
			Draw.smallText(g, font, "▼", x + w - 12, ry + 1.5f, hover ? 0xFFFFFFFF : -7696231, 0.75f);
		}
		if (list.size() > rows) {
			int bh = Math.max(6, (h - 14) * rows / list.size());
			int by = y + 12 + (h - 14 - bh) * playlistScroll / Math.max(1, list.size() - rows);
			g.fill(x + w - 3, by, x + w - 1, by + bh, -10854296);
		}
	}

	private boolean clickPlaylist(double mx, double my) {
		int x = left + 8, y = top + 158, w = W - 16;
		int rows = playlistRows();
		var list = plRows();
		for (int i = 0; i < rows && playlistScroll + i < list.size(); i++) {
			int ry = y + 12 + i * PL_ROW;
			if (my < ry || my >= ry + PL_ROW || mx < x || mx >= x + w) continue;
			var row = list.get(playlistScroll + i);
			if (row.track() < 0) { // folder header
				var c = folderCount(row.folder());
				if (mx >= x + w - 52 && mx < x + w - 30) {
					studio("studio_folder_on", row.folder());
				} else if (mx >= x + w - 28) {
					studio("studio_folder_off", row.folder());
				} else if (mx < x + 18) {
					studio(c[0] == c[1] ? "studio_folder_off" : "studio_folder_on", row.folder());
				} else if (!collapsed.remove(row.folder())) {
					collapsed.add(row.folder());
				}
				playlistScroll = Math.clamp(
						playlistScroll, 0, Math.max(0, plRows().size() - rows));
				click();
				return true;
			}
			var file = tracks.get(row.track());
			if (mx >= x + w - 24 && mx < x + w - 14) studio("studio_up", file);
			else if (mx >= x + w - 14) studio("studio_down", file);
			else studio("studio_toggle", file);
			click();
			return true;
		}
		return false;
	}

	private boolean htBroadcast() {
		return model == RadioModel.HANDHELD && bcMode;
	}

	private static boolean inHamBand(RadioModel model, long hz) {
		var b = dev.garnofen.radio.Band.of(hz);
		return b != null && model.bands.contains(b);
	}

	private static dev.garnofen.radio.Mode autoMode(long hz) {
		var bb = dev.garnofen.radio.BroadcastBand.of(hz);
		if (bb == dev.garnofen.radio.BroadcastBand.FM) return dev.garnofen.radio.Mode.WFM;
		return hz < 30_000_000 ? dev.garnofen.radio.Mode.AM : dev.garnofen.radio.Mode.FM;
	}

	/** Retune with the handheld's automatic mode + offset switching. */
	private RadioSettings retune(long hz) {
		var s = settings.withFrequency(hz);
		if (model != RadioModel.HANDHELD) return s;
		var before = autoMode(settings.frequency());
		var after = autoMode(hz);
		if (before == after && model.modes.contains(settings.mode())) return s;
		return s.withMode(after).withShift(after == dev.garnofen.radio.Mode.FM ? s.shift() : 0);
	}

	private long step() {
		long[] st = steps();
		return st[Math.floorMod(stepIndex, st.length)];
	}

	/** Steps for the tuning knob, cycled by the STEP button. */
	private long[] steps() {
		if (model == RadioModel.STUDIO) return new long[]{100_000, 1_000_000};
		if (htBroadcast() && dev.garnofen.radio.BroadcastBand.of(settings.frequency()) == null)
			return new long[]{5_000, 9_000, 100_000, 1_000_000};
		if (model == RadioModel.BROADCAST || ((model == RadioModel.RECEIVER || htBroadcast())
				&& dev.garnofen.radio.BroadcastBand.of(settings.frequency()) != null)) {
			var bb = dev.garnofen.radio.BroadcastBand.of(settings.frequency());
			long r = bb == null ? 9_000 : bb.raster;
			return new long[]{r, r * 10}; // broadcast spacing, + / - stay on the raster
		}
		if (settings.frequency() < 1_700_000) return new long[]{10, 100, 1_000, 9_000};
		return settings.frequency() < 60_000_000 && (model == RadioModel.HF_RIG || model == RadioModel.CW_BOT)
				? HF_STEPS : VU_STEPS;
	}

	@Override
	protected void init() {
		left = (width - W) / 2;
		top = (height - H) / 2;
		buttons.clear();
		logWrapW = -1; // force the log to rewrap
		input = new EditBox(font, left + 10, top + H - 19, W - (micButton() ? 104 : 70), 12,
				Component.translatable("garnofen.radio.message"));
		input.setMaxLength(model == RadioModel.BEACON ? 250 : settings.mode().maxLength());
		input.setBordered(false);
		input.setTextColor(0xFFE8E8E8);
		input.setHint(model == RadioModel.FOX
				? net.minecraft.network.chat.Component.empty()
				: Component.translatable(
				model == RadioModel.STUDIO ? "garnofen.hint.studio"
						: model == RadioModel.REPEATER ? "garnofen.hint.repeater"
						: model == RadioModel.BEACON ? "garnofen.hint.beacon"
						: "garnofen.hint.message"));
		addRenderableWidget(input);
		if (model == RadioModel.BEACON && input.getValue().isEmpty()) input.setValue(beaconText);
		if (model == RadioModel.RECEIVER || model == RadioModel.FOX) input.setVisible(false);
		else if (model != RadioModel.REPEATER) setInitialFocus(input);

		// ---- mode row ----
		int bx = left + 8, by = top + 124, bw = 31;
		for (var m : dev.garnofen.radio.Mode.values()) {
			if (!model.modes.contains(m)) continue;
			buttons.add(new Btn(bx, by, bw, 13, () -> m.label,
					() -> settings.mode() == m, () -> setMode(m), null, () -> true));
			bx += bw + 2;
		}
		// band / step / power
		bx += 4;
		buttons.add(new Btn(bx, by, 22, 13, () -> "B◀", () -> false, () -> band(-1), null, () -> true));
		buttons.add(new Btn(bx + 24, by, 22, 13, () -> "B▶", () -> false, () -> band(1), null, () -> true));
		bx += 50;
		buttons.add(new Btn(bx, by, 40, 13, () -> "STEP", () -> false, this::cycleStep, null, () -> true));
		bx += 42;
		buttons.add(new Btn(bx, by, 16, 13, () -> "-", () -> false, () -> power(-1), null,
				() -> model != RadioModel.RECEIVER));
		plusBtn = new Btn(bx + 18, by, 16, 13, () -> "+", () -> false, () -> power(1), null,
				() -> model != RadioModel.RECEIVER);
		buttons.add(plusBtn);

		// ---- contextual row: shift / tone / squelch (only meaningful for FM/repeater) ----
		int ry = top + 140, rx = left + 8;
		buttons.add(new Btn(rx, ry, 44, 13,
				() -> switch (settings.shift()) {
					case -1 -> "SHIFT -";
					case 1 -> "SHIFT +";
					default -> "SIMPLEX";
				},
				() -> settings.shift() != 0,
				() -> update(settings.withShift(settings.shift() == 0 ? -1
						: settings.shift() == -1 ? 1 : 0)), null,
				() -> settings.mode() == dev.garnofen.radio.Mode.FM
						&& model != RadioModel.RECEIVER && model != RadioModel.FOX));
		buttons.add(new Btn(rx + 46, ry, 50, 13,
				() -> settings.tone() < 0 ? "TONE OFF"
						: String.format(Locale.ROOT, "T %.1f", settings.toneHz()),
				() -> settings.tone() >= 0,
				() -> update(settings.withTone(settings.tone() + 1 >= RadioSettings.CTCSS.length
						? -1 : settings.tone() + 1)),
				() -> update(settings.withTone(settings.tone() <= -1 ? RadioSettings.CTCSS.length - 1
						: settings.tone() - 1)),
				() -> settings.mode() == dev.garnofen.radio.Mode.FM
						&& model != RadioModel.RECEIVER && model != RadioModel.FOX));
		buttons.add(new Btn(rx + 98, ry, 40, 13,
				() -> settings.squelch() == 0 ? "SQL OFF" : "SQL S" + settings.squelch(),
				() -> settings.squelch() > 0,
				() -> update(settings.withSquelch((settings.squelch() + 1) % 10)),
				() -> update(settings.withSquelch((settings.squelch() + 9) % 10)),
				() -> settings.mode() == dev.garnofen.radio.Mode.FM && model != RadioModel.FOX));
		buttons.add(new Btn(rx, ry, 52, 13, () -> "KEY " + keyMode.name(),
				() -> keyMode != CwKeyer.Mode.TEXT,
				() -> {
					keyMode = CwKeyer.Mode.values()[(keyMode.ordinal() + 1)
							% CwKeyer.Mode.values().length];
					keyer.release();
					input.setVisible(keyMode == CwKeyer.Mode.TEXT);
					input.setFocused(keyMode == CwKeyer.Mode.TEXT);
					if (keyMode != CwKeyer.Mode.TEXT) setFocused(null);
				}, null, () -> settings.mode() == dev.garnofen.radio.Mode.CW
				&& model != RadioModel.REPEATER));
		buttons.add(new Btn(rx + 54, ry, 14, 13, () -> "-", () -> false, () -> wpm(-1), null,
				() -> settings.mode() == dev.garnofen.radio.Mode.CW));
		buttons.add(new Btn(rx + 96, ry, 14, 13, () -> "+", () -> false, () -> wpm(1), null,
				() -> settings.mode() == dev.garnofen.radio.Mode.CW));
		buttons.add(new Btn(rx + 112, ry, 40, 13, () -> settings.decoder() ? "DEC ON" : "DEC OFF",
				() -> settings.decoder(),
				() -> update(settings.withDecoder(!settings.decoder())), null,
				() -> settings.mode() == dev.garnofen.radio.Mode.CW));
		// ---- one click to the companion app ----
		if (model == RadioModel.HF_RIG || model == RadioModel.VU_RIG || model == RadioModel.FT8_BOT)
			buttons.add(new Btn(rx, ry, 52, 13, () -> "WSJT-X", () -> false, this::openWsjt, null,
					() -> settings.mode() == dev.garnofen.radio.Mode.DIGI));
		if (model == RadioModel.FT8_BOT) {
			botCallBox = botBox(rx + 156, ry, 50, "CALL",
					callsign.equals("NO CALL") ? "" : callsign);
			buttons.add(new Btn(rx + 210, ry, 40, 13, () -> "AUTO CQ",
					() -> botCq, () -> {
						botCq = !botCq;
						ClientPlayNetworking.send(new Payloads.Action(ref, "bot_cq",
								botCq ? "on" : "off"));
					}, null, () -> true));
			buttons.add(new Btn(rx + 252, ry, 40, 13, () -> "ANS CQ",
					() -> botAnswer, () -> {
						botAnswer = !botAnswer;
						ClientPlayNetworking.send(new Payloads.Action(ref, "bot_answer",
								botAnswer ? "on" : "off"));
					}, null, () -> true));
		}
		if (model == RadioModel.CW_BOT) {
			// callsign + name + qth fit in one line
			botCallBox = botBox(rx + 156, ry, 46, "CALL",
					callsign.equals("NO CALL") ? "" : callsign);
			botNameBox = botBox(rx + 206, ry, 40, "NAME", botName);
			botQthBox = botBox(rx + 250, ry, 62, "QTH", botQth);
			buttons.add(new Btn(rx + 316, ry, 34, 13, () -> "AUTO CQ",
					() -> botCq, () -> {
						botCq = !botCq;
						ClientPlayNetworking.send(new Payloads.Action(ref, "bot_cq",
								botCq ? "on" : "off"));
					}, null, () -> true));
			buttons.add(new Btn(rx + 352, ry, 36, 13, () -> "ANS CQ",
					() -> botAnswer, () -> {
						botAnswer = !botAnswer;
						ClientPlayNetworking.send(new Payloads.Action(ref, "bot_answer",
								botAnswer ? "on" : "off"));
					}, null, () -> true));
		}
		if (model == RadioModel.HF_RIG || model == RadioModel.VU_RIG) {
			buttons.add(new Btn(rx + 156, ry, 30, 13, () -> "BCN",
					() -> beacon, () -> {
				beacon = !beacon;
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon", beacon ? "on" : "off"));
			}, null, () -> true));
			buttons.add(new Btn(rx + 188, ry, 54, 13, () -> "SET BCN TX", () -> false, () -> {
				beaconText = input.getValue();
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon_text", beaconText));
				input.setValue("");
			}, null, () -> true));
		}
		if (model == RadioModel.BEACON) {
			int bx2 = rx + 156;
			buttons.add(new Btn(bx2, ry, 46, 13, () -> beacon ? "ON AIR" : "OFF AIR",
					() -> beacon, () -> {
				beacon = !beacon;
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon", beacon ? "on" : "off"));
			}, null, () -> true));
			buttons.add(new Btn(bx2 + 48, ry, 62, 13, () -> "SET MESSAGE", () -> false, () -> {
				beaconText = input.getValue();
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon_text", beaconText));
				input.setValue("");
			}, null, () -> true));
			buttons.add(new Btn(bx2 + 112, ry, 50, 13
					, () -> "PAUSE " + beaconGap + "s",
					() -> false, () -> {
				int[] steps = {1, 2, 3, 5, 10, 20, 30};
				int i = 0;
				while (i < steps.length - 1 && steps[i] <= beaconGap) i++;
				beaconGap = beaconGap >= 30 ? 1 : steps[i];
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon_gap", String.valueOf(beaconGap)));
			}, null, () -> true));
			buttons.add(new Btn(bx2 + 164, ry, 36, 13
					, () -> "STEPS",
					() -> !beaconSteps.isEmpty(), () -> {
				// Type a list of frequencies for the beacon to step through; "off" clears.
				String v = input.getValue().strip();
				if (v.equalsIgnoreCase("off")) v = "";
				else if (v.isEmpty() || !v.matches("[0-9.,;\\sWw]*")
						|| v.equals(beaconText.strip())) {
					// Empty or clearly text: show what's set instead of clearing.
					input.setValue(beaconSteps);
					return;
				}
				beaconSteps = v.replaceAll("[^0-9.]+", ", ").replaceAll("^, |, $", "");
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon_steps", v));
				input.setValue("");
			}, null, () -> true));
			buttons.add(new Btn(bx2 + 202, ry, 26, 13, () -> stepSeconds + "s",
					() -> false, () -> {
				int[] secs = {1, 2, 3, 5, 10};
				int i = 0;
				while (i < secs.length - 1 && secs[i] <= stepSeconds) i++;
				stepSeconds = stepSeconds >= 10 ? 1 : secs[i];
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon_step_secs",
						String.valueOf(stepSeconds)));
			}, null, () -> true));
		}
		if (model == RadioModel.BROADCAST) {
			buttons.add(new Btn(rx, ry, 46, 13, () -> beacon ? "ON AIR" : "OFF AIR",
					() -> beacon, () -> {
				beacon = !beacon;
				ClientPlayNetworking.send(new Payloads.Action(ref, "beacon", beacon ? "on" : "off"));
			}, null, () -> true));
			// In audio mode the text program is unused: its buttons hide.
			buttons.add(new Btn(rx + 48, ry, 70, 13, () -> "ADD TO PROGRAM", () -> false, () -> {
				ClientPlayNetworking.send(new Payloads.Action(ref, "prog_add", input.getValue()));
				input.setValue("");
			}, null, () -> !bcAudio));
			buttons.add(new Btn(rx + 120, ry, 62, 13, () -> "CLEAR PROGRAM", () -> false,
					() -> ClientPlayNetworking.send(new Payloads.Action(ref, "prog_clear", "")),
					null, () -> !bcAudio));
			// Audio mode: playlist controls take their place.
			buttons.add(new Btn(rx + 48, ry, 50, 13, () -> shuffle ? "SHUFFLE" : "IN ORDER",
					() -> shuffle, () -> {
				shuffle = !shuffle;
				studio("studio_shuffle", shuffle ? "on" : "off");
			}, null, () -> bcAudio));
			buttons.add(new Btn(rx + 100, ry, 40, 13, () -> "SKIP ▶▶", () -> false,
					() -> studio("studio_skip", ""), null, () -> bcAudio && beacon));
			buttons.add(new Btn(rx + 142, ry, 40, 13, () -> "RESCAN", () -> false,
					() -> studio("studio_rescan", ""), null, () -> bcAudio));
			// text / audio program toggle
			buttons.add(new Btn(rx + 264, ry, 44, 13, () -> bcAudio ? "AUDIO" : "TEXT",
					() -> bcAudio, () -> {
				bcAudio = !bcAudio;
				studio("bc_audio", bcAudio ? "on" : "off");
			}, null, () -> true));
			buttons.add(new Btn(rx + 184, ry, 78, 13, () -> "SET STATION NAME", () -> false, () -> {
				ClientPlayNetworking.send(new Payloads.Action(ref, "station_name", input.getValue()));
				input.setValue("");
			}, null, () -> true));
		}
		if (model == RadioModel.STUDIO) {
			buttons.add(new Btn(rx, ry, 46, 13, () -> beacon ? "ON AIR" : "OFF AIR",
					() -> beacon, () -> {
				beacon = !beacon;
				studio("beacon", beacon ? "on" : "off");
			}, null, () -> true));
			buttons.add(new Btn(rx + 48, ry, 50, 13, () -> shuffle ? "SHUFFLE" : "IN ORDER",
					() -> shuffle, () -> {
				shuffle = !shuffle;
				studio("studio_shuffle", shuffle ? "on" : "off");
			}, null, () -> true));
			buttons.add(new Btn(rx + 100, ry, 40, 13, () -> "SKIP ▶▶", () -> false,
					() -> studio("studio_skip", ""), null, () -> beacon));
			buttons.add(new Btn(rx + 142, ry, 40, 13, () -> "RESCAN", () -> false,
					() -> studio("studio_rescan", ""), null, () -> true));
			buttons.add(new Btn(rx + 184, ry, 46, 13, () -> "SET NAME", () -> false, () -> {
				studio("station_name", input.getValue());
				callsign = input.getValue().isBlank() ? callsign : input.getValue().strip();
				input.setValue("");
			}, null, () -> true));
		}
		if (model == RadioModel.RECEIVER) {
			// seek and scan
			buttons.add(new Btn(rx + 142, ry, 40, 13, () -> "SEEK ◀", () -> false,
					() -> studio("seek_down", ""), null, () -> true));
			buttons.add(new Btn(rx + 184, ry, 40, 13, () -> "SEEK ▶", () -> false,
					() -> studio("seek_up", ""), null, () -> true));
			buttons.add(new Btn(rx + 226, ry, 40, 13, () -> beacon ? "SCANNING" : "SCAN",
					() -> beacon, () -> {
				beacon = !beacon;
				studio("beacon", beacon ? "on" : "off");
			}, null, () -> true));
		}
		if (model == RadioModel.FOX) {
			buttons.add(new Btn(rx + 156, ry, 50, 13,
					() -> "FOX " + FOX_CODES[Math.clamp(foxNumber, 0, 5)],
					() -> true,
					() -> {
						foxNumber = (foxNumber + 1) % 6;
						studio("fox_number", String.valueOf(foxNumber));
					},
					() -> {
						foxNumber = (foxNumber + 5) % 6;
						studio("fox_number", String.valueOf(foxNumber));
					},
					() -> true));
			buttons.add(new Btn(rx + 208, ry, 56, 13,
					() -> foxArdf ? "1 MIN OF 5" : "CONTINUOUS",
					() -> foxArdf, () -> {
				foxArdf = !foxArdf;
				studio("fox_cycle", foxArdf ? "ardf" : "cont");
			}, null, () -> true));
			buttons.add(new Btn(rx + 266, ry, 14, 13, () -> "-", () -> false,
					() -> update(settings.withWpm(settings.wpm() - 1)), null, () -> true));
			buttons.add(new Btn(rx + 318, ry, 14, 13, () -> "+", () -> false,
					() -> update(settings.withWpm(settings.wpm() + 1)), null, () -> true));
		}
		if (model == RadioModel.HANDHELD) {
			// HUD s-meter toggle, broadcast toggle, and seek buttons for broadcast mode.
			buttons.add(new Btn(rx + 156, ry, 40, 13, () -> "S-HUD",
					HudMeter::enabled, HudMeter::toggle, null, () -> true));
			buttons.add(new Btn(rx + 198, ry, 30, 13, () -> "BC", () -> bcMode,
					this::toggleBroadcast, null, () -> true));
			buttons.add(new Btn(rx + 230, ry, 40, 13, () -> "SEEK ◀", () -> false,
					() -> studio("seek_down", ""), null, this::htBroadcast));
			buttons.add(new Btn(rx + 272, ry, 40, 13, () -> "SEEK ▶", () -> false,
					() -> studio("seek_up", ""), null, this::htBroadcast));
			buttons.add(new Btn(rx + 318, ry, 32, 13, () -> "BRG", () -> false,
					() -> studio("bearing", ""), null, () -> true));
			buttons.add(new Btn(rx + 352, ry, 32, 13, () -> "MAP", () -> false,
					() -> minecraft.gui.setScreen(new BearingMapScreen()), null, () -> true));
		}

		// ---- faceplate corner buttons ----
		int hx = left + 214;
		buttons.add(new Btn(hx, top + 2, 30, 11, () -> settings.on() ? "PWR ON" : "PWR OFF",
				() -> settings.on(), () -> update(settings.withOn(!settings.on())), null, () -> true));
		if (model.hasAttenuator()) {
			buttons.add(new Btn(hx - 36, top + 2, 32, 11,
					() -> settings.att() == 0 ? "ATT OFF" : "ATT " + settings.att(),
					() -> settings.att() > 0,
					() -> update(settings.withAtt(settings.att() >= 30 ? 0 : settings.att() + 10)),
					() -> update(settings.withAtt(settings.att() <= 0 ? 30 : settings.att() - 10)),
					() -> true));
		}
		// volume: −, readout drawn between, + on the right edge
		if (hasSpeaker()) {
			buttons.add(new Btn(hx + 34, top + 2, 11, 11, () -> "-", () -> false,
					() -> volume(-1), () -> update(settings.withVolume(0)), () -> true));
			volPlus = new Btn(hx + 93, top + 2, 11, 11, () -> "+", () -> false,
					() -> volume(1), () -> update(settings.withVolume(10)), () -> true);
			buttons.add(volPlus);
		}
		// Rotator control: a tap turns ten degrees, a hold turns until release;
		// the label opens the heading entry, right-click stops. Shown only with a rotor.
		if (model == RadioModel.HF_RIG || model == RadioModel.VU_RIG
				|| model == RadioModel.RECEIVER) {
			int ox = rx + (model == RadioModel.RECEIVER ? 270 : 246);
			var hasRotor = (BooleanSupplier) () -> status != null && status.rotorAz() >= 0;
			buttons.add(new Btn(ox, ry, 16, 13, () -> "◀", () -> rotorHeld < 0,
					() -> rotorPress(-1), () -> rotor("-45"), hasRotor));
			var heading = new Btn(ox + 18, ry, 52, 13, this::rotorLabel,
					() -> status != null && status.rotorTarget() >= 0,
					this::openHeadingEntry, () -> rotor("stop"), hasRotor);
			buttons.add(heading);
			headingBtn = heading;
			buttons.add(new Btn(ox + 72, ry, 16, 13, () -> "▶", () -> rotorHeld > 0,
					() -> rotorPress(1), () -> rotor("+45"), hasRotor));
		}
		if (micButton()) {
			buttons.add(new Btn(left + W - 90, top + H - 21, 32, 15, () -> "MIC",
					() -> micPicker, this::toggleMicPicker, null, () -> true));
		}
		// PTT: hold to talk, click to send the typed text
		if (model != RadioModel.REPEATER && model != RadioModel.STUDIO
				&& model != RadioModel.RECEIVER && model != RadioModel.FOX) {
			buttons.add(new Btn(left + W - 56, top + H - 21, 48, 15,
					() -> voiceOn ? "VOICE" : "PTT",
					() -> voiceOn || (status != null && status.txRemaining() > 0),
					() -> pttDown = net.minecraft.util.Util.getMillis(), null, () -> true));
		}
	}

	/** Rigs with a speaker get a volume control. */
	private boolean hasSpeaker() {
		return model == RadioModel.HF_RIG || model == RadioModel.VU_RIG
				|| model == RadioModel.HANDHELD || model == RadioModel.RECEIVER
				|| model == RadioModel.CW_BOT;
	}

	private void volume(int step) {
		update(settings.withVolume(settings.volume() + step));
	}

	/** Models without a microphone input get no MIC button. */
	private boolean micButton() {
		return model != RadioModel.REPEATER && model != RadioModel.STUDIO
				&& model != RadioModel.RECEIVER && model != RadioModel.BEACON
				&& model != RadioModel.FOX;
	}

	/** Rotator arc label: current azimuth, plus the target while turning. */
	private String rotorLabel() {
		if (headingEntry || status == null) return "";
		int az = Math.round(status.rotorAz()) % 360;
		return status.rotorTarget() >= 0
				? String.format(Locale.ROOT, "%03d→%03d°", az,
				Math.round(status.rotorTarget()) % 360)
				: String.format(Locale.ROOT, "ROT %03d°", az);
	}

	private void rotor(String value) {
		ClientPlayNetworking.send(new Payloads.Action(ref, "rotor", value));
	}

	/** Quick press = ten degrees; hold past a short delay = rotate until release. */
	private void rotorPress(int dir) {
		rotorHeld = dir;
		rotorHeldAt = net.minecraft.util.Util.getMillis();
		rotorRunning = false;
	}

	private void serviceRotor() {
		if (rotorHeld == 0 || rotorRunning) return;
		if (net.minecraft.util.Util.getMillis() - rotorHeldAt > 300) {
			rotorRunning = true;
			rotor(rotorHeld < 0 ? "0" : "359");
		}
	}

	/** Release: a short tap steps ten degrees, a hold stops the running turn. */
	private void rotorRelease() {
		if (rotorHeld == 0) return;
		rotor(rotorRunning ? "stop" : rotorHeld < 0 ? "-10" : "+10");
		rotorHeld = 0;
		rotorRunning = false;
	}

	private void toggleMicPicker() {
		micPicker = !micPicker;
		if (micPicker) {
			micDevices = null;
			micScroll = 0;
			java.util.concurrent.CompletableFuture.supplyAsync(dev.garnofen.client.voice.Microphones::list)
					.thenAccept(l -> net.minecraft.client.Minecraft.getInstance().execute(() -> micDevices = l));
			dev.garnofen.client.voice.Microphones.startTest();
		} else {
			dev.garnofen.client.voice.Microphones.stopTest();
		}
	}

	/** Entries of the mic picker: the default row first, then the devices. */
	private List<String> micEntries() {
		var out = new ArrayList<String>();
		out.add("");
		if (micDevices != null) out.addAll(micDevices);
		// keep the saved choice visible even when it is gone right now
		if (!ClientConfig.micDevice.isEmpty() && !out.contains(ClientConfig.micDevice))
			out.add(ClientConfig.micDevice);
		return out;
	}

	private int micRows() {
		return 11;
	}

	private void drawMicPicker(GuiGraphicsExtractor g, int mx, int my) {
		int px = left + MIC_X, py = top + MIC_Y, pw = W - 16, ph = H - 96;
		g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF000000);
		Draw.panel(g, px, py, pw, ph, theme.body1, theme.body2);
		g.text(font, "MICROPHONE", px + 6, py + 5, theme.label, false);
		Draw.smallText(g, font, L.t("garnofen.mic.help"), px + 80, py + 6, -6642771, 0.75f);
		// level meter, or the error when no input opens
		int bx = px + 40, by = py + 18, bw = pw - 48;
		Draw.smallText(g, font, "LEVEL", px + 6, by, theme.label, 0.75f);
		Draw.inset(g, bx, by - 1, bw, 7, -16053234);
		String err = dev.garnofen.client.voice.Microphones.testError();
		if (!err.isEmpty()) {
			String msg = err.startsWith("No line matching") ? L.t("garnofen.mic.none") : err;
			msg = font.plainSubstrByWidth("NO INPUT: " + msg, (int) ((bw - 6) / 0.75f));
			Draw.smallText(g, font, msg, bx + 3, by, -40864, 0.75f);
		} else {
			float level = dev.garnofen.client.voice.Microphones.testLevel();
			int lw = Math.round((bw - 2) * Math.min(1f, level));
			int color = level > 0.95f ? -49088 : level > 0.6f ? -18905 : -12529568;
			if (lw > 0) g.fill(bx + 1, by, bx + 1 + lw, by + 5, color);
		}
		var entries = micEntries();
		micScroll = Math.clamp(micScroll, 0, Math.max(0, entries.size() - micRows()));
		int y = py + 30;
		for (int i = micScroll; i < entries.size() && i < micScroll + micRows(); i++) {
			String name = entries.get(i);
			boolean selected = name.equals(ClientConfig.micDevice);
			boolean missing = !name.isEmpty() && micDevices != null && !micDevices.contains(name);
			if (mx >= px + 4 && mx < px + pw - 4 && my >= y && my < y + MIC_ROW)
				g.fill(px + 4, y, px + pw - 4, y + MIC_ROW, 0x30FFFFFF);
			String text = (name.isEmpty() ? L.t("garnofen.mic.default") : name)
					+ (missing ? "  " + L.t("garnofen.mic.missing") : "");
			text = font.plainSubstrByWidth(text, pw - 24);
			g.text(font, (selected ? "● " : "  ") + text, px + 8, y + 1,
					selected ? theme.accent : missing ? -6642771 : -2564896, false);
			y += MIC_ROW;
		}
		if (micDevices == null)
			Draw.smallText(g, font, L.t("garnofen.mic.searching"), px + 8, y + 2, -6642771, 0.75f);
	}

	private boolean clickMicPicker(double mx, double my) {
		int px = left + MIC_X, py = top + MIC_Y, pw = W - 16, ph = H - 96;
		if (mx < px || mx >= px + pw || my < py || my >= py + ph) return false;
		int row = (int) Math.floor((my - (py + 30)) / MIC_ROW);
		var entries = micEntries();
		if (row >= 0 && row < micRows() && micScroll + row < entries.size()) {
			click();
			dev.garnofen.client.ClientConfig.micDevice = entries.get(micScroll + row);
			dev.garnofen.client.ClientConfig.save();
			dev.garnofen.client.voice.Microphones.startTest();
		}
		return true; // the panel swallows clicks either way
	}

	private EditBox botBox(int x, int y, int w, String hint, String value) {
		var box = new EditBox(font, x + 2, y + 3, w - 4, 10, Component.literal(hint));
		box.setBordered(false);
		box.setMaxLength(24);
		box.setValue(value);
		box.setHint(Component.literal(hint));
		box.setTextColor(theme.lcdOn);
		addRenderableWidget(box);
		return box;
	}

	private void wpm(int dir) {
		update(settings.withWpm(settings.wpm() + dir));
		keyer.setWpm(settings.wpm());
	}

	private void click() {
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(ModSounds.CLICK, 1.0f, 0.4f));
	}

	private void update(RadioSettings s) {
		settings = s.clamp(model);
		input.setMaxLength(model == RadioModel.BEACON ? 250 : settings.mode().maxLength());
		ClientPlayNetworking.send(new Payloads.UpdateSettings(ref, settings));
	}

	private void setMode(dev.garnofen.radio.Mode m) {
		update(settings.withMode(m));
	}

	/** Retune to the next/previous broadcast band with its default mode. */
	private void broadcastBand(int dir) {
		if (!model.generalCoverage) return;
		var all = dev.garnofen.radio.BroadcastBand.values();
		var cur = dev.garnofen.radio.BroadcastBand.of(settings.frequency());
		int idx;
		if (cur == null) {
			// off-band frequency: jump to the nearest band on the wanted side
			idx = 0;
			for (int i = 0; i < all.length; i++)
				if (all[i].low > settings.frequency()) {
					idx = dir > 0 ? i : Math.max(0, i - 1);
					break;
				}
		} else idx = Math.floorMod(cur.ordinal() + dir, all.length);
		var b = all[idx];
		var mode = model.modes.contains(b.mode) ? b.mode : settings.mode();
		if (model == RadioModel.HANDHELD) mode = autoMode(b.defaultFrequency);
		update(settings.withFrequency(b.defaultFrequency).withMode(mode).withShift(0));
	}

	/** Toggle the handheld between its amateur bands and the broadcast bands. */
	private void toggleBroadcast() {
		bcMode = !bcMode;
		stepIndex = 0;
		if (bcMode) {
			if (dev.garnofen.radio.BroadcastBand.of(settings.frequency()) == null) {
				long f = dev.garnofen.radio.BroadcastBand.FM.defaultFrequency;
				update(settings.withFrequency(f).withMode(autoMode(f)).withShift(0));
			}
		} else if (!inHamBand(model, settings.frequency())) {
			var b = dev.garnofen.radio.Band.B2;
			update(settings.withFrequency(b.defaultFrequency).withMode(b.defaultMode));
		}
	}

	private void band(int dir) {
		if (model == RadioModel.STUDIO) return;
		if (model == RadioModel.BROADCAST || model == RadioModel.RECEIVER || htBroadcast()) {
			broadcastBand(dir);
			return;
		}
		var bands = new java.util.ArrayList<>(dev.garnofen.radio.Band.byFrequency());
		bands.removeIf(b -> !model.bands.contains(b));
		var current = dev.garnofen.radio.Band.of(settings.frequency());
		int idx = current == null ? -1 : bands.indexOf(current);
		// Off-band frequency: jump to the nearest usable band on the wanted side.
		int next;
		if (idx < 0) {
			next = 0;
			for (int i = 0; i < bands.size(); i++)
				if (bands.get(i).low > settings.frequency()) {
					next = dir > 0 ? i : Math.max(0, i - 1);
					break;
				}
		} else next = Math.floorMod(idx + dir, bands.size());
		var b = bands.get(next);
		// Keep the current mode when the band allows it; FM and sideband take the
		// band's default mode.
		var mode = b.defaultMode;
		if (model == RadioModel.HANDHELD) {
			// the handheld switches band + mode
			update(settings.withFrequency(b.defaultFrequency)
					.withMode(autoMode(b.defaultFrequency)).withShift(0));
			return;
		}
		if (settings.mode() != dev.garnofen.radio.Mode.FM
				&& !settings.mode().isSideband() && model.modes.contains(settings.mode())
				&& b.allowsMode(settings.mode()))
			mode = settings.mode();
		if (!model.modes.contains(mode)) mode = model.modes.iterator().next();
		update(settings.withFrequency(b.defaultFrequency).withMode(mode).withShift(0));
	}

	private void cycleStep() {
		stepIndex = (stepIndex + 1) % steps().length;
	}

	private void power(int dir) {
		if (model == RadioModel.RECEIVER) return; // receive-only
		if (model == RadioModel.STUDIO) {
			int[] steps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
			int i = 0;
			while (i < steps.length - 1 && steps[i] < settings.power()) i++;
			i += dir > 0 && steps[i] <= settings.power() ? 1 : dir < 0 ? -1 : 0;
			update(settings.withPower(steps[Math.clamp(i, 0, steps.length - 1)]));
			return;
		}
		if (model == RadioModel.BEACON) {
			// 1 W steps low, 5 W above 10 W
			update(settings.withPower(settings.power()
					+ dir * (settings.power() + (dir > 0 ? 0 : -1) >= 10 ? 5 : 1)));
			return;
		}
		// broadcast: 10 kW steps under 100 kW and down from it, 50 kW above
		int step = model == RadioModel.BROADCAST
				? settings.power() < 100_000 || (settings.power() == 100_000 && dir <= 0)
				? 10_000 : 50_000
				: model.maxPower <= 10 ? 1 : 5;
		if (model == RadioModel.BROADCAST && dir < 0 && settings.power() <= 10_000) step = 1_000;
		if (model == RadioModel.BROADCAST && dir > 0 && settings.power() < 10_000) step = 1_000;
		update(settings.withPower(settings.power() + dir * step));
	}

	private void tune(long delta) {
		long f = settings.frequency() + delta;
		if (model == RadioModel.STUDIO) {
			// houses tune the FM broadcast band
			update(settings.withFrequency(Math.clamp(f, 87_500_000L, 108_000_000L)));
			return;
		}
		if (model.canReceive(f)) {
			update(retune(f));
		} else {
			// A step off the end of the model's ranges jumps to the next
			// usable receive range when one is close enough.
			for (var b : model.bands)
				if (delta > 0 && b.low > settings.frequency()
						&& b.low <= f + 500_000_000L) {
					f = b.low;
					break;
				}
			if (!model.canReceive(f)) return;
			update(retune(f));
		}
	}

	/** Voice PTT works only in phone modes. */
	private boolean phoneMode() {
		var m = settings.mode();
		return model != RadioModel.REPEATER && model != RadioModel.BEACON
				&& (m == dev.garnofen.radio.Mode.FM || m == dev.garnofen.radio.Mode.AM
				|| m.isSideband());
	}

	/** Called every frame: a 300 ms hold keys the microphone. */
	private void servicePtt() {
		if (pttDown == 0 || voiceOn) return;
		if (net.minecraft.util.Util.getMillis() - pttDown > 300 && phoneMode() && settings.on()) {
			voiceOn = true;
			micPicker = false;
			dev.garnofen.client.voice.VoiceClient.start(ref);
		}
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
		if (rotorHeld != 0) {
			rotorRelease();
			return true;
		}
		if (pttDown != 0) {
			pttDown = 0;
			if (voiceOn) {
				voiceOn = false;
				dev.garnofen.client.voice.VoiceClient.stop();
			} else send(); // quick click sends the typed message as text
			return true;
		}
		return super.mouseReleased(event);
	}

	private void send() {
		String text = input.getValue().strip();
		if (text.isEmpty() || model == RadioModel.REPEATER || model == RadioModel.STUDIO) return;
		ClientPlayNetworking.send(new Payloads.Action(ref, "send", text));
		input.setValue("");
	}

	public void onStatus(Payloads.RadioStatus s) {
		this.status = s;
	}

	public void onLog(LogLine line) {
		log.add(new Entry(line, net.minecraft.util.Util.getMillis(),
				line.kind() == 0));
		while (log.size() > 120) log.removeFirst();
		logScroll = 0;
		logDirty = true;
	}

	/** Hand over to the WSJT-X companion; the close action is then not sent. */
	private void openWsjt() {
		handOff = true;
		ClientPlayNetworking.send(new Payloads.Action(ref, "ft8_open", ""));
	}

	/** Stop every client-side effect the screen owns when it closes. */
	@Override
	public void removed() {
		keyer.release();
		if (voiceOn) dev.garnofen.client.voice.VoiceClient.stop();
		if (rotorRunning) rotor("stop"); // never leave the arc spinning away
		dev.garnofen.client.voice.Microphones.stopTest();
		if (!handOff) ClientPlayNetworking.send(new Payloads.Action(ref, "close", ""));
		wfCanvas.close();
		sMeterCanvas.close();
		swrBar.close();
		poBar.close();
		super.removed();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x(), my = event.y();
		if (headingEntry && freqEntry != null && !freqEntry.isMouseOver(mx, my))
			closeFreqEntry(false);
		if (micPicker && clickMicPicker(mx, my)) return true;
		if (audioPanel() && clickPlaylist(mx, my)) return true;
		for (var b : buttons) {
			if (b.visible.getAsBoolean() && b.contains(mx, my)) {
				click();
				if (event.button() == 1 && b.right != null) b.right.run();
				else b.action.run();
				return true;
			}
		}
		// click on the frequency display to type a frequency
		if (mx >= left + 14 && mx < left + 200 && my >= top + 30 && my < top + 52) {
			openFreqEntry();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/** Inline destination entry for the rotator arc, prefilled with target. */
	private void openHeadingEntry() {
		var b = headingBtn;
		if (freqEntry != null || b == null || status == null) return;
		headingEntry = true;
		freqEntry = new EditBox(font, b.x, b.y, b.w, b.h,
				Component.translatable("garnofen.radio.heading"));
		freqEntry.setValue(String.valueOf(Math.round(
				status.rotorTarget() >= 0 ? status.rotorTarget() : status.rotorAz()) % 360));
		freqEntry.setMaxLength(5);
		freqEntry.setTextColor(theme.lcdOn);
		addRenderableWidget(freqEntry);
		setFocused(freqEntry);
		freqEntry.setFocused(true);
		freqEntry.moveCursorToEnd(false);
		// Select the whole value so the first keystroke replaces it.
		freqEntry.setHighlightPos(0);
		input.setFocused(false);
	}

	/** Replace the frequency digits with a typed MHz value. */
	private void openFreqEntry() {
		if (freqEntry != null) return;
		freqEntry = new EditBox(font, left + 14, top + 56, 120, 12,
				Component.translatable("garnofen.radio.frequency"));
		freqEntry.setValue(String.format(Locale.ROOT, "%.4f", settings.frequency() / 1e6));
		freqEntry.setMaxLength(12);
		freqEntry.setTextColor(theme.lcdOn);
		addRenderableWidget(freqEntry);
		setFocused(freqEntry);
		freqEntry.setFocused(true);
		input.setFocused(false);
	}

	private void closeFreqEntry(boolean apply) {
		if (freqEntry == null) return;
		if (apply && headingEntry) {
			// Whole or decimal degrees only.
			String v = freqEntry.getValue().strip().replace(',', '.');
			if (v.matches("\\d{1,3}(\\.\\d*)?")) rotor(v);
		} else if (apply) {
			try {
				double mhz = Double.parseDouble(freqEntry.getValue().replace(',', '.'));
				long hz = Math.round(mhz * 1e6);
				if (model.canReceive(hz)) {
					update(retune(hz));
					if (model == RadioModel.HANDHELD) bcMode = !inHamBand(model, hz);
				}
			} catch (NumberFormatException ignored) {
			}
		}
		removeWidget(freqEntry);
		freqEntry = null;
		headingEntry = false;
		setFocused(input);
		input.setFocused(true);
	}

	@Override
	public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
		int key = event.key();
		if (freqEntry != null) {
			if (key == 40 || key == 88) { // Enter / keypad Enter
				closeFreqEntry(true);
				return true;
			} else if (key == 41) { // Escape
				closeFreqEntry(false);
				return true;
			}
			return super.keyPressed(event);
		}
		if (model == RadioModel.FT8_BOT && botCallBox != null && botCallBox.isFocused()
				&& (key == 40 || key == 88)) {
			ClientPlayNetworking.send(new Payloads.Action(ref, "bot_call", botCallBox.getValue()));
			return true;
		}
		if (model == RadioModel.CW_BOT && (key == 40 || key == 88)) {
			if (botCallBox != null && botCallBox.isFocused()) {
				ClientPlayNetworking.send(new Payloads.Action(ref, "bot_call", botCallBox.getValue()));
				return true;
			}
			if (botNameBox != null && botNameBox.isFocused()) {
				ClientPlayNetworking.send(new Payloads.Action(ref, "bot_name", botNameBox.getValue()));
				return true;
			}
			if (botQthBox != null && botQthBox.isFocused()) {
				ClientPlayNetworking.send(new Payloads.Action(ref, "bot_qth", botQthBox.getValue()));
				return true;
			}
		}
		// While a CW bot box has focus, typed keys go to that box instead of the keyer.
		boolean botTyping = model == RadioModel.CW_BOT && (botCallBox.isFocused()
				|| botNameBox.isFocused() || botQthBox.isFocused());
		if (settings.mode() == dev.garnofen.radio.Mode.CW && keyMode != CwKeyer.Mode.TEXT
				&& !botTyping) {
			if (keyMode == CwKeyer.Mode.STRAIGHT && key == 44) { // straight key
				keyer.key(true, 1f);
				return true;
			} else if (keyMode == CwKeyer.Mode.IAMBIC
					&& (key == 47 || key == 29)) { // dit paddle
				keyer.ditPaddle = true;
				return true;
			} else if (keyMode == CwKeyer.Mode.IAMBIC
					&& (key == 48 || key == 27)) { // dah paddle
				keyer.dahPaddle = true;
				return true;
			}
		}
		if (key == 40 || key == 88) {
			send();
			return true;
		} else if (key == 75 || key == 82) { // tune up
			tune(step());
			return true;
		} else if (key == 78 || key == 81) { // tune down
			tune(-step());
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean keyReleased(net.minecraft.client.input.KeyEvent event) {
		int key = event.key();
		if (key == 44 && keyMode == CwKeyer.Mode.STRAIGHT) {
			keyer.key(false, 1f);
			return true;
		}
		if (key == 47 || key == 29)
			keyer.ditPaddle = false;
		if (key == 48 || key == 27)
			keyer.dahPaddle = false;
		return super.keyReleased(event);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		int dir = (int) Math.signum(scrollY);
		if (dir == 0) return false;
		// mic picker scrolls under the cursor
		if (micPicker && y >= top + MIC_Y && y < top + H - 24) {
			micScroll = Math.max(0, micScroll - dir);
			return true;
		}
		if (audioPanel() && y >= top + 158 && y < top + H - 24) { // playlist panel
			playlistScroll = Math.clamp(playlistScroll - dir,
					0, Math.max(0, plRows().size() - playlistRows()));
			return true;
		}
		// scrolling over the log area scrolls the log
		if (y >= top + 158 && y < top + H - 24) {
			logScroll = Math.max(0, logScroll + dir);
			return true;
		}
		// scrolling directly over a frequency digit tunes by that digit's amount
		long place = digitPlaceAt(x, y);
		if (place > 0) {
			tune(dir * place);
			return true;
		}
		// wheel over a button with a right-click action nudges it either way
		for (var b : buttons) {
			if (b.visible.getAsBoolean() && b.contains(x, y) && b.right != null) {
				if (dir > 0) b.action.run();
				else b.right.run();
				return true;
			}
		}

		long step = step();
		if (hasShiftDown()) step *= 10; // shift scrolls ten steps at a time
		tune(dir * step);
		return true;
	}

	/** Live shift state from the client. */
	private static boolean hasShiftDown() {
		return net.minecraft.client.Minecraft.getInstance().hasShiftDown();
	}

	/** 8 digits: MHz(3), kHz(3), tens of Hz(2); 145812500 Hz -> "14581250". */
	private String freqDigits() {
		long hz = settings.frequency();
		return String.format(Locale.ROOT, "%3d%03d%02d",
				hz / 1_000_000, hz / 1_000 % 1000, hz % 1000 / 10);
	}

	private int digitX(int i) {
		int x = left + 16;
		for (int k = 0; k < i; k++) {
			x += 14;
			if (k == 2 || k == 5) x += 5;
		}
		return x;
	}

	/** Which digit place the cursor is over, in Hz (0 if not over a digit). */
	private long digitPlaceAt(double mx, double my) {
		if (my < top + 30 || my > top + 30 + 20) return 0;
		long[] places = {100_000_000, 10_000_000, 1_000_000, 100_000, 10_000, 1_000, 100, 10};
		for (int i = 0; i < 8; i++) {
			int x = digitX(i);
			if (mx >= x - 1 && mx < x + 11 + 2) return places[i];
		}
		return 0;
	}

	/** The first handheld in hand or in the inventory, or null. */
	private @Nullable ItemStack clientHandheld() {
		if (minecraft == null || minecraft.player == null) return null;
		for (var hand : InteractionHand.values()) {
			ItemStack st = minecraft.player.getItemInHand(hand);
			if (st.is(ModItems.HANDHELD)) return st;
		}
		for (ItemStack st : minecraft.player.getInventory())
			if (st.is(ModItems.HANDHELD)) return st;
		return null;
	}

	/** Powerless: a block rig's POWERED state is off, or a handheld has no
	 *  battery or (with GridWorks) an empty one. */
	private boolean unpowered() {
		if (minecraft == null || minecraft.level == null) return false;
		if (ref.handheld()) {
			var ht = clientHandheld();
			if (ht != null && !ItemBattery.hasBattery(ht)) return true;
			return ht != null && GridPower.GRIDWORKS && ht.has(ModItems.BATTERY_WH)
					&& ItemBattery.stored(ht) <= 1e-4;
		}
		var state = minecraft.level.getBlockState(ref.pos());
		return state.hasProperty(RadioBlock.POWERED) && !state.getValue(RadioBlock.POWERED);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, 0x88000000); // plain dim, no vanilla blur
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		long now = net.minecraft.util.Util.getMillis();
		// Stepping off CW snaps the key back to TEXT and restores the message box.
		if (settings.mode() != dev.garnofen.radio.Mode.CW && keyMode != CwKeyer.Mode.TEXT) {
			keyMode = CwKeyer.Mode.TEXT;
			keyer.release();
			input.setVisible(true);
		}
		keyer.update(keyMode, 1f);
		servicePtt();
		serviceRotor();
		CwAudioPlayer.service();
		// Unpowered rigs go dark.
		boolean on = settings.on() && !unpowered();
		boolean tx = status != null && status.txRemaining() > 0;

		// drop shadow + body + faceplate ridge
		g.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
		Draw.panel(g, left, top, W, H, theme.body1, theme.body2);
		g.fill(left + 4, top + 15, left + W - 4, top + 16, Draw.darken(theme.body2, 20));
		g.text(font, L.t(model.key()).toUpperCase(Locale.ROOT), left + 8, top + 4, theme.label, false);
		// powered handheld: battery readout + level bar
		if (ref.handheld() && GridPower.GRIDWORKS) {
			var ht = clientHandheld();
			if (ht != null && ItemBattery.hasBattery(ht)) {
				float f = (float) ItemBattery.fraction(ht);
				int bx = left + 14 + font.width(L.t(model.key()).toUpperCase(Locale.ROOT));
				int col = f < 0.15f ? -44992 : f < 0.4f ? -16320 : -10428288;
				g.fill(bx, top + 4, bx + 16, top + 12, theme.label);
				g.fill(bx + 1, top + 5, bx + 15, top + 11, -15724528);
				g.fill(bx + 16, top + 6, bx + 18, top + 10, theme.label);
				g.fill(bx + 2, top + 6, bx + 2 + Math.round(12 * f), top + 10, col);
				g.text(font, String.format(Locale.ROOT, "%.0f%%", f * 100), bx + 22, top + 4, col, false);
			}
		}
		// fox battery pack readout
		if (model == RadioModel.FOX && foxBattery >= 0) {
			float f = foxBattery / 100f;
			int bx = left + 14 + font.width(L.t(model.key()).toUpperCase(Locale.ROOT));
			int col = f < 0.15f ? -44992 : f < 0.4f ? -16320 : -10428288;
			g.fill(bx, top + 4, bx + 16, top + 12, theme.label);
			g.fill(bx + 1, top + 5, bx + 15, top + 11, -15724528);
			g.fill(bx + 16, top + 6, bx + 18, top + 10, theme.label);
			g.fill(bx + 2, top + 6, bx + 2 + Math.round(12 * f), top + 10, col);
			g.text(font, String.format(Locale.ROOT, "%.0f%% · %.1f h",
					foxBattery, f * 10f), bx + 22, top + 4, col, false);
		}
		String call = callsign;
		g.text(font, call, left + W - 8 - font.width(call), top + 4, theme.accent, false);
		int ledColor = tx ? -53200 : status != null && status.signal() > status.noise() + 6
				? -13566112 : -15058400;
		Draw.disc(g, left + W - 16 - font.width(call), top + 7, 2, on ? ledColor : -14671840);
		g.text(font, tx ? "TX" : "RX", left + W - 34 - font.width(call), top + 4,
				tx ? -44976 : -9387904, false);

		// ===== LCD: frequency/band/step =====
		int lx = left + 8, ly = top + 20, lw = 256, lh = 48;
		Draw.inset(g, lx, ly, lw, lh, on ? theme.lcdBg : Draw.darken(theme.lcdBg, 60));
		if (on) {
			g.fillGradient(lx, ly, lx + lw, ly + lh / 2, 0x18FFFFFF, 0x00FFFFFF); // glass glare
			drawLcd(g, lx, ly, lw, lh, tx);
		} else if (unpowered()) {
			var ht = ref.handheld() ? clientHandheld() : null;
			String np = model == RadioModel.FOX ? "BATTERY EMPTY"
					: !ref.handheld() ? "NO POWER"
					: ht != null && !ItemBattery.hasBattery(ht) ? "NO BATTERY" : "BATTERY EMPTY";
			boolean blink = (now / 600) % 2 == 0;
			g.text(font, np, lx + (lw - font.width(np)) / 2, ly + lh / 2 - 4,
					blink ? -44992 : -9428968, false);
		}

		// ===== S-meter =====
		drawSMeter(g, left + WF_X + WF_W + 6, top + 20, SM_W, SM_H, tx, on);

		// ===== waterfall =====
		Draw.inset(g, left + WF_X, top + WF_Y, WF_W, WF_H, -16775148);
		if (on) drawWaterfall(g, now);

		// ===== frequency scale under the waterfall =====
		drawScale(g);

		// ===== right info block: SWR, PO, antenna, propagation =====
		drawInfo(g, left + WF_X + WF_W + 6, top + WF_Y, INFO_W, SM_H, tx);

		// ===== control buttons =====
		for (var b : buttons) if (b.visible.getAsBoolean()) drawButton(g, b, mouseX, mouseY);
		if (volPlus != null) { // LED-dot volume bar between -/+
			var b = volPlus;
			int vx = b.x - 46, vy = top + 3;
			for (int i = 0; i < 10; i++) {
				int bh = 2 + i * 7 / 10;
				g.fill(vx + i * 3, vy + 9 - bh, vx + i * 3 + 2, vy + 9, i < settings.volume()
						? (on ? theme.accent : -9408400) : -13618634);
			}
			g.text(font, settings.volume() == 0 ? "M" : String.valueOf(settings.volume()),
					vx + 31 - (settings.volume() >= 10 ? 6 : 0), vy + 1,
					settings.volume() == 0 ? -40880 : theme.label, false);
		}
		if (plusBtn != null && plusBtn.visible.getAsBoolean()) {
			var b = plusBtn;
			g.text(font, fmtPower(settings.power()), b.x + b.w + 4, b.y + 3, theme.label, false);
		}

		// ===== CW speed badge next to the contextual row =====
		if (settings.mode() == dev.garnofen.radio.Mode.CW) {
			String wpm = settings.wpm() + "WPM";
			Draw.smallText(g, font, wpm, left + 8 + 38 + 31, top + 143, theme.accent, 0.75f);
		}
		if (model == RadioModel.FOX) {
			Draw.smallText(g, font, settings.wpm() + " WPM", left + 8 + 285, top + 143,
					theme.accent, 0.75f);
			if (foxOnAir) Draw.smallText(g, font, "ON AIR", left + 8 + 336, top + 143, -44992, 0.75f);
		}

		// ===== log / studio playlist / station panel =====
		if (audioPanel()) {
			drawPlaylist(g, left + 8, top + 158, W - 16, 54, mouseX, mouseY);
		} else {
			drawLog(g, left + 8, top + 158, W - 16, 54, now);
		}
		Draw.inset(g, left + 8, top + H - 21, W - (micButton() ? 102 : 68), 15, -15987441);
		if (keyMode != CwKeyer.Mode.TEXT) {
			boolean down = keyer.isDown();
			Draw.disc(g, left + 16, top + H - 14, 4, down ? -18905 : -12965360);
			String hint = keyMode == CwKeyer.Mode.STRAIGHT
					? L.t("garnofen.hint.straight", settings.wpm())
					: L.t("garnofen.hint.iambic", settings.wpm());
			Draw.smallText(g, font, hint, left + 26, top + H - 16,
					down ? -11654 : -6642771, 0.75f);
		}
		if (model == RadioModel.RECEIVER) { // no box at all: replace it with a caption
			Draw.smallText(g, font,
					L.t(beacon ? "garnofen.hint.scanning" : "garnofen.hint.receiver"),
					left + 14, top + H - 16, -1516344, 0.75f);
		}
		if (model == RadioModel.FT8_BOT && botCallBox != null)
			Draw.inset(g, botCallBox.getX() - 2, botCallBox.getY() - 3,
					botCallBox.getWidth() + 4, 13, theme.lcdBg);
		if (model == RadioModel.CW_BOT)
			for (var box : new EditBox[]{botCallBox, botNameBox, botQthBox})
				Draw.inset(g, box.getX() - 2, box.getY() - 3, box.getWidth() + 4, 13, theme.lcdBg);

		super.extractRenderState(g, mouseX, mouseY, partialTick);
		if (freqEntry != null && !headingEntry)
			g.text(font, "MHz  (Enter)", left + 138, top + 58, theme.lcdOn, false);
		// the mic picker draws above the widgets
		if (micPicker) {
			g.nextStratum();
			drawMicPicker(g, mouseX, mouseY);
		}
	}

	/** Big 7-segment frequency digits, small Hz units, mode tag. */
	private void drawLcd(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean tx) {
		int on = theme.lcdOn, off = theme.lcdOff;
		// top caption
		float s = 0.75f;
		int ty = y + 3;
		String mode = settings.mode().label;
		g.fill(x + 4, ty - 1, x + 8 + (int) Draw.smallWidth(font, mode, s) + 2, ty + 8, on);
		Draw.smallText(g, font, mode, x + 7, ty + 0.5f, theme.lcdBg, s);
		var band = dev.garnofen.radio.Band.of(settings.frequency());
		var bcb = dev.garnofen.radio.BroadcastBand.of(settings.frequency());
		Draw.smallText(g, font, band != null ? band.label
				: bcb != null ? "BC " + bcb.label : "GEN", x + 40, ty + 0.5f, on, s);
		if (settings.att() > 0) Draw.smallText(g, font, "ATT", x + 104, ty + 0.5f, on, s);
		if (settings.mode() == dev.garnofen.radio.Mode.FM) {
			String sh = settings.shift() == 1 ? "+" : settings.shift() == -1 ? "-" : "";
			if (!sh.isEmpty()) Draw.smallText(g, font, sh, x + 70, ty + 0.5f, on, s);
			if (settings.tone() >= 0) Draw.smallText(g, font, "T", x + 78, ty + 0.5f, on, s);
			if (settings.squelch() > 0) Draw.smallText(g, font, "SQL", x + 86, ty + 0.5f, on, s);
		}
		if (beacon) Draw.smallText(g, font,
				model == RadioModel.BROADCAST || model == RadioModel.BEACON || model == RadioModel.STUDIO
						? "ON AIR" : "BCN", x + 108, ty + 0.5f, on, s);
		String step = "STEP " + formatStep(step());
		Draw.smallText(g, font, step, x + w - 6 - Draw.smallWidth(font, step, s), ty + 0.5f, on, s);
		if (tx) {
			g.fill(x + w - 70, ty - 1, x + w - 54, ty + 8, -53200);
			Draw.smallText(g, font, "TX", x + w - 67, ty + 0.5f, -14680064, s);
		}

		// 8 digits: MHz(3).kHz(3).tens of Hz(2)
		String digits = freqDigits();
		for (int i = 0; i < 8; i++) {
			char c = digits.charAt(i);
			int d = c == ' ' ? -1 : c - '0';
			int dx = digitX(i);
			int dw = i >= 6 ? 8 : 11;
			int dh = i >= 6 ? 14 : 20;
			Draw.sevenSeg(g, dx, y + 10 + (20 - dh), dw, dh, d, on, off, 2);
			if (i == 2 || i == 5) // dot after MHz and kHz groups
				g.fill(dx + 11 + 2, y + 10 + 20 - 2, dx + 11 + 4, y + 10 + 20, on);
		}
		Draw.smallText(g, font, "MHz", digitX(7) + 12, y + 24, on, s);

		// Second display line: repeater input or TX frequency for duplex operation.
		String bottom;
		if (settings.mode() == dev.garnofen.radio.Mode.FM && settings.shift() != 0) {
			bottom = "TX " + RadioSettings.formatFrequency(settings.transmitFrequency())
					.substring(0, RadioSettings.formatFrequency(settings.transmitFrequency()).length() - 4)
					+ (settings.tone() >= 0 ? String.format(Locale.ROOT, "  CTCSS %.1f", settings.toneHz()) : "");
		} else if (model == RadioModel.REPEATER) {
			long in = settings.frequency() + settings.shift() * RadioSettings.repeaterOffset(settings.frequency());
			bottom = "IN " + RadioSettings.formatMhz(in) + "  OUT " + RadioSettings.formatMhz(settings.frequency());
		} else {
			bottom = "VFO-A";
		}
		Draw.smallText(g, font, bottom, x + 6, y + h - 9, on, s);
		String po = model == RadioModel.RECEIVER
				? (beacon ? "SCAN" : "RX ONLY") : "PO " + fmtPower(settings.power());
		Draw.smallText(g, font, po, x + w - 6 - Draw.smallWidth(font, po, s), y + h - 9, on, s);
	}

	/** Power in whole watts, or in whole kW from 1 kW up. */
	private static String fmtPower(float w) {
		return w >= 1000
				? String.format(Locale.ROOT, "%.0fkW", w / 1000)
				: String.format(Locale.ROOT, "%.0fW", w);
	}

	private static String formatStep(long step) {
		if (step >= 1000) return step % 1000 == 0
				? (step / 1000) + "k" : String.format(Locale.ROOT, "%.1fk", step / 1000.0);
		return step + "Hz";
	}

	private void drawSMeter(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean tx, boolean on) {
		Draw.inset(g, x, y, w, h, -15724528);
		int face = on ? -923703 : -9738406;
		g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, face, Draw.darken(face, 25));

		float cx = x + w / 2f, cy = y + h + 26;
		float radius = 54;
		String[] labels = S_LABELS;
		float[] pos = S_POS;

		// static face: scale ticks via the cached canvas (redrawn only on move)
		if (sMeterCanvas.moveTo(x + 1, y + 1)) {
			var c = sMeterCanvas;
			c.clear(0);
			for (int i = 0; i <= 120; i++) {
				float t = i / 120f;
				double ang = Math.toRadians(-48 + 96 * t);
				int col = t > 0.55f ? -3137504 : -14671840;
				int px = Math.round(cx + (float) Math.sin(ang) * radius);
				int py = Math.round(cy - (float) Math.cos(ang) * radius);
				c.fill(px, py, px + 1, py + 2, col);
			}
			for (int i = 0; i < labels.length; i++) {
				float t = pos[i] * 0.55f / 0.6f; // map to arc
				if (i >= 4) t = 0.55f + (pos[i] - 0.6f) / 0.4f * 0.45f;
				double ang = Math.toRadians(-48 + 96 * t);
				float px = cx + (float) Math.sin(ang) * radius;
				float py = cy - (float) Math.cos(ang) * radius;
				c.line(px, py, cx + (float) Math.sin(ang) * (radius - 4),
						cy - (float) Math.cos(ang) * (radius - 4), i >= 5 ? -3137504 : -14671840, 1);
			}
		}
		sMeterCanvas.draw(g);
		for (int i = 0; i < labels.length; i++) { // labels are text, drawn live
			float t = pos[i] * 0.55f / 0.6f;
			if (i >= 4) t = 0.55f + (pos[i] - 0.6f) / 0.4f * 0.45f;
			double ang = Math.toRadians(-48 + 96 * t);
			float px = cx + (float) Math.sin(ang) * radius;
			float py = cy - (float) Math.cos(ang) * radius;
			float sw = Draw.smallWidth(font, labels[i], 0.6f);
			Draw.smallText(g, font, labels[i],
					px + (float) Math.sin(ang) * 6 - sw / 2, py - (float) Math.cos(ang) * 6 - 3,
					i >= 5 ? -4188136 : -14671840, 0.6f);
		}
		Draw.smallText(g, font, tx ? "PO" : "S", x + 4, y + h - 9, -12566464, 0.7f);
		Draw.smallText(g, font, "dB", x + w - 12, y + h - 9, -4188136, 0.7f);

		// needle: S units for RX, power for TX
		float target = 0f;
		if (status != null && on) {
			if (tx) {
				target = Mth.clamp(status.power() / Math.max(1, model.maxPower * 1.2f), 0, 1);
			} else {
				double s = 9 + (status.signal() - Mode.s9(settings.frequency())) / 6.0;
				target = s <= 9 ? (float) Math.max(0, s) / 9 * 0.55f
						: 0.55f + (float) Math.min(60, (s - 9) * 6) / 60 * 0.45f;
				// a little jitter, like a real meter
				target += (random.nextFloat() - 0.5f) * 0.010f;
			}
		}
		needle += (target - needle) * (target > needle ? 0.45f : 0.12f);
		double ang = Math.toRadians(-48 + 96 * Mth.clamp(needle, 0, 1));
		g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
		Draw.lineQuad(g, cx, cy, cx + (float) Math.sin(ang) * (radius + 2),
				cy - (float) Math.cos(ang) * (radius + 2), -15724528, 1);
		g.disableScissor();
		g.fillGradient(x + 1, y + 1, x + w - 1, y + 6, 0x30FFFFFF, 0x00FFFFFF);

		// readout
		if (status != null && on && !tx) {
			double s = 9 + (status.signal() - Mode.s9(settings.frequency())) / 6.0;
			String reading = sMeterText(s);
			Draw.smallText(g, font, reading, x + w / 2f - Draw.smallWidth(font, reading, 0.7f) / 2,
					y + h - 9, -13619152, 0.7f);
		}

	}

	/** S reading: whole S units below S9, dB over S9 above it. */
	private static String sMeterText(double s) {
		if (s >= 9) {
			int over = (int) Math.round((s - 9) * 6);
			return over >= 1 ? "S9+" + over + "dB" : "S9"; // under 1 dB over reads S9
		}
		return "S" + Math.max(0, (int) Math.floor(s));
	}

	/** Waterfall span for the current mode, in Hz. */
	private long span() {
		return settings.mode() == Mode.WFM ? 1_000_000
				: settings.mode() == Mode.FM ? 150_000
				: settings.mode() == Mode.AM ? 48_000 : 24_000;
	}

	private void drawWaterfall(GuiGraphicsExtractor g, long now) {
		boolean newRow = false;
		if (now - lastRow > 90) {
			lastRow = now;
			pushRow();
			newRow = true;
		}
		int x0 = left + WF_X, y0 = top + WF_Y, specH = 12;
		// Cached: the image re-uploads only when a new row arrives or the panel moved.
		boolean moved = wfCanvas.moveTo(x0, y0);
		if (moved || newRow) {
			var wf = wfCanvas;
			wf.fill(x0, y0, x0 + WF_W, y0 + specH, -16775666);
			for (int c = 0; c < COLS; c++) {
				int hgt = Math.round(Mth.clamp(spectrum[c], 0, 1) * (specH - 1));
				if (hgt > 0) wf.fill(x0 + c * 2, y0 + specH - hgt, x0 + c * 2 + 2, y0 + specH, -11546369);
			}
			for (int r = 0; r < ROWS; r++) {
				float[] row = waterfall[Math.floorMod(head - 1 - r, ROWS)];
				int yy = y0 + specH + r * 2;
				for (int c = 0; c < COLS; c++) wf.fill(x0 + c * 2, yy, x0 + c * 2 + 2, yy + 2, heat(row[c]));
			}
		}
		wfCanvas.draw(g);

		// passband marker: where our signal sits in the span
		long span = span();
		int bw = settings.mode() == dev.garnofen.radio.Mode.DIGI ? 3000 : settings.mode().bandwidth;
		long lo = switch (settings.mode()) {
			case USB, DIGI -> 200;
			case LSB -> -2700;
			default -> -bw / 2;
		};
		long hi = switch (settings.mode()) {
			case USB -> 2700;
			case LSB -> -200;
			case DIGI -> 3000;
			default -> bw / 2;
		};
		int px0 = x0 + (int) ((lo + span / 2.0) / span * WF_W);
		int px1 = x0 + (int) ((hi + span / 2.0) / span * WF_W);
		g.fill(px0, y0, Math.max(px0 + 1, px1), y0 + WF_H, 0x22FFFFFF);

		// center frequency line
		g.fill(x0 + WF_W / 2, y0, x0 + WF_W / 2 + 1, y0 + WF_H, 0x88FF4040);
	}

	private void pushRow() {
		float[] row = waterfall[head];
		head = (head + 1) % ROWS;
		long span = span();
		for (int c = 0; c < COLS; c++) {
			row[c] = 0.04f + random.nextFloat() * 0.10f;
			spectrum[c] = row[c] * 0.6f;
		}
		if (status == null) return;
		for (var sig : status.spectrum()) {
			var m = dev.garnofen.radio.Mode.values()[Math.floorMod(sig.mode(), dev.garnofen.radio.Mode.values().length)];
			// Brightness follows the signal's SNR.
			float level = Mth.clamp((sig.snr() + 12f) / 48f, 0.05f, 1f);
			long lo, hi;
			switch (m) {
				case USB -> {
					lo = sig.offset() + 300;
					hi = sig.offset() + 2700;
				}
				case LSB -> {
					lo = sig.offset() - 2700;
					hi = sig.offset() - 300;
				}
				default -> {
					lo = sig.offset() - sig.width() / 2;
					hi = sig.offset() + sig.width() / 2;
				}
			}
			int c0 = (int) Math.floor((lo + span / 2.0) / span * COLS);
			int c1 = (int) Math.ceil((hi + span / 2.0) / span * COLS);
			c1 = Math.max(c1, c0 + 1);
			for (int c = Math.max(0, c0); c < Math.min(COLS, c1); c++) {
				float v = level;
				if (m.isSideband()) {
					v *= 0.35f + random.nextFloat() * 0.65f; // speech texture
					// brightest next to the carrier, fading away from it
					float pos = (float) (c - c0) / Math.max(1, c1 - c0);
					v *= m == dev.garnofen.radio.Mode.LSB ? 0.4f + pos * 0.6f : 1f - pos * 0.6f;
				} else if (m == dev.garnofen.radio.Mode.AM) {
					float pos = (float) (c - c0) / Math.max(1, c1 - c0);
					// brightest in the middle, dimmer toward the edges
					v *= (0.6f + 0.4f * random.nextFloat())
							* (1f - 0.4f * Math.abs(2f * pos - 1f));
				} else if (m == dev.garnofen.radio.Mode.CW) {
					v *= random.nextFloat() < 0.6f ? 1f : 0.15f; // key-down pattern
				}
				row[c] = Math.max(row[c], v);
				spectrum[c] = Math.max(spectrum[c], v);
			}
			// AM carrier spike at the signal's offset.
			if (m == dev.garnofen.radio.Mode.AM) {
				int cc = (int) Math.floor((sig.offset() + span / 2.0) / span * COLS);
				if (cc >= 0 && cc < COLS) {
					float carrier = Mth.clamp((sig.snr() + 20f) / 48f, 0.05f, 1f);
					row[cc] = Math.max(row[cc], carrier);
					spectrum[cc] = Math.max(spectrum[cc], carrier);
				}
			}
		}
	}

	private static int heat(float v) {
		v = Mth.clamp(v, 0, 1);
		float p = v * (HEAT_STOPS.length - 1);
		int i = Math.min(HEAT_STOPS.length - 2, (int) p);
		return Draw.mix(HEAT_STOPS[i], HEAT_STOPS[i + 1], p - i);
	}

	/** Frequency scale under the waterfall: 5 labels across the span. */
	private void drawScale(GuiGraphicsExtractor g) {
		long span = span();
		int x0 = left + WF_X, y = top + WF_Y + WF_H + 1;
		for (int i = 0; i <= 4; i++) {
			int x = x0 + i * WF_W / 4;
			long f = settings.frequency() - span / 2 + span * i / 4;
			String label = String.format(Locale.ROOT,
					span > 50_000 ? "%.3f" : "%.4f", f / 1e6);
			float sw = Draw.smallWidth(font, label, 0.55f);
			Draw.smallText(g, font, label,
					Math.clamp(x - sw / 2, x0, x0 + WF_W - sw), y,
					-8485232, 0.55f);
		}
	}

	private void drawInfo(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean tx) {
		Draw.inset(g, x, y, w, h, -15921391);
		float s = 0.65f;
		if (model == RadioModel.RECEIVER) {
			Draw.smallText(g, font, "RECEIVE ONLY", x + 3, y + 3, -6642771, s);
			if (status != null) {
				Draw.smallText(g, font, String.format(Locale.ROOT, "SIG %.0f dBm  N %.0f dBm", status.signal(), status.noise()),
						x + 3, y + 11, -2235416, s);
			}
		} else {
			// SWR bar, log-scaled up to 5:1, eased toward the reading.
			float swr = status == null ? 1f : status.swr();
			swrNeedle += (swr - swrNeedle) * 0.2f;
			Draw.smallText(g, font, "SWR", x + 3, y + 3, -6642771, s);
			bar(g, swrBar, x + 22, y + 3, w - 50, 5,
					(float) (Math.log(Math.max(1, swrNeedle)) / Math.log(5)), // log scale to SWR 5
					swrNeedle > 3 ? -49088 : swrNeedle > 2 ? -16320 : -12517504);
			Draw.smallText(g, font, String.format(Locale.ROOT, swr > 9.9 ? "%.0f:1" : "%.1f:1", swr),
					x + w - 26, y + 3, -2235416, s);

			// PO, eased the same way.
			float po = status == null ? 0 : tx ? status.power() : 0;
			poNeedle += (po - poNeedle) * 0.3f;
			Draw.smallText(g, font, "PO", x + 3, y + 11, -6642771, s);
			// Scale: the class limit, or 1 kW once a reading exceeds it; broadcast
			// and studio scale to their set power.
			float maxPo = model == RadioModel.BROADCAST || model == RadioModel.STUDIO
					? Math.max(1, settings.power()) * 1.2f
					: status == null || status.power() <= model.maxPower ? model.maxPower : 1000f;
			bar(g, poBar, x + 22, y + 11, w - 50, 5, poNeedle / maxPo, -12531457);
			Draw.smallText(g, font, fmtPower(status == null ? settings.power() : status.power()),
					x + w - 26, y + 11, -2235416, s);
		}

		// antenna description + propagation hint, wrapped to the remaining height
		int ty = y + 20;
		if (status != null && !status.warning().isEmpty()) {
			// blinking warning line
			boolean blink = net.minecraft.util.Util.getMillis() / 400 % 2 == 0;
			Draw.smallText(g, font, L.r(status.warning()), x + 3, ty,
					blink ? -44976 : -5230544, s);
			ty += 7;
		}
		String antenna = status == null ? "..." : L.r(status.antenna());
		ty = wrapSmall(g, "ANT " + antenna, x + 3, ty, w - 6, -5187408, s, 4);
		if (status != null)
			wrapSmall(g, L.r(status.propagation()), x + 3, ty + 1, w - 6, -7364427, s,
					y + h - ty - 2 > 6 ? 3 : 1);
	}

	/** Draw a string wrapped at scaled width; returns the y after the last line. */
	private int wrapSmall(GuiGraphicsExtractor g, String text, int x, int y, int w, int color, float s,
						  int maxLines) {
		var lines = font.split(Component.literal(text), (int) (w / s));
		int n = 0;
		for (var line : lines) {
			if (n++ >= maxLines) break;
			var pose = g.pose();
			pose.pushMatrix();
			pose.translate(x, y);
			pose.scale(s, s);
			g.text(font, line, 0, 0, color, false);
			pose.popMatrix();
			y += 7;
		}
		return y;
	}

	private void bar(GuiGraphicsExtractor g, PixelCanvas c, int x, int y, int w, int h, float frac, int color) {
		int segs = w / 3;
		int lit = Math.round(Mth.clamp(frac, 0, 1) * segs);
		if (c.moveTo(x, y, (long) lit << 32 | color & 0xFFFFFFFFL)) {
			c.clear(0);
			c.fill(x, y, x + w, y + h, -14670808);
			for (int i = 0; i < segs; i++)
				c.fill(x + i * 3, y, x + i * 3 + 2, y + h, i < lit ? color : -13880776);
		}
		c.draw(g);
	}

	private void drawButton(GuiGraphicsExtractor g, Btn b, int mx, int my) {
		boolean hover = b.contains(mx, my);
		boolean active = b.active.getAsBoolean();
		int top = hover ? -11183777 : -12170930;
		int bottom = hover ? -13750220 : -14276565;
		Draw.panel(g, b.x, b.y, b.w, b.h, top, bottom);
		String label = b.label.get();
		float s = 0.75f;
		float sw = Draw.smallWidth(font, label, s);
		Draw.smallText(g, font, label, b.x + (b.w - sw) / 2f + (active ? 2 : 0),
				b.y + (b.h - 6) / 2f, active ? theme.accent : -2564896, s);
		if (active) g.fill(b.x + 2, b.y + b.h / 2 - 1, b.x + 4, b.y + b.h / 2 + 1, theme.accent);
	}

	/** Message log; wrapped lines are cached until something changes. */
	private void drawLog(GuiGraphicsExtractor g, int x, int y, int w, int h, long now) {
		Draw.inset(g, x, y, w, h, -16053234);
		var mc = net.minecraft.client.Minecraft.getInstance();
		long gameTime = mc.level == null ? 0 : mc.level.getGameTime();
		long dayTime = mc.level == null ? 0 : mc.level.getOverworldClockTime();
		long clock = dayTime - gameTime; // offset of the overworld day time from game time
		int wrapW = (int) ((w - 6) / 0.75f);
		if (wrapW != logWrapW) {
			logWrapW = wrapW;
			for (var e : log) e.wrapped = null;
			logDirty = true;
		}
		if (clock != logClock) { // clock shifted: entries whose minute changed re-stamp
			logClock = clock;
			for (var e : log)
				if (e.wrapped != null
						&& e.minute != minuteOfDay(clock + e.line.time())) {
					e.wrapped = null;
					logDirty = true;
				}
		}
		// Animated entries reveal their text over roughly their airtime.
		for (var e : log) {
			var l = e.line;
			int len = L.r(l.text()).length();
			if (!e.animate || l.airtime() <= 0 || e.shown == len) continue;
			int vis = (int) Math.min(len, (now - e.arrived) * len / Math.max(1.0, l.airtime() * 0.9));
			if (vis != e.shown) {
				e.shown = vis;
				e.wrapped = null;
				logDirty = true;
			}
		}
		if (logDirty) {
			logLines.clear();
			int n = 0;
			for (var e : log) {
				var wrapped = e.wrapped != null ? e.wrapped : wrapEntry(e, clock, wrapW);
				for (var s : wrapped) {
					if (n == logColors.length) logColors = Arrays.copyOf(logColors, n * 2);
					logColors[n++] = e.color;
					logLines.add(s);
				}
			}
			logDirty = false;
		}
		var lines = logLines;
		var colors = logColors;
		int lineH = 7, visible = (h - 4) / lineH;
		logScroll = Math.min(logScroll, Math.max(0, lines.size() - visible));
		int start = Math.max(0, lines.size() - visible - logScroll);
		int yy = y + 2;
		for (int i = start; i < Math.min(lines.size(), start + visible); i++) {
			var pose = g.pose();
			pose.pushMatrix();
			pose.translate(x + 3, yy);
			pose.scale(0.75f, 0.75f);
			g.text(font, lines.get(i), 0, 0, colors[i], false);
			pose.popMatrix();
			yy += lineH;
		}
		if (lines.isEmpty())
			Draw.smallText(g, font, L.t("garnofen.radio.listening"), x + 3, y + 3, -10854296, 0.75f);
	}

	/** Minute within the day for an overworld epoch time (6 am-origin day time). */
	private static int minuteOfDay(long t) {
		double hour = (Math.floorMod(t, 24000L) / 1000.0 + 6.0) % 24;
		return (int) hour * 60 + (int) (hour % 1 * 60);
	}

	/** Wrap one entry to scaled width and remember the result. */
	private List<FormattedCharSequence> wrapEntry(Entry e, long clock, int wrapW) {
		var l = e.line;
		long t = clock + l.time();
		int minute = minuteOfDay(t);
		String time = String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
		String text = L.r(l.text());
		if (e.animate && l.airtime() > 0) { // reveal at roughly real speed
			int vis = e.shown;
			text = text.substring(0, Math.max(0, vis)) + (vis < text.length() ? "_" : "");
		}
		String prefix = time + " " + RadioSettings.formatMhz(l.frequency()) + " " + l.mode().label + "  ";
		String full;
		int color;
		switch (l.kind()) {
			case 1 -> {
				full = prefix + "TX> " + text + "  [" + l.report() + "]";
				color = -30086;
			}
			case 2 -> {
				full = time + "  * " + text;
				color = -10138;
			}
			case 3 -> {
				full = prefix + text + " " + l.report();
				color = -9670024;
			}
			default -> {
				full = prefix + l.callsign() + ": " + text + "  " + l.report();
				float q = Mth.clamp((l.snr() - l.mode().minSnr)
						/ (l.mode().fullSnr - l.mode().minSnr), 0, 1);
				color = Draw.mix(-6643546, -1510145, q);
			}
		}
		var wrapped = font.split(Component.literal(full), wrapW);
		e.minute = minute;
		e.color = color;
		e.wrapped = wrapped;
		return wrapped;
	}

}
