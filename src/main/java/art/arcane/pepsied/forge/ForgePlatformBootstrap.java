/*
 * Provides the Forge-side platform bootstrap. One shared instance owns the sound, HUD, keybind and
 * resource hook holders plus reflective entity and raycast lookups, and hands them out through the
 * interface getters. The retained accessors return the same holder objects under their concrete
 * types, for Forge code that needs more than the interface. Config files live in Forge's config
 * directory. Text lookups resolve translation keys reflectively through the client's I18n class
 * each time they are called.
 */
package art.arcane.pepsied.forge;

import art.arcane.pepsied.platform.BasicPlatformVersionQuirks;
import art.arcane.pepsied.platform.PlatformBootstrap;
import art.arcane.pepsied.platform.PlatformEntityLookupHooks;
import art.arcane.pepsied.platform.PlatformHudHooks;
import art.arcane.pepsied.platform.PlatformKeybindHooks;
import art.arcane.pepsied.platform.PlatformRaycastHooks;
import art.arcane.pepsied.platform.PlatformResourceHooks;
import art.arcane.pepsied.platform.PlatformSoundHooks;
import art.arcane.pepsied.platform.PlatformTextHooks;
import art.arcane.pepsied.platform.PlatformVersionQuirks;
import art.arcane.pepsied.platform.ReflectiveClientEntityLookupHooks;
import art.arcane.pepsied.platform.ReflectiveClientRaycastHooks;
import art.arcane.pepsied.platform.RetainedPlatformHudHooks;
import art.arcane.pepsied.platform.RetainedPlatformKeybindHooks;
import art.arcane.pepsied.platform.RetainedPlatformResourceHooks;
import art.arcane.pepsied.platform.RetainedPlatformSoundHooks;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ForgePlatformBootstrap implements PlatformBootstrap {
    /**
     * The singleton is created eagerly, and the private constructor keeps it the only instance, so
     * every caller shares one set of hook objects.
     */
    private static final ForgePlatformBootstrap INSTANCE = new ForgePlatformBootstrap();
    /**
     * A single quirks value with both flags false, returned unchanged on every versionQuirks call.
     */
    private static final PlatformVersionQuirks QUIRKS = new BasicPlatformVersionQuirks(
            "forge-shared",
            false,
            false
    );
    private final RetainedPlatformSoundHooks soundHooks;
    private final RetainedPlatformHudHooks hudHooks;
    private final RetainedPlatformKeybindHooks keybindHooks;
    private final RetainedPlatformResourceHooks resourceHooks;
    private final PlatformEntityLookupHooks entityHooks;
    private final PlatformRaycastHooks raycastHooks;

    private ForgePlatformBootstrap() {
        this.soundHooks = new RetainedPlatformSoundHooks();
        this.hudHooks = new RetainedPlatformHudHooks();
        this.keybindHooks = new RetainedPlatformKeybindHooks();
        this.resourceHooks = new RetainedPlatformResourceHooks();
        this.entityHooks = new ReflectiveClientEntityLookupHooks();
        this.raycastHooks = new ReflectiveClientRaycastHooks();
    }

    public static ForgePlatformBootstrap instance() {
        return INSTANCE;
    }

    @Override
    public String loaderName() {
        return "Forge";
    }

    @Override
    public Path configDirectory() {
        // Read from Forge's loader paths on each call rather than cached in a field.
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public PlatformSoundHooks soundHooks() {
        return soundHooks;
    }

    @Override
    public PlatformHudHooks hudHooks() {
        return hudHooks;
    }

    @Override
    public PlatformKeybindHooks keybindHooks() {
        return keybindHooks;
    }

    @Override
    public PlatformTextHooks textHooks() {
        // Builds a new lambda on each call. A key counts as unresolved, giving an empty Optional,
        // when the lookup yields null, blank text or the key itself. The key itself is also what
        // resolveTranslation returns after any reflective failure.
        return translationKey -> {
            String resolved = resolveTranslation(translationKey);
            if (resolved == null || resolved.isBlank() || resolved.equals(translationKey)) {
                return Optional.empty();
            }
            return Optional.of(resolved);
        };
    }

    @Override
    public PlatformEntityLookupHooks entityHooks() {
        return entityHooks;
    }

    @Override
    public PlatformRaycastHooks raycastHooks() {
        return raycastHooks;
    }

    @Override
    public PlatformResourceHooks resourceHooks() {
        return resourceHooks;
    }

    @Override
    public PlatformVersionQuirks versionQuirks() {
        return QUIRKS;
    }

    /**
     * Finds I18n.get(String, Object...) by name at runtime and invokes it statically, passing an
     * empty array for the varargs parameter. A missing class or method, an invocation error, or a
     * non-String result all fall back to returning the key unchanged. Because of that, callers
     * never see an exception from this path.
     */
    private static String resolveTranslation(String translationKey) {
        try {
            Class<?> i18nClass = Class.forName("net.minecraft.client.resources.language.I18n");
            Method getMethod = i18nClass.getMethod("get", String.class, Object[].class);
            Object resolved = getMethod.invoke(null, translationKey, new Object[0]);
            return resolved instanceof String stringValue ? stringValue : translationKey;
        } catch (ReflectiveOperationException exception) {
            return translationKey;
        }
    }

    /**
     * Returns the same object as soundHooks(), typed as the retained implementation. The same
     * holds for the other retained accessors below.
     */
    public RetainedPlatformSoundHooks retainedSoundHooks() {
        return soundHooks;
    }

    public RetainedPlatformHudHooks retainedHudHooks() {
        return hudHooks;
    }

    public RetainedPlatformKeybindHooks retainedKeybindHooks() {
        return keybindHooks;
    }

    public RetainedPlatformResourceHooks retainedResourceHooks() {
        return resourceHooks;
    }
}
