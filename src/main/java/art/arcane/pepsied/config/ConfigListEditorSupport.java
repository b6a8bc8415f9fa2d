/*
 * Static helpers for editing string-set config fields as lists. They normalize comma-separated
 * text into trimmed, lowercase, deduplicated entries, choose hints from the field's key suffix and
 * switch subtitle-key entries between raw and humanized display.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.text.LocalizationKeyHumanizer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class ConfigListEditorSupport {
	private ConfigListEditorSupport() {
	}

	/**
	 * Splits on commas, normalizes each piece and keeps the first occurrence of each value. For
	 * example, "A, b,,a" gives [a, b].
	 */
	public static List<String> parseValues(String rawValue) {
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		if (rawValue == null || rawValue.isBlank()) {
			return List.of();
		}

		for (String entry : rawValue.split(",")) {
			String value = normalizeValue(entry);
			if (value != null) {
				normalized.add(value);
			}
		}
		return List.copyOf(normalized);
	}

	public static String serializeValues(List<String> values) {
		if (values == null || values.isEmpty()) {
			return "";
		}

		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		for (String value : values) {
			String normalizedValue = normalizeValue(value);
			if (normalizedValue != null) {
				normalized.add(normalizedValue);
			}
		}
		return String.join(", ", normalized);
	}

	public static String normalizeValue(String rawValue) {
		if (rawValue == null) {
			return null;
		}

		String normalized = rawValue.trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty() ? null : normalized;
	}

	public static boolean canAddValue(List<String> selectedValues, String rawValue) {
		String normalized = normalizeValue(rawValue);
		// The normalized input is compared with selectedValues as given, which assumes those are
		// already normalized.
		return normalized != null && !selectedValues.contains(normalized);
	}

	public static boolean isSubtitleKeyField(ConfigFieldDefinition field) {
		return field.key().endsWith("subtitle_keys");
	}

	public static boolean supportsHumanizedDisplay(ConfigFieldDefinition field) {
		return isSubtitleKeyField(field);
	}

	public static String displayValue(ConfigFieldDefinition field, String rawValue, boolean humanizeSubtitleKeys) {
		if (rawValue == null) {
			return "";
		}
		if (!humanizeSubtitleKeys || !isSubtitleKeyField(field)) {
			return rawValue;
		}

		String humanized = LocalizationKeyHumanizer.humanize(rawValue);
		return humanized == null ? rawValue : humanized;
	}

	/**
	 * Returns the form not currently shown: the raw key when humanized text is displayed, or the
	 * humanized text otherwise. Returns null when humanizing yields nothing different.
	 */
	public static String alternateDisplayValue(ConfigFieldDefinition field, String rawValue, boolean humanizeSubtitleKeys) {
		if (!supportsHumanizedDisplay(field) || rawValue == null || rawValue.isBlank()) {
			return null;
		}

		String humanized = LocalizationKeyHumanizer.humanize(rawValue);
		if (humanized == null || humanized.equals(rawValue)) {
			return null;
		}

		return humanizeSubtitleKeys ? rawValue : humanized;
	}

	public static List<String> defaultValues(ConfigFieldDefinition field) {
		// Goes through the UI text form of the default, so defaults get the same normalization as
		// user input.
		return parseValues(field.defaultUiValue());
	}

	/**
	 * Suffixes are checked in order, and "blocked_groups" must match the whole key.
	 */
	public static String searchHint(ConfigFieldDefinition field) {
		if (field.key().endsWith("sound_ids")) {
			return "Search sound ids or add one manually.";
		}
		if (field.key().endsWith("entity_types")) {
			return "Search entity ids or add one manually.";
		}
		if (field.key().endsWith("subtitle_keys")) {
			return "Search subtitle keys or add one manually.";
		}
		if (field.key().endsWith("source_kinds")) {
			return "Search source kinds or add one manually.";
		}
		if (field.key().endsWith("categories")) {
			return "Search categories or add one manually.";
		}
		if ("blocked_groups".equals(field.key())) {
			return "Search block groups or add one manually.";
		}
		return "Search entries or add one manually.";
	}

	public static String addButtonLabel(String searchValue) {
		String normalized = normalizeValue(searchValue);
		if (normalized == null) {
			return "Add";
		}

		// Values up to 14 characters are shown whole. Longer ones are cut to 11 characters plus
		// "...", which is also 14; for example, "abcdefghijklmnop" becomes "abcdefghijk...".
		String preview = normalized.length() <= 14 ? normalized : normalized.substring(0, 11) + "...";
		return "Add " + preview;
	}
}
