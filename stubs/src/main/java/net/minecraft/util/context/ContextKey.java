// Stand-in for Minecraft's ContextKey: a typed key of loot parameters.
package net.minecraft.util.context;

public record ContextKey<T>(String name) {
}
