/*
 * Records the outcome of handling one incoming sound, built through three factories. "filtered" is
 * not accepted and has null marker fields. "accepted" copies the marker state, operation and
 * eviction from a MarkerUpdateResult. "stopped" counts as accepted with the operation "stopped"
 * and no presentation decision or eviction. The timestamp, sound id, category and subtitle fields
 * are carried through in every case.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.PresentationDecision;
import art.arcane.pepsied.model.SoundAttribution;

public record IntakeResult(
        String outcome,
        boolean accepted,
        String reason,
        MarkerState markerState,
        SoundAttribution attribution,
        PresentationDecision presentationDecision,
        String markerOperation,
        MarkerEvictionResult markerEviction,
        long timestampMs,
        String soundId,
        String category,
        String subtitleKey,
        String subtitleText
) {
    public static IntakeResult rejected(String reason, long timestampMs, String soundId, String category, String subtitleKey, String subtitleText) {
        return new IntakeResult("filtered", false, reason, null, null, null, null, null, timestampMs, soundId, category, subtitleKey, subtitleText);
    }

    /**
     * The reason is set to the same "accepted" string as the outcome.
     */
    public static IntakeResult accepted(MarkerUpdateResult markerUpdateResult, SoundAttribution attribution, PresentationDecision presentationDecision, long timestampMs, String soundId, String category, String subtitleKey, String subtitleText) {
        return new IntakeResult(
                "accepted",
                true,
                "accepted",
                markerUpdateResult.markerState(),
                attribution,
                presentationDecision,
                markerUpdateResult.markerOperation(),
                markerUpdateResult.markerEviction(),
                timestampMs,
                soundId,
                category,
                subtitleKey,
                subtitleText
        );
    }

    public static IntakeResult stopped(String reason, MarkerState markerState, SoundAttribution attribution, long timestampMs, String soundId, String category, String subtitleKey, String subtitleText) {
        return new IntakeResult("stopped", true, reason, markerState, attribution, null, "stopped", null, timestampMs, soundId, category, subtitleKey, subtitleText);
    }

    /**
     * Returns a copy with only the marker state replaced; the outcome and all other fields are
     * kept.
     */
    public IntakeResult withMarkerState(MarkerState updatedMarkerState) {
        return new IntakeResult(
                outcome,
                accepted,
                reason,
                updatedMarkerState,
                attribution,
                presentationDecision,
                markerOperation,
                markerEviction,
                timestampMs,
                soundId,
                category,
                subtitleKey,
                subtitleText
        );
    }
}
