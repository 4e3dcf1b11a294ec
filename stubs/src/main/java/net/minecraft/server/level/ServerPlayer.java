// Stand-in for Minecraft's ServerPlayer: only what this mod calls, plus what the game needs to run a player.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** What a player without the game's one client would see prints as "[to NAME] ...". */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public void sendChatMessage(OutgoingChatMessage message, boolean filtered, ChatType.Bound params) {
        // Every player gets the message and the filtered flag is ignored; Minecraft also skips
        // players whose chat visibility is not full.
        print("chat", params.decorate(message.content()));
    }

    public boolean shouldFilterMessageTo(ServerPlayer other) {
        // Always false here; Minecraft filters when either player has text filtering on, except
        // for messages to oneself.
        return false;
    }

    /** Null means the plain name; the mod's mixin adds the call sign here. */
    public Component getTabListDisplayName() {
        return null;
    }

    /** Operators run commands at level 4, everyone else at 0. */
    public CommandSourceStack createCommandSourceStack() {
        MinecraftServer server = level().getServer();
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(this) ? 4 : 0);
    }

    @Override
    protected void print(String kind, Component message) {
        if (level().getServer().clientPlayer == this) super.print(kind, message);
        else MinecraftServer.out.println("[to " + getName().getString() + "] [" + kind + "] " + message.getString());
    }
}
