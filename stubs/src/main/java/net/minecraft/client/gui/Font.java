// Stand-in for Minecraft's Font: a fixed-width font, 6 px a character and 9 px a line, so layout is deterministic.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.clamp(maxWidth / CHAR_WIDTH, 0, text.length()));
    }

    /** Wraps at the last space that fits (the space is dropped), or mid-word when no space does. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                lines.add(new FormattedCharSequence(rest.substring(0, cut > 0 ? cut : max)));
                rest = rest.substring(cut > 0 ? cut + 1 : max);
            }
            lines.add(new FormattedCharSequence(rest));
        }
        return lines;
    }
}
