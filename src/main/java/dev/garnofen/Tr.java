package dev.garnofen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Packs a translation key and its args into a plain string
 * (START {@code key} SEP {@code arg}... END) that can later be resolved to text
 * or turned into a translatable Component. Plain strings pass through untouched.
 */
public final class Tr {
    /**
     * Marker chars. Keys and args must not contain them, or the packed string will split in the
     * wrong place.
     */
    public static final char START = 14;
    public static final char SEP = 29;
    public static final char END = 15;

    private Tr() {}

    /** Pack {@code key} with its args into an encoded string. */
    public static String t(String key, Object... args) {
        // t("a.b", 3, "x") gives START a.b SEP 3 SEP x END. Args are appended as strings, so a
        // null arg becomes "null". An arg can itself be a t(...) string; it is nested.
        StringBuilder sb = new StringBuilder().append(START).append(key);
        for (Object a : args) sb.append(SEP).append(a);
        return sb.append(END).toString();
    }

    /**
     * One START anywhere makes the whole string count as encoded.
     */
    public static boolean encoded(String s) { return s.indexOf(START) >= 0; }

    /**
     * Resolve an encoded message to a plain string with every packed key run
     * through {@code format}. Non-encoded text passes through.
     */
    public static String resolve(String s, BiFunction<String, Object[], String> format) {
        if (!encoded(s)) return s;
        // The cursor is a one-element array so nested calls advance the same position.
        int[] pos = {0};
        return parse(s, pos, format, false);
    }

    private static String parse(String s, int[] pos, BiFunction<String, Object[], String> format,
                                boolean inArg) {
        StringBuilder out = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            // Inside an arg, SEP or END ends the arg without consuming it, and the caller handles
            // it. At top level, both are copied as plain text.
            if (inArg && (c == SEP || c == END)) break;
            pos[0]++;
            if (c != START) { out.append(c); continue; }
            int k = pos[0];
            while (pos[0] < s.length() && s.charAt(pos[0]) != SEP && s.charAt(pos[0]) != END) pos[0]++;
            String key = s.substring(k, pos[0]);
            List<Object> args = new ArrayList<>();
            while (pos[0] < s.length() && s.charAt(pos[0]) == SEP) {
                pos[0]++;
                // Nested keys in an arg are resolved first, so format always receives Strings.
                args.add(parse(s, pos, format, true));
            }
            // A missing END is tolerated, so truncated input still formats.
            if (pos[0] < s.length() && s.charAt(pos[0]) == END) pos[0]++;
            out.append(format.apply(key, args.toArray()));
        }
        return out.toString();
    }

    /**
     * Turn an encoded message into a Component: each key becomes a translatable
     * component with its args as nested Components; plain text becomes literals.
     */
    public static MutableComponent component(String s) {
        if (!encoded(s)) return Component.literal(s);
        int[] pos = {0};
        return comp(s, pos, false);
    }

    private static MutableComponent comp(String s, int[] pos, boolean inArg) {
        MutableComponent out = Component.empty();
        StringBuilder plain = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (inArg && (c == SEP || c == END)) break;
            pos[0]++;
            if (c != START) { plain.append(c); continue; }
            // Pending plain text is flushed before each translatable part to keep the original
            // order.
            if (!plain.isEmpty()) {
                out.append(Component.literal(plain.toString()));
                plain.setLength(0);
            }
            int k = pos[0];
            while (pos[0] < s.length() && s.charAt(pos[0]) != SEP && s.charAt(pos[0]) != END) pos[0]++;
            String key = s.substring(k, pos[0]);
            List<Object> args = new ArrayList<>();
            while (pos[0] < s.length() && s.charAt(pos[0]) == SEP) {
                pos[0]++;
                args.add(comp(s, pos, true));
            }
            if (pos[0] < s.length() && s.charAt(pos[0]) == END) pos[0]++;
            out.append(Component.translatable(key, args.toArray()));
        }
        if (!plain.isEmpty()) out.append(Component.literal(plain.toString()));
        return out;
    }
}
