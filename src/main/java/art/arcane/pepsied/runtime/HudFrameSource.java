/*
 * Supplies the marker presentations to draw for a camera state and time.
 */
package art.arcane.pepsied.runtime;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.MarkerPresentation;

import java.util.List;

@FunctionalInterface
public interface HudFrameSource {
    List<MarkerPresentation> buildFrame(CameraState cameraState, long nowMs);
}
