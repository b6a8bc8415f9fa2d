/*
 * Forge entry point that reports the Forge loader, then, only on the physical client, bootstraps
 * the shared client with Forge platform hooks and installs the Forge client hooks.
 */
package art.arcane.pepsied.forge;

import art.arcane.pepsied.SubtitlesVisualizer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("subtitles_visualizer")
public final class SubtitlesVisualizerForge {
    public SubtitlesVisualizerForge() {
        SubtitlesVisualizer.announceLoader("Forge");
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SubtitlesVisualizer.bootstrapClient(ForgePlatformBootstrap.instance());
            ForgeClientHooks.bootstrap();
        }
    }
}
