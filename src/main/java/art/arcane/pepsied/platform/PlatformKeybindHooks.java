/*
 * Lets the core register its KeybindActions with the platform's key bindings.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.runtime.KeybindActions;

public interface PlatformKeybindHooks {
    void registerKeyActions(KeybindActions actions);
}
