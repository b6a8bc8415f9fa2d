/*
 * Lets the core register a HudFrameSource with the platform's HUD layer.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.runtime.HudFrameSource;

public interface PlatformHudHooks {
    void registerHudFrameSource(HudFrameSource frameSource);
}
