// Stand-in for Minecraft's ChatFormatting: only the formats this mod uses.
package net.minecraft;

/**
 * Unlike Minecraft's ChatFormatting, these constants carry no formatting code, name or colour
 * value.
 */
public enum ChatFormatting {
    AQUA, DARK_GRAY, GOLD, GRAY, GREEN, RED, YELLOW
}
