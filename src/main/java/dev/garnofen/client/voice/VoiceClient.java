/*
 * Captures audio and sends it to the server as μ-law chunks. start launches a daemon capture
 * thread that reads the microphone, or a test file or tone, in 640-sample chunks; encode
 * optionally levels each chunk and converts it to one μ-law byte per sample, then queues it in
 * OUTBOX. tick, on the game thread, drains OUTBOX into VoiceUp packets. After stopRequested is set
 * and the capture thread has ended, tick sends an empty final packet and clears transmitting. The
 * threads share only transmitting, stopRequested, OUTBOX and LEVELLER.
 */
package dev.garnofen.client.voice;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.client.ClientConfig;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.MuLaw;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Captures the microphone and transmits it to the server as μ-law chunks.
 */
public final class VoiceClient {
    /**
     * Microphones.FORMAT and Synth also use this rate, so one CHUNK of 640 samples lasts 640 /
     * 8000 = 80 ms.
     */
    public static final float RATE = 8_000f;
    /** Samples per packet: 80 ms. */
    private static final int CHUNK = 640;

    /**
     * A non-null value marks a live session and names the radio that tick sends to; it is volatile
     * because the capture and game threads read it.
     */
    private static volatile Payloads.@Nullable RadioRef transmitting;
    private static @Nullable Thread capture;

    /** Microphone chunks awaiting their trip to the tick thread. */
    private static final ConcurrentLinkedQueue<byte[]> OUTBOX = new ConcurrentLinkedQueue<>();
    /** Set by {@code stop()}; read by {@code tick()}, which sends the sentinel. */
    private static volatile boolean stopRequested;
    private static String lastError = "";
    /**
     * There is a single instance, reset on every start; encode uses it only on the capture thread.
     */
    private static final MicLeveller LEVELLER = new MicLeveller();

    private VoiceClient() {
    }

    public static boolean isTransmitting() {
        return transmitting != null;
    }

    public static Payloads.@Nullable RadioRef transmittingRef() {
        return transmitting;
    }

    /**
     * A second start during a session does nothing. The meter test is stopped first so its line is
     * closed before this one opens, and OUTBOX is cleared so leftover chunks are not sent under
     * the new ref.
     */
    public static synchronized void start(Payloads.RadioRef ref) {
        if (transmitting != null) {
            return;
        }
        Microphones.stopTest(); // One mic open at a time.
        transmitting = ref;
        stopRequested = false;
        // Cut local radio playback before capturing.
        Minecraft.getInstance().execute(VoicePlayer::cutLocal);
        OUTBOX.clear();
        LEVELLER.reset();
        capture = new Thread(VoiceClient::captureLoop, "GarnoFen microphone");
        capture.setDaemon(true);
        capture.start();
    }

    public static synchronized void stop() {
        if (transmitting == null) {
            return;
        }
        // transmitting stays set here, so tick can still send the last queued chunks and then the
        // end-of-stream packet.
        stopRequested = true; // The capture thread closes its own line.
    }

    /** Sends queued chunks and the {@code last} sentinel. Tick thread. */
    public static void tick(Minecraft mc) {
        Payloads.RadioRef ref = transmitting;
        if (ref == null) {
            return;
        }
        // Without a player the session is dropped with no final packet; any queued chunks wait
        // until the next start clears them.
        if (mc.player == null) {
            transmitting = null; // Disconnected mid-transmission.
            return;
        }
        byte[] chunk;
        while ((chunk = OUTBOX.poll()) != null) {
            ClientPlayNetworking.send(new Payloads.VoiceUp(ref, chunk, false));
        }
        // The empty chunk with the last flag is sent only after the capture thread is no longer
        // alive, so no chunks can be queued after it.
        if (stopRequested && (capture == null || !capture.isAlive())) {
            ClientPlayNetworking.send(new Payloads.VoiceUp(ref, new byte[0], true));
            transmitting = null;
        }
    }

