package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.registry.ModItems;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * HUD S-meter for the handheld radio: an analogue needle, frequency and mode,
 * the signal reading in S-units and dBm, and the battery level. It is anchored
 * to the top-right corner of the screen.
 */
public final class HudMeter {
    private HudMeter() {}

    // The gauge: angle 0 = straight up, the scale sweeps -46..+46 degrees.
    // RADIUS is the scale arc; the needle reaches 2px past it and is clipped.
    private static final int W = 96;
    private static final int H = 54;
    private static final float RADIUS = 40;
    // S-unit labels on the arc: S1..S9, then dB over S9.
    private static final String[] LABELS = {"1", "3", "5", "7", "9", "+20", "+40", "+60"};
    // Precomputed label offsets from the pivot. The scale is non-uniform:
    // S1..S9 fill the first 0.55 of the travel, the 60 dB over S9 the rest.
    private static final float[] LABEL_DX = new float[LABELS.length];
    private static final float[] LABEL_DY = new float[LABELS.length];
    static {
        // Label positions as 0..1 fractions of the reading. The loop below turns them into needle
        // travel, so the "9" label at 0.6 lands at 0.55, the S9 point of the arc.
        float[] frac = {0.06666667f, 0.2f, 0.33333334f, 0.46666667f, 0.6f, 0.73333335f, 0.8666667f, 1f};
        for (int i = 0; i < LABELS.length; i++) {
            float f = frac[i];
            // same 0..1 -> travel mapping as the needle
            float a = i < 4 ? f * 0.55f / 0.6f : 0.55f + (f - 0.6f) / 0.4f * 0.45f;
            // Travel 0 maps to -46 degrees and travel 1 to +46. The "9" label at a = 0.55 sits at
            // 4.6 degrees, just right of vertical.
            double r = Math.toRadians(-46 + 92 * a);
            float labelR = RADIUS + 4;
            LABEL_DX[i] = (float) Math.sin(r) * labelR;
            // DY is the upward distance from the pivot. Render subtracts it from cy because screen
            // y grows downward.
            LABEL_DY[i] = (float) Math.cos(r) * labelR;
        }
    }

    private static final PixelCanvas FACE = new PixelCanvas("hud s-meter", W, H);

    private static boolean enabled;
    private static Payloads.@Nullable RadioStatus status;
    private static long statusAt;
    private static float needle; // smoothed scale fraction 0..1

    // Held radio, cached per tick.
    private static @Nullable RadioSettings held;
    /**
     * -1 means the held radio shows no battery bar. Only on() writes this, as a side effect of
     * finding a powered radio.
     */
    private static float battery = -1;
    // Battery readout, formatted only when the percentage changes.
    private static int batteryPercent = -1;
    private static String batteryText = "";
    // "146.520 NFM" — reformatted only when the handheld's settings change.
    private static @Nullable RadioSettings freqFor;
    private static String freqText = "";
    // S-text + dBm, recomputed only when a new status packet arrives.
    private static Payloads.@Nullable RadioStatus textStatus;
    private static @Nullable RadioSettings textSettings;
    private static double textUnits;
    private static String sTextCache = "--";
    private static String dbmText = "";

    public static void load() {
        ClientConfig.load();
        enabled = ClientConfig.htSMeterOverlay;
    }

    private static void save() {
        ClientConfig.htSMeterOverlay = enabled;
        ClientConfig.save();
    }

    public static boolean enabled() { return enabled; }

