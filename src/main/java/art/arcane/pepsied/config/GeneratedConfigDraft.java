/*
 * Keeps an editable set of config values as UI strings, one per schema field, keyed by the field's
 * qualified key. The constructor and resetToDefaults fill the set from a snapshot through the
 * schema. toggle, cycle and setRawValue each change one entry, and pages groups the fields into
 * per-section chunks for display. buildSnapshot gives the strings back to the schema, which
 * validates them and builds a new snapshot.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.model.ConfigSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeneratedConfigDraft {
    private final ConfigSchema schema;
    private final LinkedHashMap<String, String> rawValues;

    public GeneratedConfigDraft(ConfigSnapshot snapshot) {
        this.schema = ConfigSchema.instance();
        this.rawValues = new LinkedHashMap<>();
        loadFrom(snapshot);
    }

    /**
     * Splits each section's fields, in schema order, into pages of at most pageSize fields, and a
     * non-positive size becomes 1. Sections with no fields get no page. Example: 10 fields with
     * size 4 give ceil(2.5) = 3 chunks covering indices 0-3, 4-7 and 8-9.
     */
    public List<ConfigPage> pages(int entriesPerPage) {
        int pageSize = Math.max(1, entriesPerPage);
        List<ConfigPage> pages = new ArrayList<>();
        for (ConfigSectionDefinition section : schema.orderedSections()) {
            List<ConfigFieldDefinition> fields = schema.fieldsForSection(section.key());
            if (fields.isEmpty()) {
                continue;
            }

            int totalChunks = Math.max(1, (int) Math.ceil((double) fields.size() / pageSize));
            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                int start = chunkIndex * pageSize;
                int end = Math.min(fields.size(), start + pageSize);
                pages.add(new ConfigPage(section, chunkIndex, totalChunks, List.copyOf(fields.subList(start, end))));
            }
        }
        return List.copyOf(pages);
    }

    public String rawValue(ConfigFieldDefinition field) {
        // When no entry exists for the field's key, falls back to the field's default value
        // formatted for the UI.
        return rawValues.getOrDefault(field.qualifiedKey(), field.formatUiValue(field.defaultValue()));
    }

    public void setRawValue(ConfigFieldDefinition field, String rawValue) {
        // Null is stored as an empty string, so this path never puts null in the map.
        rawValues.put(field.qualifiedKey(), rawValue == null ? "" : rawValue);
    }

    public void toggle(ConfigFieldDefinition field) {
        setRawValue(field, field.toggledValue(rawValue(field)));
    }

    public void cycle(ConfigFieldDefinition field) {
        setRawValue(field, field.cycledValue(rawValue(field)));
    }

    public void resetToDefaults() {
        loadFrom(ConfigSnapshot.defaults());
    }

    public ConfigSnapshot buildSnapshot() throws ConfigValidationException {
        // The immutable copy hands over the current strings. A validation failure surfaces as
        // ConfigValidationException, and this method does not modify the draft.
        return schema.fromUiValues(Map.copyOf(rawValues));
    }

    private void loadFrom(ConfigSnapshot snapshot) {
        // Clearing first drops every earlier edit. After loading, the map holds one entry per
        // distinct qualified key, in the schema's field order.
        rawValues.clear();
        for (ConfigFieldDefinition field : schema.fields()) {
            rawValues.put(field.qualifiedKey(), field.formatUiValue(snapshot));
        }
    }

    public record ConfigPage(ConfigSectionDefinition section, int chunkIndex, int chunkCount,
                             List<ConfigFieldDefinition> fields) {
        public String title() {
            // A single-chunk section shows its plain name. Otherwise the chunk is shown 1-based,
            // so chunkIndex 1 of 3 reads "Name (2/3)".
            if (chunkCount <= 1) {
                return section.displayName();
            }
            return section.displayName() + " (" + (chunkIndex + 1) + "/" + chunkCount + ")";
        }
    }
}
