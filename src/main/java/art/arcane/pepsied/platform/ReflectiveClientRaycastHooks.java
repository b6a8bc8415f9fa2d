/*
 * Decides whether the straight line from the camera to a source position is blocked, by reaching
 * the running client's world through reflection alone, so nothing here links against client
 * classes at compile time. sampleOcclusion first tries a native raycast: it builds a raycast
 * context from the two points and the player, then reads the hit type of the result. If the
 * context, the result or its type can't be had, it falls back to stepping along the line and
 * testing the block state at each cell. Every reflective lookup tries a list of alternative names
 * in order, and failures fall through to the next name. The class keeps no state between calls.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.OcclusionResult;
import art.arcane.pepsied.model.Vec3d;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

public final class ReflectiveClientRaycastHooks implements PlatformRaycastHooks {
    /**
     * Distance between samples on the fallback walk; it is smaller than one block so a ray
     * crossing a cell is unlikely to skip it.
     */
    private static final double OCCLUSION_STEP_BLOCKS = 0.35D;
    /**
     * Distance from the camera at which the fallback walk starts, so the block the camera sits in
     * is usually not sampled.
     */
    private static final double OCCLUSION_START_OFFSET = 0.20D;

    /**
     * Each name array below is searched in order, and the first name that resolves wins.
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
    private static final String[] CONTEXT_CLASS_NAMES = {
            "net.minecraft.world.RaycastContext",
            "net.minecraft.world.level.ClipContext",
            "net.minecraft.class_3959"
    };
    private static final String[] RAYCAST_METHODS = {
            "raycast",
            "clip",
            "method_17742",
            "m_45547_"
    };
    private static final String[] HIT_TYPE_ACCESSORS = {
            "getType",
            "method_17783",
            "m_6662_"
    };
    private static final String[] VECTOR_CLASS_NAMES = {
            "net.minecraft.util.math.Vec3d",
            "net.minecraft.world.phys.Vec3",
            "net.minecraft.class_243"
    };
    private static final String[] BLOCK_POS_CLASS_NAMES = {
            "net.minecraft.util.math.BlockPos",
            "net.minecraft.core.BlockPos",
            "net.minecraft.class_2338"
    };
    private static final String[] BLOCK_STATE_METHODS = {
            "getBlockState",
            "method_8320",
            "m_8055_"
    };
    private static final String[] IS_AIR_ACCESSORS = {
            "isAir",
            "method_26215",
            "m_60795_"
    };
    /**
     * Order matters here: readMemberOrInvoke stops at the first member it finds, so if an earlier
     * name exists and yields false, the later names are never tried.
     */
    private static final String[] CAN_OCCLUDE_ACCESSORS = {
            "canOcclude",
            "blocksMotion",
            "blocksMovement",
            "isSolid",
            "method_31709",
            "m_60796_"
    };
    private static final String[] SHAPE_METHODS = {
            "getCollisionShape",
            "method_26194",
            "m_60812_"
    };
    private static final String[] EMPTY_SHAPE_ACCESSORS = {
            "isEmpty",
            "method_1110",
            "m_83281_"
    };

    /**
     * Any unusable input, missing client or missing world counts as clear, not occluded. A raycast
     * result decides the answer when available, and each other failure point falls back to
     * sampleBlockOcclusion. For example, a hit type of "block" gives occluded, while "miss" or
     * "entity" give clear.
     */
    @Override
    public OcclusionResult sampleOcclusion(CameraState cameraState, Vec3d sourcePosition, long sampledAtMs) {
        // The camera position is dereferenced only after the null check, and non-finite
        // coordinates are rejected before any reflection is done.
        if (cameraState == null || sourcePosition == null || !cameraState.position().isFinite() || !sourcePosition.isFinite()) {
            return OcclusionResult.clear(sampledAtMs);
        }

        Vec3d start = cameraState.position();
        Vec3d end = sourcePosition;
        // The client is resolved again on every call; nothing is cached.
        Object client = resolveClientInstance();
        if (client == null) {
            return OcclusionResult.clear(sampledAtMs);
        }

        Object world = readMemberOrInvoke(client, WORLD_ACCESSORS);
        if (world == null) {
            return OcclusionResult.clear(sampledAtMs);
        }
        // The player may be null; it is only passed on as the constructor's entity argument.
        Object player = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        Object context = createRaycastContext(start, end, player);
        if (context == null) {
            return occlusionResult(sampleBlockOcclusion(world, start, end), sampledAtMs);
        }

        // The raycast method is matched against the context's runtime class, so the context built
        // above must come from the same class loader as the world's method parameter.
        Object hitResult = invokeSingleArg(world, context, RAYCAST_METHODS);
        if (hitResult == null) {
            return occlusionResult(sampleBlockOcclusion(world, start, end), sampledAtMs);
        }

        // The hit type is compared by lower-cased name, so an enum constant BLOCK becomes "block".
        String hitType = resolveHitTypeName(hitResult);
        if (hitType == null) {
            return occlusionResult(sampleBlockOcclusion(world, start, end), sampledAtMs);
        }

        return occlusionResult("block".equals(hitType), sampledAtMs);
    }

    /**
     * Maps the yes/no answer onto the result's middle value: 0.0 when occluded, 1.0 when clear.
     */
    private static OcclusionResult occlusionResult(boolean occluded, long sampledAtMs) {
        return new OcclusionResult(
                occluded,
                occluded ? 0.0D : 1.0D,
                sampledAtMs
        );
    }

    /**
     * Walks from the start point toward the end in fixed steps and returns true at the first
     * sampled cell whose state counts as blocking. The end cell itself is never sampled, since the
     * loop stops before travelled reaches distance.
     */
    private static boolean sampleBlockOcclusion(Object world, Vec3d start, Vec3d end) {
        if (world == null || start == null || end == null) {
            return false;
        }
        Vec3d delta = end.subtract(start);
        double distance = delta.length();
        // Points closer than the start offset have no samples at all, so they are reported clear,
        // as are non-finite distances.
        if (!Double.isFinite(distance) || distance <= OCCLUSION_START_OFFSET) {
            return false;
        }

        Vec3d direction = delta.normalize();
        // Long.MIN_VALUE serves as "no cell yet", so the first sample is always looked up.
        long lastBlockKey = Long.MIN_VALUE;
        // Example: with a distance of 1.0, samples fall at 0.20, 0.55 and 0.90 along the line,
        // giving three lookups at most.
        for (double travelled = OCCLUSION_START_OFFSET; travelled < distance; travelled += OCCLUSION_STEP_BLOCKS) {
            Vec3d samplePoint = start.add(direction.multiply(travelled));
            Object blockPos = createBlockPos(samplePoint);
            if (blockPos == null) {
                continue;
            }
            // Consecutive samples often land in the same cell; skipping repeats avoids a second
            // reflective block-state lookup for that cell.
            long blockKey = blockKey(blockPos, samplePoint);
            if (blockKey == lastBlockKey) {
                continue;
            }
            lastBlockKey = blockKey;
            Object blockState = invokeSingleArg(world, blockPos, BLOCK_STATE_METHODS);
            if (isBlockingState(blockState, world, blockPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null result of a static zero-argument accessor on the first client
     * class that loads. A class that loads but yields null still lets the next class name be
     * tried.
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
     * Accepts only five-argument constructors whose third and fourth parameters are enums. These
     * are read as shape type and fluid handling, and the first two parameters are taken as the
     * start and end vector types. Any constructor that can't be filled, or whose call throws, is
     * skipped, and null means none worked.
     */
    private static Object createRaycastContext(Vec3d start, Vec3d end, Object player) {
        for (String className : CONTEXT_CLASS_NAMES) {
            Class<?> contextClass = loadClass(className);
            if (contextClass == null) {
                continue;
            }
            for (Constructor<?> constructor : contextClass.getDeclaredConstructors()) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                // This shape test is the only way the right constructor is recognised; no
                // parameter names or declared types are checked beyond it.
                if (parameterTypes.length != 5 || !parameterTypes[2].isEnum() || !parameterTypes[3].isEnum()) {
                    continue;
                }
                Object startVector = createVector(parameterTypes[0], start);
                Object endVector = createVector(parameterTypes[1], end);
                if (startVector == null || endVector == null) {
                    continue;
                }
                Object shapeType = resolveShapeType(parameterTypes[2]);
                Object fluidHandling = resolveFluidHandling(parameterTypes[3]);
                if (shapeType == null || fluidHandling == null) {
                    continue;
                }
                // A primitive fifth parameter can't take an object or null, so such constructors
                // are skipped on the next line.
                Object entityArgument = parameterTypes[4].isPrimitive() ? null : player;
                if (constructor.getParameterTypes()[4].isPrimitive()) {
                    continue;
                }
                // Reflective and argument-mismatch failures are swallowed so the next constructor
                // can be tried.
                try {
                    constructor.setAccessible(true);
                    return constructor.newInstance(startVector, endVector, shapeType, fluidHandling, entityArgument);
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds an instance of the given vector type from any three-parameter double or float
     * constructor. If none works and the type's name is one of the known vector names, the class
     * is loaded again by name and retried once. This covers a same-named class from another
     * loader; recursion stops because the reloaded class must differ.
     */
    private static Object createVector(Class<?> vectorClass, Vec3d value) {
        for (Constructor<?> constructor : vectorClass.getDeclaredConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length != 3
                    || !isDoubleLike(parameterTypes[0])
                    || !isDoubleLike(parameterTypes[1])
                    || !isDoubleLike(parameterTypes[2])) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(value.x(), value.y(), value.z());
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Only reached when no constructor of vectorClass succeeded.
        for (String className : VECTOR_CLASS_NAMES) {
            if (className.equals(vectorClass.getName())) {
                Class<?> loadedVectorClass = loadClass(className);
                if (loadedVectorClass != null && loadedVectorClass != vectorClass) {
                    return createVector(loadedVectorClass, value);
                }
            }
        }
        return null;
    }

    /**
     * Cell coordinates are floored so negative values round down: -0.3 becomes -1, where a plain
     * cast would give 0. The first declared constructor taking three integral or three floating
     * parameters is used, and whichever of the two forms appears first wins.
     */
    private static Object createBlockPos(Vec3d value) {
        int x = (int) Math.floor(value.x());
        int y = (int) Math.floor(value.y());
        int z = (int) Math.floor(value.z());

        for (String className : BLOCK_POS_CLASS_NAMES) {
            Class<?> blockPosClass = loadClass(className);
            if (blockPosClass == null) {
                continue;
            }
            // Only reflective failures are caught inside this loop, so other exceptions from a
            // constructor call propagate to the caller.
            for (Constructor<?> constructor : blockPosClass.getDeclaredConstructors()) {
                try {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    if (parameterTypes.length == 3 && isIntegralLike(parameterTypes[0]) && isIntegralLike(parameterTypes[1]) && isIntegralLike(parameterTypes[2])) {
                        constructor.setAccessible(true);
                        return constructor.newInstance(x, y, z);
                    }
                    if (parameterTypes.length == 3 && isDoubleLike(parameterTypes[0]) && isDoubleLike(parameterTypes[1]) && isDoubleLike(parameterTypes[2])) {
                        constructor.setAccessible(true);
                        return constructor.newInstance((double) x, (double) y, (double) z);
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A null state, or an air state, is never blocking. Otherwise an occlusion-style flag decides
     * if present and true. Failing that, the collision shape for this world and position is
     * fetched and counts as blocking only when it reports not empty.
     */
    private static boolean isBlockingState(Object blockState, Object world, Object blockPos) {
        if (blockState == null) {
            return false;
        }
        // A missing air accessor defaults to false, so the state goes on to the later tests.
        if (readBoolean(blockState, IS_AIR_ACCESSORS, false)) {
            return false;
        }
        if (readBoolean(blockState, CAN_OCCLUDE_ACCESSORS, false)) {
            return true;
        }
        // The shape method is called with world and position in that order and must be public,
        // since invokeMatchingMethod searches getMethods.
        Object shape = invokeMatchingMethod(blockState, world, blockPos, SHAPE_METHODS);
        if (shape == null) {
            return false;
        }
        // The default of true means a shape whose emptiness can't be read is treated as empty, so
        // it does not block.
        return !readBoolean(shape, EMPTY_SHAPE_ACCESSORS, true);
    }

    /**
     * Prefers collision shapes, and uses outline shapes only when the enum has no COLLIDER
     * constant; null rejects the constructor.
     */
    private static Object resolveShapeType(Class<?> enumClass) {
        Object collider = enumConstant(enumClass, "COLLIDER");
        if (collider != null) {
            return collider;
        }
        return enumConstant(enumClass, "OUTLINE");
    }

    /**
     * Fluids are ignored in the raycast, so water or lava never count as a hit.
     */
    private static Object resolveFluidHandling(Class<?> enumClass) {
        return enumConstant(enumClass, "NONE");
    }

    /**
     * Matches constants by toString without regard to case, so an enum overriding toString is
     * matched on that text, not its declared name.
     */
    private static Object enumConstant(Class<?> enumClass, String constantName) {
        if (!enumClass.isEnum()) {
            return null;
        }
        Object[] constants = enumClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant != null && constant.toString().equalsIgnoreCase(constantName)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Builds a per-cell key from the position's own coordinate getters, and falls back to the
     * floored sample point for any getter that can't be read.
     */
    private static long blockKey(Object blockPos, Vec3d fallback) {
        Double x = readDouble(blockPos, "getX", "method_10263", "m_123341_");
        Double y = readDouble(blockPos, "getY", "method_10264", "m_123342_");
        Double z = readDouble(blockPos, "getZ", "method_10260", "m_123343_");
        long blockX = x == null ? (long) Math.floor(fallback.x()) : x.longValue();
        long blockY = y == null ? (long) Math.floor(fallback.y()) : y.longValue();
        long blockZ = z == null ? (long) Math.floor(fallback.z()) : z.longValue();
        // Keeps the low 26 bits of x and z and the low 12 bits of y in separate bit ranges.
        // Example: x=1, y=64, z=-2 gives (1<<38) ^ (0x3FFFFFE<<12) ^ 64. Cells that differ only by
        // multiples of those widths share a key.
        return ((blockX & 0x3FFFFFFL) << 38) ^ ((blockZ & 0x3FFFFFFL) << 12) ^ (blockY & 0xFFFL);
    }

    /**
     * Non-static matches are skipped rather than invoked, because invoking with a null target
     * would fail.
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
     * Picks the first named method, searching the class and its superclasses, whose one parameter
     * accepts the argument's runtime class. Null from the call is returned as is and does not lead
     * to the next name.
     */
    private static Object invokeSingleArg(Object target, Object argument, String... methodNames) {
        if (target == null || argument == null) {
            return null;
        }
        Class<?> targetClass = target.getClass();
        for (String methodName : methodNames) {
            Method method = findSingleArgMethod(targetClass, methodName, argument.getClass());
            if (method == null) {
                continue;
            }
            try {
                return method.invoke(target, argument);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Calls the first public two-parameter method with a listed name whose parameter types accept
     * both arguments' runtime classes. Names are tried in list order, and overloads in getMethods
     * order.
     */
    private static Object invokeMatchingMethod(Object target, Object firstArg, Object secondArg, String... methodNames) {
        if (target == null) {
            return null;
        }
        Class<?> targetClass = target.getClass();
        for (String methodName : methodNames) {
            for (Method method : targetClass.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (!parameterTypes[0].isAssignableFrom(firstArg.getClass())
                        || !parameterTypes[1].isAssignableFrom(secondArg.getClass())) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(target, firstArg, secondArg);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Enum names are used directly, and anything else is turned into trimmed text; both are
     * lower-cased with Locale.ROOT so the comparison does not depend on the default locale.
     */
    private static String resolveHitTypeName(Object hitResult) {
        Object hitType = readMemberOrInvoke(hitResult, HIT_TYPE_ACCESSORS);
        if (hitType == null) {
            return null;
        }
        if (hitType instanceof Enum<?> enumValue) {
            return enumValue.name().toLowerCase(Locale.ROOT);
        }
        return hitType.toString().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Any non-Boolean value, including null or a missing member, yields the default.
     */
    private static boolean readBoolean(Object target, String[] accessors, boolean defaultValue) {
        Object value = readMemberOrInvoke(target, accessors);
        return value instanceof Boolean booleanValue ? booleanValue : defaultValue;
    }

    /**
     * NaN and infinite values are returned as null, so blockKey uses its fallback for them.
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
     * For each name, a field is tried before a zero-argument method. The first member found ends
     * the search even if its value is null, so later names act only as alternatives for absent
     * members.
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
     * Searches declared fields up the superclass chain, so private and inherited fields are found,
     * and makes the match accessible.
     */
    private static Field findField(Class<?> owner, String name) {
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
     * Returns the first declared zero-argument method with this name, walking from the class up
     * through its superclasses; interfaces are not searched.
     */
    private static Method findZeroArgMethod(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Overloads are told apart only by whether the single parameter accepts argumentType; the
     * first acceptable one in declaration order wins.
     */
    private static Method findSingleArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (parameterType.isAssignableFrom(argumentType)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Uses Class.forName with this class's loader, and turns an absent class into null so callers
     * can try the next name.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Boxed forms are accepted too, although reflective constructor calls unbox the supplied
     * values.
     */
    private static boolean isDoubleLike(Class<?> type) {
        return type == double.class
                || type == Double.class
                || type == float.class
                || type == Float.class;
    }

    /**
     * Byte and char are not accepted; short is, although passing int values to a short parameter
     * would fail at invocation.
     */
    private static boolean isIntegralLike(Class<?> type) {
        return type == int.class
                || type == Integer.class
                || type == long.class
                || type == Long.class
                || type == short.class
                || type == Short.class;
    }
}
