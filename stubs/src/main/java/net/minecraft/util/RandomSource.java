// Stand-in for Minecraft's RandomSource: only what this mod calls.
package net.minecraft.util;

import java.util.Random;

/** Backed by java.util.Random, whose seeded sequence the mod's call signs are drawn from. */
public interface RandomSource {
    static RandomSource create() {
        return new JavaRandom(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new JavaRandom(seed);
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    final class JavaRandom extends Random implements RandomSource {
        private JavaRandom(long seed) {
            super(seed);
        }
    }
}
