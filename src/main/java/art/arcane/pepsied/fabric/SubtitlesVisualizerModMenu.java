/*
 * Gives Mod Menu a factory that builds this mod's configuration screen.
 */
package art.arcane.pepsied.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class SubtitlesVisualizerModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor must accept the parent screen that Mod Menu passes in.
        return SubtitlesVisualizerFabricConfigScreen::new;
    }
}
