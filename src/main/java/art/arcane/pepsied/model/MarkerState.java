/*
 * Immutable snapshot of one sound marker: the observation that produced it, its attribution and
 * presentation choice, millisecond timestamps, a renewal counter and the latest occlusion sample.
 * Updates never mutate the record; renew and withOcclusion each build a new record that keeps
 * markerId and createdAtMs.
 */
package art.arcane.pepsied.model;

import java.util.Objects;

public record MarkerState(
        String markerId,
        SoundObservation observation,
        SoundAttribution attribution,
        PresentationDecision presentationDecision,
        long createdAtMs,
        long lastUpdatedAtMs,
        long expiresAtMs,
        int renewalCount,
        OcclusionResult occlusionResult
) {
    /**
     * Only the object fields are null-checked; the long timestamps and the renewal count are
     * stored as given.
     */
    public MarkerState {
        markerId = Objects.requireNonNull(markerId, "markerId");
        observation = Objects.requireNonNull(observation, "observation");
        attribution = Objects.requireNonNull(attribution, "attribution");
        presentationDecision = Objects.requireNonNull(presentationDecision, "presentationDecision");
        occlusionResult = Objects.requireNonNull(occlusionResult, "occlusionResult");
    }

    /**
     * Expiry is inclusive: with expiresAtMs 5000, a call at exactly 5000 already reports expired.
     */
    public boolean isExpired(long nowMs) {
        return nowMs >= expiresAtMs;
    }

    public boolean looping() {
        return observation.looping();
    }

    /**
     * Swaps in the new observation, attribution and decision, stamps lastUpdatedAtMs with nowMs
     * and raises renewalCount by one, but carries the current occlusionResult forward unchanged.
     */
    public MarkerState renew(
            SoundObservation updatedObservation,
            SoundAttribution updatedAttribution,
            PresentationDecision updatedPresentationDecision,
            long nowMs,
            long updatedExpiryMs
    ) {
        return new MarkerState(
                markerId,
                updatedObservation,
                updatedAttribution,
                updatedPresentationDecision,
                createdAtMs,
                nowMs,
                updatedExpiryMs,
                renewalCount + 1,
                occlusionResult
        );
    }

    /**
     * Replaces only the occlusion sample, so the timestamps and renewalCount stay as they were.
     */
    public MarkerState withOcclusion(OcclusionResult updatedOcclusion) {
        return new MarkerState(
                markerId,
                observation,
                attribution,
                presentationDecision,
                createdAtMs,
                lastUpdatedAtMs,
                expiresAtMs,
                renewalCount,
                updatedOcclusion
        );
    }
}
