// Stand-in for Minecraft's PlayerChatMessage: the message text only, no signatures.
package net.minecraft.network.chat;

public record PlayerChatMessage(Component decoratedContent) {
}
