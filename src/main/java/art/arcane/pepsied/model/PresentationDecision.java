/*
 * Describes how a marker is drawn: its render mode, whether an icon shows, whether a directional
 * arrow is forced, and which rule made the choice.
 */
package art.arcane.pepsied.model;

import java.util.Objects;

public record PresentationDecision(
        RenderMode renderMode,
        boolean showIcon,
        boolean forceDirectionalArrow,
        String ruleSource
) {
    public PresentationDecision {
        renderMode = Objects.requireNonNull(renderMode, "renderMode");
        ruleSource = normalizeRuleSource(ruleSource);
    }

    /**
     * A null or blank value becomes global_default; anything else is trimmed, so "  zone " is
     * stored as "zone".
     */
    private static String normalizeRuleSource(String value) {
        if (value == null || value.isBlank()) {
            return "global_default";
        }
        return value.trim();
    }
}
