// Stand-in for Brigadier's dispatcher (com.mojang.brigadier.CommandDispatcher): literal commands only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    public boolean hasCommand(String literal) {
        return literals.containsKey(literal);
    }

    public int execute(String input, S source) {
        // Only the first word is looked up, as a literal. Real Brigadier parses the whole input
        // and throws CommandSyntaxException instead.
        LiteralArgumentBuilder<S> command = literals.get(input.trim().split("\\s+")[0]);
        if (command == null || command.getCommand() == null) {
            throw new IllegalArgumentException("Unknown command: " + input);
        }
        return command.getCommand().run(new CommandContext<>(source, input));
    }
}
