/*
 * Keeps the most recently registered HUD frame source in an atomic reference and delegates frame
 * building to it, so frames can be requested before any source exists.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.runtime.HudFrameSource;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class RetainedPlatformHudHooks implements PlatformHudHooks {
    private final AtomicReference<HudFrameSource> frameSource = new AtomicReference<>();

    @Override
    public void registerHudFrameSource(HudFrameSource frameSource) {
        this.frameSource.set(frameSource);
    }

    public HudFrameSource frameSource() {
        return this.frameSource.get();
    }

    public List<MarkerPresentation> buildFrame(CameraState cameraState, long frameTimeMs) {
        HudFrameSource current = frameSource();
        // Before any source is registered this yields an empty immutable list rather than null.
        return current == null ? List.of() : current.buildFrame(cameraState, frameTimeMs);
    }
}
