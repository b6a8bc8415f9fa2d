/*
 * Fabric implementation of the platform bootstrap: one shared instance hands out the hook objects
 * used by common code. The sound, HUD, keybind and resource hooks are retained instances that live
 * as long as the singleton and are also exposed with their concrete types through the retained*
 * accessors. Entity and raycast lookups use reflective implementations, and the config directory
 * comes from FabricLoader. Text hooks resolve translation keys by calling, through reflection,
 * whichever I18n class and method names are present.
 */
package art.arcane.pepsied.fabric;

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

import net.fabricmc.loader.api.FabricLoader;

public final class FabricPlatformBootstrap implements PlatformBootstrap {
    private static final FabricPlatformBootstrap INSTANCE = new FabricPlatformBootstrap();
    private static final PlatformVersionQuirks QUIRKS = new BasicPlatformVersionQuirks("fabric-shared", false, false);
    /**
     * Candidate I18n classes, tried in order. The first one that loads and exposes a matching
     * method supplies the translation.
     */
    private static final String[] I18N_CLASS_NAMES = new String[]{
        "net.minecraft.client.resource.language.I18n",
        "net.minecraft.client.resources.language.I18n",
        "net.minecraft.class_1074"
    };
    /**
     * Candidate method names, each looked up with the exact signature (String, Object[]).
     */
    private static final String[] I18N_GET_METHODS = new String[]{"get", "translate", "method_4662"};

    private final RetainedPlatformSoundHooks soundHooks = new RetainedPlatformSoundHooks();
    private final RetainedPlatformHudHooks hudHooks = new RetainedPlatformHudHooks();
    private final RetainedPlatformKeybindHooks keybindHooks = new RetainedPlatformKeybindHooks();
    private final RetainedPlatformResourceHooks resourceHooks = new RetainedPlatformResourceHooks();
    private final PlatformEntityLookupHooks entityHooks = new ReflectiveClientEntityLookupHooks();
    private final PlatformRaycastHooks raycastHooks = new ReflectiveClientRaycastHooks();

    private FabricPlatformBootstrap() {
    }

    public static FabricPlatformBootstrap instance() {
        return INSTANCE;
    }

    @Override
    public String loaderName() {
        return "Fabric";
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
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
        // A new lambda is returned on each call. A translation counts as found only when it is
        // non-null, non-blank and different from the key, because resolveTranslation returns the
        // key itself when nothing resolves. Example: an untranslated "menu.title" comes back
        // unchanged and so becomes Optional.empty().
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
     * Tries every class and method pair in order and returns the first String result. A class that
     * loads but matches no method name falls through to the next class, and the key is returned if
     * nothing matches.
     */
    private static String resolveTranslation(String translationKey) {
        for (String className : I18N_CLASS_NAMES) {
            Class<?> i18nClass = loadClass(className);
            if (i18nClass == null) {
                continue;
            }

            for (String methodName : I18N_GET_METHODS) {
                try {
                    Method getMethod = i18nClass.getMethod(methodName, String.class, Object[].class);
                    // The empty array fills the varargs parameter itself, so the call is a lookup
                    // of the key with no format arguments.
                    Object resolved = getMethod.invoke(null, translationKey, new Object[0]);
                    if (resolved instanceof String stringValue) {
                        return stringValue;
                    }
                } catch (ReflectiveOperationException ignored) {
                    // Keep trying alternative naming schemes.
                }
            }
        }

        return translationKey;
    }

    /**
     * A missing class yields null so that the caller moves on to the next candidate name.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * These concrete-typed accessors return the same instances as the interface methods above. One
     * example is the retained resource-hooks type that FabricClientReloadHooks.bootstrap takes.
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
