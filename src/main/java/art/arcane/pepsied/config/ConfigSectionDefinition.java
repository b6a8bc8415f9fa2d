/*
 * Describes one config section by key, sort order and comment lines, keeping an unmodifiable copy
 * of the comments.
 */
package art.arcane.pepsied.config;

import java.util.List;

public record ConfigSectionDefinition(String key, int order, List<String> comments) {
    public ConfigSectionDefinition {
        comments = List.copyOf(comments);
    }

    public String displayName() {
        return ConfigSchema.humanizeToken(this.key);
    }
}
