/*
 * Describes one config setting taken by reflection from a component of the ConfigSnapshot record.
 * It converts that setting's value between the typed record value, TOML text, a UI text string and
 * raw key maps read from a file. fromComponent builds the definition: it takes section and key
 * from the ConfigOption annotation or from the snake-cased component name, adds alias input keys,
 * infers a value kind from the Java type and reads optional min/max bounds. Parsing bad input
 * falls back to the value in the default snapshot and records a ConfigProblem. parseUiValue turns
 * the first such problem into a ConfigValidationException.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.PlayerFootstepMarkerPolicy;
import art.arcane.pepsied.model.RenderMode;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConfigFieldDefinition {
	private final RecordComponent component;
	private final Method accessor;
	private final String section;
	private final String key;
	/**
	 * The canonical "section.key" comes first, followed by the aliases in annotation order.
	 * readFromConfig tries them in this order.
	 */
	private final List<String> inputKeys;
	private final ConfigValueKind kind;
	/**
	 * A bound of NaN means there is no limit on that side. NaN is what fromComponent stores when
	 * the component has no annotation.
	 */
	private final double min;
	private final double max;

	ConfigFieldDefinition(
		RecordComponent component,
		Method accessor,
		String section,
		String key,
		List<String> inputKeys,
		ConfigValueKind kind,
		double min,
		double max
	) {
		this.component = component;
		this.accessor = accessor;
		this.section = section;
		this.key = key;
		this.inputKeys = List.copyOf(inputKeys);
		this.kind = kind;
		this.min = min;
		this.max = max;
	}

	public String componentName() {
		return component.getName();
	}

	public String section() {
		return section;
	}

	public String key() {
		return key;
	}

	public String qualifiedKey() {
		return section + "." + key;
	}

	public ConfigValueKind kind() {
		return kind;
	}

	public double min() {
		return min;
	}

	public double max() {
		return max;
	}

	/**
	 * Booleans and the two enum kinds have a toggle or cycle control (toggledValue and
	 * cycledValue), so only the remaining kinds are edited as free text.
	 */
	public boolean usesTextField() {
		return kind != ConfigValueKind.BOOLEAN
			&& kind != ConfigValueKind.RENDER_MODE
			&& kind != ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY;
	}

	public String displayName() {
		return ConfigUiText.fieldDisplayName(this);
	}

	/**
	 * Calls the record accessor by reflection. A reflective failure is rethrown unchecked and
	 * names the qualified key.
	 */
	Object readValue(ConfigSnapshot snapshot) {
		try {
			return accessor.invoke(snapshot);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Unable to read config value for " + qualifiedKey(), exception);
		}
	}

	Object readFromConfig(
		Map<String, String> scalarValues,
		Map<String, List<String>> listValues,
		Object defaultValue,
		List<ConfigProblem> problems
	) {
		// The first input key that has a value wins, so the canonical key takes priority over
		// every alias. For example, if both "a.b" and an alias "old_b" are set, "a.b" is used.
		for (String inputKey : inputKeys) {
			// String sets are looked up only in the list map, so a scalar entry under the same key
			// is ignored for this kind.
			if (kind == ConfigValueKind.STRING_SET) {
				List<String> rawList = listValues.get(inputKey);
				if (rawList != null) {
					return parseStringSet(rawList, defaultValue);
				}
				continue;
			}

			String rawValue = scalarValues.get(inputKey);
			if (rawValue != null) {
				return parseScalar(rawValue, defaultValue, problems, inputKey);
			}
		}

		// No key present means the default is returned and no problem is recorded.
		return defaultValue;
	}

	public String formatUiValue(ConfigSnapshot snapshot) {
		return formatUiValue(readValue(snapshot));
	}

	public String formatUiValue(Object value) {
		if (value == null) {
			return "";
		}

		return switch (kind) {
			case STRING -> String.valueOf(value);
			case INTEGER, LONG, DOUBLE -> String.valueOf(value);
			case BOOLEAN -> Boolean.TRUE.equals(value) ? "true" : "false";
			case STRING_SET -> String.join(", ", castStringSet(value));
			case RENDER_MODE -> ((RenderMode) value).name().toLowerCase(Locale.ROOT);
			case PLAYER_FOOTSTEP_MARKER_POLICY -> ((PlayerFootstepMarkerPolicy) value).name().toLowerCase(Locale.ROOT);
		};
	}

	/**
	 * String-like values are wrapped in double quotes with embedded quotes backslash-escaped.
	 * Numbers and booleans are written through String.valueOf.
	 */
	public String formatTomlValue(ConfigSnapshot snapshot) {
		Object value = readValue(snapshot);
		return switch (kind) {
			case STRING -> "\"" + String.valueOf(value).replace("\"", "\\\"") + "\"";
			case STRING_SET -> renderStringSet(castStringSet(value));
			case RENDER_MODE -> "\"" + ((RenderMode) value).name().toLowerCase(Locale.ROOT) + "\"";
			case PLAYER_FOOTSTEP_MARKER_POLICY -> "\"" + ((PlayerFootstepMarkerPolicy) value).name().toLowerCase(Locale.ROOT) + "\"";
			default -> String.valueOf(value);
		};
	}

	public String defaultUiValue() {
		return formatUiValue(defaultValue());
	}

	/**
	 * String-set text is split on commas and normalized without any validation, so it never
	 * throws. Scalars use the qualified key as the problem key, and only the first problem's
	 * reason reaches the message.
	 */
	public Object parseUiValue(String rawValue) throws ConfigValidationException {
		Object defaultValue = defaultValue();
		if (kind == ConfigValueKind.STRING_SET) {
			return parseStringSet(splitCsv(rawValue), defaultValue);
		}

		List<ConfigProblem> problems = new ArrayList<>();
		Object parsed = parseScalar(rawValue, defaultValue, problems, qualifiedKey());
		if (!problems.isEmpty()) {
			ConfigProblem problem = problems.get(0);
			throw new ConfigValidationException(this, displayName() + ": " + problem.reason());
		}
		return parsed;
	}

	public String toggledValue(String currentRawValue) {
		if (kind != ConfigValueKind.BOOLEAN) {
			return currentRawValue;
		}

		// Boolean.parseBoolean treats any text other than a case-insensitive "true" as false, so
		// garbage input toggles to "true".
		return Boolean.parseBoolean(currentRawValue) ? "false" : "true";
	}

	public String cycledValue(String currentRawValue) {
		if (kind != ConfigValueKind.RENDER_MODE && kind != ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY) {
			return currentRawValue;
		}

		if (kind == ConfigValueKind.RENDER_MODE) {
			RenderMode[] modes = RenderMode.values();
			RenderMode current;
			try {
				current = RenderMode.valueOf(currentRawValue.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException exception) {
				current = RenderMode.AUTO;
			}
			// Advances in declaration order and wraps with the modulo, so the last constant goes
			// back to index 0. Unrecognized text first falls back to AUTO, so the result is
			// whichever constant follows AUTO.
			int nextIndex = (current.ordinal() + 1) % modes.length;
			return modes[nextIndex].name().toLowerCase(Locale.ROOT);
		}

		PlayerFootstepMarkerPolicy[] policies = PlayerFootstepMarkerPolicy.values();
		PlayerFootstepMarkerPolicy current;
		try {
			current = PlayerFootstepMarkerPolicy.valueOf(currentRawValue.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			current = PlayerFootstepMarkerPolicy.HIDE_LOCAL_PLAYER;
		}
		int nextIndex = (current.ordinal() + 1) % policies.length;
		return policies[nextIndex].name().toLowerCase(Locale.ROOT);
	}

	public String controlSummary(String currentRawValue) {
		if (kind == ConfigValueKind.BOOLEAN) {
			return Boolean.parseBoolean(currentRawValue) ? "On" : "Off";
		}
		if (kind == ConfigValueKind.RENDER_MODE || kind == ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY) {
			return ConfigSchema.humanizeToken(currentRawValue);
		}
		return currentRawValue;
	}

	/**
	 * Re-read from ConfigSnapshot.defaults() on every call rather than cached.
	 */
	Object defaultValue() {
		return readValue(ConfigSnapshot.defaults());
	}

	static ConfigFieldDefinition fromComponent(RecordComponent component) {
		Method accessor = component.getAccessor();
		ConfigOption option = component.getAnnotation(ConfigOption.class);
		// A missing annotation or a blank section both land in "general".
		String section = option == null ? "general" : option.section().trim().toLowerCase(Locale.ROOT);
		if (section.isEmpty()) {
			section = "general";
		}

		String key = option == null || option.key().isBlank()
			? ConfigSchema.toSnakeCase(component.getName())
			: option.key().trim().toLowerCase(Locale.ROOT);

		List<String> inputKeys = new ArrayList<>();
		inputKeys.add(section + "." + key);
		if (option != null) {
			for (String alias : option.aliases()) {
				if (alias != null && !alias.isBlank()) {
					// Aliases are stored as full keys, trimmed and lowercased, with no section
					// prefix added. Blank aliases are skipped.
					inputKeys.add(alias.trim().toLowerCase(Locale.ROOT));
				}
			}
		}

		return new ConfigFieldDefinition(
			component,
			accessor,
			section,
			key,
			inputKeys,
			inferKind(component),
			option == null ? Double.NaN : option.min(),
			option == null ? Double.NaN : option.max()
		);
	}

	/**
	 * Null input returns the default silently. Otherwise the value is trimmed before the
	 * kind-specific parser sees it.
	 */
	private Object parseScalar(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		if (rawValue == null) {
			return defaultValue;
		}

		String normalized = rawValue.trim();
		return switch (kind) {
			case BOOLEAN -> parseBoolean(normalized, defaultValue, problems, problemKey);
			case INTEGER -> parseInteger(normalized, defaultValue, problems, problemKey);
			case LONG -> parseLong(normalized, defaultValue, problems, problemKey);
			case DOUBLE -> parseDouble(normalized, defaultValue, problems, problemKey);
			// A blank string falls back to the default without recording a problem.
			case STRING -> normalized.isBlank() ? defaultValue : normalized;
			case RENDER_MODE -> parseRenderMode(normalized, defaultValue, problems, problemKey);
			case PLAYER_FOOTSTEP_MARKER_POLICY -> parsePlayerFootstepMarkerPolicy(normalized, defaultValue, problems, problemKey);
			case STRING_SET -> throw new IllegalStateException("String-set values must be parsed from a list");
		};
	}

	private Object parseBoolean(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		if (!"true".equalsIgnoreCase(rawValue) && !"false".equalsIgnoreCase(rawValue)) {
			problems.add(new ConfigProblem(problemKey, rawValue, "Expected true or false"));
			return defaultValue;
		}
		return Boolean.parseBoolean(rawValue);
	}

	private Object parseInteger(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		try {
			int parsed = Integer.parseInt(rawValue);
			if (!withinBounds(parsed)) {
				throw new IllegalArgumentException("Out of range");
			}
			return parsed;
		} catch (RuntimeException exception) {
			problems.add(new ConfigProblem(problemKey, rawValue, integerRangeMessage()));
			return defaultValue;
		}
	}

	private Object parseLong(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		try {
			long parsed = Long.parseLong(rawValue);
			if (!withinBounds(parsed)) {
				throw new IllegalArgumentException("Out of range");
			}
			return parsed;
		} catch (RuntimeException exception) {
			problems.add(new ConfigProblem(problemKey, rawValue, wholeNumberRangeMessage()));
			return defaultValue;
		}
	}

	private Object parseDouble(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		try {
			double parsed = Double.parseDouble(rawValue);
			if (!withinBounds(parsed)) {
				throw new IllegalArgumentException("Out of range");
			}
			return parsed;
		} catch (RuntimeException exception) {
			problems.add(new ConfigProblem(problemKey, rawValue, decimalRangeMessage()));
			return defaultValue;
		}
	}

	private Object parseRenderMode(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		try {
			// Matching is on the constant name, case-insensitive via uppercasing, so "edge_only"
			// matches EDGE_ONLY.
			return RenderMode.valueOf(rawValue.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			problems.add(new ConfigProblem(problemKey, rawValue, "Expected one of auto, edge_only, text_only"));
			return defaultValue;
		}
	}

	private Object parsePlayerFootstepMarkerPolicy(String rawValue, Object defaultValue, List<ConfigProblem> problems, String problemKey) {
		// Accepts several synonyms per policy. For example, "none" and "show" both give SHOW_ALL,
		// and "all" gives HIDE_ALL_PLAYERS.
		return switch (rawValue.toLowerCase(Locale.ROOT)) {
			case "show_all", "show", "enabled", "none" -> PlayerFootstepMarkerPolicy.SHOW_ALL;
			case "hide_local_player", "local_player", "localplayer" -> PlayerFootstepMarkerPolicy.HIDE_LOCAL_PLAYER;
			case "hide_all_players", "all_players", "all" -> PlayerFootstepMarkerPolicy.HIDE_ALL_PLAYERS;
			default -> {
				problems.add(new ConfigProblem(problemKey, rawValue, "Expected one of show_all, hide_local_player, hide_all_players"));
				yield defaultValue;
			}
		};
	}

	/**
	 * Both bounds are inclusive and each is optional on its own. For example, with min 0 and max
	 * NaN, -1 fails and 1e9 passes.
	 */
	private boolean withinBounds(double value) {
		if (!Double.isNaN(min) && value < min) {
			return false;
		}
		return Double.isNaN(max) || value <= max;
	}

	private String integerRangeMessage() {
		// The range appears in the message only when both bounds are set. With a single bound, the
		// generic wording is used.
		if (Double.isNaN(min) || Double.isNaN(max)) {
			return "Expected integer";
		}
		// The int casts truncate fractional bounds for display, so 0.5 shows as 0.
		return "Expected integer in range [" + (int) min + ", " + (int) max + "]";
	}

	private String wholeNumberRangeMessage() {
		if (Double.isNaN(min) || Double.isNaN(max)) {
			return "Expected whole number";
		}
		return "Expected whole number in range [" + (long) min + ", " + (long) max + "]";
	}

	private String decimalRangeMessage() {
		if (Double.isNaN(min) || Double.isNaN(max)) {
			return "Expected decimal";
		}
		return "Expected decimal in range [" + min + ", " + max + "]";
	}

	@SuppressWarnings("unchecked")
	private Set<String> castStringSet(Object value) {
		return (Set<String>) value;
	}

	/**
	 * Trims, lowercases and drops null or blank entries, and the LinkedHashSet removes duplicates.
	 * For example, [" A", "a", ""] gives {"a"}. An empty list gives an empty set, not the default.
	 * Set.copyOf returns an immutable set whose iteration order is not guaranteed.
	 */
	private Set<String> parseStringSet(List<String> entries, Object defaultValue) {
		if (entries == null) {
			return castStringSet(defaultValue);
		}

		Set<String> normalized = new LinkedHashSet<>();
		for (String entry : entries) {
			if (entry == null) {
				continue;
			}
			String candidate = entry.trim();
			if (!candidate.isEmpty()) {
				normalized.add(candidate.toLowerCase(Locale.ROOT));
			}
		}
		return Set.copyOf(normalized);
	}

	private List<String> splitCsv(String rawValue) {
		// Blank text yields an empty list, so clearing the UI field stores an empty set rather
		// than the default. The raw pieces are kept here and trimmed later in parseStringSet.
		if (rawValue == null || rawValue.isBlank()) {
			return List.of();
		}

		String[] split = rawValue.split(",");
		List<String> values = new ArrayList<>(split.length);
		for (String entry : split) {
			values.add(entry);
		}
		return values;
	}

	private String renderStringSet(Set<String> values) {
		List<String> rendered = new ArrayList<>(values.size());
		for (String value : values) {
			rendered.add("\"" + value.replace("\"", "\\\"") + "\"");
		}
		return "[" + String.join(", ", rendered) + "]";
	}

	private static ConfigValueKind inferKind(RecordComponent component) {
		Class<?> type = component.getType();
		// Primitive and boxed types map to the same kind. Any type not matched below throws while
		// the definition is being built.
		if (type == boolean.class || type == Boolean.class) {
			return ConfigValueKind.BOOLEAN;
		}
		if (type == int.class || type == Integer.class) {
			return ConfigValueKind.INTEGER;
		}
		if (type == long.class || type == Long.class) {
			return ConfigValueKind.LONG;
		}
		if (type == double.class || type == Double.class) {
			return ConfigValueKind.DOUBLE;
		}
		if (type == String.class) {
			return ConfigValueKind.STRING;
		}
		if (type == RenderMode.class) {
			return ConfigValueKind.RENDER_MODE;
		}
		if (type == PlayerFootstepMarkerPolicy.class) {
			return ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY;
		}
		// A component declared as Set is classed as a string set whatever its element type.
		if (type == Set.class || isStringSet(component.getGenericType())) {
			return ConfigValueKind.STRING_SET;
		}
		throw new IllegalStateException("Unsupported config field type for " + component.getName() + ": " + type.getName());
	}

	private static boolean isStringSet(Type genericType) {
		return genericType != null && genericType.getTypeName().contains("java.util.Set<java.lang.String>");
	}
}
