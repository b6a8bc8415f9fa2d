/*
 * Turns config field and section definitions into display text for a settings screen: names,
 * descriptions, type and action labels, value previews, defaults and numeric ranges. Fixed wording
 * for specific qualified keys is checked first. Otherwise text is picked by substrings of the bare
 * key or by the field's kind. Previews trim the raw value, format it for the field's kind, and
 * shorten long text with abbreviate. No state is kept, and all members are static.
 */
package art.arcane.pepsied.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ConfigUiText {
    private ConfigUiText() {
    }

    /**
     * Exact matches on the section-qualified key get fixed names. Every other field falls back to
     * humanizeToken applied to the bare key, not the qualified one.
     */
    public static String fieldDisplayName(ConfigFieldDefinition field) {
        return switch (field.qualifiedKey()) {
            case "text_mode.allow_text_fallback" -> "Allow Placeholder Text";
            case "text_mode.allow_subtitle_key_fallback" -> "Allow Direct Subtitle-Key Fallback";
            case "edge_mode.show_directional_arrow" -> "Show Direction Token";
            case "edge_mode.force_arrow_sound_ids" -> "Force Direction Token Sounds";
            case "edge_mode.force_arrow_categories" -> "Force Direction Token Categories";
            case "filters.player_footstep_marker_policy" -> "Player Footstep Markers";
            case "occlusion.enable_occlusion_checks" -> "Enable Occlusion Checks";
            case "safe_area.reserve_minimap_corners" -> "Reserve Detected Minimap Corners";
            case "safe_area.corner_reserved_size" -> "Detected Minimap Corner Size";
            default -> ConfigSchema.humanizeToken(field.key());
        };
    }

    /**
     * With no section comments this builds a generic sentence from the display name. Otherwise it
     * joins the comment lines with single spaces into one paragraph.
     */
    public static String sectionSummary(ConfigSectionDefinition section) {
        if (section.comments().isEmpty()) {
            // Locale.ROOT keeps lowercasing the same on every system default locale, for example
            // with a Turkish locale.
            return "Settings for " + section.displayName().toLowerCase(Locale.ROOT) + ".";
        }
        return String.join(" ", section.comments());
    }

    /**
     * This switch has no default, so it must cover every ConfigValueKind; adding a constant to
     * that enum stops this from compiling until a label is added here. valuePreview follows the
     * same rule.
     */
    public static String fieldTypeLabel(ConfigFieldDefinition field) {
        return switch (field.kind()) {
            case BOOLEAN -> "Toggle";
            case INTEGER, LONG -> "Whole Number";
            case DOUBLE -> "Decimal";
            case STRING -> "Text";
            case STRING_SET -> "List";
            case RENDER_MODE, PLAYER_FOOTSTEP_MARKER_POLICY -> "Mode";
        };
    }

    /**
     * Numeric, STRING and STRING_SET fields all fall to "Edit", because only toggles and modes
     * have a one-click action.
     */
    public static String actionLabel(ConfigFieldDefinition field) {
        return switch (field.kind()) {
            case BOOLEAN -> "Toggle";
            case RENDER_MODE, PLAYER_FOOTSTEP_MARKER_POLICY -> "Cycle";
            default -> "Edit";
        };
    }

    /**
     * A null raw value is treated as empty text, so each kind can show its own empty wording, such
     * as "Empty", "No entries", "Auto" or "Show All".
     */
    public static String valuePreview(ConfigFieldDefinition field, String rawValue) {
        String normalized = rawValue == null ? "" : rawValue.trim();
        return switch (field.kind()) {
            // parseBoolean is true only for "true" in any letter case. Empty, null or any other
            // text shows "Off".
            case BOOLEAN -> Boolean.parseBoolean(normalized) ? "On" : "Off";
            case INTEGER, LONG, DOUBLE -> formatNumericPreview(field, normalized);
            case STRING -> normalized.isEmpty() ? "Empty" : quote(abbreviate(normalized, 30));
            case STRING_SET -> formatListPreview(normalized);
            case RENDER_MODE -> normalized.isEmpty() ? "Auto" : ConfigSchema.humanizeToken(normalized);
            case PLAYER_FOOTSTEP_MARKER_POLICY -> normalized.isEmpty() ? "Show All" : ConfigSchema.humanizeToken(normalized);
        };
    }

    /**
     * The first matching check wins, so order matters. The qualified-key cases come first, then
     * prefixes, then substrings, then a per-kind fallback. For example, "blocked_max_sounds" gets
     * the blocked_ wording and never reaches the max_ capacity check.
     */
    public static String fieldDescription(ConfigFieldDefinition field) {
        String key = field.key();
        String qualifiedKey = field.qualifiedKey();
        if ("text_mode.allow_text_fallback".equals(qualifiedKey)) {
            return "Allows the final placeholder label such as \"Unknown sound\" when nothing cleaner can be resolved. Localized subtitle text can still appear even if this is off.";
        }
        if ("text_mode.allow_subtitle_key_fallback".equals(qualifiedKey)) {
            return "Allows a direct fallback to the subtitle key when no subtitle text was supplied. If a sound already provides key-like subtitle text, that text can still appear.";
        }
        if ("edge_mode.show_directional_arrow".equals(qualifiedKey)) {
            return "Shows a short compass token like [N], [SW], or [E] beside the cue. This is not a separate arrow graphic.";
        }
        if ("safe_area.reserve_minimap_corners".equals(qualifiedKey)) {
            return "Reserves HUD space for minimap corners the detector can recognize. Unknown minimap mods may not trigger this reservation.";
        }
        if ("safe_area.corner_reserved_size".equals(qualifiedKey)) {
            return "Fallback square size reserved for each detected minimap corner.";
        }
        if ("occlusion.enable_occlusion_checks".equals(qualifiedKey)) {
            return "Samples terrain between you and the sound source so blocked cues can dim. Turn this off to disable occlusion checks entirely.";
        }
        if ("filters.player_footstep_marker_policy".equals(qualifiedKey)) {
            return "Controls player step sound markers: show all, hide only local-player footsteps, or hide footsteps from every player.";
        }
        if ("rendering.allow_cluster_spread".equals(qualifiedKey)) {
            return "Lets crowded markers shift around to make room for each other. Turn this off if you prefer overlapping cues to stay in place.";
        }
        if ("rendering.cluster_spacing".equals(qualifiedKey)) {
            return "Multiplier applied to how far crowded markers spread apart when the layout searches for room.";
        }
        if ("rendering.cluster_search_rings".equals(qualifiedKey)) {
            return "How many outward passes the layout tries when looking for open space for crowded markers.";
        }
        if (key.startsWith("blocked_")) {
            return "Matching entries are rejected before they reach the HUD.";
        }
        if (key.startsWith("allowed_")) {
            return "When this list has values, only matching entries are allowed.";
        }
        if (key.startsWith("edge_only_")) {
            return "Matching entries prefer edge cues instead of the default render mode.";
        }
        if (key.startsWith("text_only_")) {
            return "Matching entries force text labels instead of icon-heavy presentation.";
        }
        if (key.startsWith("force_arrow_")) {
            return "Matching entries always show the direction token.";
        }
        if (key.startsWith("iconless_")) {
            return "Matching entries skip icon badges and stay text-first.";
        }
        if (key.contains("placeholder")) {
            return "Fallback label shown when no subtitle or friendly text is available.";
        }
        if (key.contains("humanize") && key.contains("subtitle")) {
            return "Shortens raw subtitle keys like subtitles.block.sculk_sensor.clicking into readable labels when no localized subtitle exists.";
        }
        if (key.contains("validate") && key.contains("entity") && key.contains("attribution")) {
            return "Requires a tracked or nearby matching entity before entity labels and icons are shown. Disable this to allow sound-only entity guesses.";
        }
        if (key.contains("reserved")) {
            return "Fallback HUD space used when live UI detection cannot measure this area.";
        }
        if (key.startsWith("safe_margin")) {
            return "Extra edge padding kept clear for marker placement.";
        }
        // Order example: "max_fade_ms" matches here before the max_ check below, so it is
        // described as timing.
        if (key.endsWith("_ms")) {
            return "Timing control in milliseconds.";
        }
        // Order example: "max_radius" contains "radius", so it is described as a block distance
        // and not as a capacity limit.
        if (key.contains("radius")) {
            return "Distance limit measured in blocks.";
        }
        if (key.contains("scale")) {
            return "Size multiplier used when the HUD scales markers by distance.";
        }
        if (key.contains("alpha")) {
            return "Opacity floor used when a sound is blocked by terrain.";
        }
        if (key.contains("threshold")) {
            return "Confidence required before icons are preferred over text.";
        }
        if (key.contains("candidate_limit") || key.contains("max_")) {
            return "Capacity limit that controls how many items can stay active at once.";
        }
        if (field.kind() == ConfigValueKind.STRING_SET) {
            return "Comma-separated values with live suggestions where available.";
        }
        if (field.kind() == ConfigValueKind.BOOLEAN) {
            return "Turns this behavior on or off.";
        }
        if (field.kind() == ConfigValueKind.RENDER_MODE || field.kind() == ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY) {
            return "Use the main screen cycle button to rotate through the available modes.";
        }
        return "Generated from the shared config schema and validated on save.";
    }

    /**
     * For STRING_SET fields, the help text comes from ConfigListSuggestionCatalog. The numeric
     * kinds reach the range check, and a field with no bounds falls back to the generic validation
     * sentence.
     */
    public static String editorHint(ConfigFieldDefinition field) {
        if (field.kind() == ConfigValueKind.STRING_SET) {
            return ConfigListSuggestionCatalog.helperText(field);
        }
        if (field.kind() == ConfigValueKind.STRING) {
            return "Text values save exactly as typed after validation.";
        }
        if (field.kind() == ConfigValueKind.BOOLEAN) {
            return "Use the main screen toggle to flip this setting.";
        }
        if (field.kind() == ConfigValueKind.RENDER_MODE || field.kind() == ConfigValueKind.PLAYER_FOOTSTEP_MARKER_POLICY) {
            return "Use the main screen cycle button to rotate through the available modes.";
        }
        String range = rangeSummary(field);
        if (!range.isEmpty()) {
            return range;
        }
        return "Changes are validated before they are written to the config file.";
    }

    /**
     * This reuses valuePreview on the UI default. For example, a BOOLEAN field whose default is
     * "true" reads "Default: On".
     */
    public static String defaultSummary(ConfigFieldDefinition field) {
        return "Default: " + valuePreview(field, field.defaultUiValue());
    }

    /**
     * NaN marks a missing bound. If both bounds are NaN, the result is empty, which editorHint
     * takes to mean "no range". Example: a DOUBLE field with min 0 and max NaN gives "Allowed
     * range: 0 to +inf".
     */
    public static String rangeSummary(ConfigFieldDefinition field) {
        boolean hasMin = !Double.isNaN(field.min());
        boolean hasMax = !Double.isNaN(field.max());
        if (!hasMin && !hasMax) {
            return "";
        }

        String typeLabel = switch (field.kind()) {
            case INTEGER, LONG -> "Range";
            case DOUBLE -> "Allowed range";
            default -> "Valid range";
        };

        String min = hasMin ? formatBound(field, field.min()) : "-inf";
        String max = hasMax ? formatBound(field, field.max()) : "+inf";
        return typeLabel + ": " + min + " to " + max;
    }

    /**
     * The unit suffix is chosen from the key. "250" for a key ending in _ms shows "250 ms", and
     * "16" for a key containing "radius" shows "16 blocks". Any other value is returned as
     * trimmed, without parsing.
     */
    private static String formatNumericPreview(ConfigFieldDefinition field, String rawValue) {
        if (rawValue.isEmpty()) {
            return "Empty";
        }
        if (field.key().endsWith("_ms")) {
            return rawValue + " ms";
        }
        if (field.key().contains("radius")) {
            return rawValue + " blocks";
        }
        if (field.key().contains("alpha") || field.key().contains("threshold") || field.key().contains("scale")) {
            return rawValue;
        }
        return rawValue;
    }

    /**
     * Entries are split on commas and trimmed, and blank entries are dropped, so ", ," counts as
     * no entries. Example: "a, ,b,c" keeps a, b and c and shows "3 entries - a, b, ...". Fewer
     * entries leave room for longer shown names: 20 characters for one entry, 14 each for two.
     */
    private static String formatListPreview(String rawValue) {
        if (rawValue.isEmpty()) {
            return "No entries";
        }
        String[] split = rawValue.split(",");
        List<String> normalized = new ArrayList<>();
        for (String entry : split) {
            String candidate = entry.trim();
            if (!candidate.isEmpty()) {
                normalized.add(candidate);
            }
        }
        if (normalized.isEmpty()) {
            return "No entries";
        }
        if (normalized.size() == 1) {
            return "1 entry - " + abbreviate(normalized.get(0), 20);
        }
        if (normalized.size() == 2) {
            return "2 entries - " + abbreviate(normalized.get(0), 14) + ", " + abbreviate(normalized.get(1), 14);
        }
        return normalized.size() + " entries - " + abbreviate(normalized.get(0), 12) + ", " + abbreviate(normalized.get(1), 12) + ", ...";
    }

    /**
     * Integer kinds are cast to long. Other kinds drop ".0" from whole numbers, so 2.0 shows "2"
     * and 0.25 stays "0.25".
     */
    private static String formatBound(ConfigFieldDefinition field, double value) {
        return switch (field.kind()) {
            case INTEGER, LONG -> Long.toString((long) value);
            default -> Math.floor(value) == value ? Long.toString((long) value) : Double.toString(value);
        };
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Text longer than the limit is cut to limit minus 3 characters, then "..." is added. For
     * example, "abcdefghij" with limit 5 becomes "ab...". Below a limit of 4, at least one
     * character is kept, so the result is four characters long.
     */
    private static String abbreviate(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        return value.substring(0, Math.max(1, limit - 3)) + "...";
    }
}
