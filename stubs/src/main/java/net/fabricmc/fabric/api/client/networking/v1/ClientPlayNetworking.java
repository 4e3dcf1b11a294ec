// Stand-in for Fabric API's ClientPlayNetworking: only what this mod calls, joined to the server through the payload codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        // There is no check that the type was first registered with PayloadTypeRegistry. Fabric
        // throws in that case, as ServerPlayNetworking in these stubs does.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the client takes this type, which is what the server's canSend asks. */
    public static boolean canReceive(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** On its way to the server as the client's player; without a connection it is lost, as in the game. */
    public static void send(CustomPacketPayload payload) {
        // With no connection the payload is dropped silently, where Fabric's send throws an
        // IllegalStateException.
        if (Minecraft.getInstance().getConnection() != null) StandInGame.current().sendToServer(payload);
    }

    /** A payload that came out of its codec, handed to its receiver on the client thread. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        var handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        Minecraft mc = Minecraft.getInstance();
        if (handler != null) handler.receive(payload, new Context() {
            @Override
            public Minecraft client() {
                return mc;
            }

            @Override
            public LocalPlayer player() {
                return mc.player;
            }
        });
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
