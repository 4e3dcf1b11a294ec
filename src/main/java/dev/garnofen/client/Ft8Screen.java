package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Band;
import dev.garnofen.radio.Ft8;
import dev.garnofen.radio.Ft8State;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioModel;
import dev.garnofen.radio.RadioSettings;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * WSJT-X style FT8 screen, laid out on a fixed 480x270 canvas that is scaled
 * down to fit the window.
 */
public class Ft8Screen extends Screen {
    private static final int DW = 480;
    private static final int DH = 270;
    private static final float T = 0.6f;
    private static final int LINE_H = 6;

    private static final int WIN = 0xFFF0F0F0;
    private static final int BTN = 0xFFE1E1E1;
    private static final int BTN_EDGE = 0xFFADADAD;
    private static final int BTN_HOVER = 0xFFE5F1FB;
    private static final int HOVER_EDGE = 0xFF0078D7;
    private static final int TEXT = 0xFF000000;
    private static final int PANE = 0xFFFFFFFF;
    private static final int PANE_EDGE = 0xFF828790;
    private static final int GREEN_ON = 0xFF00FF00;
    private static final int CYAN_ON = 0xFF00FFFF;
    private static final int RED_ON = 0xFFFF0000;
    private static final int CQ_BG = 0xFF66FF66;
    private static final int MYCALL_BG = 0xFFFF6666;
    private static final int TX_BG = 0xFFFFFF00;
    private static final int RECEIVING = 0xFF00FF00;
    private static final int SENDING = 0xFFFFFF33;
    private static final int FT8_LABEL = 0xFFFF6699;
    private static final int YELLOW = 0xFFFFFF00;
    private static final int BLACK = 0xFF000000;
    private static final int DIM = 0xFF606060;

    private static final int[][] PALETTE = {
            {0,0,0}, {0,6,136}, {0,19,198}, {0,32,239}, {172,167,105},
            {194,198,49}, {225,228,107}, {255,255,0}, {255,51,0}
    };

    // Frequency scale, waterfall and spectrum geometry.
    private static final int WF_X = 3, WF_W = 474, SCALE_Y = 9, SCALE_H = 10;
    private static final int WF_Y = 19, WF_H = 40, SP_Y = 59, SP_H = 12;
    private static final double HZ_MAX = 3000;

    private record Line(long ms, int snr, float dt, int hz, char kind, String msg) {
        long period() {
            return Ft8.period(ms);
        }
    }

    private record Btn(int x, int y, int w, int h, Supplier<String> label,
                       BooleanSupplier on, int onColor, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final BlockPos pos;
    private final Payloads.RadioRef ref;
    private Map<String, String> st = new HashMap<>();
    private long clockOffset;
    private long sendingPeriod = Long.MIN_VALUE;

    private final List<Line> lines = new ArrayList<>();
    private int scrollL, scrollR;

    private float s = 1;
    private int ox, oy;
    private boolean bandMenu, leaving;
    private long decodeFlashUntil, lastDecodeAt;

    private final PixelCanvas wf = new PixelCanvas("wsjt waterfall", WF_W, WF_H);
    private final float[][] rows = new float[WF_H][WF_W];
    private final long[] rowPeriod = new long[WF_H];
    private int head, lastLineCount, statusCount;
    private boolean wfDirty = true;
    private final float[] spectrum = new float[WF_W];
    private final Random random = new Random();

    private Payloads.@Nullable RadioStatus status;
    private float meterDb;

    private final List<Btn> buttons = new ArrayList<>();

    private static final class Field {
        final int x, y, w, max;
        final Consumer<String> commit;
        String text = "";
        boolean readOnly;

        Field(int x, int y, int w, int max, Consumer<String> commit) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.max = max;
            this.commit = commit;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + 9;
        }
    }

    private final List<Field> fields = new ArrayList<>();
    private @Nullable Field focus;
    private Field dxCallF, dxGridF;
    private final Field[] txF = new Field[6];

    // Decode panes, button row, lower controls and status bar.
    private static final int PANE_Y = 72, PANE_BODY = 87, PANE_ROWS = 13;
    private static final int LP_X = 3, PANE_W = 235, RP_X = 242;
    private static final int BTN_Y = 167, LOW_Y = 181, STATUS_Y = 261;

    private record Hit(int x0, int y0, int x1, int y1, Line line) {
    }

    private final List<Hit> hits = new ArrayList<>();
    private long lastErase, backAt;

    public Ft8Screen(BlockPos pos, String data) {
        super(Component.literal("WSJT-X"));
        this.pos = pos;
        this.ref = new Payloads.RadioRef(pos, false);
        Arrays.fill(rowPeriod, Long.MIN_VALUE);
        for (float[] row : rows) {
            for (int c = 0; c < WF_W; c++) {
                row[c] = noise();
            }
        }
        onOpen(data);
    }

    public BlockPos pos() {
        return pos;
    }

    /** Opening: "k=v\x01k=v\x02line\nline\n...". */
    public void onOpen(String data) {
        String[] parts = data.split("\u0002", 2);
        onState(parts[0]);
        lines.clear();
        if (parts.length > 1 && !parts[1].isEmpty()) {
            onLines(parts[1]);
        }
    }

    public void onState(String header) {
        Map<String, String> f = Ft8State.fields(header);
        // The header held, re-applied by init and Escape, moves neither the clock nor the sending period.
        if (!f.equals(st)) {
            try {
                clockOffset = Long.parseLong(f.getOrDefault("ms", "0")) - System.currentTimeMillis();
            } catch (NumberFormatException ignored) {
            }
            String sending = f.getOrDefault("sending", "");
            if (!sending.isEmpty()) {
                sendingPeriod = Ft8.period(utc());
            }
        }
        st = f;
        for (Field fl : fields) {
            if (fl == focus) continue;
            if (fl == dxCallF) {
                fl.text = get("dx");
                continue;
            }
            if (fl == dxGridF) {
                fl.text = get("dxg");
                continue;
            }
            for (int i = 0; i < 6; i++) {
                if (fl == txF[i]) {
                    fl.text = get("m" + (i + 1));
                }
            }
        }
        boolean robot = robot();
        if (dxCallF != null) {
            dxCallF.readOnly = robot;
            dxGridF.readOnly = robot;
            for (Field t : txF) {
                t.readOnly = robot;
            }
        }
    }

