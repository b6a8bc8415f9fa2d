/*
 * Loads and saves the client config as a TOML file, named after the mod id, inside a given
 * directory. loadOrCreate writes and returns the defaults when the file is missing, and returns
 * defaults when the file cannot be read. Otherwise it parses each line into section-qualified
 * scalar or list values, which ConfigSchema.read turns into a ConfigSnapshot, logging each problem
 * the schema reports. save renders a snapshot through the same schema, so the parser only has to
 * cope with what render writes.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.ConfigSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ConfigRepository {
    private static final String FILE_NAME = SubtitlesVisualizer.MODID + "-client.toml";

    private final Path configPath;

    public ConfigRepository(Path configDirectory) {
        this.configPath = configDirectory.resolve(FILE_NAME);
    }

    public Path configPath() {
        return configPath;
    }

    public ConfigSnapshot loadOrCreate() {
        ConfigSchema schema = ConfigSchema.instance();
        // When the file is missing, the defaults are saved and returned. A failed write is only
        // logged, so the caller still gets a usable snapshot.
        if (!Files.exists(configPath)) {
            ConfigSnapshot defaults = ConfigSnapshot.defaults();
            try {
                save(defaults);
            } catch (IOException exception) {
                SubtitlesVisualizer.LOGGER.warn("Failed to write default config to {}", configPath, exception);
            }
            return defaults;
        }

        List<String> lines;
        try {
            lines = Files.readAllLines(configPath, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            SubtitlesVisualizer.LOGGER.warn("Failed to read config {}, using defaults", configPath, exception);
            return ConfigSnapshot.defaults();
        }

        // The subset of TOML that ConfigSchema.render writes: [section], key = value, "strings", [lists], # comments.
        Map<String, String> scalarValues = new LinkedHashMap<>();
        Map<String, List<String>> listValues = new LinkedHashMap<>();
        String section = "";
        for (String rawLine : lines) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }
            // A header needs brackets at both ends and no '='. Its name is trimmed and
            // lower-cased, so "[ Display ]" sets section "display" until the next header.
            if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int separator = line.indexOf('=');
            // An index of -1 means there is no '=', and 0 means an empty key. Either way the line
            // is skipped with a warning instead of failing the load.
            if (separator <= 0) {
                SubtitlesVisualizer.LOGGER.warn("Ignoring malformed config line '{}' in {}", rawLine, configPath);
                continue;
            }
            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            // A key "Enabled" under [display] becomes "display.enabled". Keys before any header
            // stay unqualified.
            String qualifiedKey = section.isEmpty() ? key : section + "." + key;
            String value = line.substring(separator + 1).trim();
            if (value.startsWith("[") && value.endsWith("]")) {
                List<String> entries = new ArrayList<>();
                // Every comma splits an entry, and blank entries are dropped, so ["a", "b",] gives
                // the list a, b, and [] gives an empty list.
                for (String entry : value.substring(1, value.length() - 1).split(",")) {
                    if (!entry.isBlank()) {
                        entries.add(unquote(entry.trim()));
                    }
                }
                listValues.put(qualifiedKey, entries);
            } else {
                // A key that appears twice keeps the later value, because put replaces the earlier
                // one.
                scalarValues.put(qualifiedKey, unquote(value));
            }
        }

        return schema.read(scalarValues, listValues, problem -> SubtitlesVisualizer.LOGGER.warn(
                "Invalid config value {} = '{}' in {}: {}; using the default",
                problem.qualifiedKey(),
                problem.rawValue(),
                configPath,
                problem.reason()));
    }

    public void save(ConfigSnapshot snapshot) throws IOException {
        // Creating the parent directories first lets the first save work when the config directory
        // does not exist yet.
        Files.createDirectories(configPath.getParent());
        Files.writeString(configPath, ConfigSchema.instance().render(snapshot), StandardCharsets.UTF_8);
    }

    /**
     * A '#' counts as a comment only outside quotes, and a quote preceded by a backslash does not
     * toggle quoting. For example, name = "a#b" # note keeps name = "a#b".
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"' && (index == 0 || line.charAt(index - 1) != '\\')) {
                quoted = !quoted;
            } else if (character == '#' && !quoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Only a value wrapped in quotes at both ends is changed: the outer quotes go and each \"
     * becomes ". A lone " is returned as is.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"");
        }
        return value;
    }
}
