// Stand-in for Minecraft's SharedConstants: only what this mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private SharedConstants() {}

    /** Any data version will do: the mod only writes it into a fresh options file. */
    public static WorldVersion getCurrentVersion() {
        // Every call makes a new version object with the same fixed data version, while the game
        // returns the version of the build that is running.
        return () -> new DataVersion(4556, "main");
    }
}
