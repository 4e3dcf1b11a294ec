// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer type of play payloads; registries are not needed.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf buf) {
        super(buf);
    }
}
