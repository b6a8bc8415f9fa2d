/*
 * Turns marker states into one frame's list of HUD presentations. Each marker is projected to the
 * screen and given an alpha from its fade timing and occlusion, plus a distance-based scale. It is
 * then moved out of reserved regions, thinned where too many overlap, given room by shareSpace,
 * and finally smoothed toward the position it had in the previous call. State persists between
 * buildPlan calls, namely the last smoothed pose per marker id and the previous call's nanoTime,
 * so smoothing depends on the time since the prior call and on which markers it returned.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.PlacementKind;
import art.arcane.pepsied.model.ProjectionResult;
import art.arcane.pepsied.model.RenderMode;
import art.arcane.pepsied.model.ScreenRect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HudRenderPlanner {
    /**
     * Exponential smoothing rates. At a 1/60 s frame the position blend is 1 - e^(-0.4) ≈ 0.33, so
     * a marker closes about a third of the gap each frame, and the direction blend is about 0.26.
     */
    private static final double POSITION_SMOOTHING_PER_SECOND = 24.0;
    private static final double DIRECTION_SMOOTHING_PER_SECOND = 18.0;
    /**
     * A move of at least this many pixels jumps straight to the target instead of gliding.
     */
    private static final double SNAP_DISTANCE_PIXELS = 260.0;

    private final ProjectionService projectionService;
    private final HudLayoutService hudLayoutService;
    /**
     * Holds the last drawn pose per marker id; ids absent from the latest plan are dropped every
     * frame.
     */
    private final Map<String, SmoothedMarker> smoothedMarkers = new LinkedHashMap<>();
    /**
     * -1 means no frame has been seen yet, so the first frame gets a delta of 0, a blend of 1, and
     * is drawn exactly at its targets.
     */
    private long lastFrameNanos = -1L;

    public HudRenderPlanner(ProjectionService projectionService, HudLayoutService hudLayoutService) {
        this.projectionService = projectionService;
        this.hudLayoutService = hudLayoutService;
    }

    /**
     * nowMs drives only the fade ramps; smoothing measures its own frame time with
     * System.nanoTime.
     */
    public List<MarkerPresentation> buildPlan(List<MarkerState> markers, CameraState cameraState, ConfigSnapshot config, long nowMs) {
        List<MarkerState> sorted = new ArrayList<>(markers);
        // Newest-updated markers come first, which matters because clustering accepts candidates
        // in this order and shareSpace places them in order.
        sorted.sort(Comparator.comparingLong(MarkerState::lastUpdatedAtMs).reversed());
        ScreenRect safeBounds = hudLayoutService.safeBounds(cameraState, config);
        List<ScreenRect> reservedRegions = hudLayoutService.reservedRegions(cameraState, config);

        List<PlannedMarker> planned = new ArrayList<>();
        for (MarkerState marker : sorted) {
            RenderMode renderMode = marker.presentationDecision().renderMode();
            ProjectionResult projection = projectionService.project(
                    marker.observation().origin(),
                    cameraState,
                    config,
                    renderMode
            );
            // With occlusion checks on, the occlusion multiplier is floored so occluded markers
            // stay faintly visible; for example, a floor of 0.3 and a multiplier of 0.1 give 0.3.
            double occlusionAlpha = config.enableOcclusionChecks()
                    ? Math.max(config.occludedAlphaFloor(), marker.occlusionResult().alphaMultiplier())
                    : 1.0D;
            double alpha = computeAlpha(marker, config, nowMs) * occlusionAlpha;
            double scale = computeScale(projection.distance(), config);

            // The distance is rounded to whole meters, so 12.6 becomes "13m"; when the text is
            // disabled the field is null.
            String distanceText = config.showDistanceText() ? Math.round(projection.distance()) + "m" : null;
            // The arrow needs config or a forced flag, and then an edge clamp, a behind-camera
            // projection or the forced flag, so a forced arrow always shows.
            MarkerPresentation basePresentation = new MarkerPresentation(
                    marker.markerId(),
                    marker.attribution().displayText(),
                    marker.presentationDecision().showIcon() ? marker.attribution().iconKey() : null,
                    projection.screenX(),
                    projection.screenY(),
                    scale,
                    alpha,
                    projection.placementKind(),
                    projection.edgeClamped(),
                    (config.showDirectionalArrow() || marker.presentationDecision().forceDirectionalArrow())
                            && (projection.edgeClamped() || projection.behindCamera() || marker.presentationDecision().forceDirectionalArrow()),
                    projection.directionRadians(),
                    distanceText,
                    marker.attribution().confidence()
            );
            // Reserved-region avoidance runs before clustering, so overlap tests use the moved
            // positions.
            planned.add(new PlannedMarker(marker, hudLayoutService.avoidReservedRegions(basePresentation, safeBounds, reservedRegions)));
        }

        return smoothPresentations(applyClustering(planned, config, config.maxClusterDepth(), safeBounds, reservedRegions));
    }

    /**
     * Multiplies a fade-in ramp over the marker's age by a fade-out ramp over its remaining life.
     * With a 200 ms fade-in at age 100 ms (0.5) and a 500 ms fade-out with 250 ms left (0.5), the
     * result is 0.25. A fade duration of zero or less disables that ramp, and an expired marker
     * gets 0.
     */
    private double computeAlpha(MarkerState marker, ConfigSnapshot config, long nowMs) {
        double alpha = 1.0D;
        // Clamping at 0 keeps a creation time later than now from producing a negative alpha.
        long ageMs = Math.max(0L, nowMs - marker.createdAtMs());
        long timeUntilExpiryMs = Math.max(0L, marker.expiresAtMs() - nowMs);
        if (config.fadeInMs() > 0L) {
            alpha *= Math.min(1.0D, (double) ageMs / config.fadeInMs());
        }
        if (config.fadeOutMs() > 0L) {
            alpha *= Math.min(1.0D, (double) timeUntilExpiryMs / config.fadeOutMs());
        }
        return Math.max(0.0D, Math.min(1.0D, alpha));
    }

    private double computeScale(double distance, ConfigSnapshot config) {
        // The scale is 1 up to 8 m and falls with the inverse square root beyond that; at 32 m it
        // is 1/sqrt(4) = 0.5, before the config clamp and the player multiplier.
        double baseScale = 1.0D / Math.sqrt(Math.max(1.0D, distance / 8.0D));
        double clamped = Math.max(config.minDistanceScale(), Math.min(config.maxDistanceScale(), baseScale));
        return clamped * config.playerScaleMultiplier();
    }

    /**
     * The first pass accepts a candidate when fewer than maxClusterDepth accepted markers overlap
     * it; otherwise the candidate replaces the weakest overlapping one (lowest confidence, then
     * oldest update) only if it outranks it. The second pass drops markers that still overlap
     * maxClusterDepth or more others and lays out the rest. With a depth of 0 or less nothing is
     * ever accepted, so the plan is empty.
     */
    private List<MarkerPresentation> applyClustering(List<PlannedMarker> planned, ConfigSnapshot config, int maxClusterDepth, ScreenRect safeBounds, List<ScreenRect> reservedRegions) {
        List<PlannedMarker> accepted = new ArrayList<>();
        for (PlannedMarker candidate : planned) {
            List<PlannedMarker> overlapping = overlappingMarkers(accepted, candidate.presentation());
            if (overlapping.size() < maxClusterDepth) {
                accepted.add(candidate);
                continue;
            }

            PlannedMarker weakest = overlapping.stream()
                    .min(Comparator.comparingDouble((PlannedMarker marker) -> marker.presentation().confidence())
                            .thenComparingLong(marker -> marker.state().lastUpdatedAtMs()))
                    .orElse(null);
            // The ranking compares confidence first, then recency; an exact tie does not displace
            // the existing marker.
            if (weakest != null && comparePriority(candidate, weakest) > 0) {
                accepted.remove(weakest);
                accepted.add(candidate);
            }
        }

        accepted.sort(Comparator.comparingLong((PlannedMarker marker) -> marker.state().lastUpdatedAtMs()).reversed());
        List<MarkerPresentation> laidOut = new ArrayList<>();
        for (PlannedMarker candidate : accepted) {
            // The count runs over the whole accepted list, not just markers already placed, so a
            // mutual overlap counts against both markers.
            int clusterIndex = overlappingCount(accepted, candidate);
            if (clusterIndex >= maxClusterDepth) {
                continue;
            }
            laidOut.add(hudLayoutService.shareSpace(
                    candidate.presentation(),
                    laidOut,
                    config,
                    safeBounds,
                    reservedRegions
            ));
        }
        return List.copyOf(laidOut);
    }

    private List<PlannedMarker> overlappingMarkers(List<PlannedMarker> accepted, MarkerPresentation candidate) {
        List<PlannedMarker> overlapping = new ArrayList<>();
        for (PlannedMarker existing : accepted) {
            if (markersOverlap(existing.presentation(), candidate)) {
                overlapping.add(existing);
            }
        }
        return overlapping;
    }

    private int overlappingCount(List<PlannedMarker> accepted, PlannedMarker candidate) {
        int count = 0;
        for (PlannedMarker existing : accepted) {
            if (existing == candidate) {
                continue;
            }
            if (!markersOverlap(existing.presentation(), candidate.presentation())) {
                continue;
            }
            count += 1;
        }
        return count;
    }

    private boolean markersOverlap(MarkerPresentation left, MarkerPresentation right) {
        // Each side is padded by 6 px, so markers with bounds about 12 px apart or closer count as
        // overlapping.
        ScreenRect leftBounds = paddedBounds(hudLayoutService.boundsFor(left), 6.0D);
        ScreenRect rightBounds = paddedBounds(hudLayoutService.boundsFor(right), 6.0D);
        return leftBounds.intersects(rightBounds);
    }

    private ScreenRect paddedBounds(ScreenRect bounds, double padding) {
        return new ScreenRect(
                bounds.left() - padding,
                bounds.top() - padding,
                bounds.right() + padding,
                bounds.bottom() + padding
        );
    }

    private int comparePriority(PlannedMarker left, PlannedMarker right) {
        int confidenceComparison = Double.compare(left.presentation().confidence(), right.presentation().confidence());
        if (confidenceComparison != 0) {
            return confidenceComparison;
        }
        return Long.compare(left.state().lastUpdatedAtMs(), right.state().lastUpdatedAtMs());
    }

    private List<MarkerPresentation> smoothPresentations(List<MarkerPresentation> targetPresentations) {
        long nowNanos = System.nanoTime();
        // The frame clock advances even on empty frames, so the next non-empty frame measures from
        // this call.
        double deltaSeconds = frameDeltaSeconds(nowNanos);
        if (targetPresentations.isEmpty()) {
            // An empty plan wipes all history, so markers that reappear start unsmoothed at their
            // targets.
            smoothedMarkers.clear();
            return targetPresentations;
        }

        double positionBlend = blendFactor(deltaSeconds, POSITION_SMOOTHING_PER_SECOND);
        double directionBlend = blendFactor(deltaSeconds, DIRECTION_SMOOTHING_PER_SECOND);

        Set<String> activeMarkerIds = new HashSet<>();
        List<MarkerPresentation> smoothed = new ArrayList<>(targetPresentations.size());
        for (MarkerPresentation target : targetPresentations) {
            activeMarkerIds.add(target.markerId());
            SmoothedMarker previous = smoothedMarkers.get(target.markerId());
            // An id with no history is drawn at its target immediately.
            MarkerPresentation adjusted = previous == null
                    ? target
                    : smoothTowardsTarget(previous, target, positionBlend, directionBlend);
            // The stored pose is the smoothed output, not the target, so the next frame continues
            // from what was actually drawn.
            smoothedMarkers.put(
                    target.markerId(),
                    new SmoothedMarker(
                            adjusted.screenX(),
                            adjusted.screenY(),
                            adjusted.directionRadians(),
                            adjusted.placementKind(),
                            adjusted.edgeClamped()
                    )
            );
            smoothed.add(adjusted);
        }
        smoothedMarkers.keySet().retainAll(activeMarkerIds);
        return List.copyOf(smoothed);
    }

    private MarkerPresentation smoothTowardsTarget(
            SmoothedMarker previous,
            MarkerPresentation target,
            double positionBlend,
            double directionBlend
    ) {
        // Switching between edge-clamped and free, or changing placement kind while clamped, snaps
        // to the target rather than gliding across the screen.
        if (previous.edgeClamped() != target.edgeClamped()) {
            return target;
        }
        if (previous.placementKind() != target.placementKind() && (previous.edgeClamped() || target.edgeClamped())) {
            return target;
        }

        double deltaX = target.screenX() - previous.screenX();
        double deltaY = target.screenY() - previous.screenY();
        double distance = Math.hypot(deltaX, deltaY);
        // For example, a target 300 px away snaps, while one 100 px away with a blend of 0.33
        // moves about 33 px this frame.
        if (distance >= SNAP_DISTANCE_PIXELS) {
            return target;
        }

        double smoothedX = lerp(previous.screenX(), target.screenX(), positionBlend);
        double smoothedY = lerp(previous.screenY(), target.screenY(), positionBlend);
        double smoothedDirection = lerpAngle(previous.directionRadians(), target.directionRadians(), directionBlend);
        // Only position and direction are smoothed; scale, alpha and all other fields come
        // straight from the target.
        return new MarkerPresentation(
                target.markerId(),
                target.label(),
                target.iconKey(),
                smoothedX,
                smoothedY,
                target.scale(),
                target.alpha(),
                target.placementKind(),
                target.edgeClamped(),
                target.showDirectionalArrow(),
                smoothedDirection,
                target.distanceText(),
                target.confidence()
        );
    }

    /**
     * The delta is capped at 0.1 s, so after a stall the position blend is at most 1 - e^(-2.4) ≈
     * 0.91 rather than a full snap; a negative gap counts as 0.
     */
    private double frameDeltaSeconds(long nowNanos) {
        if (lastFrameNanos < 0L) {
            lastFrameNanos = nowNanos;
            return 0.0D;
        }
        long deltaNanos = Math.max(0L, nowNanos - lastFrameNanos);
        lastFrameNanos = nowNanos;
        return Math.min(0.1D, deltaNanos / 1_000_000_000.0D);
    }

    private double blendFactor(double deltaSeconds, double smoothingPerSecond) {
        // A zero delta, as on the first frame or two calls in the same nanosecond, gives a blend
        // of 1, meaning a snap to target.
        if (deltaSeconds <= 0.0D) {
            return 1.0D;
        }
        // Exponential decay keeps the blend independent of frame rate: two 1/120 s frames give the
        // same total blend as one 1/60 s frame.
        return 1.0D - Math.exp(-smoothingPerSecond * deltaSeconds);
    }

    private double lerp(double start, double end, double blend) {
        return start + ((end - start) * clamp(blend, 0.0D, 1.0D));
    }

    private double lerpAngle(double start, double end, double blend) {
        // Normalizing the difference makes the turn go the short way; from 3.0 to -3.0 rad the
        // delta is about +0.28 rad, not -6.0.
        double delta = normalizeAngle(end - start);
        return normalizeAngle(start + delta * clamp(blend, 0.0D, 1.0D));
    }

    /**
     * Maps the angle into (-π, π]. Java's % keeps the dividend's sign, giving a value in (-2π,
     * 2π), so a single correction suffices.
     */
    private double normalizeAngle(double angle) {
        double fullTurn = Math.PI * 2.0D;
        double normalized = angle % fullTurn;
        if (normalized <= -Math.PI) {
            normalized += fullTurn;
        } else if (normalized > Math.PI) {
            normalized -= fullTurn;
        }
        return normalized;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pairs the source state, needed for recency tiebreaks, with its current presentation.
     */
    private record PlannedMarker(MarkerState state, MarkerPresentation presentation) {
    }

    /**
     * Keeps only what is needed to continue smoothing and to detect the snap conditions.
     */
    private record SmoothedMarker(
            double screenX,
            double screenY,
            double directionRadians,
            PlacementKind placementKind,
            boolean edgeClamped
    ) {
    }
}
