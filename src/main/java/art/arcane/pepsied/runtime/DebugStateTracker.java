/*
 * Keeps a bounded, thread-safe log of recent intake results and running renewal and eviction
 * counts, then merges them with caller-supplied counters into a snapshot. record flattens each
 * result into an event, and snapshot reads under the same lock.
 */
package art.arcane.pepsied.runtime;

import art.arcane.pepsied.model.DebugEvent;
import art.arcane.pepsied.model.DebugSnapshot;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.service.IntakeResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class DebugStateTracker {
    /**
     * The deque never holds more than this many events; older ones are discarded first.
     */
    private static final int MAX_EVENTS = 64;

    private final Deque<DebugEvent> recentEvents = new ArrayDeque<>();
    /**
     * Both counters grow from construction onward and nothing here resets them.
     */
    private long renewedCount;
    private long evictedCount;

    public synchronized void record(IntakeResult result) {
        // Case-insensitive, and a null operation simply does not count.
        if ("renewed".equalsIgnoreCase(result.markerOperation())) {
            renewedCount++;
        }

        // Any eviction counts, whatever the marker operation was.
        if (result.markerEviction() != null) {
            evictedCount++;
        }

        // Dropping before adding keeps the size at 64: a full deque loses its oldest event and
        // then gains the new one.
        if (recentEvents.size() >= MAX_EVENTS) {
            recentEvents.removeFirst();
        }

        // Missing attribution, marker or eviction parts become nulls, with confidence 0.0.
        recentEvents.addLast(new DebugEvent(
                result.timestampMs(),
                result.soundId(),
                result.category(),
                result.subtitleKey(),
                result.subtitleText(),
                result.outcome(),
                result.reason(),
                result.markerOperation(),
                result.attribution() == null ? null : result.attribution().sourceKind().name(),
                result.attribution() == null ? null : result.attribution().sourceKey(),
                result.attribution() == null ? 0.0D : result.attribution().confidence(),
                result.markerState() == null ? null : result.markerState().markerId(),
                result.markerEviction() == null ? null : result.markerEviction().markerId(),
                result.markerEviction() == null ? null : result.markerEviction().soundId(),
                result.markerEviction() == null ? null : result.markerEviction().reason(),
                result.presentationDecision() == null ? null : result.presentationDecision().ruleSource()));
    }

    /**
     * Only the size of activeMarkers is used, and the copied events are immutable, oldest first.
     */
    public synchronized DebugSnapshot snapshot(long inspectedCount, long filteredCount, long acceptedCount,
            long stoppedCount, List<MarkerState> activeMarkers) {
        return new DebugSnapshot(
                inspectedCount,
                filteredCount,
                acceptedCount,
                stoppedCount,
                renewedCount,
                evictedCount,
                activeMarkers.size(),
                List.copyOf(recentEvents));
    }
}
