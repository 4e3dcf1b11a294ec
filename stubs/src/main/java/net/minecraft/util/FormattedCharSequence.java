// Stand-in for Minecraft's FormattedCharSequence: the stand-in keeps the plain text of a line.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
