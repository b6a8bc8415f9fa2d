// Stand-in for Fabric API's client command helpers (net.fabricmc.fabric.api.client.command.v2.ClientCommands).
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;

public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommands() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    // Host side: a command typed in chat, without its slash ("svconfig"). The commands are registered when the first one is typed,
    // as Fabric does on joining a world; a command that no mod registered is left to the server (false).
    public static synchronized boolean execute(Minecraft client, String command) {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
            });
        }
        if (!dispatcher.hasCommand(command.trim().split("\\s+")[0])) {
            return false;
        }
        dispatcher.execute(command, () -> client);
        return true;
    }
}
