// Stand-in for Minecraft's EditBox: a text field that keeps its value, takes typed characters and Backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int BACKSPACE = 42;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;
    private int cursor;
    /** The other end of the selection; equal to the cursor when nothing is selected. */
    private int highlight;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void moveCursorToEnd(boolean extendSelection) {
        cursor = value.length();
        if (!extendSelection) highlight = cursor;
    }

    public void setHighlightPos(int pos) {
        highlight = Math.clamp(pos, 0, value.length());
    }

    /** Typed text replaces the selection, within the maximum length. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isVisible() || !isFocused()) return false;
        String typed = event.codepointAsString();
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        if (value.length() - (to - from) + typed.length() <= maxLength) {
            value = value.substring(0, from) + typed + value.substring(to);
            cursor = highlight = from + typed.length();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isVisible() || !isFocused() || event.key() != BACKSPACE) return false;
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        if (from == to && from > 0) from--;
        value = value.substring(0, from) + value.substring(to);
        cursor = highlight = from;
        return true;
    }

    /** The value, or the hint while the box is empty and unfocused. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        String text = value.isEmpty() && !isFocused() && hint != null ? hint.getString() : value;
        g.text(font, text, bordered ? getX() + 4 : getX(), bordered ? getY() + (getHeight() - 8) / 2 : getY(), 0xFFE0E0E0);
    }
}
