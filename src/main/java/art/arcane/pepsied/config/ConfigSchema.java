/*
 * Builds a config schema by reflecting over the ConfigSnapshot record. Each record component
 * becomes a field definition, and the record's constructor is looked up by the components' types
 * in declaration order. Reading from parsed config maps and reading from UI strings both walk the
 * fields in that order and collect one value per component name. buildSnapshot then passes those
 * values by position to the constructor. Rendering groups fields by section, orders the sections
 * by the numbers in the static table, and writes TOML-style lines with each section's comments
 * above its header.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.model.ConfigSnapshot;

import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class ConfigSchema {
    /**
     * INSTANCE is initialized before SECTION_DEFINITIONS, so the private constructor must not call
     * section() or anything else that reads the section table, which is still null at that point.
     */
    private static final ConfigSchema INSTANCE = new ConfigSchema();
    /**
     * Fixed section metadata; keys not listed here get a fallback from section().
     */
    private static final Map<String, ConfigSectionDefinition> SECTION_DEFINITIONS = createSections();

    /**
     * Kept in record component order, which must line up index for index with the constructor
     * parameters used by buildSnapshot.
     */
    private final List<ConfigFieldDefinition> fields;
    private final Map<String, ConfigFieldDefinition> fieldsById;
    private final Constructor<ConfigSnapshot> constructor;

    private ConfigSchema() {
        try {
            // The record components define both the field list and the canonical constructor signature.
            RecordComponent[] components = ConfigSnapshot.class.getRecordComponents();
            // parameterTypes and discoveredFields are filled at the same index so field i always
            // describes constructor parameter i.
            Class<?>[] parameterTypes = new Class<?>[components.length];
            List<ConfigFieldDefinition> discoveredFields = new ArrayList<>(components.length);
            for (int index = 0; index < components.length; index++) {
                parameterTypes[index] = components[index].getType();
                discoveredFields.add(ConfigFieldDefinition.fromComponent(components[index]));
            }
            this.fields = List.copyOf(discoveredFields);
            this.fieldsById = indexFields(discoveredFields);
            this.constructor = ConfigSnapshot.class.getDeclaredConstructor(parameterTypes);
            // Lets newInstance run even when the record or its constructor is not accessible from
            // this package.
            this.constructor.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            // Because this runs during static initialization, the failure reaches callers as a
            // class initialization error on first use of ConfigSchema.
            throw new IllegalStateException("Unable to initialize config schema", exception);
        }
    }

    public static ConfigSchema instance() {
        return INSTANCE;
    }

    public List<ConfigFieldDefinition> fields() {
        return this.fields;
    }

    /**
     * Returns null when no field has this qualified key.
     */
    public ConfigFieldDefinition field(String qualifiedKey) {
        return this.fieldsById.get(qualifiedKey);
    }

    /**
     * Yields one entry per distinct section used by the fields, first collected in field order.
     * The stable sort then orders them by number, so sections missing from the table (order
     * Integer.MAX_VALUE) come last in field order. Example: fields in debug, general, then custom
     * give general(0), debug(130), custom.
     */
    public List<ConfigSectionDefinition> orderedSections() {
        Set<String> seen = new LinkedHashSet<>();
        List<ConfigSectionDefinition> sections = new ArrayList<>();
        for (ConfigFieldDefinition field : this.fields) {
            if (seen.add(field.section())) {
                sections.add(section(field.section()));
            }
        }
        sections.sort(Comparator.comparingInt(ConfigSectionDefinition::order));
        return sections;
    }

    /**
     * Exact, case-sensitive match, in component order; an unknown key yields an empty immutable
     * list.
     */
    public List<ConfigFieldDefinition> fieldsForSection(String sectionKey) {
        List<ConfigFieldDefinition> sectionFields = new ArrayList<>();
        for (ConfigFieldDefinition field : this.fields) {
            if (field.section().equals(sectionKey)) {
                sectionFields.add(field);
            }
        }
        return List.copyOf(sectionFields);
    }

    public ConfigSectionDefinition section(String sectionKey) {
        // The fallback has no comment lines and is built fresh on every call rather than cached.
        return SECTION_DEFINITIONS.getOrDefault(sectionKey, new ConfigSectionDefinition(sectionKey, Integer.MAX_VALUE, List.of()));
    }

    /**
     * Each field's default comes from ConfigSnapshot.defaults(), so a missing or invalid entry can
     * fall back per field. Problems are buffered and passed to the consumer only after every field
     * is read, in field order, and before the snapshot is built.
     */
    public ConfigSnapshot read(Map<String, String> scalarValues, Map<String, List<String>> listValues, Consumer<ConfigProblem> problemConsumer) {
        ConfigSnapshot defaults = ConfigSnapshot.defaults();
        List<ConfigProblem> problems = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();

        for (ConfigFieldDefinition field : this.fields) {
            Object defaultValue = field.readValue(defaults);
            values.put(field.componentName(), field.readFromConfig(scalarValues, listValues, defaultValue, problems));
        }

        for (ConfigProblem problem : problems) {
            problemConsumer.accept(problem);
        }

        return buildSnapshot(values);
    }

    public ConfigSnapshot fromUiValues(Map<String, String> rawValues) throws ConfigValidationException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (ConfigFieldDefinition field : this.fields) {
            // A key absent from the UI map is filled with the field's default formatted as UI text
            // and then parsed back, so every field goes through the same parse path.
            String rawValue = rawValues.getOrDefault(field.qualifiedKey(), field.formatUiValue(field.defaultValue()));
            // The first value that fails to parse aborts the whole call with
            // ConfigValidationException; no partial snapshot is built.
            values.put(field.componentName(), field.parseUiValue(rawValue));
        }
        return buildSnapshot(values);
    }

    public String render(ConfigSnapshot snapshot) {
        String newline = System.lineSeparator();
        StringBuilder builder = new StringBuilder();
        builder.append("# Subtitles Visualizer client configuration").append(newline);
        builder.append("# Values are validated on load; invalid values fall back to safe defaults.").append(newline).append(newline);

        // Sections appear in orderedSections order, so a section is written only if at least one
        // field belongs to it.
        for (ConfigSectionDefinition section : orderedSections()) {
            for (String comment : section.comments()) {
                builder.append("# ").append(comment).append(newline);
            }
            builder.append('[').append(section.key()).append(']').append(newline);
            for (ConfigFieldDefinition field : fieldsForSection(section.key())) {
                // Only the short key is written, since the preceding [section] header supplies the
                // qualifier.
                builder.append(field.key()).append(" = ").append(field.formatTomlValue(snapshot)).append(newline);
            }
            builder.append(newline);
        }

        return builder.toString();
    }

    /**
     * Puts an underscore before each uppercase letter except at index 0 and lowercases it, e.g.
     * maxClusterDepth gives max_cluster_depth. Each capital in a run is split, so HUDScale gives
     * h_u_d_scale.
     */
    static String toSnakeCase(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isUpperCase(character)) {
                if (index > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(character));
                continue;
            }
            builder.append(character);
        }
        return builder.toString();
    }

    /**
     * Null or blank input gives an empty string.
     */
    public static String humanizeToken(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Underscores, dots and hyphens all become spaces. The first letter or digit after the
        // start or after a space is uppercased, and other characters are kept as they are.
        // Example: max_cluster_depth gives Max Cluster Depth, and minecraft:entity.zombie gives
        // Minecraft:entity Zombie.
        String normalized = value.replace('_', ' ').replace('.', ' ').replace('-', ' ');
        StringBuilder builder = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (capitalize && Character.isLetterOrDigit(character)) {
                builder.append(Character.toUpperCase(character));
                capitalize = false;
                continue;
            }
            builder.append(character);
            if (character == ' ') {
                capitalize = true;
            }
        }
        return builder.toString();
    }

    private ConfigSnapshot buildSnapshot(Map<String, Object> values) {
        try {
            Object[] arguments = new Object[this.fields.size()];
            for (int index = 0; index < this.fields.size(); index++) {
                ConfigFieldDefinition field = this.fields.get(index);
                // A component missing from the map falls back to the field's own default, so
                // callers may supply only some values.
                arguments[index] = values.getOrDefault(field.componentName(), field.defaultValue());
            }
            // A record constructor that throws is wrapped as InvocationTargetException and
            // reported below. A value of the wrong type raises IllegalArgumentException, which is
            // not a ReflectiveOperationException and propagates unwrapped.
            return this.constructor.newInstance(arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to build config snapshot", exception);
        }
    }

    private static Map<String, ConfigFieldDefinition> indexFields(List<ConfigFieldDefinition> discoveredFields) {
        Map<String, ConfigFieldDefinition> indexed = new LinkedHashMap<>();
        for (ConfigFieldDefinition field : discoveredFields) {
            // If two fields share a qualified key, the later one replaces the earlier in the
            // index, though both stay in fields.
            indexed.put(field.qualifiedKey(), field);
        }
        return Map.copyOf(indexed);
    }

    /**
     * Orders are spaced by ten and drive section order in rendered output. Comment strings are
     * written verbatim after "# " above each header.
     */
    private static Map<String, ConfigSectionDefinition> createSections() {
        Map<String, ConfigSectionDefinition> sections = new LinkedHashMap<>();
        sections.put("general", new ConfigSectionDefinition("general", 0, List.of(
                "Master toggles for the client runtime.",
                "Leave ignore_local_player_sounds enabled unless you want your own actions to create markers." )));
        sections.put("filters", new ConfigSectionDefinition("filters", 10, List.of(
                "High-priority visibility filters that run before or after attribution depending on the field.",
                "Whitelists only allow exact entries when they are non-empty." )));
        sections.put("categories", new ConfigSectionDefinition("categories", 20, List.of(
                "Category-level sound filters.",
                "The default release profile blocks ambient and weather categories to avoid noisy HUD spam." )));
        sections.put("sounds", new ConfigSectionDefinition("sounds", 30, List.of(
                "Exact sound-id allow/block rules.",
                "Use names like minecraft:entity.zombie.ambient." )));
        sections.put("entities", new ConfigSectionDefinition("entities", 40, List.of(
                "Nearby living-entity attribution settings.",
                "Lower search radius and candidate limit if you need stricter performance or fewer ambiguous guesses." )));
        sections.put("block_groups", new ConfigSectionDefinition("block_groups", 50, List.of(
                "Post-attribution filters for grouped block sounds.",
                "Use stable bucket names such as stone, wood, gravel, glass, wool, metal, sand, slime, snow, and vegetation." )));
        sections.put("rendering", new ConfigSectionDefinition("rendering", 60, List.of(
                "Core HUD presentation settings.",
                "Distance scales clamp how large or small markers can become, and max_cluster_depth limits overlapping stacks." )));
        sections.put("safe_area", new ConfigSectionDefinition("safe_area", 70, List.of(
                "HUD reservation settings for chat, hotbar, scoreboard, subtitles, and minimap corners.",
                "These values act as fallbacks when live UI detection cannot find a modded HUD element." )));
        sections.put("edge_mode", new ConfigSectionDefinition("edge_mode", 80, List.of(
                "Directional edge-cue settings.",
                "Force-arrow lists are useful for sounds that need extra directionality even when on-screen." )));
        sections.put("text_mode", new ConfigSectionDefinition("text_mode", 90, List.of(
                "Text fallback controls.",
                "Keep allow_text_fallback enabled for release builds unless you are testing icon-only behavior." )));
        sections.put("icons", new ConfigSectionDefinition("icons", 100, List.of(
                "Icon-confidence settings.",
                "Raise confidence_threshold to prefer text fallback more aggressively when attribution is uncertain." )));
        sections.put("occlusion", new ConfigSectionDefinition("occlusion", 110, List.of(
                "Occlusion alpha controls.",
                "minimum_occluded_alpha sets the darkest a blocked marker can get before it becomes hard to notice." )));
        sections.put("performance", new ConfigSectionDefinition("performance", 120, List.of(
                "Marker lifecycle and merge tuning.",
                "max_concurrent_markers and merge settings are the main knobs for heavy combat or farm scenarios." )));
        sections.put("debug", new ConfigSectionDefinition("debug", 130, List.of(
                "Debug tools for live tuning.",
                "write_attribution_report generates config/subtitles_visualizer-attribution-report.md while debug mode is active." )));
        // The table is immutable, and getOrDefault on it is the only lookup path.
        return Map.copyOf(sections);
    }
}
