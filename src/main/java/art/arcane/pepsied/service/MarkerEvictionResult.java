/*
 * Carries the evicted marker id, its sound id and the eviction reason.
 */
package art.arcane.pepsied.service;

public record MarkerEvictionResult(
        String markerId,
        String soundId,
        String reason
) {
}
