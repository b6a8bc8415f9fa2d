/*
 * Supplies autocomplete suggestions for string-set config fields, picking a suggestion list from
 * the field key and editing comma-separated list values. Some lists are fixed, and the rest are
 * built once during class initialization from two bundled mapping resources. Two filtering paths
 * exist. One reads a raw comma-separated value, treats the text after the last comma as the token
 * being typed and skips the earlier entries. The other takes a separate query and selection and
 * also matches on display text. Both paths list prefix matches before substring matches and keep
 * source order within each group.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.service.MappingFileLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConfigListSuggestionCatalog {
    private static final String SOUND_MAPPINGS_RESOURCE = "/subtitles_visualizer/sound_mappings.properties";
    private static final String ENTITY_HINTS_RESOURCE = "/subtitles_visualizer/entity_hint_mappings.properties";

    private static final List<String> CATEGORY_SUGGESTIONS = List.of(
            "ambient",
            "weather",
            "block",
            "blocks",
            "hostile",
            "neutral",
            "player",
            "master",
            "music",
            "record",
            "voice"
    );

    /**
     * These static finals are built in declaration order during class initialization, and each
     * builder calls the loader on its own. The sound mappings resource is therefore read three
     * times and the entity hint resource twice.
     */
    private static final List<String> SOURCE_KIND_SUGGESTIONS = buildSourceKindSuggestions();
    private static final List<String> BLOCK_GROUP_SUGGESTIONS = buildBlockGroupSuggestions();
    private static final List<String> SOUND_ID_SUGGESTIONS = buildSoundIdSuggestions();
    private static final List<String> SUBTITLE_KEY_SUGGESTIONS = buildSubtitleKeySuggestions();
    private static final List<String> ENTITY_TYPE_SUGGESTIONS = buildEntityTypeSuggestions();

    private ConfigListSuggestionCatalog() {
    }

    /**
     * True only for STRING_SET fields whose key resolves to a non-empty list in knownSuggestions.
     */
    public static boolean hasSuggestions(ConfigFieldDefinition field) {
        return field.kind() == ConfigValueKind.STRING_SET && !knownSuggestions(field).isEmpty();
    }

    public static List<String> suggestionsFor(ConfigFieldDefinition field, String rawValue) {
        return filteredSuggestions(field, rawValue);
    }

    public static List<String> suggestionsFor(
            ConfigFieldDefinition field,
            String searchQuery,
            List<String> selectedValues,
            boolean humanizeSubtitleKeys
    ) {
        return filteredSuggestions(field, searchQuery, selectedValues, humanizeSubtitleKeys);
    }

    /**
     * Example: 23 matches with pageSize 10 give pageCount ceil(2.3) = 3, and a requested pageIndex
     * of 5 is clamped to 2, so the page holds entries 20 to 22. A pageSize of 0 or less is treated
     * as 1. No matches give page 0 of 1.
     */
    public static SuggestionPage suggestionPage(ConfigFieldDefinition field, String rawValue, int pageIndex, int pageSize) {
        List<String> suggestions = filteredSuggestions(field, rawValue);
        if (suggestions.isEmpty()) {
            return new SuggestionPage(List.of(), 0, 1);
        }

        int safePageSize = Math.max(1, pageSize);
        int pageCount = Math.max(1, (int) Math.ceil((double) suggestions.size() / safePageSize));
        int safePageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        int start = safePageIndex * safePageSize;
        int end = Math.min(suggestions.size(), start + safePageSize);
        return new SuggestionPage(List.copyOf(suggestions.subList(start, end)), safePageIndex, pageCount);
    }

    /**
     * The suggestion either replaces the last entry or is appended. Example: "stone, wo" becomes
     * "stone, wood" because "wo" is not a known value. "stone, wood" or "stone," gets the
     * suggestion added after the last entry. The result is lowercased, trimmed and deduplicated.
     */
    public static String applySuggestion(String rawValue, String suggestion) {
        List<String> values = parseCsv(rawValue);
        // The trailing comma must be read from the raw text, because parseCsv drops the empty
        // entry after it.
        boolean appendMode = rawValue != null && rawValue.trim().endsWith(",");
        if (values.isEmpty()) {
            values.add(suggestion);
        } else if (appendMode) {
            values.add(suggestion);
        } else {
            String lastValue = values.get(values.size() - 1);
            // knownValue checks every catalog list, not only this field's list, so a finished
            // entry from any list counts as complete.
            if (knownValue(lastValue)) {
                values.add(suggestion);
            } else {
                values.set(values.size() - 1, suggestion);
            }
        }
        return normalizeCsv(values);
    }

    /**
     * Blank or null suggestions are skipped. Duplicates of existing entries collapse in
     * normalizeCsv. The suggestions list itself must be non-null.
     */
    public static String appendSuggestions(String rawValue, List<String> suggestions) {
        List<String> values = parseCsv(rawValue);
        for (String suggestion : suggestions) {
            if (suggestion != null && !suggestion.isBlank()) {
                values.add(suggestion);
            }
        }
        return normalizeCsv(values);
    }

    public static String helperText(ConfigFieldDefinition field) {
        return ConfigListEditorSupport.searchHint(field);
    }

    /**
     * The first matching test wins. All keys are matched by suffix except blocked_groups, which
     * must match exactly. Unmatched keys get an empty list, which hasSuggestions reports as false.
     */
    private static List<String> knownSuggestions(ConfigFieldDefinition field) {
        String key = field.key();
        if (key.endsWith("categories")) {
            return CATEGORY_SUGGESTIONS;
        }
        if (key.endsWith("source_kinds")) {
            return SOURCE_KIND_SUGGESTIONS;
        }
        if ("blocked_groups".equals(key)) {
            return BLOCK_GROUP_SUGGESTIONS;
        }
        if (key.endsWith("entity_types")) {
            return ENTITY_TYPE_SUGGESTIONS;
        }
        if (key.endsWith("sound_ids")) {
            return SOUND_ID_SUGGESTIONS;
        }
        if (key.endsWith("subtitle_keys")) {
            return SUBTITLE_KEY_SUGGESTIONS;
        }
        return List.of();
    }

    /**
     * Example: for raw "ambient, bl" the token is "bl" and "ambient" is excluded, so "block" and
     * "blocks" come first as prefix matches. Other entries that merely contain "bl" follow them.
     */
    private static List<String> filteredSuggestions(ConfigFieldDefinition field, String rawValue) {
        List<String> suggestions = knownSuggestions(field);
        if (suggestions.isEmpty()) {
            return List.of();
        }

        String token = activeToken(rawValue);
        Set<String> selectedValues = selectedValuesExcludingActiveToken(rawValue);
        List<String> prefixMatches = new ArrayList<>();
        List<String> containsMatches = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (selectedValues.contains(suggestion)) {
                continue;
            }
            // With an empty token, every unselected suggestion is returned in source order.
            if (token.isEmpty()) {
                prefixMatches.add(suggestion);
                continue;
            }
            if (suggestion.startsWith(token)) {
                prefixMatches.add(suggestion);
                continue;
            }
            if (suggestion.contains(token)) {
                containsMatches.add(suggestion);
            }
        }
        // Skips building a merged list when there are no substring matches. Both branches return
        // unmodifiable copies.
        if (containsMatches.isEmpty()) {
            return List.copyOf(prefixMatches);
        }
        List<String> merged = new ArrayList<>(prefixMatches.size() + containsMatches.size());
        merged.addAll(prefixMatches);
        merged.addAll(containsMatches);
        return List.copyOf(merged);
    }

    /**
     * selectedValues must be non-null because it is iterated, while null or blank entries inside
     * it are ignored. A null or blank query matches everything not selected.
     */
    private static List<String> filteredSuggestions(
            ConfigFieldDefinition field,
            String searchQuery,
            List<String> selectedValues,
            boolean humanizeSubtitleKeys
    ) {
        List<String> suggestions = knownSuggestions(field);
        if (suggestions.isEmpty()) {
            return List.of();
        }

        String query = normalize(searchQuery);
        if (query == null) {
            query = "";
        }

        Set<String> selected = new LinkedHashSet<>();
        for (String selectedValue : selectedValues) {
            String normalizedSelected = normalize(selectedValue);
            if (normalizedSelected != null) {
                selected.add(normalizedSelected);
            }
        }

        List<String> prefixMatches = new ArrayList<>();
        List<String> containsMatches = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (selected.contains(suggestion)) {
                continue;
            }
            if (query.isEmpty()) {
                prefixMatches.add(suggestion);
                continue;
            }

            // The display text comes from ConfigListEditorSupport, which receives
            // humanizeSubtitleKeys. It is lowercased so the lowercased query can match readable
            // labels as well as raw values.
            String displayValue = ConfigListEditorSupport.displayValue(field, suggestion, humanizeSubtitleKeys).toLowerCase(Locale.ROOT);
            boolean rawPrefix = suggestion.startsWith(query);
            boolean displayPrefix = displayValue.startsWith(query);
            boolean rawContains = suggestion.contains(query);
            boolean displayContains = displayValue.contains(query);
            if (rawPrefix || displayPrefix) {
                prefixMatches.add(suggestion);
            } else if (rawContains || displayContains) {
                containsMatches.add(suggestion);
            }
        }

        if (containsMatches.isEmpty()) {
            return List.copyOf(prefixMatches);
        }
        List<String> merged = new ArrayList<>(prefixMatches.size() + containsMatches.size());
        merged.addAll(prefixMatches);
        merged.addAll(containsMatches);
        return List.copyOf(merged);
    }

    /**
     * Enum constant names are lowercased and kept in declaration order.
     */
    private static List<String> buildSourceKindSuggestions() {
        List<String> suggestions = new ArrayList<>();
        for (SourceKind sourceKind : SourceKind.values()) {
            suggestions.add(sourceKind.name().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(suggestions);
    }

    /**
     * The built-in groups come first. Source keys from "prefix." rules of kind BLOCK_GROUP are
     * then added. LinkedHashSet keeps first-seen order and drops repeats. The kind is compared
     * case-sensitively, because parseRule trims it but does not lowercase it.
     */
    private static List<String> buildBlockGroupSuggestions() {
        LinkedHashSet<String> groups = new LinkedHashSet<>(List.of(
                "stone",
                "wood",
                "gravel",
                "glass",
                "wool",
                "metal",
                "sand",
                "slime",
                "snow",
                "vegetation"
        ));

        Map<String, String> entries = MappingFileLoader.loadEntries(ConfigListSuggestionCatalog.class, SOUND_MAPPINGS_RESOURCE, "sound mappings");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (!entry.getKey().startsWith("prefix.")) {
                continue;
            }
            ParsedRule rule = parseRule(entry.getValue());
            if (rule == null || !"BLOCK_GROUP".equals(rule.sourceKind) || rule.sourceKey == null) {
                continue;
            }
            groups.add(rule.sourceKey);
        }

        return List.copyOf(groups);
    }

    /**
     * Each key after the "exact." prefix is taken as it is, without trimming or lowercasing, so
     * key "exact.a.b" yields "a.b".
     */
    private static List<String> buildSoundIdSuggestions() {
        LinkedHashSet<String> soundIds = new LinkedHashSet<>();
        Map<String, String> entries = MappingFileLoader.loadEntries(ConfigListSuggestionCatalog.class, SOUND_MAPPINGS_RESOURCE, "sound mappings");
        for (String key : entries.keySet()) {
            if (key.startsWith("exact.")) {
                soundIds.add(key.substring("exact.".length()));
            }
        }
        return List.copyOf(soundIds);
    }

    /**
     * Works like the sound ID builder but strips "subtitle." from entity hint keys.
     */
    private static List<String> buildSubtitleKeySuggestions() {
        LinkedHashSet<String> subtitleKeys = new LinkedHashSet<>();
        Map<String, String> entries = MappingFileLoader.loadEntries(ConfigListSuggestionCatalog.class, ENTITY_HINTS_RESOURCE, "entity hint mappings");
        for (String key : entries.keySet()) {
            if (key.startsWith("subtitle.")) {
                subtitleKeys.add(key.substring("subtitle.".length()));
            }
        }
        return List.copyOf(subtitleKeys);
    }

    /**
     * The first field of every parsable hint value is added, whatever the hint's key. Source keys
     * of ENTITY rules are added only when they contain a colon. Hint-derived types keep their
     * earlier position when both sources list the same type.
     */
    private static List<String> buildEntityTypeSuggestions() {
        LinkedHashSet<String> entityTypes = new LinkedHashSet<>();

        Map<String, String> hintEntries = MappingFileLoader.loadEntries(ConfigListSuggestionCatalog.class, ENTITY_HINTS_RESOURCE, "entity hint mappings");
        for (Map.Entry<String, String> entry : hintEntries.entrySet()) {
            ParsedHint hint = parseHint(entry.getValue());
            if (hint != null && hint.entityType != null) {
                entityTypes.add(hint.entityType);
            }
        }

        Map<String, String> ruleEntries = MappingFileLoader.loadEntries(ConfigListSuggestionCatalog.class, SOUND_MAPPINGS_RESOURCE, "sound mappings");
        for (Map.Entry<String, String> entry : ruleEntries.entrySet()) {
            ParsedRule rule = parseRule(entry.getValue());
            if (rule == null || !"ENTITY".equals(rule.sourceKind) || rule.sourceKey == null) {
                continue;
            }
            if (rule.sourceKey.contains(":")) {
                entityTypes.add(rule.sourceKey);
            }
        }
        return List.copyOf(entityTypes);
    }

    /**
     * The -1 limit keeps trailing empty fields, so a value like "A|b|||" still has five parts.
     * Values with fewer than five parts are rejected. Only the first two parts are kept. The
     * source key is normalized and becomes null when blank.
     */
    private static ParsedRule parseRule(String value) {
        String[] parts = value.split("\\|", -1);
        if (parts.length < 5) {
            return null;
        }
        return new ParsedRule(parts[0].trim(), normalize(parts[1]));
    }

    /**
     * A hint needs at least four pipe-separated parts. Only the first part is kept, normalized,
     * and it is null when blank.
     */
    private static ParsedHint parseHint(String value) {
        String[] parts = value.split("\\|", -1);
        if (parts.length < 4) {
            return null;
        }
        return new ParsedHint(normalize(parts[0]));
    }

    /**
     * Returns a mutable list because applySuggestion and appendSuggestions add or replace entries.
     * Empty entries are dropped, so "a,,b" parses to [a, b].
     */
    private static List<String> parseCsv(String rawValue) {
        List<String> values = new ArrayList<>();
        if (rawValue == null || rawValue.isBlank()) {
            return values;
        }
        for (String entry : rawValue.split(",")) {
            String normalized = normalize(entry);
            if (normalized != null) {
                values.add(normalized);
            }
        }
        return values;
    }

    /**
     * Values are deduplicated after normalization and joined with ", ". For example, ["Wood",
     * "wood ", "stone"] becomes "wood, stone", and an empty input gives an empty string.
     */
    private static String normalizeCsv(List<String> rawValues) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String rawValue : rawValues) {
            String value = normalize(rawValue);
            if (value != null) {
                normalized.add(value);
            }
        }
        return String.join(", ", normalized);
    }

    /**
     * Returns null for null or blank input, which every caller uses as the signal to drop the
     * value.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Example: "stone, Wo" yields "wo". "stone, " yields an empty token, because the trimmed text
     * ends with a comma and no new entry has been started.
     */
    private static String activeToken(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return "";
        }
        if (rawValue.trim().endsWith(",")) {
            return "";
        }
        int lastCommaIndex = rawValue.lastIndexOf(',');
        String token = lastCommaIndex >= 0 ? rawValue.substring(lastCommaIndex + 1) : rawValue;
        String normalized = normalize(token);
        return normalized == null ? "" : normalized;
    }

    /**
     * Without a trailing comma, the last parsed entry is the token still being typed, so it is
     * removed and stays suggestible while it is being completed.
     */
    private static Set<String> selectedValuesExcludingActiveToken(String rawValue) {
        List<String> values = parseCsv(rawValue);
        if (values.isEmpty()) {
            return Set.of();
        }
        if (rawValue == null || rawValue.trim().endsWith(",")) {
            return Set.copyOf(values);
        }
        values.remove(values.size() - 1);
        return Set.copyOf(values);
    }

    private static boolean knownValue(String value) {
        String normalized = normalize(value);
        if (normalized == null) {
            return false;
        }
        return CATEGORY_SUGGESTIONS.contains(normalized)
                || SOURCE_KIND_SUGGESTIONS.contains(normalized)
                || BLOCK_GROUP_SUGGESTIONS.contains(normalized)
                || SOUND_ID_SUGGESTIONS.contains(normalized)
                || SUBTITLE_KEY_SUGGESTIONS.contains(normalized)
                || ENTITY_TYPE_SUGGESTIONS.contains(normalized);
    }

    /**
     * pageIndex is the clamped index actually used, and pageCount is at least 1 even when
     * suggestions is empty.
     */
    public record SuggestionPage(List<String> suggestions, int pageIndex, int pageCount) {
    }

    private record ParsedRule(String sourceKind, String sourceKey) {
    }

    private record ParsedHint(String entityType) {
    }
}
