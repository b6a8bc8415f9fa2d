// Stand-in for Mod Menu's config screen factory (com.terraformersmc.modmenu.api.ConfigScreenFactory).
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
