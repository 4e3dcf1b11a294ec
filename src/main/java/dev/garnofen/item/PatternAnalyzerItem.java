/*
 * On the server, using this on an antenna block builds a radiation pattern request and sends it to
 * that player's client as a PatternOpen payload. The steps run in order: check the block, check
 * the battery, drain it, then work out height, tuning, frequency, band, a translated description
 * and the radial ground system. All of these are packed into one payload. Other blocks pass
 * through to normal handling.
 */
package dev.garnofen.item;

import dev.garnofen.Tr;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.antenna.RadialSystem;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.radio.Band;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pattern analyzer. Right-click an antenna to open its radiation pattern view;
 * each use drains the analyzer's battery.
 */
public class PatternAnalyzerItem extends Item {
    public PatternAnalyzerItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        BlockState state = ctx.getLevel().getBlockState(pos);
        // Non-antenna blocks return PASS so other use handling can take the click; the analyzer's
        // charge is not touched.
        if (!(state.getBlock() instanceof AntennaBlock ab)) return InteractionResult.PASS;
        // On the client the use reports SUCCESS and does nothing else, so the battery check, the
        // drain and the payload happen only on the server.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        if (!ItemBattery.live(ctx.getItemInHand())) {
            sp.sendOverlayMessage(Component.translatable("garnofen.msg.analyzer_empty"));
            return InteractionResult.FAIL;
        }
        // The drain comes before any pattern work; an empty analyzer was already turned away above
        // with FAIL and an overlay message.
        ItemBattery.drainWatts(ctx.getItemInHand(), ItemBattery.ANALYZER_RUN_W, ItemBattery.ANALYZER_RUN_S);

        double height = Feedline.heightAboveGround(sp.level(), pos, ab.type);
        // Fixed frequencies for T and broadcast antennas; otherwise the first resonance
        // at the current tuning, or 145.5 MHz when there is none.
        int tune = AntennaBlock.tuning(sp.level(), pos, state);
        // The resonance value is scaled by 1e6 and truncated to a long. For example, a first
        // resonance with f0 7.1 gives 7100000.
        long freq = ab.type == AntennaType.T_ANTENNA ? 198_000L
            : ab.type == AntennaType.BROADCAST ? 1_008_000L
            : ab.type.resonances(tune).isEmpty()
                ? 145_500_000L
                : (long) (ab.type.resonances(tune).getFirst().f0() * 1e6);
        // Band.of can return null, and then the payload carries the raw freq instead of the band's
        // default frequency.
        Band b = Band.of(freq);
        // Only a tunable antenna's tune is a band index; a random wire packs its wire there. The height is
        // formatted with no decimals under Locale.ROOT so the result does not depend on the server
        // locale.
        String desc = Tr.t(ab.type.isTunable()
                ? "garnofen.pattern.desc_cut" : "garnofen.pattern.desc",
            Tr.t(ab.type.key()),
            String.format(Locale.ROOT, "%.0f", height),
            ab.type.isTunable() ? Band.values()[tune].label : "");
        // Antennas that use no radials get RadialSystem.NONE. Either way the length of
        // groundDistances sets how many spokes are sent.
        RadialSystem rs = ab.type.usesRadials()
            ? RadialSystem.find(sp.level(), pos) : RadialSystem.NONE;
        float[] spokes = new float[rs.groundDistances().length];
        // Each double ground distance is narrowed to float for the payload, keeping its order and
        // index.
        for (int i = 0; i < spokes.length; i++) spokes[i] = (float) rs.groundDistances()[i];
        // The antenna type is sent as its ordinal, so the receiving side must index the same
        // AntennaType order.
        ServerPlayNetworking.send(sp, new Payloads.PatternOpen(
            ab.type.ordinal(),
            tune,
            height,
            AntennaBlock.azimuth(state),
            ab.verticalPolarization(state),
            b != null ? b.defaultFrequency : freq,
            desc, spokes, rs.elevatedArms()));
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isBarVisible(ItemStack stack) { return ItemBattery.barVisible(stack); }
    @Override public int getBarWidth(ItemStack stack) { return ItemBattery.barWidth(stack); }
    @Override public int getBarColor(ItemStack stack) { return ItemBattery.barColor(stack); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        ItemBattery.tooltip(stack, lines);
    }

    @Override
    public boolean allowComponentsUpdateAnimation(Player player, InteractionHand hand,
                                                   ItemStack oldStack, ItemStack newStack) {
        return false;
    }
}
