/*
 * Adds two client chat commands that open the mod's config screen without opening it inside the
 * command itself. Each command only sets a pending flag, and a listener at the end of each client
 * tick clears the flag and swaps in the config screen. bootstrap() must run once before either
 * command can be used, and later calls do nothing.
 */
package art.arcane.pepsied.fabric;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

public final class FabricClientConfigHooks {
    private static boolean bootstrapped;
    private static boolean openRequested;

    private FabricClientConfigHooks() {
    }

    /**
     * Synchronized with the bootstrapped flag, so repeated or concurrent calls register the
     * command and tick listeners only once.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> registerCommands(dispatcher));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!openRequested) {
                return;
            }

            openRequested = false;
            // Whatever screen is showing at this tick end is passed to the new config screen's
            // constructor.
            client.setScreen(new SubtitlesVisualizerFabricConfigScreen(client.screen));
        });

        bootstrapped = true;
    }

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommands.literal("svconfig")
            .executes(context -> openConfigScreen()));
        dispatcher.register(ClientCommands.literal("subtitlesvisualizerconfig")
            .executes(context -> openConfigScreen()));
    }

    /**
     * Returns 0 and leaves the flag unset when no client instance exists, and otherwise returns 1
     * as the command's result.
     */
    private static int openConfigScreen() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return 0;
        }

        openRequested = true;
        return 1;
    }
}
