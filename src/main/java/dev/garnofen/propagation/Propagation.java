package dev.garnofen.propagation;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.antenna.AntennaPattern;
import dev.garnofen.config.HamConfig;
import dev.garnofen.radio.Mode;

import it.unimi.dsi.fastutil.longs.LongCollection;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Link budget between two stations: ground wave over the terrain profile and sky wave
 * via {@link Ionosphere}. Terrain samples come from loaded chunks when available and
 * from {@link HeightCache} otherwise.
 */
public final class Propagation {
    private Propagation() {}

    private static final double EARTH_RADIUS = 6_371_000 * 4.0 / 3.0; // effective, incl. refraction
    private static final double DIRECT_MAX_BLOCKS = 320.0;

    public record Link(double signal, double noise, double snr, boolean sky) {
        /**
         * snr = signal - noise = -200 - (-130) = -70.
         */
        public static final Link NONE = new Link(-200, -130, -70, false);
    }

    /**
     * Append the HeightCache column indices sampled along the tx→rx ground path into
     * {@code out}: first the terrain samples, then the water samples.
     */
    public static void pathColumns(double ax, double az, double bx, double bz, LongCollection out) {
        // Same sample count, t steps and flooring as terrainLoss and waterFraction, so the listed
        // columns are the ones those methods read; keep them in step.
        int samples = terrainSamples(Math.max(1, Math.hypot(bx - ax, bz - az)));
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            out.add(HeightCache.column(
                (int) Math.floor(ax + (bx - ax) * t),
                (int) Math.floor(az + (bz - az) * t)));
        }
        // Interior points only (i = 1..11), matching waterFraction.
        for (int i = 1; i < WATER_SAMPLES; i++) {
            double t = (double) i / WATER_SAMPLES;
            out.add(HeightCache.column(
                (int) Math.floor(ax + (bx - ax) * t),
                (int) Math.floor(az + (bz - az) * t)));
        }
    }

    /** Number of terrain/knife-edge steps — one per 12 blocks, clamped to 6..64. */
    private static int terrainSamples(double distBlocks) {
        // The cast truncates: 100 blocks gives 8 samples, under 72 blocks gives 6, beyond 768
        // blocks gives 64.
        return (int) Math.clamp(distBlocks / 12.0, 6, 64);
    }

    public static Link compute(Station tx, Station rx, long hz, double radiatedWatts,
                               double rxLossDb, Mode rxMode) {
        // Also keeps log10 below away from zero or negative power.
        if (radiatedWatts <= 0) return Link.NONE;
        double f = hz / 1e6;
        // Watts to dBm: 1 W is 30 dBm, 100 W is 50 dBm.
        double pt = 10 * Math.log10(radiatedWatts * 1000);

        // ---- ground wave (line of sight with terrain diffraction) ----
        double groundMw = 0;
        double skyMw = 0;
        HamConfig config = HamConfig.get();
        // Ground wave needs two real stations in the same level; virtual stations have no level.
        boolean sameWorld = !tx.virtual && !rx.virtual && tx.level == rx.level && tx.level != null;
        double distBlocks = 0;
        if (sameWorld) {
            // At least 1 block so later divisions by distance and log10 stay finite.
            distBlocks = Math.max(1, Math.hypot(rx.pos.x - tx.pos.x, rx.pos.z - tx.pos.z));
            double bTx = tx.bearingTo(rx.pos);
            double bRx = rx.bearingTo(tx.pos);
            double loss = terrainLoss(tx.level, tx, rx, f, distBlocks);
            double gains = tx.gainToward(hz, bTx, false) + rx.gainToward(hz, bRx, false);
            double pol;
            // 30 MHz itself takes the VHF branch here.
            if (hz >= 30_000_000L) {
                pol = (tx.vertical != rx.vertical) ? 20 : 0; // cross-polarization
            } else {
                // Below 30 MHz the ground wave favours vertical polarization:
                // each horizontal end costs 10 dB.
                pol = (tx.vertical ? 0 : 10) + (rx.vertical ? 0 : 10);
            }
            double pg = pt + gains - loss - pol
                - tx.indoorLoss(hz) - rx.indoorLoss(hz) - rxLossDb;
            // dBm to mW so ground and sky powers can be added.
            groundMw = Math.pow(10, pg / 10);
            // A short direct ray through blocks may beat the terrain estimate; keep the stronger.
            double direct = directLoss(tx, rx, f, hz);
            if (direct < Double.POSITIVE_INFINITY) {
                // Indoor loss is left out here because directLoss already charges the solid blocks
                // on the ray.
                double pgd = pt + gains - direct - pol - rxLossDb;
                groundMw = Math.max(groundMw, Math.pow(10, pgd / 10));
            }
        }

        // ---- sky wave: up to 60 MHz, when both ends can see the sky ----
        final boolean skyPossible = hz <= 60_000_000L
            && supportsSky(tx) && supportsSky(rx)
            && (sameWorld || tx.virtual || rx.virtual);
        if (skyPossible) {
            // A virtual end's own distance wins, tx checked first; otherwise 200 blocks becomes
            // 200 × skywaveKmPerBlock km.
            double km = tx.virtual ? tx.virtualKm : rx.virtual ? rx.virtualKm : distBlocks * config.skywaveKmPerBlock;
            // Swapping tx and rx changes this seed, so the two directions of a link can fade
            // differently.
            double loss = Ionosphere.get().skyLoss(f, km, tx.seed * 31 + rx.seed);
            if (!Double.isInfinite(loss)) {
                // Hops of at most 3500 km; the per-hop length sets the launch elevation.
                int hops = Math.max(1, (int) Math.ceil(km / 3500.0));
                double hopKm = km / hops;
                double elevation = AntennaPattern.hopElevation(hopKm, 300);
                double txGain, rxGain;
                if (tx.virtual) {
                    txGain = tx.skyGain(hz, 0, elevation); // virtual end has no bearing of its own
                    rxGain = rx.skyGain(hz, tx.virtualBearing, elevation);
                } else if (rx.virtual) {
                    txGain = tx.skyGain(hz, rx.virtualBearing, elevation);
                    rxGain = rx.skyGain(hz, 0, elevation);
                } else {
                    txGain = tx.skyGain(hz, tx.bearingTo(rx.pos), elevation);
                    rxGain = rx.skyGain(hz, rx.bearingTo(tx.pos), elevation);
                }
                double ps = pt + txGain + rxGain - loss
                    - 0.5 * (tx.indoorLoss(hz) + rx.indoorLoss(hz)) - rxLossDb;
                skyMw = Math.pow(10, ps / 10);
            }
        }

        double total = groundMw + skyMw;
        // -200 matches Link.NONE's signal.
        double signal = total > 0 ? 10 * Math.log10(total) : -200;
        double noise = noise(rx, hz, rxMode, rxLossDb);
        // Ties report ground wave; sky is flagged only when strictly stronger.
        return new Link(signal, noise, signal - noise, skyMw > groundMw);
    }

    private static boolean supportsSky(Station s) {
        if (s.virtual) return true;
        return s.level != null && s.level.dimensionType().hasSkyLight() && !s.level.dimensionType().hasCeiling();
    }

    public static double noise(Station rx, long hz, Mode mode, double rxLossDb) {
        double f = hz / 1e6;
        // -174 dBm/Hz plus bandwidth in Hz; 2700 Hz gives about -139.7 dBm.
        double ktb = -174 + 10 * Math.log10(mode.bandwidth);
        // External noise figure, falling with frequency.
        double fa = 67.2 - 27.7 * Math.log10(f);
        Ionosphere iono = Ionosphere.get();
        double hour = iono.hour();
        // Fractional hours past 19 count as night.
        boolean night = hour < 6 || hour > 19;
        if (f < 12 && night) fa += 6;
        if (rx.level != null && f < 30) {
            // Thunderstorms raise HF noise a lot, rain a little.
            if (rx.level.isThundering()) fa += 14;
            else if (rx.level.isRaining()) fa += 2;
        }
        // External noise is reduced by the same feedline loss as the signal, internal noise is
        // not, so with heavy feedline loss the receiver's own noise figure dominates.
        double external = ktb + fa - rxLossDb - rx.response(hz).penalty();
        double internal = ktb + rx.model.noiseFigure;
        // Powers are summed in mW and converted back to dBm.
        return 10 * Math.log10(Math.pow(10, external / 10) + Math.pow(10, internal / 10));
    }

    /**
     * Ground-wave path loss along the sampled surface profile between the stations,
     * plus knife-edge diffraction over that profile.
     */
    private static double terrainLoss(ServerLevel level, Station tx, Station rx, double f,
                                      double distBlocks) {
        HamConfig config = HamConfig.get();
        // Horizontal distance in blocks, scaled to ground metres.
        double scale = config.groundMetersPerBlock;
        double d = distBlocks * scale;
        double lambda = 299.79 / f;
        // Surface heights sampled along the straight line between the stations.
        int samples = terrainSamples(distBlocks);
        double[] ground = new double[samples + 1];
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            double bx = tx.pos.x + (rx.pos.x - tx.pos.x) * t;
            double bz = tx.pos.z + (rx.pos.z - tx.pos.z) * t;
            ground[i] = surface(level, bx, bz);
        }
        double hTx = tx.pos.y;
        double hRx = rx.pos.y;

        // d in km, f in MHz; 10 km at 145 MHz is about 20 + 43.2 + 32.44 ≈ 95.7 dB.
        double fspl = 20 * Math.log10(Math.max(d, 1) / 1000) + 20 * Math.log10(f) + 32.44;

        double loss;
        if (f >= 30) {
            // 30 MHz and up: the larger of free-space and plane-earth loss, with antenna
            // heights taken over the average ground near each end (at least 1.5).
            double h1 = Math.max(tx.height, hTx - average(ground, 0, samples / 3));
            double h2 = Math.max(rx.height, hRx - average(ground, samples - samples / 3, samples));
            h1 = Math.max(h1, 1.5);
            h2 = Math.max(h2, 1.5);
            // Independent of frequency; 10 km with both ends at 10 m gives 160 - 40 = 120 dB.
            double planeEarth = 40 * Math.log10(Math.max(d, 1))
                - 20 * Math.log10(h1) - 20 * Math.log10(h2);
            loss = Math.max(fspl, planeEarth);
        } else {
            // Below 30 MHz: extra loss per km growing with frequency, much lower over
            // water than over land, plus up to 6 dB faded in from 1 to 1.8 MHz.
            double water = waterFraction(level, tx.pos, rx.pos);
            // At 7 MHz over 50 km of land this adds about 0.076 × 50 × 10.3 ≈ 39 dB.
            double k = 0.076 * (1 - water) + 0.0115 * water;
            // 0 at or below 1 MHz, 1 from 1.8 MHz; 1.4 MHz gives 0.5.
            double lf = Math.clamp((f - 1.0) / 0.8, 0, 1);
            loss = fspl + 6 * lf + k * (d / 1000) * Math.pow(f, 1.2);
        }
        // Deygout diffraction over the sampled profile; below 30 MHz faded in from 1 to 1.8 MHz.
        double diff = diffraction(ground, hTx, hRx, 0, samples, d / samples, lambda, 0);
        if (f < 30) diff *= Math.clamp((f - 1.0) / 0.8, 0, 1);
        // Enabled with the system property garnofen.debugProp=true.
        if (Boolean.getBoolean("garnofen.debugProp")) {
            GarnoFenMod.LOGGER.info("prop dbg tx={} rx={} d={}km f={} hTx={} hRx={} loss={} diff={}",
                tx.pos, rx.pos, Math.round(d / 1000), f, hTx, hRx,
                String.format(Locale.ROOT, "%.1f", loss),
                String.format(Locale.ROOT, "%.1f", diff));
        }
        return loss + diff;
    }

    /**
     * Loss along the straight ray between the stations, counting the solid blocks it
     * passes through. Infinite when both ends are under open sky, the ray is too long,
     * crosses an unloaded chunk or passes through too many solid blocks.
     */
    private static double directLoss(Station tx, Station rx, double f, long hz) {
        // Only used when at least one end is under cover.
        if (tx.overhead == 0 && rx.overhead == 0) return Double.POSITIVE_INFINITY;
        ServerLevel level = tx.level;
        Vec3 a = tx.pos;
        Vec3 b = rx.pos;
        double len = a.distanceTo(b);
        // This limit is on the 3D distance, not the horizontal one.
        if (len > DIRECT_MAX_BLOCKS) return Double.POSITIVE_INFINITY;
        // Penetration loss per solid block, higher above 30 MHz.
        double perBlock = hz > 30_000_000L ? 10.0 : 4.0;
        int maxSolid = 8;
        int solid = 0;
        // Three samples per block so thin walls are not stepped over; 100 blocks gives 300 steps.
        // Endpoints and the stations' own blocks are not counted.
        int steps = (int) Math.ceil(len * 3);
        BlockPos start = BlockPos.containing(a);
        BlockPos end = BlockPos.containing(b);
        var p = new BlockPos.MutableBlockPos();
        long last = Long.MIN_VALUE;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            p.set(Math.floor(a.x + (b.x - a.x) * t), Math.floor(a.y + (b.y - a.y) * t),
                Math.floor(a.z + (b.z - a.z) * t));
            long key = p.asLong();
            if (key == last || p.equals(start) || p.equals(end)) continue;
            last = key;
            // Stops at an unloaded chunk instead of reading its blocks.
            if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) return Double.POSITIVE_INFINITY;
            if (level.getBlockState(p).isSolidRender()) {
                // Up to 8 solid blocks are charged; the 9th makes the ray unusable.
                if (++solid > maxSolid) return Double.POSITIVE_INFINITY;
            }
        }
        double d = Math.max(len * HamConfig.get().groundMetersPerBlock, 1);
        double fspl = 20 * Math.log10(d / 1000) + 20 * Math.log10(f) + 32.44;
        if (f >= 30) {
            // Plane-earth loss with each end's height above the floor beneath it.
            double planeEarth = 40 * Math.log10(d)
                - 20 * Math.log10(aboveFloor(level, a)) - 20 * Math.log10(aboveFloor(level, b));
            fspl = Math.max(fspl, planeEarth);
        }
        // E.g. 3 solid blocks at 145 MHz add 30 dB.
        return fspl + solid * perBlock;
    }

    /** Height of a position above the solid block below it (≥ 1.5; 32 if none within 32 blocks). */
    private static double aboveFloor(ServerLevel level, Vec3 v) {
        var p = BlockPos.containing(v).mutable();
        for (int i = 0; i < 32; i++) {
            if (level.getBlockState(p).isSolidRender())
                return Math.max(1.5, v.y - (p.getY() + 1));
            p.move(0, -1, 0);
        }
        return 32;
    }

    private static double average(double[] a, int from, int to) {
        double sum = 0;
        int n = 0;
        // Indices are clamped to the array; an empty range averages to 0.
        for (int i = Math.max(0, from); i <= Math.min(a.length - 1, to); i++) {
            sum += a[i];
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Deygout knife-edge diffraction over the sampled profile, samples {@code step}
     * apart. Takes the edge with the highest Fresnel parameter, adds half of the
     * losses of one level of secondary edges on each side, and caps the result at 70 dB.
     */
    private static double diffraction(double[] h, double hTx, double hRx, int a, int b,
                                      double step, double lambda, int depth) {
        // Needs at least one interior sample to act as an edge.
        if (b - a < 2) return 0;
        double total = (b - a) * step;
        double bestV = -10;
        int bestI = -1;
        for (int i = a + 1; i < b; i++) {
            double d1 = (i - a) * step;
            double d2 = total - d1;
            // On a 10 km path at midpoint, 5000 × 5000 / (2 × 8.49e6) ≈ 1.5 m of bulge.
            double bulge = d1 * d2 / (2 * EARTH_RADIUS); // earth bulge with the effective radius
            double los = hTx + (hRx - hTx) * (d1 / total);
            double hI = h[i] + bulge - los; // positive ⇒ obstruction
            double v = hI * Math.sqrt(2 * total / (lambda * d1 * d2));
            if (v > bestV) {
                bestV = v;
                bestI = i;
            }
        }
        // No edge with v above -0.78 means no loss; the edge loss is about 0 dB there, e.g.
        // knifeEdge(-0.78) ≈ 0.
        if (bestI < 0 || bestV <= -0.78) return 0;
        double loss = knifeEdge(bestV);
        // Only one level of secondary edges is used: the calls made here run at depth 1 and do not
        // recurse further.
        if (depth < 1) {
            // Secondary edges on each side, measured against the rays to the main edge's top.
            double peak = h[bestI] + (bestI - a) * step * (total - (bestI - a) * step) / (2 * EARTH_RADIUS);
            loss += 0.5 * (diffraction(h, hTx, peak, a, bestI, step, lambda, depth + 1)
                         + diffraction(h, peak, hRx, bestI, b, step, lambda, depth + 1));
        }
        // The 70 dB cap also applies to each secondary result before it is halved.
        return Math.min(loss, 70);
    }

    /** ITU-R P.526 single knife-edge loss for Fresnel parameter v. */
    private static double knifeEdge(double v) {
        // At v = 0 (edge just touching the ray) this gives about 6.0 dB.
        return 6.9 + 20 * Math.log10(Math.sqrt((v - 0.1) * (v - 0.1) + 1) + v - 0.1);
    }

    private static final int WATER_SAMPLES = 12;

    /**
     * Fraction of the sample points between the ends that lie on water, 0..1: the top
     * fluid on loaded chunks, otherwise a cached surface at or below sea level.
     */
    private static double waterFraction(ServerLevel level, Vec3 a, Vec3 b) {
        int n = WATER_SAMPLES;
        int water = 0;
        for (int i = 1; i < n; i++) {
            double t = (double) i / n;
            int x = (int) Math.floor(a.x + (b.x - a.x) * t);
            int z = (int) Math.floor(a.z + (b.z - a.z) * t);
            if (level.hasChunk(x >> 4, z >> 4)) {
                // MOTION_BLOCKING height is one above the top block, hence the -1.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) water++;
            } else if (surface(level, x, z) <= level.getSeaLevel()) {
                water++; // unloaded: guess from the cached surface height
            }
        }
        // Divides by the 11 interior points sampled.
        return (double) water / (n - 1);
    }

    /** Loaded-chunk heightmap if available, otherwise the height cache. */
    public static double surface(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        if (level.hasChunk(bx >> 4, bz >> 4)) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        }
        return HeightCache.height(level, bx, bz);
    }
}
