// Stand-in for Brigadier's command context (com.mojang.brigadier.context.CommandContext).
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput) {
}
