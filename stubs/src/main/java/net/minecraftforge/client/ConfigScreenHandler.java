// Stand-in for Forge's config screen handler (net.minecraftforge.client.ConfigScreenHandler): the factory that
// the mods list's Config button calls with the client and the mods list screen.
package net.minecraftforge.client;

import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
