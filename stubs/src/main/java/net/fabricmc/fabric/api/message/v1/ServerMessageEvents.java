// Stand-in for Fabric API's ServerMessageEvents: only what this mod calls.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    /** False from any listener cancels the broadcast; later listeners are then not asked. */
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(ls -> (message, sender, params) ->
            ls.stream().allMatch(l -> l.allowChatMessage(message, sender, params)));
    public static final Event<AllowCommandMessage> ALLOW_COMMAND_MESSAGE = new Event<>(ls -> (message, source, params) ->
            ls.stream().allMatch(l -> l.allowCommandMessage(message, source, params)));

    private ServerMessageEvents() {}

    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }

    public interface AllowCommandMessage {
        boolean allowCommandMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound params);
    }
}
