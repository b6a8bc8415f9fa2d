/*
 * Ready-made do-nothing hook implementations written as lambdas: registration hooks ignore their
 * argument, text lookup returns empty, entity lookup returns an immutable empty list, and raycast
 * reports a clear, fully opaque sample at the requested time.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.OcclusionResult;

import java.util.List;
import java.util.Optional;

public final class NoOpPlatformHooks {
    public static final PlatformSoundHooks SOUND = listener -> {
    };
    public static final PlatformHudHooks HUD = frameSource -> {
    };
    public static final PlatformKeybindHooks KEYBINDS = actions -> {
    };
    public static final PlatformTextHooks TEXT = translationKey -> Optional.empty();
    public static final PlatformEntityLookupHooks ENTITIES = (origin, radius, maxCandidates) -> List.of();
    public static final PlatformRaycastHooks RAYCAST = (cameraState, sourcePosition, sampledAtMs) -> OcclusionResult.clear(sampledAtMs);
    public static final PlatformResourceHooks RESOURCES = listener -> {
    };

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private NoOpPlatformHooks() {
    }
}
