/*
 * Aggregate counters of handled sounds by result, the active marker count, and the list of recent
 * debug events.
 */
package art.arcane.pepsied.model;

import java.util.List;

public record DebugSnapshot(
        long inspectedCount,
        long filteredCount,
        long acceptedCount,
        long stoppedCount,
        long renewedCount,
        long evictedCount,
        int activeMarkerCount,
        List<DebugEvent> recentEvents
) {
}
