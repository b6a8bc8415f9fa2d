/*
 * Contract a loader integration implements to give the core its name, config directory, each hook
 * family and version quirks.
 */
package art.arcane.pepsied.platform;

import java.nio.file.Path;

public interface PlatformBootstrap {
    String loaderName();

    Path configDirectory();

    PlatformSoundHooks soundHooks();

    PlatformHudHooks hudHooks();

    PlatformKeybindHooks keybindHooks();

    PlatformTextHooks textHooks();

    PlatformEntityLookupHooks entityHooks();

    PlatformRaycastHooks raycastHooks();

    PlatformResourceHooks resourceHooks();

    PlatformVersionQuirks versionQuirks();
}
