/*
 * Fixed-value PlatformVersionQuirks whose record accessors directly supply each interface method.
 */
package art.arcane.pepsied.platform;

public record BasicPlatformVersionQuirks(
        String versionLine,
        boolean supportsNativeSoundTracking,
        boolean supportsHudCallbackInjection
) implements PlatformVersionQuirks {
}
