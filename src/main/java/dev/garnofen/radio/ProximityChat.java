package dev.garnofen.radio;

import dev.garnofen.config.HamConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * When {@code proximityChat} is on, player chat and emotes go only to players
 * within {@code proximityChatRange} of the speaker.
 *
 * <p>The global broadcast is denied and the message re-sent per recipient with
 * {@code sendChatMessage}.
 */
public final class ProximityChat {
	/**
	 * This holds each player's last hint time, so the "nobody heard" hint appears at most once a
	 * minute.
	 */
	private static final Map<UUID, Long> HINTED = new HashMap<>();

	private ProximityChat() {}

	public static void register() {
		ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
			!HamConfig.get().proximityChat || deliver(message, sender, params));
		ServerMessageEvents.ALLOW_COMMAND_MESSAGE.register((message, source, params) -> {
			if (HamConfig.get().proximityChat && params.chatType().is(ChatType.EMOTE_COMMAND)
				&& source.getEntity() instanceof ServerPlayer sender)
				return deliver(message, sender, params);
			return true; // ordinary commands and /say pass through untouched
		});
	}

	/** @return false to cancel vanilla's global broadcast */
	private static boolean deliver(PlayerChatMessage message, ServerPlayer sender,
								   ChatType.Bound params) {
		MinecraftServer server = sender.level().getServer();
		double range = HamConfig.get().proximityChatRange;
		server.logChatMessage(message.decoratedContent(), params, "Proximity");
		var out = OutgoingChatMessage.create(message);
		int heard = 0;
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			// The sender always gets their own line. Other players need the same level and must be
			// within range, compared squared to skip a square root.
			if (p != sender && (p.level() != sender.level() || p.distanceToSqr(sender) > range * range))
				continue;
			p.sendChatMessage(out, sender.shouldFilterMessageTo(p), params);
			if (p != sender) heard++;
		}
		// There is no hint when the sender is alone on the server, since nobody could have heard
		// anyway.
		if (heard == 0 && server.getPlayerList().getPlayerCount() > 1) {
			long now = System.currentTimeMillis();
			Long last = HINTED.get(sender.getUUID());
			if (last == null || now - last > 60_000L) {
				HINTED.put(sender.getUUID(), now);
				sender.sendSystemMessage(Component.translatable("garnofen.chat.nobody_heard",
					(int) range).withStyle(ChatFormatting.GRAY));
			}
		}
		// Every recipient has already been sent the message above, so returning true would deliver
		// it a second time.
		return false;
	}
}
