/*
 * Normalized record of one observed sound event, so later code can rely on fixed forms: required
 * strings are trimmed and non-blank, category is lowercased, optional strings are trimmed with
 * blank turned into null, and invalid numeric audibility values become -1. The has and is queries
 * read those null and -1 sentinels, and isEstimatedAudible treats a missing estimate as audible.
 */
package art.arcane.pepsied.model;

import java.util.Locale;
import java.util.Objects;

public record SoundObservation(
        String soundId,
        String category,
        Vec3d origin,
        long observedAtMs,
        SoundEventPhase phase,
        boolean positional,
        boolean looping,
        boolean localPlayerOwned,
        String subtitleKey,
        String subtitleText,
        EntitySnapshot trackedEntity,
        String soundInstanceKey,
        double effectiveVolume,
        double listenerDistance,
        double estimatedAudibleRange
) {
    public SoundObservation {
        soundId = normalizeRequired(soundId, "soundId");
        // Locale.ROOT keeps lowercasing independent of the user's locale, so "Hostile" is always
        // stored as "hostile".
        category = normalizeRequired(category, "category").toLowerCase(Locale.ROOT);
        origin = Objects.requireNonNull(origin, "origin");
        phase = Objects.requireNonNull(phase, "phase");
        subtitleKey = normalizeOptional(subtitleKey);
        subtitleText = normalizeOptional(subtitleText);
        soundInstanceKey = normalizeOptional(soundInstanceKey);
        // Volume and distance accept zero, but the range must be strictly positive; a range of 0,
        // a negative value or NaN is stored as -1.
        effectiveVolume = normalizeNonNegative(effectiveVolume);
        listenerDistance = normalizeNonNegative(listenerDistance);
        estimatedAudibleRange = normalizePositive(estimatedAudibleRange);
    }

    public boolean hasValidOrigin() {
        return origin.isFinite();
    }

    public boolean hasSubtitleKey() {
        return subtitleKey != null && !subtitleKey.isBlank();
    }

    public boolean hasSubtitleText() {
        return subtitleText != null && !subtitleText.isBlank();
    }

    public boolean hasTrackedEntity() {
        return trackedEntity != null;
    }

    public boolean hasSoundInstanceKey() {
        return soundInstanceKey != null;
    }

    /**
     * Unknown volume is stored as -1, so any stored value of zero or more counts as resolved.
     */
    public boolean hasResolvedVolume() {
        return effectiveVolume >= 0.0D;
    }

    public boolean hasAudibilityEstimate() {
        return listenerDistance >= 0.0D && estimatedAudibleRange > 0.0D;
    }

    /**
     * With distance 20, range 16 and margin 5 the test is 20 <= 21, so the sound counts as
     * audible; a negative margin is treated as 0. Without an estimate the sound is assumed
     * audible.
     */
    public boolean isEstimatedAudible(double marginBlocks) {
        if (!hasAudibilityEstimate()) {
            return true;
        }
        return listenerDistance <= (estimatedAudibleRange + Math.max(0.0D, marginBlocks));
    }

    public boolean isStopEvent() {
        return phase == SoundEventPhase.STOP;
    }

    /**
     * Throws IllegalArgumentException for null, empty or whitespace-only input, naming the field
     * in the message.
     */
    private static String normalizeRequired(String value, String name) {
        String normalized = normalizeOptional(value);
        if (normalized == null) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    // -1 marks a value that is unknown or invalid
    private static double normalizeNonNegative(double value) {
        if (!Double.isFinite(value) || value < 0.0D) {
            return -1.0D;
        }
        return value;
    }

    private static double normalizePositive(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return -1.0D;
        }
        return value;
    }
}
