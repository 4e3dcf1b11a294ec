// Stand-in for Minecraft's DataComponentMap: only what this mod calls, plus the copy a new stack starts from.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public interface DataComponentMap extends DataComponentGetter {
    /** A fresh mutable copy of every component in the map. */
    Map<DataComponentType<?>, Object> copy();

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public DataComponentMap build() {
            Map<DataComponentType<?>, Object> frozen = new LinkedHashMap<>(map);
            return new DataComponentMap() {
                @Override public <T> T get(DataComponentType<? extends T> type) { return (T) frozen.get(type); }
                @Override public Map<DataComponentType<?>, Object> copy() { return new LinkedHashMap<>(frozen); }
            };
        }
    }
}
