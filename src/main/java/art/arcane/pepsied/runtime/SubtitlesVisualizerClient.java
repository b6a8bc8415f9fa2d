/*
 * Coordinates the client runtime around a queue of sound observations and a per-frame HUD build.
 * Observations arrive through the sound hook and are queued; each frame first drains a bounded
 * batch into the intake pipeline. The frame then takes the active markers, refreshes a limited
 * number of stale occlusion samples through a small cache in front of the raycast hook, and hands
 * the result to the render planner. Keybind hooks flip volatile mode flags that feed a fresh
 * runtime mode state on each use and set a short-lived status message. Config reloads replace the
 * shared snapshot that intake, occlusion and rendering all read.
 */
package art.arcane.pepsied.runtime;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.config.ConfigRepository;
import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.DebugSnapshot;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.OcclusionResult;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.Vec3d;
import art.arcane.pepsied.platform.PlatformBootstrap;
import art.arcane.pepsied.service.AttributionService;
import art.arcane.pepsied.service.HudLayoutService;
import art.arcane.pepsied.service.HudRenderPlanner;
import art.arcane.pepsied.service.IntakeResult;
import art.arcane.pepsied.service.MarkerManager;
import art.arcane.pepsied.service.ProjectionService;
import art.arcane.pepsied.service.SoundIntakePipeline;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SubtitlesVisualizerClient {
    /**
     * Hard cap on queued observations; once reached, play events are rejected and only stop events
     * are admitted.
     */
    private static final int MAX_PENDING_OBSERVATIONS = 384;
    /**
     * Lower bound of the per-frame drain batch, and also the number of observations that must be
     * processed before the time budget may cut a batch short.
     */
    private static final int MIN_OBSERVATIONS_PER_FRAME = 4;
    private static final int MAX_OBSERVATIONS_PER_FRAME = 20;
    /**
     * Time budget of 1.5 ms for processing a drained batch, checked after each observation.
     */
    private static final long MAX_SOUND_DRAIN_NANOS = 1_500_000L;

    /**
     * A cached occlusion sample younger than this is reused instead of casting a new ray.
     */
    private static final long IMMEDIATE_OCCLUSION_CACHE_TTL_MS = 125L;
    private static final int IMMEDIATE_OCCLUSION_CACHE_LIMIT = 48;
    /**
     * At or above this many active markers, the smaller per-frame occlusion refresh budget
     * applies.
     */
    private static final int HIGH_LOAD_MARKER_THRESHOLD = 18;
    private static final int MAX_OCCLUSION_REFRESHES_PER_FRAME = 8;
    private static final int HIGH_LOAD_OCCLUSION_REFRESHES_PER_FRAME = 3;
    /**
     * A marker that has not been sampled since it was created waits this long before its first
     * occlusion refresh.
     */
    private static final long FIRST_OCCLUSION_REFRESH_DELAY_MS = 75L;

    private final PlatformBootstrap bootstrap;
    private final ConfigRepository configRepository;
    private final MarkerManager markerManager;
    private final AttributionService attributionService;
    private final SoundIntakePipeline soundIntakePipeline;
    private final HudRenderPlanner hudRenderPlanner;
    private final DebugStateTracker debugStateTracker;
    private final AttributionReportWriter attributionReportWriter;
    /**
     * Replaced as a whole on reload, and read fresh by intake, occlusion and rendering on each
     * use.
     */
    private volatile ConfigSnapshot configSnapshot;
    private volatile boolean runtimeEnabled = true;
    private volatile boolean temporaryEdgeOnly;
    private volatile boolean temporaryTextOnly;
    private volatile boolean debugOverlay;
    private volatile String statusOverlayMessage;
    private volatile long statusOverlayExpiresAtMs;
    /**
     * Guarded by its own monitor; stop events sit at the head and play events at the tail.
     */
    private final Deque<SoundObservation> pendingObservations = new ArrayDeque<>();
    /**
     * Access-ordered map, so removeEldestEntry evicts the least recently used key once size passes
     * 48. It is touched only inside the synchronized sampleCachedOcclusion.
     */
    private final Map<OcclusionCacheKey, CachedOcclusionSample> occlusionCache = new LinkedHashMap<>(
            IMMEDIATE_OCCLUSION_CACHE_LIMIT,
            0.75f,
            true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OcclusionCacheKey, CachedOcclusionSample> eldest) {
            return size() > IMMEDIATE_OCCLUSION_CACHE_LIMIT;
        }
    };

    /**
     * Config is loaded and services are built before registerHooks, because the hook callbacks
     * read configSnapshot and the services straight away.
     */
    private SubtitlesVisualizerClient(PlatformBootstrap bootstrap) {
        this.bootstrap = Objects.requireNonNull(bootstrap, "bootstrap");
        this.configRepository = new ConfigRepository(bootstrap.configDirectory());
        this.configSnapshot = configRepository.loadOrCreate();
        this.markerManager = new MarkerManager();
        this.attributionService = new AttributionService(bootstrap.textHooks(), bootstrap.entityHooks());
        this.soundIntakePipeline = new SoundIntakePipeline(markerManager, attributionService);
        this.hudRenderPlanner = new HudRenderPlanner(new ProjectionService(), new HudLayoutService());
        this.debugStateTracker = new DebugStateTracker();
        this.attributionReportWriter = new AttributionReportWriter(bootstrap.configDirectory());
        registerHooks();
    }

    public static SubtitlesVisualizerClient bootstrap(PlatformBootstrap bootstrap) {
        return new SubtitlesVisualizerClient(bootstrap);
    }

    public ConfigSnapshot configSnapshot() {
        return configSnapshot;
    }

    public long inspectedSoundCount() {
        return soundIntakePipeline.inspectedCount();
    }

    public DebugSnapshot debugSnapshot(long nowMs) {
        return debugStateTracker.snapshot(
                soundIntakePipeline.inspectedCount(),
                soundIntakePipeline.filteredCount(),
                soundIntakePipeline.acceptedCount(),
                soundIntakePipeline.stoppedCount(),
                markerManager.snapshotActive(nowMs));
    }

    public boolean debugOverlayEnabled() {
        return debugEnabled();
    }

    public boolean debugLoggingEnabled() {
        return debugEnabled();
    }

    /**
     * Returns null once the expiry time has passed; the message is read once into a local so the
     * null check and the return use the same value.
     */
    public String statusOverlayMessage(long nowMs) {
        String message = statusOverlayMessage;
        if (message != null && nowMs <= statusOverlayExpiresAtMs) {
            return message;
        }
        return null;
    }

    public void onSoundObserved(SoundObservation observation) {
        enqueueObservation(observation);
    }

    /**
     * The queue is drained before the enabled check, so observations are still ingested with the
     * disabled mode state rather than piling up while the overlay is off.
     */
    public List<MarkerPresentation> buildFrame(CameraState cameraState, long frameTimeMs) {
        drainObservationQueue(frameTimeMs);
        if (!runtimeModeState().enabled()) {
            return List.of();
        }
        List<MarkerState> markers = markerManager.snapshotActive(frameTimeMs);
        if (markers.isEmpty()) {
            return List.of();
        }
        List<MarkerState> refreshedMarkers = refreshDueOcclusion(markers, cameraState, frameTimeMs);
        return hudRenderPlanner.buildPlan(refreshedMarkers, cameraState, configSnapshot, frameTimeMs);
    }

    public void toggleEnabled() {
        runtimeEnabled = !runtimeEnabled;
        showStatusOverlay(runtimeEnabled ? "SV enabled" : "SV disabled");
    }

    /**
     * Returns without a status message when nothing would change. Enabling clears text-only, so
     * the two temporary modes stay mutually exclusive.
     */
    public void setTemporaryEdgeOnly(boolean enabled) {
        if (temporaryEdgeOnly == enabled && (!enabled || !temporaryTextOnly)) {
            return;
        }
        temporaryEdgeOnly = enabled;
        if (enabled) {
            temporaryTextOnly = false;
        }
        showStatusOverlay(enabled ? "SV edge-only mode: on" : "SV edge-only mode: off");
    }

    /**
     * Mirror of setTemporaryEdgeOnly: enabling text-only clears edge-only.
     */
    public void setTemporaryTextOnly(boolean enabled) {
        if (temporaryTextOnly == enabled && (!enabled || !temporaryEdgeOnly)) {
            return;
        }
        temporaryTextOnly = enabled;
        if (enabled) {
            temporaryEdgeOnly = false;
        }
        showStatusOverlay(enabled ? "SV text-only mode: on" : "SV text-only mode: off");
    }

    public void toggleDebugOverlay() {
        debugOverlay = !debugOverlay;
        showStatusOverlay(debugOverlay ? "SV debug overlay: on" : "SV debug overlay: off");
    }

    public void reloadConfig() {
        // Flushes pending report records before the snapshot changes, so records gathered under
        // the old config are written out first.
        attributionReportWriter.flushNow();
        configSnapshot = configRepository.loadOrCreate();
        attributionService.reloadMappings();
        if (debugEnabled()) {
            if (configSnapshot.writeAttributionReport()) {
                SubtitlesVisualizer.LOGGER.info("Updated attribution report at {}",
                        attributionReportWriter.reportPath());
            }
            SubtitlesVisualizer.LOGGER.info("Reloaded Subtitles Visualizer client data from {}",
                    configRepository.configPath());
        }
    }

    /**
     * Reloads after saving so the live snapshot and the attribution mappings match what was
     * written.
     */
    public void saveConfig(ConfigSnapshot snapshot) throws IOException {
        configRepository.save(snapshot);
        reloadConfig();
    }

    private void registerHooks() {
        // The listener, the frame source, the keybind actions and the reload listener all call
        // back into this instance.
        bootstrap.soundHooks().registerSoundListener(this::onSoundObserved);
        bootstrap.hudHooks().registerHudFrameSource(this::buildFrame);
        bootstrap.keybindHooks().registerKeyActions(new KeybindActions() {
            @Override
            public void toggleEnabled() {
                SubtitlesVisualizerClient.this.toggleEnabled();
            }

            @Override
            public void setTemporaryEdgeOnly(boolean enabled) {
                SubtitlesVisualizerClient.this.setTemporaryEdgeOnly(enabled);
            }

            @Override
            public void setTemporaryTextOnly(boolean enabled) {
                SubtitlesVisualizerClient.this.setTemporaryTextOnly(enabled);
            }

            @Override
            public void toggleDebugOverlay() {
                SubtitlesVisualizerClient.this.toggleDebugOverlay();
            }
        });
        bootstrap.resourceHooks().registerReloadListener(this::reloadConfig);
    }

    private void enqueueObservation(SoundObservation observation) {
        synchronized (pendingObservations) {
            // When full, only stop events get in, displacing a queued play event if possible
            if (pendingObservations.size() >= MAX_PENDING_OBSERVATIONS) {
                if (!observation.isStopEvent()) {
                    return;
                }
                evictOldestPlayableObservation();
                // If every queued entry is a stop event, the eviction above removes nothing, so
                // the tail entry is dropped to make room.
                if (pendingObservations.size() >= MAX_PENDING_OBSERVATIONS) {
                    pendingObservations.pollLast();
                }
            }
            // Stop events jump the queue so markers end promptly
            if (observation.isStopEvent()) {
                pendingObservations.addFirst(observation);
            } else {
                pendingObservations.addLast(observation);
            }
        }
    }

    private void evictOldestPlayableObservation() {
        // Scans from the head past any stop events and removes the first play event it finds,
        // which is the oldest one queued.
        Iterator<SoundObservation> iterator = pendingObservations.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isStopEvent()) {
                iterator.remove();
                return;
            }
        }
    }

    private void drainObservationQueue(long frameTimeMs) {
        int budget;
        synchronized (pendingObservations) {
            int queued = pendingObservations.size();
            if (queued <= 0) {
                return;
            }
            // Budget grows with the backlog: 40 queued gives 4 + 10 = 14, and 100 queued gives 4 +
            // 25 = 29, capped to 20.
            budget = Math.min(MAX_OBSERVATIONS_PER_FRAME, MIN_OBSERVATIONS_PER_FRAME + queued / 4);
        }

        List<SoundObservation> drained = new ArrayList<>(budget);
        // Takes the lock again because the queue may have shrunk since sizing; the isEmpty check
        // keeps pollFirst from returning null.
        synchronized (pendingObservations) {
            while (drained.size() < budget && !pendingObservations.isEmpty()) {
                drained.add(pendingObservations.pollFirst());
            }
        }

        long drainStartedNanos = System.nanoTime();
        int processed = 0;
        for (SoundObservation observation : drained) {
            processObservedSound(observation, frameTimeMs);
            processed++;
            // At least four observations are always processed; after that, going past the time
            // budget hands the rest back to the queue for the next frame.
            if (processed >= MIN_OBSERVATIONS_PER_FRAME
                    && (System.nanoTime() - drainStartedNanos) >= MAX_SOUND_DRAIN_NANOS) {
                returnUnprocessedObservations(drained, processed);
                break;
            }
        }
    }

    // Puts the remaining observations back at the head of the queue in their original order
    private void returnUnprocessedObservations(List<SoundObservation> drained, int nextIndex) {
        if (nextIndex >= drained.size()) {
            return;
        }
        synchronized (pendingObservations) {
            // Walks backwards so that repeated addFirst calls leave the returned items in their
            // drained order, ahead of anything queued since.
            for (int i = drained.size() - 1; i >= nextIndex; i--) {
                pendingObservations.addFirst(drained.get(i));
            }
        }
    }

    private void processObservedSound(SoundObservation observation, long frameTimeMs) {
        // Each observation is ingested with the current config and a fresh mode state, so toggles
        // take effect mid-batch.
        IntakeResult result = soundIntakePipeline.ingest(observation, configSnapshot, runtimeModeState());
        // Counters for the debug tracker, report entries and filter log lines are produced only
        // while debug is on.
        if (debugEnabled()) {
            debugStateTracker.record(result);
            if (configSnapshot.writeAttributionReport()) {
                attributionReportWriter.record(observation, result);
            }
            if (!result.accepted()) {
                SubtitlesVisualizer.LOGGER.info("Filtered sound {} because {}",
                        observation.soundId(),
                        result.reason());
            }
        }
    }

    private List<MarkerState> refreshDueOcclusion(List<MarkerState> markers, CameraState cameraState, long frameTimeMs) {
        if (!configSnapshot.enableOcclusionChecks() || markers.isEmpty()) {
            return markers;
        }

        // A backlog of unprocessed sounds, or 18 or more markers, lowers the budget from 8
        // refreshes to 3.
        int pendingCount = pendingObservationCount();
        int refreshBudget;
        if (pendingCount > 0) {
            refreshBudget = HIGH_LOAD_OCCLUSION_REFRESHES_PER_FRAME;
        } else if (markers.size() >= HIGH_LOAD_MARKER_THRESHOLD) {
            refreshBudget = HIGH_LOAD_OCCLUSION_REFRESHES_PER_FRAME;
        } else {
            refreshBudget = MAX_OCCLUSION_REFRESHES_PER_FRAME;
        }
        if (refreshBudget <= 0) {
            return markers;
        }

        List<MarkerState> dueMarkers = new ArrayList<>();
        for (MarkerState marker : markers) {
            if (occlusionRefreshDue(marker, frameTimeMs)) {
                dueMarkers.add(marker);
            }
        }
        if (dueMarkers.isEmpty()) {
            return markers;
        }

        // The oldest samples are refreshed first, so markers left out by the budget move to the
        // front on later frames.
        dueMarkers.sort(Comparator.comparingLong(marker -> marker.occlusionResult().sampledAtMs()));
        Map<String, MarkerState> refreshedById = new HashMap<>();
        int processed = 0;
        for (MarkerState marker : dueMarkers) {
            if (processed >= refreshBudget) {
                break;
            }
            MarkerState refreshed = refreshOcclusion(marker, cameraState, frameTimeMs);
            refreshedById.put(refreshed.markerId(), refreshed);
            processed++;
        }

        if (refreshedById.isEmpty()) {
            return markers;
        }

        // Rebuilds the list in the original marker order, swapping in refreshed entries by id.
        List<MarkerState> refreshedMarkers = new ArrayList<>(markers.size());
        for (MarkerState marker : markers) {
            refreshedMarkers.add(refreshedById.getOrDefault(marker.markerId(), marker));
        }
        return refreshedMarkers;
    }

    private boolean occlusionRefreshDue(MarkerState marker, long frameTimeMs) {
        // A sample time at or before creation means the marker has not been sampled since it was
        // created.
        if (marker.occlusionResult().sampledAtMs() <= marker.createdAtMs()) {
            return (frameTimeMs - marker.createdAtMs()) >= FIRST_OCCLUSION_REFRESH_DELAY_MS;
        }
        // Recently updated markers resample every 250 ms, others every second. For example, a
        // frame at 5000 ms with a last update at 4000 ms is within 2 s, so a sample taken at 4700
        // ms is due.
        long intervalMs = frameTimeMs - marker.lastUpdatedAtMs() < 2_000L ? 250L : 1_000L;
        return frameTimeMs - marker.occlusionResult().sampledAtMs() >= intervalMs;
    }

    private MarkerState refreshOcclusion(MarkerState marker, CameraState cameraState, long frameTimeMs) {
        // The due check is repeated because this method can be called on its own.
        if (!configSnapshot.enableOcclusionChecks() || !occlusionRefreshDue(marker, frameTimeMs)) {
            return marker;
        }
        OcclusionResult updated = sampleCachedOcclusion(cameraState, marker.observation().origin(), frameTimeMs);
        MarkerState refreshed = markerManager.updateOcclusion(marker.markerId(), updated);
        // When the manager returns null, the marker it was given is kept as is.
        return refreshed == null ? marker : refreshed;
    }

    /**
     * Synchronized on the client instance, which guards the non-thread-safe access-ordered cache.
     */
    private synchronized OcclusionResult sampleCachedOcclusion(
            CameraState cameraState,
            Vec3d sourcePosition,
            long sampledAtMs) {
        pruneOcclusionCache(sampledAtMs);
        OcclusionCacheKey cacheKey = OcclusionCacheKey.from(cameraState, sourcePosition);
        CachedOcclusionSample cached = occlusionCache.get(cacheKey);
        // A cache hit is returned with the current time as its sample time, so refresh intervals
        // count from this frame.
        if (cached != null && sampledAtMs - cached.sampledAtMs() <= IMMEDIATE_OCCLUSION_CACHE_TTL_MS) {
            return new OcclusionResult(cached.occluded(), cached.alphaMultiplier(), sampledAtMs);
        }

        OcclusionResult sampled = bootstrap.raycastHooks().sampleOcclusion(cameraState, sourcePosition, sampledAtMs);
        occlusionCache.put(cacheKey, new CachedOcclusionSample(sampled.occluded(), sampled.alphaMultiplier(), sampledAtMs));
        return sampled;
    }

    private void pruneOcclusionCache(long nowMs) {
        // Prunes entries older than the TTL before the lookup, so stale entries do not take up the
        // 48 LRU slots.
        occlusionCache.entrySet().removeIf(entry -> nowMs - entry.getValue().sampledAtMs() > IMMEDIATE_OCCLUSION_CACHE_TTL_MS);
    }

    private int pendingObservationCount() {
        synchronized (pendingObservations) {
            return pendingObservations.size();
        }
    }

    private RuntimeModeState runtimeModeState() {
        // The overlay runs only when both the config flag and the keybind toggle are on.
        return new RuntimeModeState(
                configSnapshot.enabled() && runtimeEnabled,
                temporaryEdgeOnly,
                temporaryTextOnly,
                debugOverlay);
    }

    private boolean debugEnabled() {
        return configSnapshot.debugEnabled() || debugOverlay;
    }

    private void showStatusOverlay(String message) {
        statusOverlayMessage = message;
        // The message stays visible for 1.8 seconds on the wall clock; statusOverlayMessage
        // compares this against the time it is passed.
        statusOverlayExpiresAtMs = System.currentTimeMillis() + 1_800L;
    }

    // Positions are snapped to a quarter-block grid so nearby samples share a cache entry
    private record OcclusionCacheKey(
            long cameraX,
            long cameraY,
            long cameraZ,
            long sourceX,
            long sourceY,
            long sourceZ) {
        /**
         * Four steps per block: 10.2 maps to 41 (40.8 rounded) and 10.3 maps to 41 (41.2 rounded),
         * so they share a key.
         */
        private static final double QUANTIZATION = 4.0D;

        /**
         * Both the camera and the source position go into the key, so moving either past a grid
         * step forces a new sample.
         */
        private static OcclusionCacheKey from(CameraState cameraState, Vec3d sourcePosition) {
            return new OcclusionCacheKey(
                    quantize(cameraState.position().x()),
                    quantize(cameraState.position().y()),
                    quantize(cameraState.position().z()),
                    quantize(sourcePosition.x()),
                    quantize(sourcePosition.y()),
                    quantize(sourcePosition.z()));
        }

        private static long quantize(double value) {
            return Math.round(value * QUANTIZATION);
        }
    }

    /**
     * Holds only what a cache hit needs to build a new result with an updated timestamp.
     */
    private record CachedOcclusionSample(
            boolean occluded,
            double alphaMultiplier,
            long sampledAtMs) {
    }
}
