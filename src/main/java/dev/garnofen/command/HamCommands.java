/*
 * Builds the Brigadier trees for /callsign and /garnofen, routing each branch to a handler that
 * reads or writes shared singletons: HamData for callsigns and logbooks, DxManager for spots,
 * Ionosphere for propagation state and HamConfig for proximity chat. Operator setters change those
 * singletons in place and then call the matching status handler, so the reply always shows the new
 * state. The self-service and operator callsign paths share setCall, which validates, stores and
 * then pushes a display-name update to every client.
 */
package dev.garnofen.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.garnofen.config.HamConfig;
import dev.garnofen.dx.DxManager;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.radio.Band;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.world.HamData;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command tree for /callsign and /garnofen. Each handler's return value is the command result: 1
 * or 0 for set and status commands, and a count for the cluster and log commands.
 */
public final class HamCommands {
    /**
     * A simple callsign shape: 1-3 character prefix, a digit, and a 1-4 letter suffix.
     */
    private static final java.util.regex.Pattern CALLSIGN = java.util.regex.Pattern.compile("^[A-Z0-9]{1,3}[0-9][A-Z]{1,4}$");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HamCommands() {
    }

    /**
     * Branches guarded by requires are hidden and rejected for sources below gamemaster permission
     * level. Propagation, log, cluster and the proximity status query stay open to everyone.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("callsign")
                .executes(ctx -> {
                    // Throws CommandSyntaxException when the source is not a player, such as the
                    // server console, so this branch and the self-set branch below only work
                    // in-game.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    ctx.getSource().sendSuccess(() -> Component.translatable("garnofen.cmd.your_callsign",
                                    Component.literal(HamData.get().callsign(p.getUUID())).withStyle(ChatFormatting.GOLD)),
                            false);
                    return 1;
                })
                .then(Commands.argument("call", StringArgumentType.word())
                        .executes(ctx -> setCall(ctx, ctx.getSource().getPlayerOrException()))));

        dispatcher.register(Commands.literal("garnofen")
                .then(Commands.literal("propagation").executes(HamCommands::propagation))
                .then(Commands.literal("log").executes(HamCommands::log))
                .then(Commands.literal("cluster").executes(ctx -> {
                    java.util.List<String> spots = DxManager.spots();
                    ctx.getSource().sendSuccess(() -> Component.translatable("garnofen.cmd.cluster", spots.size())
                            .withStyle(ChatFormatting.GOLD), false);
                    for (String spot : spots.subList(0, Math.min(15, spots.size()))) {
                        ctx.getSource().sendSuccess(() -> Component.literal(spot).withStyle(ChatFormatting.AQUA), false);
                    }
                    // Returns the full spot count, not the number of lines shown.
                    return spots.size();
                }))
                .then(Commands.literal("callsign")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("call", StringArgumentType.word())
                                        .executes(ctx -> setCall(ctx, EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("sfi")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("value", FloatArgumentType.floatArg(60f, 350f))
                                .executes(ctx -> {
                                    // Brigadier rejects values outside 60 to 350 before this runs.
                                    // The value is written to the live ionosphere and is not saved
                                    // here.
                                    dev.garnofen.propagation.Ionosphere.get().sfi = FloatArgumentType.getFloat(ctx, "value");
                                    return propagation(ctx);
                                })))
                .then(Commands.literal("kindex")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 9))
                                .executes(ctx -> {
                                    // The K index is limited to 0 to 9 by the argument type.
                                    dev.garnofen.propagation.Ionosphere.get().kIndex = IntegerArgumentType.getInteger(ctx, "value");
                                    return propagation(ctx);
                                })))
                .then(Commands.literal("proximitychat")
                        .executes(HamCommands::proximityStatus)
                        .then(Commands.literal("on")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setProximity(ctx, true)))
                        .then(Commands.literal("off")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> setProximity(ctx, false)))
                        .then(Commands.literal("range")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("blocks", IntegerArgumentType.integer(1, 10000))
                                        .executes(ctx -> {
                                            // The 1 to 10000 bound matches the clamp that
                                            // HamConfig.load applies, so a reload keeps the same
                                            // value. Saving at once writes the change to disk.
                                            HamConfig.get().proximityChatRange = IntegerArgumentType.getInteger(ctx, "blocks");
                                            HamConfig.save();
                                            return proximityStatus(ctx);
                                        }))))
                .then(Commands.literal("es")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("foEs", FloatArgumentType.floatArg(0f, 20f))
                                .executes(ctx -> {
                                    dev.garnofen.propagation.Ionosphere i = dev.garnofen.propagation.Ionosphere.get();
                                    i.foEs = FloatArgumentType.getFloat(ctx, "foEs");
                                    // A positive foEs opens a window that ends 12000 past the
                                    // current gameTime(), for example 5000 gives 17000, while 0
                                    // clears the window by setting esUntil to 0.
                                    i.esUntil = i.foEs > 0 ? i.gameTime() + 12000L : 0L;
                                    return propagation(ctx);
                                }))));
    }

    /**
     * Writes the flag and saves before reporting, so the status line reflects the stored setting.
     */
    private static int setProximity(CommandContext<CommandSourceStack> ctx, boolean on) {
        HamConfig.get().proximityChat = on;
        HamConfig.save();
        return proximityStatus(ctx);
    }

