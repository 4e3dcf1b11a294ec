// Stand-in for Minecraft's OutgoingChatMessage: the text a recipient is sent.
package net.minecraft.network.chat;

@FunctionalInterface
public interface OutgoingChatMessage {
    Component content();

    static OutgoingChatMessage create(PlayerChatMessage message) {
        return message::decoratedContent;
    }
}
