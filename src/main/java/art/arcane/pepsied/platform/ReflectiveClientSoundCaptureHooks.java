/*
 * Captures sounds the game client plays and turns each one into a SoundObservation for the
 * RetainedPlatformSoundHooks passed to the constructor. All client objects are found through
 * reflection, by trying lists of candidate class, field and method names. Three paths produce PLAY
 * observations. A dynamic proxy registered as a sound listener receives callbacks. Callers can
 * report sounds directly through observePlayedSound or observePlayedSoundDetails. tick() polls the
 * sound system's active-source map and catches sounds not yet reported. The trackedLoopingSounds
 * and observedActiveSounds identity maps are shared by all three paths and guarded by the instance
 * monitor. tick() emits a STOP observation when a tracked looping sound leaves the active map, so
 * it must be called regularly. Static caches remember both found and missing reflective members
 * across instances.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.EntitySnapshot;
import art.arcane.pepsied.model.SoundEventPhase;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.Vec3d;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public entry point is synchronized on the instance, so listener callbacks, direct reports
 * and tick() never touch the tracking maps at the same time. All reflective failures are swallowed
 * and show up as null results or skipped steps.
 */
public final class ReflectiveClientSoundCaptureHooks {
    // Sentinels cached for lookups that found nothing, so failed lookups are not repeated.
    private static final Object MISSING_CLASS = new Object();
    private static final Object MISSING_MEMBER = new Object();
    /**
     * Inclusive limit on the listener-to-sound distance for treating an unowned footstep as the
     * local player's. For example, 1.2 blocks qualifies and 1.4 does not.
     */
    private static final double LOCAL_PLAYER_FOOTSTEP_DISTANCE_BLOCKS = 1.35D;
    /**
     * Maps a class name to its Class, or to MISSING_CLASS when loading failed. It is static, so
     * every instance shares it, which is why it is a concurrent map.
     */
    private static final ConcurrentHashMap<String, Object> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps an owner class and name to a Field, or to MISSING_MEMBER when no field of that name
     * exists anywhere up the superclass chain.
     */
    private static final ConcurrentHashMap<FieldLookupKey, Object> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Zero-argument method lookups per owner class and name, with MISSING_MEMBER recorded for
     * misses.
     */
    private static final ConcurrentHashMap<ZeroArgMethodLookupKey, Object> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Single-argument method lookups. The key includes the argument type, because whether a method
     * matches depends on that type.
     */
    private static final ConcurrentHashMap<SingleArgMethodLookupKey, Object> SINGLE_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Immutable flattened field lists per class, covering the class and all its superclasses.
     */
    private static final ConcurrentHashMap<Class<?>, List<Field>> ALL_FIELDS_CACHE = new ConcurrentHashMap<>();

