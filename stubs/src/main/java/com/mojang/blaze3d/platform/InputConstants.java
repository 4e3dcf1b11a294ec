// Stand-in for Blaze3D's InputConstants: only what this mod calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** No key: a mapping with it is never pressed. */
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }
}
