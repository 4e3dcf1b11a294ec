// Stand-in for Minecraft's KeyMapping: a queue of presses and the held state, both driven by the game's key gestures.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final int key;
    private int clicks;
    private boolean down;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    public int key() {
        return key;
    }

    /** Takes one queued press; the mod loops until none are left. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        if (down) clicks++;
        this.down = down;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
