// Stand-in for Minecraft's StreamMemberEncoder: the value comes first.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
