// Stand-in for Minecraft's EntityArgument: only what this mod calls; takes a player name or @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    /** The name is resolved when the command runs, against the players online then. */
    @Override
    public String parse(String token) {
        return token;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String who = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player = who.equals("@s") ? source.getPlayerOrException()
                : source.getServer().getPlayerList().getPlayerByName(who);
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }
}
