// Stand-in for the Gridworks mod's power grid: supplies every loaded device each tick; the game's grid and charge gestures set it.
package net.antwire.gridworks.grid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Grid {
    /** What a 12 V DC feed delivers unless `grid` says otherwise. */
    public static final double DC_VOLTS = 12.6;

    private Grid() {}

    /** Once per JVM, before the mods load: the multimeter item. */
    public static void install() {
        throw new UnsupportedOperationException("Gridworks stand-in: comes with the issue \"Gridworks\"");
    }

    /** One tick: every loaded device's demand, then its supply. */
    public static void tick(ServerLevel level) {
    }

    /** The `grid <watts> [dc volts]` gesture. */
    public static void set(double watts, double dcVolts) {
    }

    /** The `charge <minutes>` gesture: the held item's cell takes what it can. */
    public static void charge(ServerPlayer player, double minutes) {
    }
}
