/*
 * Checked exception for a rejected config value, carrying the field definition the message is
 * about.
 */
package art.arcane.pepsied.config;

public final class ConfigValidationException extends Exception {
    private final ConfigFieldDefinition field;

    public ConfigValidationException(ConfigFieldDefinition field, String message) {
        super(message);
        this.field = field;
    }

    public ConfigFieldDefinition field() {
        return this.field;
    }
}
