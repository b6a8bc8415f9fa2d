/*
 * Axis-aligned screen rectangle given by its left, top, right and bottom coordinates.
 */
package art.arcane.pepsied.model;

public record ScreenRect(double left, double top, double right, double bottom) {
    /**
     * Raising right and bottom to at least left and top makes an inverted rectangle collapse to
     * zero width or height, never a negative one.
     */
    public ScreenRect {
        right = Math.max(left, right);
        bottom = Math.max(top, bottom);
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    /**
     * Strict comparisons mean rectangles that only share an edge do not intersect.
     */
    public boolean intersects(ScreenRect other) {
        return left < other.right && right > other.left && top < other.bottom && bottom > other.top;
    }
}
