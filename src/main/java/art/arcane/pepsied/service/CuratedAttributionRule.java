/*
 * Holds one curated attribution rule and normalizes its fields on construction. Blank optional
 * text becomes null and confidence is clamped. A null sourceKind or a blank label makes
 * construction fail.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.SourceKind;

import java.util.Objects;

public record CuratedAttributionRule(SourceKind sourceKind, String sourceKey, String iconKey, double confidence, String label) {
    public CuratedAttributionRule {
        sourceKind = Objects.requireNonNull(sourceKind, "sourceKind");
        sourceKey = normalizeOptional(sourceKey);
        iconKey = normalizeOptional(iconKey);
        // Clamps to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        confidence = Math.max(0D, Math.min(1D, confidence));
        label = normalizeOptional(label);
        if (label == null) {
            throw new IllegalArgumentException("label must not be blank");
        }
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