    public static void toggle() {
        enabled = !enabled;
        save();
        subscribe();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable(
                    enabled ? "garnofen.hud.on" : "garnofen.hud.off"));
        }
    }

    public static void subscribe() {
        // Tells the server whether to stream handheld status for the HUD.
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPlayNetworking.send(new Payloads.Action(
                    Payloads.RadioRef.HANDHELD, "hud_meter", enabled ? "on" : "off"));
        }
    }

    public static void onStatus(Payloads.RadioStatus s) {
        status = s;
        statusAt = Util.getMillis();
    }

    /** Client tick (not frame): cache the held handheld + refresh per-tick text. */
    public static void tick(Minecraft mc) {
        held = enabled ? handheld(mc) : null;
        // This must follow the handheld() call, which refreshes battery. For example, 0.734 gives
        // 73 and "73%"; the string is rebuilt only when that integer changes.
        if (held != null && batteryPercent != Math.round(battery * 100)) {
            batteryPercent = Math.round(battery * 100);
            batteryText = batteryPercent + "%";
        }
        if (held == null) FACE.close(); // don't hold mesh memory while idle
    }

    private static @Nullable RadioSettings handheld(Minecraft mc) {
        if (mc.player == null) return null;
        // Hands are searched before the inventory, so a radio in hand wins and battery describes
        // that one.
        for (InteractionHand h : InteractionHand.values()) {
            RadioSettings s = on(mc.player.getItemInHand(h));
            if (s != null) return s;
        }
        for (ItemStack st : mc.player.getInventory()) {
            RadioSettings s = on(st);
            if (s != null) return s;
        }
        return null;
    }

    // A powered handheld; also records its battery level (-1 when no bar).
    private static @Nullable RadioSettings on(ItemStack st) {
        if (!st.is(ModItems.HANDHELD)) return null;
        RadioSettings s = st.get(ModItems.RADIO_SETTINGS);
        if (s == null || !s.on()) return null;
        // This is reached only for a powered handheld, so skipped stacks never overwrite the
        // reading. When nothing matches, the last value stays.
        battery = ItemBattery.barVisible(st) ? (float) ItemBattery.fraction(st) : -1;
        return s;
    }

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (!enabled) return;
        RadioSettings s = held;
        if (s == null || mc.player == null) return;
        Payloads.RadioStatus st = status;
        Font font = mc.font;

        int w = W;
        int h = H;
        int x = g.guiWidth() - w - 4;
        int y = 4;
        // A status older than 1500 ms counts as stale: the needle falls to 0 and the reading shows
        // "--". A true fresh also implies st is non-null for the uses below.
        boolean fresh = st != null && Util.getMillis() - statusAt < 1500;
        boolean tx = fresh && st.txRemaining() > 0;

        // Face geometry — pivot below the visible window.
        float cx = x + w / 2f;
        float cy = y + h - 2f; // pivot 2px above the bottom edge
        float radius = RADIUS;

        // Face: dark body + meter window, cached in the canvas and only
        // regenerated when the origin moves.
        if (FACE.moveTo(x, y)) paintFace(FACE, x, y, w, h, cx, cy, radius);
        FACE.draw(g);

        // Scale numbers outside the arc.
        for (int i = 0; i < LABELS.length; i++) {
            float lx = cx + LABEL_DX[i];
            float ly = cy - LABEL_DY[i];
            float lw = Draw.smallWidth(font, LABELS[i], 0.5f);
            Draw.smallText(g, font, LABELS[i], lx - lw / 2f, ly - 3, i >= 5 ? 0xCCC01818 : 0xCC202020, 0.5f);
        }

        // Needle: receive => S-units from the dBm (6 dB per unit, S9 at the
        // mode's level for the frequency); transmit => pegged high. The two
        // strings are recomputed only when the packet or the settings change.
        if (fresh && (st != textStatus || s != textSettings)) {
            textStatus = st;
            textSettings = s;
            // Each S-unit is 6 dB from the mode's S9 level. If s9 were -73 dBm and the signal -85
            // dBm, units = 9 - 12/6 = 7.
            textUnits = 9.0 + (st.signal() - Mode.s9(s.frequency())) / 6.0;
            sTextCache = sText(textUnits);
            dbmText = String.format(Locale.ROOT, "%.0f dBm", st.signal());
        }
        double sUnits = 0;
        float target;
        if (tx) target = 0.90f;
        else if (fresh) {
            sUnits = textUnits;
            // Up to S9, travel 0..0.55 is linear in S-units, with negatives pinned to 0. Above S9,
            // dB over S9 (capped at 60) fill 0.55..1. For example, 14 units is +30 dB, giving 0.55
            // + 0.5 * 0.45 = 0.775.
            target = sUnits <= 9 ? (float) Math.max(0, sUnits) / 9f * 0.55f
                    : 0.55f + (float) Math.min(60, (sUnits - 9) * 6) / 60f * 0.45f;
        } else target = 0;
        // Faster attack than decay.
        needle += (target - needle) * (target > needle ? 0.4f : 0.1f);
        double na = Math.toRadians(-46 + 92 * Mth.clamp(needle, 0, 1));
        // Needle clipped to the meter window.
        g.enableScissor(x + 2, y + 2, x + w - 2, y + 38);
        Draw.lineQuad(g, cx, cy, cx + (float) Math.sin(na) * (radius + 2),
                cy - (float) Math.cos(na) * (radius + 2), 0xDD101010, 1);
        g.disableScissor();

        // Readouts below the window. Freq again recomputed only on a real
        // change, not every frame it is drawn.
        if (s != freqFor) {
            freqFor = s;
            freqText = RadioSettings.formatMhz(s.frequency()) + " " + s.mode().label;
        }
        String reading = tx ? "TX" : fresh ? sTextCache : "--";
        Draw.smallText(g, font, freqText, x + 4, y + 41, 0xDDE8F0C0, 0.7f);
        Draw.smallText(g, font, reading,
                x + w - 4 - Draw.smallWidth(font, reading, 0.7f), y + 41,
                tx ? 0xDDFF5050 : 0xDDFFD27A, 0.7f); // red while transmitting
        if (fresh) Draw.smallText(g, font, dbmText, x + 4, y + 47.5f, 0xAA9AA3AD, 0.6f);

        // A negative battery means the held radio has no bar, so the icon and percentage are
        // skipped.
        if (battery >= 0) battery(g, font, x + w - 4, y + 47);
    }

    private static void battery(GuiGraphicsExtractor g, Font font, int right, int top) {
        float f = Mth.clamp(battery, 0, 1);
        int color = f < 0.15f ? 0xDDFF4040 : f < 0.5f ? 0xDDFFD040 : 0xDD60E070;
        // Below 5% the bars and text flash, switching every 400 ms.
        boolean blink = f < 0.05f && Util.getMillis() / 400 % 2 == 0;
        int bx = right - 14;
        int by = top;
        // Battery outline with a terminal nub.
        g.fill(bx, by, bx + 13, by + 1, 0xCCE0E0E0);
        g.fill(bx, by + 5, bx + 13, by + 6, 0xCCE0E0E0);
        g.fill(bx, by, bx + 1, by + 6, 0xCCE0E0E0);
        g.fill(bx + 12, by, bx + 13, by + 6, 0xCCE0E0E0);
        g.fill(bx + 13, by + 2, bx + 14, by + 4, 0xCCE0E0E0);
        g.fill(bx + 1, by + 1, bx + 12, by + 5, 0x88000000);
        // Any charge above zero shows at least one of five bars. For example, 0.08 rounds to 0 and
        // is raised to 1; 0.9 gives 5.
        int bars = f <= 0 ? 0 : Math.max(1, Math.round(f * 5));
        if (!blink) {
            for (int i = 0; i < bars; i++) {
                // Bars are 1px wide on a 2px pitch, at x offsets 2..10, inside the 11px interior.
                g.fill(bx + 2 + i * 2, by + 2, bx + 3 + i * 2, by + 4, color);
            }
        }
        Draw.smallText(g, font, batteryText,
                bx - 2 - Draw.smallWidth(font, batteryText, 0.6f), top + 0.5f,
                blink ? 0x55FF4040 : color, 0.6f);
    }

    /** Bezel, meter window and dotted scale arc; the part past S9 (55% of
     *  the travel) is drawn in red. */
    private static void paintFace(PixelCanvas c, int x, int y, int w, int h,
                                   float cx, float cy, float radius) {
        c.clear(0);
        c.fill(x, y, x + w, y + h, 0x66000000);
        c.fill(x + 2, y + 2, x + w - 2, y + 38, 0x88F1E7C9); // meter window

        // 91 dots span the full travel. Dots past 0.55 of it are red, marking the dB-over-S9
        // region.
        for (int i = 0; i <= 90; i++) { // dotted scale arc
            float a = i / 90f;
            double r = Math.toRadians(-46 + 92 * a);
            int tx = Math.round(cx + (float) Math.sin(r) * radius);
            int ty = Math.round(cy - (float) Math.cos(r) * radius);
            c.fill(tx, ty, tx + 1, ty + 1, a > 0.55f ? 0xCCD02020 : 0xCC202020);
        }
    }

    private static String sText(double s) {
        if (s >= 9) {
            // dB over S9 are rounded to the nearest 10. For example, 12.5 units is 21 dB, shown as
            // "S9+20"; 9.7 units is 4.2 dB, shown as "S9".
            int over = (int) Math.round((s - 9) * 6 / 10.0) * 10;
            return over > 0 ? "S9+" + over : "S9";
        }
        // Below 9, units round to the nearest whole, so 8.6 reads "S9"; negatives read "S0".
        return "S" + Math.max(0, (int) Math.round(s));
    }

}
