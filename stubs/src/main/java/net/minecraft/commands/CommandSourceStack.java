// Stand-in for Minecraft's command source (net.minecraft.commands.CommandSourceStack): who ran a command.
package net.minecraft.commands;

public class CommandSourceStack {
}
