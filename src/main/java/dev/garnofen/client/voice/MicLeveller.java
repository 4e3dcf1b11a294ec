package dev.garnofen.client.voice;

/**
 * Software automatic gain for the microphone, applied before the μ-law encoding in
 * {@link VoiceClient}, so quiet and hot microphones reach a consistent level.
 *
 * <ul>
 *   <li><b>Gate.</b> A one-pole high-pass removes low-frequency rumble; the smoothed power of
 *       the high-passed signal is compared with a quiet floor, the smallest 20 ms block energy
 *       over the last 1.5 s. Speech is power well above that floor with the envelope above
 *       {@link #GATE}; after speech the gate stays open for {@link #HOLD} samples.</li>
 *   <li><b>Closed gain.</b> Between words the gate drops to {@link #CLOSED}, not zero.</li>
 *   <li><b>Detector.</b> The high-passed signal feeds an envelope ({@link #ATTACK} /
 *       {@link #RELEASE}); while speech is detected the gain moves toward {@link #TARGET} over
 *       the envelope, fast down and slow up.</li>
 * </ul>
 *
 * <p>One instance per microphone stream, used from the capture thread only.
 */
public final class MicLeveller {
    /** Target peak level, as a fraction of full scale. */
    static final double TARGET = 0.4;
    /** The most the AGC may lift a signal: ~28 dB. */
    static final double MAX_GAIN = 25.0;
    /** Least gain: keeps a hot microphone from clipping the μ-law. */
    static final double MIN_GAIN = 0.3;
    /** Absolute envelope floor: below companding resolution gain only amplifies the quantiser. */
    static final double GATE = 0.003;
    /** Gain while quiet, as a fraction of the current gain. */
    static final double CLOSED = 0.18;
    /**
     * Every time constant below is computed for this 8 kHz rate, the same rate VoiceClient
     * captures at; another rate would change every time constant.
     */
    private static final double RATE = 8000.0;
    /** 1 - e^(-1/8): a 1 ms attack. */
    private static final double ATTACK = 1 - Math.exp(-1.0 / 8);
    /** e^(-1/2400): a 300 ms release. */
    private static final double RELEASE = Math.exp(-1.0 / 2400);
    /** 1 - e^(-1/240): a 30 ms down-slew of the gain. */
    private static final double DOWN = 1 - Math.exp(-1.0 / (0.03 * RATE));
    /** 1 - e^(-1/4000): a 0.5 s up-slew of the gain. */
    private static final double UP = 1 - Math.exp(-1.0 / (0.5 * RATE));
    /** High-pass cut at ~100 Hz. */
    private static final double HP = Math.exp(-2 * Math.PI * 100 / RATE);
    /** The smoothed power estimate compared with the floor: 10 ms. */
    private static final double FAST = 1 - Math.exp(-1.0 / (0.01 * RATE));
    /** Gate open time constant: 2 ms. */
    private static final double OPEN_RATE = 1 - Math.exp(-1.0 / (0.002 * RATE));
    /** Gate close time constant: 60 ms. */
    private static final double CLOSE_RATE = 1 - Math.exp(-1.0 / (0.06 * RATE));

    /** Samples per power block: 20 ms. */
    private static final int BLOCK = 160;
    /** The hold in samples: 150 ms. */
    private static final int HOLD = 1200;

    /** Current gain. Starts mid-range so the first few words land near level while the
     *  envelope finds its footing. */
    private double gain = 4.0;
    /** The envelope. */
    private double env;
    /** The high-pass filter's state: last input and last output. */
    private double hpIn;
    /**
     * One-pole high-pass state: y[n] = HP * (y[n-1] + x[n] - x[n-1]), with HP about 0.924 for a
     * 100 Hz cut.
     */
    private double hpOut;
    /** Smoothed energy of the high-passed signal. */
    private double power;
    /** The last 75 block energies (1.5 s) for the noise floor, as a ring buffer. */
    private final double[] blocks = new double[75];
    /**
     * Next slot to write; wraps at 75.
     */
    private int blockIndex;
    /**
     * Valid entries, up to 75. The ring fills from slot 0, so the first blockFill slots are always
     * the valid ones.
     */
    private int blockFill;
    /** The block under construction. */
    private int blockCount;
    private double blockSum;
    /** Samples to keep the gate open after speech stops. */
    private int hold;
    /** Smoothed open amount, 1.0 = speaking. */
    private double gate = 1;

