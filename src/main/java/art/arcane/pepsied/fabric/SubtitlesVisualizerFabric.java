/*
 * Fabric mod entry point. On initialization it only tells the shared core that the Fabric loader
 * is active.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.SubtitlesVisualizer;

import net.fabricmc.api.ModInitializer;

public final class SubtitlesVisualizerFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        SubtitlesVisualizer.announceLoader("Fabric");
    }
}
