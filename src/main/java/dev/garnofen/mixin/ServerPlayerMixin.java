/*
 * Appends the player's callsign, in gold and two spaces after the name, to the tab-list name that
 * ServerPlayer returns, running after the original method has computed its value.
 */
package dev.garnofen.mixin;

import dev.garnofen.world.HamData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows the player's callsign in the tab list.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

    @Inject(method = "getTabListDisplayName", at = @At("RETURN"), cancellable = true)
    private void garnofen$appendCallsign(CallbackInfoReturnable<Component> cir) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        HamData data = HamData.get();
        // With no HamData available, the original tab-list name is kept unchanged.
        if (data == null) return;
        // A null return means the default name, so rebuild it with team formatting before
        // appending.
        Component name = cir.getReturnValue() != null
                ? cir.getReturnValue()
                : PlayerTeam.formatNameForTeam(self.getTeam(), Component.literal(self.getName().getString()));
        // An empty parent keeps the callsign from inheriting the name's style.
        cir.setReturnValue(Component.empty()
                .append(name)
                .append(Component.literal("  " + data.callsign(self.getUUID()))
                        .withStyle(ChatFormatting.GOLD)));
    }
}
