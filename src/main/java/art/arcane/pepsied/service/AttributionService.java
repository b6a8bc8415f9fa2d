/*
 * Works out what produced an observed sound and returns an attribution with a source kind, label,
 * icon key and confidence. It tries a fixed order of sources: a tracked entity, a curated
 * non-entity rule, scoring of nearby living entities, a curated entity rule, a hint-mapped entity,
 * a block group taken from the sound id, weather, ambient or footstep text, general localized or
 * raw text, and finally a placeholder. Nearby candidates come from the entity lookup hooks and are
 * scored by distance and type match, then lowered when the runner-up is close. Curated and hint
 * mappings are loaded on construction and swapped by reloadMappings.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.EntitySnapshot;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.platform.PlatformEntityLookupHooks;
import art.arcane.pepsied.platform.PlatformTextHooks;
import art.arcane.pepsied.text.LocalizationKeyHumanizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class AttributionService {
    /**
     * Generic words removed from both metadata tokens and entity type tokens, so words like "hurt"
     * or "entity" never count as a type match.
     */
    private static final Set<String> ENTITY_HINT_STOP_WORDS = Set.of(
        "subtitles", "subtitle", "entity", "entities", "mob", "mobs",
        "ambient", "hurt", "death", "attack", "attacks", "attacking",
        "shoot", "shot", "sound", "sounds", "step", "footstep",
        "fall", "small", "big", "living", "creature", "voice", "event", "events"
    );

    private final PlatformTextHooks textHooks;
    private final PlatformEntityLookupHooks entityLookupHooks;
    /**
     * Volatile so a reload on one thread is seen by later attribute calls on others; the two
     * fields are replaced one after the other, so a caller may briefly see new curated mappings
     * with old hint mappings.
     */
    private volatile CuratedSoundMappings curatedSoundMappings;
    private volatile EntityHintMappings entityHintMappings;

    public AttributionService(PlatformTextHooks textHooks, PlatformEntityLookupHooks entityLookupHooks) {
        this.textHooks = textHooks;
        this.entityLookupHooks = entityLookupHooks;
        // Loading here keeps both mapping fields non-null before any attribute call, since
        // curatedRule and entityHint dereference them without checks.
        reloadMappings();
    }

    public void reloadMappings() {
        this.curatedSoundMappings = CuratedSoundMappings.load();
        this.entityHintMappings = EntityHintMappings.load();
    }

    /**
     * Each step returns as soon as it yields a result, so earlier steps take precedence; the
     * result is empty only when every step fails and the placeholder is disabled.
     */
    public Optional<SoundAttribution> attribute(SoundObservation observation, ConfigSnapshot config) {
        Optional<SoundAttribution> trackedEntityAttribution = trackedEntityAttribution(observation, config);
        if (trackedEntityAttribution.isPresent()) {
            return trackedEntityAttribution;
        }

        Optional<CuratedAttributionRule> curatedRule = curatedRule(observation);
        Optional<SoundAttribution> curatedAttribution = curatedAttribution(curatedRule.orElse(null), config);
        // Curated entity rules are held back so that an actual nearby entity of that type can be
        // named first; they are returned later, only if nearby scoring finds nothing.
        if (curatedAttribution.isPresent() && curatedAttribution.get().sourceKind() != SourceKind.ENTITY) {
            return curatedAttribution;
        }

        // The hint is computed once and shared by the nearby search and the mapped-entity
        // fallback.
        Optional<EntityHintRule> entityHint = entityHint(observation);
        Optional<SoundAttribution> nearbyEntityAttribution = nearbyEntityAttribution(
            observation,
            config,
            entityHint.orElse(null),
            curatedEntityRule(curatedRule.orElse(null))
        );
        if (nearbyEntityAttribution.isPresent()) {
            return nearbyEntityAttribution;
        }

        if (curatedAttribution.isPresent()) {
            return curatedAttribution;
        }

        Optional<SoundAttribution> mappedEntityAttribution = mappedEntityAttribution(entityHint.orElse(null), observation, config);
        if (mappedEntityAttribution.isPresent()) {
            return mappedEntityAttribution;
        }

        Optional<SoundAttribution> inferredBlockGroup = inferBlockGroup(observation);
        if (inferredBlockGroup.isPresent()) {
            return inferredBlockGroup;
        }

        // Once the weather test matches, this branch's result is returned even if both lookups are
        // empty, so no later step runs for weather-like sounds; the ambient and footstep branches
        // behave the same way.
        if (isWeatherLike(observation)) {
            return localizedTextAttribution(observation, SourceKind.WEATHER, 0.55)
                .or(() -> textFromObservation(observation, SourceKind.WEATHER, 0.50, config));
        }

        if (isAmbientLike(observation)) {
            return localizedTextAttribution(observation, SourceKind.AMBIENT, 0.50)
                .or(() -> textFromObservation(observation, SourceKind.AMBIENT, 0.45, config));
        }

        if (SoundObservationPredicates.looksLikeFootsteps(observation)) {
            return localizedTextAttribution(observation, SourceKind.TEXT_ONLY, 0.50)
                .or(() -> textFromObservation(observation, SourceKind.TEXT_ONLY, 0.45, config));
        }

        // General text gets higher confidence than the weather, ambient and footstep branches
        // above, 0.70 localized and 0.65 resolved.
        Optional<SoundAttribution> localizedText = localizedTextAttribution(observation, SourceKind.TEXT_ONLY, 0.70);
        if (localizedText.isPresent()) {
            return localizedText;
        }

        Optional<SoundAttribution> resolvedText = textFromObservation(observation, SourceKind.TEXT_ONLY, 0.65, config);
        if (resolvedText.isPresent()) {
            return resolvedText;
        }

        // Both flags must be set; the placeholder carries confidence 0.25 and is marked as a text
        // fallback.
        if (config.allowTextFallback() && config.allowPlaceholderText()) {
            return Optional.of(new SoundAttribution(
                SourceKind.UNKNOWN,
                null,
                null,
                config.placeholderText(),
                null,
                0.25,
                true
            ));
        }

        return Optional.empty();
    }

    /**
     * Confidence 0.99 because the observation names the entity directly rather than inferring it
     * from position or text.
     */
    private Optional<SoundAttribution> trackedEntityAttribution(SoundObservation observation, ConfigSnapshot config) {
        if (!observation.hasTrackedEntity()) {
            return Optional.empty();
        }
        EntitySnapshot entity = observation.trackedEntity();
        // Invalid snapshots, non-living entities and the local player are never attributed; the
        // nearby search applies the same filter.
        if (!entity.valid() || !entity.living() || entity.localPlayer()) {
            return Optional.empty();
        }
        if (!entityTypeAllowed(entity.entityTypeKey(), config)) {
            return Optional.empty();
        }
        return Optional.of(new SoundAttribution(
            SourceKind.ENTITY,
            entity.entityUuid(),
            entity.entityTypeKey(),
            entity.effectiveDisplayName(),
            entity.effectiveIconKey(),
            0.99,
            false
        ));
    }

    private Optional<CuratedAttributionRule> curatedRule(SoundObservation observation) {
        return this.curatedSoundMappings.lookup(observation.soundId());
    }

    /**
     * With validateEntityAttribution set, an entity-kind rule yields nothing here and can only be
     * used through the nearby search, which requires a real entity of that type.
     */
    private Optional<SoundAttribution> curatedAttribution(CuratedAttributionRule rule, ConfigSnapshot config) {
        if (rule == null) {
            return Optional.empty();
        }
        if (rule.sourceKind() == SourceKind.ENTITY && config.validateEntityAttribution()) {
            return Optional.empty();
        }
        return Optional.of(new SoundAttribution(
            rule.sourceKind(),
            null,
            rule.sourceKey(),
            rule.label(),
            rule.iconKey(),
            rule.confidence(),
            false
        ));
    }

    private CuratedAttributionRule curatedEntityRule(CuratedAttributionRule rule) {
        if (rule == null || rule.sourceKind() != SourceKind.ENTITY) {
            return null;
        }
        return rule;
    }

    /**
     * A direct subtitle-key match is preferred; token lookup is used only when the key gives no
     * hint.
     */
    private Optional<EntityHintRule> entityHint(SoundObservation observation) {
        Optional<EntityHintRule> subtitleKeyHint = this.entityHintMappings.lookupBySubtitleKey(observation.subtitleKey());
        if (subtitleKeyHint.isPresent()) {
            return subtitleKeyHint;
        }
        return this.entityHintMappings.lookupByTokens(metadataTokens(observation));
    }

    /**
     * The expected type comes first from parsing the sound id or subtitle key, then from the hint
     * rule, then from the curated rule's source key; a set expected type restricts scoring to that
     * type.
     */
    private Optional<SoundAttribution> nearbyEntityAttribution(SoundObservation observation, ConfigSnapshot config, EntityHintRule entityHintRule, CuratedAttributionRule curatedEntityRule) {
        boolean footsteps = SoundObservationPredicates.looksLikeFootsteps(observation);
        String expectedEntityType = expectedEntityType(observation);
        if (expectedEntityType == null && entityHintRule != null) {
            expectedEntityType = entityHintRule.entityTypeKey();
        }
        if (expectedEntityType == null && curatedEntityRule != null) {
            expectedEntityType = curatedEntityTypeKey(curatedEntityRule);
        }
        boolean entityLike = soundsLikeEntity(observation) || entityHintRule != null || curatedEntityRule != null;

        // A footstep with no type, hint or curated rule offers nothing to choose among nearby
        // entities, so no search is made.
        if (footsteps && expectedEntityType == null && entityHintRule == null && curatedEntityRule == null) {
            return Optional.empty();
        }
        if (!entityLike && expectedEntityType == null && isObviouslyNonEntitySound(observation)) {
            return Optional.empty();
        }
        // Without any entity sign and without an expected type, the sound is not searched for an
        // entity.
        if (!entityLike && expectedEntityType == null) {
            return Optional.empty();
        }

        List<String> metadataTokens = metadataTokens(observation);
        // The search is bounded by the configured radius and candidate limit around the sound
        // origin.
        List<EntitySnapshot> candidates = this.entityLookupHooks.findNearbyLivingEntities(
            observation.origin(),
            config.maxEntitySearchRadius(),
            config.nearbyEntityCandidateLimit()
        );
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        List<ScoredEntityCandidate> scoredCandidates = new ArrayList<>();
        for (EntitySnapshot candidate : candidates) {
            if (!candidate.valid() || !candidate.living() || candidate.localPlayer()) {
                continue;
            }
            if (!entityTypeAllowed(candidate.entityTypeKey(), config)) {
                continue;
            }
            double score = scoreEntityCandidate(candidate, observation, expectedEntityType, entityHintRule, metadataTokens, config.maxEntitySearchRadius());
            // Zero scores mean the candidate was out of range, of the wrong type, or too far for
            // the untyped close-range tier, so they are dropped.
            if (score > 0.0D) {
                scoredCandidates.add(new ScoredEntityCandidate(candidate, score));
            }
        }
        if (scoredCandidates.isEmpty()) {
            return Optional.empty();
        }
        // Descending order puts the best candidate first and the runner-up second for the
        // ambiguity check.
        scoredCandidates.sort(Comparator.comparingDouble(ScoredEntityCandidate::score).reversed());

        ScoredEntityCandidate best = scoredCandidates.get(0);
        double secondBestScore = scoredCandidates.size() > 1 ? scoredCandidates.get(1).score() : 0.0D;
        // For example best 0.90 and second 0.86 differ by 0.04, below 0.05, so the confidence
        // drops by 0.22 to 0.68.
        double confidence = applyAmbiguityPenalty(best.score(), secondBestScore);

        // Typed matches need 0.72 and untyped 0.60; footsteps raise these to 0.80 and 0.72. With a
        // typed best of 0.90 and the 0.68 from the example above, the result is empty.
        double minimumConfidence = expectedEntityType != null ? 0.72 : 0.60;
        if (footsteps) {
            minimumConfidence = Math.max(minimumConfidence, expectedEntityType != null ? 0.80 : 0.72);
        }
        if (confidence < minimumConfidence) {
            return Optional.empty();
        }

        EntitySnapshot entity = best.snapshot();
        return Optional.of(new SoundAttribution(
            SourceKind.ENTITY,
            entity.entityUuid(),
            entity.entityTypeKey(),
            entity.effectiveDisplayName(),
            entity.effectiveIconKey(),
            confidence,
            false
        ));
    }

    /**
     * Names an entity type without locating an entity, so it runs only when validation is off and
     * never for footsteps; the hint rule is preferred over a type parsed from the sound.
     */
    private Optional<SoundAttribution> mappedEntityAttribution(EntityHintRule entityHintRule, SoundObservation observation, ConfigSnapshot config) {
        if (config.validateEntityAttribution()) {
            return Optional.empty();
        }
        if (SoundObservationPredicates.looksLikeFootsteps(observation)) {
            return Optional.empty();
        }
        if (entityHintRule != null && entityTypeAllowed(entityHintRule.entityTypeKey(), config)) {
            return Optional.of(new SoundAttribution(
                SourceKind.ENTITY,
                null,
                entityHintRule.entityTypeKey(),
                entityHintRule.label(),
                entityHintRule.iconKey(),
                entityHintRule.confidence(),
                false
            ));
        }
        // For example "minecraft:iron_golem" becomes label "Iron Golem" and icon
        // "entity.iron_golem" at fixed confidence 0.62.
        String expectedEntityType = expectedEntityType(observation);
        if (expectedEntityType == null || !entityTypeAllowed(expectedEntityType, config)) {
            return Optional.empty();
        }
        return Optional.of(new SoundAttribution(
            SourceKind.ENTITY,
            null,
            expectedEntityType,
            humanizeEntityTypeKey(expectedEntityType),
            iconKeyForEntityType(expectedEntityType),
            0.62,
            false
        ));
    }

    /**
     * The source key is trimmed and lowercased so it compares like parsed types; a blank key gives
     * null, leaving no expected type.
     */
    private String curatedEntityTypeKey(CuratedAttributionRule rule) {
        if (rule == null || rule.sourceKey() == null) {
            return null;
        }
        String normalized = rule.sourceKey().trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Scores fall into tiers: expected type, then type tokens found in the metadata, then the hint
     * rule's type, then a bare close-range match. Each tier rises as distance shrinks and is
     * capped below the next tier's ceiling.
     */
    private double scoreEntityCandidate(EntitySnapshot candidate, SoundObservation observation, String expectedEntityType, EntityHintRule entityHintRule, List<String> metadataTokens, double maxSearchRadius) {
        double distance = candidate.distanceTo(observation.origin());
        if (distance > maxSearchRadius) {
            return 0.0D;
        }
        // The 0.001 floor avoids dividing by zero when the radius is zero; the result runs from 0
        // at the origin to 1 at the radius.
        double normalizedDistance = Math.min(distance / Math.max(maxSearchRadius, 0.001D), 1.0D);

        // With an expected type, a candidate of another type scores zero outright and never
        // reaches the token or proximity tiers. At radius 16 and distance 4, normalized 0.25 gives
        // 0.82 + 0.75 * 0.12 = 0.91.
        if (expectedEntityType != null) {
            if (!candidate.matchesEntityType(expectedEntityType)) {
                return 0.0D;
            }
            return clamp(0.82D + ((1.0D - normalizedDistance) * 0.12D), 0.0D, 0.96D);
        }

        int matchedTypeTokens = matchedTypeTokenCount(candidate.entityTypeKey(), metadataTokens);
        if (matchedTypeTokens > 0) {
            // Two or more shared tokens earn 0.18 and a cap of 0.88, one earns 0.10 and a cap of
            // 0.78; one token at normalized distance 0.25 gives 0.775.
            double overlapBoost = matchedTypeTokens >= 2 ? 0.18D : 0.10D;
            return clamp(0.60D + overlapBoost + ((1.0D - normalizedDistance) * 0.10D), 0.0D, matchedTypeTokens >= 2 ? 0.88D : 0.78D);
        }

        if (entityHintRule != null && candidate.matchesEntityType(entityHintRule.entityTypeKey())) {
            return clamp(entityHintRule.confidence() + ((1.0D - normalizedDistance) * 0.08D), 0.0D, 0.90D);
        }

        // The close range is 15% of the radius kept within 1.5 to 3.0: radius 16 gives 2.4, radius
        // 30 gives 3.0, radius 8 gives 1.5.
        double closeRange = Math.min(3.0D, Math.max(1.5D, maxSearchRadius * 0.15D));
        if (distance > closeRange) {
            return 0.0D;
        }
        return clamp(0.54D + ((1.0D - (distance / closeRange)) * 0.10D), 0.0D, 0.64D);
    }

    /**
     * A missing or zero runner-up leaves the score unchanged; otherwise the penalty is 0.22, 0.12
     * or 0.05 as the gap is under 0.05, 0.10 or 0.18, and no penalty from 0.18 up.
     */
    private double applyAmbiguityPenalty(double bestScore, double secondBestScore) {
        double delta = bestScore - secondBestScore;
        if (secondBestScore <= 0.0D) {
            return bestScore;
        }
        if (delta < 0.05D) {
            return clamp(bestScore - 0.22D, 0.0D, 1.0D);
        }
        if (delta < 0.10D) {
            return clamp(bestScore - 0.12D, 0.0D, 1.0D);
        }
        if (delta < 0.18D) {
            return clamp(bestScore - 0.05D, 0.0D, 1.0D);
        }
        return bestScore;
    }

    /**
     * The key is lowercased before lookup, so the configured sets must hold lowercase keys; a
     * whitelist must contain the type, and the blocklist still applies after it. The key must be
     * non-null.
     */
    private boolean entityTypeAllowed(String entityTypeKey, ConfigSnapshot config) {
        String normalizedEntityType = entityTypeKey.toLowerCase(Locale.ROOT);
        if (config.hasEntityWhitelist() && !config.allowedEntityTypes().contains(normalizedEntityType)) {
            return false;
        }
        return !config.blockedEntityTypes().contains(normalizedEntityType);
    }

    /**
     * Block-group text is tried only for ids containing "block." or ".step"; step sounds get 0.58
     * and others 0.72.
     */
    private Optional<SoundAttribution> inferBlockGroup(SoundObservation observation) {
        if (!observation.soundId().contains("block.") && !observation.soundId().contains(".step")) {
            return Optional.empty();
        }
        String blockGroup = detectBlockGroup(observation.soundId());
        if (blockGroup == null) {
            return Optional.empty();
        }
        double confidence = observation.soundId().contains(".step") ? 0.58 : 0.72;
        // The label is the humanized group, such as "Stone", and the icon key is "block." plus the
        // group.
        return Optional.of(new SoundAttribution(
            SourceKind.BLOCK_GROUP,
            null,
            blockGroup,
            humanize(blockGroup),
            "block." + blockGroup,
            confidence,
            false
        ));
    }

    /**
     * A resolver result equal to the key itself is treated as no translation and dropped, so a raw
     * key is never shown here as localized text.
     */
    private Optional<SoundAttribution> localizedTextAttribution(SoundObservation observation, SourceKind sourceKind, double confidence) {
        if (!observation.hasSubtitleKey()) {
            return Optional.empty();
        }
        return this.textHooks.resolveText(observation.subtitleKey())
            .filter(localized -> !localized.equals(observation.subtitleKey()))
            .map(localized -> new SoundAttribution(sourceKind, null, null, localized, null, confidence, false));
    }

    private Optional<SoundAttribution> textFromObservation(SoundObservation observation, SourceKind sourceKind, double confidence, ConfigSnapshot config) {
        ResolvedFallbackText fallbackText = resolveFallbackText(observation, config);
        if (fallbackText == null) {
            return Optional.empty();
        }
        // Real subtitle text is raised to at least 0.85, while key-derived text keeps the passed
        // confidence and is flagged as a text fallback.
        double resolvedConfidence = fallbackText.usedTextFallback() ? confidence : Math.max(confidence, 0.85);
        return Optional.of(new SoundAttribution(sourceKind, null, null, fallbackText.text(), null, resolvedConfidence, fallbackText.usedTextFallback()));
    }

    /**
     * Subtitle text wins over the key; if that text looks like a localization key it is handled as
     * one, otherwise it is used as written. The key alone is used only when
     * allowSubtitleKeyFallback is set.
     */
    private ResolvedFallbackText resolveFallbackText(SoundObservation observation, ConfigSnapshot config) {
        if (observation.hasSubtitleText()) {
            ResolvedFallbackText subtitleText = resolveKeyLikeText(observation.subtitleText(), config.humanizeSubtitleKeyFallbacks());
            if (subtitleText != null) {
                return subtitleText;
            }
            return new ResolvedFallbackText(observation.subtitleText(), false);
        }
        if (observation.hasSubtitleKey() && config.allowSubtitleKeyFallback()) {
            return resolveKeyLikeText(observation.subtitleKey(), config.humanizeSubtitleKeyFallbacks());
        }
        return null;
    }

    /**
     * Null for blank or non-key text tells the caller to use the text literally; if humanizing is
     * off or yields null, the raw key is returned, still flagged as a fallback.
     */
    private ResolvedFallbackText resolveKeyLikeText(String candidate, boolean humanizeSubtitleKeyFallbacks) {
        if (candidate == null || candidate.isBlank()) {
            return null;
        }
        if (!LocalizationKeyHumanizer.looksLikeLocalizationKey(candidate)) {
            return null;
        }
        if (humanizeSubtitleKeyFallbacks) {
            String humanized = LocalizationKeyHumanizer.humanize(candidate);
            if (humanized != null) {
                return new ResolvedFallbackText(humanized, true);
            }
        }
        return new ResolvedFallbackText(candidate, true);
    }

    /**
     * Plain substring tests, so any sound id containing "rain" or "thunder" anywhere counts.
     */
    private boolean isWeatherLike(SoundObservation observation) {
        return "weather".equals(observation.category())
            || observation.soundId().contains("weather.")
            || observation.soundId().contains("rain")
            || observation.soundId().contains("thunder");
    }

    private boolean isAmbientLike(SoundObservation observation) {
        return "ambient".equals(observation.category())
            || observation.soundId().contains("ambient.")
            || observation.soundId().contains("cave")
            || observation.soundId().contains("wind");
    }

    /**
     * Used only to rule out an entity search in isObviouslyNonEntitySound.
     */
    private boolean isWaterLike(SoundObservation observation) {
        return observation.soundId().contains("swim")
            || observation.soundId().contains("splash")
            || observation.soundId().contains("water")
            || observation.soundId().contains("underwater")
            || observation.soundId().contains("bubble")
            || observation.soundId().contains("liquid")
            || observation.soundId().contains("paddle");
    }

    private boolean isObviouslyNonEntitySound(SoundObservation observation) {
        return isWeatherLike(observation)
            || isAmbientLike(observation)
            || isWaterLike(observation)
            || observation.soundId().contains("block.")
            || observation.soundId().contains("ui.")
            || observation.soundId().contains("music");
    }

    /**
     * A tracked entity counts here even though it failed the tracked-entity filters earlier.
     */
    private boolean soundsLikeEntity(SoundObservation observation) {
        return containsEntityHint(observation.soundId())
            || containsEntityHint(observation.subtitleKey())
            || observation.hasTrackedEntity();
    }

    private boolean containsEntityHint(String rawValue) {
        if (rawValue == null) {
            return false;
        }
        String normalized = rawValue.toLowerCase(Locale.ROOT);
        return normalized.contains(":entity.")
            || normalized.contains(".entity.")
            || normalized.contains(".mob.")
            || normalized.contains(".creature.")
            || normalized.contains(".living.")
            || normalized.startsWith("subtitles.entity.")
            || normalized.startsWith("entity.");
    }

    private String expectedEntityType(SoundObservation observation) {
        String fromSoundId = expectedEntityTypeFromSoundId(observation.soundId());
        if (fromSoundId != null) {
            return fromSoundId;
        }
        return expectedEntityTypeFromSubtitleKey(observation.subtitleKey());
    }

    /**
     * "minecraft:entity.zombie.ambient" gives "minecraft:zombie" and "entity.cow.hurt" gives
     * "minecraft:cow"; an entity segment with no following dot, as in "x:entity.foo", gives null.
     */
    private String expectedEntityTypeFromSoundId(String soundId) {
        String normalized = soundId.toLowerCase(Locale.ROOT);
        int entityPrefixIndex = normalized.indexOf(":entity.");
        if (entityPrefixIndex >= 0) {
            String namespace = normalized.substring(0, entityPrefixIndex);
            String remainder = normalized.substring(entityPrefixIndex + ":entity.".length());
            int separatorIndex = remainder.indexOf('.');
            if (separatorIndex <= 0) {
                return null;
            }
            String entityPath = remainder.substring(0, separatorIndex).trim();
            return entityPath.isEmpty() ? null : namespace + ":" + entityPath;
        }
        if (!normalized.startsWith("entity.")) {
            return null;
        }
        String remainder = normalized.substring("entity.".length());
        int separatorIndex = remainder.indexOf('.');
        if (separatorIndex <= 0) {
            return null;
        }
        String entityPath = remainder.substring(0, separatorIndex).trim();
        return entityPath.isEmpty() ? null : "minecraft:" + entityPath;
    }

    /**
     * The namespace is removed, the path is split on dots, underscores and dashes, and each part
     * is capitalized; if no parts remain, the original key is returned.
     */
    private String humanizeEntityTypeKey(String entityTypeKey) {
        String path = entityTypePath(entityTypeKey);
        String[] parts = path.split("[._-]");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.length() == 0 ? entityTypeKey : builder.toString();
    }

    private String iconKeyForEntityType(String entityTypeKey) {
        return "entity." + entityTypePath(entityTypeKey);
    }

    private String entityTypePath(String entityTypeKey) {
        int separatorIndex = entityTypeKey.indexOf(':');
        return separatorIndex >= 0 ? entityTypeKey.substring(separatorIndex + 1) : entityTypeKey;
    }

    /**
     * Three key shapes are recognised in order: a "subtitles.entity." prefix, an "entity." prefix,
     * and an embedded ".entity."; for example "subtitles.entity.zombie.ambient" yields
     * "minecraft:zombie".
     */
    private String expectedEntityTypeFromSubtitleKey(String subtitleKey) {
        if (subtitleKey == null || subtitleKey.isBlank()) {
            return null;
        }
        String normalized = subtitleKey.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("subtitles.entity.")) {
            return extractEntityTypeFromKeySegments(
                normalized.substring("subtitles.entity.".length()),
                true
            );
        }
        if (normalized.startsWith("entity.")) {
            return extractEntityTypeFromKeySegments(
                normalized.substring("entity.".length()),
                true
            );
        }
        int embeddedEntityIndex = normalized.indexOf(".entity.");
        // Requires at least one character after ".entity." so the segment parser receives a
        // non-empty string.
        if (embeddedEntityIndex >= 0 && embeddedEntityIndex + ".entity.".length() < normalized.length()) {
            return extractEntityTypeFromKeySegments(
                normalized.substring(embeddedEntityIndex + ".entity.".length()),
                true
            );
        }
        return null;
    }

    /**
     * At least two segments are needed, type then action. With three or more, a namespace-like
     * first segment forms "namespace:type", so "mymod.foo.hurt" yields "mymod:foo". Every call
     * here passes true for the default namespace.
     */
    private String extractEntityTypeFromKeySegments(String rawSegments, boolean allowDefaultMinecraftNamespace) {
        String[] segments = rawSegments.split("\\.");
        if (segments.length < 2) {
            return null;
        }
        if (segments.length >= 3 && looksLikeNamespaceToken(segments[0])) {
            return segments[0] + ":" + segments[1];
        }
        if (!allowDefaultMinecraftNamespace) {
            return null;
        }
        // A leading action word such as "ambient" means no type segment exists, so null rather
        // than "minecraft:ambient".
        return looksLikeSoundActionToken(segments[0]) ? null : "minecraft:" + segments[0];
    }

    /**
     * A namespace token has two or more characters, is not an action word, and holds only letters,
     * digits, underscores or dashes.
     */
    private boolean looksLikeNamespaceToken(String token) {
        return token != null
            && token.length() >= 2
            && !looksLikeSoundActionToken(token)
            && token.chars().allMatch(character -> character == '_' || character == '-' || Character.isLetterOrDigit(character));
    }

    private boolean looksLikeSoundActionToken(String token) {
        if (token == null) {
            return false;
        }
        return switch (token) {
            case "ambient", "hurt", "death", "attack", "step", "fall", "jump", "shoot", "fire", "idle", "warn", "roar", "scream", "whine", "hit", "break", "place", "land", "swim" -> true;
            default -> false;
        };
    }

    /**
     * LinkedHashSet drops repeats across the three sources while keeping first-seen order; the
     * returned list is immutable.
     */
    private List<String> metadataTokens(SoundObservation observation) {
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        collectTokens(tokens, observation.soundId());
        collectTokens(tokens, observation.subtitleKey());
        collectTokens(tokens, observation.subtitleText());
        return List.copyOf(tokens);
    }

    private void collectTokens(LinkedHashSet<String> tokens, String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return;
        }
        // For "entity.iron_golem.hurt" the split gives "entity", "iron", "golem", "hurt", and the
        // stop words leave "iron" and "golem"; any empty leading piece is dropped by the length
        // check.
        String[] splitTokens = rawValue.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
        for (String token : splitTokens) {
            if (token.length() < 3 || ENTITY_HINT_STOP_WORDS.contains(token)) {
                continue;
            }
            tokens.add(token);
        }
    }

    /**
     * The namespace is stripped and the path tokenized with the same filters as the metadata, so
     * "minecraft:iron_golem" against tokens "iron" and "golem" counts 2.
     */
    private int matchedTypeTokenCount(String entityTypeKey, List<String> metadataTokens) {
        if (metadataTokens.isEmpty()) {
            return 0;
        }
        String normalizedEntityType = entityTypeKey.toLowerCase(Locale.ROOT);
        String typePath = normalizedEntityType.contains(":") ? normalizedEntityType.substring(normalizedEntityType.indexOf(':') + 1) : normalizedEntityType;
        String[] entityTypeTokens = typePath.split("[^a-z0-9]+");
        int matches = 0;
        for (String entityTypeToken : entityTypeTokens) {
            if (entityTypeToken.length() < 3 || ENTITY_HINT_STOP_WORDS.contains(entityTypeToken)) {
                continue;
            }
            if (metadataTokens.contains(entityTypeToken)) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * The first matching word wins, so "block.sandstone.step" contains "stone" and becomes "stone"
     * rather than "sand"; reordering these checks changes results.
     */
    private String detectBlockGroup(String soundId) {
        String normalized = soundId.toLowerCase(Locale.ROOT);
        if (normalized.contains("stone")) return "stone";
        if (normalized.contains("wood") || normalized.contains("bamboo") || normalized.contains("cherry")) return "wood";
        if (normalized.contains("gravel")) return "gravel";
        if (normalized.contains("glass")) return "glass";
        if (normalized.contains("wool")) return "wool";
        if (normalized.contains("metal") || normalized.contains("anvil") || normalized.contains("chain")) return "metal";
        if (normalized.contains("sand")) return "sand";
        if (normalized.contains("slime")) return "slime";
        if (normalized.contains("snow") || normalized.contains("powder_snow")) return "snow";
        if (normalized.contains("grass") || normalized.contains("moss") || normalized.contains("azalea") || normalized.contains("roots") || normalized.contains("vine")) return "vegetation";
        return null;
    }

    /**
     * Same capitalizing split as humanizeEntityTypeKey but without namespace removal, and a token
     * with no parts gives an empty string.
     */
    private String humanize(String token) {
        String[] parts = token.split("[._-]");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record ScoredEntityCandidate(EntitySnapshot snapshot, double score) {
    }

    private record ResolvedFallbackText(String text, boolean usedTextFallback) {
    }
}
