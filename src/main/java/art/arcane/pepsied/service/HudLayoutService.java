/*
 * Places marker presentations on a screen-space HUD so they stay inside configured margins, stay
 * off rectangles claimed by other HUD elements, and avoid markers already placed. safeBounds and
 * reservedRegions build the usable rectangle and the blocked rectangles from the camera viewport
 * and config. Callers pass those results into avoidReservedRegions, applyClusterOffset or
 * shareSpace. Each of these returns a new MarkerPresentation in which only screenX and screenY
 * differ from the input. Marker size comes from estimateWidth and estimateHeight, which
 * approximate it from text lengths, icon presence and scale, and every overlap test uses those
 * estimated rectangles. The service keeps no state between calls.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.model.PlacementKind;
import art.arcane.pepsied.model.ScreenRect;
import art.arcane.pepsied.platform.ReflectiveClientHudState;

import java.util.ArrayList;
import java.util.List;

public final class HudLayoutService {
    /**
     * Left and top margins are used as absolute coordinates, while right and bottom margins are
     * subtracted from the viewport size. For example, an 854x480 viewport with 4-pixel margins
     * gives (4, 4, 850, 476).
     */
    public ScreenRect safeBounds(CameraState cameraState, ConfigSnapshot config) {
        return new ScreenRect(
                config.safeMarginLeft(),
                config.safeMarginTop(),
                cameraState.viewportWidth() - config.safeMarginRight(),
                cameraState.viewportHeight() - config.safeMarginBottom()
        );
    }

    /**
     * Each region is measured from the safe bounds. Chat, scoreboard and subtitle regions also
     * depend on the live HUD state reported by ReflectiveClientHudState, so the result can differ
     * between calls with the same config. The list order matters because firstIntersection
     * resolves collisions against the earliest matching region.
     */
    public List<ScreenRect> reservedRegions(CameraState cameraState, ConfigSnapshot config) {
        ScreenRect safeBounds = safeBounds(cameraState, config);
        List<ScreenRect> reservedRegions = new ArrayList<>();
        // The top edge is held at or below the safe top, so a reserved height taller than the safe
        // area cannot extend above it.
        if (config.reserveChatArea() && config.chatReservedHeight() > 0 && ReflectiveClientHudState.isChatOpen()) {
            // The width is 48% of the safe width, capped at 340. With a safe width of 846, 406.08
            // is capped to 340.
            double width = Math.min(safeBounds.width() * 0.48D, 340D);
            reservedRegions.add(new ScreenRect(
                    safeBounds.left(),
                    Math.max(safeBounds.top(), safeBounds.bottom() - config.chatReservedHeight()),
                    safeBounds.left() + width,
                    safeBounds.bottom()
            ));
        }
        if (config.reserveHotbarArea() && config.hotbarReservedHeight() > 0) {
            // The region is centred horizontally on the safe area and is 42% of the safe width,
            // capped at 250. With a safe width of 846, 355.32 becomes 250, so the region spans
            // centre ±125.
            double width = Math.min(safeBounds.width() * 0.42D, 250D);
            double centerX = (safeBounds.left() + safeBounds.right()) / 2D;
            reservedRegions.add(new ScreenRect(
                    centerX - (width / 2D),
                    Math.max(safeBounds.top(), safeBounds.bottom() - config.hotbarReservedHeight()),
                    centerX + (width / 2D),
                    safeBounds.bottom()
            ));
        }
        if (config.reserveScoreboardArea()
                && config.scoreboardReservedWidth() > 0
                && config.scoreboardReservedHeight() > 0
                && ReflectiveClientHudState.isScoreboardVisible()) {
            // The region is anchored to the top-right of the safe area. The max and min calls keep
            // it from extending past the left or bottom of the safe bounds when configured sizes
            // are large.
            reservedRegions.add(new ScreenRect(
                    Math.max(safeBounds.left(), safeBounds.right() - config.scoreboardReservedWidth()),
                    safeBounds.top(),
                    safeBounds.right(),
                    Math.min(safeBounds.bottom(), safeBounds.top() + config.scoreboardReservedHeight())
            ));
        }
        if (config.reserveMinimapCorners() && config.cornerReservedSize() > 0) {
            double size = config.cornerReservedSize();
            // Each detected corner adds a square of cornerReservedSize inside that corner of the
            // safe bounds. Unlike the other regions, these squares are not clipped to the safe
            // area.
            for (ReflectiveClientHudState.Corner corner : ReflectiveClientHudState.detectedMinimapCorners()) {
                if (corner == ReflectiveClientHudState.Corner.TOP_LEFT) {
                    reservedRegions.add(new ScreenRect(safeBounds.left(), safeBounds.top(), safeBounds.left() + size, safeBounds.top() + size));
                } else if (corner == ReflectiveClientHudState.Corner.TOP_RIGHT) {
                    reservedRegions.add(new ScreenRect(safeBounds.right() - size, safeBounds.top(), safeBounds.right(), safeBounds.top() + size));
                } else if (corner == ReflectiveClientHudState.Corner.BOTTOM_LEFT) {
                    reservedRegions.add(new ScreenRect(safeBounds.left(), safeBounds.bottom() - size, safeBounds.left() + size, safeBounds.bottom()));
                } else if (corner == ReflectiveClientHudState.Corner.BOTTOM_RIGHT) {
                    reservedRegions.add(new ScreenRect(safeBounds.right() - size, safeBounds.bottom() - size, safeBounds.right(), safeBounds.bottom()));
                }
            }
        }
        if (config.reserveVanillaSubtitlesArea()
                && config.subtitlesReservedWidth() > 0
                && config.subtitlesReservedHeight() > 0
                && ReflectiveClientHudState.isVanillaSubtitlesEnabled()) {
            // The region is anchored to the bottom-right of the safe area and clipped on its left
            // and top sides like the scoreboard region.
            reservedRegions.add(new ScreenRect(
                    Math.max(safeBounds.left(), safeBounds.right() - config.subtitlesReservedWidth()),
                    Math.max(safeBounds.top(), safeBounds.bottom() - config.subtitlesReservedHeight()),
                    safeBounds.right(),
                    safeBounds.bottom()
            ));
        }
        // Callers receive an unmodifiable copy, so the list cannot be altered after it is built.
        return List.copyOf(reservedRegions);
    }

    /**
     * Clamps the candidate into the safe bounds first. It then repeatedly pushes the candidate out
     * of the first reserved region its estimated bounds touch, re-clamping after each push.
     * Resolving one region can push the marker into another, which is why this loops.
     */
    public MarkerPresentation avoidReservedRegions(
            MarkerPresentation candidate,
            ScreenRect safeBounds,
            List<ScreenRect> reservedRegions
    ) {
        MarkerPresentation adjusted = clampWithinBounds(candidate, safeBounds);
        // The loop allows at most six pushes. If the candidate still intersects after the sixth
        // push, the last adjusted position is returned anyway.
        for (int attempts = 0; attempts < 6; attempts++) {
            ScreenRect candidateBounds = boundsFor(adjusted);
            ScreenRect intersectingRegion = firstIntersection(candidateBounds, reservedRegions);
            if (intersectingRegion == null) {
                return adjusted;
            }
            MarkerPresentation shifted = shiftAwayFromRegion(adjusted, candidateBounds, intersectingRegion, safeBounds);
            // The push was fully undone by clamping, for example because the marker is pinned
            // against the safe edge. Further attempts would repeat the same move, so the loop
            // stops here.
            if (shifted.screenX() == adjusted.screenX() && shifted.screenY() == adjusted.screenY()) {
                return adjusted;
            }
            adjusted = clampWithinBounds(shifted, safeBounds);
        }
        return adjusted;
    }

    /**
     * Cluster index 0 (or a negative index) leaves the position unchanged. Higher indexes fan
     * stacked markers out by a fixed step before reserved-region avoidance runs.
     */
    public MarkerPresentation applyClusterOffset(
            MarkerPresentation candidate,
            int clusterIndex,
            ScreenRect safeBounds,
            List<ScreenRect> reservedRegions
    ) {
        if (clusterIndex <= 0) {
            return avoidReservedRegions(candidate, safeBounds, reservedRegions);
        }
        // The offset is 12 pixels per index, so index 3 moves the marker 36 pixels.
        double offset = clusterIndex * 12D;
        double targetX = candidate.screenX();
        double targetY = candidate.screenY();
        PlacementKind placement = candidate.placementKind();
        // Edge markers slide along their edge: left and right edge markers move down, top and
        // bottom edge markers move right. Corner markers move diagonally toward the screen centre.
        if (placement == PlacementKind.LEFT_EDGE || placement == PlacementKind.RIGHT_EDGE) {
            targetY += offset;
        } else if (placement == PlacementKind.TOP_EDGE || placement == PlacementKind.BOTTOM_EDGE) {
            targetX += offset;
        } else if (placement == PlacementKind.TOP_LEFT_CORNER) {
            targetX += offset;
            targetY += offset;
        } else if (placement == PlacementKind.TOP_RIGHT_CORNER) {
            targetX -= offset;
            targetY += offset;
        } else if (placement == PlacementKind.BOTTOM_LEFT_CORNER) {
            targetX += offset;
            targetY -= offset;
        } else if (placement == PlacementKind.BOTTOM_RIGHT_CORNER) {
            targetX -= offset;
            targetY -= offset;
        } else {
            targetX += offset;
            targetY += offset;
        }
        MarkerPresentation offsetCandidate = new MarkerPresentation(
                candidate.markerId(),
                candidate.label(),
                candidate.iconKey(),
                targetX,
                targetY,
                candidate.scale(),
                candidate.alpha(),
                candidate.placementKind(),
                candidate.edgeClamped(),
                candidate.showDirectionalArrow(),
                candidate.directionRadians(),
                candidate.distanceText(),
                candidate.confidence()
        );
        return avoidReservedRegions(offsetCandidate, safeBounds, reservedRegions);
    }

    /**
     * First avoids reserved regions. If the marker then clears the placed markers, or cluster
     * spreading is off, that result is returned. Otherwise it searches rings of offsets that grow
     * outward and returns the first position free of placed markers. If no such position is found,
     * it returns the position with the smallest total overlap area.
     */
    public MarkerPresentation shareSpace(
            MarkerPresentation candidate,
            List<MarkerPresentation> placedMarkers,
            ConfigSnapshot config,
            ScreenRect safeBounds,
            List<ScreenRect> reservedRegions
    ) {
        MarkerPresentation adjusted = avoidReservedRegions(candidate, safeBounds, reservedRegions);
        if (!config.allowClusterSpread() || !intersectsPlacedMarkers(adjusted, placedMarkers)) {
            return adjusted;
        }
        MarkerPresentation bestCandidate = adjusted;
        double bestPenalty = overlapPenalty(adjusted, placedMarkers);
        // The step is the estimated size plus a gap, scaled by clusterSpacing, with a floor of 8.
        // For a 75x28 marker and spacing 1.0, the steps are 85 horizontally and 36 vertically.
        double horizontalStep = Math.max((estimateWidth(adjusted) + 10D) * config.clusterSpacing(), 8D);
        double verticalStep = Math.max((estimateHeight(adjusted) + 8D) * config.clusterSpacing(), 8D);
        // If clusterSearchRings is zero or less, no offsets are tried and the unshifted adjusted
        // marker is returned as the best candidate.
        for (int ring = 1; ring <= config.clusterSearchRings(); ring++) {
            // Offsets are applied to the reserved-avoided base position, not to the previous
            // attempt, so rings do not accumulate.
            for (Offset offset : offsetsFor(adjusted.placementKind(), ring, horizontalStep, verticalStep)) {
                MarkerPresentation shifted = moveCandidate(adjusted, offset.deltaX(), offset.deltaY());
                shifted = avoidReservedRegions(shifted, safeBounds, reservedRegions);
                if (!intersectsPlacedMarkers(shifted, placedMarkers)) {
                    return shifted;
                }
                double penalty = overlapPenalty(shifted, placedMarkers);
                // A strict less-than comparison means that on equal penalties, the earlier offset
                // in search order is kept.
                if (penalty < bestPenalty) {
                    bestPenalty = penalty;
                    bestCandidate = shifted;
                }
            }
        }
        return bestCandidate;
    }

    /**
     * The rectangle is centred on the marker's screen position, so screenX and screenY act as the
     * marker's centre everywhere in this class.
     */
    public ScreenRect boundsFor(MarkerPresentation candidate) {
        double width = estimateWidth(candidate);
        double height = estimateHeight(candidate);
        return new ScreenRect(
                candidate.screenX() - (width / 2D),
                candidate.screenY() - (height / 2D),
                candidate.screenX() + (width / 2D),
                candidate.screenY() + (height / 2D)
        );
    }

    /**
     * Limits the centre so the whole estimated rectangle fits inside the safe bounds. If the
     * marker is larger than the bounds, clamp returns the lower limit, which pins the marker's
     * left or top edge to the safe edge.
     */
    private MarkerPresentation clampWithinBounds(MarkerPresentation candidate, ScreenRect safeBounds) {
        double halfWidth = estimateWidth(candidate) / 2D;
        double halfHeight = estimateHeight(candidate) / 2D;
        double clampedX = clamp(candidate.screenX(), safeBounds.left() + halfWidth, safeBounds.right() - halfWidth);
        double clampedY = clamp(candidate.screenY(), safeBounds.top() + halfHeight, safeBounds.bottom() - halfHeight);
        return new MarkerPresentation(
                candidate.markerId(),
                candidate.label(),
                candidate.iconKey(),
                clampedX,
                clampedY,
                candidate.scale(),
                candidate.alpha(),
                candidate.placementKind(),
                candidate.edgeClamped(),
                candidate.showDirectionalArrow(),
                candidate.directionRadians(),
                candidate.distanceText(),
                candidate.confidence()
        );
    }

    /**
     * Both rectangles are padded by 6 on every side. Markers therefore count as intersecting
     * unless roughly 12 pixels separate their estimated edges.
     */
    private boolean intersectsPlacedMarkers(MarkerPresentation candidate, List<MarkerPresentation> placedMarkers) {
        ScreenRect candidateBounds = paddedBounds(boundsFor(candidate), 6D);
        for (MarkerPresentation placedMarker : placedMarkers) {
            if (candidateBounds.intersects(paddedBounds(boundsFor(placedMarker), 6D))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The penalty is the sum of padded overlap areas against every placed marker. For example,
     * overlaps of 10x20 and 5x4 give a penalty of 220.
     */
    private double overlapPenalty(MarkerPresentation candidate, List<MarkerPresentation> placedMarkers) {
        ScreenRect candidateBounds = paddedBounds(boundsFor(candidate), 6D);
        double penalty = 0D;
        for (MarkerPresentation placedMarker : placedMarkers) {
            ScreenRect placedBounds = paddedBounds(boundsFor(placedMarker), 6D);
            if (!candidateBounds.intersects(placedBounds)) {
                continue;
            }
            double overlapWidth = Math.min(candidateBounds.right(), placedBounds.right()) - Math.max(candidateBounds.left(), placedBounds.left());
            double overlapHeight = Math.min(candidateBounds.bottom(), placedBounds.bottom()) - Math.max(candidateBounds.top(), placedBounds.top());
            penalty += Math.max(0D, overlapWidth) * Math.max(0D, overlapHeight);
        }
        return penalty;
    }

    /**
     * Returns the first reserved region that intersects, in list order, or null if none does.
     */
    private ScreenRect firstIntersection(ScreenRect candidateBounds, List<ScreenRect> reservedRegions) {
        for (ScreenRect reservedRegion : reservedRegions) {
            if (candidateBounds.intersects(reservedRegion)) {
                return reservedRegion;
            }
        }
        return null;
    }

    /**
     * Computes the distance needed to clear each side of the region, each including a 10-pixel
     * margin. Edge markers may only move along their edge, choosing the side of the region's
     * midpoint they are already on. Other placements take the smallest of the four moves.
     */
    private MarkerPresentation shiftAwayFromRegion(
            MarkerPresentation candidate,
            ScreenRect candidateBounds,
            ScreenRect region,
            ScreenRect safeBounds
    ) {
        // With candidate bounds from 100 to 175 and a region from 150 to 400, moveLeft is 25 + 10
        // = 35 and moveRight is 300 + 10 = 310.
        double moveLeft = Math.abs(candidateBounds.right() - region.left()) + 10D;
        double moveRight = Math.abs(region.right() - candidateBounds.left()) + 10D;
        double moveUp = Math.abs(candidateBounds.bottom() - region.top()) + 10D;
        double moveDown = Math.abs(region.bottom() - candidateBounds.top()) + 10D;
        double targetX = candidate.screenX();
        double targetY = candidate.screenY();
        PlacementKind placement = candidate.placementKind();
        if (placement == PlacementKind.LEFT_EDGE || placement == PlacementKind.RIGHT_EDGE) {
            targetY += candidate.screenY() < region.top() + (region.height() / 2D) ? -moveUp : moveDown;
        } else if (placement == PlacementKind.TOP_EDGE || placement == PlacementKind.BOTTOM_EDGE) {
            targetX += candidate.screenX() < region.left() + (region.width() / 2D) ? -moveLeft : moveRight;
        } else {
            // Ties are broken in the order left, right, up, down, because the comparisons below
            // are checked in that sequence.
            double minDelta = Math.min(Math.min(moveLeft, moveRight), Math.min(moveUp, moveDown));
            if (minDelta == moveLeft) {
                targetX -= moveLeft;
            } else if (minDelta == moveRight) {
                targetX += moveRight;
            } else if (minDelta == moveUp) {
                targetY -= moveUp;
            } else {
                targetY += moveDown;
            }
        }
        MarkerPresentation shifted = new MarkerPresentation(
                candidate.markerId(),
                candidate.label(),
                candidate.iconKey(),
                targetX,
                targetY,
                candidate.scale(),
                candidate.alpha(),
                candidate.placementKind(),
                candidate.edgeClamped(),
                candidate.showDirectionalArrow(),
                candidate.directionRadians(),
                candidate.distanceText(),
                candidate.confidence()
        );
        // Clamping can cancel part or all of the move. avoidReservedRegions detects the fully
        // cancelled case by comparing positions.
        return clampWithinBounds(shifted, safeBounds);
    }

    /**
     * Returns a copy shifted by the given deltas without clamping. shareSpace relies on
     * avoidReservedRegions to bring the result back inside the safe bounds.
     */
    private MarkerPresentation moveCandidate(MarkerPresentation candidate, double deltaX, double deltaY) {
        return new MarkerPresentation(
                candidate.markerId(),
                candidate.label(),
                candidate.iconKey(),
                candidate.screenX() + deltaX,
                candidate.screenY() + deltaY,
                candidate.scale(),
                candidate.alpha(),
                candidate.placementKind(),
                candidate.edgeClamped(),
                candidate.showDirectionalArrow(),
                candidate.directionRadians(),
                candidate.distanceText(),
                candidate.confidence()
        );
    }

    /**
     * Returns the candidate offsets for one ring, scaled by the ring number, in preference order.
     * Edge placements get five offsets that move along the edge or away from it toward the screen
     * interior. Corner placements get five offsets that move inward, including two longer
     * diagonals. Any other placement gets all eight compass directions.
     */
    private List<Offset> offsetsFor(PlacementKind placement, int ring, double horizontalStep, double verticalStep) {
        double x = ring * horizontalStep;
        double y = ring * verticalStep;
        if (placement == PlacementKind.TOP_EDGE) {
            return List.of(new Offset(x, 0D), new Offset(-x, 0D), new Offset(x, y), new Offset(-x, y), new Offset(0D, y));
        }
        if (placement == PlacementKind.BOTTOM_EDGE) {
            return List.of(new Offset(x, 0D), new Offset(-x, 0D), new Offset(x, -y), new Offset(-x, -y), new Offset(0D, -y));
        }
        if (placement == PlacementKind.LEFT_EDGE) {
            return List.of(new Offset(0D, y), new Offset(0D, -y), new Offset(x, y), new Offset(x, -y), new Offset(x, 0D));
        }
        if (placement == PlacementKind.RIGHT_EDGE) {
            return List.of(new Offset(0D, y), new Offset(0D, -y), new Offset(-x, y), new Offset(-x, -y), new Offset(-x, 0D));
        }
        if (placement == PlacementKind.TOP_LEFT_CORNER) {
            return List.of(new Offset(x, 0D), new Offset(0D, y), new Offset(x, y), new Offset(2D * x, y), new Offset(x, 2D * y));
        }
        if (placement == PlacementKind.TOP_RIGHT_CORNER) {
            return List.of(new Offset(-x, 0D), new Offset(0D, y), new Offset(-x, y), new Offset(-2D * x, y), new Offset(-x, 2D * y));
        }
        if (placement == PlacementKind.BOTTOM_LEFT_CORNER) {
            return List.of(new Offset(x, 0D), new Offset(0D, -y), new Offset(x, -y), new Offset(2D * x, -y), new Offset(x, -2D * y));
        }
        if (placement == PlacementKind.BOTTOM_RIGHT_CORNER) {
            return List.of(new Offset(-x, 0D), new Offset(0D, -y), new Offset(-x, -y), new Offset(-2D * x, -y), new Offset(-x, -2D * y));
        }
        return List.of(
                new Offset(x, y),
                new Offset(-x, y),
                new Offset(x, -y),
                new Offset(-x, -y),
                new Offset(x, 0D),
                new Offset(-x, 0D),
                new Offset(0D, y),
                new Offset(0D, -y)
        );
    }

    /**
     * Grows the rectangle by the padding on all four sides.
     */
    private ScreenRect paddedBounds(ScreenRect bounds, double padding) {
        return new ScreenRect(
                bounds.left() - padding,
                bounds.top() - padding,
                bounds.right() + padding,
                bounds.bottom() + padding
        );
    }

    /**
     * The width is about 6 pixels per label character, 5 per distance character, 18 for an icon,
     * plus 18, all scaled, with a floor of 42 times the scale. For example, "Home" with "12m" and
     * an icon at scale 1 gives 24 + 15 + 18 + 18 = 75.
     */
    private double estimateWidth(MarkerPresentation candidate) {
        // The label is dereferenced without a null check, so every candidate must carry a non-null
        // label.
        double labelWidth = candidate.label().length() * 6D * candidate.scale();
        double distanceWidth = candidate.distanceText() == null ? 0D : candidate.distanceText().length() * 5D * candidate.scale();
        double iconWidth = candidate.iconKey() == null ? 0D : 18D * candidate.scale();
        return Math.max(42D * candidate.scale(), labelWidth + distanceWidth + iconWidth + 18D);
    }

    /**
     * The height is 18 times the scale, plus 10 times the scale when distance text is present,
     * never below 18. At scale 1 with distance text, the height is 28.
     */
    private double estimateHeight(MarkerPresentation candidate) {
        double baseHeight = 18D * candidate.scale();
        if (candidate.distanceText() != null) {
            baseHeight += 10D * candidate.scale();
        }
        return Math.max(baseHeight, 18D);
    }

    /**
     * When the range is inverted (max below min), min is returned instead of failing. This happens
     * when the marker is larger than the bounds.
     */
    private double clamp(double value, double min, double max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A single displacement tried by shareSpace when searching for free space around a marker.
     */
    private record Offset(double deltaX, double deltaY) {
    }
}
