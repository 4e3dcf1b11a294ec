// Stand-in for Fabric API's PayloadTypeRegistry: only what this mod calls, plus the round trip the game sends through.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends ByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND =
            new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND =
            new PayloadTypeRegistry<>(RegistryFriendlyByteBuf::new);

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new HashMap<>();
    private final Function<ByteBuf, B> wrap;

    private PayloadTypeRegistry(Function<ByteBuf, B> wrap) {
        this.wrap = wrap;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * This returns nothing, where Fabric's register hands back the type paired with its codec. A
     * duplicate type throws in both.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) throw new IllegalArgumentException(type.id() + " is registered twice");
    }

    boolean has(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    /** Encodes and decodes the payload as the wire would; like Fabric, an unregistered type throws. */
    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> T transmit(T payload) {
        var codec = (StreamCodec<B, T>) codecs.get(payload.type());
        if (codec == null) throw new IllegalArgumentException(payload.type().id() + " is not a registered payload type");
        B buf = wrap.apply(Unpooled.buffer());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException(payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return back;
    }
}
