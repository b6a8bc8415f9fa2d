/*
 * Keeps the live sound markers, keyed by marker id in insertion order, and decides for each sound
 * observation whether to refresh an existing marker or create a new one. Every public method is
 * synchronized, and all except updateOcclusion and clear first drop markers whose expiry has
 * passed. upsert tries a strict same-sound match, then entity-based replacements, then look-alike
 * replacements, and folds duplicates into the marker it keeps. Only when none of these apply does
 * it create a marker, evicting one first if the configured cap is reached. stopMatching removes
 * looping markers, and updateOcclusion writes occlusion results back by id.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.OcclusionResult;
import art.arcane.pepsied.model.PresentationDecision;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class MarkerManager {
    /**
     * Insertion order matters: evictOne takes the first expired marker it meets in this order. A
     * put on an existing key keeps that marker's original position.
     */
    private final Map<String, MarkerState> activeMarkers = new LinkedHashMap<>();
    /**
     * Appended to every new id, so two markers built from the same source key or block cell still
     * get distinct ids; only buildMarkerId advances it.
     */
    private long nextMarkerSequence = 1L;

    public synchronized MarkerUpdateResult upsert(
            SoundObservation observation,
            SoundAttribution attribution,
            PresentationDecision presentationDecision,
            ConfigSnapshot config,
            long nowMs
    ) {
        // Pruning first means the candidate searches and the capacity checks below count only live
        // markers.
        pruneExpired(nowMs);

        // All three candidate sets are taken before the map changes, so the removals in any branch
        // below work from the same state.
        Optional<MarkerState> matchedMarker = findStrictMatch(observation, attribution, presentationDecision, config, nowMs);
        List<MarkerState> entityReplacementCandidates = entityReplacementCandidates(observation, attribution, presentationDecision, config, nowMs);
        List<MarkerState> visualReplacementCandidates = visualReplacementCandidates(observation, attribution, presentationDecision, config, nowMs);
        long expiresAtMs = computeExpiry(observation, config, nowMs);
        if (matchedMarker.isPresent()) {
            MarkerState existing = matchedMarker.get();
            // A strict match wins even when replacement candidates exist; those other candidates
            // are removed so the sound ends up with a single marker.
            removeDuplicateMarkers(existing.markerId(), entityReplacementCandidates, visualReplacementCandidates);
            MarkerState renewed = existing.renew(observation, attribution, presentationDecision, nowMs, expiresAtMs);
            activeMarkers.put(existing.markerId(), renewed);
            return MarkerUpdateResult.renewed(renewed);
        }
        if (!entityReplacementCandidates.isEmpty()) {
            // The list is non-empty here, so orElseThrow cannot fire; the most recently updated
            // candidate is kept and the rest are removed.
            MarkerState existing = entityReplacementCandidates.stream().max(Comparator.comparingLong(MarkerState::lastUpdatedAtMs)).orElseThrow();
            removeDuplicateMarkers(existing.markerId(), entityReplacementCandidates, visualReplacementCandidates);
            MarkerState renewed = existing.renew(observation, attribution, presentationDecision, nowMs, expiresAtMs);
            activeMarkers.put(existing.markerId(), renewed);
            return MarkerUpdateResult.renewed(renewed);
        }
        if (!visualReplacementCandidates.isEmpty()) {
            MarkerState existing = visualReplacementCandidates.stream().max(Comparator.comparingLong(MarkerState::lastUpdatedAtMs)).orElseThrow();
            // The entity list is known to be empty on this path, so only the visual group needs
            // de-duplicating.
            removeDuplicateMarkers(existing.markerId(), visualReplacementCandidates);
            MarkerState renewed = existing.renew(observation, attribution, presentationDecision, nowMs, expiresAtMs);
            activeMarkers.put(existing.markerId(), renewed);
            return MarkerUpdateResult.renewed(renewed);
        }

        MarkerEvictionResult markerEviction = null;
        if (activeMarkers.size() >= config.maxConcurrentMarkers()) {
            markerEviction = evictOne(nowMs);
        }
        // Still full after eviction means the caller gets null and no marker. For example, with
        // maxConcurrentMarkers 0 the empty map already counts as full, evictOne finds nothing, and
        // this returns null.
        if (activeMarkers.size() >= config.maxConcurrentMarkers()) {
            return null;
        }

        String markerId = buildMarkerId(observation, attribution);
        // A new marker starts with both its creation and last-update times at nowMs and an
        // occlusion result that is clear as of nowMs.
        MarkerState created = new MarkerState(
                markerId,
                observation,
                attribution,
                presentationDecision,
                nowMs,
                nowMs,
                expiresAtMs,
                0,
                OcclusionResult.clear(nowMs)
        );
        activeMarkers.put(markerId, created);
        return MarkerUpdateResult.created(created, markerEviction);
    }

    /**
     * Newest-updated markers come first, and the returned list is an unmodifiable copy, so callers
     * cannot change the manager's map through it.
     */
    public synchronized List<MarkerState> snapshotActive(long nowMs) {
        pruneExpired(nowMs);
        List<MarkerState> markers = new ArrayList<>(activeMarkers.values());
        markers.sort(Comparator.comparingLong(MarkerState::lastUpdatedAtMs).reversed());
        return List.copyOf(markers);
    }

    /**
     * Only looping markers with the same sound id and category are considered. The most recently
     * updated match is removed and returned, or null when none match. The attribution may be null.
     */
    public synchronized MarkerState stopMatching(
            SoundObservation observation,
            SoundAttribution attribution,
            ConfigSnapshot config,
            long nowMs
    ) {
        pruneExpired(nowMs);
        Optional<MarkerState> matchedMarker = activeMarkers.values().stream()
                .filter(MarkerState::looping)
                .filter(existing -> existing.observation().soundId().equals(observation.soundId()))
                .filter(existing -> existing.observation().category().equals(observation.category()))
                .filter(existing -> matchesStopSignal(existing, observation, attribution, config))
                .max(Comparator.comparingLong(MarkerState::lastUpdatedAtMs));
        if (matchedMarker.isEmpty()) {
            return null;
        }

        MarkerState matched = matchedMarker.get();
        activeMarkers.remove(matched.markerId());
        return matched;
    }

    /**
     * No pruning happens here, so an expired but not yet pruned marker can still be updated. An id
     * that is already gone returns null without changing the map.
     */
    public synchronized MarkerState updateOcclusion(String markerId, OcclusionResult occlusionResult) {
        MarkerState current = activeMarkers.get(markerId);
        if (current == null) {
            return null;
        }
        MarkerState updated = current.withOcclusion(occlusionResult);
        activeMarkers.put(markerId, updated);
        return updated;
    }

    public synchronized void clear() {
        activeMarkers.clear();
    }

    /**
     * A strict match needs the same render mode, sound id, category and source, plus a last update
     * within mergeWindowMs. For example, with a 500 ms window and a marker updated at 1000, an
     * observation at 1400 matches but one at 1600 does not.
     */
    private Optional<MarkerState> findStrictMatch(
            SoundObservation observation,
            SoundAttribution attribution,
            PresentationDecision presentationDecision,
            ConfigSnapshot config,
            long nowMs
    ) {
        return activeMarkers.values().stream()
                .filter(existing -> !existing.isExpired(nowMs))
                .filter(existing -> existing.presentationDecision().renderMode() == presentationDecision.renderMode())
                .filter(existing -> existing.observation().soundId().equals(observation.soundId()))
                .filter(existing -> existing.observation().category().equals(observation.category()))
                .filter(existing -> nowMs - existing.lastUpdatedAtMs() <= config.mergeWindowMs())
                .filter(existing -> matchesSource(existing, observation, attribution, config))
                .max(Comparator.comparingLong(MarkerState::lastUpdatedAtMs));
    }

    /**
     * Applies only to non-looping, entity-attributed observations. The radius is twice mergeRadius
     * but at least 3: a mergeRadius of 1 gives 3, and 2.5 gives 5.
     */
    private List<MarkerState> entityReplacementCandidates(
            SoundObservation observation,
            SoundAttribution attribution,
            PresentationDecision presentationDecision,
            ConfigSnapshot config,
            long nowMs
    ) {
        if (observation.looping()) {
            return List.of();
        }
        if (attribution.sourceKind() != SourceKind.ENTITY) {
            return List.of();
        }

        double replacementRadius = Math.max(config.mergeRadius() * 2.0D, 3.0D);
        return activeMarkers.values().stream()
                .filter(existing -> !existing.isExpired(nowMs))
                .filter(existing -> !existing.looping())
                .filter(existing -> existing.presentationDecision().renderMode() == presentationDecision.renderMode())
                .filter(existing -> existing.attribution().sourceKind() == SourceKind.ENTITY)
                .filter(existing -> matchesEntityReplacement(existing, observation, attribution, replacementRadius))
                .toList();
    }

    /**
     * Unlike the entity search, this accepts any source kind, matching on how the marker looks
     * rather than on who made the sound.
     */
    private List<MarkerState> visualReplacementCandidates(
            SoundObservation observation,
            SoundAttribution attribution,
            PresentationDecision presentationDecision,
            ConfigSnapshot config,
            long nowMs
    ) {
        if (observation.looping()) {
            return List.of();
        }

        double replacementRadius = Math.max(config.mergeRadius() * 2.0D, 3.0D);
        return activeMarkers.values().stream()
                .filter(existing -> !existing.isExpired(nowMs))
                .filter(existing -> !existing.looping())
                .filter(existing -> existing.presentationDecision().renderMode() == presentationDecision.renderMode())
                .filter(existing -> matchesVisualReplacement(existing, observation, attribution, replacementRadius))
                .toList();
    }

    /**
     * The rules are tried from strongest identity to weakest, and the first rule whose keys are
     * present on both sides decides. Position is consulted only in the last two rules.
     */
    private boolean matchesEntityReplacement(
            MarkerState existing,
            SoundObservation observation,
            SoundAttribution attribution,
            double replacementRadius
    ) {
        if (existing.attribution().sourceKey() != null && attribution.sourceKey() != null) {
            return Objects.equals(existing.attribution().sourceKey(), attribution.sourceKey());
        }
        if (existing.observation().hasTrackedEntity() && observation.hasTrackedEntity()) {
            return Objects.equals(existing.observation().trackedEntity().entityUuid(), observation.trackedEntity().entityUuid());
        }
        if (existing.attribution().classificationKey() != null
                && attribution.classificationKey() != null
                && existing.attribution().classificationKey().equals(attribution.classificationKey())) {
            return existing.observation().origin().distanceTo(observation.origin()) <= replacementRadius;
        }
        // Fallback when neither side offers a shared source key, entity or classification key:
        // same display text and within the radius.
        return existing.attribution().displayText().equals(attribution.displayText())
                && existing.observation().origin().distanceTo(observation.origin()) <= replacementRadius;
    }

    /**
     * Needs the same display text, icon key and category, plus either the same sound id or the
     * same classification key, plus distance within the radius. Two null icon keys or two null
     * classification keys count as equal.
     */
    private boolean matchesVisualReplacement(
            MarkerState existing,
            SoundObservation observation,
            SoundAttribution attribution,
            double replacementRadius
    ) {
        if (!existing.attribution().displayText().equals(attribution.displayText())) {
            return false;
        }
        if (!Objects.equals(existing.attribution().iconKey(), attribution.iconKey())) {
            return false;
        }
        if (!existing.observation().category().equals(observation.category())) {
            return false;
        }
        if (!existing.observation().soundId().equals(observation.soundId())
                && !Objects.equals(existing.attribution().classificationKey(), attribution.classificationKey())) {
            return false;
        }
        return existing.observation().origin().distanceTo(observation.origin()) <= replacementRadius;
    }

    /**
     * A marker present in more than one group is removed on first sight; the later remove finds
     * nothing.
     */
    private void removeDuplicateMarkers(String keepMarkerId, List<MarkerState>... candidateGroups) {
        for (List<MarkerState> candidates : candidateGroups) {
            for (MarkerState candidate : candidates) {
                if (!candidate.markerId().equals(keepMarkerId)) {
                    activeMarkers.remove(candidate.markerId());
                }
            }
        }
    }

    /**
     * If neither side has a source key, proximity within mergeRadius decides. If only one side has
     * a key, the result is false.
     */
    private boolean matchesSource(
            MarkerState existing,
            SoundObservation observation,
            SoundAttribution attribution,
            ConfigSnapshot config
    ) {
        if (existing.attribution().sourceKey() == null && attribution.sourceKey() == null) {
            return existing.observation().origin().distanceTo(observation.origin()) <= config.mergeRadius();
        }
        return Objects.equals(existing.attribution().sourceKey(), attribution.sourceKey());
    }

    /**
     * Tried in order: sound instance key when both sides have one, then source key when the
     * attribution is given and either side has one, then tracked entity, then distance within
     * mergeRadius.
     */
    private boolean matchesStopSignal(
            MarkerState existing,
            SoundObservation observation,
            SoundAttribution attribution,
            ConfigSnapshot config
    ) {
        if (observation.hasSoundInstanceKey() && existing.observation().hasSoundInstanceKey()) {
            return existing.observation().soundInstanceKey().equals(observation.soundInstanceKey());
        }
        if (attribution != null && (existing.attribution().sourceKey() != null || attribution.sourceKey() != null)) {
            return Objects.equals(existing.attribution().sourceKey(), attribution.sourceKey());
        }
        if (observation.hasTrackedEntity() && existing.observation().hasTrackedEntity()) {
            return Objects.equals(existing.observation().trackedEntity().entityUuid(), observation.trackedEntity().entityUuid());
        }
        return existing.observation().origin().distanceTo(observation.origin()) <= config.mergeRadius();
    }

    /**
     * Looping markers stay alive for loopingInactivityTimeoutMs after each renewal. Other markers
     * last at least their fade time: with a minimum of 1500 and fades of 300 and 800, the lifetime
     * is max(1500, 1100) = 1500 ms.
     */
    private long computeExpiry(SoundObservation observation, ConfigSnapshot config, long nowMs) {
        if (observation.looping()) {
            return nowMs + config.loopingInactivityTimeoutMs();
        }
        return nowMs + Math.max(config.minMarkerLifetimeMs(), config.fadeInMs() + config.fadeOutMs());
    }

    /**
     * Tries three tiers and returns the first that yields a victim, along with a reason label: any
     * expired marker, then the lowest-confidence non-looping marker (ties go to the oldest
     * update), then the oldest marker. Returns null only on an empty map.
     */
    private MarkerEvictionResult evictOne(long nowMs) {
        MarkerState expiredMarker = activeMarkers.values().stream()
                .filter(marker -> marker.isExpired(nowMs))
                .findFirst()
                .orElse(null);
        if (expiredMarker != null) {
            activeMarkers.remove(expiredMarker.markerId());
            return new MarkerEvictionResult(expiredMarker.markerId(), expiredMarker.observation().soundId(), "expired");
        }

        MarkerState nonLoopingVictim = activeMarkers.values().stream()
                .filter(marker -> !marker.looping())
                .min(Comparator.comparingDouble((MarkerState marker) -> marker.attribution().confidence())
                        .thenComparingLong(MarkerState::lastUpdatedAtMs))
                .orElse(null);
        if (nonLoopingVictim != null) {
            activeMarkers.remove(nonLoopingVictim.markerId());
            return new MarkerEvictionResult(nonLoopingVictim.markerId(), nonLoopingVictim.observation().soundId(), "low_confidence_non_looping");
        }

        // Every remaining marker is looping at this point, because the previous tier would
        // otherwise have taken one.
        MarkerState loopingVictim = activeMarkers.values().stream()
                .min(Comparator.comparingLong(MarkerState::lastUpdatedAtMs))
                .orElse(null);
        if (loopingVictim == null) {
            return null;
        }
        activeMarkers.remove(loopingVictim.markerId());
        return new MarkerEvictionResult(loopingVictim.markerId(), loopingVictim.observation().soundId(), "oldest_looping");
    }

    private void pruneExpired(long nowMs) {
        activeMarkers.values().removeIf(marker -> marker.isExpired(nowMs));
    }

    /**
     * Uses the source key when there is one. Otherwise it uses the sound id and the block cell of
     * the origin: for example, an origin at (-0.5, 64.2, 10.9) gives cell -1_64_10. Math.round
     * here only converts the floored double to a long.
     */
    private String buildMarkerId(SoundObservation observation, SoundAttribution attribution) {
        if (attribution.sourceKey() != null) {
            return attribution.sourceKey() + "-" + (nextMarkerSequence++);
        }

        long cellX = Math.round(Math.floor(observation.origin().x()));
        long cellY = Math.round(Math.floor(observation.origin().y()));
        long cellZ = Math.round(Math.floor(observation.origin().z()));
        return observation.soundId() + "@" + cellX + "_" + cellY + "_" + cellZ + "-" + (nextMarkerSequence++);
    }
}