    /**
     * Gain is kept, so the next transmission starts at the last level. The hold is loaded so the
     * gate starts open for 150 ms. Old block energies are left in the array, but blockFill = 0
     * hides them.
     */
    public void reset() {
        env = hpIn = hpOut = power = 0;
        blockIndex = blockFill = blockCount = 0;
        blockSum = 0;
        hold = HOLD;
        gate = 1;
    }

    public double gain() {
        return gain;
    }

    /** The quiet floor: the smallest block energy in the window, 0 until a block completes.
     *  Transients only raise the minimum, so they do not move the floor. */
    private double floor() {
        // With no block yet, the speech test below reduces to power > 0 and env > GATE.
        if (blockFill == 0) {
            return 0;
        }
        double min = Double.MAX_VALUE;
        for (int i = 0; i < blockFill; i++) {
            min = Math.min(min, blocks[i]);
        }
        return min;
    }

    /** Processes one chunk in place: AGC plus a fixed ceiling. */
    public void process(short[] pcm) {
        // Taken once per chunk and refreshed only when a block completes, not on every sample.
        double floor = floor();
        for (int i = 0; i < pcm.length; i++) {
            double x = pcm[i] / 32768.0;
            hpOut = HP * (hpOut + x - hpIn);
            hpIn = x;
            x = hpOut;

            double a = Math.abs(x);
            env = a > env ? env + (a - env) * ATTACK : env * RELEASE;
            power += (x * x - power) * FAST;
            blockSum += x * x;
            if (++blockCount == BLOCK) {
                // Mean square over the 160-sample block.
                blocks[blockIndex] = blockSum / BLOCK;
                blockIndex = (blockIndex + 1) % blocks.length;
                blockFill = Math.min(blockFill + 1, blocks.length);
                blockSum = 0;
                blockCount = 0;
                floor = floor();
            }

            // Speech: power about 8 dB over the quiet floor, and the envelope above the gate.
            boolean speech = power > floor * 6.0 && env > GATE;
            // Any speech sample reloads the full 1200-sample hold.
            if (speech) {
                hold = HOLD;
            } else if (hold > 0) {
                hold--;
            }
            boolean open = speech || hold > 0;
            // The gate opens toward 1 in about 2 ms and closes toward CLOSED in about 60 ms. It
            // multiplies the output, so a closed gate passes 18% of the current gain.
            gate += ((open ? 1.0 : CLOSED) - gate) * (open ? OPEN_RATE : CLOSE_RATE);

            // Gain only adapts during speech, so noise between words cannot pump it up.
            if (speech) {
                // env > GATE keeps this division finite, capping want at 0.4/0.003 ≈ 133, which is
                // clamped to 25. For example, env 0.02 gives want 20.
                double want = Math.clamp(TARGET / env, MIN_GAIN, MAX_GAIN);
                // Falls with a 30 ms time constant, rises with 0.5 s: a loud word pulls gain down
                // quickly, but quiet passages lift it slowly.
                gain += (want - gain) * (want < gain ? DOWN : UP);
            }
            // Soft ceiling: saturates at 0.95 of full scale.
            double y = 0.95 * Math.tanh(x * gain * gate / 0.95);
            // |y| < 0.95, so the product stays inside the short range and the cast cannot wrap.
            pcm[i] = (short) Math.round(y * Short.MAX_VALUE);
        }
    }
}
