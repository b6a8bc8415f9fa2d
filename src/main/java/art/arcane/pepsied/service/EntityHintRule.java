/*
 * Plain data rule that pairs an entity type key with an icon key, a confidence and a label.
 */
package art.arcane.pepsied.service;

public record EntityHintRule(String entityTypeKey, String iconKey, double confidence, String label) {
}
