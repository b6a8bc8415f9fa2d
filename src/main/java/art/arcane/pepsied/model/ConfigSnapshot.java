/*
 * Immutable bundle of every user setting. Each component is tagged with a ConfigOption section
 * and, for some, a custom key, bounds or an alias. The compact constructor repairs out-of-range
 * numbers instead of rejecting them, rejects a null enum or a blank placeholder, and turns every
 * string set into trimmed, lower-cased, deduplicated, immutable form. defaults() supplies the
 * baseline that the draft's reset loads. The whitelist helpers report whether an allow set is in
 * force, and effectiveRenderMode lays temporary overrides over the configured mode.
 */
package art.arcane.pepsied.model;

import art.arcane.pepsied.config.ConfigOption;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public record ConfigSnapshot(
        @ConfigOption(section = "general")
        boolean enabled,
        @ConfigOption(section = "text_mode")
        boolean allowTextFallback,
        @ConfigOption(section = "text_mode")
        boolean allowSubtitleKeyFallback,
        @ConfigOption(section = "text_mode")
        boolean humanizeSubtitleKeyFallbacks,
        @ConfigOption(section = "text_mode")
        boolean allowPlaceholderText,
        @ConfigOption(section = "general")
        boolean ignoreLocalPlayerSounds,
        @ConfigOption(section = "filters")
        PlayerFootstepMarkerPolicy playerFootstepMarkerPolicy,
        @ConfigOption(section = "rendering")
        RenderMode defaultRenderMode,
        @ConfigOption(section = "performance", min = 1.0D, max = 512.0D)
        int maxConcurrentMarkers,
        @ConfigOption(section = "rendering", min = 100.0D, max = 60000.0D)
        long minMarkerLifetimeMs,
        @ConfigOption(section = "rendering", min = 0.0D, max = 10000.0D)
        long fadeInMs,
        @ConfigOption(section = "rendering", min = 0.0D, max = 10000.0D)
        long fadeOutMs,
        @ConfigOption(section = "performance", min = 0.0D, max = 10000.0D)
        long mergeWindowMs,
        @ConfigOption(section = "performance", min = 0.0D, max = 32.0D)
        double mergeRadius,
        @ConfigOption(section = "performance", min = 250.0D, max = 60000.0D)
        long loopingInactivityTimeoutMs,
        @ConfigOption(section = "entities", key = "max_search_radius", min = 1.0D, max = 128.0D)
        double maxEntitySearchRadius,
        @ConfigOption(section = "entities", min = 1.0D, max = 32.0D)
        int nearbyEntityCandidateLimit,
        @ConfigOption(section = "entities")
        boolean validateEntityAttribution,
        @ConfigOption(section = "icons", min = 0.0D, max = 1.0D)
        double confidenceThreshold,
        @ConfigOption(section = "rendering", min = 0.1D, max = 8.0D)
        double minDistanceScale,
        @ConfigOption(section = "rendering", min = 0.1D, max = 8.0D)
        double maxDistanceScale,
        @ConfigOption(section = "rendering", min = 0.25D, max = 4.0D)
        double playerScaleMultiplier,
        @ConfigOption(section = "occlusion")
        boolean enableOcclusionChecks,
        @ConfigOption(section = "occlusion", key = "minimum_occluded_alpha", min = 0.0D, max = 1.0D)
        double occludedAlphaFloor,
        @ConfigOption(section = "rendering", min = 0.0D, max = 512.0D)
        int safeMarginTop,
        @ConfigOption(section = "rendering", min = 0.0D, max = 512.0D)
        int safeMarginRight,
        @ConfigOption(section = "rendering", min = 0.0D, max = 512.0D)
        int safeMarginBottom,
        @ConfigOption(section = "rendering", min = 0.0D, max = 512.0D)
        int safeMarginLeft,
        @ConfigOption(section = "safe_area")
        boolean reserveChatArea,
        @ConfigOption(section = "safe_area")
        boolean reserveHotbarArea,
        @ConfigOption(section = "safe_area")
        boolean reserveScoreboardArea,
        @ConfigOption(section = "safe_area")
        boolean reserveMinimapCorners,
        @ConfigOption(section = "safe_area")
        boolean reserveVanillaSubtitlesArea,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 512.0D)
        int chatReservedHeight,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 256.0D)
        int hotbarReservedHeight,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 512.0D)
        int scoreboardReservedWidth,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 512.0D)
        int scoreboardReservedHeight,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 256.0D)
        int cornerReservedSize,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 512.0D)
        int subtitlesReservedWidth,
        @ConfigOption(section = "safe_area", min = 0.0D, max = 256.0D)
        int subtitlesReservedHeight,
        @ConfigOption(section = "rendering", min = 1.0D, max = 16.0D)
        int maxClusterDepth,
        @ConfigOption(section = "rendering")
        boolean allowClusterSpread,
        @ConfigOption(section = "rendering", min = 0.1D, max = 4.0D)
        double clusterSpacing,
        @ConfigOption(section = "rendering", min = 1.0D, max = 16.0D)
        int clusterSearchRings,
        @ConfigOption(section = "rendering")
        boolean showDistanceText,
        @ConfigOption(section = "edge_mode")
        boolean showDirectionalArrow,
        @ConfigOption(section = "text_mode")
        String placeholderText,
        @ConfigOption(section = "sounds")
        Set<String> blockedSoundIds,
        @ConfigOption(section = "sounds")
        Set<String> allowedSoundIds,
        @ConfigOption(section = "categories")
        Set<String> blockedCategories,
        @ConfigOption(section = "categories")
        Set<String> allowedCategories,
        @ConfigOption(section = "filters")
        Set<String> blockedSubtitleKeys,
        @ConfigOption(section = "filters")
        Set<String> allowedSubtitleKeys,
        @ConfigOption(section = "filters")
        Set<String> blockedSourceKinds,
        @ConfigOption(section = "block_groups", key = "blocked_groups", aliases = "filters.blocked_block_groups")
        Set<String> blockedBlockGroups,
        @ConfigOption(section = "entities")
        Set<String> blockedEntityTypes,
        @ConfigOption(section = "entities")
        Set<String> allowedEntityTypes,
        @ConfigOption(section = "edge_mode")
        Set<String> edgeOnlySoundIds,
        @ConfigOption(section = "text_mode")
        Set<String> textOnlySoundIds,
        @ConfigOption(section = "edge_mode")
        Set<String> edgeOnlyCategories,
        @ConfigOption(section = "text_mode")
        Set<String> textOnlyCategories,
        @ConfigOption(section = "edge_mode")
        Set<String> edgeOnlySourceKinds,
        @ConfigOption(section = "text_mode")
        Set<String> textOnlySourceKinds,
        @ConfigOption(section = "edge_mode")
        Set<String> forceArrowSoundIds,
        @ConfigOption(section = "edge_mode")
        Set<String> forceArrowCategories,
        @ConfigOption(section = "icons")
        Set<String> iconlessSourceKinds,
        @ConfigOption(section = "debug", key = "enabled")
        boolean debugEnabled,
        @ConfigOption(section = "debug")
        boolean writeAttributionReport
) {
    // Runs on every construction, including defaults(), so every instance obeys these rules. A
    // null defaultRenderMode or playerFootstepMarkerPolicy throws NullPointerException with the
    // component name, while a blank placeholder throws IllegalArgumentException.
    public ConfigSnapshot {
        defaultRenderMode = Objects.requireNonNull(defaultRenderMode, "defaultRenderMode");
        // Most numeric settings get only a floor here, without the upper bound declared in their
        // option. For example, maxConcurrentMarkers of 0 becomes 1, and 1000 is kept as 1000.
        maxConcurrentMarkers = Math.max(1, maxConcurrentMarkers);
        minMarkerLifetimeMs = Math.max(100L, minMarkerLifetimeMs);
        fadeInMs = Math.max(0L, fadeInMs);
        fadeOutMs = Math.max(0L, fadeOutMs);
        mergeWindowMs = Math.max(0L, mergeWindowMs);
        mergeRadius = Math.max(0.0D, mergeRadius);
        loopingInactivityTimeoutMs = Math.max(250L, loopingInactivityTimeoutMs);
        maxEntitySearchRadius = Math.max(1.0D, maxEntitySearchRadius);
        nearbyEntityCandidateLimit = Math.max(1, nearbyEntityCandidateLimit);
        // Clamped at both ends: 1.7 becomes 1.0 and -0.2 becomes 0.0.
        confidenceThreshold = clamp(confidenceThreshold, 0.0D, 1.0D);
        playerFootstepMarkerPolicy = Objects.requireNonNull(playerFootstepMarkerPolicy, "playerFootstepMarkerPolicy");
        minDistanceScale = clamp(minDistanceScale, 0.1D, 8.0D);
        // The lower bound is the already-clamped minDistanceScale, so the max can never fall below
        // the min. For example, min 2.0 and max 1.0 give max 2.0. This line must stay after the
        // minDistanceScale line.
        maxDistanceScale = clamp(maxDistanceScale, minDistanceScale, 8.0D);
        playerScaleMultiplier = clamp(playerScaleMultiplier, 0.25D, 4.0D);
        occludedAlphaFloor = clamp(occludedAlphaFloor, 0.0D, 1.0D);
        safeMarginTop = Math.max(0, safeMarginTop);
        safeMarginRight = Math.max(0, safeMarginRight);
        safeMarginBottom = Math.max(0, safeMarginBottom);
        safeMarginLeft = Math.max(0, safeMarginLeft);
        chatReservedHeight = Math.max(0, chatReservedHeight);
        hotbarReservedHeight = Math.max(0, hotbarReservedHeight);
        scoreboardReservedWidth = Math.max(0, scoreboardReservedWidth);
        scoreboardReservedHeight = Math.max(0, scoreboardReservedHeight);
        cornerReservedSize = Math.max(0, cornerReservedSize);
        subtitlesReservedWidth = Math.max(0, subtitlesReservedWidth);
        subtitlesReservedHeight = Math.max(0, subtitlesReservedHeight);
        maxClusterDepth = Math.max(1, maxClusterDepth);
        clusterSpacing = clamp(clusterSpacing, 0.1D, 4.0D);
        clusterSearchRings = Math.max(1, clusterSearchRings);
        // Trimmed. Null or whitespace-only text throws, with the field name in the message.
        placeholderText = normalizeRequired(placeholderText, "placeholderText");
        // From here on, each set becomes an immutable set of trimmed, lower-cased entries with
        // blanks dropped. Lookups against these sets therefore need lower-case keys to match.
        blockedSoundIds = normalizeSet(blockedSoundIds);
        allowedSoundIds = normalizeSet(allowedSoundIds);
        blockedCategories = normalizeSet(blockedCategories);
        allowedCategories = normalizeSet(allowedCategories);
        blockedSubtitleKeys = normalizeSet(blockedSubtitleKeys);
        allowedSubtitleKeys = normalizeSet(allowedSubtitleKeys);
        blockedSourceKinds = normalizeSet(blockedSourceKinds);
        blockedBlockGroups = normalizeSet(blockedBlockGroups);
        blockedEntityTypes = normalizeSet(blockedEntityTypes);
        allowedEntityTypes = normalizeSet(allowedEntityTypes);
        edgeOnlySoundIds = normalizeSet(edgeOnlySoundIds);
        textOnlySoundIds = normalizeSet(textOnlySoundIds);
        edgeOnlyCategories = normalizeSet(edgeOnlyCategories);
        textOnlyCategories = normalizeSet(textOnlyCategories);
        edgeOnlySourceKinds = normalizeSet(edgeOnlySourceKinds);
        textOnlySourceKinds = normalizeSet(textOnlySourceKinds);
        forceArrowSoundIds = normalizeSet(forceArrowSoundIds);
        forceArrowCategories = normalizeSet(forceArrowCategories);
        iconlessSourceKinds = normalizeSet(iconlessSourceKinds);
    }

    // Arguments are positional and must follow the component order exactly. For example, the four
    // safe margins 24, 24, 64, 24 are top, right, bottom and left. Every value still passes
    // through the compact constructor. By default, ambient and weather are blocked categories and
    // also the iconless source kinds, debug is off, and the attribution report flag is on.
    public static ConfigSnapshot defaults() {
        return new ConfigSnapshot(
                true,
                true,
                false,
                true,
                true,
                true,
                PlayerFootstepMarkerPolicy.HIDE_LOCAL_PLAYER,
                RenderMode.AUTO,
                24,
                1_200L,
                120L,
                200L,
                250L,
                1.5D,
                1_500L,
                20.0D,
                8,
                false,
                0.4D,
                0.8D,
                1.15D,
                1.0D,
                false,
                0.4D,
                24,
                24,
                64,
                24,
                true,
                true,
                true,
                true,
                true,
                140,
                72,
                180,
                200,
                92,
                240,
                88,
                3,
                true,
                1.0D,
                6,
                false,
                true,
                "Unknown sound",
                Set.of(),
                Set.of(),
                Set.of("ambient", "weather"),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of(),
                Set.of("weather", "ambient"),
                false,
                true
        );
    }

    // An empty allow set means no whitelist is in force. Because normalizeSet drops blank entries,
    // a set holding only blanks also leaves the whitelist off. The other three helpers follow the
    // same rule.
    public boolean hasSoundWhitelist() {
        return !allowedSoundIds.isEmpty();
    }

    public boolean hasCategoryWhitelist() {
        return !allowedCategories.isEmpty();
    }

    public boolean hasSubtitleWhitelist() {
        return !allowedSubtitleKeys.isEmpty();
    }

    public boolean hasEntityWhitelist() {
        return !allowedEntityTypes.isEmpty();
    }

    // Text-only takes precedence: if both temporary flags are true the result is TEXT_ONLY. With
    // neither flag set, the configured default applies.
    public RenderMode effectiveRenderMode(boolean temporaryEdgeOnly, boolean temporaryTextOnly) {
        if (temporaryTextOnly) {
            return RenderMode.TEXT_ONLY;
        }
        if (temporaryEdgeOnly) {
            return RenderMode.EDGE_ONLY;
        }
        return defaultRenderMode;
    }

    // Null or empty input yields an empty immutable set. The TreeSet merges entries that differ
    // only in case or surrounding spaces, so " Ambient" and "ambient" become one "ambient".
    // Lower-casing uses the root locale, so the result does not depend on the user's locale.
    // Set.copyOf returns an unmodifiable set whose iteration order is not the sorted order.
    private static Set<String> normalizeSet(Set<String> input) {
        if (input == null || input.isEmpty()) {
            return Set.of();
        }

        Set<String> normalized = new TreeSet<>();
        for (String value : input) {
            String candidate = normalizeOptional(value);
            if (candidate != null) {
                normalized.add(candidate.toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(normalized);
    }

    private static String normalizeRequired(String value, String name) {
        String normalized = normalizeOptional(value);
        if (normalized == null) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }

    // Returns null rather than an empty string, so callers can test a single case for both null
    // and blank input.
    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    // With min <= max, 9.0 clamped to 0.1..8.0 gives 8.0 and 0.05 gives 0.1. A NaN value stays
    // NaN, because Math.min and Math.max propagate it.
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
