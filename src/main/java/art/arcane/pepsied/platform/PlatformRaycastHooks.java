/*
 * Platform hook that samples whether a sound source is occluded from the given camera state,
 * stamped with the caller's time.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.OcclusionResult;
import art.arcane.pepsied.model.Vec3d;

public interface PlatformRaycastHooks {
    OcclusionResult sampleOcclusion(CameraState cameraState, Vec3d sourcePosition, long sampledAtMs);
}
