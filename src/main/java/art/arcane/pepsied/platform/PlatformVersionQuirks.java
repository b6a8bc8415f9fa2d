/*
 * Reports the platform version line and whether native sound tracking and HUD callback injection
 * are supported.
 */
package art.arcane.pepsied.platform;

public interface PlatformVersionQuirks {
    String versionLine();

    boolean supportsNativeSoundTracking();

    boolean supportsHudCallbackInjection();
}
