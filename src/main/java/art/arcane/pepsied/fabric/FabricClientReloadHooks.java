/*
 * Registers a client resource-reload listener with Fabric entirely through reflection, so that
 * resource reloads call the retained hooks' fireReloadListeners. bootstrap looks up Fabric's
 * resource helper for the client resource type, builds a dynamic proxy that implements the
 * synchronous reload listener interface, and registers it. Any failure is rethrown as an
 * IllegalStateException. The proxy's invocation handler answers each call by method name, then by
 * signature. It returns an identifier built from whichever identifier class is present and an
 * empty dependency list, and it runs the reload hooks either at once or, for the asynchronous
 * reload form, after the reload barrier completes on the apply executor.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.platform.RetainedPlatformResourceHooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class FabricClientReloadHooks {
    /**
     * Listener id in namespace:path form. createIdentifier returns this raw string when it cannot
     * build an identifier object, and its two-argument paths pass the two halves separately.
     */
    private static final String RELOAD_LISTENER_ID = "subtitles_visualizer:client_reload";

    private FabricClientReloadHooks() {
    }

    /**
     * The caller always gets an outcome: a false result (a missing Fabric class, no get method or
     * no CLIENT_RESOURCES constant) and any reflective failure during lookup or registration both
     * surface as IllegalStateException rather than a silent skip.
     */
    public static void bootstrap(RetainedPlatformResourceHooks hooks) {
        try {
            if (registerLegacyResourceHelper(hooks)) {
                return;
            }
            throw new IllegalStateException("No supported Fabric resource reload API was available");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to register Fabric resource reload listener", exception);
        }
    }

    /**
     * Returns false when either Fabric class is absent or the client helper cannot be resolved,
     * and true only after registerReloadListener has been invoked with the proxy.
     */
    private static boolean registerLegacyResourceHelper(RetainedPlatformResourceHooks hooks) throws ReflectiveOperationException {
        Class<?> helperClass = loadClass("net.fabricmc.fabric.api.resource.ResourceManagerHelper");
        Class<?> listenerClass = loadClass("net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener");
        if (helperClass == null || listenerClass == null) {
            return false;
        }

        Object helper = resolveResourceManagerHelper(helperClass);
        if (helper == null) {
            return false;
        }

        // The proxy is defined in the listener interface's own class loader so that it sees the
        // same Fabric types. invoke below accepts it only if it is assignable to the
        // IdentifiableResourceReloadListener parameter type.
        Object listener = Proxy.newProxyInstance(
            listenerClass.getClassLoader(),
            new Class<?>[]{listenerClass},
            new FabricReloadInvocationHandler(hooks)
        );
        Method registerMethod = helperClass.getMethod(
            "registerReloadListener",
            loadClass("net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener")
        );
        registerMethod.invoke(helper, listener);
        return true;
    }

    /**
     * Takes the first public method named get with one parameter, treats that parameter's type as
     * the resource-type enum, and calls get with its CLIENT_RESOURCES constant. Returns null if
     * either lookup finds nothing.
     */
    private static Object resolveResourceManagerHelper(Class<?> helperClass) throws ReflectiveOperationException {
        Method getMethod = findMethod(helperClass, "get", 1);
        if (getMethod == null) {
            return null;
        }

        // The enum type is read from the method signature rather than loaded by name, so its class
        // name does not matter here.
        Class<?> resourceTypeClass = getMethod.getParameterTypes()[0];
        Object resourceType = enumConstant(resourceTypeClass, "CLIENT_RESOURCES");
        if (resourceType == null) {
            return null;
        }

        return getMethod.invoke(null, resourceType);
    }

    /**
     * Tries the candidate identifier classes in order. It builds an instance from a declared
     * (String, String) or (String) constructor first, then from a static String factory, and
     * otherwise returns the plain id string. Example: a two-String constructor receives
     * "subtitles_visualizer" and "client_reload".
     */
    private static Object createIdentifier() throws ReflectiveOperationException {
        Class<?> identifierClass = firstPresentClass(
            "net.minecraft.resources.Identifier",
            "net.minecraft.util.Identifier",
            "net.minecraft.resources.ResourceLocation",
            "net.minecraft.class_2960"
        );
        if (identifierClass == null) {
            return RELOAD_LISTENER_ID;
        }

        // Constructors are checked in the order of the reflected array, so whichever matching
        // shape comes first wins. setAccessible lets a non-public constructor be used.
        for (Constructor<?> constructor : identifierClass.getDeclaredConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length == 2
                && parameterTypes[0] == String.class
                && parameterTypes[1] == String.class) {
                constructor.setAccessible(true);
                return constructor.newInstance("subtitles_visualizer", "client_reload");
            }
            if (parameterTypes.length == 1 && parameterTypes[0] == String.class) {
                constructor.setAccessible(true);
                return constructor.newInstance(RELOAD_LISTENER_ID);
            }
        }

        // The arity of the factory that is found decides the call: one parameter gets the full id,
        // two get the namespace and the path.
        Method parseMethod = findStaticStringFactory(identifierClass, "of", "parse", "tryParse", "fromNamespaceAndPath");
        if (parseMethod != null) {
            if (parseMethod.getParameterCount() == 1) {
                return parseMethod.invoke(null, RELOAD_LISTENER_ID);
            }
            if (parseMethod.getParameterCount() == 2) {
                return parseMethod.invoke(null, "subtitles_visualizer", "client_reload");
            }
        }

        return RELOAD_LISTENER_ID;
    }

    /**
     * The outer loop gives the names priority. A matching static parse is returned only if no
     * static of with one or two String parameters exists. Declared methods include non-public
     * ones, hence the setAccessible call.
     */
    private static Method findStaticStringFactory(Class<?> owner, String... candidateNames) {
        for (String candidateName : candidateNames) {
            for (Method method : owner.getDeclaredMethods()) {
                if (!method.getName().equals(candidateName) || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 1 && parameterTypes[0] == String.class) {
                    method.setAccessible(true);
                    return method;
                }
                if (parameterTypes.length == 2 && parameterTypes[0] == String.class && parameterTypes[1] == String.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * getMethods covers only public methods, inherited ones included. The first method matching
     * the name and parameter count is returned without any check of parameter types.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount) {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the first name that loads, so earlier candidates take precedence.
     */
    private static Class<?> firstPresentClass(String... candidates) {
        for (String candidate : candidates) {
            Class<?> loaded = loadClass(candidate);
            if (loaded != null) {
                return loaded;
            }
        }
        return null;
    }

    /**
     * Null for a null or non-enum class, or for an unknown constant name, lets callers treat both
     * as the API being unavailable.
     */
    private static Object enumConstant(Class<?> enumClass, String name) {
        if (enumClass == null || !enumClass.isEnum()) {
            return null;
        }

        try {
            return Enum.valueOf(enumClass.asSubclass(Enum.class), name);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Class.forName uses this class's loader and initializes the class. A missing class yields
     * null instead of an exception.
     */
    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exception) {
            return null;
        }
    }

    /**
     * Dispatches every proxy call by name first, then by arity and return type, so it can answer
     * several listener method shapes without compiling against them. The order of the checks
     * matters because later checks are broader.
     */
    private static final class FabricReloadInvocationHandler implements InvocationHandler {
        private final RetainedPlatformResourceHooks hooks;

        private FabricReloadInvocationHandler(RetainedPlatformResourceHooks hooks) {
            this.hooks = hooks;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
            String methodName = method.getName();
            // Object methods are handled first so the proxy can be printed, hashed and compared by
            // identity without reaching the reload logic.
            if ("toString".equals(methodName)) {
                return "SubtitlesVisualizerFabricReloadListener";
            }
            if ("hashCode".equals(methodName)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(methodName)) {
                // Equal only to this same proxy instance. A missing argument compares against null
                // and so yields false.
                return proxy == (arguments == null || arguments.length == 0 ? null : arguments[0]);
            }

            if ("getFabricId".equals(methodName)) {
                return createIdentifier();
            }
            // Any Collection-returning method also gets an empty list, which covers dependency
            // queries under other names.
            if ("getFabricDependencies".equals(methodName) || Collection.class.isAssignableFrom(method.getReturnType())) {
                return List.of();
            }
            // Remaining no-argument String methods, such as a name accessor, get the fixed label.
            if (method.getParameterCount() == 0 && method.getReturnType() == String.class) {
                return "SubtitlesVisualizerFabricReloadListener";
            }
            if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                return invokeAsyncReload(arguments);
            }

            // A one-parameter void method is treated as the synchronous reload callback. Its
            // argument is not used.
            if (method.getParameterCount() == 1 && method.getReturnType().equals(void.class)) {
                hooks.fireReloadListeners();
                return null;
            }
            // Other boolean queries answer false. A null returned for a primitive return type
            // would fail when the proxy unboxes it, so primitives get zero values.
            if (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class) {
                return false;
            }
            if (method.getReturnType().isPrimitive()) {
                return primitiveDefault(method.getReturnType());
            }
            return null;
        }

        /**
         * If no barrier-like argument or no Executor is found, the hooks fire immediately on the
         * calling thread and a completed future is returned. Otherwise they run on the executor
         * once the barrier's future completes.
         */
        private CompletableFuture<?> invokeAsyncReload(Object[] arguments) {
            Object barrier = findBarrier(arguments);
            Executor applyExecutor = findApplyExecutor(arguments);
            if (barrier == null || applyExecutor == null) {
                hooks.fireReloadListeners();
                return CompletableFuture.completedFuture(null);
            }

            return awaitBarrier(barrier).thenRunAsync(hooks::fireReloadListeners, applyExecutor);
        }

        /**
         * A barrier is recognised only by shape: the first non-null argument whose class has a
         * public one-argument method returning a CompletableFuture.
         */
        private Object findBarrier(Object[] arguments) {
            if (arguments == null) {
                return null;
            }

            for (Object argument : arguments) {
                if (argument == null) {
                    continue;
                }
                for (Method candidate : argument.getClass().getMethods()) {
                    if (candidate.getParameterCount() == 1
                        && CompletableFuture.class.isAssignableFrom(candidate.getReturnType())) {
                        return argument;
                    }
                }
            }
            return null;
        }

        /**
         * Scans from the last argument backwards, so when several Executors are passed the last
         * one is used. Example: if arguments 2 and 3 are both executors, argument 3 is returned.
         */
        private Executor findApplyExecutor(Object[] arguments) {
            if (arguments == null) {
                return null;
            }

            for (int index = arguments.length - 1; index >= 0; index--) {
                Object candidate = arguments[index];
                if (candidate instanceof Executor executor) {
                    return executor;
                }
            }
            return null;
        }

        /**
         * Invokes the first matching one-argument future-returning method with the token and wraps
         * any reflective failure. If no method matches, a completed future lets the hooks still
         * run.
         */
        private CompletableFuture<?> awaitBarrier(Object barrier) {
            // The token is null when neither unit class loads or when the class has no INSTANCE
            // field, and null is then passed to the barrier.
            Object token = barrierToken();
            for (Method method : barrier.getClass().getMethods()) {
                if (method.getParameterCount() != 1 || !CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }

                try {
                    method.setAccessible(true);
                    return (CompletableFuture<?>) method.invoke(barrier, token);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Unable to await Fabric reload barrier", exception);
                }
            }
            return CompletableFuture.completedFuture(null);
        }

        /**
         * Reads the static INSTANCE field of the first unit class found.
         */
        private Object barrierToken() {
            Class<?> unitClass = firstPresentClass("net.minecraft.util.Unit", "net.minecraft.class_5712");
            if (unitClass == null) {
                return null;
            }

            try {
                return unitClass.getField("INSTANCE").get(null);
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }

        /**
         * Boxed zero for each primitive type. The only other primitive is void, which gets null.
         */
        private Object primitiveDefault(Class<?> primitiveType) {
            if (primitiveType == boolean.class) {
                return false;
            }
            if (primitiveType == char.class) {
                return '\0';
            }
            if (primitiveType == byte.class) {
                return (byte) 0;
            }
            if (primitiveType == short.class) {
                return (short) 0;
            }
            if (primitiveType == int.class) {
                return 0;
            }
            if (primitiveType == long.class) {
                return 0L;
            }
            if (primitiveType == float.class) {
                return 0.0F;
            }
            if (primitiveType == double.class) {
                return 0.0d;
            }
            return null;
        }
    }
}
