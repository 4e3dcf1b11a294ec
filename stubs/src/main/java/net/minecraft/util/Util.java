// Stand-in for Minecraft's Util: only what this mod calls.
package net.minecraft.util;

public final class Util {
    private Util() {}

    /** Monotonic milliseconds, not wall-clock time. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
