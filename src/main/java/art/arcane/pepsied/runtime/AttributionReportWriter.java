/*
 * Tracks sound intake results that show attribution gaps and keeps them as a Markdown report in
 * the config directory. Each result is sorted into one of four gap kinds and merged into an entry
 * keyed by gap kind, sound id, subtitle key and classification key. The whole file is then
 * rewritten from memory when the entry is new or enough time has passed since the last write. The
 * public methods are synchronized and share the entry map, the dirty flag and the last write time,
 * and flushNow writes out any pending changes at once.
 */
package art.arcane.pepsied.runtime;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.service.IntakeResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AttributionReportWriter {
    private static final String FILE_NAME = "subtitles_visualizer-attribution-report.md";
    /**
     * Minimum spacing between writes for repeat sightings; a first sighting skips this check.
     * Example: last write at 10000 ms and a result at 11200 ms gives 1200 < 1500, so there is no
     * write, while a result at 11500 ms triggers one.
     */
    private static final long MIN_FLUSH_INTERVAL_MS = 1500L;
    /**
     * Uses the system default time zone for both the header time and each entry's last-seen time.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z").withZone(ZoneId.systemDefault());

    private final Path reportPath;
    /**
     * Insertion order survives only as the final tie-breaker, because render sorts a copy with a
     * stable sort.
     */
    private final Map<String, ReportEntry> entries = new LinkedHashMap<>();

    /**
     * Starts at 0, so the first interval check compares against the raw timestamp.
     */
    private long lastFlushAtMs;
    /**
     * Set on every recorded sighting and cleared only after a successful write, so a failed write
     * is tried again on a later flush.
     */
    private boolean dirty;

    /**
     * Nothing is read from an existing report, so the first write replaces it with this instance's
     * entries only.
     */
    public AttributionReportWriter(Path configDirectory) {
        this.reportPath = configDirectory.resolve(FILE_NAME);
    }

    public Path reportPath() {
        return reportPath;
    }

    public synchronized void record(SoundObservation observation, IntakeResult result) {
        String gapKind = determineGapKind(result);
        // Results that are not a gap return before dirty is set, so they never cause a write.
        if (gapKind == null) {
            return;
        }

        SoundAttribution attribution = result.attribution();
        String key = buildEntryKey(gapKind, observation, attribution);
        // A new entry starts with count 0 and the record call below raises it to 1, which is what
        // the first-sighting flush check relies on.
        ReportEntry entry = entries.computeIfAbsent(key, ignored -> ReportEntry.create(gapKind, observation, result));
        entry.record(observation, result);
        dirty = true;

        // Timing uses the result's own timestamp, while the public flushNow uses the wall clock,
        // and both store into lastFlushAtMs.
        if (entry.count == 1 || result.timestampMs() - lastFlushAtMs >= MIN_FLUSH_INTERVAL_MS) {
            flushNow(result.timestampMs());
        }
    }

    public synchronized void flushNow() {
        flushNow(System.currentTimeMillis());
    }

    /**
     * On an IOException only a warning is logged, and both dirty and lastFlushAtMs stay unchanged
     * so the next eligible call retries.
     */
    private void flushNow(long nowMs) {
        if (!dirty) {
            return;
        }

        try {
            Files.createDirectories(reportPath.getParent());
            // writeString with default options creates or truncates the file, so each write
            // replaces the full report.
            Files.writeString(reportPath, render(nowMs), StandardCharsets.UTF_8);
            dirty = false;
            lastFlushAtMs = nowMs;
        } catch (IOException exception) {
            SubtitlesVisualizer.LOGGER.warn("Failed to write attribution report to {}", reportPath, exception);
        }
    }

    private String render(long nowMs) {
        String newline = System.lineSeparator();
        StringBuilder builder = new StringBuilder();
        builder.append("# Subtitles Visualizer Attribution Report").append(newline).append(newline);
        builder.append("Updated: ").append(TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(nowMs))).append(newline);
        builder.append("This report is populated while debug mode or the debug overlay is enabled.").append(newline);
        builder.append("It focuses on sounds that still need curated mapping review or confidence tuning.").append(newline).append(newline);

        // These count unique entries per gap kind, not total sightings, which are shown per entry
        // as "seen".
        long noAttributionCount = entries.values().stream().filter(item -> "no_attribution".equals(item.gapKind)).count();
        long lowConfidenceCount = entries.values().stream().filter(item -> "low_confidence".equals(item.gapKind)).count();
        long textFallbackCount = entries.values().stream().filter(item -> "text_fallback".equals(item.gapKind)).count();
        long placeholderCount = entries.values().stream().filter(item -> "placeholder_text".equals(item.gapKind)).count();

        builder.append("## Summary").append(newline).append(newline);
        builder.append("- unique entries: ").append(entries.size()).append(newline);
        builder.append("- no attribution: ").append(noAttributionCount).append(newline);
        builder.append("- low confidence: ").append(lowConfidenceCount).append(newline);
        builder.append("- text fallback: ").append(textFallbackCount).append(newline);
        builder.append("- placeholder text: ").append(placeholderCount).append(newline).append(newline);

        builder.append("## Entries").append(newline).append(newline);
        // The summary still prints with zeros before this early return.
        if (entries.isEmpty()) {
            builder.append("- none yet").append(newline);
            return builder.toString();
        }

        // Most frequently seen first, then most recently seen.
        List<ReportEntry> sortedEntries = new ArrayList<>(entries.values());
        // Example: counts 3, 5 and 3 with last-seen times 900, 100 and 500 give the order 5, then
        // 3@900, then 3@500.
        sortedEntries.sort(Comparator.
                comparingInt((ReportEntry item) -> item.count).reversed().
                thenComparing(Comparator.comparingLong((ReportEntry item) -> item.lastSeenAtMs).reversed()));

        for (ReportEntry entry : sortedEntries) {
            builder.append("### ").append(entry.gapKind).append(": ").append(entry.soundId).append(newline);
            builder.append("- seen: ").append(entry.count).append(newline);
            builder.append("- last seen: ").append(TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(entry.lastSeenAtMs))).append(newline);
            builder.append("- category: ").append(orUnknown(entry.category)).append(newline);
            builder.append("- subtitle key: ").append(orUnknown(entry.subtitleKey)).append(newline);
            builder.append("- subtitle text: ").append(orUnknown(entry.subtitleText)).append(newline);
            builder.append("- source kind: ").append(orUnknown(entry.sourceKind)).append(newline);
            builder.append("- classification: ").append(orUnknown(entry.classificationKey)).append(newline);
            builder.append("- display text: ").append(orUnknown(entry.displayText)).append(newline);
            builder.append("- icon key: ").append(orUnknown(entry.iconKey)).append(newline);
            builder.append("- confidence: ").append(formatConfidence(entry.confidence)).append(newline);
            builder.append("- reason: ").append(orUnknown(entry.reason)).append(newline);
            // Unlike the other fields, the rule source line is left out entirely when null instead
            // of printing "(none)".
            if (entry.ruleSource != null) {
                builder.append("- rule source: ").append(entry.ruleSource).append(newline);
            }
            builder.append(newline);
        }

        return builder.toString();
    }

    /**
     * The reason checks come first, so they apply even to rejected results or ones without an
     * attribution. Only accepted results that have an attribution reach the later checks, where an
     * UNKNOWN source kind wins over a text fallback.
     */
    private String determineGapKind(IntakeResult result) {
        if ("no_attribution".equals(result.reason())) {
            return "no_attribution";
        }
        if ("confidence_below_threshold".equals(result.reason())) {
            return "low_confidence";
        }
        if (!result.accepted() || result.attribution() == null) {
            return null;
        }
        if (result.attribution().sourceKind() == SourceKind.UNKNOWN) {
            return "placeholder_text";
        }
        if (result.attribution().usedTextFallback()) {
            return "text_fallback";
        }
        return null;
    }

    private String buildEntryKey(String gapKind, SoundObservation observation, SoundAttribution attribution) {
        // Without an attribution this part is empty, so such entries group by sound id and
        // subtitle key alone.
        String classificationKey = attribution == null ? "" : safeLower(attribution.classificationKey());
        // Example: gap "text_fallback", sound id " Foo.Bar ", a null subtitle key and
        // classification "X" give "text_fallback|foo.bar||x".
        return gapKind + '|' + safeLower(observation.soundId()) + '|' + safeLower(observation.subtitleKey()) + '|' + classificationKey;
    }

    private static String safeLower(String value) {
        // Trimming and lowercasing with Locale.ROOT makes case and spacing variants share a key,
        // whatever the default locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String formatConfidence(double confidence) {
        // Always two decimals with a dot, e.g. 0.456 becomes "0.46".
        return String.format(Locale.ROOT, "%.2f", confidence);
    }

    private static String orUnknown(String value) {
        return value == null || value.isBlank() ? "(none)" : value;
    }

    /**
     * Aggregates the sightings of one key. Gap kind, sound id, category and subtitle key come only
     * from the first sighting, while the other text fields follow the latest non-blank value.
     */
    private static final class ReportEntry {
        private final String gapKind;
        private final String soundId;
        private final String category;
        private final String subtitleKey;
        private String subtitleText;
        private String sourceKind;
        private String classificationKey;
        private String displayText;
        private String iconKey;
        private double confidence;
        private String reason;
        private String ruleSource;
        private long lastSeenAtMs;
        private int count;

        private ReportEntry(String gapKind, String soundId, String category, String subtitleKey, String subtitleText,
                String sourceKind, String classificationKey, String displayText, String iconKey, double confidence,
                String reason, String ruleSource, long lastSeenAtMs, int count) {
            this.gapKind = gapKind;
            this.soundId = soundId;
            this.category = category;
            this.subtitleKey = subtitleKey;
            this.subtitleText = subtitleText;
            this.sourceKind = sourceKind;
            this.classificationKey = classificationKey;
            this.displayText = displayText;
            this.iconKey = iconKey;
            this.confidence = confidence;
            this.reason = reason;
            this.ruleSource = ruleSource;
            this.lastSeenAtMs = lastSeenAtMs;
            this.count = count;
        }

        /**
         * Fills the fields from the first sighting but with count 0, so the caller must still call
         * record on the result. The source kind is stored as the lowercased enum name, and
         * confidence is 0.0 when there is no attribution.
         */
        private static ReportEntry create(String gapKind, SoundObservation observation, IntakeResult result) {
            SoundAttribution attribution = result.attribution();
            return new ReportEntry(
                    gapKind,
                    observation.soundId(),
                    observation.category(),
                    observation.subtitleKey(),
                    observation.subtitleText(),
                    attribution == null ? null : attribution.sourceKind().name().toLowerCase(Locale.ROOT),
                    attribution == null ? null : attribution.classificationKey(),
                    attribution == null ? null : attribution.displayText(),
                    attribution == null ? null : attribution.iconKey(),
                    attribution == null ? 0.0D : attribution.confidence(),
                    result.reason(),
                    result.presentationDecision() == null ? null : result.presentationDecision().ruleSource(),
                    result.timestampMs(),
                    0);
        }

        /**
         * Each call adds one to the count and sets the last-seen time to this result's timestamp,
         * even if that is earlier than the stored one.
         */
        private void record(SoundObservation observation, IntakeResult result) {
            SoundAttribution attribution = result.attribution();
            count++;
            lastSeenAtMs = result.timestampMs();
            subtitleText = preferred(subtitleText, observation.subtitleText());
            sourceKind = preferred(sourceKind, attribution == null ? null : attribution.sourceKind().name().toLowerCase(Locale.ROOT));
            classificationKey = preferred(classificationKey, attribution == null ? null : attribution.classificationKey());
            displayText = preferred(displayText, attribution == null ? null : attribution.displayText());
            iconKey = preferred(iconKey, attribution == null ? null : attribution.iconKey());
            // Keeps the highest confidence seen, so the 0.0 used for a missing attribution never
            // lowers it.
            confidence = Math.max(confidence, attribution == null ? 0.0D : attribution.confidence());
            reason = preferred(reason, result.reason());
            ruleSource = preferred(ruleSource, result.presentationDecision() == null ? null : result.presentationDecision().ruleSource());
        }

        /**
         * Example: preferred("a", "  ") returns "a", and preferred("a", "b") returns "b".
         */
        private static String preferred(String existing, String candidate) {
            return candidate == null || candidate.isBlank() ? existing : candidate;
        }
    }
}
