/*
 * Lists six kinds a source can be tagged with, UNKNOWN included.
 */
package art.arcane.pepsied.model;

public enum SourceKind {
    ENTITY,
    BLOCK_GROUP,
    WEATHER,
    AMBIENT,
    TEXT_ONLY,
    UNKNOWN
}
