/*
 * Turns a bundled properties resource into curated sound rules and answers lookups by sound id.
 * load lower-cases each key and parses its value into a CuratedAttributionRule. Keys starting with
 * "exact." go into a map and keys starting with "prefix." go into a list; any other key is dropped
 * with a warning. lookup normalizes the id the same way and tries the exact map before the prefix
 * list, so an exact rule always beats a prefix. Instances come only from load and hold immutable
 * copies.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.SourceKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class CuratedSoundMappings {
    private static final String RESOURCE_PATH = "/subtitles_visualizer/sound_mappings.properties";

    private final Map<String, CuratedAttributionRule> exactRules;
    /**
     * Kept longest prefix first; lookup returns the first hit, so this order decides which rule
     * wins.
     */
    private final List<PrefixRule> prefixRules;

    private CuratedSoundMappings(Map<String, CuratedAttributionRule> exactRules, List<PrefixRule> prefixRules) {
        this.exactRules = Map.copyOf(exactRules);
        this.prefixRules = List.copyOf(prefixRules);
    }

    public static CuratedSoundMappings load() {
        Map<String, String> properties = MappingFileLoader.loadEntries(
                CuratedSoundMappings.class,
                RESOURCE_PATH,
                "curated sound mappings");
        Map<String, CuratedAttributionRule> exactRules = new LinkedHashMap<>();
        List<PrefixRule> prefixRules = new ArrayList<>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String rawKey = entry.getKey();
            String normalizedKey = rawKey.trim().toLowerCase(Locale.ROOT);
            CuratedAttributionRule rule = parseRule(entry.getValue());
            if (rule == null) {
                continue;
            }

            if (normalizedKey.startsWith("exact.")) {
                // Keys that differ only in case or surrounding spaces collapse to one entry here,
                // and whichever is visited later replaces the earlier rule.
                exactRules.put(normalizedKey.substring("exact.".length()), rule);
                continue;
            }

            if (normalizedKey.startsWith("prefix.")) {
                prefixRules.add(new PrefixRule(normalizedKey.substring("prefix.".length()), rule));
                continue;
            }

            SubtitlesVisualizer.LOGGER.warn("Ignoring unknown curated sound mapping key '{}'", rawKey);
        }

        // Longest prefixes first so the most specific rule wins.
        prefixRules.sort(Comparator.comparingInt((PrefixRule rule) -> rule.prefix().length()).reversed());
        return new CuratedSoundMappings(exactRules, prefixRules);
    }

    public Optional<CuratedAttributionRule> lookup(String soundId) {
        // Uses the same trim and Locale.ROOT lower-casing as the stored keys, so " Foo.Bar" finds
        // "foo.bar"; a null id throws here.
        String normalizedSoundId = soundId.trim().toLowerCase(Locale.ROOT);
        CuratedAttributionRule exactRule = exactRules.get(normalizedSoundId);
        if (exactRule != null) {
            return Optional.of(exactRule);
        }

        for (PrefixRule prefixRule : prefixRules) {
            if (normalizedSoundId.startsWith(prefixRule.prefix())) {
                return Optional.of(prefixRule.rule());
            }
        }

        return Optional.empty();
    }

    // Format: sourceKind|sourceKey|iconKey|confidence|label
    private static CuratedAttributionRule parseRule(String rawValue) {
        if (rawValue != null && !rawValue.isBlank()) {
            // The limit of -1 keeps trailing empty fields, so "kind|key|icon|0.8|" still gives
            // five parts. It then fails on its blank label rather than on the field count.
            String[] parts = rawValue.split("\\|", -1);
            if (parts.length != 5) {
                SubtitlesVisualizer.LOGGER.warn("Ignoring malformed curated sound rule '{}'", rawValue);
                return null;
            }
            try {
                // The kind is upper-cased before valueOf, so "kind" and "KIND" parse alike.
                SourceKind sourceKind = SourceKind.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
                String sourceKey = blankToNull(parts[1]);
                String iconKey = blankToNull(parts[2]);
                double confidence = Double.parseDouble(parts[3].trim());
                String label = parts[4].trim();
                return new CuratedAttributionRule(sourceKind, sourceKey, iconKey, confidence, label);
            } catch (RuntimeException exception) {
                SubtitlesVisualizer.LOGGER.warn("Ignoring malformed curated sound rule '{}'", rawValue, exception);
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

    private record PrefixRule(String prefix, CuratedAttributionRule rule) {
    }
}
