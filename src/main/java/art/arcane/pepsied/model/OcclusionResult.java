/*
 * Records whether a source is occluded, an alpha multiplier and the time it was sampled.
 */
package art.arcane.pepsied.model;

public record OcclusionResult(boolean occluded, double alphaMultiplier, long sampledAtMs) {
    public OcclusionResult {
        // Clamped into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        alphaMultiplier = Math.max(0.0D, Math.min(1.0D, alphaMultiplier));
    }

    public static OcclusionResult clear(long sampledAtMs) {
        return new OcclusionResult(false, 1.0D, sampledAtMs);
    }
}
