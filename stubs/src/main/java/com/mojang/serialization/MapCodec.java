// Stand-in for DataFixerUpper's MapCodec: only what this mod calls, reading and writing fields of a JsonObject.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Handles JsonObject fields only and throws on a missing required key, not returning an error
 * DataResult.
 */
public abstract class MapCodec<A> {
    public abstract void encode(A value, JsonObject out);

    public abstract A decode(JsonObject in);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    static <A> MapCodec<A> field(Codec<A> codec, String name, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override public void encode(A value, JsonObject out) { out.add(name, codec.encode(value)); }

            @Override public A decode(JsonObject in) {
                JsonElement e = in.get(name);
                if (e != null && !e.isJsonNull()) return codec.decode(e);
                if (optional) return defaultValue;
                throw new IllegalStateException("No key " + name + " in " + in);
            }
        };
    }
}
