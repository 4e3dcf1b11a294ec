// Stand-in for Minecraft's StreamEncoder: the buffer comes first.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
