/*
 * Reads a key=value resource found beside a given class into an ordered map, skipping blank lines
 * and lines that start with # or !. It logs rather than throws: a missing resource or a read
 * failure gives an empty immutable map.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.SubtitlesVisualizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MappingFileLoader {
    private MappingFileLoader() {
    }

    public static Map<String, String> loadEntries(Class<?> owner, String resourcePath, String description) {
        // Class.getResourceAsStream resolves a path that starts with '/' from the classpath root.
        // Any other path is resolved relative to the owner's package.
        try (InputStream stream = owner.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                SubtitlesVisualizer.LOGGER.warn("No {} found at {}", description, resourcePath);
                return Map.of();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                Map<String, String> entries = new LinkedHashMap<>();
                String line;
                int lineNumber = 0;
                while ((line = reader.readLine()) != null) {
                    lineNumber++;
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                        continue;
                    }
                    int separatorIndex = trimmed.indexOf('=');
                    // A line is rejected when it has no '=' (-1), an empty key (0), or '=' as its
                    // last character. So "a=" and "=b" are each skipped with a warning naming the
                    // line number.
                    if (separatorIndex <= 0 || separatorIndex >= trimmed.length() - 1) {
                        SubtitlesVisualizer.LOGGER.warn(
                                "Ignoring malformed {} entry at {}:{}",
                                description,
                                resourcePath,
                                lineNumber
                        );
                        continue;
                    }
                    // Only the first '=' splits the line, so "a=b=c" maps a to "b=c". A repeated
                    // key takes the later value but keeps its first position in the map.
                    entries.put(trimmed.substring(0, separatorIndex).trim(), trimmed.substring(separatorIndex + 1).trim());
                }
                return entries;
            }
        } catch (IOException exception) {
            SubtitlesVisualizer.LOGGER.warn("Failed to load {} from {}", description, resourcePath, exception);
            return Map.of();
        }
    }
}
