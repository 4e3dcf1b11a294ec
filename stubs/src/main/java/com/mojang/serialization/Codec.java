// Stand-in for DataFixerUpper's Codec: only what this mod calls, encoding to and from gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Codec<A> {
    /**
     * DFU's Codec reports failures in a DataResult instead of throwing, and works through any
     * DynamicOps, not only JSON.
     */
    JsonElement encode(A value);

    /** Throws a RuntimeException on input of the wrong shape. */
    A decode(JsonElement json);

    Codec<Boolean> BOOL = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isBoolean).getAsBoolean());
    Codec<Integer> INT = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isNumber).getAsInt());
    Codec<Long> LONG = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isNumber).getAsLong());
    Codec<Float> FLOAT = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isNumber).getAsFloat());
    Codec<Double> DOUBLE = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isNumber).getAsDouble());
    Codec<String> STRING = of(JsonPrimitive::new, j -> prim(j, JsonPrimitive::isString).getAsString());

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override public JsonElement encode(A value) { return encoder.apply(value); }
            @Override public A decode(JsonElement json) { return decoder.apply(json); }
        };
    }

    private static JsonPrimitive prim(JsonElement json, Predicate<JsonPrimitive> kind) {
        if (json.isJsonPrimitive() && kind.test(json.getAsJsonPrimitive())) return json.getAsJsonPrimitive();
        throw new IllegalStateException("Unexpected value: " + json);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encode(from.apply(s)), j -> to.apply(decode(j)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            for (A a : list) array.add(encode(a));
            return array;
        }, j -> {
            List<A> list = new ArrayList<>();
            for (JsonElement e : j.getAsJsonArray()) list.add(decode(e));
            return List.copyOf(list);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, false, null);
    }

    /** A missing field decodes as {@code defaultValue}. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding still writes the field when the value equals defaultValue, whereas DFU's
        // optionalFieldOf leaves it out.
        return MapCodec.field(this, name, true, defaultValue);
    }
}
