package dev.garnofen.client.voice;

import java.util.Random;

/** A crude voice-like test tone: pitch bounce, formant resonators, syllable gaps. */
public final class Synth {
    private Synth() {
    }

    public static short[] voiceLike(float seconds) {
        int n = (int) (seconds * VoiceClient.RATE);
        short[] out = new short[n];
        // A fixed seed makes the tone identical on every run.
        Random r = new Random(7);
        double phase = 0;
        // Three formant resonators.
        double[] f = {500, 1500, 2_500};
        double[][] formants = new double[3][2];
        for (int i = 0; i < n; i++) {
            double t = i / VoiceClient.RATE;
            // Syllable envelope around a 220 ms cadence with brief pauses.
            double cycle = (t % 0.22) / 0.22;
            int syllable = (int) (t / 0.22);
            // Every 7th syllable is silent: a 220 ms gap every 1.54 s, longer than the leveller's
            // 150 ms hold.
            double env = Math.max(0, Math.sin(Math.PI * cycle)) * (syllable % 7 == 6 ? 0 : 1);
            // Source: 95-145 Hz pulse train glottis-ish.
            double f0 = 120 + 25 * Math.sin(2 * Math.PI * 1.3 * t);
            phase += f0 / VoiceClient.RATE;
            // A pulse lasting 10% of each pitch period.
            double src = (phase % 1) < 0.10 ? 1 : 0;
            // New target formants now and then.
            if (i % (int) (VoiceClient.RATE * 0.22) == 0) {
                f[0] = 300 + r.nextDouble() * 500;
                f[1] = 900 + r.nextDouble() * 1_300;
            }
            double voiced = 0;
            for (int k = 0; k < 3; k++) {
                // A two-pole resonator with pole radius 0.97: y = src + 2r·cos(w)·y1 − r²·y2.
                double w = 2 * Math.PI * f[k] / VoiceClient.RATE, rr = 0.97;
                double y = src + 2 * rr * Math.cos(w) * formants[k][0] - rr * rr * formants[k][1];
                formants[k][1] = formants[k][0];
                formants[k][0] = y;
                voiced += y * (k == 0 ? 1 : 0.5);
            }
            // Clamped to ±30000, inside the short range.
            out[i] = (short) Math.clamp(voiced * env * 1_800, -30_000, 30_000);
        }
        return out;
    }
}
