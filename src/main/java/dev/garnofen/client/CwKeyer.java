/*
 * Turns key presses into a list of millisecond durations and passes it to the sink once the key
 * has been idle long enough. The list alternates tone, gap, tone, and its even indices are tones.
 * key() records each edge and switches the sidetone. update() must be called repeatedly: it drives
 * iambic paddles, pressing and releasing the key itself against the elementEnd and spaceEnd
 * deadlines, and it decides when to flush.
 */
package dev.garnofen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.Util;

/**
 * The key and its timeline: straight key or iambic. Periods and gaps become a
 * timeline that is handed to the sink.
 */
public final class CwKeyer {
    public enum Mode {
        TEXT, STRAIGHT, IAMBIC
    }

    private final List<Integer> timeline = new ArrayList<>();
    private boolean down;
    private long edge = -1;
    private long segmentStart = -1;
    private int wpm = 20;

    // Iambic paddles
    public boolean ditPaddle;
    public boolean dahPaddle;
    private boolean ditMemory;
    private boolean dahMemory;
    private boolean lastWasDit;
    private long elementEnd = -1;
    private long spaceEnd = -1;

    private final Consumer<int[]> sink;

    public CwKeyer(Consumer<int[]> sink) {
        this.sink = sink;
    }

    public void setWpm(int wpm) {
        this.wpm = Math.max(5, wpm);
    }

    /**
     * One dit in ms, e.g. 1200 / 20 wpm = 60 ms; the floor of 5 in setWpm caps it at 240 ms.
     */
    private int dit() {
        return 1200 / wpm;
    }

    public boolean isDown() {
        return down;
    }

    /** One key edge; records the period and switches the sidetone. */
    public void key(boolean pressed, float pitch) {
        if (pressed == down)
            return;
        long now = Util.getMillis();
        if (pressed) {
            // The first press only marks the start, so the list always begins with a tone length,
            // never a gap.
            if (timeline.isEmpty())
                segmentStart = now; // signal start: exactly here
            else
                timeline.add((int) Math.max(5, now - edge));
            CwAudioPlayer.keyDown(pitch);
        } else {
            timeline.add((int) Math.max(5, now - edge));
            CwAudioPlayer.keyUp();
        }
        down = pressed;
        edge = now;
    }

    /** Runs the iambic logic and hands a finished timeline to the sink. */
    public void update(Mode mode, float pitch) {
        long now = Util.getMillis();
        if (mode == Mode.IAMBIC) {
            // A paddle of the other kind pressed during an element is latched, so it is still sent
            // next if released early.
            if (ditPaddle && down && !lastWasDit)
                ditMemory = true;
            if (dahPaddle && down && lastWasDit)
                dahMemory = true;
            if (down && now >= elementEnd) {
                key(false, pitch);
                spaceEnd = now + dit();
            }
            if (!down && now >= spaceEnd) {
                boolean wantDit = ditPaddle || ditMemory;
                boolean wantDah = dahPaddle || dahMemory;
                boolean dit;
                // With both paddles held, elements alternate.
                if (wantDit && wantDah)
                    dit = !lastWasDit;
                else if (wantDit)
                    dit = true;
                else if (wantDah)
                    dit = false;
                else
                    dit = false;
                if (wantDit || wantDah) {
                    ditMemory = dahMemory = false;
                    lastWasDit = dit;
                    key(true, pitch);
                    // A dah lasts three dits, e.g. 180 ms at 20 wpm.
                    elementEnd = now + (dit ? dit() : 3L * dit());
                }
            }
        }
        if (!down && !timeline.isEmpty()) {
            long gap = now - edge;
            long length = now - segmentStart;
            // Flush after a gap over 6 dits (360 ms at 20 wpm), or over 2.5 dits once the segment
            // runs past 4 s.
            if (gap > dit() * 6L || length > 4_000 && gap > dit() * 2.5) {
                int[] t = timeline.stream().mapToInt(Integer::intValue).toArray();
                timeline.clear();
                sink.accept(t);
            }
        }
    }

    public void release() {
        // Ending a held tone keeps the list ending on a tone length; the next update still flushes
        // it.
        if (down)
            this.key(false, 1.0F);
        ditPaddle = dahPaddle = false;
        CwAudioPlayer.keyUp();
    }
}
