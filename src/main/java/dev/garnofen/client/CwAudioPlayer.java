package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;

/** Plays CW keying as sustained loops switched on and off, over a static loop. */
public final class CwAudioPlayer {
    /** @param at when the event happens (engine ms) @param action what to do then */
    private record Event(long at, Runnable action) {
    }

    /**
     * Kept sorted by time. service() relies on this to stop at the first event that is not yet
     * due.
     */
    private static final List<Event> EVENTS = new ArrayList<>();
    /**
     * The last scheduled end per source, so the next signal from it starts after that.
     */
    private static final Map<Long, Long> SOURCE_END = new HashMap<>();
    private static SoundInstance sidetone;

    private CwAudioPlayer() {
    }

    private static SoundInstance loop(SoundEvent sound, float volume, float pitch, double x, double y, double z) {
        return new SimpleSoundInstance(sound.location(), SoundSource.RECORDS, volume, pitch,
                SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }

    /** Schedules a received signal: tones are switched on and off along its timeline. */
    public static void play(Payloads.CwAudio audio) {
        long now = Util.getMillis();
        // Signals from the same source queue up behind each other instead of overlapping
        long start = Math.max(now + 60, SOURCE_END.getOrDefault(audio.source(), 0L));
        int[] t = audio.timeline();
        long cursor = start;
        var mc = Minecraft.getInstance();
        long total = 0;
        for (int d : t)
            total += d;
        // Static loop under the whole reception, scaled by the signal's noise level.
        SoundInstance noise = loop(ModSounds.STATIC_LOOP,
                audio.noise() * 0.275F * (float) ClientConfig.staticVolume * audio.volume(),
                1.0F, audio.x(), audio.y(), audio.z());
        // E.g. timeline [100,100,300] starting at 1060: total 500, so noise runs from 1020 to
        // 1810.
        long end = start + total + 250; // up to the end tail
        EVENTS.add(new Event(start - 40, () -> mc.getSoundManager().play(noise)));
        EVENTS.add(new Event(end, () -> mc.getSoundManager().stop(noise)));
        int element = 0;
        // Even indices are key-down periods and odd ones gaps. Amplitudes are indexed per key-down
        // element, and a missing one defaults to 0.5.
        for (int i = 0; i < t.length; i++) {
            if (i % 2 == 0) {
                float amp = element < audio.amplitude().length ? audio.amplitude()[element] : 0.5F;
                element++;
                // The 0.03 floor keeps very weak elements audible.
                SoundInstance tone = loop(ModSounds.CW_LOOP, Math.max(0.03F, amp) * 0.8F * audio.volume(),
                        audio.pitch(), audio.x(), audio.y(), audio.z());
                long on = cursor;
                // Each tone is held at least 35 ms. The cursor still advances by t[i], so a
                // shorter tone runs into the following gap.
                long off = cursor + Math.max(35, t[i]);
                EVENTS.add(new Event(on, () -> mc.getSoundManager().play(tone)));
                EVENTS.add(new Event(off, () -> mc.getSoundManager().stop(tone)));
            }
            cursor += t[i];
        }
        SOURCE_END.put(audio.source(), end);
        // List.sort is stable, so events at the same instant keep their insertion order.
        EVENTS.sort((x, y) -> Long.compare(x.at, y.at));
    }

    /** Runs due events. */
    public static void service() {
        if (EVENTS.isEmpty())
            return;
        long now = Util.getMillis();
        Iterator<Event> it = EVENTS.iterator();
        // Actions are collected and run only after the list is pruned, so no action runs while the
        // iterator is open.
        List<Runnable> due = new ArrayList<>();
        while (it.hasNext()) {
            Event e = it.next();
            if (e.at > now)
                break;
            due.add(e.action);
            it.remove();
        }
        due.forEach(Runnable::run);
    }

    /** Sidetone: the keyer's own tone while holding. */
    public static void keyDown(float pitch) {
        // Only one sidetone at a time. Repeated key-downs are ignored until keyUp.
        if (sidetone != null)
            return;
        // MASTER, no attenuation and listener-relative, so it sounds the same wherever the player
        // stands.
        sidetone = new SimpleSoundInstance(ModSounds.CW_LOOP.location(), SoundSource.MASTER,
                0.35F, pitch, SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        Minecraft.getInstance().getSoundManager().play(sidetone);
    }

    public static void keyUp() {
        if (sidetone != null) {
            Minecraft.getInstance().getSoundManager().stop(sidetone);
            sidetone = null;
        }
    }
}
