// Stand-in for Minecraft's command registry access (net.minecraft.commands.CommandBuildContext).
package net.minecraft.commands;

public interface CommandBuildContext {
}
