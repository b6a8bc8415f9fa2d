/*
 * Immutable record pairing a qualified config key and its raw value with a reason string.
 */
package art.arcane.pepsied.config;

public record ConfigProblem(String qualifiedKey, String rawValue, String reason) {
}
