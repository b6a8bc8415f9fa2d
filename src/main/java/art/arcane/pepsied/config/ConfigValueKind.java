/*
 * The value types a config field can hold; UI labels, previews and edit actions switch on these.
 */
package art.arcane.pepsied.config;

public enum ConfigValueKind {
    BOOLEAN,
    INTEGER,
    LONG,
    DOUBLE,
    STRING,
    STRING_SET,
    RENDER_MODE,
    PLAYER_FOOTSTEP_MARKER_POLICY
}
