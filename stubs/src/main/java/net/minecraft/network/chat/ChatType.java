// Stand-in for Minecraft's ChatType: plain chat and /me emotes, each with how a line is shown.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** {@code format} takes the sender's name, then the message. */
public record ChatType(String format) {
    public static final ResourceKey<ChatType> CHAT = key("chat");
    public static final ResourceKey<ChatType> EMOTE_COMMAND = key("emote_command");

    private static ResourceKey<ChatType> key(String name) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("chat_type"), Identifier.withDefaultNamespace(name));
    }

    public static Bound bind(ResourceKey<ChatType> type, Entity sender) {
        ChatType chatType = new ChatType(EMOTE_COMMAND.equals(type) ? "* %s %s" : "<%s> %s");
        return new Bound(new Holder.Reference<>(type, chatType), sender.getName());
    }

    public record Bound(Holder<ChatType> chatType, Component name) {
        public Component decorate(Component content) {
            return Component.literal(String.format(Locale.ROOT, chatType.value().format, name.getString(), content.getString()));
        }
    }
}
