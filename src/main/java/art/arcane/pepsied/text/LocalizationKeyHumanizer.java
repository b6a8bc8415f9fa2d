/*
 * Turns dotted or colon-separated translation keys into title-cased display text, and separately
 * tests whether a string looks like such a key. humanize splits the key into segments, strips
 * leading sound or subtitle prefixes, an optional namespace and category words, trims trailing
 * noise words, drops repeated words and hands the rest to humanizeWords for capitalisation. The
 * only shared state is the immutable static word sets.
 */
package art.arcane.pepsied.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LocalizationKeyHumanizer {
    /**
     * Stripped only from the start of the key, and dropped again as whole words after underscores
     * and hyphens are split.
     */
    private static final Set<String> PREFIX_SEGMENTS = Set.of("subtitles", "subtitle", "sounds", "sound");
    private static final Set<String> CATEGORY_SEGMENTS = Set.of(
            "block",
            "blocks",
            "entity",
            "entities",
            "item",
            "items",
            "ambient",
            "weather",
            "music",
            "record",
            "records",
            "particle",
            "particles",
            "gui",
            "ui"
    );
    /**
     * Trimmed only from the end. "ambient" is also a category, so it is removed at either end of a
     * key.
     */
    private static final Set<String> NOISE_SUFFIXES = Set.of(
            "ambient",
            "click",
            "clicking",
            "clack",
            "clacking",
            "hurt",
            "death",
            "attack",
            "attacks",
            "attacking",
            "step",
            "footstep",
            "fall",
            "small",
            "big",
            "jump",
            "shoot",
            "shot",
            "fire",
            "idle",
            "warn",
            "warning",
            "roar",
            "scream",
            "whine",
            "hit",
            "break",
            "place",
            "land",
            "swim",
            "splash",
            "loop",
            "looping",
            "open",
            "close",
            "activate",
            "activated",
            "deactivate",
            "deactivated",
            "on",
            "off"
    );
    /**
     * "on" is also a noise suffix, so it can only appear lowercase in the middle of a key.
     */
    private static final Set<String> KEEP_LOWERCASE = Set.of("of", "the", "and", "or", "to", "from", "in", "on", "by");

    private LocalizationKeyHumanizer() {
    }

    /**
     * A space rejects at once. A subtitle prefix or any colon accepts regardless of the other
     * characters. Otherwise the string needs a dot and only lowercase letters, digits, dots,
     * underscores or hyphens, so "Block.Stone" is rejected and "minecraft:Stone" is accepted.
     */
    public static boolean looksLikeLocalizationKey(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        if (value.indexOf(' ') >= 0) {
            return false;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("subtitles.") || normalized.startsWith("subtitle.")) {
            return true;
        }
        if (normalized.indexOf(':') >= 0) {
            return true;
        }
        if (normalized.indexOf('.') < 0) {
            return false;
        }
        return normalized.chars().allMatch(character ->
                Character.isLowerCase(character)
                        || Character.isDigit(character)
                        || character == '.'
                        || character == '_'
                        || character == '-'
        );
    }

    public static String humanize(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }

        // Colons become dots so a namespace becomes its own segment, and the empty segments left
        // by ".." or a leading dot are dropped.
        List<String> segments = new ArrayList<>(Arrays.stream(
                        rawValue.toLowerCase(Locale.ROOT)
                                .replace(':', '.')
                                .split("\\.")
                )
                .filter(segment -> !segment.isBlank())
                .toList());
        if (segments.isEmpty()) {
            return null;
        }

        int start = 0;
        // Trace for "subtitles.minecraft.entity.zombie.hurt": the prefix moves start to 1, the
        // namespace rule to 2 and the category loop to 3, then the end trim drops "hurt", leaving
        // "Zombie".
        while (start < segments.size() && PREFIX_SEGMENTS.contains(segments.get(start))) {
            start++;
        }

        // Skip a leading namespace segment when a category segment follows it.
        if (start + 1 < segments.size()
                && isNamespaceLike(segments.get(start))
                && CATEGORY_SEGMENTS.contains(segments.get(start + 1))) {
            start++;
        }

        while (start < segments.size() && CATEGORY_SEGMENTS.contains(segments.get(start))) {
            start++;
        }

        int end = segments.size();
        // The end > start bound makes a key made only of noise words meet start >= end and return
        // null.
        while (end > start && NOISE_SUFFIXES.contains(segments.get(end - 1))) {
            end--;
        }

        if (start >= end) {
            return null;
        }

        List<String> keptSegments = segments.subList(start, end);
        String joined = String.join(" ", keptSegments)
                .replace('_', ' ')
                .replace('-', ' ')
                .trim();
        if (joined.isBlank()) {
            return null;
        }

        // The insertion-ordered set keeps the first occurrence of each word, so "stone_stone"
        // yields "Stone".
        LinkedHashSet<String> normalizedWords = new LinkedHashSet<>();
        for (String part : joined.split("\\s+")) {
            if (part.isBlank()) {
                continue;
            }
            // Category or prefix words hidden inside a segment are removed here: "block_of_iron"
            // keeps "of iron", which becomes "Of Iron". Noise words are not filtered again.
            if (PREFIX_SEGMENTS.contains(part) || CATEGORY_SEGMENTS.contains(part)) {
                continue;
            }
            normalizedWords.add(part);
        }

        if (normalizedWords.isEmpty()) {
            return null;
        }

        return humanizeWords(new ArrayList<>(normalizedWords));
    }

    /**
     * Accepts segments of at least two characters made only of lowercase letters, digits,
     * underscores or hyphens, unless the segment is itself a prefix or category word.
     */
    private static boolean isNamespaceLike(String segment) {
        if (segment == null || segment.length() < 2) {
            return false;
        }
        if (PREFIX_SEGMENTS.contains(segment) || CATEGORY_SEGMENTS.contains(segment)) {
            return false;
        }
        return segment.chars().allMatch(character ->
                Character.isLowerCase(character)
                        || Character.isDigit(character)
                        || character == '_'
                        || character == '-'
        );
    }

    private static String humanizeWords(List<String> words) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < words.size(); index++) {
            String word = words.get(index);
            if (word.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // index counts list positions, so the first word is capitalised even when it is a
            // small word like "of".
            if (index > 0 && KEEP_LOWERCASE.contains(word)) {
                builder.append(word);
                continue;
            }
            // Only the first character is upper-cased. The rest is already lowercase from
            // humanize.
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.length() == 0 ? null : builder.toString();
    }
}
