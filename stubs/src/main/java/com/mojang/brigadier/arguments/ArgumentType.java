// Stand-in for Brigadier's ArgumentType: only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The stand-in dispatcher splits input at spaces, so each argument parses one token, a greedy string the rest. */
public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;
}
