// Stand-in for Minecraft's DataComponentGetter: only what this mod calls.
package net.minecraft.core.component;

public interface DataComponentGetter {
    /** Null when the component is absent. */
    <T> T get(DataComponentType<? extends T> type);
}
