// Stand-in for Minecraft's KeyEvent: key codes are USB HID numbers, as the mod compares them.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
