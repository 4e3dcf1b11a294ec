/*
 * Registers nine sound events under the mod's namespace, each named by its string id. init exists
 * only to force the fields to initialise.
 */
package dev.garnofen.registry;

import dev.garnofen.GarnoFenMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The radio's own sound events.
 */
public final class ModSounds {
    private ModSounds() {}

    public static final SoundEvent STATIC = register("static");

    public static final SoundEvent SQUELCH_TAIL = register("squelch_tail");

    public static final SoundEvent KERCHUNK = register("kerchunk");

    public static final SoundEvent CW_TONE = register("cw_tone");

    public static final SoundEvent DIGI = register("digi");

    public static final SoundEvent VOICE = register("voice");

    public static final SoundEvent CLICK = register("click");

    public static final SoundEvent CW_LOOP = register("cw_loop");

    public static final SoundEvent STATIC_LOOP = register("static_loop");

    /**
     * A variable-range event takes its hearing distance from the playback volume, not from a fixed
     * range.
     */
    private static SoundEvent register(String name) {
        Identifier id = GarnoFenMod.id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /** Touch this to run the static initialisers above. */
    public static void init() {}
}