    /**
     * The capture loop. Alternatively, {@code -Dgarnofen.testMic=<file.wav>} (or
     * {@code =tone}) feeds prerecorded audio through the real encode/send path instead
     * of the microphone, for testing without a human on the mic.
     */
    private static void captureLoop() {
        String test = System.getProperty("garnofen.testMic");
        try {
            if (test != null) {
                testLoop(test);
            } else {
                micLoop();
            }
        } catch (Exception e) {
            var msg = "Voice: no microphone available (" + e.getMessage() + ")";
            GarnoFenMod.LOGGER.warn(msg, e);
            // lastError is never cleared, so a repeated failure with the same message is logged
            // but not repeated in chat.
            if (!msg.equals(lastError)) {
                lastError = msg;
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.sendSystemMessage(
                                Component.translatable("garnofen.voice.no_mic", String.valueOf(e.getMessage()))
                                        .withStyle(ChatFormatting.RED));
                    }
                });
            }
        }
        // Ending the session through tick needs this flag, including when the test audio runs out
        // or the line fails to open.
        stopRequested = true; // Make sure the loop ends even on error.
    }

    private static void micLoop() throws Exception {
        // 640 × 8 = 5120 bytes, which is 2560 16-bit samples, or 320 ms at 8 kHz; raw holds
        // exactly one 1280-byte chunk.
        TargetDataLine line = Microphones.open(CHUNK * 8); // 320 ms of buffer.
        byte[] raw = new byte[CHUNK * 2];
        try {
            while (!stopRequested) {
                int got = 0;
                while (got < raw.length && !stopRequested) {
                    int n = line.read(raw, got, raw.length - got);
                    if (n <= 0) {
                        break;
                    }
                    got += n;
                }
                // A partial chunk is discarded, because encode and the leveller expect full chunks
                // only.
                if (got < raw.length) {
                    return; // Stopped or broken mid-read.
                }
                OUTBOX.add(encode(raw));
            }
        } finally {
            line.stop();
            line.close();
        }
    }

    private static void testLoop(String spec) throws Exception {
        AudioFormat target = new AudioFormat(RATE, 16, 1, true, false);
        short[] samples;
        if (spec.equals("tone")) {
            samples = Synth.voiceLike(10f);
        } else {
            // The file, converted to the capture format.
            try (AudioInputStream in = AudioSystem.getAudioInputStream(
                    target, AudioSystem.getAudioInputStream(new File(spec)))) {
                byte[] all = in.readAllBytes();
                // The stream is converted to 8 kHz mono 16-bit little-endian, so each pair of
                // bytes is one sample. The tone lasts 10 s, which is 80000 samples or 125 chunks;
                // a tail shorter than one chunk is never sent.
                samples = new short[all.length / 2];
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = (short) (all[2 * i] & 0xFF | all[2 * i + 1] << 8);
                }
            }
        }
        int pos = 0;
        long next = System.nanoTime();
        while (!stopRequested && pos + CHUNK <= samples.length) {
            byte[] raw = new byte[CHUNK * 2];
            for (int i = 0; i < CHUNK; i++) {
                short v = samples[pos + i];
                raw[2 * i] = (byte) v;
                raw[2 * i + 1] = (byte) (v >> 8);
            }
            pos += CHUNK;
            OUTBOX.add(encode(raw));
            // Pace at real time.
            next += (long) (CHUNK * 1_000_000_000L / RATE);
            long sleep = (next - System.nanoTime()) / 1_000_000;
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
    }

    private static byte[] encode(byte[] pcm16le) {
        short[] pcm = new short[pcm16le.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // The low byte is masked and the sign-extended high byte is shifted up, so the bytes
            // 0x34, 0x12 give 0x1234. Each 1280-byte chunk becomes 640 μ-law bytes.
            pcm[i] = (short) (pcm16le[2 * i] & 0xFF | pcm16le[2 * i + 1] << 8);
        }
        if (ClientConfig.micLeveller) {
            LEVELLER.process(pcm);
        }
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = MuLaw.encode(pcm[i]);
        }
        return out;
    }
}
