/*
 * Reports what upsert did: the marker after the change, an operation label of "created" or
 * "renewed", and any eviction made to free room, which only creation carries.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.MarkerState;

public record MarkerUpdateResult(
        MarkerState markerState,
        String markerOperation,
        MarkerEvictionResult markerEviction
) {
    public static MarkerUpdateResult created(MarkerState markerState, MarkerEvictionResult markerEviction) {
        return new MarkerUpdateResult(markerState, "created", markerEviction);
    }

    public static MarkerUpdateResult renewed(MarkerState markerState) {
        return new MarkerUpdateResult(markerState, "renewed", null);
    }
}
