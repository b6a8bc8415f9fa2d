/*
 * Two rejection stages that return a reason string, or null when the observation may continue. The
 * first stage sees only the observation, config and runtime mode. The second sees the attribution
 * too and can catch player or local-player sounds that only the attribution reveals. Within each
 * stage the first failing check decides the reason. Whitelists apply only when the config reports
 * one; block lists always apply.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.PlayerFootstepMarkerPolicy;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.runtime.RuntimeModeState;

import java.util.Locale;

public final class VisibilityRulesService
{
    /**
     * Extra distance passed to the audibility estimate, and the volume at or below which a
     * resolved volume counts as silent.
     */
    private static final double AUDIBILITY_MARGIN_BLOCKS = 1.5D;
    private static final double MIN_RESOLVED_VOLUME = 0.001D;

    public String rejectBeforeAttribution(SoundObservation observation, ConfigSnapshot config, RuntimeModeState runtimeMode)
    {
        if(!runtimeMode.enabled())
        {
            return "runtime_disabled";
        }

        if(!observation.positional())
        {
            return "non_positional";
        }

        if(!observation.hasValidOrigin())
        {
            return "invalid_origin";
        }

        // The ownership flag alone is enough; the footstep heuristic also catches unowned steps
        // heard right at the listener.
        if(config.ignoreLocalPlayerSounds() && (observation.localPlayerOwned() || SoundObservationPredicates.looksLikeLocalPlayerFootstep(observation)))
        {
            return "local_player_sound";
        }

        if(rejectPlayerFootstep(observation, config.playerFootstepMarkerPolicy()))
        {
            return "player_footstep_policy";
        }

        // Only a resolved volume is checked; unresolved ones go straight to the range estimate.
        if(observation.hasResolvedVolume() && observation.effectiveVolume() <= MIN_RESOLVED_VOLUME)
        {
            return "inaudible_volume";
        }

        if(!observation.isEstimatedAudible(AUDIBILITY_MARGIN_BLOCKS))
        {
            return "outside_audible_range";
        }

        if(config.hasSoundWhitelist() && !config.allowedSoundIds().contains(observation.soundId()))
        {
            return "sound_not_whitelisted";
        }

        if(config.blockedSoundIds().contains(observation.soundId()))
        {
            return "blocked_by_sound_id";
        }

        // When a subtitle whitelist exists, an observation with no subtitle key is rejected.
        if(config.hasSubtitleWhitelist())
        {
            if(!observation.hasSubtitleKey() || !config.allowedSubtitleKeys().contains(observation.subtitleKey()))
            {
                return "subtitle_not_whitelisted";
            }
        }

        if(observation.hasSubtitleKey() && config.blockedSubtitleKeys().contains(observation.subtitleKey()))
        {
            return "blocked_by_subtitle_key";
        }

        if(config.hasCategoryWhitelist() && !config.allowedCategories().contains(observation.category()))
        {
            return "category_not_whitelisted";
        }

        if(config.blockedCategories().contains(observation.category()))
        {
            return "blocked_by_category";
        }

        return null;
    }

    private boolean rejectPlayerFootstep(SoundObservation observation, PlayerFootstepMarkerPolicy policy)
    {
        return switch(policy)
        {
            case SHOW_ALL -> false;
            case HIDE_LOCAL_PLAYER -> SoundObservationPredicates.looksLikeLocalPlayerFootstep(observation);
            // The second predicate also covers local fall sounds and nearby unidentified steps,
            // which the first one misses.
            case HIDE_ALL_PLAYERS -> SoundObservationPredicates.looksLikePlayerFootstep(observation) || SoundObservationPredicates.looksLikeLocalPlayerFootstep(observation);
        };
    }

    /**
     * Repeats the local-player and footstep-policy checks with attribution, then applies
     * source-kind, block-group, entity and confidence limits.
     */
    public String rejectAfterAttribution(SoundObservation observation, SoundAttribution attribution, ConfigSnapshot config)
    {
        if(config.ignoreLocalPlayerSounds() && isAttributedLocalPlayerSound(observation, attribution))
        {
            return "local_player_sound";
        }

        if(rejectAttributedPlayerFootstep(observation, attribution, config.playerFootstepMarkerPolicy()))
        {
            return "player_footstep_policy";
        }

        // Enum names are lowercased, so BLOCK_GROUP must appear in config as "block_group".
        String sourceKindKey = attribution.sourceKind().name().toLowerCase(Locale.ROOT);
        if(config.blockedSourceKinds().contains(sourceKindKey))
        {
            return "blocked_by_source_kind";
        }

        if(attribution.sourceKind() == SourceKind.BLOCK_GROUP && attribution.classificationKey() != null && config.blockedBlockGroups().contains(attribution.classificationKey()))
        {
            return "blocked_by_block_group";
        }

        if(attribution.sourceKind() == SourceKind.ENTITY)
        {
            // With an entity whitelist, an entity attribution that has no classification key is
            // rejected.
            if(config.hasEntityWhitelist() && (attribution.classificationKey() == null || !config.allowedEntityTypes().contains(attribution.classificationKey())))
            {
                return "entity_not_whitelisted";
            }

            if(attribution.classificationKey() != null && config.blockedEntityTypes().contains(attribution.classificationKey()))
            {
                return "blocked_by_entity_type";
            }
        }

        // Text-fallback attributions are kept even when their confidence is low
        if(attribution.confidence() < config.confidenceThreshold() && !attribution.usedTextFallback())
        {
            return "confidence_below_threshold";
        }

        return null;
    }

    private boolean rejectAttributedPlayerFootstep(SoundObservation observation, SoundAttribution attribution, PlayerFootstepMarkerPolicy policy)
    {
        // Only footstep and fall sounds are subject to the footstep policy after attribution.
        if(!SoundObservationPredicates.looksLikeFootsteps(observation))
        {
            return false;
        }

        return switch(policy)
        {
            case SHOW_ALL -> false;
            case HIDE_LOCAL_PLAYER -> isAttributedLocalPlayerSound(observation, attribution);
            case HIDE_ALL_PLAYERS -> SoundObservationPredicates.looksLikePlayerFootstep(observation) || attributionMatchesPlayer(attribution);
        };
    }

    private boolean isAttributedLocalPlayerSound(SoundObservation observation, SoundAttribution attribution)
    {
        // True for local-player footsteps, or for any sound the local-player heuristic accepts.
        return SoundObservationPredicates.looksLikeLocalPlayerFootstep(observation) || (SoundObservationPredicates.looksLikeLocalPlayerSound(observation) && (SoundObservationPredicates.looksLikePlayerSound(observation) || attributionMatchesPlayer(attribution)));
    }

    private boolean attributionMatchesPlayer(SoundAttribution attribution)
    {
        // The source must be an entity whose classification key exactly equals "minecraft:player".
        return attribution.sourceKind() == SourceKind.ENTITY && "minecraft:player".equals(attribution.classificationKey());
    }

}
