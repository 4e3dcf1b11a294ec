/*
 * Turns incoming radio voice packets into client playback. receive decodes mu-law bytes to 16-bit
 * PCM, works out a gain from distance, sound options and packet volume, and passes the chunk to a
 * per-stream Stream. That Stream adds channel noise, dropouts and static crashes before queueing
 * the result. Each Stream's daemon thread drains its queue into a javax.sound line and into an
 * in-memory dump. An empty chunk in the queue marks the end, and end packets, cutLocal and tick
 * all push one.
 */
package dev.garnofen.client.voice;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.client.ClientConfig;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.MuLaw;
import dev.garnofen.registry.ModSounds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Client. Decodes incoming radio frames and plays them on the speaker with static and a squelch tail. Each stream
 * has its own line and conditioning state, so several can be heard at once. Non-local audio gets quieter with
 * distance from the transmitting position.*/
public final class VoicePlayer {
    /**
     * Keyed by stream id. Entries are created lazily in receive and removed on an end packet, on
     * cutLocal, or after 1.5 s of silence in tick.
     */
    private static final Map<Long, Stream> STREAMS = new HashMap<>();

    private VoicePlayer() {}

    public static void receive(Payloads.VoiceDown p) {
        Minecraft mc = Minecraft.getInstance();
        if (p.end()) {
            // An end packet finishes every stream in the same session, not just p.stream(). finish
            // queues the end marker behind pending audio, so what is already queued still plays.
            STREAMS.values().removeIf(s -> {
                if (s.session != p.session()) {
                    return false;
                }
                s.finish();
                return true;
            });
            return;
        }
        // Local packets are ignored while VoiceClient reports transmitting.
        if (p.local() && VoiceClient.isTransmitting()) {
            return;
        }
        // Session and rate are fixed when the entry is created, so a later packet with another
        // rate does not change the line format. Constructing a Stream also starts its playback
        // thread.
        Stream s = STREAMS.computeIfAbsent(p.stream(), id -> new Stream(id, p.session(), p.rate()));
        s.local = p.local();
        s.last = System.currentTimeMillis();
        // floorMod maps any int into the enum range, so for example -1 selects the last mode
        // instead of throwing.
        s.mode = Mode.values()[Math.floorMod(p.mode(), Mode.values().length)];
        s.x = p.x();
        s.y = p.y();
        s.z = p.z();
        float gain;
        if (p.local()) {
            gain = 1.0F;
        } else if (mc.player != null) {
            double d = mc.player.position().distanceTo(new Vec3(p.x(), p.y(), p.z()));
            // Linear falloff: the gain is 1 at the source, 0.5 at distance 6 and 0 from 12 onward.
            gain = (float) Math.clamp(1.0 - d / 12.0, 0.0, 1.0);
        } else {
            gain = 1.0F;
        }
        // Rates above 8000 follow the records volume slider; lower rates follow the voice slider.
        gain *= mc.options.getFinalSoundSourceVolume(p.rate() > 8000 ? SoundSource.RECORDS : SoundSource.VOICE);
        gain *= p.volume();
        short[] pcm = new short[p.data().length];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = MuLaw.decode(p.data()[i]);
        }
        // process runs on the caller's thread and updates filter, smoothing and crash state, so
        // chunks of one stream must be processed in arrival order.
        s.queue.offer(s.process(pcm, p.snr(), gain, p.qrn(), ClientConfig.staticVolume));
    }

    /** Stops all locally originated streams at once, dropping queued audio and skipping the squelch tail.*/
    public static void cutLocal() {
        // Sets finished directly instead of calling finish, so no squelch tail plays. The queue is
        // cleared first, so the end marker is the next thing the thread takes.
        STREAMS.values().removeIf(s -> {
            if (!s.local) {
                return false;
            }
            s.queue.clear();
            s.finished = true;
            s.queue.offer(new short[0]);
            return true;
        });
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        for (var it = STREAMS.values().iterator(); it.hasNext(); ) {
            var s = it.next();
            // last is refreshed by every non-end packet in receive.
            if (now - s.last > 1500) {
                s.finish();
                it.remove();
            }
        }
    }

    private static final class Stream implements Runnable {
        final long id, session;
        final int rate;
        final AudioFormat format;
        final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<>();
        final Random random = new Random();
        /** Everything that was played, written out as WAV when garnofen.voiceDump is set.*/
        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        volatile long last;
        volatile boolean finished;
        volatile boolean local;
        Mode mode = Mode.FM;
        double x, y, z;
        /**
         * Normalized biquad coefficients from biquad. The *s arrays below hold each filter's
         * four-value history for run.
         */
        final double[] hp, lp, hpN, lpN, lpAm;
        final double[] hsN = new double[4], lsN = new double[4], hs = new double[4], ls = new double[4];
        int dropout;
        /**
         * REF is the reference level for the wideband AM gain control and for AM noise.
         */
        static final double REF = 0.1, KNEE = 4;
        /**
         * A value of -1 means not yet set; the first process call snaps both values to their
         * targets instead of ramping from zero.
         */
        double sigS = -1, progS = -1;
        /**
         * Mean-square envelope starting at REF squared, so the gain-control level starts at 1.
         */
        double env2 = REF * REF;
        double qrnAmp;
        int qrn, qrnLen;

        Stream(long id, long session, int rate) {
            this.id = id;
            this.session = session;
            this.rate = rate;
            this.last = System.currentTimeMillis();
            format = new AudioFormat(rate, 16, 1, true, false);
            // Narrow rates use a 300 to 2700 Hz voice band; wider rates use 40 to 7000 Hz.
            hp = biquad(true, rate > 8000 ? 40 : 300, rate);
            lp = biquad(false, rate > 8000 ? 7000 : 2700, rate);
            hpN = biquad(true, 300, rate);
            lpN = biquad(false, 3000, rate);
            lpAm = biquad(false, 4500, rate);
            Thread t = new Thread(this, "GarnoFen voice " + id);
            t.setDaemon(true);
            t.start();
        }

        /**
         * Standard cookbook second-order filter with Q 0.707, with every coefficient divided by
         * a0. For f0 = fs/4, cos is 0, alpha is about 0.707 and the lowpass b0 is 0.5/1.707, about
         * 0.293.
         */
        static double[] biquad(boolean highpass, double f0, double fs) {
            double w = 2 * Math.PI * f0 / fs, cos = Math.cos(w), alpha = Math.sin(w) / (2 * 0.707);
            double b0 = highpass ? (1 + cos) / 2 : (1 - cos) / 2;
            double b1 = highpass ? -(1 + cos) : 1 - cos;
            double b2 = b0, a0 = 1 + alpha, a1 = -2 * cos, a2 = 1 - alpha;
            return new double[] {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
        }

        static double run(double[] c, double[] st, double x) {
            // Direct form I, where st holds x[n-1], x[n-2], y[n-1] and y[n-2].
            double y = c[0] * x + c[1] * st[0] + c[2] * st[1] - c[3] * st[2] - c[4] * st[3];
            st[1] = st[0];
            st[0] = x;
            st[3] = st[2];
            st[2] = y;
            return y;
        }

        /** Applies the channel to a chunk of decoded audio and returns what the speaker should play.*/
        short[] process(short[] in, float snr, float gain, float qrnPerSecond, double stat) {
            short[] out = new short[in.length];
            boolean fm = mode == Mode.FM || mode == Mode.WFM;
            boolean overdriven = mode == Mode.FM && rate > 8000;
            // Noise-bandwidth factor per path; sigma is divided by its square root so that noise
            // after filtering lands near the intended level.
            double nbw = rate <= 8000 ? 0.58 : overdriven ? 0.343 : fm ? 0.858 : 0.552;
            double sigma, prog = 1, clickProb = 0;
            if (fm) {
                double thr = mode == Mode.WFM ? 11 : 9;
                double bs = mode == Mode.WFM ? 18 : 6;
                // Above the threshold, the effective SNR gets a bonus of bs dB. Each dB below the
                // threshold costs 4 more. For NFM at snr 5: an = 5+6-16 = -5 and raw is about
                // 0.533.
                double an = snr + bs - Math.max(0, thr - snr) * 4;
                double raw = 0.3 * Math.pow(10, -an / 20);
                double cap = 1.0 / 30.0 / Math.sqrt(nbw);
                sigma = stat * Math.min(raw, cap);
                // Noise is capped at cap, and the excess lowers program level instead. With the
                // NFM example at 8 kHz, cap is about 0.0438, so prog is about 0.082.
                prog = raw > cap ? cap / raw : 1;
                double c = Math.clamp((thr + 3 - snr) / 6, 0, 1);
                // Clicks start 3 dB above the threshold and reach full rate 3 dB below it. At full
                // rate, the per-sample chance of 30/rate averages about 30 clicks per second.
                clickProb = 30 * c * c / rate;
            } else {
                double loss = mode == Mode.AM ? 10 : 1;
                double a = Math.pow(10, snr / 10F);
                // a is the linear SNR. For AM at snr 10: a = 10, noiseRms = 0.1*sqrt(10)/sqrt(50),
                // about 0.045, and prog = sqrt(10/50), about 0.447.
                double noiseRms = REF * Math.sqrt(loss) / Math.sqrt(4 * loss + a);
                prog = Math.sqrt(a / (4 * loss + a));
                if (mode == Mode.AM) {
                    // An extra AM penalty that matters only near or below 3 dB. At snr 10, it
                    // divides 0.447 by about 1.095, giving about 0.41.
                    prog /= Math.sqrt(1 + Math.pow(10, (3.0F - snr) / 10F));
                }
                sigma = stat * noiseRms / Math.sqrt(nbw);
            }

            if (sigS < 0) {
                sigS = sigma;
                progS = prog;
            }
            // One-pole smoothing with a time constant of about 50 ms, or 1/400 per sample at 8
            // kHz.
            double sm = 1.0 / (0.05 * rate);
            double qrnRate = fm ? 0 : qrnPerSecond;
            for (int i = 0; i < in.length; i++) {
                sigS += (sigma - sigS) * sm;
                progS += (prog - progS) * sm;
                double v = in[i] / 32768.0;
                if (fm) {
                    if (dropout > 0) {
                        dropout--;
                        v = 0;
                    } else if (clickProb > 0 && random.nextDouble() < clickProb) {
                        // The dropout lasts 40 to 239 samples at 8 kHz, scaled by rate, so at 48
                        // kHz it lasts 240 to 1434 samples.
                        dropout = (40 + random.nextInt(200)) * rate / 8000;
                    }
                    if (mode == Mode.WFM) {
                        v *= 0.8;
                    } else if (overdriven) {
                        // Heavy gain then hard clip at ±0.45 for FM at high rates.
                        v = Math.clamp(v * 3.5, -0.45, 0.45);
                    }
                    v *= progS;
                } else if (rate > 8000) {
                    // Slow gain control followed by a soft limiter.
                    env2 += (v * v - env2) / (3.0 * rate);
                    // The level is clamped to 0.5 to 4, so quiet input is boosted at most fourfold
                    // and loud input halved at most.
                    double lev = Math.clamp(REF / Math.sqrt(Math.max(env2, 1e-6)), 0.5, 4.0);
                    v = 0.7 * Math.tanh(v * lev * progS / 0.7);
                } else {
                    // Fixed soft clip for narrow non-FM audio.
                    v = Math.tanh(v * 2.2) / 1.6 * progS;
                }

                double n = random.nextGaussian() * sigS;
                if (fm && dropout > 0) {
                    // Louder noise while the signal drops out.
                    n *= 1.5;
                }
                if (qrn > 0) {
                    // k counts samples since the crash began, and the burst decays with a 0.8 ms
                    // time constant.
                    int k = qrnLen - qrn--;
                    // Decaying static crash, added on top of the normal noise.
                    n += Math.clamp(qrnAmp * (2 * random.nextDouble() - 1) * Math.exp(-k / (0.0008 * rate)), -0.125 * stat, 0.125 * stat);
                } else if (qrnRate > 0 && random.nextDouble() < qrnRate / rate) {
                    // The crash lasts 4 ms, for example 32 samples at 8 kHz.
                    qrnLen = qrn = (int) (0.004 * rate);
                    // Amplitude is log-normal around 3 times the current noise level, capped at 6
                    // times.
                    qrnAmp = sigS * Math.min(6.0, Math.exp(Math.log(3) + 0.5 * random.nextGaussian()));
                }

                // Noise is added before filtering, so it is shaped by the same band as the program
                // audio.
                double y = overdriven ? run(lpN, lsN, run(hpN, hsN, v + n))
                        : !fm && rate > 8000 ? run(lpAm, ls, run(hp, hs, v + n))
                        : run(lp, ls, run(hp, hs, v + n));
                // Scaling to 30000 and clamping to ±32767 keeps the cast to short from wrapping.
                out[i] = (short) Math.clamp(y * gain * 30000.0, -32767, 32767);
            }
            return out;
        }

        /** Ends the stream after the queued audio, with a squelch tail in FM.*/
        void finish() {
            if (finished) {
                return;
            }
            finished = true;
            if (mode == Mode.FM) {
                Minecraft mc = Minecraft.getInstance();
                // Coordinates are copied so the queued task uses the position at finish time, not
                // values a later packet might write.
                double px = x, py = y, pz = z;
                mc.execute(() -> mc.getSoundManager().play(new SimpleSoundInstance(ModSounds.SQUELCH_TAIL, SoundSource.VOICE, 0.7F, 1,
                        SoundInstance.createUnseededRandom(), px, py, pz)));
            }
            // An empty chunk is the end marker the playback thread stops on.
            queue.offer(new short[0]);
        }

        @Override
        public void run() {
            SourceDataLine line;
            try {
                line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
                // The buffer is rate bytes, which is half a second of 16-bit mono.
                line.open(format, rate);
                line.start();
            } catch (Exception e) {
                line = null;
                if (System.getProperty("garnofen.voiceDump") == null) {
                    GarnoFenMod.LOGGER.warn("Voice: no audio output ({})", e.getMessage());
                }
            }
            // Buffer a little audio before starting playback.
            try {
                // The pre-roll is 300 ms for wide rates and 160 ms for narrow ones.
                Thread.sleep(rate > 8000 ? 300 : 160);
                while (true) {
                    short[] chunk = queue.take();
                    if (chunk.length == 0) {
                        break;
                    }
                    byte[] b = new byte[chunk.length * 2];
                    for (int i = 0; i < chunk.length; i++) {
                        // Low byte first, matching the little-endian format built in the
                        // constructor.
                        b[2 * i] = (byte) chunk[i];
                        b[2 * i + 1] = (byte) (chunk[i] >> 8);
                    }
                    if (line != null) {
                        line.write(b, 0, b.length);
                    }
                    // Audio is recorded even when no line could be opened.
                    dump.write(b, 0, b.length);
                }
                if (line != null) {
                    line.drain();
                }
            } catch (InterruptedException ignored) {
                // Stop without draining; the line is closed below.
            } finally {
                if (line != null) {
                    line.close();
                }
                // Runs in finally, so the dump is written even after an interrupt.
                writeDump();
            }
        }

        void writeDump() {
            String dir = System.getProperty("garnofen.voiceDump");
            // Nothing is written without the property or when nothing was played.
            if (dir == null || dump.size() == 0) {
                return;
            }
            try {
                byte[] data = dump.toByteArray();
                File f = new File(dir, "voice_" + Long.toHexString(id) + "_" + System.currentTimeMillis() + ".wav");
                // The frame count is bytes/2, because one 16-bit mono frame takes two bytes.
                AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2), AudioFileFormat.Type.WAVE, f);
                GarnoFenMod.LOGGER.info("Voice: wrote {}", f);
            } catch (Exception e) {
                GarnoFenMod.LOGGER.warn("Voice: could not write dump", e);
            }
        }
    }
}
