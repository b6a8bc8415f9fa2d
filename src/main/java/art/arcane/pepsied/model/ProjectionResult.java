/*
 * Result of mapping a world position onto the screen: coordinates, placement kind, visibility and
 * clamping flags, a direction angle and distance.
 */
package art.arcane.pepsied.model;

public record ProjectionResult(
        double screenX,
        double screenY,
        PlacementKind placementKind,
        boolean onScreen,
        boolean behindCamera,
        boolean edgeClamped,
        double directionRadians,
        double distance
) {
}
