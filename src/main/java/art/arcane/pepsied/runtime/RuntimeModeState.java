/*
 * Immutable snapshot of the enabled flag, temporary modes and debug overlay.
 */
package art.arcane.pepsied.runtime;

public record RuntimeModeState(
        boolean enabled,
        boolean temporaryEdgeOnly,
        boolean temporaryTextOnly,
        boolean debugOverlay) {
}
