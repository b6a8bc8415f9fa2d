// Stand-in for Mod Menu's entrypoint (com.terraformersmc.modmenu.api.ModMenuApi).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
