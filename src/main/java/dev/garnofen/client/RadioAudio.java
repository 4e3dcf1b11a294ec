/*
 * The client-side scheduler for received text-mode audio. play turns one payload into timed
 * events: start and stop of a looping mode sound, an optional static loop under it, and for FM
 * one-shot key-up and tail sounds. tick runs whichever events are due on each client tick. EVENTS
 * holds the pending actions in time order, SOURCE_END lines up transmissions at each position, and
 * PLAYING tracks loops so a level change can silence them. All times are in Util.getMillis
 * milliseconds.
 */
package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Mode;
import dev.garnofen.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Plays received text transmissions where they are heard: the mode's sound held for the airtime,
 * over a static bed that grows as the signal gets worse.
 */
final class RadioAudio {
    /** @param at when the event happens (engine ms) @param action what to do then */
    private record Event(long at, Runnable action) {
    }

    /** Kept sorted by time, so tick() stops at the first event that is not yet due. */
    private static final List<Event> EVENTS = new ArrayList<>();
    /** The last scheduled end per speaker position, so the next transmission there starts after it. */
    private static final Map<Long, Long> SOURCE_END = new HashMap<>();
    /** Loops started and not yet stopped, so they can be silenced when the level goes. */
    private static final Set<SoundInstance> PLAYING = new LinkedHashSet<>();

    private RadioAudio() {
    }

    private static SoundInstance loop(SoundEvent sound, float volume, double x, double y, double z) {
        // A looping positional sound with linear falloff on the records channel; because it loops,
        // it plays until stop is called, which the end event does.
        return new SimpleSoundInstance(sound.location(), SoundSource.RECORDS, volume, 1.0F,
                SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }

    /** Schedules a received transmission: its sound and static from start to end, FM squelch around it. */
    static void play(Payloads.RadioAudio audio) {
        // floorMod maps any byte, including a negative one, onto a valid mode.
        Mode mode = Mode.values()[Math.floorMod(audio.mode(), Mode.values().length)];
        // CW and DIGI each have their own sound; every other mode plays the voice sound.
        SoundEvent sound = switch (mode) {
            case CW -> ModSounds.CW_TONE;
            case DIGI -> ModSounds.DIGI;
            default -> ModSounds.VOICE;
        };
        double x = audio.x(), y = audio.y(), z = audio.z();
        // The key is the block containing the speaker position, so everything heard from one
        // speaker shares a single queue.
        long key = BlockPos.containing(new Vec3(x, y, z)).asLong();
        long now = Util.getMillis();
        // Transmissions heard at the same place queue up behind each other instead of overlapping.
        long start = Math.max(now + 60, SOURCE_END.getOrDefault(key, 0L));
        // A negative airtime counts as zero, so end never comes before start. E.g. a first
        // transmission at now = 10 000 with airtime 2 000 runs from 10 060 to 12 060, and a second
        // one arriving at 10 500 starts at 12 060.
        long end = start + Math.max(0, audio.airtime());
        // The clamp keeps an out-of-range quality from giving a negative static volume below.
        float quality = Math.clamp(audio.quality(), 0.0F, 1.0F);
        SoundInstance content = loop(sound, audio.volume(), x, y, z);
        // Start and stop are separate events, so a queued transmission sounds only in its own
        // slot.
        at(start, () -> start(content));
        at(end, () -> stop(content));
        // A clean signal has no static under it; at quality 0 it is as loud as CW's noise at full noise.
        float noise = (1.0F - quality) * 0.275F * (float) ClientConfig.staticVolume * audio.volume();
        // A clean signal or a static volume of 0 gives noise 0, and then no bed is scheduled. E.g.
        // quality 0.6 with staticVolume 1 and volume 1 gives 0.4 × 0.275 = 0.11.
        if (noise > 0) {
            SoundInstance bed = loop(ModSounds.STATIC, noise, x, y, z);
            // The bed starts 40 ms before the content. The 60 ms lead on start keeps this event
            // ahead of now even for the first transmission.
            at(start - 40, () -> start(bed));
            at(end, () -> stop(bed));
        }
        if (mode == Mode.FM) {
            // The repeater-style key-up before the audio, the squelch tail after it.
            at(start - 40, () -> oneShot(ModSounds.KERCHUNK, audio.volume(), x, y, z));
            at(end, () -> oneShot(ModSounds.SQUELCH_TAIL, audio.volume(), x, y, z));
        }
        // Stored after scheduling, so the next transmission at this position queues behind this
        // end.
        SOURCE_END.put(key, end);
        // List.sort is stable, so events at the same instant keep their insertion order.
        EVENTS.sort((a, b) -> Long.compare(a.at, b.at));
    }

    /** Client tick: runs what is due; with no level or player, silences and forgets everything. */
    static void tick(Minecraft mc) {
        // Without a level, every loop still playing is stopped and all pending events are dropped.
        // Dropped stop events do no harm because PLAYING already covers their sounds.
        if (mc.level == null || mc.player == null) {
            PLAYING.forEach(mc.getSoundManager()::stop);
            PLAYING.clear();
            EVENTS.clear();
            SOURCE_END.clear();
            return;
        }
        if (EVENTS.isEmpty())
            return;
        long now = Util.getMillis();
        // Actions run only after the list is pruned, so none runs while the iterator is open.
        List<Runnable> due = new ArrayList<>();
        // EVENTS is sorted, so the scan can stop at the first future event; everything before it
        // is due.
        Iterator<Event> it = EVENTS.iterator();
        while (it.hasNext()) {
            Event e = it.next();
            if (e.at > now)
                break;
            due.add(e.action);
            it.remove();
        }
        // Actions run in event order, so a start and a stop due in the same tick run in the order
        // play scheduled them.
        due.forEach(Runnable::run);
        // Positions whose last transmission has ended are forgotten, which keeps the map small;
        // the next transmission at such a position starts at now + 60.
        SOURCE_END.values().removeIf(end -> end <= now);
    }

    private static void at(long time, Runnable action) {
        // Appends without sorting; play sorts the list once after adding all of its events.
        EVENTS.add(new Event(time, action));
    }

    private static void start(SoundInstance sound) {
        // Recorded before it plays, so a level change stops it even if its stop event has been
        // dropped.
        PLAYING.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void stop(SoundInstance sound) {
        PLAYING.remove(sound);
        Minecraft.getInstance().getSoundManager().stop(sound);
    }

    private static void oneShot(SoundEvent sound, float volume, double x, double y, double z) {
        // One-shots play on the voice channel at 70% of the volume. They are not tracked in
        // PLAYING, so a level change does not cut them off.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.VOICE,
                0.7F * volume, 1, SoundInstance.createUnseededRandom(), x, y, z));
    }
}
