// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public record ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) implements Packet<ClientGamePacketListener> {
    public enum Action {
        UPDATE_DISPLAY_NAME
    }
}
