// Stand-in for Minecraft's SoundEvents: only the sound this mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = register("item.armor.equip_iron");

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        SoundEvent event = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        // Builds its own holder here; the game's SoundEvents takes the registry's own.
        return new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("sound_event"), id), event);
    }
}
