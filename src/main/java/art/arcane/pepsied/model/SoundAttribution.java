/*
 * Result of attributing a sound to a source. The compact constructor rejects a null sourceKind or
 * displayText and clamps confidence into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
 */
package art.arcane.pepsied.model;

import java.util.Objects;

public record SoundAttribution(
        SourceKind sourceKind,
        String sourceKey,
        String classificationKey,
        String displayText,
        String iconKey,
        double confidence,
        boolean usedTextFallback
) {
    public SoundAttribution {
        sourceKind = Objects.requireNonNull(sourceKind, "sourceKind");
        displayText = Objects.requireNonNull(displayText, "displayText");
        confidence = Math.max(0.0D, Math.min(1.0D, confidence));
    }
}
