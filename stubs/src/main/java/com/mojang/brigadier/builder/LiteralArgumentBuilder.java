// Stand-in for Brigadier's literal builder (com.mojang.brigadier.builder.LiteralArgumentBuilder).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

/**
 * Unlike Brigadier's builder, this stub holds only a literal and a command, with no child nodes
 * and no build step.
 */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }
}
