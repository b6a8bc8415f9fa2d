/*
 * Adds one HUD layer, ordered after earlier registered elements, whose per-frame callback hands
 * only the draw context to a renderer wrapping the given hooks.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.platform.ReflectiveClientHudRenderer;
import art.arcane.pepsied.platform.RetainedPlatformHudHooks;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;

public final class FabricClientHudRenderHooks {
    private static final Identifier HUD_LAYER_ID = Identifier.fromNamespaceAndPath("subtitles_visualizer", "hud");

    private FabricClientHudRenderHooks() {
    }

    public static void bootstrap(RetainedPlatformHudHooks hooks) {
        ReflectiveClientHudRenderer renderer = new ReflectiveClientHudRenderer(hooks);
        // One renderer instance is created per bootstrap call and shared by every frame; the delta
        // tracker is ignored.
        HudElementRegistry.addLast(
                HUD_LAYER_ID,
                (drawContext, deltaTracker) -> renderer.render(drawContext)
        );
    }
}
