// Stand-in for Minecraft's tag-backed ValueInput and ValueOutput: both over one gson JsonObject.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public record TagValueIO(JsonObject json) implements ValueInput, ValueOutput {
    @Override public void putBoolean(String key, boolean value) { json.addProperty(key, value); }
    @Override public void putInt(String key, int value) { json.addProperty(key, value); }
    @Override public void putFloat(String key, float value) { json.addProperty(key, value); }
    @Override public void putDouble(String key, double value) { json.addProperty(key, value); }
    @Override public void putString(String key, String value) { json.addProperty(key, value); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        json.add(key, codec.encode(value));
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        // Only a JSON true or false counts here, while Minecraft's tag input also accepts a stored
        // number and takes nonzero as true.
        return get(key, JsonPrimitive::isBoolean, JsonElement::getAsBoolean, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return get(key, JsonPrimitive::isNumber, JsonElement::getAsInt, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return get(key, JsonPrimitive::isNumber, JsonElement::getAsFloat, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return get(key, JsonPrimitive::isNumber, JsonElement::getAsDouble, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return get(key, JsonPrimitive::isString, JsonElement::getAsString, fallback);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        if (!json.has(key)) return Optional.empty();
        try {
            // A decode failure is dropped silently here, while Minecraft's input also reports it
            // to its problem reporter.
            return Optional.ofNullable(codec.decode(json.get(key)));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private <T> T get(String key, Predicate<JsonPrimitive> kind, Function<JsonElement, T> read, T fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() && kind.test(e.getAsJsonPrimitive()) ? read.apply(e) : fallback;
    }
}
