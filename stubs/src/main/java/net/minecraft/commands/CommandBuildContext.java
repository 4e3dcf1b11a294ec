// Stand-in for Minecraft's CommandBuildContext: only the type, which the mod receives and ignores.
package net.minecraft.commands;

public interface CommandBuildContext {
}
