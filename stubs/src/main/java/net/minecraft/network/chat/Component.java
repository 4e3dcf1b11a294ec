// Stand-in for Minecraft's Component: only what this mod calls, plus accessors for tests.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public interface Component extends FormattedText {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The translation key, or null for literal text. */
    String key();

    /** The literal text, or null for a translatable. */
    String text();

    List<Object> args();

    List<Component> getSiblings();

    List<ChatFormatting> formats();
}
