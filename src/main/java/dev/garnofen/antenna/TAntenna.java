package dev.garnofen.antenna;

import dev.garnofen.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * A "T" antenna: a vertical fed at a {@link AntennaType#T_ANTENNA T_ANTENNA}
 * base with a flat top strung between two anchor blocks, found on the surface
 * on opposite sides of the base along one horizontal axis, within
 * {@value #SEARCH} blocks.
 *
 * <p>The height is measured from above the base to the lower anchor; the span
 * is the distance between the anchors. Results are cached for 40 ticks; a scan
 * that hit unloaded chunks keeps the previous result as long as its anchors
 * are not known to be gone.
 */
public record TAntenna(BlockPos anchorA, BlockPos anchorB, double height, double span) {

    private static final int SEARCH = 250;
    private static final Map<Level, Map<Long, Object[]>> CACHE = new WeakHashMap<>();
    private static final Map<Level, Map<Long, TAntenna>> LAST_GOOD = new WeakHashMap<>();
    /**
     * Compared by identity in search, so only this instance signals an unloaded chunk; a real
     * anchor at the same coordinates never counts as one.
     */
    private static final BlockPos UNLOADED = new BlockPos(0, -1073741824, 0);

    /** Top-loading share: half the flat-top span against half the span plus the height. */
    public double topCurrentRatio() {
        // Example: span 20 and height 10 give 10 / (10 + 10) = 0.5.
        return span / 2 / (span / 2 + height);
    }

    public double effectiveHeight() {
        // With span 20 and height 10 this is 10 * 1.5 / 2 = 7.5.
        return height * (1 + topCurrentRatio()) / 2;
    }

    /** Radiation resistance in ohms, 1579 * (effective height / wavelength)^2,
     *  capped at 36 ohms. */
    public double radiationResistance(long hz) {
        // Wavelength in metres is 299.79 / MHz, so 1 MHz gives 299.79 m.
        double he = effectiveHeight() / (299.79 / (hz / 1e6));
        return Math.min(36.0, 1579 * he * he);
    }

    /** Cached scan from a {@code T_ANTENNA} base along both horizontal axes;
     *  the anchor pair giving the greatest effective height wins. */
    public static synchronized @Nullable TAntenna find(Level level, BlockPos feed) {
        long now = level.getGameTime();
        Map<Long, Object[]> cache = CACHE.computeIfAbsent(level, l -> new HashMap<>());
        Map<Long, TAntenna> good = LAST_GOOD.computeIfAbsent(level, l -> new HashMap<>());
        long key = feed.asLong();
        Object[] e = cache.get(key);
        // An entry holds the result and the game time it was computed; null results are cached the
        // same way.
        if (e != null && now - (long) e[1] < 40) return (TAntenna) e[0];

        boolean[] inconclusive = {false};
        TAntenna t = search(level, feed, inconclusive);
        if (t == null && inconclusive[0]) {
            // A chunk wasn't loaded: keep the last good result unless both of
            // its anchors are loaded and one of them is no longer an anchor block.
            TAntenna prev = good.get(key);
            // Both anchors must be loaded before the old result is dropped, so an unloaded anchor
            // keeps it.
            if (prev != null && loaded(level, prev.anchorA) && loaded(level, prev.anchorB)
                    && (!level.getBlockState(prev.anchorA).is(ModBlocks.T_ANCHOR)
                        || !level.getBlockState(prev.anchorB).is(ModBlocks.T_ANCHOR))) {
                good.remove(key);
                prev = null;
            }
            t = prev;
        } else if (t != null) {
            good.put(key, t);
        } else {
            // A conclusive miss forgets the last good result.
            good.remove(key);
        }
        // Past 200 positions the whole cache is dropped rather than evicting single entries.
        if (cache.size() > 200) cache.clear();
        cache.put(key, new Object[]{t, now});
        return t;
    }

    private static boolean loaded(Level level, BlockPos p) {
        return level.hasChunk(p.getX() >> 4, p.getZ() >> 4);
    }

    private static @Nullable TAntenna search(Level level, BlockPos feed, boolean[] inconclusive) {
        TAntenna best = null;
        int[][] axes = {{1, 0}, {0, 1}};
        for (int[] ax : axes) {
            BlockPos a = scan(level, feed, ax[0], ax[1]);
            BlockPos b = scan(level, feed, -ax[0], -ax[1]);
            // An unloaded side only matters to find when no axis yields an antenna.
            if (a == UNLOADED || b == UNLOADED) { inconclusive[0] = true; continue; }
            if (a == null || b == null) continue;
            // Measured from the block above the base to the middle of the lower anchor: base y 64
            // with anchors at 80 and 82 gives 80.5 - 65 = 15.5.
            double top = Math.min(a.getY(), b.getY()) + 0.5 - (feed.getY() + 1);
            double span = Math.sqrt(a.distSqr(b));
            if (top < 3) continue;
            TAntenna t = new TAntenna(a, b, top, span);
            if (best == null || t.effectiveHeight() > best.effectiveHeight()) best = t;
        }
        return best;
    }

    private static @Nullable BlockPos scan(Level level, BlockPos feed, int dx, int dz) {
        // Starts two blocks out, so an anchor right next to the base is never found.
        for (int i = 2; i <= SEARCH; i++) {
            int x = feed.getX() + dx * i, z = feed.getZ() + dz * i;
            // An unloaded chunk is an unknown, not a miss: report it so the
            // caller can keep the last good result.
            if (!level.hasChunk(x >> 4, z >> 4)) return UNLOADED;
            // The heightmap gives the first free y above the surface, so subtract one to reach the
            // top block.
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            BlockPos p = new BlockPos(x, y, z);
            if (level.getBlockState(p).is(ModBlocks.T_ANCHOR)) return p;
        }
        return null;
    }
}
