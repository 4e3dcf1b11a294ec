// Stand-in for Minecraft's MinecraftServer: only what this mod calls, plus what the stand-in game drives.
package net.minecraft.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** One overworld in a world folder that exists on disk. */
public class MinecraftServer {
    /** Where players' messages, sounds and command feedback are printed; the game or a test may swap it. */
    public static PrintStream out = System.out;

    /** The player at the game's one client; what others would see prints as "[to NAME] ...". */
    public ServerPlayer clientPlayer;

    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldDir, long seed) {
        try {
            this.worldDir = Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld = new ServerLevel(this, seed);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** One server tick: the level's time goes on, then the mod's end-of-tick listeners run, as Fabric hooks them. */
    public void tickServer() {
        // Minecraft's tick also fires the start-of-tick event, ticks connections and autosaves;
        // only these two steps happen here.
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** The server log's line of a chat message, tagged with the prefix when there is one. */
    public void logChatMessage(Component message, ChatType.Bound params, String prefix) {
        out.println("[log] " + (prefix == null ? "" : "[" + prefix + "] ") + params.decorate(message).getString());
    }

    /** Chat or an emote that no listener took over: into the log, then to every player. */
    public void broadcastChat(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params) {
        logChatMessage(message.decoratedContent(), params, null);
        OutgoingChatMessage out = OutgoingChatMessage.create(message);
        for (ServerPlayer p : playerList.getPlayers()) p.sendChatMessage(out, sender.shouldFilterMessageTo(p), params);
    }
}
