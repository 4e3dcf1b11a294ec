// Stand-in for Brigadier's CommandDispatcher: only what this mod calls, plus execute for the game.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.children.get(node.name);
    }

    /** Parses the space-separated input against the tree and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        // Tokens are cut at spaces only, so a quoted string is not read as one argument as in
        // Brigadier.
        Command<S> command = parse(root, input.trim().split(" +"), 0, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Literals are tried before arguments; a branch that fails further down gives way to the next one. */
    private Command<S> parse(CommandNode<S> node, String[] tokens, int i, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (i == tokens.length) {
            if (node.command == null) throw new CommandSyntaxException("Incomplete command");
            return node.command;
        }
        CommandSyntaxException error = null;
        // Unlike Brigadier, which tries only a matching literal, a failed literal branch here
        // falls back to argument children.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.children.values()) {
                if ((child.type == null) != literals || !child.requirement.test(source)) continue;
                if (literals && !child.name.equals(tokens[i])) continue;
                boolean rest = child.type instanceof StringArgumentType s && s.greedy;
                try {
                    if (!literals) arguments.put(child.name, child.type.parse(rest
                            ? String.join(" ", Arrays.copyOfRange(tokens, i, tokens.length)) : tokens[i]));
                    return parse(child, tokens, rest ? tokens.length : i + 1, source, arguments);
                } catch (CommandSyntaxException e) {
                    error = e;
                    if (!literals) arguments.remove(child.name);
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at '" + tokens[i] + "'");
    }
}
