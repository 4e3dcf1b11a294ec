// Stand-in for Minecraft's ClientPacketListener: a type shell; the client has one while it is connected.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
