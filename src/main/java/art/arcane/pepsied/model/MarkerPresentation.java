/*
 * Final draw data for one marker: screen position, scale, opacity, placement kind, optional icon
 * and distance text, and arrow direction.
 */
package art.arcane.pepsied.model;

import java.util.Objects;

public record MarkerPresentation(
        String markerId,
        String label,
        String iconKey,
        double screenX,
        double screenY,
        double scale,
        double alpha,
        PlacementKind placementKind,
        boolean edgeClamped,
        boolean showDirectionalArrow,
        double directionRadians,
        String distanceText,
        double confidence
) {
    /**
     * markerId, label and placementKind reject null. A blank icon key or distance text becomes
     * null, so renderers need only one check. Scale is kept within 0 to 16, and alpha and
     * confidence within 0 to 1, so alpha 1.4 becomes 1.0. Screen coordinates and direction pass
     * through unchanged.
     */
    public MarkerPresentation {
        markerId = Objects.requireNonNull(markerId, "markerId");
        label = Objects.requireNonNull(label, "label");
        iconKey = normalizeOptional(iconKey);
        distanceText = normalizeOptional(distanceText);
        scale = clamp(scale, 0.0D, 16.0D);
        alpha = clamp(alpha, 0.0D, 1.0D);
        placementKind = Objects.requireNonNull(placementKind, "placementKind");
        confidence = clamp(confidence, 0.0D, 1.0D);
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
