// Stand-in for Fabric API's ServerPlayNetworking: only what this mod calls, plus the entry for payloads from the client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.StandInGame;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type))
            throw new IllegalArgumentException(type.id() + " must be registered before it gets a receiver");
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Only types registered clientbound can reach a client; the game knows which ones its client takes. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().has(type) && StandInGame.current().accepts(player, type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        StandInGame.current().deliver(player, PayloadTypeRegistry.clientboundPlay().transmit(payload));
    }

    /** A payload the client sent as this player: through its codec, then to the receiver on the game thread. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T back = PayloadTypeRegistry.serverboundPlay().transmit(payload);
        var handler = (PlayPayloadHandler<T>) RECEIVERS.get(back.type());
        if (handler != null) handler.receive(back, () -> player);
    }

    /**
     * Offers only player(), where Fabric's context also gives the server and a response sender.
     */
    public interface Context {
        ServerPlayer player();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
