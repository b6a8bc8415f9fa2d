/*
 * Heuristics that classify an observation as footsteps, a player sound or a local-player sound,
 * using substring checks on the sound id, the category, tracked-entity flags and listener
 * distance. The footstep predicates build on the step-sound test, and the local-player ones build
 * on the player-sound test. The intake pipeline and the visibility rules both call them. Sound-id
 * checks are case-sensitive except in looksLikeNonPlayerEntitySound, which lowercases first.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.SoundObservation;

import java.util.Locale;

final class SoundObservationPredicates
{
    /**
     * A listener distance in the range 0 to 1.35 blocks counts as "at the local player"; a
     * negative distance never does.
     */
    private static final double LOCAL_PLAYER_FOOTSTEP_DISTANCE_BLOCKS = 1.35D;

    private SoundObservationPredicates()
    {
    }

    static boolean looksLikeFootsteps(SoundObservation observation)
    {
        // Fall sounds count as footsteps here but not in looksLikePlayerFootstep, which needs a
        // step sound.
        return looksLikeStepSound(observation) || observation.soundId().contains("player.small_fall") || observation.soundId().contains("player.big_fall");
    }

    static boolean looksLikePlayerFootstep(SoundObservation observation)
    {
        return looksLikeStepSound(observation) && looksLikePlayerSound(observation);
    }

    /**
     * A tracked entity that is not the local player always disqualifies the sound. Without one, a
     * nearby step counts unless its id is a non-player entity sound. For example,
     * "minecraft:entity.zombie.step" at 1.0 blocks with no tracked entity fails unless its
     * category is a player category.
     */
    static boolean looksLikeLocalPlayerFootstep(SoundObservation observation)
    {
        return looksLikeFootsteps(observation)
                && !hasTrackedNonLocalEntity(observation)
                && (looksLikeLocalPlayerSound(observation)
                || (isWithinLocalPlayerFootstepDistance(observation) && !looksLikeNonPlayerEntitySound(observation)));
    }

    static boolean looksLikePlayerSound(SoundObservation observation)
    {
        return isPlayerCategory(observation) || hasTrackedPlayer(observation) || observation.soundId().contains("entity.player.");
    }

    /**
     * Checks run from the strongest evidence down: the ownership flag, then a tracked local
     * player, then distance alone.
     */
    static boolean looksLikeLocalPlayerSound(SoundObservation observation)
    {
        if(!looksLikePlayerSound(observation))
        {
            return false;
        }

        if(observation.localPlayerOwned())
        {
            return true;
        }

        if(observation.hasTrackedEntity() && observation.trackedEntity().localPlayer())
        {
            return true;
        }

        return isWithinLocalPlayerFootstepDistance(observation);
    }

    private static boolean hasTrackedPlayer(SoundObservation observation)
    {
        return observation.hasTrackedEntity() && "minecraft:player".equals(observation.trackedEntity().entityTypeKey());
    }

    private static boolean hasTrackedNonLocalEntity(SoundObservation observation)
    {
        return observation.hasTrackedEntity() && !observation.trackedEntity().localPlayer();
    }

    private static boolean looksLikeStepSound(SoundObservation observation)
    {
        return observation.soundId().contains(".step") || observation.soundId().contains(".footstep");
    }

    private static boolean isWithinLocalPlayerFootstepDistance(SoundObservation observation)
    {
        return observation.listenerDistance() >= 0.0D && observation.listenerDistance() <= LOCAL_PLAYER_FOOTSTEP_DISTANCE_BLOCKS;
    }

    private static boolean looksLikeNonPlayerEntitySound(SoundObservation observation)
    {
        String soundId = observation.soundId().toLowerCase(Locale.ROOT);
        // For example, "minecraft:entity.cow.step" matches, while "minecraft:entity.player.hurt"
        // is excluded.
        return (soundId.contains(":entity.") || soundId.startsWith("entity.")) && !soundId.contains("entity.player.");
    }

    private static boolean isPlayerCategory(SoundObservation observation)
    {
        // Both the singular and the plural category names are accepted.
        return "player".equals(observation.category()) || "players".equals(observation.category());
    }
}
