// Stand-in for Minecraft's CommandSourceStack: only what this mod calls, plus what the game needs to run commands.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player, or the console when player is null. Feedback prints as "[cmd] ...". */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Broadcast, it also goes to the other operators online as "[Name: message]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        String text = message.get().getString();
        MinecraftServer.out.println("[cmd] " + text);
        if (!broadcastToOps) return;
        String name = player == null ? "Server" : player.getName().getString();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != player && server.getPlayerList().isOp(p)) p.sendSystemMessage(Component.literal("[" + name + ": " + text + "]"));
        }
    }

    public void sendFailure(Component message) {
        MinecraftServer.out.println("[cmd] " + message.getString());
    }
}
