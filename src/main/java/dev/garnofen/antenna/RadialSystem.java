package dev.garnofen.antenna;

import dev.garnofen.Tr;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.FeedlineBlock;
import dev.garnofen.block.MastBlock;
import dev.garnofen.block.RadialBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A radial system: connected ground {@link RadialBlock}s around the base of an antenna plus
 * elevated radial arms. Its loss resistance sets the efficiency
 * {@code η = Rr/(Rr+Rg)} of the feed.
 */
public record RadialSystem(double[] groundDistances, int[] elevatedArms) {

    /** No radials. */
    public static final RadialSystem NONE = new RadialSystem(new double[0], new int[0]);

    /** Whether the last {@link #find} ran into unloaded blocks. */
    public static boolean lastPartial;

    /** Radiation resistance assumed for the efficiency, in ohms. */
    public static final double R_RAD = 36.0;

    /** Loss resistance of the ground and elevated radials, in ohms. */
    public double lossOhms(long hz) {
        // quarter is a quarter wavelength in blocks. At 7 MHz it is about 10.7.
        double mhz = hz / 1_000_000.0;
        double quarter = 299.79 / mhz / 4.0;
        double wire = 0.0;
        for (double d : groundDistances) {
            // Ground radial blocks within a quarter wavelength count fully, beyond it at 30%.
            wire += d <= quarter ? 1.0 : 0.3;
        }
        // The max stops the density growing above about 75 MHz, where a quarter wave is shorter
        // than a block.
        double neq = wire / Math.max(1.0, quarter);
        // With no ground radials this is 38 ohms. That is also the loss with no radials at all,
        // giving an efficiency of 36/74, about 0.49.
        double ground = 2.0 + 36.0 / (1.0 + 0.3 * neq);
        // Elevated arms count most when close to a quarter wavelength long.
        double k = 0.0;
        for (int len : elevatedArms) {
            // x measures the deviation from a quarter wave in steps of 25%. An exact quarter adds
            // 1 to k, and 25% off adds about 0.37.
            double x = (len / quarter - 1.0) / 0.25;
            k += Math.exp(-x * x);
        }
        // Example: four quarter-wave arms give k = 4 and 1.5 + 30/11, about 4.2 ohms.
        double elevated = 1.5 + 30.0 / (1.0 + 2.5 * k);
        if (elevatedArms.length == 0) return ground;
        if (groundDistances.length == 0) return elevated;
        return 1.0 / (1.0 / ground + 1.0 / elevated); // both systems in parallel
    }

    /** η = Rr/(Rr+Rg). */
    public double efficiency(long hz) {
        return R_RAD / (R_RAD + lossOhms(hz));
    }

    public String describe(long hz) {
        return Tr.t("garnofen.antenna.desc.radials",
                groundDistances.length, elevatedArms.length, String.format(Locale.ROOT, "%.0f", lossOhms(hz)));
    }

    /** Finds the radial system around an antenna; broadcast and T antennas count as tower radiators. */
    public static RadialSystem find(Level level, BlockPos antenna) {
        return find(level, antenna, level.getBlockState(antenna).getBlock() instanceof AntennaBlock a
                && (a.type == AntennaType.BROADCAST || a.type == AntennaType.T_ANTENNA));
    }

    /** @param towerRadiator whether the antenna is fed at the base of the mast below it */
    public static RadialSystem find(Level level, BlockPos antenna, boolean towerRadiator) {
        // Step down through the mast under the antenna to its base.
        BlockPos base = antenna;
        // Stops at the bottom of the world so an all-mast column cannot run past it.
        while (base.getY() > level.getMinY() && level.getBlockState(base.below()).getBlock() instanceof MastBlock) {
            base = base.below();
        }
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Static and shared by all callers. It is reset on every search so it describes only the
        // latest one.
        lastPartial = false;
        // Seeds from ground radials in the 3×3 area at the base and up to two blocks below it.
        for (int dy = -2; dy <= 0; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    if (isGround(level.getBlockState(p)) && seen.add(p)) queue.add(p);
                }
            }
        }
        // Flood fill over all 26 neighbours, capped near 4000 blocks.
        while (!queue.isEmpty() && seen.size() < 4000) {
            BlockPos p = queue.poll();
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 1; dy++) {
                BlockPos n = p.offset(dx, dy, dz);
                if (seen.contains(n)) continue;
                if (!level.isLoaded(n)) { lastPartial = true; continue; }
                if (isGround(level.getBlockState(n))) { seen.add(n); queue.add(n); }
            }
        }
        double[] distances = new double[seen.size()];
        int i = 0;
        for (BlockPos p : seen) {
            // Horizontal distance from the base, at least 1, so a radial directly under it still
            // counts.
            distances[i++] = Math.max(1.0, Math.hypot(p.getX() - base.getX(), p.getZ() - base.getZ()));
        }
        // Elevated radials: straight arms at the antenna's level or one below, in 8 directions
        int[] dirs = {1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1}; // +X -X +Z -Z, then the diagonals
        List<Integer> arms = new ArrayList<>();
        for (int d = 0; d < 8; d++) {
            int len = 0;
            // The antenna's own level is tried first. The level below is tried only when no arm
            // starts there.
            for (int dy = 0; dy >= -1 && len == 0; dy--) {
                // Counts contiguous elevated radials starting right next to the antenna. The first
                // other block ends the arm.
                for (int step = 1; step <= 160; step++) {
                    BlockState s =
                            level.getBlockState(antenna.offset(dirs[d * 2] * step, dy, dirs[d * 2 + 1] * step));
                    if (s.getBlock() instanceof RadialBlock rb
                            && rb.kind == RadialBlock.Kind.ELEVATED) {
                        len = step;
                    } else {
                        break;
                    }
                }
            }
            // Diagonal arms are converted to length: 5 diagonal blocks count as round(7.07) = 7.
            if (len > 0) arms.add(d >= 4 ? (int) Math.round(len * Math.sqrt(2)) : len);
        }
        // A tower radiator is fed at its base, other antennas at their own position;
        // ground radials only count when the feed is near the ground.
        BlockPos feed = towerRadiator ? base : antenna;
        // Height is measured against the column under the antenna, even when the feed is at the
        // mast base.
        boolean groundMounted = feed.getY() - groundLevel(level, antenna) <= 2;
        return new RadialSystem(groundMounted ? distances : new double[0],
                arms.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The Y above the first solid non-feedline block beneath a column. */
    private static int groundLevel(Level level, BlockPos antenna) {
        BlockPos.MutableBlockPos p = antenna.mutable();
        while (p.getY() > level.getMinY()) {
            p.move(0, -1, 0);
            BlockState s = level.getBlockState(p);
            if (s.isSolid() && !(s.getBlock() instanceof FeedlineBlock)) return p.getY() + 1;
        }
        // Nothing solid below gives the minimum build height.
        return p.getY();
    }

    /**
     * Any radial block that is not elevated counts as a ground radial. This is not the same test
     * as Feedline.isGround.
     */
    private static boolean isGround(BlockState s) {
        return s.getBlock() instanceof RadialBlock rb
                && rb.kind != RadialBlock.Kind.ELEVATED;
    }
}
