package dev.garnofen.propagation;

import dev.garnofen.antenna.AntennaPattern;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.antenna.RadialSystem;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.radio.RadioModel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Everything about one end of a link, distilled so propagation never touches block state. */
public final class Station {
    public final @Nullable ServerLevel level;
    public final Vec3 pos;            // antenna feed-point world position
    public final AntennaType antenna;
    public final float azimuth;       // horizontal antennas: compass degrees (0=N, 90=E)
    public final boolean vertical;
    public final int band;
    public final double height;       // blocks above local ground — drives pattern & take-off
    public final int overhead;        // solid blocks above the feed point — drives indoor loss
    public final RadioModel model;
    public final Feedline.Path path;
    public final boolean virtual;     // virtual stations have no world presence
    public final double virtualKm;    // path length of a virtual station
    public final float virtualBearing;
    public final long seed;           // stable per-station seed
    /** Radials for antennas that use them, otherwise {@link RadialSystem#NONE}. */
    public final RadialSystem radials;

    private Station(@Nullable ServerLevel level, Vec3 pos, AntennaType antenna, float azimuth,
                    boolean vertical, int band, double height, int overhead, RadioModel model,
                    Feedline.Path path, boolean virtual, double virtualKm, float virtualBearing,
                    long seed) {
        this.level = level;
        this.pos = pos;
        this.antenna = antenna;
        this.azimuth = azimuth;
        this.vertical = vertical;
        this.band = band;
        this.height = height;
        this.overhead = overhead;
        this.model = model;
        this.path = path;
        this.virtual = virtual;
        this.virtualKm = virtualKm;
        this.virtualBearing = virtualBearing;
        this.seed = seed;
        // Only a real, non-virtual station whose antenna uses radials and was traced gets a scan,
        // via RadialCache, which reads the world.
        this.radials = (level == null || virtual || !antenna.usesRadials() || path.antennaPos() == null)
            ? RadialSystem.NONE
            : RadialCache.get(level, path.antennaPos());
    }

    /** A placed radio, traced through its feedline to the antenna. */
    public static Station forRadio(ServerLevel level, BlockPos radioPos, RadioModel model) {
        var path = Feedline.trace(level, radioPos);
        // Receivers and fox transmitters still get a usable antenna; other models fall through to
        // AntennaType.NONE.
        if (path.antennaPos() == null && (model == RadioModel.RECEIVER || model == RadioModel.FOX)) {
            // Receivers and fox transmitters without an antenna fall back to a rubber duck on the set.
            return new Station(level, Vec3.atCenterOf(radioPos).add(0, 0.6, 0), AntennaType.RUBBER_DUCK,
                0, true, 0, Feedline.heightAboveGround(level, radioPos, AntennaType.RUBBER_DUCK) + 0.5,
                overhead(level, radioPos), model, path, false, 0, 0, radioPos.asLong());
        }
        if (path.antennaPos() == null) {
            // No antenna: a station without one.
            return new Station(level, Vec3.atCenterOf(radioPos), AntennaType.NONE, 0, true, 0, 1,
                overhead(level, radioPos), model, path, false, 0, 0, radioPos.asLong());
        }
        BlockPos ap = path.antennaPos();
        BlockState state = path.antennaState();
        AntennaBlock block = path.antennaBlock();
        AntennaType type = block.type;
        return new Station(level,
            new Vec3(ap.getX() + 0.5, ap.getY() + type.feedHeight, ap.getZ() + 0.5),
            type, AntennaBlock.azimuth(state), block.verticalPolarization(state),
            AntennaBlock.tuning(level, ap, state),
            Feedline.heightAboveGround(level, ap, type),
            overhead(level, ap), model, path, false, 0, 0, ap.asLong());
    }

    /** A player's handheld with its rubber duck, no feedline. */
    public static Station forHandheld(ServerLevel level, Vec3 eye, long seed) {
        return forHandheld(level, eye, seed, Float.NaN);
    }

    /** A handheld; a non-NaN bearing means the HT yagi aimed that way instead of the rubber duck. */
    public static Station forHandheld(ServerLevel level, Vec3 eye, long seed, float yagiBearing) {
        BlockPos bp = BlockPos.containing(eye);
        // Height above the ground under the eye, at least 1.5.
        double ground = eye.y - Feedline.groundBelow(level, bp);
        boolean yagi = !Float.isNaN(yagiBearing);
        return new Station(level, eye, yagi ? AntennaType.HT_YAGI : AntennaType.RUBBER_DUCK,
            yagi ? yagiBearing : 0f, true, 0, Math.max(1.5, ground), overhead(level, bp),
            RadioModel.HANDHELD, Feedline.NOTHING, false, 0, 0, seed);
    }

    /** A station at a fixed position with the given antenna and height, nothing overhead. */
    public static Station fixed(ServerLevel level, Vec3 pos, AntennaType type, double height, long seed) {
        return new Station(level, pos, type, 0, type.vertical, 0, height, 0,
            RadioModel.HF_RIG, Feedline.NOTHING, false, 0, 0, seed);
    }

    /** DX contact: an idealized station at an arbitrary distance and compass bearing. */
    public static Station virtual(double km, float bearing, AntennaType type, long seed) {
        // A virtual station has no level or position; its height is fixed at 20 and its
        // polarization follows the antenna type.
        return new Station(null, Vec3.ZERO, type, 0, type.vertical, 0, 20, 0,
            RadioModel.HF_RIG, Feedline.NOTHING, true, km, bearing, seed);
    }

