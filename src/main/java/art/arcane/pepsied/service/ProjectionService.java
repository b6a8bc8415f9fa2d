/*
 * Projects a world-space point onto the screen for a given camera and returns a marker position, a
 * placement kind and the point's horizontal direction and distance. `project` first expresses the
 * point in the camera's right/up/forward basis. It then takes one of three routes: a behind-camera
 * edge snap, a forced edge ray-cast in EDGE_ONLY mode, or a perspective projection. The
 * perspective result is kept only when it lies in both the viewport and the safe area; otherwise
 * it is clamped to the safe rectangle. No state is kept between calls.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.PlacementKind;
import art.arcane.pepsied.model.ProjectionResult;
import art.arcane.pepsied.model.RenderMode;
import art.arcane.pepsied.model.Vec3d;

public final class ProjectionService {
    public ProjectionResult project(Vec3d worldOrigin, CameraState cameraState, ConfigSnapshot config, RenderMode renderMode) {
        Vec3d relative = worldOrigin.subtract(cameraState.position());
        double cameraX = relative.dot(cameraState.right());
        double cameraY = relative.dot(cameraState.up());
        double cameraZ = relative.dot(cameraState.forward());
        // The 0.001 floor keeps the distance positive when the point coincides with the camera.
        double distance = Math.max(0.001D, relative.length());
        // atan2(x, z) gives 0 for straight ahead, positive angles to the right and values near ±π
        // behind.
        double directionRadians = Math.atan2(cameraX, cameraZ);

        int safeLeft = config.safeMarginLeft();
        int safeTop = config.safeMarginTop();
        // Safe right and bottom are coordinates, not margins: a width of 1920 with a right margin
        // of 20 gives 1900.
        int safeRight = cameraState.viewportWidth() - config.safeMarginRight();
        int safeBottom = cameraState.viewportHeight() - config.safeMarginBottom();

        // This test must run before the frustum division, because depths near or below zero would
        // blow up or flip the sign of the NDC values.
        if (cameraZ <= 0.01D) {
            return projectBehindCamera(cameraX, cameraY, distance, directionRadians, safeLeft, safeTop, safeRight, safeBottom);
        }

        // This is the frustum half-height at depth cameraZ: a 90° FOV at cameraZ 10 gives 10, and
        // an aspect ratio of 1.6 then gives a half-width of 16.
        double halfHeight = cameraZ * Math.tan(Math.toRadians(cameraState.verticalFovDegrees()) / 2.0D);
        double halfWidth = halfHeight * cameraState.aspectRatio();

        double ndcX = halfWidth <= 0.000001D ? 0.0D : (cameraX / halfWidth);
        double ndcY = halfHeight <= 0.000001D ? 0.0D : (cameraY / halfHeight);

        // NDC -1..1 maps to 0..viewport size, and Y is flipped so that up means a smaller screen
        // Y; for example, ndcX 0.5 at width 1920 gives 1440.
        double screenX = ((ndcX + 1.0D) * 0.5D) * cameraState.viewportWidth();
        double screenY = ((1.0D - ndcY) * 0.5D) * cameraState.viewportHeight();

        boolean insideViewport = ndcX >= -1.0D && ndcX <= 1.0D && ndcY >= -1.0D && ndcY <= 1.0D;
        boolean insideSafeArea = screenX >= safeLeft && screenX <= safeRight && screenY >= safeTop && screenY <= safeBottom;

        // EDGE_ONLY is checked before the on-screen test, so even visible targets are pushed to
        // the safe-area boundary.
        if (renderMode == RenderMode.EDGE_ONLY) {
            return projectForcedEdge(screenX, screenY, directionRadians, distance, safeLeft, safeTop, safeRight, safeBottom);
        }

        if (insideViewport && insideSafeArea) {
            return new ProjectionResult(screenX, screenY, PlacementKind.ONSCREEN, true, false, false, directionRadians, distance);
        }

        // Each axis is clamped separately, so the on-screen direction is not preserved here,
        // unlike in projectForcedEdge.
        double clampedX = clamp(screenX, safeLeft, safeRight);
        double clampedY = clamp(screenY, safeTop, safeBottom);
        PlacementKind placementKind = determinePlacement(clampedX, clampedY, safeLeft, safeTop, safeRight, safeBottom);
        return new ProjectionResult(clampedX, clampedY, placementKind, false, false, true, directionRadians, distance);
    }

    /**
     * Scales the offset from the safe-area centre until it meets the nearest safe boundary along
     * the same ray, which also pushes points inside the area outward.
     */
    private ProjectionResult projectForcedEdge(
            double screenX,
            double screenY,
            double directionRadians,
            double distance,
            int safeLeft,
            int safeTop,
            int safeRight,
            int safeBottom
    ) {
        double centerX = (safeLeft + safeRight) / 2.0D;
        double centerY = (safeTop + safeBottom) / 2.0D;

        double deltaX = screenX - centerX;
        double deltaY = screenY - centerY;

        // A point exactly at the centre has no direction, so it falls back to bottom centre.
        if (Math.abs(deltaX) <= 0.000001D && Math.abs(deltaY) <= 0.000001D) {
            return new ProjectionResult(centerX, safeBottom, PlacementKind.BOTTOM_EDGE, false, false, true, directionRadians, distance);
        }

        // This is the scale needed to reach the vertical boundary: with centre 960, safeRight 1900
        // and deltaX 470 it is 2.0. It is infinite with no horizontal offset, so the minimum then
        // picks Y.
        double scaleToEdgeX = deltaX == 0.0D ? Double.POSITIVE_INFINITY : Math.abs((deltaX > 0.0D ? safeRight : safeLeft) - centerX) / Math.abs(deltaX);
        double scaleToEdgeY = deltaY == 0.0D ? Double.POSITIVE_INFINITY : Math.abs((deltaY > 0.0D ? safeBottom : safeTop) - centerY) / Math.abs(deltaY);
        double edgeScale = Math.min(scaleToEdgeX, scaleToEdgeY);

        // The clamp absorbs floating-point overshoot past the boundary.
        double edgeX = clamp(centerX + deltaX * edgeScale, safeLeft, safeRight);
        double edgeY = clamp(centerY + deltaY * edgeScale, safeTop, safeBottom);
        PlacementKind placementKind = determinePlacement(edgeX, edgeY, safeLeft, safeTop, safeRight, safeBottom);

        return new ProjectionResult(edgeX, edgeY, placementKind, false, false, true, directionRadians, distance);
    }

    /**
     * Behind the camera a perspective projection is meaningless, so the edge is chosen from the
     * signs and sizes of the camera-space X and Y.
     */
    private ProjectionResult projectBehindCamera(
            double cameraX,
            double cameraY,
            double distance,
            double directionRadians,
            int safeLeft,
            int safeTop,
            int safeRight,
            int safeBottom
    ) {
        double centerX = (safeLeft + safeRight) / 2.0D;
        double centerY = (safeTop + safeBottom) / 2.0D;

        double absX = Math.abs(cameraX);
        double absY = Math.abs(cameraY);
        double divisor = Math.max(1.0D, absX + absY);
        // For cameraX -8 and cameraY 2, the divisor is 10 and the bias is -0.2, placing y 20% of
        // the safe height above the centre. The ±0.45 limit keeps y away from the corners.
        double verticalBias = clamp(-(cameraY / divisor), -0.45D, 0.45D);

        // The horizontal edge is chosen only when |x| exceeds |y| by more than a factor of 1.25.
        if (absX > absY * 1.25D) {
            double y = centerY + (safeBottom - safeTop) * verticalBias;
            if (cameraX < 0.0D) {
                return new ProjectionResult(safeLeft, clamp(y, safeTop, safeBottom), PlacementKind.LEFT_EDGE, false, true, true, directionRadians, distance);
            }
            return new ProjectionResult(safeRight, clamp(y, safeTop, safeBottom), PlacementKind.RIGHT_EDGE, false, true, true, directionRadians, distance);
        }

        // Values of cameraY within ±0.15 count as level and fall through to the bottom edge.
        if (cameraY > 0.15D) {
            return new ProjectionResult(centerX, safeTop, PlacementKind.TOP_EDGE, false, true, true, directionRadians, distance);
        }
        if (cameraY < -0.15D) {
            return new ProjectionResult(centerX, safeBottom, PlacementKind.BOTTOM_EDGE, false, true, true, directionRadians, distance);
        }

        return new ProjectionResult(centerX, safeBottom, PlacementKind.BOTTOM_EDGE, false, true, true, directionRadians, distance);
    }

    /**
     * Classifies a point by which safe boundaries it lies within half a pixel of, testing corners
     * first. A point near no boundary is reported as BOTTOM_EDGE.
     */
    private PlacementKind determinePlacement(double screenX, double screenY, int safeLeft, int safeTop, int safeRight, int safeBottom) {
        boolean left = nearlyEqual(screenX, safeLeft);
        boolean right = nearlyEqual(screenX, safeRight);
        boolean top = nearlyEqual(screenY, safeTop);
        boolean bottom = nearlyEqual(screenY, safeBottom);

        if (left && top) {
            return PlacementKind.TOP_LEFT_CORNER;
        }
        if (right && top) {
            return PlacementKind.TOP_RIGHT_CORNER;
        }
        if (left && bottom) {
            return PlacementKind.BOTTOM_LEFT_CORNER;
        }
        if (right && bottom) {
            return PlacementKind.BOTTOM_RIGHT_CORNER;
        }
        if (left) {
            return PlacementKind.LEFT_EDGE;
        }
        if (right) {
            return PlacementKind.RIGHT_EDGE;
        }
        if (top) {
            return PlacementKind.TOP_EDGE;
        }
        return PlacementKind.BOTTOM_EDGE;
    }

    private boolean nearlyEqual(double left, double right) {
        return Math.abs(left - right) <= 0.5D;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
