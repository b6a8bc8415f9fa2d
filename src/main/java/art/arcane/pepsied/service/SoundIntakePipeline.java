/*
 * Decides for each sound observation whether it updates a marker, stops one, or is rejected with a
 * reason string. Stop events go straight to attribution and marker stopping. Other observations
 * pass, in order, the pre-attribution visibility rules, burst-duplicate coalescing, noisy-family
 * rate limiting, attribution, the post-attribution rules and presentation before the marker
 * manager upserts. Every public method is synchronized, so the two recency maps and four counters
 * change under one instance lock. Each ingest call that returns bumps the inspected count and
 * exactly one of the filtered, accepted or stopped counts.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.PresentationDecision;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.runtime.RuntimeModeState;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class SoundIntakePipeline
{
    /**
     * A repeat of the same burst key within 45 ms is dropped, and entries older than 250 ms are
     * purged on each check, so the map only holds recent keys; the cache limit caps it further
     * under heavy load.
     */
    private static final long BURST_DUPLICATE_WINDOW_MS = 45L;
    private static final long BURST_DUPLICATE_RETENTION_MS = 250L;
    private static final int BURST_DUPLICATE_CACHE_LIMIT = 256;
    /**
     * Noisy-family keys are coarser, so their window is wider (110 ms) and they are kept for a
     * full second before being purged.
     */
    private static final long NOISY_FAMILY_WINDOW_MS = 110L;
    private static final long NOISY_FAMILY_RETENTION_MS = 1_000L;
    private static final int NOISY_FAMILY_CACHE_LIMIT = 192;

    private final MarkerManager markerManager;
    private final AttributionService attributionService;
    private final VisibilityRulesService visibilityRulesService;
    private final PresentationRulesService presentationRulesService;
    // Access-ordered maps that evict the least recently touched key once the limit is exceeded
    private final Map<String, Long> recentObservationTimes = new LinkedHashMap<>(BURST_DUPLICATE_CACHE_LIMIT, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest)
        {
            return size() > BURST_DUPLICATE_CACHE_LIMIT;
        }
    };
    private final Map<String, Long> recentNoisyFamilyTimes = new LinkedHashMap<>(NOISY_FAMILY_CACHE_LIMIT, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest)
        {
            return size() > NOISY_FAMILY_CACHE_LIMIT;
        }
    };
    /**
     * These counters change only inside the synchronized ingest path and are read through the
     * synchronized getters below.
     */
    private long inspectedCount;
    private long filteredCount;
    private long acceptedCount;
    private long stoppedCount;

    public SoundIntakePipeline(MarkerManager markerManager, AttributionService attributionService)
    {
        this.markerManager = markerManager;
        this.attributionService = attributionService;
        this.visibilityRulesService = new VisibilityRulesService();
        this.presentationRulesService = new PresentationRulesService();
    }

    /**
     * Cheap rejections run before attribution so the attribution service only sees survivors. An
     * observation rejected by the first visibility stage never touches the recency caches. One
     * that passes the burst check has already recorded its key, even if a later step rejects it.
     */
    public synchronized IntakeResult ingest(SoundObservation observation, ConfigSnapshot config, RuntimeModeState runtimeMode)
    {
        inspectedCount++;
        // Stop events bypass every visibility rule and both caches; they only need to find a
        // marker to stop.
        if(observation.isStopEvent())
        {
            return handleStopObservation(observation, config);
        }

        String rejectionReason = visibilityRulesService.rejectBeforeAttribution(observation, config, runtimeMode);
        if(rejectionReason != null)
        {
            filteredCount++;
            return reject(rejectionReason, observation);
        }

        // The burst check runs before the family limit, so a dropped duplicate never refreshes its
        // family timestamp.
        if(shouldCoalesceBurstDuplicate(observation))
        {
            filteredCount++;
            return reject("burst_duplicate", observation);
        }

        if(shouldRateLimitNoisyFamily(observation))
        {
            filteredCount++;
            return reject("family_rate_limited", observation);
        }

        Optional<SoundAttribution> attribution = attributionService.attribute(observation, config);
        if(attribution.isEmpty())
        {
            filteredCount++;
            return reject("no_attribution", observation);
        }

        SoundAttribution resolvedAttribution = attribution.get();
        rejectionReason = visibilityRulesService.rejectAfterAttribution(observation, resolvedAttribution, config);
        if(rejectionReason != null)
        {
            filteredCount++;
            return reject(rejectionReason, observation);
        }

        PresentationDecision presentationDecision = presentationRulesService.decide(observation, resolvedAttribution, config, runtimeMode);
        // A null result means the marker manager placed or updated nothing, which is counted as
        // filtered.
        MarkerUpdateResult markerUpdateResult = markerManager.upsert(observation, resolvedAttribution, presentationDecision, config, observation.observedAtMs());
        if(markerUpdateResult == null)
        {
            filteredCount++;
            return reject("marker_capacity_reached", observation);
        }
        acceptedCount++;
        return IntakeResult.accepted(markerUpdateResult, resolvedAttribution, presentationDecision, observation.observedAtMs(), observation.soundId(), observation.category(), observation.subtitleKey(), observation.subtitleText());
    }

    public synchronized long inspectedCount()
    {
        return inspectedCount;
    }

    public synchronized long filteredCount()
    {
        return filteredCount;
    }

    public synchronized long acceptedCount()
    {
        return acceptedCount;
    }

    public synchronized long stoppedCount()
    {
        return stoppedCount;
    }

    private IntakeResult reject(String reason, SoundObservation observation)
    {
        return IntakeResult.rejected(reason, observation.observedAtMs(), observation.soundId(), observation.category(), observation.subtitleKey(), observation.subtitleText());
    }

    /**
     * Attribution may be empty here; stopMatching then receives null. On success the result
     * prefers the fresh attribution and falls back to the one stored on the stopped marker.
     */
    private IntakeResult handleStopObservation(SoundObservation observation, ConfigSnapshot config)
    {
        Optional<SoundAttribution> attribution = attributionService.attribute(observation, config);
        MarkerState stoppedMarker = markerManager.stopMatching(observation, attribution.orElse(null), config, observation.observedAtMs());
        if(stoppedMarker == null)
        {
            filteredCount++;
            return reject("loop_stop_without_match", observation);
        }

        stoppedCount++;
        return IntakeResult.stopped("loop_stopped", stoppedMarker, attribution.orElse(stoppedMarker.attribution()), observation.observedAtMs(), observation.soundId(), observation.category(), observation.subtitleKey(), observation.subtitleText());
    }

    /**
     * Looping sounds are never coalesced. put both stores the new time and returns the old one, so
     * each dropped repeat pushes the window forward. For example, a key seen at 1000 ms and again
     * at 1030 ms is dropped (30 ≤ 45), and the stored time becomes 1030. A third hit at 1080 ms is
     * accepted, because 50 > 45.
     */
    private boolean shouldCoalesceBurstDuplicate(SoundObservation observation)
    {
        if(observation.looping())
        {
            return false;
        }

        long nowMs = observation.observedAtMs();
        recentObservationTimes.entrySet().removeIf(entry -> ((nowMs - entry.getValue()) > BURST_DUPLICATE_RETENTION_MS));

        String cacheKey = burstDuplicateKey(observation);
        Long previousObservedAtMs = recentObservationTimes.put(cacheKey, nowMs);
        return previousObservedAtMs != null && (nowMs - previousObservedAtMs) <= BURST_DUPLICATE_WINDOW_MS;
    }

    /**
     * Works like the burst check but on family keys. Two different footstep sounds from one entity
     * 80 ms apart share a key, so the second is rate limited.
     */
    private boolean shouldRateLimitNoisyFamily(SoundObservation observation)
    {
        if(observation.looping())
        {
            return false;
        }

        String family = detectNoisyFamily(observation);
        if(family == null)
        {
            return false;
        }

        long nowMs = observation.observedAtMs();
        recentNoisyFamilyTimes.entrySet().removeIf(entry -> ((nowMs - entry.getValue()) > NOISY_FAMILY_RETENTION_MS));
        String cacheKey = noisyFamilyKey(family, observation);
        Long previousObservedAtMs = recentNoisyFamilyTimes.put(cacheKey, nowMs);
        return previousObservedAtMs != null && (nowMs - previousObservedAtMs) <= NOISY_FAMILY_WINDOW_MS;
    }

    /**
     * The first match wins: footsteps and falls, then water, then ambient, then weather. A
     * "bubble" sound in the ambient category is therefore classed as water.
     */
    private String detectNoisyFamily(SoundObservation observation)
    {
        if(SoundObservationPredicates.looksLikeFootsteps(observation))
        {
            return "footstep";
        }

        String soundId = observation.soundId().toLowerCase(Locale.ROOT);
        String category = observation.category().toLowerCase(Locale.ROOT);
        if(soundId.contains("swim") || soundId.contains("splash") || soundId.contains("water") || soundId.contains("underwater") || soundId.contains("bubble") || soundId.contains("liquid") || soundId.contains("paddle"))
        {
            return "water";
        }

        // The ambient family needs the category to be exactly "ambient" after lowercasing, as well
        // as a matching word in the sound id.
        if("ambient".equals(category) && (soundId.contains("ambient") || soundId.contains("cave") || soundId.contains("wind") || soundId.contains("drip") || soundId.contains("bubble")))
        {
            return "ambient";
        }

        // Weather matches on category alone or on the sound id alone.
        if("weather".equals(category) || soundId.contains("weather.") || soundId.contains("rain") || soundId.contains("thunder"))
        {
            return "weather";
        }

        return null;
    }

    /**
     * The key is family, category, then either the tracked entity UUID or the origin rounded to
     * whole blocks. The sound id is left out, so distinct sounds of one family share a slot.
     */
    private String noisyFamilyKey(String family, SoundObservation observation)
    {
        StringBuilder builder = new StringBuilder().append(family)
                .append('|').append(observation.category());
        if(observation.hasTrackedEntity())
        {
            builder.append('|').append(observation.trackedEntity().entityUuid());
        }
        else
        {
            builder.append('|').append(familyQuantize(observation.origin().x()))
                    .append(':').append(familyQuantize(observation.origin().y()))
                    .append(':').append(familyQuantize(observation.origin().z()));
        }
        return builder.toString();
    }

    /**
     * The key is sound id, category, then the entity UUID or half-block origin, plus the subtitle
     * key when present. Origins 10.3 and 10.4 both give 21 on x, so they collide.
     */
    private String burstDuplicateKey(SoundObservation observation)
    {
        StringBuilder builder = new StringBuilder().append(observation.soundId())
                .append('|').append(observation.category());
        if(observation.hasTrackedEntity())
        {
            builder.append('|').append(observation.trackedEntity().entityUuid());
        }
        else
        {
            builder.append('|').append(quantize(observation.origin().x()))
                    .append(':').append(quantize(observation.origin().y()))
                    .append(':').append(quantize(observation.origin().z()));
        }
        if(observation.hasSubtitleKey())
        {
            builder.append('|').append(observation.subtitleKey());
        }
        return builder.toString();
    }

    // Snaps a coordinate to a half-block grid
    private long quantize(double value)
    {
        // For example, 10.2 gives 20 and 10.3 gives 21.
        return Math.round(value * 2.0);
    }

    // Snaps a coordinate to a whole-block grid
    private long familyQuantize(double value)
    {
        // Math.round rounds halves upward, so -3.5 gives -3 and 3.5 gives 4.
        return Math.round(value);
    }
}
