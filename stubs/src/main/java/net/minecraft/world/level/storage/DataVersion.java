// Stand-in for Minecraft's DataVersion: only what this mod calls.
package net.minecraft.world.level.storage;

public record DataVersion(int version, String series) {
}
