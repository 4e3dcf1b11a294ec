package dev.garnofen.radio;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.block.RadioBlockEntity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Broadcasts a folder of MP3/WAV files as 16 kHz 8-bit mu-law audio
 * (1600 bytes per 100 ms chunk).
 *
 * <p>Files are played in folder order or shuffled. Each block keeps a
 * disabled-track set that is left out of play. Every block gets its own
 * deck: a decoder thread filling a pre-roll queue that {@link #due} drains
 * in real time.
 */
public final class AudioBroadcast {
    public static final int RATE = 16000;
    public static final int CHUNK = 1600; // 100 ms

    /**
     * One deck per radio block, keyed by the block position packed with asLong.
     */
    private static final Map<Long, Deck> DECKS = new HashMap<>();
    private static @Nullable MinecraftServer server;

    private AudioBroadcast() {
    }

    /** Sets the current server; clearing it stops every deck. */
    public static void setServer(@Nullable MinecraftServer s) {
        server = s;
        if (s == null) {
            // Setting stop lets each decoder thread leave its loop. A thread blocked in emit
            // notices within 200 ms.
            for (Deck d : DECKS.values()) d.stop = true;
            DECKS.clear();
        }
    }

    /** {@code <world>/garnofen_audio/} with a server, {@code ./garnofen_audio/} without one. */
    public static Path folder() {
        Path dir = server == null
                ? Path.of("garnofen_audio")
                : server.getWorldPath(LevelResource.ROOT).resolve("garnofen_audio");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // best-effort
        }
        return dir;
    }

    /** Playable files up to five levels under the folder, as paths relative to it, alphabetical. */
    public static List<String> files() {
        Path root = folder();
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root, 5)) {
            // Backslashes become '/' so that Windows paths match folderOf and inFolder, which
            // split on '/' only.
            s.filter(candidate -> Files.isRegularFile(candidate))
                    .map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> playable(n) && !n.startsWith(".") && !n.contains("/."))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
        } catch (IOException | UncheckedIOException ignored) {
        }
        return out;
    }

    /** Folder part of a relative path, "" at the root. */
    public static String folderOf(String file) {
        int i = file.lastIndexOf('/');
        return i < 0 ? "" : file.substring(0, i);
    }

    /** Whether {@code file} lives (transitively) in {@code folder} ("" = the root folder). */
    public static boolean inFolder(String file, String folder) {
        // The root matches only files directly in it. Other folders need the trailing '/', so "a"
        // does not match "ab/x.mp3".
        return folder.isEmpty() ? folderOf(file).isEmpty() : file.startsWith(folder + "/");
    }

    private static boolean playable(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp3") || n.endsWith(".wav");
    }

    /**
     * Clean display name for a file path: basename, extension dropped, underscores
     * spaced, leading track number dropped.
     */
    public static String title(String file) {
        file = file.substring(file.lastIndexOf('/') + 1);
        // Example: "music/03 - My_Song.mp3" becomes "03 - My Song" here and "My Song" after the
        // next line.
        String t = file.replaceFirst("\\.[^.]+$", "").replace('_', ' ').strip();
        t = t.replaceFirst("^\\d{1,3}\\s*[-. ]\\s*", "");
        // If nothing is left, the basename is kept with its extension. Example: "_.mp3" stays
        // "_.mp3".
        return t.isEmpty() ? file : t;
    }

    /** The block's program order first, then the remaining present files, grouped by folder. */
    public static List<String> playlist(RadioBlockEntity be) {
        List<String> present = files();
        List<String> out = new ArrayList<>();
        // Program entries whose file is gone are dropped, and a repeated entry is kept once.
        for (String t : be.program) if (present.contains(t) && !out.contains(t)) out.add(t);
        for (String t : present) if (!out.contains(t)) out.add(t);
        // Group by folder, folders in order of first appearance.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // Order within a folder is kept, but folders are pulled together. Example: program [a/x,
        // b/y, a/z] gives [a/x, a/z, b/y].
        for (String t : out) groups.computeIfAbsent(folderOf(t), k -> new ArrayList<>()).add(t);
        List<String> grouped = new ArrayList<>(out.size());
        groups.values().forEach(grouped::addAll);
        return grouped;
    }

    /** {@link #playlist} minus the disabled tracks — what actually plays. */
    public static List<String> enabledTracks(RadioBlockEntity be) {
        List<String> out = new ArrayList<>(playlist(be));
        out.removeAll(be.disabledTracks);
        return out;
    }

    public static @Nullable String nowPlaying(RadioBlockEntity be) {
        Deck d = DECKS.get(be.getBlockPos().asLong());
        return d == null ? null : d.playing;
    }

    /** Re-read a deck's tracks/shuffle after the console edits the program. */
    public static void configure(RadioBlockEntity be) {
        Deck d = DECKS.get(be.getBlockPos().asLong());
        if (d != null) d.configure(be);
    }

    /** Console "next": cut the playing file short and move to the following track. */
    public static void skip(RadioBlockEntity be) {
        Deck d = DECKS.get(be.getBlockPos().asLong());
        if (d != null) d.skip = true;
    }

    /** Tear the block's deck down. */
    public static void stop(RadioBlockEntity be) {
        Deck d = DECKS.remove(be.getBlockPos().asLong());
        if (d != null) d.stop = true;
    }

    /** One encoded chunk: the 1600 µ-law bytes plus what is on the air (track changes with each new file). */
    public record Chunk(byte[] data, String title, int track) {
    }

    /**
     * Chunks due for delivery, paced on wall-clock time: one chunk per
     * 100 ms. Creates the deck when missing or stopped. After an underrun
     * the clock re-arms once enough pre-roll is queued.
     */
    public static List<Chunk> due(RadioBlockEntity be) {
        long key = be.getBlockPos().asLong();
        Deck d = DECKS.get(key);
        // A stopped deck is replaced rather than reused. The old thread ends on its own once it
        // sees stop.
        if (d == null || d.stop) {
            d = new Deck(be);
            DECKS.put(key, d);
        }
        long t = System.currentTimeMillis();
        List<Chunk> out = new ArrayList<>();
        // nextMs == 0 means unarmed: nothing is sent until the pre-roll fills.
        if (d.nextMs == 0) {
            // (Re-)arm only once one second of pre-roll is queued.
            if (d.queue.size() < 10) return out;
            d.nextMs = t;
        }
        // Example: three seconds late makes nextMs = t - 500. That releases at most six chunks
        // (t-500 … t) instead of thirty.
        if (t - d.nextMs > 1000) d.nextMs = t - 500; // more than a second behind: catch up to half a second back
        while (d.nextMs <= t && out.size() < 6) {    // ≤ 600 ms burst; the rest rides the next tick
            Chunk c = d.queue.poll();
            if (c == null) {
                d.nextMs = 0; // underrun: re-arm after the pre-roll
                break;
            }
            out.add(c);
            // 100 ms per chunk, because CHUNK / RATE = 1600 / 16000 s.
            d.nextMs += 100;
        }
        return out;
    }

    /**
     * One block's broadcast pipe: a daemon decoder thread plays files in folder
     * order (or shuffled) into a pre-roll queue. {@link #configure} updates the
     * track list while it runs; {@link #skip} cuts the current file short.
     */
    private static final class Deck implements Runnable {
        /**
         * 40 chunks is four seconds of audio. That is above the ten-chunk (one second) pre-roll
         * that due waits for.
         */
        final ArrayBlockingQueue<Chunk> queue = new ArrayBlockingQueue<>(40);
        final Random random = new Random();
        volatile List<String> tracks = List.of();
        volatile boolean shuffle;
        volatile boolean stop;
        volatile boolean skip;
        volatile @Nullable String playing;
        long nextMs;
        /**
         * Stamped on every chunk at emit time, so listeners can tell files apart even when two
         * titles match.
         */
        int serial; // track identity in the stream: increments per file, wraps

        Deck(RadioBlockEntity be) {
            configure(be);
            Thread t = new Thread(this, "GarnoFen FM studio " + be.getBlockPos().toShortString());
            t.setDaemon(true);
            t.start();
        }

        void configure(RadioBlockEntity be) {
            // An immutable snapshot. The decoder thread reads the volatile field and never sees a
            // list change under it.
            tracks = List.copyOf(AudioBroadcast.enabledTracks(be));
            shuffle = be.shuffle;
        }

        @Override
        public void run() {
            String last = null;
            while (!stop) {
                // Copied so that a configure during the pass does not alter the order being
                // walked.
                List<String> order = new ArrayList<>(tracks);
                if (order.isEmpty()) {
                    playing = null;
                    sleep(1000);
                    continue;
                }
                if (shuffle) {
                    Collections.shuffle(order, random);
                    // Only the first slot is checked, against the last file of the previous pass.
                    if (order.size() > 1 && order.getFirst().equals(last)) {
                        Collections.swap(order, 0, order.size() - 1); // no back-to-back repeat
                    }
                }
                for (String file : order) {
                    if (stop) return;
                    if (!tracks.contains(file)) continue; // edited out since the pass began
                    last = file;
                    play(file);
                    // In folder order, an edited list restarts from the top of the new list.
                    // Shuffled passes run to the end.
                    if (!List.copyOf(tracks).equals(order) && !shuffle) break; // reorganized
                }
            }
        }

        private void play(String file) {
            // Cleared per file, so one skip cuts only the file that was playing when it was set.
            skip = false;
            serial++; // a new track in the stream
            String title = AudioBroadcast.title(file);
            playing = title;
            Path path = AudioBroadcast.folder().resolve(file);
            Resampler rs = new Resampler();
            try {
                if (file.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
                    try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
                        Bitstream bits = new Bitstream(in);
                        Decoder decoder = new Decoder();
                        Header h;
                        // readFrame returns null at the end of the stream. stop and skip are
                        // checked once per frame.
                        while (!stop && !skip && (h = bits.readFrame()) != null) {
                            SampleBuffer buf = (SampleBuffer) decoder.decodeFrame(h, bits);
                            rs.push(buf.getBuffer(), buf.getBufferLength(), buf.getChannelCount(),
                                    buf.getSampleFrequency(), title, this);
                            bits.closeFrame();
                        }
                    }
                } else {
                    try (AudioInputStream src = AudioSystem.getAudioInputStream(path.toFile())) {
                        AudioFormat f = src.getFormat();
                        AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16,
                                Math.min(2, f.getChannels()), true, false); // mono/stereo 16-bit LE
                        try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, src)) {
                            // readNBytes fills the whole buffer except at end of stream, so every
                            // block holds whole frames.
                            byte[] raw = new byte[4096 * pcm.getChannels()];
                            short[] s = new short[raw.length / 2];
                            int n;
                            while (!stop && !skip && (n = in.readNBytes(raw, 0, raw.length)) > 0) {
                                for (int i = 0; i < n / 2; i++) {
                                    // Little-endian: the low byte is masked to unsigned, and the
                                    // high byte's shift keeps the sign.
                                    s[i] = (short) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8));
                                }
                                rs.push(s, n / 2, pcm.getChannels(), (int) pcm.getSampleRate(), title, this);
                            }
                        }
                    }
                }
                // Also reached after a stop or skip, so the partial chunk of a cut file is still
                // queued. The line below clears it on a skip.
                rs.flush(title, this);
            } catch (Exception e) {
                GarnoFenMod.LOGGER.warn("FM studio: cannot play {}: {}", file, e.toString());
                // The file is skipped. The pause keeps a pass of unreadable files from looping
                // without delay.
                sleep(1000); // unreadable file: don't spin the loop on it
            }
            // This runs after flush, so the padded tail of the cut file is dropped too.
            if (skip) queue.clear(); // drop the queued pre-roll so the cut is immediate
        }

        /** Blocks when the pre-roll is full (throttles decoding); gives up if stopped or skipped. */
        void emit(byte[] chunk, String title) {
            Chunk c = new Chunk(chunk, title, serial);
            while (!stop && !skip) {
                try {
                    // A timed offer rather than put, so stop and skip are noticed within 200 ms
                    // while the queue is full.
                    if (queue.offer(c, 200, TimeUnit.MILLISECONDS)) return;
                } catch (InterruptedException e) {
                    // The chunk is dropped when the thread is interrupted.
                    return;
                }
            }
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Mixes to mono, low-passes through two cascaded biquads (cutoff
     * min(7 kHz, 0.45 × input rate)), linearly interpolates down to 16 kHz
     * and mu-law encodes into 1600-byte chunks. The file's final partial
     * chunk is padded with silence and emitted.
     */
    private static final class Resampler {
        final double[] stage1 = new double[4]; // x1,x2,y1,y2 filter state
        final double[] stage2 = new double[4];
        double[] lp; // cascaded coefficients, rebuilt on a rate change
        int inRate;
        /**
         * The position of the next output sample between prev (0) and the current input sample
         * (1).
         */
        double pos;
        double prev;
        final byte[] out = new byte[CHUNK];
        int fill;

        void push(short[] buf, int len, int channels, int rate, String title, Deck deck) {
            if (rate != inRate) { // rebuild the filter on a rate change
                inRate = rate;
                // Example: at 44100 Hz the cutoff is 7000 Hz. At 11025 Hz it is 4961.25 Hz, below
                // the input Nyquist.
                lp = lowpass(Math.min(7000, rate * 0.45), rate);
            }
            // Example: 44100 Hz gives a step of 2.75625, roughly one output sample per 2.76
            // inputs. 8000 Hz gives 0.5, two outputs per input.
            double step = rate / (double) RATE;
            for (int i = 0; i + channels <= len; i += channels) {
                // The stereo average is (a + b) / 2 / 32768, scaled to [-1, 1). Other channel
                // counts take the first channel only.
                double v = channels == 2 ? (buf[i] + buf[i + 1]) / 65536.0 : buf[i] / 32768.0;
                v = biquad(lp, stage2, biquad(lp, stage1, v));
                while (pos <= 1.0) {
                    double y = prev + (v - prev) * pos;
                    // The clamp to ±32767 keeps filter overshoot past full scale from wrapping
                    // when cast to short.
                    out[fill++] = MuLaw.encode((short) Math.clamp(Math.round(y * 32767), -32767, 32767));
                    if (fill == CHUNK) {
                        // Cloned because out is reused for the next chunk while the queued copy
                        // waits.
                        deck.emit(out.clone(), title);
                        fill = 0;
                    }
                    pos += step;
                }
                // The leftover fraction carries into the next input sample, so the rate stays
                // exact across pushes and buffers.
                pos -= 1.0;
                prev = v;
            }
        }

        void flush(String title, Deck deck) {
            if (fill > 0) {
                for (int i = fill; i < CHUNK; i++) out[i] = MuLaw.encode((short) 0); // silence
                deck.emit(out.clone(), title);
                fill = 0;
            }
        }

        /** RBJ Butterworth low-pass, normalized {b0,b1,b2,a1,a2} (a0 = 1). */
        static double[] lowpass(double f0, double fs) {
            double w = 2 * Math.PI * f0 / fs;
            double cos = Math.cos(w);
            // 1.414 ≈ √2 = 2Q with Q = 1/√2, the Butterworth value.
            double alpha = Math.sin(w) / 1.414;
            double a0 = 1 + alpha;
            return new double[]{(1 - cos) / 2 / a0, (1 - cos) / a0, (1 - cos) / 2 / a0,
                    -2 * cos / a0, (1 - alpha) / a0};
        }

        /** Direct form I; st = {x[n-1], x[n-2], y[n-1], y[n-2]}. */
        static double biquad(double[] c, double[] st, double x) {
            // a1 and a2 are subtracted, matching the normalized form lowpass returns.
            double y = c[0] * x + c[1] * st[0] + c[2] * st[1] - c[3] * st[2] - c[4] * st[3];
            st[1] = st[0];
            st[0] = x;
            st[3] = st[2];
            st[2] = y;
            return y;
        }
    }
}
