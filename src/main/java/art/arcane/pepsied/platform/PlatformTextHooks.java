/*
 * Resolves a translation key to display text, or empty when the platform has none.
 */
package art.arcane.pepsied.platform;

import java.util.Optional;

public interface PlatformTextHooks {
    Optional<String> resolveText(String translationKey);
}
