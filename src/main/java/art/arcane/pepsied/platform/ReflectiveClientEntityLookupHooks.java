/*
 * Finds living entities near a point in the running game client by reaching its objects through
 * reflection, trying several alternate class, field and method names for each lookup. A query
 * resolves the client singleton, reads its world, then walks the world's entity collection (or,
 * failing that, its player list) and turns each entity into an EntitySnapshot after reading
 * liveness, position, UUID and type key. Matches within the radius are sorted nearest first,
 * capped, and held in a small per-instance LRU cache for a few milliseconds. Classes, fields and
 * methods found by reflection, including failed lookups, are memoised in static maps shared by all
 * instances.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.EntitySnapshot;
import art.arcane.pepsied.model.Vec3d;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ReflectiveClientEntityLookupHooks implements PlatformEntityLookupHooks {
    /**
     * Sentinels stored in the reflection caches for lookups that failed, because a
     * ConcurrentHashMap cannot hold null and computeIfAbsent records nothing when the function
     * returns null; without them every miss would repeat the class or member search.
     */
    private static final Object MISSING_CLASS = new Object();
    private static final Object MISSING_MEMBER = new Object();
    /**
     * A cached result is reused while its age is at most this many milliseconds, so a query 75 ms
     * after sampling still hits and one at 76 ms rescans.
     */
    private static final long LOOKUP_CACHE_TTL_MS = 75L;
    /**
     * Most query results kept at once; the thirteenth distinct key evicts the least recently used
     * entry.
     */
    private static final int LOOKUP_CACHE_LIMIT = 12;

    /**
     * Static and concurrent, so every instance and thread shares the memoised reflection results;
     * values are either the found object or one of the sentinels.
     */
    private static final ConcurrentHashMap<String, Object> CLASS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<FieldLookupKey, Object> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<ZeroArgMethodLookupKey, Object> ZERO_ARG_METHOD_CACHE =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<SingleArgMethodLookupKey, Object> SINGLE_ARG_METHOD_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Each name array below is tried in order and the first name that resolves wins, so more
     * preferred names sit earlier.
     */
    private static final String[] CLIENT_CLASS_NAMES = {
            "net.minecraft.client.MinecraftClient",
            "net.minecraft.client.Minecraft",
            "net.minecraft.class_310"
    };
    private static final String[] CLIENT_INSTANCE_METHODS = {
            "getInstance",
            "method_1551",
            "m_91087_"
    };
    private static final String[] WORLD_ACCESSORS = {
            "world",
            "level",
            "field_1687",
            "f_91073_"
    };
    private static final String[] PLAYER_ACCESSORS = {
            "player",
            "field_1724",
            "f_91074_"
    };
    private static final String[] ENTITY_ITERABLE_ACCESSORS = {
            "iterateEntities",
            "entitiesForRendering",
            "getEntities",
            "method_27909",
            "method_18112",
            "m_104735_"
    };
    private static final String[] PLAYER_LIST_ACCESSORS = {
            "getPlayers",
            "players",
            "method_18456",
            "m_6907_"
    };
    private static final String[] UUID_STRING_ACCESSORS = {
            "getUuidAsString",
            "getStringUUID",
            "method_5845",
            "m_20149_"
    };
    private static final String[] UUID_ACCESSORS = {
            "getUuid",
            "getUUID",
            "method_5667",
            "method_11164",
            "m_20148_"
    };
    private static final String[] TYPE_ACCESSORS = {
            "getType",
            "method_5864",
            "m_6095_"
    };
    private static final String[] TYPE_KEY_ACCESSORS = {
            "getTranslationKey",
            "getDescriptionId",
            "method_5882",
            "m_20672_"
    };
    private static final String[] ENTITY_TYPE_ID_METHODS = {
            "getId",
            "method_5890",
            "m_20613_"
    };
    private static final String[] ALIVE_ACCESSORS = {
            "isAlive",
            "method_5805",
            "m_6084_"
    };
    private static final String[] POSITION_X_ACCESSORS = {
            "getX",
            "method_23317",
            "method_10216",
            "m_20185_"
    };
    private static final String[] POSITION_Y_ACCESSORS = {
            "getY",
            "method_23318",
            "method_10214",
            "m_20186_"
    };
    private static final String[] POSITION_Z_ACCESSORS = {
            "getZ",
            "method_23321",
            "method_10215",
            "m_20189_"
    };
    private static final String[] POSITION_VECTOR_ACCESSORS = {
            "getPos",
            "position",
            "getPositionVector",
            "getPositionVec",
            "method_19538",
            "m_20182_"
    };
    private static final String[] VECTOR_X_ACCESSORS = {
            "getX",
            "x",
            "method_10216",
            "m_7096_",
            "f_82479_"
    };
    private static final String[] VECTOR_Y_ACCESSORS = {
            "getY",
            "y",
            "method_10214",
            "m_7098_",
            "f_82480_"
    };
    private static final String[] VECTOR_Z_ACCESSORS = {
            "getZ",
            "z",
            "method_10215",
            "m_7094_",
            "f_82481_"
    };
    /**
     * An entity counts as living if its class extends any one of these that can be loaded.
     */
    private static final String[] LIVING_CLASS_NAMES = {
            "net.minecraft.entity.LivingEntity",
            "net.minecraft.world.entity.LivingEntity",
            "net.minecraft.class_1309"
    };

    /**
     * Access-ordered LinkedHashMap, so get() also moves the entry to the tail and
     * removeEldestEntry drops the least recently used key after each put. The map is not
     * thread-safe, so it is only touched from synchronized findNearbyLivingEntities.
     */
    private final Map<LookupCacheKey, CachedLookupResult> nearbyEntityCache =
            new LinkedHashMap<>(LOOKUP_CACHE_LIMIT, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<LookupCacheKey, CachedLookupResult> eldest) {
                    return size() > LOOKUP_CACHE_LIMIT;
                }
            };

    /**
     * Synchronized because even a cache get reorders the access-ordered map. Returns an immutable
     * list, nearest first, of at most maxCandidates living, non-local entities within radius of
     * origin; any failure to reach the client, world or entities yields an empty list.
     */
    @Override
    public synchronized List<EntitySnapshot> findNearbyLivingEntities(Vec3d origin, double radius, int maxCandidates) {
        // Rejects unusable input before any reflection; a radius of zero or a non-positive cap can
        // never match anything.
        if (origin == null || !origin.isFinite() || radius <= 0.0D || maxCandidates <= 0) {
            return List.of();
        }

        Object client = resolveClientInstance();
        if (client == null) {
            return List.of();
        }

        Object world = readMemberOrInvoke(client, WORLD_ACCESSORS);
        if (world == null) {
            return List.of();
        }
        // Expired entries are pruned first so the cache only holds results still inside the TTL.
        long nowMs = System.currentTimeMillis();
        pruneLookupCache(nowMs);
        // The key is built after the world is known so results from a different world object never
        // share an entry.
        LookupCacheKey cacheKey = LookupCacheKey.from(world, origin, radius, maxCandidates);
        CachedLookupResult cached = nearbyEntityCache.get(cacheKey);
        // A hit returns before the local player and entity collection are read, so repeated
        // queries within the TTL skip the whole scan.
        if (cached != null && nowMs - cached.sampledAtMs() <= LOOKUP_CACHE_TTL_MS) {
            return cached.snapshots();
        }

        // May be null; then the UUID is null and no entity is treated as the local player.
        Object localPlayer = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        Iterable<?> rawEntities = resolveEntities(world);
        if (rawEntities == null) {
            return List.of();
        }

        String localPlayerUuid = resolveUuidString(localPlayer);
        // Distances are compared squared to avoid square roots; with radius 5 the limit is 25, and
        // an entity offset by (3, 4, 0) gives 9 + 16 = 25 and is kept, since only values above the
        // limit are dropped.
        double radiusSquared = radius * radius;
        List<EntitySnapshot> snapshots = new ArrayList<>();

        for (Object rawEntity : rawEntities) {
            EntitySnapshot snapshot = toSnapshot(rawEntity, localPlayer, localPlayerUuid);
            // Snapshots flagged as the local player are skipped so the caller never gets its own
            // player back.
            if (snapshot == null || !snapshot.valid() || snapshot.localPlayer()) {
                continue;
            }
            if (distanceSquared(snapshot.position(), origin) > radiusSquared) {
                continue;
            }
            snapshots.add(snapshot);
        }
        // An empty result is cached too, so an empty area is not rescanned for the next 75 ms.
        if (snapshots.isEmpty()) {
            nearbyEntityCache.put(cacheKey, new CachedLookupResult(List.of(), nowMs));
            return List.of();
        }

        // Sorting happens before truncation so the cap keeps the nearest entities, not the first
        // ones iterated.
        snapshots.sort(Comparator.comparingDouble(candidate -> distanceSquared(candidate.position(), origin)));
        // List.copyOf gives an immutable list, which lets the same list be cached and handed to
        // several callers without any of them changing it.
        List<EntitySnapshot> resolved = snapshots.size() > maxCandidates
                ? List.copyOf(new ArrayList<>(snapshots.subList(0, maxCandidates)))
                : List.copyOf(snapshots);
        nearbyEntityCache.put(cacheKey, new CachedLookupResult(resolved, nowMs));
        return resolved;
    }

    /**
     * Removes every entry older than the TTL, using the same clock reading as the caller so the
     * prune and the freshness check agree.
     */
    private void pruneLookupCache(long nowMs) {
        nearbyEntityCache.entrySet().removeIf(entry -> nowMs - entry.getValue().sampledAtMs() > LOOKUP_CACHE_TTL_MS);
    }

    /**
     * Returns the first non-null instance from a static zero-argument method on the first loadable
     * client class that provides one, or null if none does.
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
     * Prefers a general entity collection and falls back to the player list, so in that case only
     * players are scanned; arrays are accepted as well as Iterables.
     */
    private static Iterable<?> resolveEntities(Object world) {
        Object resolved = readMemberOrInvoke(world, ENTITY_ITERABLE_ACCESSORS);
        Iterable<?> iterable = asIterable(resolved);
        if (iterable != null) {
            return iterable;
        }

        return asIterable(readMemberOrInvoke(world, PLAYER_LIST_ACCESSORS));
    }

    /**
     * Returns null for anything that is not a living, alive entity with a finite position, a UUID
     * and a recognisable type key, so the caller skips it.
     */
    private static EntitySnapshot toSnapshot(Object entity, Object localPlayer, String localPlayerUuid) {
        if (entity == null || !isLivingEntity(entity)) {
            return null;
        }

        // Defaults to alive when no liveness accessor yields a Boolean, so entities without one
        // are still included.
        boolean alive = readBoolean(entity, ALIVE_ACCESSORS, true);
        if (!alive) {
            return null;
        }

        Vec3d position = resolvePosition(entity);
        if (position == null || !position.isFinite()) {
            return null;
        }

        String entityUuid = resolveUuidString(entity);
        if (entityUuid == null) {
            return null;
        }

        String entityTypeKey = resolveEntityTypeKey(entity);
        if (entityTypeKey == null) {
            return null;
        }

        // Matches by reference first and by UUID string second; equals(null) is false, so a
        // missing local UUID simply never matches.
        boolean local = entity == localPlayer || entityUuid.equals(localPlayerUuid);
        return new EntitySnapshot(
                entityUuid,
                entityTypeKey,
                null,
                null,
                position,
                true,
                local,
                true
        );
    }

    /**
     * Tries three sources in order: a static id method that accepts the type object, then the
     * type's translation key, then the type's own string form.
     */
    private static String resolveEntityTypeKey(Object entity) {
        Object entityType = readMemberOrInvoke(entity, TYPE_ACCESSORS);
        if (entityType == null) {
            return null;
        }

        // The id methods are looked up as static methods on the type's class taking the type
        // itself as argument; a non-static method of the same name is skipped.
        Object identifier = invokeStaticSingleArg(entityType.getClass(), entityType, ENTITY_TYPE_ID_METHODS);
        String normalizedIdentifier = normalizeIdentifier(identifier);
        if (normalizedIdentifier != null) {
            return normalizedIdentifier;
        }

        // Example: a translation key "entity.foo.bar" becomes "foo:bar".
        String translationKey = readString(entityType, TYPE_KEY_ACCESSORS);
        String translationKeyIdentifier = normalizeIdentifierFromTranslationKey(translationKey);
        if (translationKeyIdentifier != null) {
            return translationKeyIdentifier;
        }

        // Use the type's string form only if it looks like an identifier.
        return normalizeIdentifier(entityType.toString());
    }

    /**
     * Separate coordinate getters are tried first; only if any of them fails is a position vector
     * read and split into components.
     */
    private static Vec3d resolvePosition(Object entity) {
        // readDouble rejects NaN and infinities, so a non-finite coordinate sends the code down
        // the vector route.
        Double x = readDouble(entity, POSITION_X_ACCESSORS);
        Double y = readDouble(entity, POSITION_Y_ACCESSORS);
        Double z = readDouble(entity, POSITION_Z_ACCESSORS);
        if (x != null && y != null && z != null) {
            return new Vec3d(x, y, z);
        }

        Object vector = readMemberOrInvoke(entity, POSITION_VECTOR_ACCESSORS);
        if (vector == null) {
            return null;
        }

        Double vectorX = readDouble(vector, VECTOR_X_ACCESSORS);
        Double vectorY = readDouble(vector, VECTOR_Y_ACCESSORS);
        Double vectorZ = readDouble(vector, VECTOR_Z_ACCESSORS);
        if (vectorX == null || vectorY == null || vectorZ == null) {
            return null;
        }
        return new Vec3d(vectorX, vectorY, vectorZ);
    }

    /**
     * Returns a trimmed string from a string accessor if it is non-blank, otherwise the toString
     * of whatever the UUID accessor returns, or null.
     */
    private static String resolveUuidString(Object entity) {
        if (entity == null) {
            return null;
        }

        String directString = readString(entity, UUID_STRING_ACCESSORS);
        if (directString != null && !directString.isBlank()) {
            return directString.trim();
        }

        Object uuidObject = readMemberOrInvoke(entity, UUID_ACCESSORS);
        // A java.util.UUID gives the standard hyphenated form; other objects fall back to their
        // own toString below.
        if (uuidObject instanceof UUID uuid) {
            return uuid.toString();
        }

        return uuidObject == null ? null : uuidObject.toString();
    }

    /**
     * Class loading goes through the shared cache, so the names are only resolved once per
     * process.
     */
    private static boolean isLivingEntity(Object entity) {
        Class<?> entityClass = entity.getClass();
        for (String className : LIVING_CLASS_NAMES) {
            Class<?> livingClass = loadClass(className);
            if (livingClass != null && livingClass.isAssignableFrom(entityClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterables are returned as they are and iterated directly; arrays are copied element by
     * element into a new list; anything else gives null.
     */
    private static Iterable<?> asIterable(Object value) {
        if (value instanceof Iterable<?> iterable) {
            return iterable;
        }

        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> converted = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                converted.add(Array.get(value, index));
            }
            return converted;
        }

        return null;
    }

    /**
     * Non-static candidates are skipped, and a reflective failure moves on to the next name rather
     * than aborting.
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
     * Candidates are matched against the argument's runtime class, so a method whose parameter is
     * a supertype of it still qualifies.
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
     * For each name a field is tried before a zero-argument method of the same name. The first
     * field or method that reads without a reflective error ends the search, even when its value
     * is null, so later names are not tried in that case.
     */
    private static Object readMemberOrInvoke(Object target, String... accessors) {
        if (target == null) {
            return null;
        }

        Class<?> targetClass = target.getClass();
        for (String accessor : accessors) {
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

    /**
     * Blank strings and non-string values both come back as null.
     */
    private static String readString(Object target, String... accessors) {
        Object value = readMemberOrInvoke(target, accessors);
        return value instanceof String stringValue && !stringValue.isBlank() ? stringValue : null;
    }

    /**
     * Accepts any boxed Number, widened to double; non-finite results count as missing.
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
     * Anything other than a Boolean, including null, gives the default.
     */
    private static boolean readBoolean(Object target, String[] accessors, boolean defaultValue) {
        Object value = readMemberOrInvoke(target, accessors);
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        return defaultValue;
    }

    /**
     * A missing class is memoised as MISSING_CLASS, so a name that is not present is only tried
     * once.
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
     * Results are keyed by both class and name, so the same field name on different entity classes
     * is resolved separately.
     */
    private static Field findField(Class<?> owner, String name) {
        Object cached = FIELD_CACHE.computeIfAbsent(new FieldLookupKey(owner, name), key -> {
            Field uncachedField = findFieldUncached(key.owner(), key.name());
            return uncachedField == null ? MISSING_MEMBER : uncachedField;
        });
        return cached instanceof Field field ? field : null;
    }

    /**
     * Walks up the superclass chain so inherited private fields are found; interfaces are not
     * searched.
     */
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

    /**
     * Misses are stored as MISSING_MEMBER, so each class and name pair is searched at most once.
     */
    private static Method findZeroArgMethod(Class<?> owner, String name) {
        Object cached = ZERO_ARG_METHOD_CACHE.computeIfAbsent(new ZeroArgMethodLookupKey(owner, name), key -> {
            Method uncachedMethod = findZeroArgMethodUncached(key.owner(), key.name());
            return uncachedMethod == null ? MISSING_MEMBER : uncachedMethod;
        });
        return cached instanceof Method method ? method : null;
    }

    /**
     * Returns the first declared method with this name and no parameters, searching the class and
     * then each superclass.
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

    /**
     * The argument's runtime type is part of the key because whether a method matches depends on
     * it.
     */
    private static Method findSingleArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        Object cached = SINGLE_ARG_METHOD_CACHE.computeIfAbsent(
                new SingleArgMethodLookupKey(owner, name, argumentType),
                key -> {
                    Method uncachedMethod = findSingleArgMethodUncached(
                            key.owner(),
                            key.name(),
                            key.argumentType()
                    );
                    return uncachedMethod == null ? MISSING_MEMBER : uncachedMethod;
                }
        );
        return cached instanceof Method method ? method : null;
    }

    /**
     * The first declared method of this name with one parameter assignable from argumentType wins,
     * searching subclasses before superclasses.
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
     * Accepts translation-key forms and namespaced ids; for example " Foo:Bar " becomes "foo:bar",
     * while "a b:c" and "plain" give null.
     */
    private static String normalizeIdentifier(Object value) {
        if (value == null) {
            return null;
        }
        String candidate = value.toString().trim();
        if (candidate.isEmpty()) {
            return null;
        }

        // A value shaped like a translation key is converted before the colon check, since it has
        // no colon of its own.
        String translationKeyIdentifier = normalizeIdentifierFromTranslationKey(candidate);
        if (translationKeyIdentifier != null) {
            return translationKeyIdentifier;
        }

        // Colons and no spaces are taken to mean an identifier; it is lower-cased so differently
        // cased sources give the same key.
        if (candidate.contains(":") && !candidate.contains(" ")) {
            return candidate.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Converts "entity.<namespace>.<path>" into "namespace:path"; the path keeps any later dots,
     * so "entity.ns.a.b" gives "ns:a.b".
     */
    private static String normalizeIdentifierFromTranslationKey(String translationKey) {
        if (translationKey == null) {
            return null;
        }

        String normalized = translationKey.trim().toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("entity.")) {
            return null;
        }

        // The search starts after the "entity." prefix; an empty namespace such as "entity..x"
        // puts the dot right at the prefix end and is rejected.
        int namespaceEnd = normalized.indexOf('.', "entity.".length());
        if (namespaceEnd <= "entity.".length()) {
            return null;
        }

        String namespace = normalized.substring("entity.".length(), namespaceEnd);
        String path = normalized.substring(namespaceEnd + 1);
        if (namespace.isBlank() || path.isBlank()) {
            return null;
        }

        return namespace + ":" + path;
    }

    /**
     * Squared Euclidean distance, used for both the radius filter and the sort order.
     */
    private static double distanceSquared(Vec3d left, Vec3d right) {
        double deltaX = left.x() - right.x();
        double deltaY = left.y() - right.y();
        double deltaZ = left.z() - right.z();
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    /**
     * One cached query result and the time it was sampled, which the TTL checks compare against.
     */
    private record CachedLookupResult(
            List<EntitySnapshot> snapshots,
            long sampledAtMs
    ) {
    }

    /**
     * Key for FIELD_CACHE; record equality covers both class and name.
     */
    private record FieldLookupKey(Class<?> owner, String name) {
    }

    private record ZeroArgMethodLookupKey(Class<?> owner, String name) {
    }

    /**
     * Also keyed by argument type, since a different runtime argument class can match a different
     * overload.
     */
    private record SingleArgMethodLookupKey(Class<?> owner, String name, Class<?> argumentType) {
    }

    /**
     * Cache key that buckets nearby queries together so slightly different origins or radii share
     * one result.
     */
    private record LookupCacheKey(
            int worldIdentity,
            long originX,
            long originY,
            long originZ,
            int radiusKey,
            int maxCandidates
    ) {
        /**
         * Origins are rounded to quarter units: x = 10.3 gives round(41.2) = 41 and x = 10.4 gives
         * round(41.6) = 42, so they land in different buckets.
         */
        private static final double POSITION_QUANTIZATION = 4.0D;
        /**
         * Radii are rounded to half units: 8.2 gives round(16.4) = 16, the same key as a radius of
         * 8.0.
         */
        private static final double RADIUS_QUANTIZATION = 2.0D;

        private static LookupCacheKey from(Object world, Vec3d origin, double radius, int maxCandidates) {
            return new LookupCacheKey(
                    System.identityHashCode(world),
                    quantize(origin.x(), POSITION_QUANTIZATION),
                    quantize(origin.y(), POSITION_QUANTIZATION),
                    quantize(origin.z(), POSITION_QUANTIZATION),
                    (int) quantize(radius, RADIUS_QUANTIZATION),
                    maxCandidates
            );
        }

        /**
         * Math.round rounds half up, so -10.3 scaled by 4 gives round(-41.2) = -41.
         */
        private static long quantize(double value, double scale) {
            return Math.round(value * scale);
        }
    }
}
