package dev.garnofen.client.voice;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.client.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.jspecify.annotations.Nullable;

/** Shared microphone access: device listing, format, opening, and the meter test. */
public final class Microphones {
    /** 8 kHz mono 16-bit signed little-endian — what the transmission pipeline consumes. */
    static final AudioFormat FORMAT = new AudioFormat(VoiceClient.RATE, 16, 1, true, false);

    /**
     * The same line description is used for listing and opening, so every listed device can be
     * opened here.
     */
    private static final DataLine.Info LINE = new DataLine.Info(TargetDataLine.class, FORMAT);

    private Microphones() {}

    /** Names of every device that can be opened as a microphone, deduplicated. */
    public static List<String> list() {
        // Names are matched as strings, so duplicates collapse. open() then takes the first mixer
        // with that name that supports the line.
        List<String> out = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            try {
                // Queries run inside try: a driver that throws only drops its own entry, not the
                // whole list.
                if (AudioSystem.getMixer(info).isLineSupported(LINE) && !out.contains(info.getName())) {
                    out.add(info.getName());
                }
            } catch (Exception ignored) {
                // A broken driver may no longer answer.
            }
        }
        return out;
    }

    /** Opens the chosen microphone, or the system default when empty or absent. */
    static TargetDataLine open(int bufferBytes) throws LineUnavailableException {
        // An empty name means the system default.
        var want = ClientConfig.micDevice;
        TargetDataLine line = null;
        if (!want.isEmpty()) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (info.getName().equals(want)) {
                    Mixer m = AudioSystem.getMixer(info);
                    if (m.isLineSupported(LINE)) {
                        line = (TargetDataLine) m.getLine(LINE);
                        break;
                    }
                }
            }
            // Warns once per missing name, so repeated opens of the same absent device do not
            // flood the log.
            if (line == null && !want.equals(lastMissing)) {
                lastMissing = want;
                GarnoFenMod.LOGGER.warn("Microphone \"{}\" not found, using the system default", want);
            }
        }
        if (line == null) {
            line = (TargetDataLine) AudioSystem.getLine(LINE);
        }
        line.open(FORMAT, bufferBytes);
        line.start();
        return line;
    }

    private static String lastMissing = "";

    // ---- The meter test: a standalone capture session for the options screen ----

    private static volatile @Nullable Thread test;
    private static volatile boolean testStop;
    private static volatile float testLevel;
    private static volatile String testError = "";

    /** Starts capturing from the chosen microphone and reporting peak levels. */
    public static synchronized void startTest() {
        // Ends any running test first, so at most one test thread holds the microphone.
        stopTest();
        testStop = false;
        testLevel = 0;
        testError = "";
        var t = new Thread(Microphones::testLoop, "GarnoFen microphone test");
        t.setDaemon(true);
        test = t;
        t.start();
    }

    public static synchronized void stopTest() {
        Thread t = test;
        // Cleared before signalling, so testing() reports false at once.
        test = null;
        if (t == null) {
            return;
        }
        // The loop checks this flag between 20 ms reads. The join waits at most 500 ms, so the
        // calling thread is never blocked longer.
        testStop = true;
        try {
            t.join(500);
        } catch (InterruptedException ignored) {
            // The thread is daemon; it dies with the client.
        }
    }

    public static boolean testing() {
        return test != null;
    }

    public static float testLevel() {
        return testLevel;
    }

    public static String testError() {
        return testError;
    }

    private static void testLoop() {
        // 320 bytes = 160 samples of 16-bit mono = 20 ms at 8 kHz.
        byte[] raw = new byte[320]; // 20 ms
        try {
            // Line buffer of 2560 bytes, which is 160 ms.
            TargetDataLine line = open(raw.length * 8);
            try {
                // A thread left behind by a restart stops too, though the flag is reset for the new one.
                while (!testStop && test == Thread.currentThread()) {
                    int n = line.read(raw, 0, raw.length);
                    if (n <= 0) {
                        break;
                    }
                    int peak = 0;
                    // i + 1 < n skips an odd trailing byte.
                    for (int i = 0; i + 1 < n; i += 2) {
                        // Little-endian: the low byte is masked, and the shifted high byte carries
                        // the sign.
                        int s = (short) (raw[i] & 0xFF | raw[i + 1] << 8);
                        peak = Math.max(peak, Math.abs(s));
                    }
                    // Fast rise, slow fall, so the bar stays readable.
                    testLevel = Math.max(peak / 32768f, testLevel * 0.85f);
                }
            } finally {
                line.stop();
                line.close();
            }
        } catch (Exception e) {
            // Falls back to the class name, so the screen never shows an empty error.
            if (test == Thread.currentThread()) {
                testError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }
        // Drops the meter to zero once capture ends, whether normally or on error.
        testLevel = 0;
    }
}
