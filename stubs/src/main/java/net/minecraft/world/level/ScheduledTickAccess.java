// Stand-in for Minecraft's ScheduledTickAccess: only the type this mod names; nothing is scheduled.
package net.minecraft.world.level;

/**
 * Empty, unlike the game's interface, which schedules block and fluid ticks.
 */
public interface ScheduledTickAccess {
}
