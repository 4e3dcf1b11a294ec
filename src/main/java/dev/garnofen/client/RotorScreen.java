/*
 * Shows a rotator control panel for the block at data.pos(). init lays out the panel origin, the
 * dial centre and eleven buttons; each frame then draws the card, the cached dial face, spot
 * markers, the target line and an eased needle from the current RotorData. Clicks on a button or
 * inside the dial send a RotorSet carrying a bearing in degrees, or -1 to stop, and onData
 * replaces the state the next frame draws from. Closing sends a "close" Action and releases the
 * dial canvas. init must run before rendering or clicks, because it sets left, top, cx and cy.
 */
package dev.garnofen.client;

import dev.garnofen.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Antenna rotator controller: RC-5-style dial with azimuth presets, step/stop
 * buttons and a heading/turning status line.
 */
public class RotorScreen extends Screen {

    private static final int W = 300;
    private static final int H = 250;
    private Payloads.RotorData data;
    private int left;
    private int top;
    private int cx;
    private int cy;
    /**
     * Dial radius in pixels. The canvas is 2R+9 wide, so the rim disc of radius R+4 fits inside
     * it.
     */
    private static final int R = 88;

    /**
     * target is an absolute bearing for compass presets, a signed step for the ±10 buttons, and
     * -999 for STOP. The hit box is 12 px tall, includes its left and top edges and excludes its
     * right and bottom edges.
     */
    private record Btn(int x, int y, int w, String label, float target) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + 12;
        }
    }

    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Angle the needle is drawn at. It starts at the reported azimuth so the needle does not sweep
     * when the screen opens. It is never wrapped, and sin/cos accept any value.
     */
    private float shown;

    // Cached raster of the static dial face; target line, needle and labels are drawn over it.
    private final PixelCanvas dial = new PixelCanvas("rotor dial", 2 * R + 9, 2 * R + 9);

    /**
     * Indexed by degrees / 30, so 0° maps to index 0 and 330° to index 11.
     */
    private static final String[] DIAL_LABELS = {
        "N", "30", "60", "E", "120", "150", "S", "210", "240", "W", "300", "330"
    };

    public RotorScreen(Payloads.RotorData data) {
        super(Component.translatable("block.garnofen.antenna_rotor"));
        this.data = data;
        this.shown = data.azimuth();
    }

    public BlockPos pos() {
        return data.pos();
    }

    public void onData(Payloads.RotorData d) {
        this.data = d;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;
        cx = left + W / 2;
        // The 22 px header plus a 6 px gap puts the dial's top edge at top + 28.
        cy = top + 22 + R + 6;
        buttons.clear();
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int x = left + 8;
        for (int i = 0; i < 8; i++) {
            // The bearing i*45 gives N=0, NE=45 and so on up to NW=315. Buttons are 33 px wide on
            // a 35 px pitch.
            buttons.add(new Btn(x, top + H - 30, 33, labels[i], i * 45));
            x += 35;
        }
        buttons.add(new Btn(left + 8, top + H - 16, 50, "-10°", -10f));
        buttons.add(new Btn(left + 60, top + H - 16, 50, "+10°", 10f));
        buttons.add(new Btn(left + 112, top + H - 16, 50, "STOP", -999f));
    }

    private void set(float target) {
        ClientPlayNetworking.send(new Payloads.RotorSet(data.pos(), target));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Btn b : buttons) {
            if (b.contains(event.x(), event.y())) {
                // For a step button, Java's % keeps the sign, hence the +360. At azimuth 5, "-10°"
                // gives ((5-10)%360+360)%360 = 355.
                if (b.target == -999f) {
                    set(-1f);
                } else if (b.label.startsWith("-") || b.label.startsWith("+")) {
                    set(((data.azimuth() + b.target) % 360 + 360) % 360);
                } else {
                    set(b.target);
                }
                return true;
            }
        }
        // Click inside the dial sets the bearing directly.
        double dx = event.x() - cx;
        double dy = event.y() - cy;
        if (dx * dx + dy * dy <= (double) R * R) {
            // Screen y grows downward, so -dy points north. A click straight right (dx>0, dy=0)
            // gives 90 (E), and a click straight below the centre gives 180 (S).
            float az = (float) ((Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360);
            set(Math.round(az));
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        // Sent before the canvas is closed and the superclass cleanup runs.
        ClientPlayNetworking.send(new Payloads.Action(new Payloads.RadioRef(data.pos(), false), "close", ""));
        dial.close();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, this.width, this.height, 0x88000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // soft drop shadow, so the card lifts off the game
        g.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
        Draw.panel(g, left, top, W, H, 0xFF3A3D42, 0xFF1F2124);
        g.text(font, "RC-5 ROTOR CONTROLLER", left + 8, top + 4, 0xFFC8CCD2, false);
        Draw.smallText(g, font, L.r(data.antenna()), left + 8, top + 14, 0xFF9AA3AD, 0.65f);

        // Dial: one cached raster holding the face, rim, range rings and tick marks,
        // redrawn only when the canvas moves. Labels stay text.
        if (dial.moveTo(cx - R - 4, cy - R - 4)) {
            dial.clear(0);
            dial.disc(cx, cy, R + 4, 0xFF0A0C0F);
            dial.disc(cx, cy, R, 0xFFEDE3C4);
            for (int ring = 1; ring <= 3; ring++) circle(dial, cx, cy, R * ring / 3.6f, 0xFFC9BC97);
            for (int d = 0; d < 360; d += 5) {
                double rad = Math.toRadians(d);
                // Ticks are 7 px every 30°, 4 px every 10° and 2 px at the remaining 5° marks.
                float len = d % 30 == 0 ? 7 : (d % 10 == 0 ? 4 : 2);
                dial.line(
                        cx + (float) Math.sin(rad) * (R - len),
                        cy - (float) Math.cos(rad) * (R - len),
                        cx + (float) Math.sin(rad) * R,
                        cy - (float) Math.cos(rad) * R,
                        0xFF303030,
                        1);
            }
        }
        dial.draw(g);
        for (int d = 0; d < 360; d += 30) {
            double rad = Math.toRadians(d);
            String l = DIAL_LABELS[d / 30];
            float w = Draw.smallWidth(font, l, 0.6f);
            Draw.smallText(
                    g,
                    font,
                    l,
                    cx + (float) Math.sin(rad) * (R - 14) - w / 2f,
                    cy - (float) Math.cos(rad) * (R - 14) - 3,
                    l.length() == 1 ? 0xFFB01818 : 0xFF303030,
                    0.6f);
        }
        // DX spots from the antenna: callsign ticks at their bearing, distance encoded radially.
        for (Payloads.DxSpot s : data.spots()) {
            double rad = Math.toRadians(s.bearing());
            // The square root spreads near spots out and packs far ones together. km is capped at
            // 20000, which maps to 74.8 px, and 5000 km lands at 37.4 px.
            float dist = (float) (74.8 * Math.sqrt(Math.min(20000, s.km()) / 20000.0));
            int x = Math.round(cx + (float) Math.sin(rad) * dist);
            int y = Math.round(cy - (float) Math.cos(rad) * dist);
            Draw.disc(g, x, y, 1, 0xFF1E6FD0);
            Draw.smallText(g, font, s.call(), x + 2, y - 2, 0xFF1E4F90, 0.5f);
        }
        // A negative target means stopped, which is what STOP's -1 produces.
        if (data.target() >= 0) {
            double tr = Math.toRadians(data.target());
            Draw.lineQuad(
                    g, cx, cy, cx + (float) Math.sin(tr) * (R - 2), cy - (float) Math.cos(tr) * (R - 2), 0xFF1EA0FF, 1);
        }
        // The needle glides toward the reported heading each frame. The shortest
        // turn is measured on the drawn angle (shown vs heading) so a drift across
        // the 0/360 wrap never swings the needle the long way round.
        shown += (((data.azimuth() - shown) % 360 + 540) % 360 - 180) * 0.30f;
        double hr = Math.toRadians(shown);
        Draw.lineQuad(
                g,
                cx,
                cy,
                cx + (float) Math.sin(hr) * (R - 6),
                cy - (float) Math.cos(hr) * (R - 6),
                0xFFE04010,
                2);
        Draw.disc(g, cx, cy, 4, 0xFF303030);
        // The heading is wrapped into 0..360 and zero-padded to three digits, for example 5 prints
        // as 005.
        String status = String.format(Locale.ROOT, "HEADING %03.0f°", (data.azimuth() + 360) % 360)
                + (data.target() >= 0
                        ? String.format(Locale.ROOT, "   → %03.0f°  TURNING", data.target())
                        : "   STOPPED");
        g.text(font, status, left + 8, top + H - 44, data.target() >= 0 ? 0xFFFFB627 : 0xFF60E080, false);
        for (Btn b : buttons) {
            boolean hover = b.contains(mouseX, mouseY);
            Draw.panel(g, b.x, b.y, b.w, 12, hover ? 0xFF55595F : 0xFF46494E, hover ? 0xFF2E3034 : 0xFF26282B);
            float tw = Draw.smallWidth(font, b.label, 0.7f);
            Draw.smallText(g, font, b.label, b.x + (b.w - tw) / 2f, b.y + 3, 0xFFE0E4E8, 0.7f);
        }
        Draw.smallText(g, font, L.t("garnofen.rotor.hint"), left + 168, top + H - 13, 0xFF8A939C, 0.65f);
        // Called last, so anything the superclass draws appears over the custom panel.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    // Dotted circle ring plotted pixel by pixel into the cached dial.
    private static void circle(PixelCanvas c, int cx, int cy, float r, int color) {
        // Uses about three points per pixel of radius, with at least 24 points. The outer ring,
        // with r = 88*3/3.6 ≈ 73.3, gets 219 points.
        int steps = (int) Math.max(24, r * 3);
        for (int i = 0; i < steps; i++) {
            double t = 2 * Math.PI * i / steps;
            int x = Math.round(cx + (float) Math.cos(t) * r);
            int y = Math.round(cy + (float) Math.sin(t) * r);
            c.fill(x, y, x + 1, y + 1, color);
        }
    }
}
