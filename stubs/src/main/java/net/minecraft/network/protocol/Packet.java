// Stand-in for Minecraft's Packet: a type only.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
