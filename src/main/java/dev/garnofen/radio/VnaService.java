/*
 * Answers analyser requests at antenna, feedline and radio blocks by tracing the feedline from the
 * probed block and computing its complex impedance at 201 evenly spaced frequencies. The real and
 * imaginary parts go back to one player with a text summary. open picks a starting span and marks
 * the reply as an opening one. handleSweep checks range and the battery of a held analyser, clamps
 * the requested span and sends a non-opening reply. Both reach sweep, and no state is kept between
 * calls.
 */
package dev.garnofen.radio;

import dev.garnofen.Tr;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Complex;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.antenna.RadialSystem;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.FeedlineBlock;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.registry.ModItems;

import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the vector network analyser: sweeps the impedance seen at a
 * port block (antenna, feedline or radio) and sends the trace to the player.
 */
public final class VnaService {

    /** Sweep points per trace. */
    public static final int POINTS = 201;

    private VnaService() {}

    /** Opens the analyser at a port block. False if the block is not a VNA port. */
    public static boolean open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        // Any other block returns false and nothing is sent to the player.
        if (!(state.getBlock() instanceof AntennaBlock)
                && !(state.getBlock() instanceof FeedlineBlock)
                && !(state.getBlock() instanceof RadioBlock)) {
            return false;
        }
        // The traced path is used twice, for the span choice and the sweep.
        Feedline.Path path = Feedline.traceFrom(level, pos);
        long[] span = defaultSpan(level, pos, path);
        ServerPlayNetworking.send(player, sweep(level, pos, path, span[0], span[1], true));
        return true;
    }

    /** Services one sweep request. A held VNA pays for it from its battery. */
    public static void handleSweep(ServerPlayer player, Payloads.VnaSweep msg) {
        // Ignore requests for ports more than 10 blocks away.
        if (player.distanceToSqr(Vec3.atCenterOf(msg.pos())) > 100.0) return;

        // The main hand is checked before the off hand. With no analyser in either hand, vna is
        // EMPTY and the sweep costs nothing.
        ItemStack vna = player.getMainHandItem().is(ModItems.VNA)
                ? player.getMainHandItem()
                : player.getOffhandItem().is(ModItems.VNA) ? player.getOffhandItem() : ItemStack.EMPTY;
        if (!vna.isEmpty()) {
            // A dead battery ends the request with an overlay message and no trace is sent.
            if (!ItemBattery.live(vna)) {
                player.sendOverlayMessage(Component.translatable("garnofen.msg.vna_empty"));
                return;
            }
            // The charge is taken before the sweep runs, so every answered request is paid for.
            ItemBattery.drainWatts(vna, ItemBattery.VNA_SWEEP_W, ItemBattery.VNA_SWEEP_S);
        }
        // Start is kept between 100 kHz and 1 GHz minus 1 kHz, which always leaves room for the
        // stop clamp below.
        long start = Math.clamp(msg.start(), 100_000L, 1_000_000_000L - 1_000L);
        // Stop is forced to at least 1 kHz above start, so the span is never zero or reversed. For
        // example, a request of 2 GHz to 50 kHz becomes 999,999,000 to 1,000,000,000 Hz.
        long stop = Math.clamp(msg.stop(), start + 1_000L, 1_000_000_000L);
        ServerLevel level = player.level();
        ServerPlayNetworking.send(player,
                sweep(level, msg.pos(), Feedline.traceFrom(level, msg.pos()), start, stop, false));
    }

    /**
     * The span the analyser opens on: the band containing the centre frequency,
     * widened on each side by half the band width or 2.5 % of the centre,
     * whichever is larger; ±10 % of the centre when it lies outside every band.
     */
    private static long[] defaultSpan(ServerLevel level, BlockPos pos, Feedline.Path path) {
        long centre;
        // The centre comes from the first source that applies: the radio's set frequency, then the
        // antenna's first resonance, then 14.175 MHz. An antenna with no resonances gives 145 MHz.
        if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
            centre = radio.settings().frequency();
        } else if (path.antennaBlock() != null) {
            var type = path.antennaBlock().type;
            var res = type.resonances(
                    AntennaBlock.tuning(level, path.antennaPos(), path.antennaState()));
            // f0 is scaled by a million to get hertz, so it is held in MHz.
            centre = res.isEmpty() ? 145_000_000L : (long) (res.getFirst().f0() * 1_000_000.0);
        } else {
            centre = 14_175_000L;
        }
        Band band = Band.of(centre);
        if (band != null) {
            // For a band from 14.0 to 14.35 MHz and a centre of 14.175 MHz, half the width is 175
            // kHz and centre/40 is 354,375 Hz. The larger margin gives a span of 13,645,625 to
            // 14,704,375 Hz.
            long margin = Math.max((band.high - band.low) / 2, centre / 40);
            return new long[] {band.low - margin, band.high + margin};
        }
        // For example, a centre of 145 MHz outside every band opens on 130.5 to 159.5 MHz.
        return new long[] {(long) (centre * 0.9), (long) (centre * 1.1)};
    }

    /**
     * Antenna type, band index, height and radials are gathered once, then each point's antenna
     * impedance is carried through the feedline path. With no antenna the sweep still runs, with
     * type NONE, band 0, height 1.0 and no radials.
     */
    private static Payloads.VnaData sweep(ServerLevel level, BlockPos pos, Feedline.Path path,
            long start, long stop, boolean open) {
        float[] re = new float[POINTS], im = new float[POINTS];
        var type = path.antennaBlock() == null ? AntennaType.NONE : path.antennaBlock().type;
        int band = path.antennaState() == null
                ? 0 : AntennaBlock.tuning(level, path.antennaPos(), path.antennaState());
        double height = path.antennaPos() == null
                ? 1.0 : Feedline.heightAboveGround(level, path.antennaPos(), type);
        RadialSystem radials =
                path.antennaPos() != null && type.usesRadials()
                        ? RadialSystem.find(level, path.antennaPos())
                        : RadialSystem.NONE;

        for (int i = 0; i < POINTS; i++) {
            // Multiplying before dividing keeps the spacing exact. Point 0 is start and point 200
            // is stop. The product is at most about 2e11 and fits in a long.
            long f = start + (stop - start) * i / (POINTS - 1);
            Complex z = Feedline.impedanceAt(path,
                    type.impedance(f, band, height, radials), f, 0);
            re[i] = (float) z.re();
            im[i] = (float) z.im();
        }

        StringBuilder desc = new StringBuilder();
        var probed = level.getBlockState(pos);
        desc.append(Tr.t("garnofen.vna.port",
                Tr.t(probed.getBlock().getDescriptionId())));
        if (type == AntennaType.NONE) {
            desc.append(" | ").append(Tr.t("garnofen.vna.no_antenna"));
        } else {
            desc.append(" | ").append(Tr.t(type.key()));
            if (type.isTunable()) {
                // The band index is read as a Band ordinal, and only tunable types show it.
                desc.append(" (").append(Band.values()[band].label).append(")");
            }
            desc.append(" | ")
                    .append(Tr.t("garnofen.vna.height_feed",
                            String.format(Locale.ROOT, "%.0f", height),
                            path.cableLength()));
            if (type.usesRadials()) {
                desc.append(" | ").append(Tr.t("garnofen.vna.radials",
                        radials.groundDistances().length, radials.elevatedArms().length));
            }
        }
        return new Payloads.VnaData(pos, start, stop, re, im, desc.toString(), open);
    }
}
