/*
 * Immutable camera description. Its constructor rejects null vectors, unit-normalizes forward and
 * up, and floors the field of view at 1 degree and both viewport sides at 1 pixel, so aspectRatio
 * never divides by zero.
 */
package art.arcane.pepsied.model;

import java.util.Objects;

public record CameraState(
        Vec3d position,
        Vec3d forward,
        Vec3d up,
        double verticalFovDegrees,
        int viewportWidth,
        int viewportHeight
) {
    public CameraState {
        position = Objects.requireNonNull(position, "position");
        forward = Objects.requireNonNull(forward, "forward").normalize();
        up = Objects.requireNonNull(up, "up").normalize();
        verticalFovDegrees = Math.max(1.0D, verticalFovDegrees);
        viewportWidth = Math.max(1, viewportWidth);
        viewportHeight = Math.max(1, viewportHeight);
    }

    public Vec3d right() {
        return forward.cross(up).normalize();
    }

    public double aspectRatio() {
        return (double) viewportWidth / (double) viewportHeight;
    }
}
