/*
 * Marks whether an observation reports a sound starting to play or stopping.
 */
package art.arcane.pepsied.model;

public enum SoundEventPhase {
    PLAY,
    STOP
}
