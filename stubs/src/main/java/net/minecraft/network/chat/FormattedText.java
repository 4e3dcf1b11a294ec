// Stand-in for Minecraft's FormattedText: the plain string is all the stand-in game needs.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
