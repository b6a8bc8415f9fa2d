/*
 * The three render modes a PresentationDecision can carry.
 */
package art.arcane.pepsied.model;

public enum RenderMode {
    AUTO,
    EDGE_ONLY,
    TEXT_ONLY
}