    /**
     * Candidate client class names, tried in order. The first class that loads and yields a
     * non-null result from one of the CLIENT_INSTANCE_METHODS supplies the client object.
     */
    private static final String[] CLIENT_CLASS_NAMES = new String[] {
        "net.minecraft.client.MinecraftClient",
        "net.minecraft.client.Minecraft",
        "net.minecraft.class_310"
    };
    /**
     * Names of the client accessor, which must be static and take no arguments. Non-static matches
     * are skipped.
     */
    private static final String[] CLIENT_INSTANCE_METHODS = new String[] {
        "getInstance",
        "method_1551",
        "m_91087_"
    };
    /**
     * Exact runtime or declared type names for the sound manager. A subclass does not match,
     * because the comparison is on the class name string.
     */
    private static final String[] SOUND_MANAGER_CLASS_NAMES = new String[] {
        "net.minecraft.client.sound.SoundManager",
        "net.minecraft.client.sounds.SoundManager",
        "net.minecraft.class_1144"
    };
    /**
     * Accessor names for the sound manager, tried in order. For each name a field is tried first,
     * then a zero-argument method.
     */
    private static final String[] SOUND_MANAGER_ACCESSORS = new String[] {
        "getSoundManager",
        "soundManager",
        "m_91106_",
        "f_91043_",
        "method_1483",
        "field_1727",
        "field_5592",
        "f_91063_"
    };
    /**
     * Exact type names accepted for the sound system behind the sound manager.
     */
    private static final String[] SOUND_SYSTEM_CLASS_NAMES = new String[] {
        "net.minecraft.client.sound.SoundSystem",
        "net.minecraft.client.sounds.SoundEngine",
        "net.minecraft.class_1140"
    };
    /**
     * Accessor names on the sound manager for its sound system. The result is kept only when its
     * exact class name is in SOUND_SYSTEM_CLASS_NAMES.
     */
    private static final String[] SOUND_SYSTEM_ACCESSORS = new String[] {
        "soundSystem",
        "sndManager",
        "field_5590",
        "f_120349_"
    };
    /**
     * Candidate listener interfaces. The first one that loads is used for the proxy, whatever the
     * registration target is.
     */
    private static final String[] LISTENER_INTERFACE_NAMES = new String[] {
        "net.minecraft.client.sound.SoundInstanceListener",
        "net.minecraft.client.sounds.SoundEventListener",
        "net.minecraft.class_1145"
    };
    /**
     * Names of the method that adds a listener. A method qualifies only when its single parameter
     * accepts the listener interface.
     */
    private static final String[] REGISTER_LISTENER_METHODS = new String[] {
        "addListener",
        "registerListener",
        "method_4878",
        "m_120374_",
        "m_120295_"
    };
    /**
     * Accessor names for the map whose keys are the sound instances playing now. tick() iterates
     * its key set.
     */
    private static final String[] ACTIVE_SOURCE_MAP_ACCESSORS = new String[] {
        "sources",
        "field_18950",
        "f_120226_"
    };
    /**
     * Accessor names for the listener list that isRegistered searches for the proxy.
     */
    private static final String[] SOUND_LISTENER_ACCESSORS = new String[] {
        "listeners",
        "eventListeners",
        "soundEventListeners",
        "field_5593",
        "f_120231_"
    };
    /**
     * Accessor names for the sound id. Results go through normalizeIdentifier, so only values
     * containing a namespaced id survive.
     */
    private static final String[] SOUND_ID_ACCESSORS = new String[] {
        "getId",
        "getLocation",
        "getIdentifier",
        "method_4775",
        "m_7904_"
    };
    /**
     * Accessor names for a secondary sound object on the instance. It is consulted for the id, the
     * volume, the attenuation distance and the tracked entity when the instance itself does not
     * provide them.
     */
    private static final String[] SOUND_ACCESSORS = new String[] {
        "getSound",
        "method_4776",
        "m_119827_"
    };
    /**
     * Accessor names for the sound category. An enum result becomes its lowercased name; anything
     * else becomes its trimmed, lowercased toString.
     */
    private static final String[] CATEGORY_ACCESSORS = new String[] {
        "getCategory",
        "getSource",
        "method_4774",
        "m_8070_"
    };
    /**
     * A result that is not a Boolean counts as not looping.
     */
    private static final String[] LOOPING_ACCESSORS = new String[] {
        "isRepeatable",
        "isLooping",
        "method_4786",
        "m_7775_"
    };
    /**
     * A result that is not a Boolean counts as not relative.
     */
    private static final String[] RELATIVE_ACCESSORS = new String[] {
        "isRelative",
        "method_4787",
        "m_7784_"
    };
    /**
     * The attenuation counts as disabled only for an enum constant named NONE or a value whose
     * toString is "none", ignoring case.
     */
    private static final String[] ATTENUATION_ACCESSORS = new String[] {
        "getAttenuationType",
        "getAttenuation",
        "method_4777",
        "m_7438_"
    };
    /**
     * Volume accessor names. Negative or non-finite results are dropped by sanitizeVolume.
     */
    private static final String[] VOLUME_ACCESSORS = new String[] {
        "getVolume",
        "volume",
        "method_4781",
        "m_7767_"
    };
    /**
     * Attenuation distance names. Results that are zero, negative or non-finite are dropped by
     * sanitizeDistance.
     */
    private static final String[] ATTENUATION_DISTANCE_ACCESSORS = new String[] {
        "getAttenuationDistance",
        "getDistanceToTravel",
        "getDistance",
        "getRange",
        "attenuation",
        "distance",
        "range",
        "method_4780",
        "m_7779_"
    };
    /**
     * Sound position accessors. All three axes must give finite numbers, or no observation is
     * built.
     */
    private static final String[] POSITION_X_ACCESSORS = new String[] {"getX", "method_4784", "m_7772_"};
    private static final String[] POSITION_Y_ACCESSORS = new String[] {"getY", "method_4779", "m_7780_"};
    private static final String[] POSITION_Z_ACCESSORS = new String[] {"getZ", "method_4778", "m_7778_"};
    /**
     * Read from the weighted sound set that listener callbacks pass as their second argument, to
     * obtain the subtitle component.
     */
    private static final String[] WEIGHTED_SUBTITLE_ACCESSORS = new String[] {
        "getSubtitle",
        "method_4886",
        "m_120453_"
    };
    /**
     * Accessor names for the content object inside a text component. It holds the translation key
     * or the fallback text.
     */
    private static final String[] COMPONENT_CONTENT_ACCESSORS = new String[] {
        "getContent",
        "getContents",
        "method_10855",
        "m_214077_"
    };
    /**
     * Accessor names for a text component's rendered string. They are used for the subtitle text
     * and for entity display names.
     */
    private static final String[] COMPONENT_STRING_ACCESSORS = new String[] {
        "getString",
        "asString",
        "method_10851",
        "m_237113_"
    };
    /**
     * Accessor names for the translation key on a component's content object.
     */
    private static final String[] TRANSLATION_KEY_ACCESSORS = new String[] {
        "getKey",
        "translationKey",
        "key",
        "method_11022",
        "m_237508_"
    };
    /**
     * Accessor names for the fallback string on translatable content. It is used when no rendered
     * string is available.
     */
    private static final String[] TRANSLATION_FALLBACK_ACCESSORS = new String[] {
        "getFallback",
        "fallback",
        "method_48323",
        "m_237509_"
    };
    /**
     * Primary accessor names for the entity a sound follows. They are read on the sound instance
     * and then on its secondary sound object.
     */
    private static final String[] TRACKED_ENTITY_ACCESSORS = new String[] {
        "entity",
        "field_5455",
        "f_119675_"
    };
    /**
     * Secondary owner-like names, read after the primary ones. preferLivingEntity then picks
     * between the two results.
     */
    private static final String[] TRACKED_ENTITY_FALLBACK_ACCESSORS = new String[] {
        "owner",
        "source",
        "attacker",
        "thrower",
        "shooter",
        "projectile",
        "emitter",
        "caster",
        "mob",
        "livingEntity"
    };
    /**
     * Accessor names on the client for the local player. Its position serves as the listener
     * position, and its UUID identifies locally owned entities.
     */
    private static final String[] PLAYER_ACCESSORS = new String[] {
        "player",
        "field_1724",
        "f_91074_"
    };
    /**
     * Accessor names that return the UUID already as a string. They are tried before
     * UUID_ACCESSORS.
     */
    private static final String[] UUID_STRING_ACCESSORS = new String[] {
        "getUuidAsString",
        "getStringUUID",
        "method_5845",
        "m_20149_"
    };
    /**
     * Accessor names for a UUID object, which is converted with toString.
     */
    private static final String[] UUID_ACCESSORS = new String[] {
        "getUuid",
        "getUUID",
        "method_5667",
        "method_11164",
        "m_20148_"
    };
    /**
     * Accessor names for the entity type object used to build the type key.
     */
    private static final String[] TYPE_ACCESSORS = new String[] {
        "getType",
        "method_5864",
        "m_6095_"
    };
    /**
     * Exact runtime class names treated as entities outright. Subclasses fall through to the
     * living-class check or the duck-typed check in looksLikeEntity.
     */
    private static final String[] ENTITY_CLASS_NAMES = new String[] {
        "net.minecraft.entity.Entity",
        "net.minecraft.world.entity.Entity",
        "net.minecraft.class_1297"
    };
    /**
     * Accessor names for the entity type's translation key. They are used when no identifier can
     * be obtained from the type.
     */
    private static final String[] TYPE_KEY_ACCESSORS = new String[] {
        "getTranslationKey",
        "getDescriptionId",
        "method_5882",
        "m_20672_"
    };
    /**
     * Static methods on the entity type's class that take the type and return its identifier.
     */
    private static final String[] ENTITY_TYPE_ID_METHODS = new String[] {
        "getId",
        "method_5890",
        "m_20613_"
    };
    /**
     * Accessor names for the alive flag. An entity counts as alive when no Boolean can be read.
     */
    private static final String[] ALIVE_ACCESSORS = new String[] {
        "isAlive",
        "method_5805",
        "m_6084_"
    };
    /**
     * Per-axis entity coordinate accessors. They are tried before the position vector accessors.
     */
    private static final String[] ENTITY_POSITION_X_ACCESSORS = new String[] {
        "getX",
        "method_23317",
        "method_10216",
        "m_20185_"
    };
    private static final String[] ENTITY_POSITION_Y_ACCESSORS = new String[] {
        "getY",
        "method_23318",
        "method_10214",
        "m_20186_"
    };
    private static final String[] ENTITY_POSITION_Z_ACCESSORS = new String[] {
        "getZ",
        "method_23321",
        "method_10215",
        "m_20189_"
    };
    /**
     * Accessor names for a position vector. It is used only when any single-axis read fails.
     */
    private static final String[] ENTITY_POSITION_VECTOR_ACCESSORS = new String[] {
        "getPos",
        "position",
        "getPositionVector",
        "getPositionVec",
        "method_19538",
        "m_20182_"
    };
    /**
     * Name accessors, tried in order. The first one that resolves to non-empty text wins.
     */
    private static final String[] ENTITY_NAME_ACCESSORS = new String[] {
        "getName",
        "getDisplayName",
        "getCustomName",
        "name",
        "displayName",
        "customName",
        "method_5477",
        "method_5476",
        "m_5446_",
        "m_7755_"
    };
    /**
     * Component accessors on the position vector, covering both fields and methods.
     */
    private static final String[] VECTOR_X_ACCESSORS = new String[] {
        "getX",
        "x",
        "method_10216",
        "m_7096_",
        "f_82479_"
    };
    private static final String[] VECTOR_Y_ACCESSORS = new String[] {
        "getY",
        "y",
        "method_10214",
        "m_7098_",
        "f_82480_"
    };
    private static final String[] VECTOR_Z_ACCESSORS = new String[] {
        "getZ",
        "z",
        "method_10215",
        "m_7094_",
        "f_82481_"
    };
    /**
     * Living-entity base classes. Unlike ENTITY_CLASS_NAMES, these are checked with
     * isAssignableFrom, so subclasses match.
     */
    private static final String[] LIVING_CLASS_NAMES = new String[] {
        "net.minecraft.entity.LivingEntity",
        "net.minecraft.world.entity.LivingEntity",
        "net.minecraft.class_1309"
    };
    /**
     * Finds the first lowercase "namespace:path" run. For example, "sound[ns:block.stone.step]"
     * yields "ns:block.stone.step".
     */
    private static final Pattern RESOURCE_ID_PATTERN = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");
    /**
     * Finds a dotted token with at least one dot. In
     * "translation{key='subtitles.block.door.open'}", the words "translation" and "key" fail
     * because no dot follows them, so "subtitles.block.door.open" is returned.
     */
    private static final Pattern TRANSLATION_KEY_PATTERN = Pattern.compile("([a-z0-9_.-]+(?:\\.[a-z0-9_.-]+)+)");

    /**
     * When a put would create the 257th entry, the least recently used one is evicted.
     */
    private static final int STATIC_SOUND_METADATA_CACHE_LIMIT = 256;

