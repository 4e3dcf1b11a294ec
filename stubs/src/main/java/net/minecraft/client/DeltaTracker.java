// Stand-in for Minecraft's DeltaTracker: a type shell, the stand-in game's frames have no partial ticks.
package net.minecraft.client;

public interface DeltaTracker {
}
