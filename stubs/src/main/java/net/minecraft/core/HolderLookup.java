// Stand-in for Minecraft's HolderLookup: only the type this mod names.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access for block-entity data; the stand-in's registries are static, so it carries nothing. */
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