    private static int proximityStatus(CommandContext<CommandSourceStack> ctx) {
        HamConfig c = HamConfig.get();
        // Passing true also sends the status line to other operators and the server log. The range
        // is shown only while proximity chat is on.
        ctx.getSource().sendSuccess(() -> (c.proximityChat
                ? Component.translatable("garnofen.cmd.proximity_on", c.proximityChatRange)
                : Component.translatable("garnofen.cmd.proximity_off")).withStyle(ChatFormatting.GOLD), true);
        // The command result is 1 when enabled and 0 when disabled, so it encodes the state.
        return c.proximityChat ? 1 : 0;
    }

    private static int setCall(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        // Uppercasing with the root locale lets "mc1abc" become "MC1ABC", which matches as prefix
        // "MC", digit "1" and suffix "ABC".
        String call = StringArgumentType.getString(ctx, "call").toUpperCase(java.util.Locale.ROOT);
        if (!CALLSIGN.matcher(call).matches()) {
            ctx.getSource().sendFailure(Component.translatable("garnofen.cmd.bad_callsign"));
            return 0;
        }
        // A false result from setCallsign is reported as already taken, and nothing is broadcast.
        if (!HamData.get().setCallsign(target.getUUID(), call)) {
            ctx.getSource().sendFailure(Component.translatable("garnofen.cmd.callsign_taken", call));
            return 0;
        }
        // refresh the player's display name for everyone
        target.level().getServer().getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(
                net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, target));
        // Broadcast to operators with the target's name, so an operator setting another player's
        // callsign is recorded.
        ctx.getSource().sendSuccess(() -> Component.translatable("garnofen.cmd.callsign_set",
                        target.getName().getString(), Component.literal(call).withStyle(ChatFormatting.GOLD)),
                true);
        return 1;
    }

    private static int propagation(CommandContext<CommandSourceStack> ctx) {
        Ionosphere iono = Ionosphere.get();
        CommandSourceStack src = ctx.getSource();
        // The fractional hour gives the minutes: 13.75 prints as "13:45".
        double hour = iono.hour();
        src.sendSuccess(() -> Component.translatable("garnofen.cmd.propagation",
                        String.format(java.util.Locale.ROOT, "%02d:%02d", (int) hour, (int) ((hour % 1) * 60)),
                        iono.summary())
                .withStyle(ChatFormatting.GOLD), false);
        for (Band b : Band.values()) {
            // Relies on band declaration order. Every band after B6 is skipped, so only bands up
            // to and including B6 get a row.
            if (b.ordinal() > Band.B6.ordinal()) break;
            // The condition is asked for at the band's default frequency divided by one million.
            String c = iono.condition(b.defaultFrequency / 1e6);
            // The condition string must match these cases exactly. Any other value is shown in
            // red, and its lowercased form builds the translation key, for example "Good" gives
            // "garnofen.cond.good".
            ChatFormatting color = switch (c) {
                case "Good" -> ChatFormatting.GREEN;
                case "Fair" -> ChatFormatting.YELLOW;
                case "Poor" -> ChatFormatting.GOLD;
                default -> ChatFormatting.RED;
            };
            // Pads the label to five characters so the condition column lines up. The MUF figure
            // uses a fixed 3000 km path, so it is the same on every row.
            src.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT, "  %-5s ", b.label))
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.translatable("garnofen.cond." + c.toLowerCase(java.util.Locale.ROOT)).withStyle(color))
                    .append(Component.literal(String.format(java.util.Locale.ROOT, "   (MUF 3000 km: %.1f MHz)", iono.muf(3000)))
                            .withStyle(ChatFormatting.DARK_GRAY)), false);
        }
        return 1;
    }

    /**
     * Throws for non-player sources, like the bare /callsign branch.
     */
    private static int log(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        java.util.List<HamData.Qso> book = HamData.get().logbook(p.getUUID());
        java.util.Set<String> countries = new java.util.HashSet<>();
        // The set counts each country once: entries for A, A and B give 2.
        book.forEach(q -> countries.add(q.country));
        ctx.getSource().sendSuccess(() -> Component.translatable("garnofen.cmd.logbook",
                        HamData.get().callsign(p.getUUID()), book.size(), countries.size())
                .withStyle(ChatFormatting.GOLD), false);
        // Lists only the last 12 entries in logbook order. With 5 entries the range is 0 to 5, and
        // max keeps the start from going negative.
        for (HamData.Qso q : book.subList(Math.max(0, book.size() - 12), book.size())) {
            ctx.getSource().sendSuccess(() -> Component.translatable("garnofen.cmd.logbook_line",
                    String.format(java.util.Locale.ROOT, "  %-10s %-14s %s MHz %-4s", q.call, q.country,
                            RadioSettings.formatMhz(q.frequency), q.mode), q.sent, q.received), false);
        }
        // Returns the total number of logbook entries, not the number of lines shown.
        return book.size();
    }
}
