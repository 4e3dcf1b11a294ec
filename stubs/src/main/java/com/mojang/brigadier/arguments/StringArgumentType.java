// Stand-in for Brigadier's StringArgumentType: only what this mod calls, plus the greedy string of the game's /me.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    /** Takes the rest of the input, spaces and all. */
    public final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One unquoted word: the dispatcher already cut the input at spaces. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String token) {
        // Any token passes whole; Brigadier's word() stops at characters outside letters, digits
        // and _-.+.
        return token;
    }
}
