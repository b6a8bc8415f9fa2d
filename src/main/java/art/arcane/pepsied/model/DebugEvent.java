/*
 * Immutable record of one handled sound and its result: identifiers and subtitle, outcome and
 * reason, marker operation, source attribution with confidence, and any evicted marker.
 */
package art.arcane.pepsied.model;

public record DebugEvent(
        long timestampMs,
        String soundId,
        String category,
        String subtitleKey,
        String subtitleText,
        String outcome,
        String reason,
        String markerOperation,
        String sourceKind,
        String sourceKey,
        double confidence,
        String markerId,
        String evictedMarkerId,
        String evictedSoundId,
        String evictionReason,
        String ruleSource
) {
}
