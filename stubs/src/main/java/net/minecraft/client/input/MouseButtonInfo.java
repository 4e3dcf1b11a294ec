// Stand-in for Minecraft's MouseButtonInfo: the button (0 left, 1 right) and modifier keys of a click.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
