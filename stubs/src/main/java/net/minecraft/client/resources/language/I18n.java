// Stand-in for Minecraft's I18n: only what this mod calls; the language is en_us.json, as for chat components.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