    /**
     * Receives every PLAY and STOP observation produced here.
     */
    private final RetainedPlatformSoundHooks hooks;
    /**
     * Holds each looping sound instance with the PLAY observation that was fired for it. tick()
     * uses the stored observation to build the matching STOP once the instance leaves the active
     * map. Keys are compared by identity.
     */
    private final Map<Object, SoundObservation> trackedLoopingSounds = new IdentityHashMap<>();
    /**
     * Holds instances already reported, with the time they were last seen, so tick() does not fire
     * a second PLAY for a sound the listener or an earlier tick reported. Only key membership
     * decides this. An entry is dropped once its instance is missing from the active map.
     */
    private final Map<Object, Long> observedActiveSounds = new IdentityHashMap<>();
    /**
     * Limits new PLAY observations per tick. Instances over the limit are not recorded, so a later
     * tick picks them up.
     */
    private static final int MAX_ACTIVE_SOUND_OBSERVATIONS_PER_TICK = 24;
    // Access-ordered LRU cache of metadata per sound class, sound id and category.
    private final Map<StaticSoundMetadataKey, StaticSoundMetadata> staticSoundMetadataCache =
        new LinkedHashMap<>(STATIC_SOUND_METADATA_CACHE_LIMIT, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<StaticSoundMetadataKey, StaticSoundMetadata> eldest) {
                // Because the map uses access order, the eldest entry is the one least recently
                // read or written.
                return this.size() > STATIC_SOUND_METADATA_CACHE_LIMIT;
            }
        };

    /**
     * The last successful registration. These fields are written only after the register method
     * returns without a reflective exception.
     */
    private volatile Object registeredSoundManager;
    private volatile Object registeredSoundSystem;
    private volatile Object listenerProxy;

    /**
     * A null hooks argument fails immediately with a NullPointerException.
     */
    public ReflectiveClientSoundCaptureHooks(RetainedPlatformSoundHooks hooks) {
        this.hooks = Objects.requireNonNull(hooks, "hooks");
    }

    /**
     * Tries registration through the client lookups. If the client or sound manager is not
     * available yet, it returns quietly and a later call retries.
     */
    public synchronized void bootstrap() {
        this.ensureRegistered();
    }

    /**
     * Registers directly on a supplied sound engine without going through the client. Because the
     * sound manager is null here, isRegistered checks only the sound-system path.
     */
    public synchronized void bootstrapSoundEngine(Object soundEngine) {
        this.ensureRegistered(null, soundEngine);
    }

    /**
     * Returns true only when an observation could be built and was fired.
     */
    public synchronized boolean observePlayedSound(Object soundInstance) {
        return this.handlePlayedSound(soundInstance, null);
    }

    /**
     * Reflection on the instance is tried first. The explicit arguments are used only when that
     * fails, for example when the instance is null or has no readable id, position or category.
     */
    public synchronized boolean observePlayedSoundDetails(
        Object soundInstance,
        String soundId,
        String category,
        double x,
        double y,
        double z,
        boolean relative,
        boolean attenuationDisabled,
        boolean looping,
        double effectiveVolume
    ) {
        SoundObservation observation = this.toObservation(soundInstance, null, SoundEventPhase.PLAY, System.currentTimeMillis());
        if (observation == null) {
            observation = this.toFallbackObservation(
                soundInstance,
                soundId,
                category,
                x,
                y,
                z,
                relative,
                attenuationDisabled,
                looping,
                effectiveVolume,
                System.currentTimeMillis()
            );
        }
        return this.firePlayedObservation(soundInstance, observation);
    }

    /**
     * Re-checks registration, then compares the current active-source map with what has already
     * been reported. A failure at any lookup step returns before any tracking state changes, so no
     * STOP is emitted while the map cannot be read.
     */
    public synchronized void tick() {
        this.ensureRegistered();
        Object soundManager = resolveSoundManager();
        if (soundManager == null) {
            return;
        }
        Object soundSystem = resolveSoundSystem(soundManager);
        if (soundSystem == null) {
            return;
        }
        Map<?, ?> activeSources = resolveActiveSources(soundSystem);
        if (activeSources == null) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        Map<Object, Boolean> activeInstances = new IdentityHashMap<>();
        int observedActiveSoundsThisTick = 0;

        // Entries with null keys are skipped. They are not added to activeInstances, so they
        // cannot keep a tracked sound alive.
        for (Object soundInstance : activeSources.keySet()) {
            if (soundInstance == null) {
                continue;
            }

            activeInstances.put(soundInstance, Boolean.TRUE);
            // Already known sounds only refresh their timestamp and do not count toward the
            // per-tick limit.
            if (this.observedActiveSounds.containsKey(soundInstance)) {
                this.observedActiveSounds.put(soundInstance, nowMs);
                continue;
            }
            if (observedActiveSoundsThisTick >= MAX_ACTIVE_SOUND_OBSERVATIONS_PER_TICK) {
                continue;
            }

            SoundObservation observation = this.toObservation(soundInstance, null, SoundEventPhase.PLAY, nowMs);
            // A failed conversion is not recorded, so the same instance is tried again on every
            // tick while it stays active.
            if (observation == null) {
                continue;
            }

            this.observedActiveSounds.put(soundInstance, nowMs);
            if (observation.looping()) {
                this.trackedLoopingSounds.put(soundInstance, observation);
            }
            this.hooks.fireSoundObserved(observation);
            observedActiveSoundsThisTick++;
        }

        // Stale entries are collected first and removed afterwards, because removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        List<Object> inactiveObservedSounds = new ArrayList<>();
        for (Object soundInstance : this.observedActiveSounds.keySet()) {
            if (!activeInstances.containsKey(soundInstance)) {
                inactiveObservedSounds.add(soundInstance);
            }
        }
        for (Object soundInstance : inactiveObservedSounds) {
            this.observedActiveSounds.remove(soundInstance);
        }

        if (this.trackedLoopingSounds.isEmpty()) {
            return;
        }

        // A looping sound that is tracked but missing from this tick's active map gets a STOP that
        // reuses its PLAY data with nowMs as the time. Removal again happens after the loop.
        List<Object> stoppedInstances = new ArrayList<>();
        for (Map.Entry<Object, SoundObservation> entry : this.trackedLoopingSounds.entrySet()) {
            if (activeInstances.containsKey(entry.getKey())) {
                continue;
            }
            this.hooks.fireSoundObserved(this.toStopObservation(entry.getValue(), nowMs));
            stoppedInstances.add(entry.getKey());
        }

        for (Object stoppedInstance : stoppedInstances) {
            this.trackedLoopingSounds.remove(stoppedInstance);
        }
    }

    /**
     * Used by the listener proxy. A non-null weighted sound set lets the metadata lookup fill in
     * subtitle fields.
     */
    private synchronized boolean handlePlayedSound(Object soundInstance, Object weightedSoundSet) {
        SoundObservation observation = this.toObservation(soundInstance, weightedSoundSet, SoundEventPhase.PLAY, System.currentTimeMillis());
        return this.firePlayedObservation(soundInstance, observation);
    }

    /**
     * Records the instance before firing, so a following tick sees it as known and does not report
     * it again. Looping sounds are also tracked for their later STOP.
     */
    private synchronized boolean firePlayedObservation(Object soundInstance, SoundObservation observation) {
        if (observation == null) {
            return false;
        }
        if (observation.looping()) {
            this.trackedLoopingSounds.put(soundInstance, observation);
        }
        this.observedActiveSounds.put(soundInstance, observation.observedAtMs());
        this.hooks.fireSoundObserved(observation);
        return true;
    }

    /**
     * Resolves the sound manager and system from the client. Nothing happens when the client or
     * the manager cannot be found.
     */
    private void ensureRegistered() {
        Object soundManager = resolveSoundManager();
        if (soundManager == null) {
            return;
        }
        Object soundSystem = resolveSoundSystem(soundManager);
        this.ensureRegistered(soundManager, soundSystem);
    }

    /**
     * Registers on the sound system when one is known, otherwise on the manager, unless
     * isRegistered reports the current target already carries the proxy.
     */
    private void ensureRegistered(Object soundManager, Object soundSystem) {
        if (soundManager == null && soundSystem == null) {
            return;
        }

        if (isRegistered(soundManager, soundSystem)) {
            return;
        }

        Object registrationTarget = soundSystem != null ? soundSystem : soundManager;

        Class<?> listenerInterface = resolveListenerInterface(registrationTarget.getClass());
        Method registerMethod = resolveRegisterMethod(registrationTarget.getClass(), listenerInterface);
        // If either lookup fails, it gives up silently. The next bootstrap or tick tries again.
        if (listenerInterface == null || registerMethod == null) {
            return;
        }

        // Reuse the existing proxy when re-registering against the same sound manager.
        Object proxy = soundManager == this.registeredSoundManager && this.listenerProxy != null
            ? this.listenerProxy
            : Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class<?>[] {listenerInterface},
                new SoundListenerInvocationHandler()
            );

        // If invoke throws a reflective exception, the previous registration fields stay as they
        // were, so the next call tries again.
        try {
            registerMethod.invoke(registrationTarget, proxy);
            this.registeredSoundManager = soundManager;
            this.registeredSoundSystem = soundSystem;
            this.listenerProxy = proxy;
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * With no proxy nothing is registered. Against a sound system, a different previously
     * registered system means false. When the previous registration was against the manager only,
     * the listener list decides. Without a sound system, only the identical manager counts.
     */
    private boolean isRegistered(Object soundManager, Object soundSystem) {
        if (this.listenerProxy == null) {
            return false;
        }
        if (soundSystem != null) {
            if (this.registeredSoundSystem != null && soundSystem != this.registeredSoundSystem) {
                return false;
            }
            // If the listener list cannot be read, trust the earlier registration.
            List<?> listeners = resolveSoundListeners(soundSystem);
            return listeners == null || listeners.contains(this.listenerProxy);
        }
        return soundManager != null && soundManager == this.registeredSoundManager;
    }

    /**
     * Builds a PLAY or STOP observation by reflection. It returns null when the instance is null,
     * or when its id, position or category cannot be read.
     */
    private SoundObservation toObservation(Object soundInstance, Object weightedSoundSet, SoundEventPhase phase, long observedAtMs) {
        if (soundInstance == null) {
            return null;
        }

        String soundId = resolveSoundId(soundInstance);
        Vec3d origin = resolvePosition(soundInstance);
        if (soundId == null || origin == null) {
            return null;
        }

        StaticSoundMetadata staticMetadata = resolveStaticSoundMetadata(soundInstance, weightedSoundSet, soundId);
        if (staticMetadata.category() == null) {
            return null;
        }

        // Combines the sound id with the hex identity hash of the instance, for example
        // "ns:block.stone.step#1b6d3586".
        String soundInstanceKey = soundId + "#" + Integer.toHexString(System.identityHashCode(soundInstance));
        Vec3d listenerPosition = resolveListenerPosition();
        // Set to -1 when no local player position is available. In that case the footstep
        // attribution below never applies.
        double listenerDistance = listenerPosition == null ? -1.0 : listenerPosition.distanceTo(origin);
        boolean footstepHint = looksLikeFootstep(soundId);
        boolean playerFootstepHint = looksLikePlayerFootstep(soundId, staticMetadata.category());
        // For player footsteps, the deep field scan is turned off, and only the named accessors
        // can find an owner.
        EntitySnapshot trackedEntity = resolveTrackedEntity(soundInstance, !playerFootstepHint);
        boolean localPlayerOwned = trackedEntity != null && trackedEntity.localPlayer();
        // Footsteps right at the listener without another owner are attributed to the local player.
        if (!localPlayerOwned
            && (playerFootstepHint || (footstepHint && trackedEntity == null && !looksLikeNonPlayerEntitySound(soundId)))
            && listenerDistance >= 0.0D
            && listenerDistance <= LOCAL_PLAYER_FOOTSTEP_DISTANCE_BLOCKS) {
            localPlayerOwned = true;
        }
        Double effectiveVolume = resolveEffectiveVolume(soundInstance);
        // Set to -1 for relative or attenuation-disabled sounds, which are also marked as not
        // positional below.
        double estimatedAudibleRange = staticMetadata.relative() || staticMetadata.attenuationDisabled()
            ? -1.0
            : resolveEstimatedAudibleRange(staticMetadata.explicitAttenuationDistance(), effectiveVolume);

        return new SoundObservation(
            soundId,
            staticMetadata.category(),
            origin,
            observedAtMs,
            phase,
            !staticMetadata.relative() && !staticMetadata.attenuationDisabled(),
            staticMetadata.looping(),
            localPlayerOwned,
            staticMetadata.subtitleKey(),
            staticMetadata.subtitleText(),
            trackedEntity,
            soundInstanceKey,
            effectiveVolume == null ? -1.0D : effectiveVolume,
            listenerDistance,
            estimatedAudibleRange
        );
    }

    /**
     * Builds an observation from values supplied by the caller. Subtitles are always null on this
     * path. The sound still has to have a namespaced id and a non-blank category.
     */
    private SoundObservation toFallbackObservation(
        Object soundInstance,
        String soundId,
        String category,
        double x,
        double y,
        double z,
        boolean relative,
        boolean attenuationDisabled,
        boolean looping,
        double effectiveVolume,
        long observedAtMs
    ) {
        soundId = normalizeIdentifier(soundId);
        category = normalizeOptional(category);
        if (soundId == null || category == null) {
            return null;
        }

        // Non-finite coordinates are replaced by the listener position. For example, x = NaN makes
        // the sound appear at the local player. With no player, null is returned.
        Vec3d origin = new Vec3d(x, y, z);
        if (!origin.isFinite()) {
            origin = resolveListenerPosition();
        }
        if (origin == null || !origin.isFinite()) {
            return null;
        }

        Vec3d listenerPosition = resolveListenerPosition();
        double listenerDistance = listenerPosition == null ? -1.0 : listenerPosition.distanceTo(origin);
        boolean footstepHint = looksLikeFootstep(soundId);
        boolean playerFootstepHint = looksLikePlayerFootstep(soundId, category);
        EntitySnapshot trackedEntity = resolveTrackedEntity(soundInstance, !playerFootstepHint);
        boolean localPlayerOwned = trackedEntity != null && trackedEntity.localPlayer();
        if (!localPlayerOwned
            && (playerFootstepHint || (footstepHint && trackedEntity == null && !looksLikeNonPlayerEntitySound(soundId)))
            && listenerDistance >= 0.0D
            && listenerDistance <= LOCAL_PLAYER_FOOTSTEP_DISTANCE_BLOCKS) {
            localPlayerOwned = true;
        }

        // A negative or non-finite volume becomes null. It is then stored as -1, and the range
        // falls back to the 16-block base.
        Double sanitizedVolume = sanitizeVolume(effectiveVolume);
        double estimatedAudibleRange = relative || attenuationDisabled
            ? -1.0D
            : resolveEstimatedAudibleRange(null, sanitizedVolume);
        // With no instance, a fixed suffix replaces the identity hash, so every instance-less
        // report of one id shares a key.
        String soundInstanceKey = soundInstance == null
            ? soundId + "#forge"
            : soundId + "#" + Integer.toHexString(System.identityHashCode(soundInstance));

        return new SoundObservation(
            soundId,
            category,
            origin,
            observedAtMs,
            SoundEventPhase.PLAY,
            !relative && !attenuationDisabled,
            looping,
            localPlayerOwned,
            null,
            null,
            trackedEntity,
            soundInstanceKey,
            sanitizedVolume == null ? -1.0D : sanitizedVolume,
            listenerDistance,
            estimatedAudibleRange
        );
    }

    /**
     * The category is read on every call because it is part of the cache key. A cache hit is
     * returned as is unless a weighted sound set is supplied and the entry has no subtitle data.
     * In that case the cached flags are kept and only the subtitles are resolved, then written
     * back.
     */
    private StaticSoundMetadata resolveStaticSoundMetadata(Object soundInstance, Object weightedSoundSet, String soundId) {
        StaticSoundMetadataKey cacheKey = new StaticSoundMetadataKey(
            soundInstance.getClass().getName(),
            soundId,
            resolveCategory(soundInstance)
        );

        // Locked on the map itself because get on an access-ordered LinkedHashMap reorders
        // entries.
        synchronized (this.staticSoundMetadataCache) {
            StaticSoundMetadata cached = this.staticSoundMetadataCache.get(cacheKey);
            if (cached != null && (weightedSoundSet == null || cached.hasSubtitleMetadata())) {
                return cached;
            }

            String category = cacheKey.category();
            // Reusing the cached values avoids repeating reflective reads when the only goal is to
            // add subtitles.
            boolean looping = cached != null ? cached.looping() : isLooping(soundInstance);
            boolean relative = cached != null ? cached.relative() : readBoolean(soundInstance, RELATIVE_ACCESSORS, false);
            boolean attenuationDisabled = cached != null ? cached.attenuationDisabled() : isAttenuationDisabled(soundInstance);
            Double explicitAttenuationDistance = cached != null ? cached.explicitAttenuationDistance() : resolveExplicitAttenuationDistance(soundInstance);
            String subtitleKey = cached != null ? cached.subtitleKey() : null;
            String subtitleText = cached != null ? cached.subtitleText() : null;

            if (weightedSoundSet != null && (subtitleKey == null || subtitleText == null)) {
                Object subtitleComponent = resolveSubtitleComponent(weightedSoundSet);
                if (subtitleKey == null) {
                    subtitleKey = resolveSubtitleKey(subtitleComponent);
                }
                if (subtitleText == null) {
                    subtitleText = resolveSubtitleText(subtitleComponent);
                }
            }

            StaticSoundMetadata resolved = new StaticSoundMetadata(
                category,
                looping,
                relative,
                attenuationDisabled,
                explicitAttenuationDistance,
                subtitleKey,
                subtitleText
            );
            this.staticSoundMetadataCache.put(cacheKey, resolved);
            return resolved;
        }
    }

    /**
     * Copies every field of the PLAY observation except the time and the phase.
     */
    private SoundObservation toStopObservation(SoundObservation playObservation, long observedAtMs) {
        return new SoundObservation(
            playObservation.soundId(),
            playObservation.category(),
            playObservation.origin(),
            observedAtMs,
            SoundEventPhase.STOP,
            playObservation.positional(),
            playObservation.looping(),
            playObservation.localPlayerOwned(),
            playObservation.subtitleKey(),
            playObservation.subtitleText(),
            playObservation.trackedEntity(),
            playObservation.soundInstanceKey(),
            playObservation.effectiveVolume(),
            playObservation.listenerDistance(),
            playObservation.estimatedAudibleRange()
        );
    }

    /**
     * Resolved on every call, with no instance caching. Only the class and method lookups behind
     * it are cached.
     */
    private static Object resolveClientInstance() {
        for (String className : CLIENT_CLASS_NAMES) {
            Class<?> clientClass = loadClass(className);
            if (clientClass == null) {
                continue;
            }
            Object client = invokeStaticZeroArg(clientClass, CLIENT_INSTANCE_METHODS);
            if (client != null) {
                return client;
            }
        }
        return null;
    }

    /**
     * The direct accessor result is accepted only when its exact class name is listed. Otherwise
     * fields, then public methods, are scanned by their declared type.
     */
    private static Object resolveSoundManager() {
        Object client = resolveClientInstance();
        if (client == null) {
            return null;
        }
        Object direct = readMemberOrInvoke(client, SOUND_MANAGER_ACCESSORS);
        if (isInstanceOfAny(direct, SOUND_MANAGER_CLASS_NAMES)) {
            return direct;
        }
        return readMemberOrInvokeByType(client, SOUND_MANAGER_CLASS_NAMES);
    }

    private static Object resolveSoundSystem(Object soundManager) {
        if (soundManager == null) {
            return null;
        }
        Object direct = readMemberOrInvoke(soundManager, SOUND_SYSTEM_ACCESSORS);
        if (isInstanceOfAny(direct, SOUND_SYSTEM_CLASS_NAMES)) {
            return direct;
        }
        return readMemberOrInvokeByType(soundManager, SOUND_SYSTEM_CLASS_NAMES);
    }

    /**
     * Falls back to the first Map-typed field whose lowercased name contains "source" or "sound"
     * and whose value is a Map. The caller must pass a non-null sound system.
     */
    private static Map<?, ?> resolveActiveSources(Object soundSystem) {
        Object direct = readMemberOrInvoke(soundSystem, ACTIVE_SOURCE_MAP_ACCESSORS);
        if (direct instanceof Map<?, ?> directMap) {
            return directMap;
        }

        for (Field field : allFields(soundSystem.getClass())) {
            if (!Map.class.isAssignableFrom(field.getType())) {
                continue;
            }
            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            if (!fieldName.contains("source") && !fieldName.contains("sound")) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(soundSystem);
                if (!(value instanceof Map<?, ?> candidate)) {
                    continue;
                }
                return candidate;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * Falls back to the first List-typed field whose lowercased name contains "listener". Returns
     * null when none is found, which isRegistered treats as already registered.
     */
    private static List<?> resolveSoundListeners(Object soundSystem) {
        Object direct = readMemberOrInvoke(soundSystem, SOUND_LISTENER_ACCESSORS);
        if (direct instanceof List<?> directList) {
            return directList;
        }
        if (soundSystem == null) {
            return null;
        }

        for (Field field : allFields(soundSystem.getClass())) {
            if (!List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            if (!fieldName.contains("listener")) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(soundSystem);
                if (!(value instanceof List<?> candidate)) {
                    continue;
                }
                return candidate;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * Named interfaces win. Otherwise the target's first public single-argument method that takes
     * an interface is used, in the order getMethods returns them.
     */
    private static Class<?> resolveListenerInterface(Class<?> registrationTargetClass) {
        for (String className : LISTENER_INTERFACE_NAMES) {
            Class<?> loaded = loadClass(className);
            if (loaded != null) {
                return loaded;
            }
        }

        for (Method method : registrationTargetClass.getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isInterface()) {
                continue;
            }
            return parameterType;
        }

        return null;
    }

    /**
     * Named methods are tried first. The fallback takes a public single-argument method that
     * accepts the listener interface and whose name contains "add" or "register" but not "remove".
     */
    private static Method resolveRegisterMethod(Class<?> registrationTargetClass, Class<?> listenerInterface) {
        if (listenerInterface == null) {
            return null;
        }

        for (String methodName : REGISTER_LISTENER_METHODS) {
            Method method = findSingleArgMethod(registrationTargetClass, methodName, listenerInterface);
            if (method != null) {
                return method;
            }
        }

        for (Method method : registrationTargetClass.getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (!parameterType.isAssignableFrom(listenerInterface)) {
                continue;
            }
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (methodName.contains("remove")) {
                continue;
            }
            if (!methodName.contains("add") && !methodName.contains("register")) {
                continue;
            }
            // Made accessible here because methods from getMethods are not cached through
            // findSingleArgMethod.
            method.setAccessible(true);
            return method;
        }

        return null;
    }

    /**
     * Reads the id from the instance first, then from its secondary sound object.
     */
    private static String resolveSoundId(Object soundInstance) {
        String direct = normalizeIdentifier(readMemberOrInvoke(soundInstance, SOUND_ID_ACCESSORS));
        if (direct != null) {
            return direct;
        }
        Object sound = readMemberOrInvoke(soundInstance, SOUND_ACCESSORS);
        return normalizeIdentifier(readMemberOrInvoke(sound, SOUND_ID_ACCESSORS));
    }

    /**
     * For example, an enum constant AMBIENT yields "ambient". A blank toString yields null, and
     * toObservation then drops the sound.
     */
    private static String resolveCategory(Object soundInstance) {
        Object category = readMemberOrInvoke(soundInstance, CATEGORY_ACCESSORS);
        if (category instanceof Enum<?> enumValue) {
            return enumValue.name().toLowerCase(Locale.ROOT);
        }
        if (category == null) {
            return null;
        }
        String normalized = category.toString().trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    private static Vec3d resolvePosition(Object soundInstance) {
        Double x = readDouble(soundInstance, POSITION_X_ACCESSORS);
        Double y = readDouble(soundInstance, POSITION_Y_ACCESSORS);
        Double z = readDouble(soundInstance, POSITION_Z_ACCESSORS);
        if (x == null || y == null || z == null) {
            return null;
        }
        return new Vec3d(x, y, z);
    }

    private static boolean isLooping(Object soundInstance) {
        return readBoolean(soundInstance, LOOPING_ACCESSORS, false);
    }

    private static boolean isAttenuationDisabled(Object soundInstance) {
        Object attenuation = readMemberOrInvoke(soundInstance, ATTENUATION_ACCESSORS);
        if (attenuation instanceof Enum<?> enumValue) {
            return "NONE".equalsIgnoreCase(enumValue.name());
        }
        if (attenuation == null) {
            return false;
        }
        return attenuation.toString().trim().equalsIgnoreCase("none");
    }

    /**
     * Returns null when there is no client, no player, or no readable player position.
     */
    private static Vec3d resolveListenerPosition() {
        Object client = resolveClientInstance();
        if (client == null) {
            return null;
        }
        Object player = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        return resolveEntityPosition(player);
    }

    /**
     * Multiplies the two factors when both are present. For example, an instance volume of 0.5 and
     * a sound volume of 0.8 give 0.4. When only one is present, that one is used.
     */
    private static Double resolveEffectiveVolume(Object soundInstance) {
        Double instanceVolume = resolveVolumeFactor(soundInstance);
        Object sound = readMemberOrInvoke(soundInstance, SOUND_ACCESSORS);
        Double soundVolume = resolveVolumeFactor(sound);
        if (instanceVolume == null && soundVolume == null) {
            return null;
        }
        if (instanceVolume == null) {
            return sanitizeVolume(soundVolume);
        }
        if (soundVolume == null) {
            return sanitizeVolume(instanceVolume);
        }
        return sanitizeVolume(instanceVolume * soundVolume);
    }

    /**
     * Named accessors come first. After that, any numeric public method or field whose name
     * contains "volume" or "gain" is used.
     */
    private static Double resolveVolumeFactor(Object target) {
        Double direct = sanitizeVolume(readDouble(target, VOLUME_ACCESSORS));
        if (direct != null) {
            return direct;
        }
        return sanitizeVolume(readNamedNumericValue(target, "volume", "gain"));
    }

    /**
     * Uses a 16-block base without an explicit distance, and at least 1 block otherwise. A volume
     * above 1 scales the range up, a volume from 0.001 up to 1 leaves it at base, and a volume at
     * or below 0.001 gives 0. For example, 24 blocks at volume 2.5 gives 60, and no distance at
     * volume 0.4 gives 16.
     */
    private static double resolveEstimatedAudibleRange(Double explicitDistance, Double effectiveVolume) {
        double baseDistance = explicitDistance == null ? 16.0D : Math.max(1.0D, explicitDistance);
        if (effectiveVolume != null && effectiveVolume <= 0.001D) {
            return 0.0D;
        }
        double scaledVolume = effectiveVolume == null ? 1.0D : Math.max(1.0D, effectiveVolume);
        return baseDistance * scaledVolume;
    }

    /**
     * Lookup order is named accessors on the instance, name-hint scan on the instance, named
     * accessors on the secondary sound, then name-hint scan on the secondary sound.
     */
    private static Double resolveExplicitAttenuationDistance(Object soundInstance) {
        Double direct = sanitizeDistance(readDouble(soundInstance, ATTENUATION_DISTANCE_ACCESSORS));
        if (direct != null) {
            return direct;
        }

        direct = sanitizeDistance(readNamedNumericValue(soundInstance, "atten", "dist", "range"));
        if (direct != null) {
            return direct;
        }

        Object sound = readMemberOrInvoke(soundInstance, SOUND_ACCESSORS);
        direct = sanitizeDistance(readDouble(sound, ATTENUATION_DISTANCE_ACCESSORS));
        if (direct != null) {
            return direct;
        }

        return sanitizeDistance(readNamedNumericValue(sound, "atten", "dist", "range"));
    }

    private static Object resolveSubtitleComponent(Object weightedSoundSet) {
        return readMemberOrInvoke(weightedSoundSet, WEIGHTED_SUBTITLE_ACCESSORS);
    }

    /**
     * Tries the key accessor on the content, then the pattern on the content's toString, then the
     * pattern on the component's toString. Every result is lowercased.
     */
    private static String resolveSubtitleKey(Object subtitleComponent) {
        Object content = resolveComponentContent(subtitleComponent);
        String directKey = normalizeTranslationKey(readString(content, TRANSLATION_KEY_ACCESSORS));
        if (directKey != null) {
            return directKey;
        }

        String fallback = normalizeTranslationKey(extractPattern(content == null ? null : content.toString(), TRANSLATION_KEY_PATTERN));
        if (fallback != null) {
            return fallback;
        }

        return normalizeTranslationKey(extractPattern(subtitleComponent == null ? null : subtitleComponent.toString(), TRANSLATION_KEY_PATTERN));
    }

    /**
     * Tries the rendered string first, then the translation fallback, then the first non-blank
     * String field of the content.
     */
    private static String resolveSubtitleText(Object subtitleComponent) {
        String direct = normalizeOptional(readString(subtitleComponent, COMPONENT_STRING_ACCESSORS));
        if (direct != null) {
            return direct;
        }

        Object content = resolveComponentContent(subtitleComponent);
        String fallback = normalizeOptional(readString(content, TRANSLATION_FALLBACK_ACCESSORS));
        if (fallback != null) {
            return fallback;
        }

        return normalizeOptional(readAnyStringField(content));
    }

    /**
     * Falls back to the first public zero-argument method whose return type's simple name contains
     * "content" and that invokes without a reflective exception.
     */
    private static Object resolveComponentContent(Object subtitleComponent) {
        Object direct = readMemberOrInvoke(subtitleComponent, COMPONENT_CONTENT_ACCESSORS);
        if (direct != null) {
            return direct;
        }
        if (subtitleComponent == null) {
            return null;
        }
        for (Method method : subtitleComponent.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String simpleName = method.getReturnType().getSimpleName().toLowerCase(Locale.ROOT);
            if (!simpleName.contains("content")) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(subtitleComponent);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Requires a footstep-like id plus either a "player" or "players" category or an id containing
     * "entity.player.". For example, "ns:block.stone.step" is true in category "players" and false
     * in "blocks".
     */
    private static boolean looksLikePlayerFootstep(String soundId, String category) {
        String normalizedSoundId = soundId == null ? "" : soundId.toLowerCase(Locale.ROOT);
        String normalizedCategory = category == null ? "" : category.toLowerCase(Locale.ROOT);
        if (!looksLikeFootstep(normalizedSoundId)) {
            return false;
        }
        return "player".equals(normalizedCategory)
            || "players".equals(normalizedCategory)
            || normalizedSoundId.contains("entity.player.");
    }

    private static boolean looksLikeFootstep(String soundId) {
        String normalizedSoundId = soundId == null ? "" : soundId.toLowerCase(Locale.ROOT);
        // A plain substring test. For example, "ns:block.grass.step" and "ns:entity.wolf.footstep"
        // both match.
        return normalizedSoundId.contains(".step") || normalizedSoundId.contains(".footstep");
    }

    /**
     * For example, "ns:entity.cow.step" is a non-player sound and "ns:entity.player.step" is not.
     */
    private static boolean looksLikeNonPlayerEntitySound(String soundId) {
        String normalizedSoundId = soundId == null ? "" : soundId.toLowerCase(Locale.ROOT);
        return (normalizedSoundId.contains(":entity.") || normalizedSoundId.startsWith("entity."))
            && !normalizedSoundId.contains("entity.player.");
    }

    /**
     * The candidate is kept only when a position, a UUID and a type key can all be read. It counts
     * as the local player when it is the same object as the client's player or has the same UUID
     * string.
     */
    private static EntitySnapshot resolveTrackedEntity(Object soundInstance, boolean allowFieldScan) {
        Object entity = findTrackedEntityCandidate(soundInstance, allowFieldScan);
        if (entity == null) {
            return null;
        }

        Vec3d position = resolveEntityPosition(entity);
        String entityUuid = resolveUuidString(entity);
        String entityTypeKey = resolveEntityTypeKey(entity);

        if (position == null || entityUuid == null || entityTypeKey == null) {
            return null;
        }

        Object client = resolveClientInstance();
        Object localPlayer = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        String localPlayerUuid = resolveUuidString(localPlayer);
        boolean localPlayerOwned = entity == localPlayer || entityUuid.equals(localPlayerUuid);

        String displayName = resolveEntityDisplayName(entity);
        return new EntitySnapshot(
            entityUuid,
            entityTypeKey,
            displayName,
            null,
            position,
            isLivingEntity(entity),
            localPlayerOwned,
            readBoolean(entity, ALIVE_ACCESSORS, true)
        );
    }

    /**
     * Checks the instance accessors first, then the secondary sound's accessors. Only if both find
     * nothing, and scanning is allowed, are the fields of both objects scanned.
     */
    private static Object findTrackedEntityCandidate(Object soundInstance, boolean allowFieldScan) {
        Object direct = preferLivingEntity(
            readEntityLike(soundInstance, TRACKED_ENTITY_ACCESSORS),
            readEntityLike(soundInstance, TRACKED_ENTITY_FALLBACK_ACCESSORS)
        );
        if (direct != null) {
            return direct;
        }

        Object sound = readMemberOrInvoke(soundInstance, SOUND_ACCESSORS);
        Object soundDirect = preferLivingEntity(
            readEntityLike(sound, TRACKED_ENTITY_ACCESSORS),
            readEntityLike(sound, TRACKED_ENTITY_FALLBACK_ACCESSORS)
        );
        if (soundDirect == null && allowFieldScan) {
            return preferLivingEntity(
                scanEntityLikeFields(soundInstance),
                scanEntityLikeFields(sound)
            );
        }
        return soundDirect;
    }

    private static Object readEntityLike(Object target, String... accessors) {
        Object value = readMemberOrInvoke(target, accessors);
        return looksLikeEntity(value) ? value : null;
    }

    /**
     * Skips static, primitive, enum, String, numeric, Boolean and Class fields. The first living
     * entity found is returned at once; otherwise the first non-living entity is kept. Owner-like
     * nested objects are searched one level deep with the named accessors only.
     */
    private static Object scanEntityLikeFields(Object target) {
        if (target == null) {
            return null;
        }

        Object fallbackCandidate = null;
        for (Field field : allFields(target.getClass())) {
            if (Modifier.isStatic(field.getModifiers())
                || field.getType().isPrimitive()
                || field.getType().isEnum()
                || field.getType() == String.class
                || Number.class.isAssignableFrom(field.getType())
                || field.getType() == Boolean.class
                || field.getType() == Class.class) {
                continue;
            }

            Object value;
            try {
                field.setAccessible(true);
                value = field.get(target);
            } catch (ReflectiveOperationException ignored) {
                continue;
            }

            if (looksLikeEntity(value)) {
                if (isLivingEntity(value)) {
                    return value;
                }
                if (fallbackCandidate == null) {
                    fallbackCandidate = value;
                }
                continue;
            }

            if (!shouldScanNestedCarrier(field.getName(), value)) {
                continue;
            }

            Object nestedCandidate = preferLivingEntity(
                readEntityLike(value, TRACKED_ENTITY_ACCESSORS),
                readEntityLike(value, TRACKED_ENTITY_FALLBACK_ACCESSORS)
            );
            if (nestedCandidate != null) {
                if (isLivingEntity(nestedCandidate)) {
                    return nestedCandidate;
                }
                if (fallbackCandidate == null) {
                    fallbackCandidate = nestedCandidate;
                }
            }
        }
        return fallbackCandidate;
    }

    /**
     * Nested objects are searched only when they are not JDK types and the field name contains an
     * owner-like hint.
     */
    private static boolean shouldScanNestedCarrier(String fieldName, Object value) {
        if (value == null) {
            return false;
        }

        String runtimeName = value.getClass().getName();
        if (runtimeName.startsWith("java.") || runtimeName.startsWith("javax.")) {
            return false;
        }

        String normalizedFieldName = fieldName == null ? "" : fieldName.toLowerCase(Locale.ROOT);
        return normalizedFieldName.contains("source")
            || normalizedFieldName.contains("owner")
            || normalizedFieldName.contains("entity")
            || normalizedFieldName.contains("attacker")
            || normalizedFieldName.contains("thrower")
            || normalizedFieldName.contains("shooter")
            || normalizedFieldName.contains("projectile")
            || normalizedFieldName.contains("caster");
    }

    /**
     * Beyond exact entity classes and living subclasses, any non-JDK object with a readable
     * position, UUID and type key is treated as an entity.
     */
    private static boolean looksLikeEntity(Object value) {
        if (value == null) {
            return false;
        }
        if (isInstanceOfAny(value, ENTITY_CLASS_NAMES) || isLivingEntity(value)) {
            return true;
        }

        String runtimeName = value.getClass().getName();
        if (runtimeName.startsWith("java.") || runtimeName.startsWith("javax.")) {
            return false;
        }

        return resolveEntityPosition(value) != null
            && resolveUuidString(value) != null
            && resolveEntityTypeKey(value) != null;
    }

    /**
     * Returns the first living candidate. Otherwise it returns the first non-null one, or null.
     */
    private static Object preferLivingEntity(Object... candidates) {
        Object fallback = null;
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (isLivingEntity(candidate)) {
                return candidate;
            }
            if (fallback == null) {
                fallback = candidate;
            }
        }
        return fallback;
    }

    /**
     * Per-axis reads are tried first, then the component reads on a position vector. Any missing
     * axis makes that attempt fail.
     */
    private static Vec3d resolveEntityPosition(Object entity) {
        Double x = readDouble(entity, ENTITY_POSITION_X_ACCESSORS);
        Double y = readDouble(entity, ENTITY_POSITION_Y_ACCESSORS);
        Double z = readDouble(entity, ENTITY_POSITION_Z_ACCESSORS);
        if (x != null && y != null && z != null) {
            return new Vec3d(x, y, z);
        }

        Object vector = readMemberOrInvoke(entity, ENTITY_POSITION_VECTOR_ACCESSORS);
        Double vectorX = readDouble(vector, VECTOR_X_ACCESSORS);
        Double vectorY = readDouble(vector, VECTOR_Y_ACCESSORS);
        Double vectorZ = readDouble(vector, VECTOR_Z_ACCESSORS);
        if (vectorX != null && vectorY != null && vectorZ != null) {
            return new Vec3d(vectorX, vectorY, vectorZ);
        }

        return null;
    }

    /**
     * Tries a string accessor first, then a UUID object, then the toString of any other value. A
     * blank result gives null.
     */
    private static String resolveUuidString(Object entity) {
        if (entity == null) {
            return null;
        }

        String direct = normalizeOptional(readString(entity, UUID_STRING_ACCESSORS));
        if (direct != null) {
            return direct;
        }

        Object uuidValue = readMemberOrInvoke(entity, UUID_ACCESSORS);
        if (uuidValue instanceof UUID uuid) {
            return uuid.toString();
        }

        return normalizeOptional(uuidValue == null ? null : uuidValue.toString());
    }

    /**
     * Tries the identifier from a static method on the type's class, then the type's translation
     * key, then a namespaced id found in the type's toString.
     */
    private static String resolveEntityTypeKey(Object entity) {
        Object entityType = readMemberOrInvoke(entity, TYPE_ACCESSORS);
        if (entityType == null) {
            return null;
        }

        Object identifier = invokeStaticSingleArg(entityType.getClass(), entityType, ENTITY_TYPE_ID_METHODS);
        String normalizedIdentifier = normalizeIdentifier(identifier);
        if (normalizedIdentifier != null) {
            return normalizedIdentifier;
        }

        // Turn a key like "entity.namespace.path" into "namespace:path".
        String translationKey = normalizeTranslationKey(readString(entityType, TYPE_KEY_ACCESSORS));
        if (translationKey != null && translationKey.startsWith("entity.")) {
            String trimmed = translationKey.substring("entity.".length());
            int separatorIndex = trimmed.indexOf('.');
            // A key without a second dot, such as "entity.ns", fails this check and falls through
            // to the toString lookup.
            if (separatorIndex > 0 && separatorIndex < trimmed.length() - 1) {
                return trimmed.substring(0, separatorIndex) + ":" + trimmed.substring(separatorIndex + 1);
            }
        }

        return normalizeIdentifier(entityType.toString());
    }

    /**
     * Tries the named accessors, then public zero-argument methods, then fields whose lowercased
     * name contains "name" or "display". The first non-empty text wins.
     */
    private static String resolveEntityDisplayName(Object entity) {
        String direct = resolveTextValue(readMemberOrInvoke(entity, ENTITY_NAME_ACCESSORS));
        if (direct != null) {
            return direct;
        }

        for (Method method : entity.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (!methodName.contains("name") && !methodName.contains("display")) {
                continue;
            }
            try {
                method.setAccessible(true);
                String resolved = resolveTextValue(method.invoke(entity));
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (Field field : allFields(entity.getClass())) {
            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            if (!fieldName.contains("name") && !fieldName.contains("display")) {
                continue;
            }

            try {
                field.setAccessible(true);
                String resolved = resolveTextValue(field.get(entity));
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * A String is trimmed. Any other object is handled as a text component: its rendered string,
     * then its translation fallback, then the first non-blank String field of its content.
     */
    private static String resolveTextValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String stringValue) {
            return normalizeOptional(stringValue);
        }

        String componentString = normalizeOptional(readString(value, COMPONENT_STRING_ACCESSORS));
        if (componentString != null) {
            return componentString;
        }

        Object content = resolveComponentContent(value);
        String fallback = normalizeOptional(readString(content, TRANSLATION_FALLBACK_ACCESSORS));
        if (fallback != null) {
            return fallback;
        }

        return normalizeOptional(readAnyStringField(content));
    }

    /**
     * Uses an assignability check, so any subclass of a loadable living base class counts.
     */
    private static boolean isLivingEntity(Object entity) {
        if (entity == null) {
            return false;
        }
        Class<?> entityClass = entity.getClass();
        for (String className : LIVING_CLASS_NAMES) {
            Class<?> livingClass = loadClass(className);
            if (livingClass == null) {
                continue;
            }
            if (livingClass.isAssignableFrom(entityClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches declared fields up the hierarchy by exact type name first, then public
     * zero-argument methods by return type. Null values are skipped rather than returned.
     */
    private static Object readMemberOrInvokeByType(Object target, String... typeNames) {
        if (target == null) {
            return null;
        }

        for (Field field : allFields(target.getClass())) {
            if (!matchesTypeName(field.getType(), typeNames)) {
                continue;
            }

            try {
                field.setAccessible(true);
                Object value = field.get(target);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !matchesTypeName(method.getReturnType(), typeNames)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(target);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * Only static methods are used. The first one that invokes without a reflective exception
     * returns its result, even if that result is null.
     */
    private static Object invokeStaticZeroArg(Class<?> owner, String... methodNames) {
        for (String methodName : methodNames) {
            Method method = findZeroArgMethod(owner, methodName);
            if (method == null || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                return method.invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * The method lookup uses the argument's runtime class, so the parameter must accept that
     * class.
     */
    private static Object invokeStaticSingleArg(Class<?> owner, Object argument, String... methodNames) {
        if (argument == null) {
            return null;
        }
        for (String methodName : methodNames) {
            Method method = findSingleArgMethod(owner, methodName, argument.getClass());
            if (method == null || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                return method.invoke(null, argument);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * For each name, a field is tried before a zero-argument method. The first read that succeeds
     * ends the search, even if it returns null, so later names are not tried in that case.
     */
    private static Object readMemberOrInvoke(Object target, String... accessors) {
        if (target == null) {
            return null;
        }

        Class<?> targetClass = target.getClass();
        for (String accessor : accessors) {
            // Fields and methods found through the caches were already made accessible during
            // lookup.
            Field field = findField(targetClass, accessor);
            if (field != null) {
                try {
                    return field.get(target);
                } catch (ReflectiveOperationException ignored) {
                }
            }

            Method method = findZeroArgMethod(targetClass, accessor);
            if (method != null) {
                try {
                    return method.invoke(target);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    private static String readString(Object target, String... accessors) {
        Object value = readMemberOrInvoke(target, accessors);
        if (value instanceof String stringValue) {
            return stringValue;
        }
        return null;
    }

    /**
     * Scans in allFields order, that is, the subclass's fields before its superclass's fields.
     */
    private static String readAnyStringField(Object target) {
        if (target == null) {
            return null;
        }

        for (Field field : allFields(target.getClass())) {
            if (field.getType() != String.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(target);
                if (!(value instanceof String stringValue)) {
                    continue;
                }
                if (stringValue.isBlank()) {
                    continue;
                }
                return stringValue;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    /**
     * Accepts only Number values. NaN and infinite values count as missing.
     */
    private static Double readDouble(Object target, String... accessors) {
        Object value = readMemberOrInvoke(target, accessors);
        if (value instanceof Number number) {
            double resolved = number.doubleValue();
            return Double.isFinite(resolved) ? resolved : null;
        }
        return null;
    }

    /**
     * Scans public zero-argument methods before fields. Because only the member name is
     * lowercased, the hints must be given in lowercase.
     */
    private static Double readNamedNumericValue(Object target, String... nameHints) {
        if (target == null) {
            return null;
        }

        for (Method method : target.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !isNumericType(method.getReturnType()) || !containsAnyHint(method.getName(), nameHints)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(target);
                if (!(value instanceof Number number)) {
                    continue;
                }
                double resolved = number.doubleValue();
                if (!Double.isFinite(resolved)) {
                    continue;
                }
                return resolved;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (Field field : allFields(target.getClass())) {
            if (!isNumericType(field.getType()) || !containsAnyHint(field.getName(), nameHints)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(target);
                if (!(value instanceof Number number)) {
                    continue;
                }
                double resolved = number.doubleValue();
                if (!Double.isFinite(resolved)) {
                    continue;
                }
                return resolved;
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return null;
    }

    private static boolean readBoolean(Object target, String[] accessors, boolean defaultValue) {
        Object value = readMemberOrInvoke(target, accessors);
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        return defaultValue;
    }

    private static boolean containsAnyHint(String candidate, String... hints) {
        if (candidate == null) {
            return false;
        }
        String normalizedCandidate = candidate.toLowerCase(Locale.ROOT);
        for (String hint : hints) {
            if (normalizedCandidate.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * char is not counted as numeric. Boxed types match through Number.
     */
    private static boolean isNumericType(Class<?> type) {
        return type == byte.class
            || type == short.class
            || type == int.class
            || type == long.class
            || type == float.class
            || type == double.class
            || Number.class.isAssignableFrom(type);
    }

    /**
     * Zero is a valid volume, unlike sanitizeDistance, where zero is rejected.
     */
    private static Double sanitizeVolume(Double candidate) {
        if (candidate == null || !Double.isFinite(candidate) || candidate < 0.0D) {
            return null;
        }
        return candidate;
    }

    private static Double sanitizeDistance(Double candidate) {
        if (candidate == null || !Double.isFinite(candidate) || candidate <= 0.0D) {
            return null;
        }
        return candidate;
    }

    /**
     * Compares the exact runtime class name, so a subclass of a listed class does not match.
     */
    private static boolean isInstanceOfAny(Object value, String... classNames) {
        if (value == null) {
            return false;
        }
        String runtimeName = value.getClass().getName();
        for (String className : classNames) {
            if (runtimeName.equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesTypeName(Class<?> type, String... classNames) {
        if (type == null) {
            return false;
        }
        String runtimeName = type.getName();
        for (String className : classNames) {
            if (runtimeName.equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static List<Field> allFields(Class<?> owner) {
        return ALL_FIELDS_CACHE.computeIfAbsent(owner, ReflectiveClientSoundCaptureHooks::allFieldsUncached);
    }

    /**
     * Lists the subclass's declared fields before those of each superclass, and returns an
     * immutable copy.
     */
    private static List<Field> allFieldsUncached(Class<?> owner) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return List.copyOf(fields);
    }

    /**
     * Misses are cached as MISSING_MEMBER, so a failing name is looked up only once per class.
     */
    private static Field findField(Class<?> owner, String name) {
        Object cached = FIELD_CACHE.computeIfAbsent(new FieldLookupKey(owner, name), key -> {
            Field found = findFieldUncached(key.owner(), key.name());
            return found == null ? MISSING_MEMBER : found;
        });
        return cached instanceof Field field ? field : null;
    }

    private static Field findFieldUncached(Class<?> owner, String name) {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Method findZeroArgMethod(Class<?> owner, String name) {
        Object cached = ZERO_ARG_METHOD_CACHE.computeIfAbsent(new ZeroArgMethodLookupKey(owner, name), key -> {
            Method found = findZeroArgMethodUncached(key.owner(), key.name());
            return found == null ? MISSING_MEMBER : found;
        });
        return cached instanceof Method method ? method : null;
    }

    /**
     * Walks the superclass chain and returns the first declared method with the name and no
     * parameters, made accessible.
     */
    private static Method findZeroArgMethodUncached(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 0) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Method findSingleArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        Object cached = SINGLE_ARG_METHOD_CACHE.computeIfAbsent(
            new SingleArgMethodLookupKey(owner, name, argumentType),
            key -> {
                Method found = findSingleArgMethodUncached(key.owner(), key.name(), key.argumentType());
                return found == null ? MISSING_MEMBER : found;
            }
        );
        return cached instanceof Method method ? method : null;
    }

    /**
     * The parameter must be the same as, or a supertype of, the argument type. For example, an
     * Object parameter accepts a listener interface.
     */
    private static Method findSingleArgMethodUncached(Class<?> owner, String name, Class<?> argumentType) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (!parameterType.isAssignableFrom(argumentType)) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Class.forName resolves through this class's own class loader. Misses are cached as
     * MISSING_CLASS and never retried.
     */
    private static Class<?> loadClass(String className) {
        Object cached = CLASS_CACHE.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
                return MISSING_CLASS;
            }
        });
        return cached instanceof Class<?> loaded ? loaded : null;
    }

    /**
     * Trims and lowercases the text, then extracts the first namespaced id. For example, "
     * NS:Block.Stone.Step " gives "ns:block.stone.step". Text the pattern misses is kept whole
     * only when it contains a colon and no space, so ":abc" is returned unchanged.
     */
    private static String normalizeIdentifier(Object value) {
        if (value == null) {
            return null;
        }

        String candidate = value.toString().trim().toLowerCase(Locale.ROOT);
        if (candidate.isEmpty()) {
            return null;
        }

        Matcher matcher = RESOURCE_ID_PATTERN.matcher(candidate);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return candidate.contains(":") && !candidate.contains(" ") ? candidate : null;
    }

    /**
     * Trims the value and lowercases it. A blank result gives null.
     */
    private static String normalizeTranslationKey(String value) {
        String normalized = normalizeOptional(value);
        return normalized == null ? null : normalized.toLowerCase(Locale.ROOT);
    }

    private static String normalizeOptional(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Lowercases the input before matching and returns the first capture group.
     */
    private static String extractPattern(String value, Pattern pattern) {
        if (value == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(value.toLowerCase(Locale.ROOT));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Per-sound values cached by class name, id and category, so they are read reflectively only
     * once per key.
     */
    private static record StaticSoundMetadata(
        String category,
        boolean looping,
        boolean relative,
        boolean attenuationDisabled,
        Double explicitAttenuationDistance,
        String subtitleKey,
        String subtitleText
    ) {
        /**
         * True when either subtitle field is known. When this is false, a callback that brings a
         * weighted sound set resolves the subtitles again.
         */
        private boolean hasSubtitleMetadata() {
            return this.subtitleKey != null || this.subtitleText != null;
        }
    }

    private static record StaticSoundMetadataKey(String soundClassName, String soundId, String category) {
    }

    /**
     * Lookup keys whose record equality compares the Class and name components.
     */
    private static record FieldLookupKey(Class<?> owner, String name) {
    }

    private static record ZeroArgMethodLookupKey(Class<?> owner, String name) {
    }

    private static record SingleArgMethodLookupKey(Class<?> owner, String name, Class<?> argumentType) {
    }

    /**
     * Object methods are answered here, so the proxy never forwards them. Equality and hashing are
     * by identity, which lets isRegistered find the proxy in the listener list with contains.
     */
    private final class SoundListenerInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) {
            String methodName = method.getName();
            if ("toString".equals(methodName)) {
                return "SubtitlesVisualizerSoundListener";
            }
            if ("hashCode".equals(methodName)) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            if ("equals".equals(methodName)) {
                Object other = arguments == null || arguments.length == 0 ? null : arguments[0];
                return Boolean.valueOf(proxy == other);
            }

            // Listener callback: first argument is the sound instance, the optional second the weighted sound set.
            if (arguments != null && arguments.length >= 1) {
                Object weightedSoundSet = arguments.length >= 2 ? arguments[1] : null;
                ReflectiveClientSoundCaptureHooks.this.handlePlayedSound(arguments[0], weightedSoundSet);
            }
            // Listener callbacks always get null back, whatever method was called.
            return null;
        }
    }
}
