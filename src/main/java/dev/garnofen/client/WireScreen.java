/*
 * A dialog for editing one wire antenna's length and slope, opened from a WireOpen payload that
 * supplies the block position and the starting values. init seeds two edit boxes from those values
 * and adds preset-length buttons that only rewrite the length box. apply, reached from the Done
 * button or two key codes, validates both boxes and either sends a WireSet payload and closes, or
 * leaves an error line for extractRenderState to draw. Length travels in decimetres on the wire
 * and is edited in metres.
 */
package dev.garnofen.client;

import dev.garnofen.network.Payloads;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class WireScreen extends Screen {
    private static final int W = 260;
    private static final int H = 132;
    /**
     * Preset lengths in metres; each becomes one button whose click only replaces the length box
     * text.
     */
    private static final double[] CLASSIC = {8.8, 10.7, 17.7, 21.6, 25.6, 35.7, 41.1};

    private final BlockPos pos;
    /**
     * Length as received, in decimetres; every init reseeds the box from it, so text typed before
     * a re-init is replaced.
     */
    private final int lengthDm;
    private final int slope;
    private EditBox length;
    private EditBox angle;
    private Component error = Component.empty();

    public WireScreen(Payloads.WireOpen p) {
        super(Component.translatable("garnofen.wire.title"));
        this.pos = p.pos();
        this.lengthDm = p.lengthDm();
        this.slope = p.slope();
    }

    @Override
    protected void init() {
        int l = (width - W) / 2;
        int t = (height - H) / 2;
        length = addRenderableWidget(new EditBox(font, l + 120, t + 26, 60, 16,
                Component.translatable("garnofen.wire.length_box")));
        // Decimetres to metres with one decimal, e.g. 177 becomes "17.7".
        length.setValue(String.format(Locale.ROOT, "%.1f", lengthDm / 10.0));
        angle = addRenderableWidget(new EditBox(font, l + 120, t + 48, 60, 16,
                Component.translatable("garnofen.wire.slope_box")));
        angle.setValue(Integer.toString(slope));

        // Buttons step 35 px and are 33 wide, so seven of them end at x 251, inside the 260-wide
        // panel.
        for (int i = 0; i < CLASSIC.length; i++) {
            double m = CLASSIC[i];
            addRenderableWidget(Button.builder(
                    Component.literal(String.format(Locale.ROOT, "%.1f", m)),
                            b -> length.setValue(String.format(Locale.ROOT, "%.1f", m)))
                    .bounds(l + 8 + i * 35, t + 82, 33, 14)
                    .build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> apply())
                .bounds(l + W - 68, t + H - 24, 60, 16)
                .build());
        setInitialFocus(length);
    }

    private void apply() {
        try {
            // A comma is accepted as the decimal mark, so "17,7" parses as 17.7.
            double m = Double.parseDouble(length.getValue().trim().replace(',', '.'));
            int s = Integer.parseInt(angle.getValue().trim());
            // Out-of-range values are thrown into the same catch as unparsable text, so both show
            // one error naming the 2-200 m and 0-70 limits.
            if (m < 2 || m > 200 || s < 0 || s > 70) throw new NumberFormatException();
            // Metres are rounded back to decimetres, e.g. 17.74 becomes 177.
            ClientPlayNetworking.send(new Payloads.WireSet(pos, (int) Math.round(m * 10), s));
            onClose();
        } catch (NumberFormatException e) {
            error = Component.translatable("garnofen.wire.error",
                    String.format(Locale.ROOT, "%.0f", 2.0),
                    String.format(Locale.ROOT, "%.0f", 200.0),
                    70);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // These two key codes submit like Done and are consumed, so the default key handling never
        // sees them.
        if (event.key() == 40 || event.key() == 88) {
            apply();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int l = (width - W) / 2;
        int t = (height - H) / 2;
        // A panel one pixel larger is filled first, so the later inner fill leaves a one-pixel
        // border.
        g.fill(l - 1, t - 1, l + W + 1, t + H + 1, 0xFF5A5E66);
        g.fill(l, t, l + W, t + H, 0xFF22252A);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int l = (width - W) / 2;
        int t = (height - H) / 2;
        g.text(font, L.t("garnofen.antenna.random_wire"), l + 8, t + 8, 0xFFFFB238, false);
        g.text(font, L.t("garnofen.wire.length"), l + 8, t + 30, 0xFFD8DCE2, false);
        g.text(font, L.t("garnofen.wire.slope"), l + 8, t + 52, 0xFFD8DCE2, false);
        g.text(font, L.t("garnofen.wire.hint"), l + 8, t + 70, 0xFF8A9099, false);
        // The error starts empty, so this line draws nothing until apply fails.
        g.text(font, error, l + 8, t + H - 20, 0xFFFF6050, false);
    }
}
