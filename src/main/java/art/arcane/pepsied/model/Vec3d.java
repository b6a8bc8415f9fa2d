/*
 * Immutable 3D vector of doubles. Every operation returns a new Vec3d, and length, distance and
 * normalize all build on dot.
 */
package art.arcane.pepsied.model;

public record Vec3d(double x, double y, double z) {
    public Vec3d add(Vec3d other) {
        return new Vec3d(x + other.x, y + other.y, z + other.z);
    }

    public Vec3d subtract(Vec3d other) {
        return new Vec3d(x - other.x, y - other.y, z - other.z);
    }

    public Vec3d multiply(double factor) {
        return new Vec3d(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3d other) {
        return x * other.x + y * other.y + z * other.z;
    }

    // Right-handed: (0,0,1) x (0,1,0) = (-1,0,0).
    public Vec3d cross(Vec3d other) {
        return new Vec3d(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x
        );
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    // A zero vector stays zero rather than turning into NaN.
    public Vec3d normalize() {
        double length = length();
        // A length at or below 1e-12, or a NaN or infinite length, returns the zero vector. For
        // example, (3,0,4) has length 5 and normalizes to (0.6,0,0.8).
        if (length <= 1.0E-12D || !Double.isFinite(length)) {
            return new Vec3d(0.0D, 0.0D, 0.0D);
        }
        return multiply(1.0D / length);
    }

    public double distanceTo(Vec3d other) {
        // From (0,64,0) to (3,64,4) the distance is 5.
        return subtract(other).length();
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
