// Stand-in for Minecraft's WorldVersion: only what this mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion dataVersion();
}
