// Stand-in for Brigadier's FloatArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String token) throws CommandSyntaxException {
        float value;
        try {
            // Float.parseFloat also accepts 1e3 or 2f, which Brigadier's reader, taking only
            // digits, dots and minus signs, rejects.
            value = Float.parseFloat(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a float, found '" + token + "'");
        }
        // NaN fails both comparisons, so it is refused too.
        if (!(value >= min && value <= max))
            throw new CommandSyntaxException("Float must be between " + min + " and " + max + ", found " + token);
        return value;
    }
}
