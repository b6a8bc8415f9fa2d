/*
 * Client entry point for Fabric, which brings up the shared core and then each client hook against
 * the same platform bootstrap instance. It registers four toggle key mappings that start unbound,
 * under one category. It also adds a single end-of-tick listener that advances sound capture and
 * then handles key presses. On each tick every binding's queued clicks are drained and its hook
 * action runs once per click. A binding is skipped when another binding that was also pressed uses
 * the same key.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.platform.ReflectiveClientSoundCaptureHooks;
import art.arcane.pepsied.platform.RetainedPlatformKeybindHooks;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class SubtitlesVisualizerFabricClient implements ClientModInitializer {
    /**
     * Built when the class loads from the bootstrap's retained sound hooks, then bootstrapped in
     * onInitializeClient and ticked by the listener registered in registerKeybinds.
     */
    private static final ReflectiveClientSoundCaptureHooks SOUND_CAPTURE =
        new ReflectiveClientSoundCaptureHooks(FabricPlatformBootstrap.instance().retainedSoundHooks());
    private static final KeyMapping.Category KEYBIND_CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("subtitles_visualizer", "main")
    );

    /**
     * Guards registerKeybinds so the key mappings and the tick listener are added only once.
     */
    private static boolean keybindsRegistered;
    private static KeyMapping toggleEnabledKey;
    private static KeyMapping toggleEdgeModeKey;
    private static KeyMapping toggleTextModeKey;
    private static KeyMapping toggleDebugOverlayKey;

    @Override
    public void onInitializeClient() {
        SubtitlesVisualizer.announceLoader("Fabric Client");
        FabricPlatformBootstrap bootstrap = FabricPlatformBootstrap.instance();
        // The shared core is bootstrapped before any platform hook is started.
        SubtitlesVisualizer.bootstrapClient(bootstrap);
        SOUND_CAPTURE.bootstrap();
        FabricClientHudRenderHooks.bootstrap(bootstrap.retainedHudHooks());
        registerKeybinds(bootstrap.retainedKeybindHooks());
        FabricClientReloadHooks.bootstrap(bootstrap.retainedResourceHooks());
        FabricClientConfigHooks.bootstrap();
    }

    private static synchronized void registerKeybinds(RetainedPlatformKeybindHooks hooks) {
        if (keybindsRegistered) {
            return;
        }

        // Key code -1 leaves the binding unbound by default.
        toggleEnabledKey = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
            "key.subtitles_visualizer.toggle_enabled",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            KEYBIND_CATEGORY
            )
        );
        toggleEdgeModeKey = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
            "key.subtitles_visualizer.toggle_edge_mode",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            KEYBIND_CATEGORY
            )
        );
        toggleTextModeKey = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
            "key.subtitles_visualizer.toggle_text_mode",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            KEYBIND_CATEGORY
            )
        );
        toggleDebugOverlayKey = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
            "key.subtitles_visualizer.toggle_debug_overlay",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            KEYBIND_CATEGORY
            )
        );

        // One listener handles both jobs, so sound capture is ticked before key presses on every
        // client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SOUND_CAPTURE.tick();
            processKeybinds(hooks);
        });

        keybindsRegistered = true;
    }

    /**
     * Counts for all four bindings are drained before any action fires, so conflicts can be
     * checked across all of them. Clicks on a skipped binding are still consumed and lost. For
     * example, if enable and debug are both bound to the same key and each shows 1 click, both are
     * skipped.
     */
    private static void processKeybinds(RetainedPlatformKeybindHooks hooks) {
        KeyPress toggleEnabledPress = new KeyPress(keyId(toggleEnabledKey), countPresses(toggleEnabledKey), hooks::toggleEnabled);
        KeyPress edgeModePress = new KeyPress(keyId(toggleEdgeModeKey), countPresses(toggleEdgeModeKey), hooks::toggleTemporaryEdgeOnly);
        KeyPress textModePress = new KeyPress(keyId(toggleTextModeKey), countPresses(toggleTextModeKey), hooks::toggleTemporaryTextOnly);
        KeyPress debugPress = new KeyPress(keyId(toggleDebugOverlayKey), countPresses(toggleDebugOverlayKey), hooks::toggleDebugOverlay);

        KeyPress[] presses = new KeyPress[]{toggleEnabledPress, edgeModePress, textModePress, debugPress};
        for (int index = 0; index < presses.length; index++) {
            KeyPress press = presses[index];
            if (press.count() <= 0 || hasConflict(presses, index)) {
                continue;
            }

            // Each queued click fires once, so 2 clicks in one tick toggle twice and end where
            // they started.
            for (int fired = 0; fired < press.count(); fired++) {
                press.fire();
            }
        }
    }

    /**
     * consumeClick keeps returning true while clicks are queued, so the loop empties the queue and
     * counts it.
     */
    private static int countPresses(KeyMapping binding) {
        int count = 0;
        while (binding.consumeClick()) {
            count++;
        }
        return count;
    }

    /**
     * Returns null for unbound bindings, so hasConflict never pairs two bindings that have no key.
     */
    private static String keyId(KeyMapping binding) {
        return binding.isUnbound() ? null : binding.saveString();
    }

    // A press is skipped when another pressed binding shares the same key.
    private static boolean hasConflict(KeyPress[] presses, int index) {
        // A conflict holds in both directions, so every pressed binding on a shared key is
        // skipped. Only other bindings with at least one click count toward a conflict.
        String keyId = presses[index].keyId();
        if (keyId == null) {
            return false;
        }

        for (int otherIndex = 0; otherIndex < presses.length; otherIndex++) {
            if (otherIndex == index || presses[otherIndex].count() <= 0) {
                continue;
            }

            if (keyId.equals(presses[otherIndex].keyId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds one tick's snapshot for a binding: its key identifier (or null), how many clicks were
     * drained, and the hook action to run for each click.
     */
    private record KeyPress(String keyId, int count, Runnable action) {
        private void fire() {
            action.run();
        }
    }
}
