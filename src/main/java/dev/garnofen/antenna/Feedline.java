package dev.garnofen.antenna;

import dev.garnofen.Tr;
import dev.garnofen.block.AmplifierBlock;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.CableBlock;
import dev.garnofen.block.FeedlineBlock;
import dev.garnofen.block.MastBlock;
import dev.garnofen.block.MeterBlock;
import dev.garnofen.block.RotorBlock;
import dev.garnofen.block.TunerBlock;
import dev.garnofen.block.WallFeedthroughBlock;
import dev.garnofen.power.GridPower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Feedline chains between a radio and an {@link AntennaBlock}. {@link #trace} walks the
 * chain from a radio position; {@link #analyze} computes the radiated power and SWR.
 */
public final class Feedline {

    private Feedline() {}

    /** What a node on the chain physically is, for loss and routing purposes. */
    public enum Kind {
        /** A coax cable run; also used for unknown in-line blocks. */
        CABLE,
        /** A mast or rotor section, modelled as RG213 coax. */
        MAST,
        /** The tuner: matches the line when it is in range. */
        TUNER,
        /** In-line power meter: reports forward and reflected power and SWR. */
        METER,
        /**
         * In-line amplifier: adds gain, and only does so while the SWR at its input is at or
         * below its trip threshold.
         */
        AMP,
        /** Wall feedthrough; also what unpowered tuners and amplifiers become. */
        FEEDTHROUGH
    }

    /** One block of the chain; a mast section counts as RG213 coax. */
    public record Node(Kind kind, BlockPos pos, @Nullable CableType cable, @Nullable AmplifierType amp) {

        /**
         * Per-node loss in dB at the given frequency. CABLE nodes always get a cable type from
         * node(), so cable is never null here.
         */
        double lossDb(long hz) {
            return switch (kind) {
                case CABLE -> cable.lossPerBlock(hz);
                case MAST -> CableType.RG213.lossPerBlock(hz);
                case TUNER -> 0.0; // model loss is computed in analyze()
                case METER -> 0.05; // directive-coupler insertion loss
                // insertion loss
                case AMP -> 0.15;
                case FEEDTHROUGH -> WallFeedthroughBlock.lossDb(hz);
            };
        }
    }

    /**
     * A traced path. The nodes run from the radio to the antenna; {@link #nodes} is in
     * signal order. {@link #antennaPos} is {@code null} when no antenna was reached.
     */
    public record Path(List<Node> nodes, @Nullable BlockPos antennaPos, @Nullable BlockState antennaState) {

        /**
         * Null when no antenna was reached or the stored state is not an antenna block.
         */
        public @Nullable AntennaBlock antennaBlock() {
            return antennaState != null && antennaState.getBlock() instanceof AntennaBlock a ? a : null;
        }

        /** Cable length in blocks — masts count as cable. */
        public int cableLength() {
            int n = 0;
            for (Node node : nodes) {
                if (node.kind == Kind.CABLE || node.kind == Kind.MAST) {
                    n++;
                }
            }
            return n;
        }

        public boolean has(Kind kind) {
            for (Node node : nodes) {
                if (node.kind == kind) return true;
            }
            return false;
        }
    }

    /** A path that reaches nothing. */
    public static final Path NOTHING = new Path(List.of(), null, null);

    /** Walks the chain outward from the radio, in all directions, visiting fewer than 1024 blocks. */
    public static Path trace(Level level, BlockPos radioPos) {
        // Breadth-first search: parent maps each visited feedline block to the block it was
        // reached from, so the first antenna found ends a shortest chain. Unloaded positions are
        // skipped, so a chain that crosses an unloaded chunk finds nothing.
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (Direction d : Direction.values()) {
            BlockPos n = radioPos.relative(d);
            if (!level.isLoaded(n)) continue;
            BlockState state = level.getBlockState(n);
            // An antenna right next to the radio gives an empty chain.
            if (state.getBlock() instanceof AntennaBlock) {
                return new Path(List.of(), n, state);
            }
            if (state.getBlock() instanceof FeedlineBlock) {
                // The first ring points back at the radio, which ends the backward walk below.
                parent.put(n, radioPos);
                queue.add(n);
            }
        }
        // The size of parent caps the search, so a large cable network stops after about 1024
        // blocks and returns NOTHING.
        while (!queue.isEmpty() && parent.size() < 1024) {
            BlockPos current = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = current.relative(d);
                // The radio position is never entered, so the chain cannot loop back through it.
                if (parent.containsKey(n) || n.equals(radioPos) || !level.isLoaded(n)) continue;
                BlockState state = level.getBlockState(n);
                if (state.getBlock() instanceof AntennaBlock) {
                    List<Node> nodes = new ArrayList<>();
                    // Walks from the block next to the antenna back to the radio. The radio itself
                    // is not a node.
                    BlockPos p = current;
                    while (!p.equals(radioPos)) {
                        nodes.add(node(level, level.getBlockState(p).getBlock(), p));
                        p = parent.get(p);
                    }
                    // Collected antenna-first, then reversed into signal order.
                    Collections.reverse(nodes);
                    return new Path(nodes, n, state);
                }
                if (state.getBlock() instanceof FeedlineBlock) {
                    parent.put(n, current);
                    queue.add(n);
                }
            }
        }
        return NOTHING;
    }

    /**
     * Classifies one chain block. Tuners and amplifiers without grid power are treated as
     * feedthroughs.
     */
    private static Node node(Level level, Block block, BlockPos pos) {
        // Checked before the type tests below, so an unpowered tuner or amplifier never becomes
        // TUNER or AMP.
        if ((block instanceof TunerBlock || block instanceof AmplifierBlock)
                && !GridPower.isPowered(level, pos)) {
            return new Node(Kind.FEEDTHROUGH, pos, null, null);
        }
        if (block instanceof CableBlock c) return new Node(Kind.CABLE, pos, c.type, null);
        if (block instanceof MastBlock || block instanceof RotorBlock) {
            // a rotor counts as a mast section
            return new Node(Kind.MAST, pos, null, null);
        }
        if (block instanceof TunerBlock) return new Node(Kind.TUNER, pos, null, null);
        if (block instanceof WallFeedthroughBlock) return new Node(Kind.FEEDTHROUGH, pos, null, null);
        if (block instanceof MeterBlock) return new Node(Kind.METER, pos, null, null);
        if (block instanceof AmplifierBlock amp) return new Node(Kind.AMP, pos, null, amp.type);
        // Unknown in-line blocks are lumped as RG58 coax.
        return new Node(Kind.CABLE, pos, CableType.RG58, null);
    }

    /** Feed height above the ground below the antenna, at least 0.3. */
    public static double heightAboveGround(Level level, BlockPos antennaPos, AntennaType type) {
        if (type == AntennaType.T_ANTENNA) {
            TAntenna t = TAntenna.find(level, antennaPos);
            // A T antenna whose structure cannot be found falls back to 1.0.
            return t == null ? 1.0 : t.effectiveHeight();
        }
        // Example: an antenna at Y 70 with feedHeight 0.5 over ground at 64 gives 6.5. Anything
        // under 0.3 is clamped.
        return Math.max(0.3, antennaPos.getY() + type.feedHeight - groundBelow(level, antennaPos));
    }

    /**
     * The Y of the ground surface below the position. Falls back to the first solid block
     * that is not feedline or antenna, then to the minimum build height.
     */
    public static int groundBelow(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos p = pos.mutable();
        int minY = level.getMinY();
        int firstSolid = Integer.MIN_VALUE;
        // Scans the whole column. Real ground anywhere below wins over a nearer structure, which
        // is only the fallback.
        while (p.getY() > minY) {
            p.move(Direction.DOWN);
            BlockState s = level.getBlockState(p);
            // Returns the Y of the top face, one above the ground block.
            if (isGround(s)) return p.getY() + 1;
            if (firstSolid == Integer.MIN_VALUE && s.isSolid()
                    && !(s.getBlock() instanceof FeedlineBlock) && !(s.getBlock() instanceof AntennaBlock)) {
                firstSolid = p.getY() + 1; // standing on a structure, not on the ground
            }
        }
        return firstSolid != Integer.MIN_VALUE ? firstSolid : minY;
    }

    // Surfaces that count as earth for height purposes.
    public static boolean isGround(BlockState s) {
        if (s.is(BlockTags.DIRT) || s.is(BlockTags.GRASS_BLOCKS)
                || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(BlockTags.NYLIUM)
                || s.is(BlockTags.SNOW) || s.is(BlockTags.ICE)
                || s.is(BlockTags.ORES)) {
            return true;
        }
        Block b = s.getBlock();
        if (b == Blocks.GRAVEL || b == Blocks.SUSPICIOUS_GRAVEL || b == Blocks.CLAY
                || b == Blocks.FARMLAND || b == Blocks.DIRT_PATH || b == Blocks.END_STONE
                || b == Blocks.SOUL_SAND || b == Blocks.SOUL_SOIL || b == Blocks.BEDROCK) {
            return true;
        }
        // Non-solid water and lava also count as ground.
        return !s.isSolid() && (s.getFluidState().is(FluidTags.WATER)
                || s.getFluidState().is(FluidTags.LAVA));
    }

    /** One in-line meter reading: forward and reflected power and the SWR at the meter. */
    public record MeterReading(BlockPos pos, double forward, double reflected, double swr) {}

    /** Result of simulating a chain at a frequency with a given radio power. */
    public record Chain(double radiated, double radioSwr, double antennaSwr, double rxLoss,
            double foldback, double ampOut, List<MeterReading> meters,
            @Nullable String warning, Complex zRadio) {}

    /** One step toward the radio: the impedance at this node's radio side, given the load on its antenna side. */
    private static Complex through(Node node, Complex load, long hz, boolean tunerWorks) {
        return switch (node.kind) {
            // Each cable block is one metre of line.
            case CABLE -> Impedance.throughLine(load, 1.0, node.cable.lossPerBlock(hz),
                    node.cable.velocityFactor, hz);
            // Masts and rotors are treated like one block of RG213.
            case MAST -> Impedance.throughLine(load, 1.0, CableType.RG213.lossPerBlock(hz),
                    CableType.RG213.velocityFactor, hz);
            // A working tuner presents the radio with a near match.
            case TUNER -> tunerWorks ? Complex.of(54.0, 3.0) : load;
            // Modelled as 0.3 m of line with velocity factor 0.66. The loss per metre is scaled so
            // the whole piece loses exactly WallFeedthroughBlock.lossDb(hz).
            case FEEDTHROUGH -> Impedance.throughLine(load, 0.3,
                    WallFeedthroughBlock.lossDb(hz) / 0.3, 0.66, hz);
            default -> load; // meters and amps transform nothing
        };
    }

    /**
     * Impedance seen at the radio side of the node at {@code index} (0 = at the radio,
     * {@code nodes.size()} = the antenna feed), with the same tuner decision as
     * {@link #analyze}.
     */
    public static Complex impedanceAt(Path path, Complex zAnt, long hz, int index) {
        List<Node> nodes = path.nodes;
        Complex z = zAnt;
        boolean tunerWorks = tunerWorks(path, zAnt, hz);
        // Works from the antenna toward the radio. An index at or above nodes.size() returns zAnt
        // unchanged, and a negative index counts as 0.
        for (int i = nodes.size() - 1; i >= Math.max(0, index); i--) {
            z = through(nodes.get(i), z, hz, tunerWorks);
        }
        return z;
    }

    private static int tunerIndex(Path path) {
        // Searches from the antenna end, so with several tuners only the one nearest the antenna
        // is used.
        for (int i = path.nodes.size() - 1; i >= 0; i--) {
            if (path.nodes.get(i).kind == Kind.TUNER) return i;
        }
        return -1;
    }

    /** Whether the tuner can match: up to 54 MHz and at most 15:1 SWR at its antenna side. */
    private static boolean tunerWorks(Path path, Complex zAnt, long hz) {
        int t = tunerIndex(path);
        if (t >= 0 && hz <= 54000000L) {
            Complex z = zAnt;
            // The load is carried only through the nodes beyond the tuner. The 54 MHz bound is
            // inclusive.
            for (int i = path.nodes.size() - 1; i > t; i--) z = through(path.nodes.get(i), z, hz, false);
            return Impedance.swr(z) <= 15.0;
        }
        return false;
    }

    /**
     * Simulates the chain. A tuner that sees at most 15:1 SWR (up to 54 MHz) matches the
     * line for the radio, at the cost of its own loss and extra loss on the line behind it.
     */
    public static Chain analyze(Path path, Complex zAnt, long hz, double radioPower) {
        List<Node> nodes = path.nodes;
        int n = nodes.size();
        double swrA = Impedance.swr(zAnt);
        double gA = Impedance.gamma(zAnt).abs();
        int tunerIdx = tunerIndex(path);
        boolean tunerWorks = tunerWorks(path, zAnt, hz);

        // zOut[i] is the impedance at the antenna side of node i, the load that node sees.
        Complex[] zOut = new Complex[n];
        Complex z = zAnt;
        for (int i = n - 1; i >= 0; i--) {
            zOut[i] = z;
            z = through(nodes.get(i), z, hz, tunerWorks);
        }
        Complex zRadio = z;

        // zOut[tunerIdx] is only read when tunerWorks, which implies a tuner exists. Example: 3:1
        // at the tuner costs 0.2 + 0.36 = 0.56 dB. A tuner that cannot match costs a flat 0.1 dB.
        double tunerLoss = tunerWorks ? (0.2 + 0.12 * Impedance.swr(zOut[tunerIdx])) : 0.1;
        double totalLoss = 0.0;
        double lossAfterTuner = 0.0;
        for (int i = 0; i < n; i++) {
            Node node = nodes.get(i);
            double l = node.kind == Kind.TUNER ? tunerLoss : node.lossDb(hz);
            totalLoss += l;
            // lossAfterTuner sums the nodes between the tuner and the antenna, which carry the
            // unmatched SWR.
            if (tunerWorks && i > tunerIdx) lossAfterTuner += l;
        }

        // Amplifiers react to the mismatch at their own antenna side, not to the radio's reading.
        boolean ampActive = false;
        for (int i = 0; i < n; i++) {
            Node node = nodes.get(i);
            // The first covering amplifier below its trip SWR is enough.
            if (node.kind == Kind.AMP && node.amp.covers(hz) && Impedance.swr(zOut[i]) <= node.amp.tripSwr) {
                ampActive = true;
                break;
            }
        }
        // With an active amplifier the radio sees a near match.
        double radioSwr = ampActive
                ? Impedance.swr(Complex.of(52.0, 3.0)) : Impedance.swr(zRadio);
        // Protection fold-back above 2:1 SWR, down to at most 10% power.
        double fold = radioSwr > 2.0 ? Math.max(0.1, 1.0 - (radioSwr - 2.0) * 0.35) : 1.0;
        // A missing antenna takes precedence over the SWR warning. A tripped amplifier further
        // down replaces either.
        String warning = null;
        if (path.antennaPos == null) {
            warning = Tr.t("garnofen.warn.no_antenna");
        } else if (fold < 1.0) {
            warning = Tr.t("garnofen.warn.high_swr", String.format(Locale.ROOT, "%.1f", radioSwr));
        }

        // Example: 3:1 at the radio folds back to 0.65 of the power. From about 4.57:1 upward the
        // floor of 0.1 applies.
        double p = radioPower * fold;
        double ampOut = 0.0;
        java.util.List<MeterReading> meters = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            Node node = nodes.get(i);
            // |Γ| at the meter's antenna side. The reflected sample is p·|Γ|², so 0.5 reflects a
            // quarter of the forward power.
            double gHere = Impedance.gamma(zOut[i]).abs();
            switch (node.kind) {
                case TUNER -> p *= Math.pow(10.0, -tunerLoss / 10.0);
                // Directive coupler: forward sample and the part reflected from beyond the meter.
                case METER -> {
                    p *= Math.pow(10.0, -0.05 / 10.0);
                    meters.add(new MeterReading(node.pos, p, p * gHere * gHere,
                            Impedance.swrFromGamma(gHere)));
                }
                case AMP -> {
                    double s = Impedance.swr(zOut[i]);
                    if (node.amp.covers(hz) && s <= node.amp.tripSwr) {
                        // Gain is applied to the folded-back power and capped at maxOutput. ampOut
                        // keeps the output of the last active amplifier.
                        p = Math.min(node.amp.maxOutput, p * Math.pow(10.0, node.amp.gainDb / 10.0F));
                        ampOut = p;
                    } else {
                        // tripped (or off-band): insertion loss and no gain
                        p *= Math.pow(10.0, -0.15 / 10.0);
                        // An off-band amplifier passes silently. Only a trip in band raises a
                        // warning.
                        if (node.amp.covers(hz)) {
                            warning = Tr.t("garnofen.warn.amp_tripped", String.format(java.util.Locale.ROOT, "%.1f", s));
                        }
                    }
                }
                default -> p *= Math.pow(10.0, -node.lossDb(hz) / 10.0);
            }
        }

        double radiated;
        double rxLoss;
        // With a working tuner the antenna mismatch is not subtracted again; the line behind the
        // tuner loses extra instead. Example: 2 dB behind a tuner seeing 4:1 adds 2 × 3 × 0.12 =
        // 0.72 dB.
        if (tunerWorks) {
            // The mismatched line behind the tuner loses extra in proportion to its SWR and loss.
            double extra = lossAfterTuner * (Impedance.swr(zOut[tunerIdx]) - 1.0) * 0.12;
            radiated = p * Math.pow(10.0, -extra / 10.0);
            rxLoss = totalLoss + extra
                    + Impedance.mismatchLossDb(Impedance.gamma(Complex.of(54.0, 3.0)).abs());
        } else {
            // Without a match the reflected share is lost: |Γ| = 0.5 radiates 75% of p.
            radiated = p * (1.0 - gA * gA);
            rxLoss = totalLoss + Impedance.mismatchLossDb(gA);
        }
        return new Chain(radiated, radioSwr, swrA, rxLoss, fold, ampOut, meters, warning, zRadio);
    }

    /**
     * Traces a path starting at a feedline block, which is included as the first node.
     * From an antenna it returns an empty path; from any other block it is an ordinary trace.
     */
    public static Path traceFrom(Level level, BlockPos start) {
        BlockState s0 = level.getBlockState(start);
        if (s0.getBlock() instanceof AntennaBlock) {
            return new Path(List.of(), start, s0);
        }
        if (!(s0.getBlock() instanceof FeedlineBlock)) {
            // Neither feedline nor antenna: start is treated as a radio position.
            return trace(level, start);
        }
        java.util.Map<BlockPos, BlockPos> parent = new java.util.HashMap<>();
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
        // Start is its own parent. It is never revisited, and the backward walk stops on it, so it
        // ends up as the first node.
        parent.put(start, start);
        queue.add(start);
        while (!queue.isEmpty() && parent.size() < 1024) {
            BlockPos cur = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos nb = cur.relative(d);
                // Unlike trace, there is no radio position to exclude.
                if (parent.containsKey(nb) || !level.isLoaded(nb)) continue;
                BlockState st = level.getBlockState(nb);
                if (st.getBlock() instanceof AntennaBlock) {
                    java.util.List<Node> nodes = new java.util.ArrayList<>();
                    BlockPos p = cur;
                    while (true) {
                        nodes.add(node(level, level.getBlockState(p).getBlock(), p));
                        if (p.equals(start)) break;
                        p = parent.get(p);
                    }
                    java.util.Collections.reverse(nodes);
                    return new Path(nodes, nb, st);
                }
                if (st.getBlock() instanceof FeedlineBlock) {
                    parent.put(nb, cur);
                    queue.add(nb);
                }
            }
        }
        return NOTHING;
    }
}