    public void onLines(String data) {
        boolean decoded = false;
        for (String l : data.split("\n")) {
            String[] p = l.split("\t", 6);
            if (p.length >= 6) {
                try {
                    Line line = new Line(Long.parseLong(p[0]), Integer.parseInt(p[1]),
                            Float.parseFloat(p[2]), Integer.parseInt(p[3]), p[4].charAt(0), p[5]);
                    lines.add(line);
                    if (line.kind == 'R') {
                        decoded = true;
                    }
                } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
                }
            }
        }
        while (lines.size() > 400) {
            lines.removeFirst();
        }
        if (decoded) {
            decodeFlashUntil = System.currentTimeMillis() + 700;
            lastDecodeAt = System.currentTimeMillis();
        }
    }

    public void onStatus(Payloads.RadioStatus p) {
        status = p;
        float level = 30 + (p.signal() - p.noise()) * 1.5f;
        meterDb = meterDb * 0.6f + Math.clamp(level, 0, 90) * 0.4f;

        boolean txNow = p.txRemaining() > 0;
        float[] row = new float[WF_W];
        for (int c = 0; c < WF_W; c++) {
            row[c] = txNow ? noise() * 0.5f : noise();
        }
        if (!txNow) {
            for (Payloads.SpectrumSignal sig : p.spectrum()) {
                double hz = sig.offset();
                if (hz < -sig.width() || hz > HZ_MAX + sig.width()) {
                    continue;
                }
                float amp = (float) Math.clamp((sig.snr() + 16) / 40.0, 0.05, 1.0);
                if (sig.mode() == Mode.DIGI.ordinal()) {
                    int tone = random.nextInt(8);
                    plot(row, hz + tone * 6.25, amp);
                    plot(row, hz + tone * 6.25 + 3, amp * 0.6f);
                    for (int t = 0; t < 8; t++) {
                        plot(row, hz + t * 6.25, amp * 0.18f);
                    }
                } else {
                    for (double f = hz - sig.width() / 2.0; f <= hz + sig.width() / 2.0; f += 50.0 / 7.9) {
                        plot(row, f, amp * (sig.mode() == Mode.CW.ordinal() ? 1 : 0.35f + random.nextFloat() * 0.3f));
                    }
                }
            }
        }
        for (int c = 0; c < WF_W; c++) {
            spectrum[c] = spectrum[c] * 0.5f + row[c] * 0.5f;
        }
        if (++statusCount % 2 == 0) {
            head = (head + 1) % WF_H;
            rows[head] = row;
            rowPeriod[head] = Ft8.period(utc());
            wfDirty = true;
        }
    }

    public void onSettings(RadioSettings settings) {
        st.put("dial", String.valueOf(settings.frequency()));
        Band b = Band.of(settings.frequency());
        st.put("band", b == null ? "" : b.label);
        st.put("mode", settings.mode().label);
    }

    private void plot(float[] row, double hz, float amp) {
        int c = (int) Math.round(hz / HZ_MAX * WF_W);
        if (c >= 0 && c < WF_W) {
            row[c] = Math.max(row[c], amp);
        }
    }

    private float noise() {
        return 0.18f + random.nextFloat() * 0.14f;
    }

    private String get(String k) {
        return st.getOrDefault(k, "");
    }

    private boolean flag(String k) {
        return Boolean.parseBoolean(st.getOrDefault(k, "false"));
    }

    private int num(String k, int d) {
        try {
            return Integer.parseInt(st.getOrDefault(k, String.valueOf(d)));
        } catch (NumberFormatException ignored) {
            return d;
        }
    }

    private boolean robot() {
        return flag("robot");
    }

    private long utc() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void send(String cmd) {
        ClientPlayNetworking.send(new Payloads.Action(ref, "ft8", cmd));
    }

    @Override
    protected void init() {
        ClientPlayNetworking.send(new Payloads.Action(ref, "ft8_watch", ""));
        s = Math.min(1, Math.min(width / (float) DW, height / (float) DH));
        ox = Math.round((width - DW * s) / 2);
        oy = Math.round((height - DH * s) / 2);

        buttons.clear();
        fields.clear();
        focus = null;
        String[] names = {"Log QSO", "Stop", "Monitor", "Erase", "Decode", "Enable Tx", "Halt Tx", "Tune",
                "Menus"};
        int bw = 50;
        for (int i = 0; i < names.length; i++) {
            int x = 3 + i * (bw + 3);
            final String n = names[i];
            switch (n) {
                case "Log QSO" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.log_qso"), () -> false, 0, () -> send("log")));
                case "Stop" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.stop"), () -> false, 0, () -> send("monitor 0")));
                case "Monitor" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.monitor"), () -> flag("mon"), GREEN_ON,
                        () -> send("monitor " + (flag("mon") ? 0 : 1))));
                case "Erase" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.erase"), () -> false, 0, this::erase));
                case "Decode" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.decode"),
                        () -> System.currentTimeMillis() < decodeFlashUntil, CYAN_ON,
                        () -> decodeFlashUntil = System.currentTimeMillis() + 700));
                case "Enable Tx" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> robot() ? L.t("garnofen.wsjt.auto_cq") : L.t("garnofen.wsjt.enable_tx"),
                        () -> robot() ? flag("bcq") : flag("en"), RED_ON,
                        () -> send("enable " + ((robot() ? flag("bcq") : flag("en")) ? 0 : 1))));
                case "Halt Tx" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.halt_tx"), () -> false, 0, () -> send("halt")));
                case "Tune" -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> robot() ? L.t("garnofen.wsjt.answer_cq") : L.t("garnofen.wsjt.tune"),
                        () -> robot() ? flag("bans") : flag("tune"), RED_ON,
                        () -> send(robot() ? "bans " + (flag("bans") ? 0 : 1) : "tune " + (flag("tune") ? 0 : 1))));
                case null, default -> buttons.add(new Btn(x, BTN_Y, bw, 12,
                        () -> L.t("garnofen.wsjt.menus"), () -> false, 0, () -> {
                        }));
            }
        }
        // Back button.
        buttons.add(new Btn(431, 0, 46, 8, () -> L.t("garnofen.wsjt.back"), () -> false, 0,
                this::back));

        // Band selector, DX-call controls, and Tx message text fields.
        buttons.add(new Btn(17, 183, 30, 12, () -> get("band") + " ▾", () -> false, 0,
                () -> bandMenu = !bandMenu));
        dxCallF = field(17, 208, 54, 11, t -> send("dxcall " + t));
        dxGridF = field(74, 208, 30, 6, t -> send("dxgrid " + t));
        buttons.add(new Btn(107, 207, 30, 11, () -> L.t("garnofen.wsjt.lookup"), () -> false, 0,
                () -> send("lookup")));
        buttons.add(new Btn(140, 207, 26, 11, () -> L.t("garnofen.wsjt.add"), () -> false, 0, () -> {
        }));
        // Copy the Rx frequency to Tx and back.
        int cx = RP_X;
        buttons.add(new Btn(cx, 218, 36, 10, () -> "Tx←Rx", () -> false, 0,
                () -> send("txhz " + num("rx", 1500))));
        buttons.add(new Btn(cx + 38, 218, 36, 10, () -> "Rx←Tx", () -> false, 0,
                () -> send("rxhz " + num("tx", 1500))));
        // Tx message strip.
        int tx0 = 322;
        buttons.add(new Btn(tx0, 191, 68, 10, () -> L.t("garnofen.wsjt.generate"), () -> false, 0,
                () -> send("gen")));
        for (int i = 0; i < 6; i++) {
            final int n = i + 1;
            int y = 203 + i * 10;
            txF[i] = field(tx0, y, 112, 37, t -> send("msg " + n + " " + t));
            // "Tx n" buttons send that message now.
            buttons.add(new Btn(451, y, 26, 9, () -> "Tx " + n, () -> false, 0, () -> send("now " + n)));
        }
        onState(stateHeader());
    }

    private String stateHeader() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : st.entrySet()) {
            if (!b.isEmpty()) {
                b.append('\u0001');
            }
            b.append(e.getKey() + "=" + e.getValue());
        }
        return b.toString();
    }

    private Field field(int x, int y, int w, int max, Consumer<String> commit) {
        Field f = new Field(x, y, w, max, commit);
        fields.add(f);
        return f;
    }

    private void erase() {
        long now = System.currentTimeMillis();
        if (now - lastErase < 1000) {
            lines.clear();
            send("erase");
        } else {
            lines.removeIf(l -> inRxPane(l));
        }
        lastErase = now;
    }

    private double dx(double mx) {
        return (mx - ox) / s;
    }

    private double dy(double my) {
        return (my - oy) / s;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = dx(event.x());
        double my = dy(event.y());
        int button = event.button();

        // The band menu is a popup drawn on top of the window.
        if (bandMenu) {
            List<Band> bands = bands();
            for (int i = 0; i < bands.size(); i++) {
                int y = 195 + i * 8;
                if (mx >= 17 && mx < 57 && my >= y && my < y + 8) {
                    send("band " + bands.get(i).label);
                    bandMenu = false;
                    return true;
                }
            }
            // A click on the band button falls through, and its toggle closes the menu.
            if (!(mx >= 17 && mx < 47 && my >= 183 && my < 195)) {
                bandMenu = false;
                return true;
            }
        }

        // A click starts (or moves) an edit; clicking anything else commits.
        Field clicked = null;
        for (Field f : fields) {
            if (f.contains(mx, my) && !f.readOnly) {
                clicked = f;
            }
        }
        if (focus != null && focus != clicked) {
            commit();
        }
        if (clicked != null) {
            focus = clicked;
            return true;
        }

        for (Btn b : buttons) {
            if (b.contains(mx, my)) {
                b.action.run();
                return true;
            }
        }
        // Clicking a "Next" radio selects that message.
        for (int i = 0; i < 6; i++) {
            int y = 203 + i * 10;
            if (mx >= 438 && mx < 448 && my >= y && my < y + 9) {
                send("next " + (i + 1));
                return true;
            }
        }
        if (clickControls(mx, my, button)) {
            return true;
        }

        // Scale, waterfall and spectrum: click sets Rx, Shift sets Tx,
        // right-click or Ctrl sets both.
        if (mx >= WF_X && mx < WF_X + WF_W && my >= SCALE_Y && my < SP_Y + SP_H) {
            int hz = (int) Math.round((mx - WF_X) / WF_W * HZ_MAX);
            Minecraft mc = Minecraft.getInstance();
            if (button == 1 || mc.hasControlDown()) {
                send("both " + hz);
            } else if (mc.hasShiftDown()) {
                send("txhz " + hz);
            } else {
                send("rxhz " + hz);
            }
            return true;
        }

        // Double-clicking a received decode picks it.
        if (doubleClick && button == 0) {
            for (Hit h : hits) {
                if (mx >= h.x0 && mx < h.x1 && my >= h.y0 && my < h.y1 && h.line.kind == 'R' && !robot()) {
                    Line l = h.line;
                    send("pick " + l.period() + " " + l.snr + " "
                            + String.format(Locale.ROOT, "%.1f", l.dt) + " " + l.hz + " " + l.msg);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean clickControls(double mx, double my, int button) {
        int cx = RP_X;
        if (robot()) {
            return false;
        }
        if (inBox(mx, my, cx, LOW_Y + 2)) {
            send("even " + (flag("even") ? 0 : 1));
            return true;
        }
        for (int k = 0; k < 2; k++) {
            int y = 194 + k * 12;
            String key = k == 0 ? "tx" : "rx";
            if (mx >= cx + 66 && mx < cx + 74 && my >= y && my < y + 5) {
                send(key + "hz " + (num(key, 1500) + step()));
                return true;
            }
            if (mx >= cx + 66 && mx < cx + 74 && my >= y + 5 && my < y + 10) {
                send(key + "hz " + (num(key, 1500) - step()));
                return true;
            }
        }

        if (inBox(mx, my, cx, 231)) {
            send("hold " + (flag("hold") ? 0 : 1));
            return true;
        }
        int ry = 241;
        if (mx >= cx + 66 && mx < cx + 74 && my >= ry && my < ry + 5) {
            send("rpt " + (num("rpt", -10) + 1));
            return true;
        }
        if (mx >= cx + 66 && mx < cx + 74 && my >= ry + 5 && my < ry + 10) {
            send("rpt " + (num("rpt", -10) - 1));
            return true;
        }
        if (inBox(mx, my, 17, STATUS_Y - 14)) {
            send("autoseq " + (flag("auto") ? 0 : 1));
            return true;
        }
        if (inBox(mx, my, 70, STATUS_Y - 14)) {
            send("call1st " + (flag("c1st") ? 0 : 1));
            return true;
        }
        return false;
    }

    private int step() {
        return Minecraft.getInstance().hasShiftDown() ? 100 : 10;
    }

    private static boolean inBox(double mx, double my, int x, int y) {
        return mx >= x && mx < x + 60 && my >= y && my < y + 9;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        double mx = dx(x);
        double my = dy(y);
        int dir = scrollY > 0 ? 1 : -1;
        int cx = RP_X;
        if (!robot() && mx >= cx && mx < cx + 76) {
            if (my >= 194 && my < 204) {
                send("txhz " + (num("tx", 1500) + dir * step()));
                return true;
            }
            if (my >= 206 && my < 216) {
                send("rxhz " + (num("rx", 1500) + dir * step()));
                return true;
            }
            if (my >= 241 && my < 251) {
                send("rpt " + (num("rpt", -10) + dir));
                return true;
            }
        }

        if (my >= PANE_BODY && my < PANE_BODY + PANE_ROWS * LINE_H) {
            if (mx < RP_X - 2) {
                scrollL = Math.max(0, scrollL + dir * 2);
            } else {
                scrollR = Math.max(0, scrollR + dir * 2);
            }
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    private void commit() {
        if (focus == null) {
            return;
        }
        Field f = focus;
        focus = null;
        f.commit.accept(f.text.strip());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (focus != null) {
            String c = event.codepointAsString().toUpperCase(Locale.ROOT);
            if (c.matches("[0-9A-Z +\\-./?]") && focus.text.length() < focus.max) {
                focus.text += c;
            }
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        Minecraft mc = Minecraft.getInstance();
        if (focus != null) {
            switch (key) {
                case 40, 43, 88 -> commit();
                case 41 -> {
                    focus = null;
                    onState(stateHeader());
                }
                case 42 -> {
                    if (!focus.text.isEmpty()) {
                        focus.text = focus.text.substring(0, focus.text.length() - 1);
                    }
                }
                default -> {
                }
            }
            return true;
        }
        if (mc.hasAltDown()) {
            // Alt shortcuts.
            switch (key) {
                case 7 -> decodeFlashUntil = System.currentTimeMillis() + 700;
                case 8 -> erase();
                case 11 -> send("halt");
                case 15, 20 -> send("log");
                case 16 -> send("monitor " + (flag("mon") ? 0 : 1));
                case 17 -> send("enable " + (flag("en") ? 0 : 1));
                case 23 -> send("tune " + (flag("tune") ? 0 : 1));
                default -> {
                    if (key >= 30 && key <= 35) {
                        send("now " + (key - 30 + 1)); // Alt+1..Alt+6
                    } else {
                        return super.keyPressed(event);
                    }
                }
            }
            return true;
        }
        if (key == 61) { // Clears the DX call and grid.
            send("dxcall ");
            send("dxgrid ");
            return true;
        }
        if (key == 41) {
            back();
            return true;
        }
        return super.keyPressed(event);
    }

    private void back() {
        leaving = true;
        backAt = System.currentTimeMillis();
        ClientPlayNetworking.send(new Payloads.Action(ref, "reopen", ""));
    }

    @Override
    public void tick() {
        super.tick();
        if (backAt > 0 && System.currentTimeMillis() - backAt > 1500) {
            backAt = 0;
            leaving = false;
            onClose();
        }
    }

    @Override
    public void removed() {
        if (!leaving) {
            ClientPlayNetworking.send(new Payloads.Action(ref, "close", ""));
        }
        wf.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // -- rendering ----------------------------------------------------------

    private List<Band> bands() {
        List<Band> out = new ArrayList<>();
        // Unknown rig names fall back to the HF rig's bands.
        RadioModel model;
        try {
            model = RadioModel.valueOf(get("rig"));
        } catch (IllegalArgumentException ignored) {
            model = RadioModel.HF_RIG;
        }
        for (Band b : Band.values()) {
            if (model.bands.contains(b)) out.add(b);
        }
        return out;
    }

    private boolean transmittingNow() {
        long u = utc();
        return !get("sending").isEmpty() && Ft8.period(u) == sendingPeriod && Math.floorMod(u, Ft8.PERIOD_MS) < 12640;
    }

    private String me() {
        return get("call");
    }

    private boolean inRxPane(Line l) {
        if (l.kind == 'T') return true;
        if (l.kind != 'R') return false;
        if (Math.abs(l.hz - num("rx", 1500)) <= 10) return true;
        Ft8.Msg m = Ft8.parse(l.msg);
        return !me().isEmpty() && m.kind() == Ft8.Kind.STD
                && (m.to().equals(me()) || m.from().equals(get("dx")));
    }

    private static int paletteColor(float v) {
        float t = Math.clamp(v, 0, 1) * (PALETTE.length - 1);
        int i = Math.min(PALETTE.length - 2, (int) t);
        float f = t - i;
        int[] a = PALETTE[i], b = PALETTE[i + 1];
        int r = Math.round(a[0] + (b[0] - a[0]) * f);
        int g = Math.round(a[1] + (b[1] - a[1]) * f);
        int bl = Math.round(a[2] + (b[2] - a[2]) * f);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    private int hzX(double hz) {
        return WF_X + (int) Math.round(hz / HZ_MAX * WF_W);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // No blur.
        g.fill(0, 0, width, height, 0x99000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        double mx = dx(mouseX);
        double my = dy(mouseY);

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(ox, oy);
        pose.scale(s, s);

        g.fill(0, 0, DW, DH, WIN);
        g.fill(0, 0, DW, 1, 0xFFB0B0B0);
        menuBar(g);
        wideGraph(g);
        panes(g);
        for (Btn b : buttons) {
            button(g, b, mx, my);
        }
        lowerLeft(g);
        centre(g);
        txMessages(g, mx, my);
        statusBar(g);
        if (bandMenu) {
            bandMenu(g, mx, my);
        }

        pose.popMatrix();
    }

    private void text(GuiGraphicsExtractor g, String t, float x, float y, int color) {
        Draw.smallText(g, font, t, x, y, color, T);
    }

    private float tw(String t) {
        return Draw.smallWidth(font, t, T);
    }

    private void menuBar(GuiGraphicsExtractor g) {
        g.fill(0, 0, DW, 8, 0xFFFFFFFF);
        float x = 4;
        for (String k : new String[]{"file", "configurations", "view", "mode", "decode", "save", "tools", "help"}) {
            String m = L.t("garnofen.wsjt.menu." + k);
            text(g, m, x, 2, BLACK);
            x += tw(m) + 7;
        }
        String right = (robot() ? L.t("garnofen.model.ft8_bot") : "WSJT-X   v2.7.0   by K1JT et al.") + "   " + me() + "  " + get("mygrid");
        text(g, right, 426 - tw(right), 2, DIM);
    }

    private void wideGraph(GuiGraphicsExtractor g) {
        // Frequency scale: ticks every 100 Hz, labels every 500 Hz.
        g.fill(WF_X, SCALE_Y, WF_X + WF_W, WF_Y, PANE);
        for (int hz = 0; hz <= HZ_MAX; hz += 100) {
            int x = hzX(hz);
            boolean big = hz % 500 == 0;
            g.fill(x, WF_Y - (big ? 4 : 2), x + 1, WF_Y, BLACK);
            if (big && hz > 0 && hz < HZ_MAX) {
                String l = String.valueOf(hz);
                Draw.smallText(g, font, l, x - Draw.smallWidth(font, l, 0.5f) / 2, SCALE_Y + 1, BLACK, 0.5f);
            }
        }

        int rx = num("rx", 1500), tx = num("tx", 1500);
        int r0 = hzX(rx), r1 = hzX(rx + Ft8.WIDTH);
        g.fill(r0, WF_Y - 5, r0 + 1, WF_Y, 0xFF0F9969);
        g.fill(r1, WF_Y - 5, r1 + 1, WF_Y, 0xFF0F9969);
        g.fill(r0, WF_Y - 1, r1 + 1, WF_Y, 0xFF0F9969);
        int t0 = hzX(tx), t1 = hzX(tx + Ft8.WIDTH);
        g.fill(t0, WF_Y - 10, t0 + 1, WF_Y - 6, RED_ON);
        g.fill(t1, WF_Y - 10, t1 + 1, WF_Y - 6, RED_ON);
        g.fill(t0, WF_Y - 10, t1 + 1, WF_Y - 9, RED_ON);

        // Waterfall.
        if (wf.moveTo(WF_X, WF_Y) || wfDirty) {
            wfDirty = false;
            for (int y = 0; y < WF_H; y++) {
                float[] row = rows[Math.floorMod(head - y, WF_H)];
                for (int c = 0; c < WF_W; c++) {
                    wf.fill(WF_X + c, WF_Y + y, WF_X + c + 1, WF_Y + y + 1, paletteColor(row[c]));
                }
            }
        }
        wf.draw(g);
        // One timestamp per period transition, at the 15-second boundary.
        for (int y = 0; y < WF_H - 1; y++) {
            long p0 = rowPeriod[Math.floorMod(head - y, WF_H)];
            long p1 = rowPeriod[Math.floorMod(head - y - 1, WF_H)];
            if (p0 != Long.MIN_VALUE && p1 != Long.MIN_VALUE && p0 != p1) {
                g.fill(WF_X, WF_Y + y, WF_X + WF_W, WF_Y + y + 1, 0x80FFFFFF);
                ZonedDateTime t = Instant.ofEpochMilli(p0 * Ft8.PERIOD_MS).atZone(ZoneOffset.UTC);
                Draw.smallText(g, font, String.format(Locale.ROOT, "%02d:%02d:%02d  %s",
                                t.getHour(), t.getMinute(), t.getSecond(), get("band")),
                        WF_X + 2, WF_Y + y + 1.5f, 0xFFFFFFFF, 0.45f);
            }
        }

        // Spectrum plot.
        for (int y = 0; y < SP_H; y++) {
            int b = Math.round(139 * (1 - y / (float) SP_H));
            g.fill(WF_X, SP_Y + y, WF_X + WF_W, SP_Y + y + 1, 0xFF000000 | b);
        }
        for (int c = 0; c < WF_W; c++) {
            int h = Math.round(Math.clamp((spectrum[c] - 0.15f) * 1.4f, 0, 1) * (SP_H - 1));
            g.fill(WF_X + c, SP_Y + SP_H - 1 - h, WF_X + c + 1, SP_Y + SP_H - h, 0xFF00FF00);
        }

        // Separator lines above the scale and below the spectrum.
        g.fill(WF_X - 1, SCALE_Y - 1, WF_X + WF_W + 1, SCALE_Y, 0xFF828790);
        g.fill(WF_X - 1, SP_Y + SP_H, WF_X + WF_W + 1, SP_Y + SP_H + 1, 0xFF828790);
    }

    private void panes(GuiGraphicsExtractor g) {
        hits.clear();
        String bandAct = L.t("garnofen.wsjt.band_activity");
        text(g, bandAct, LP_X + (PANE_W - tw(bandAct)) / 2, 73, BLACK);
        String rxFreq = L.t("garnofen.wsjt.rx_frequency");
        text(g, rxFreq, RP_X + (PANE_W - tw(rxFreq)) / 2, 73, BLACK);

        List<Line> left = new ArrayList<>();
        List<Line> right = new ArrayList<>();
        for (Line l : lines) {
            if (l.kind == 'R' || l.kind == 'B') {
                left.add(l);
            }
            if (inRxPane(l)) {
                right.add(l);
            }
        }
        pane(g, LP_X, left, scrollL, false);
        pane(g, RP_X, right, scrollR, true);
    }

    private void pane(GuiGraphicsExtractor g, int x, List<Line> list, int scroll, boolean rxPane) {
        int y0 = PANE_Y + 8;
        g.fill(x - 1, y0 - 1, x + PANE_W + 1, 167, PANE_EDGE);
        g.fill(x, y0, x + PANE_W, 166, PANE);
        text(g, "UTC", x + 3, y0 + 1, BLACK);
        text(g, "dB", x + 30, y0 + 1, BLACK);
        text(g, "DT", x + 44, y0 + 1, BLACK);
        text(g, "Freq", x + 56, y0 + 1, BLACK);
        text(g, L.t("garnofen.wsjt.message"), x + 82, y0 + 1, BLACK);
        g.fill(x, PANE_BODY - 1, x + PANE_W, PANE_BODY, 0xFFD8D8D8);

        int n = list.size();
        int maxScroll = Math.max(0, n - PANE_ROWS);
        if (rxPane) {
            scrollR = Math.min(scrollR, maxScroll);
        } else {
            scrollL = Math.min(scrollL, maxScroll);
        }
        scroll = Math.min(scroll, maxScroll);
        int first = Math.max(0, n - PANE_ROWS - scroll);

        String me = me();
        for (int i = 0; i < PANE_ROWS && first + i < n; i++) {
            Line l = list.get(first + i);
            int y = y0 + 7 + i * LINE_H;

            if (l.kind == 'B') {
                String sep = "--------------------------------------------------- " + l.msg;
                text(g, sep, x + 3, y + 0.5f, BLACK);
                continue;
            }

            Ft8.Msg m = Ft8.parse(l.msg);
            int bg = 0;
            if (l.kind == 'T') {
                bg = TX_BG;
            } else if (!me.isEmpty() && m.kind() == Ft8.Kind.STD && m.to().equals(me)) {
                bg = MYCALL_BG;
            } else if (m.kind() == Ft8.Kind.CQ) {
                bg = CQ_BG;
            }

            if (bg != 0) g.fill(x, y, x + PANE_W, y + LINE_H, bg);

            ZonedDateTime t = Instant.ofEpochMilli(l.ms).atZone(ZoneOffset.UTC);
            text(g, String.format(Locale.ROOT, "%02d%02d%02d", t.getHour(), t.getMinute(), t.getSecond()), x + 3, y + 0.5f, BLACK);
            if (l.kind == 'T') {
                // Own transmissions show "Tx" in place of dB and DT.
                text(g, "Tx", x + 30, y + 0.5f, BLACK);
            } else {
                String db = String.format(Locale.ROOT, "%3d", l.snr);
                text(g, db, x + 40 - tw(db), y + 0.5f, BLACK);
                String dt = String.format(Locale.ROOT, "%.1f", l.dt);
                text(g, dt, x + 53 - tw(dt), y + 0.5f, BLACK);
            }
            String hz = String.valueOf(l.hz);
            text(g, hz, x + 70 - tw(hz), y + 0.5f, BLACK);
            text(g, "~", x + 74, y + 0.5f, BLACK);
            text(g, l.msg, x + 82, y + 0.5f, BLACK);

            if (m.kind() == Ft8.Kind.CQ && !rxPane) {
                String c = country(m.from());
                if (!c.isEmpty()) {
                    text(g, c, x + PANE_W - 3 - tw(c), y + 0.5f, 0xFF404040);
                }
            }
            hits.add(new Hit(x, y, x + PANE_W, y + LINE_H, l));
        }
    }

    private static String country(String call) {
        String[][] p = {{"JA", "Japan"}, {"VK", "Australia"}, {"ZL", "New Zealand"}, {"VE", "Canada"}, {"PY", "Brazil"}, {"LU", "Argentina"}, {"ZS", "South Africa"}, {"EI", "Ireland"}, {"EA", "Spain"}, {"OH", "Finland"}, {"SM", "Sweden"}, {"LA", "Norway"}, {"SP", "Poland"}, {"OK", "Czech Rep."}, {"HA", "Hungary"}, {"YO", "Romania"}, {"UA9", "Asiatic Russia"}, {"UA", "European Russia"}, {"4X", "Israel"}, {"A6", "UAE"}, {"VU", "India"}, {"BY", "China"}, {"HS", "Thailand"}, {"9V", "Singapore"}, {"TF", "Iceland"}, {"CT", "Portugal"}, {"SV", "Greece"}, {"TA", "Turkey"}, {"KH6", "Hawaii"}, {"KL7", "Alaska"}, {"XE", "Mexico"}, {"CE", "Chile"}, {"5Z", "Kenya"}, {"CN", "Morocco"}, {"9A", "Croatia"}, {"ON", "Belgium"}, {"PA", "Netherlands"}, {"MC", "Minecraft"}, {"DL", "Germany"}, {"DK", "Germany"}, {"DB", "Germany"}, {"DM", "Germany"}, {"G", "England"}, {"F", "France"}, {"I", "Italy"}, {"W", "United States"}, {"K", "United States"}, {"N", "United States"}};
        for (String[] e : p) {
            if (call.startsWith(e[0])) {
                return e[1];
            }
        }
        return "";
    }

    private void button(GuiGraphicsExtractor g, Btn b, double mx, double my) {
        boolean on = b.on.getAsBoolean();
        boolean hover = b.contains(mx, my);
        int bg = on && b.onColor != 0 ? b.onColor : (hover ? BTN_HOVER : BTN);
        g.fill(b.x, b.y, b.x + b.w, b.y + b.h, hover ? HOVER_EDGE : BTN_EDGE);
        g.fill(b.x + 1, b.y + 1, b.x + b.w - 1, b.y + b.h - 1, bg);
        String l = b.label.get();
        // Buttons shorter than 11 px use smaller text.
        float scale = b.h < 11 ? 0.5f : 0.6f;
        float w = Draw.smallWidth(font, l, scale);
        Draw.smallText(g, font, l, b.x + (b.w - w) / 2, b.y + (b.h - 8 * scale) / 2 + 0.5f, BLACK, scale);
    }

    private void check(GuiGraphicsExtractor g, int x, int y, String label, boolean on) {
        g.fill(x, y + 1, x + 7, y + 8, 0xFF333333);
        g.fill(x + 1, y + 2, x + 6, y + 7, PANE);
        if (on) {
            Draw.lineQuad(g, x + 1.5f, y + 4.5f, x + 3, y + 6, BLACK, 1);
            Draw.lineQuad(g, x + 3, y + 6, x + 5.6f, y + 2.6f, BLACK, 1);
        }
        text(g, label, x + 9, y + 2, BLACK);
    }

    private void spin(GuiGraphicsExtractor g, int x, int y, String label, String value) {
        text(g, label, x, y + 2.5f, BLACK);
        g.fill(x + 28, y, x + 74, y + 10, 0xFF7A7A7A);
        g.fill(x + 29, y + 1, x + 66, y + 9, PANE);
        text(g, value, x + 64 - tw(value), y + 2.5f, BLACK);
        g.fill(x + 66, y + 1, x + 73, y + 9, BTN);
        Draw.smallText(g, font, "▴", x + 67.5f, y + 0.5f, BLACK, 0.5f);
        Draw.smallText(g, font, "▾", x + 67.5f, y + 4.5f, BLACK, 0.5f);
    }

    private void edit(GuiGraphicsExtractor g, Field f) {
        g.fill(f.x - 1, f.y - 1, f.x + f.w + 1, f.y + 10, f == focus ? HOVER_EDGE : 0xFF7A7A7A);
        g.fill(f.x, f.y, f.x + f.w, f.y + 9, f.readOnly ? 0xFFF4F4F4 : PANE);
        String t = f.text;
        while (tw(t) > f.w - 4 && !t.isEmpty()) {
            t = t.substring(1);
        }
        text(g, t, f.x + 2, f.y + 2.2f, BLACK);
        if (f == focus && System.currentTimeMillis() / 500 % 2 == 0) {
            float cx = f.x + 2 + tw(t);
            g.fill(Math.round(cx), f.y + 1, Math.round(cx) + 1, f.y + 8, BLACK);
        }
    }

    private void lowerLeft(GuiGraphicsExtractor g) {
        // Signal meter.
        int mx0 = 4, my0 = LOW_Y, mh = 62;
        g.fill(mx0, my0, mx0 + 9, my0 + mh, 0xFF7A7A7A);
        g.fill(mx0 + 1, my0 + 1, mx0 + 8, my0 + mh - 1, PANE);
        int b = Math.round(meterDb / 90 * (mh - 2));
        g.fill(mx0 + 2, my0 + mh - 1 - b, mx0 + 7, my0 + mh - 1, meterDb > 80 ? 0xFFFF0000 : 0xFF00C000);
        for (int db = 0; db <= 90; db += 30) {
            int y = my0 + mh - 1 - Math.round(db / 90f * (mh - 2));
            g.fill(mx0 + 8, y, mx0 + 10, y + 1, BLACK);
        }
        String dbs = Math.round(meterDb) + " dB";
        Draw.smallText(g, font, dbs, mx0 + 4.5f - Draw.smallWidth(font, dbs, 0.5f) / 2, my0 + mh + 2, BLACK, 0.5f);

        long dial = 0;
        try {
            dial = Long.parseLong(get("dial"));
        } catch (NumberFormatException ignored) {
        }
        // Dial frequency display, yellow on black.
        g.fill(50, LOW_Y, 168, 197, 0xFF000000);
        String f = String.format(Locale.ROOT, "%d.%03d %03d", dial / 1000000, (dial / 1000) % 1000, dial % 1000);
        float fw = Draw.smallWidth(font, f, 1.15f);
        Draw.smallText(g, font, f, 50 + (118 - fw) / 2, LOW_Y + 3.5f, YELLOW, 1.15f);

        text(g, "DX Call", 17, 201, BLACK);
        text(g, "DX Grid", 74, 201, BLACK);
        edit(g, dxCallF);
        edit(g, dxGridF);

        String az = "";
        double[] ad = Ft8.azDist(get("mygrid"), get("dxg"));
        if (ad != null) {
            az = String.format(Locale.ROOT, "Az: %d     %d km", Math.round(ad[0]), Math.round(ad[1]));
        }
        text(g, az, 17, 210 + 12, BLACK);
        String info = get("dxinfo");
        if (!info.isEmpty()) {
            text(g, info, 17, 210 + 20, DIM);
        }
        if (robot()) {
            text(g, L.t("garnofen.wsjt.robot_info"), 17, 238, DIM);
            text(g, L.t("garnofen.wsjt.qsos", num("qsos", 0)), 17, 248, BLACK);
        } else {
            check(g, 17, STATUS_Y - 14, "Auto Seq", flag("auto"));
            check(g, 70, STATUS_Y - 14, "Call 1st", flag("c1st"));
        }

        // UTC date and clock.
        ZonedDateTime t = Instant.ofEpochMilli(utc()).atZone(ZoneOffset.UTC);
        g.fill(171, LOW_Y, 238, LOW_Y + 34, BLACK);
        String date = String.format(Locale.ROOT, "%d %s %02d", t.getYear(),
                t.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), t.getDayOfMonth());
        String time = String.format(Locale.ROOT, "%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
        Draw.smallText(g, font, date, 171 + (67 - Draw.smallWidth(font, date, 0.8f)) / 2, LOW_Y + 5, YELLOW, 0.8f);
        Draw.smallText(g, font, time, 171 + (67 - Draw.smallWidth(font, time, 1.05f)) / 2, 198, YELLOW, 1.05f);
        text(g, robot() ? L.t(flag("peven") ? "garnofen.wsjt.robot_even" : "garnofen.wsjt.robot_odd") : "", 172, 219,
                DIM);
    }

    private void centre(GuiGraphicsExtractor g) {
        int cx = RP_X;
        if (robot()) {
            text(g, "Tx " + num("tx", 1500) + " Hz", cx, 196, BLACK);
            text(g, "Rx " + num("rx", 1500) + " Hz", cx, 208, BLACK);
            return;
        }
        check(g, cx, LOW_Y + 2, L.t("garnofen.wsjt.tx_even"), flag("even"));
        spin(g, cx, 194, "Tx", num("tx", 1500) + " Hz");
        spin(g, cx, 206, "Rx", num("rx", 1500) + " Hz");
        check(g, cx, 231, L.t("garnofen.wsjt.hold_tx"), flag("hold"));
        spin(g, cx, 241, L.t("garnofen.wsjt.report"), String.valueOf(num("rpt", -10)));
    }

    private void txMessages(GuiGraphicsExtractor g, double mx, double my) {
        // Tab strip above the Tx messages; the first tab is active.
        int x0 = 322;
        for (int i = 0; i < 3; i++) {
            int tx = x0 + i * 14;
            g.fill(tx, LOW_Y, tx + 13, 189, i == 0 ? PANE : BTN);
            g.fill(tx, 189, tx + 13, 190, i == 0 ? PANE : BTN_EDGE);
            text(g, String.valueOf(i + 1), tx + 5, 183, i == 0 ? BLACK : DIM);
        }
        text(g, L.t("garnofen.wsjt.next"), 435, 193, BLACK);
        text(g, L.t("garnofen.wsjt.now"), 457, 193, BLACK);
        int next = num("next", 6);
        for (int i = 0; i < 6; i++) {
            int y = 203 + i * 10;
            edit(g, txF[i]);
            radio(g, 440, y + 1, next == i + 1);
        }
    }

    // Radio-button glyph: a 7x7 outline with a white interior and a dot when on.
    private static void radio(GuiGraphicsExtractor g, int x, int y, boolean on) {
        int[] w = {3, 5, 7, 7, 7, 5, 3};
        for (int r = 0; r < 7; r++) {
            g.fill(x + (7 - w[r]) / 2, y + r, x + (7 + w[r]) / 2, y + r + 1, 0xFF333333);
        }
        int[] in = {1, 3, 5, 5, 5, 3, 1};
        for (int r = 0; r < 7; r++) {
            if (r > 0 && r < 6) {
                g.fill(x + (7 - in[r]) / 2, y + r, x + (7 + in[r]) / 2, y + r + 1, PANE);
            }
        }
        if (on) {
            g.fill(x + 2, y + 3, x + 5, y + 4, BLACK);
            g.fill(x + 3, y + 2, x + 4, y + 5, BLACK);
        }
    }

    private void statusBar(GuiGraphicsExtractor g) {
        g.fill(0, STATUS_Y - 1, DW, STATUS_Y, 0xFFD0D0D0);

        boolean tx = transmittingNow();
        String first;
        int bg;
        if (tx) {
            first = flag("tune") ? "Tx: TUNE" : "Tx: " + get("sending");
            bg = flag("tune") ? RED_ON : SENDING;
        } else if (flag("mon") && flag("on")) {
            first = L.t("garnofen.wsjt.receiving");
            bg = RECEIVING;
        } else {
            first = flag("on") ? L.t("garnofen.wsjt.monitoring_off") : L.t("garnofen.wsjt.radio_off");
            bg = 0xFFD0D0D0;
        }
        g.fill(1, STATUS_Y + 1, 120, STATUS_Y + 8, bg);
        text(g, first, 4, STATUS_Y + 2.5f, BLACK);

        g.fill(122, STATUS_Y + 1, 146, STATUS_Y + 8, FT8_LABEL);
        text(g, "FT8", 134 - tw("FT8") / 2, STATUS_Y + 2.5f, BLACK);

        String last = get("last").isEmpty() ? "" : L.t("garnofen.wsjt.last_tx", get("last"));
        text(g, last, 150, STATUS_Y + 2.5f, BLACK);

        if (!"DIGI".equals(get("mode"))) {
            text(g, L.t("garnofen.wsjt.not_digi"), 300, STATUS_Y + 2.5f, 0xFFC00000);
        }

        // Progress through the current 15-second period.
        long u = utc();
        int sec = (int) (Math.floorMod(u, Ft8.PERIOD_MS) / 1000);
        int px = 416;
        g.fill(px, STATUS_Y + 1, 478, STATUS_Y + 8, 0xFFBCBCBC);
        g.fill(px + 1, STATUS_Y + 2, 477, STATUS_Y + 7, 0xFFE6E6E6);
        int fillW = Math.round(((476 - px)) * (Math.floorMod(u, Ft8.PERIOD_MS) / 15000f));
        g.fill(px + 1, STATUS_Y + 2, px + 1 + fillW, STATUS_Y + 7, 0xFF06B025);
        String prog = sec + "/15";
        text(g, prog, px + (478 - px - tw(prog)) / 2, STATUS_Y + 2.5f, BLACK);
    }

    private void bandMenu(GuiGraphicsExtractor g, double mx, double my) {
        List<Band> bands = bands();
        int h = bands.size() * 8;
        g.nextStratum();
        g.fill(16, 194, 58, 196 + h, 0xFF7A7A7A);
        g.fill(17, 195, 57, 195 + h, PANE);
        for (int i = 0; i < bands.size(); i++) {
            int y = 195 + i * 8;
            boolean hover = mx >= 17 && mx < 57 && my >= y && my < y + 8;
            if (hover) {
                g.fill(17, y, 57, y + 8, HOVER_EDGE);
            }
            text(g, bands.get(i).label, 20, y + 1.5f, hover ? PANE : BLACK);
        }
    }
}
