// Stand-in for Minecraft's SoundManager: plays nothing; prints each sound started and keeps what is playing.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.MinecraftServer;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        MinecraftServer.out.println(String.format(Locale.ROOT, "[sound] %s %.1f %.1f %.1f %.2f",
                sound.getIdentifier(), sound.getX(), sound.getY(), sound.getZ(), sound.getVolume()));
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Started and not yet stopped (one-shots stay until stopped: nothing here knows their length). */
    public Set<SoundInstance> playing() {
        return Collections.unmodifiableSet(playing);
    }
}
