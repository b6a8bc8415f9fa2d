/*
 * Registers a callback for the platform to run when resources reload.
 */
package art.arcane.pepsied.platform;

public interface PlatformResourceHooks {
    void registerReloadListener(Runnable reloadListener);
}
