/*
 * Loads entity hint rules from a bundled resource into two maps, one keyed by subtitle key and one
 * by metadata token. load normalizes each key by trimming and lower-casing, and parses its value
 * into an EntityHintRule. Each rule is filed under its "subtitle." or "token." key with the prefix
 * stripped; other keys are logged and dropped. lookupBySubtitleKey does a single normalized map
 * lookup. lookupByTokens normalizes every token and ranks the matches by confidence. Instances
 * come only from load and hold immutable copies.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.SubtitlesVisualizer;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class EntityHintMappings {
    private static final String RESOURCE_PATH = "/subtitles_visualizer/entity_hint_mappings.properties";

    private final Map<String, EntityHintRule> subtitleKeyRules;
    private final Map<String, EntityHintRule> tokenRules;

    private EntityHintMappings(Map<String, EntityHintRule> subtitleKeyRules, Map<String, EntityHintRule> tokenRules) {
        this.subtitleKeyRules = Map.copyOf(subtitleKeyRules);
        this.tokenRules = Map.copyOf(tokenRules);
    }

    public static EntityHintMappings load() {
        Map<String, String> properties = MappingFileLoader.loadEntries(
                EntityHintMappings.class,
                RESOURCE_PATH,
                "entity hint mappings");
        Map<String, EntityHintRule> subtitleKeyRules = new LinkedHashMap<>();
        Map<String, EntityHintRule> tokenRules = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String rawKey = entry.getKey();
            String normalizedKey = normalizeKey(rawKey);
            EntityHintRule rule = parseRule(entry.getValue());
            // parseRule has already run, so a malformed value is logged even when its key is
            // blank. Either failure drops the entry silently from here on.
            if (normalizedKey == null || rule == null) {
                continue;
            }

            if (normalizedKey.startsWith("subtitle.")) {
                // Duplicate keys after normalization collapse, and whichever is visited later
                // wins.
                subtitleKeyRules.put(normalizedKey.substring("subtitle.".length()), rule);
                continue;
            }
            if (normalizedKey.startsWith("token.")) {
                tokenRules.put(normalizedKey.substring("token.".length()), rule);
                continue;
            }

            SubtitlesVisualizer.LOGGER.warn("Ignoring unknown entity hint mapping key '{}'", rawKey);
        }

        return new EntityHintMappings(subtitleKeyRules, tokenRules);
    }

    public Optional<EntityHintRule> lookupBySubtitleKey(String subtitleKey) {
        // A null or blank key returns empty without touching the map.
        String normalized = normalizeKey(subtitleKey);
        if (normalized == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(subtitleKeyRules.get(normalized));
    }

    // Picks the matching token with the highest confidence, longer tokens breaking ties.
    public Optional<EntityHintRule> lookupByTokens(List<String> metadataTokens) {
        if (metadataTokens == null || metadataTokens.isEmpty()) {
            return Optional.empty();
        }

        // Null tokens and tokens without a rule are filtered out before ranking; if none remain,
        // max gives empty. For example, with " Zombie" mapped to 0.7 and "zombie_villager" mapped
        // to 0.7, confidence ties. The 15-char "zombie_villager" then beats the 6-char "zombie". A
        // rule at 0.9 would win regardless of length.
        return metadataTokens.stream()
                .map(EntityHintMappings::normalizeKey)
                .filter(token -> token != null && tokenRules.containsKey(token))
                .map(token -> new TokenMatch(token, tokenRules.get(token)))
                .max(Comparator.comparingDouble((TokenMatch match) -> match.rule().confidence())
                        .thenComparingInt(match -> match.token().length()))
                .map(TokenMatch::rule);
    }

    private static EntityHintRule parseRule(String rawValue) {
        if (rawValue != null && !rawValue.isBlank()) {
            // Expects four pipe-separated fields, and the limit of -1 keeps trailing empty ones.
            // Only the second field turns blank into null, the third is parsed as a double, and
            // the first and fourth are trimmed.
            String[] parts = rawValue.split("\\|", -1);
            if (parts.length != 4) {
                SubtitlesVisualizer.LOGGER.warn("Ignoring malformed entity hint rule '{}'", rawValue);
                return null;
            }
            try {
                return new EntityHintRule(parts[0].trim(), blankToNull(parts[1]), Double.parseDouble(parts[2].trim()),
                        parts[3].trim());
            } catch (RuntimeException exception) {
                SubtitlesVisualizer.LOGGER.warn("Ignoring malformed entity hint rule '{}'", rawValue, exception);
                return null;
            }
        }
        // A null or blank value is skipped without any warning.
        return null;
    }

    private static String blankToNull(String value) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Shared by load and both lookups so stored keys and queries agree. Locale.ROOT avoids
     * locale-specific case mapping such as the Turkish dotted i.
     */
    private static String normalizeKey(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Pairs each token with its rule so the comparator can break confidence ties on token length.
     */
    private record TokenMatch(String token, EntityHintRule rule) {
    }
}
