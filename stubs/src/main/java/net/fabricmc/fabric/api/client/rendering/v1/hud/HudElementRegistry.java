// Stand-in for Fabric API's HudElementRegistry: keeps the mod's HUD elements in order for the game's frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException(id + " is added twice");
    }

    /** In the order they were added, the last drawn on top. */
    public static Iterable<HudElement> elements() {
        return ELEMENTS.values();
    }
}
