/*
 * Chooses whether player footstep markers show for everyone, for all but the local player, or for
 * no players.
 */
package art.arcane.pepsied.model;

public enum PlayerFootstepMarkerPolicy {
    SHOW_ALL,
    HIDE_LOCAL_PLAYER,
    HIDE_ALL_PLAYERS
}
