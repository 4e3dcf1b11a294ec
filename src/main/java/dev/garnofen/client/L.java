package dev.garnofen.client;

import dev.garnofen.Tr;

import net.minecraft.client.resources.language.I18n;

/**
 * Translation helpers for client-side text.
 */
public final class L {
    private L() {}

    public static String t(String key, Object... args) {
        return I18n.get(key, args); // %s fill via minecraft's own formatter
    }

    /**
     * Lookups go through I18n::get, so they follow the client's selected language.
     */
    public static String r(String text) {
        return Tr.resolve(text, I18n::get);
    }
}
