/*
 * Where a projected marker lands: inside the view, on one of four edges, or in one of four
 * corners.
 */
package art.arcane.pepsied.model;

public enum PlacementKind {
    ONSCREEN,
    LEFT_EDGE,
    RIGHT_EDGE,
    TOP_EDGE,
    BOTTOM_EDGE,
    TOP_LEFT_CORNER,
    TOP_RIGHT_CORNER,
    BOTTOM_LEFT_CORNER,
    BOTTOM_RIGHT_CORNER
}