    /** Solid blocks in a vertical column (up to 24 high) above the feed point — each costs indoor loss. */
    private static int overhead(ServerLevel level, BlockPos pos) {
        // Open sky above → nothing overhead.
        if (level.canSeeSky(pos.above())) return 0;
        // Counts every solid block in the 24 above, whether contiguous or not.
        int count = 0;
        var p = pos.mutable();
        for (int i = 0; i < 24; i++) {
            p.move(0, 1, 0);
            if (level.getBlockState(p).isSolidRender()) count++;
        }
        return count;
    }

    public AntennaType.Response response(long hz) {
        return antenna.response(hz, band, height, radials);
    }

    /** Feedline analysis of this station's path on {@code hz} at the given power. */
    public Feedline.Chain chain(long hz, double power) {
        return Feedline.analyze(path, response(hz).z(), hz, power);
    }

    public double indoorLoss(long hz) {
        // E.g. 4 blocks overhead at 145 MHz costs 14 dB; 10 blocks at 7 MHz reaches the 12 dB cap.
        if (overhead == 0) return 0;
        // Per solid block overhead: 3.5 dB above 30 MHz (at most 24), otherwise 1.2 dB (at most 12).
        return Math.min(hz > 30_000_000L ? 24 : 12, overhead * (hz > 30_000_000L ? 3.5 : 1.2));
    }

    /**
     * Antenna gain plus horizontal pattern toward {@code bearing}; {@code sky} selects
     * the sky-wave pattern.
     */
    public double gainToward(long hz, double bearing, boolean sky) {
        double rel = bearing - azimuth;
        if (antenna == AntennaType.RANDOM_WIRE) {
            return response(hz).gain() + AntennaType.randomWirePattern(rel, sky, band, hz);
        }
        return response(hz).gain() + antenna.patternGain(rel, sky);
    }

    /** Take-off gain, blending from the NVIS value to the DX value over 500–1700 km hops. */
    public double takeoffGain(long hz, double hopKm) {
        double lambda = 299.79 / (hz / 1e6);
        double nvis; // gain at short hops
        double dx;   // gain at long hops
        if (vertical) {
            // Verticals are weak at high angles.
            nvis = -6;
            dx = 0;
        } else {
            // Height in wavelengths; 10 blocks at 7 MHz (λ ≈ 42.8) gives about 0.23, so nvis 3, dx
            // -5.
            double h = height / lambda;
            if (h < 0.15) { nvis = 4; dx = -10; }
            else if (h < 0.3) { nvis = 3; dx = -5; }
            else if (h < 0.5) { nvis = 0; dx = 0; }
            else { nvis = -5; dx = 4; }
        }
        // 500 km or less gives the NVIS value, 1100 km halfway, 1700 km and beyond the DX value.
        double w = Math.clamp((hopKm - 500) / 1200, 0, 1);
        return nvis + (dx - nvis) * w;
    }

    /** Pattern gain toward a sky-wave path; virtual stations always aim straight at it. */
    public double skyGain(long hz, double bearing, double elevation) {
        // A virtual station ignores the bearing passed in.
        double rel = virtual ? 0 : bearing - azimuth;
        return AntennaPattern.gain(antenna, hz, band, height, rel, elevation, vertical, radials);
    }

    public double bearingTo(Vec3 other) {
        // North is -z, east is +x: a target due east gives 90, due north 0.
        double deg = Math.toDegrees(Math.atan2(other.x - pos.x, -(other.z - pos.z)));
        // Maps atan2's -180..180 onto 0..360.
        return (deg + 360) % 360;
    }

    /**
     * Radial scans per antenna position, reused for 100 ticks. A partial scan keeps the
     * last complete scan's ground radials when it found fewer of them.
     */
    public static final class RadialCache {
        /**
         * Keyed by level, then position; each value holds the RadialSystem and the game time it
         * was scanned.
         */
        private static final Map<ServerLevel, Map<Long, Object[]>> CACHE = new WeakHashMap<>();
        private static final Map<ServerLevel, Map<Long, RadialSystem>> LAST_GOOD =
            new WeakHashMap<>();
        public static RadialSystem get(ServerLevel level, BlockPos pos) {
            long now = level.getGameTime();
            var cache = CACHE.computeIfAbsent(level, l -> new HashMap<>());
            Object[] e = cache.get(pos.asLong());
            // Reused while fewer than 100 ticks old.
            if (e != null && now - (long) e[1] < 100) return (RadialSystem) e[0];
            RadialSystem r = RadialSystem.find(level, pos);
            var good = LAST_GOOD.computeIfAbsent(level, l -> new HashMap<>());
            // lastPartial describes the find call just made; read it before any other scan.
            if (RadialSystem.lastPartial) {
                var prev = good.get(pos.asLong());
                // A partial scan borrows the previous ground radials only if it found some, found
                // fewer, and has the same number of elevated arms.
                if (prev != null && r.groundDistances().length > 0
                    && prev.elevatedArms().length == r.elevatedArms().length
                    && prev.groundDistances().length > r.groundDistances().length)
                    r = new RadialSystem(prev.groundDistances(), r.elevatedArms());
            } else {
                // The caches are bounded by clearing them completely past 500 entries.
                if (good.size() > 500) good.clear();
                good.put(pos.asLong(), r);
            }
            if (cache.size() > 500) cache.clear();
            cache.put(pos.asLong(), new Object[] {r, now});
            return r;
        }
    }
}
