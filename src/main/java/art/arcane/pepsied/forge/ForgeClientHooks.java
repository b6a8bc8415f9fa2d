/*
 * Wires the subtitles visualizer into the Forge client entirely through reflection, so one class
 * can register against whichever event classes, bus shapes, key mapping constructors and
 * identifier factories exist at runtime. bootstrap runs every register step once. Each step first
 * tries the event class's own static BUS field, then a fallback bus: the mod event bus for reload
 * and key mapping events, the Forge event bus for the rest. It throws IllegalStateException when
 * no route works. Listeners feed the retained platform hooks: key presses flip keybind toggles,
 * post ticks drive sound capture and a pending config-screen open, HUD events go to the reflective
 * renderer, and reloads fire the resource hooks after the reload barrier.
 */
package art.arcane.pepsied.forge;

import art.arcane.pepsied.platform.ReflectiveClientHudRenderer;
import art.arcane.pepsied.platform.ReflectiveClientSoundCaptureHooks;
import art.arcane.pepsied.platform.RetainedPlatformHudHooks;
import art.arcane.pepsied.platform.RetainedPlatformKeybindHooks;
import art.arcane.pepsied.platform.RetainedPlatformResourceHooks;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder: all state lives in the static fields below, and the private constructor
 * keeps it from being instantiated.
 */
public final class ForgeClientHooks {
    /**
     * These hooks are fetched from the shared bootstrap once, at class initialization, so
     * ForgePlatformBootstrap.instance() must already be usable the first time this class is
     * touched.
     */
    private static final RetainedPlatformHudHooks HUD =
            ForgePlatformBootstrap.instance().retainedHudHooks();
    private static final RetainedPlatformKeybindHooks KEYBINDS =
            ForgePlatformBootstrap.instance().retainedKeybindHooks();
    private static final RetainedPlatformResourceHooks RESOURCES =
            ForgePlatformBootstrap.instance().retainedResourceHooks();
    /**
     * The single renderer used by every HUD route below: the layer proxy, the whole-GUI post event
     * and the filtered per-overlay event.
     */
    private static final ReflectiveClientHudRenderer HUD_RENDERER =
            new ReflectiveClientHudRenderer(HUD);
    /**
     * Started in bootstrap and then ticked from whichever client tick listener
     * registerClientTickListener manages to install.
     */
    private static final ReflectiveClientSoundCaptureHooks SOUND_CAPTURE =
            new ReflectiveClientSoundCaptureHooks(ForgePlatformBootstrap.instance().retainedSoundHooks());
    /**
     * Static initializers run in textual order, so this is resolved before the key mappings that
     * use it. It is null when the KeyMapping$Category class cannot be loaded; createKeyMapping
     * then relies on the constructor that takes a String category.
     */
    private static final Object KEY_CATEGORY = resolveKeyCategory();
    /**
     * Every binding starts unbound (GLFW_KEY_UNKNOWN), so its toggle cannot fire until the player
     * assigns a key.
     */
    private static final KeyMapping TOGGLE_ENABLED_KEY = createKeyMapping(
            "key.subtitles_visualizer.toggle_enabled",
            GLFW.GLFW_KEY_UNKNOWN,
            KEY_CATEGORY
    );
    private static final KeyMapping TOGGLE_EDGE_MODE_KEY = createKeyMapping(
            "key.subtitles_visualizer.toggle_edge_mode",
            GLFW.GLFW_KEY_UNKNOWN,
            KEY_CATEGORY
    );
    private static final KeyMapping TOGGLE_TEXT_MODE_KEY = createKeyMapping(
            "key.subtitles_visualizer.toggle_text_mode",
            GLFW.GLFW_KEY_UNKNOWN,
            KEY_CATEGORY
    );
    private static final KeyMapping TOGGLE_DEBUG_OVERLAY_KEY = createKeyMapping(
            "key.subtitles_visualizer.toggle_debug_overlay",
            GLFW.GLFW_KEY_UNKNOWN,
            KEY_CATEGORY
    );
    /**
     * Read and written only inside the synchronized bootstrap method.
     */
    private static boolean bootstrapped;
    /**
     * Set by the client commands and cleared by flushPendingConfigOpen on the next post tick, so
     * the command itself never opens a screen.
     */
    private static boolean openConfigRequested;

    private ForgeClientHooks() {
    }

    /**
     * Returns at once once a full run has finished. bootstrapped is set only after every step
     * succeeds, so if a step throws, a later call runs all steps again, including those that had
     * already registered.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }

        registerConfigScreenFactory();
        // Sound capture is started before the tick listener that calls SOUND_CAPTURE.tick is
        // registered.
        SOUND_CAPTURE.bootstrap();
        registerReloadListener();
        registerClientCommandListener();
        registerKeyMappingListener();
        registerKeyInputListener();
        registerClientTickListener();
        registerHudRenderListener();
        bootstrapped = true;
    }

    /**
     * Looks up ModLoadingContext by name, wraps a BiFunction that builds the config screen in a
     * ConfigScreenFactory, and registers it as an extension point keyed by the factory class. Any
     * reflective failure becomes IllegalStateException, which aborts bootstrap before the later
     * steps run.
     */
    private static void registerConfigScreenFactory() {
        try {
            Class<?> modLoadingContextClass = Class.forName("net.minecraftforge.fml.ModLoadingContext");
            Method getMethod = modLoadingContextClass.getMethod("get");
            Object context = getMethod.invoke(null);
            Class<?> configScreenFactoryClass = Class.forName(
                    "net.minecraftforge.client.ConfigScreenHandler$ConfigScreenFactory"
            );
            Constructor<?> constructor = configScreenFactoryClass.getConstructor(BiFunction.class);
            // The Minecraft argument is not used; the config screen gets the screen that was open
            // when the factory was called as its parent.
            Object factory = constructor.newInstance((BiFunction<Minecraft, Screen, Screen>) (minecraft, parent) ->
                    new SubtitlesVisualizerForgeConfigScreen(parent));
            Method registerMethod = modLoadingContextClass.getMethod(
                    "registerExtensionPoint",
                    Class.class,
                    Supplier.class
            );
            // The supplier hands out the same factory instance on every call.
            registerMethod.invoke(
                    context,
                    configScreenFactoryClass,
                    (Supplier<Object>) () -> factory
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to register Forge config screen factory", exception);
        }
    }

    /**
     * Tries the event's static BUS first, then the mod event bus from FMLJavaModLoadingContext.
     * This event goes to the mod bus, unlike the command, input and tick events below, which fall
     * back to the Forge bus.
     */
    private static void registerReloadListener() {
        // Each firing of the event builds a fresh proxy listener through createReloadListener.
        Consumer<RegisterClientReloadListenersEvent> consumer = event ->
                event.registerReloadListener(createReloadListener());
        if (registerStaticBusListener(RegisterClientReloadListenersEvent.class, consumer)) {
            return;
        }
        Object modEventBus = legacyModEventBus();
        if (modEventBus != null && invokeAddListener(modEventBus, RegisterClientReloadListenersEvent.class, consumer)) {
            return;
        }
        throw new IllegalStateException("Unable to register Forge reload listener");
    }

    /**
     * Registers all four toggle bindings through the same two-bus fallback; if neither bus accepts
     * the listener, bootstrap fails.
     */
    private static void registerKeyMappingListener() {
        Consumer<RegisterKeyMappingsEvent> consumer = event -> {
            event.register(TOGGLE_ENABLED_KEY);
            event.register(TOGGLE_EDGE_MODE_KEY);
            event.register(TOGGLE_TEXT_MODE_KEY);
            event.register(TOGGLE_DEBUG_OVERLAY_KEY);
        };
        if (registerStaticBusListener(RegisterKeyMappingsEvent.class, consumer)) {
            return;
        }
        Object modEventBus = legacyModEventBus();
        if (modEventBus != null && invokeAddListener(modEventBus, RegisterKeyMappingsEvent.class, consumer)) {
            return;
        }
        throw new IllegalStateException("Unable to register Forge key mapping listener");
    }

    private static void registerClientCommandListener() {
        // Both literals run the same handler. It only sets the pending flag, and the screen is
        // opened later by flushPendingConfigOpen on a post client tick.
        Consumer<RegisterClientCommandsEvent> consumer = event -> {
            event.getDispatcher().register(Commands.literal("svconfig")
                    .executes(context -> openConfigScreen()));
            event.getDispatcher().register(Commands.literal("subtitlesvisualizerconfig")
                    .executes(context -> openConfigScreen()));
        };
        if (registerStaticBusListener(RegisterClientCommandsEvent.class, consumer)) {
            return;
        }
        Object forgeEventBus = legacyForgeEventBus();
        if (forgeEventBus != null && invokeAddListener(forgeEventBus, RegisterClientCommandsEvent.class, consumer)) {
            return;
        }
        throw new IllegalStateException("Unable to register Forge client command listener");
    }

    private static void registerKeyInputListener() {
        Consumer<InputEvent.Key> consumer = event -> {
            // Only initial presses count; GLFW repeat and release actions fall through here, so
            // holding a key toggles once.
            if (event.getAction() != GLFW.GLFW_PRESS) {
                return;
            }

            // All four bindings are tested even after a hit so the count can spot overlap. For
            // example, if edge and text mode share a key, matchedCount is 2 and nothing toggles;
            // an unbound key gives 0 and also returns.
            boolean toggleEnabledMatched = matches(TOGGLE_ENABLED_KEY, event);
            boolean toggleEdgeMatched = matches(TOGGLE_EDGE_MODE_KEY, event);
            boolean toggleTextMatched = matches(TOGGLE_TEXT_MODE_KEY, event);
            boolean toggleDebugMatched = matches(TOGGLE_DEBUG_OVERLAY_KEY, event);
            int matchedCount = (toggleEnabledMatched ? 1 : 0)
                    + (toggleEdgeMatched ? 1 : 0)
                    + (toggleTextMatched ? 1 : 0)
                    + (toggleDebugMatched ? 1 : 0);
            // Ambiguous presses that hit several bindings are ignored.
            if (matchedCount != 1) {
                return;
            }

            // Exactly one flag is true at this point, so this chain runs just that binding's
            // toggle.
            if (toggleEnabledMatched) {
                KEYBINDS.toggleEnabled();
            } else if (toggleEdgeMatched) {
                KEYBINDS.toggleTemporaryEdgeOnly();
            } else if (toggleTextMatched) {
                KEYBINDS.toggleTemporaryTextOnly();
            } else if (toggleDebugMatched) {
                KEYBINDS.toggleDebugOverlay();
            }
        };
        if (registerStaticBusListener(InputEvent.Key.class, consumer)) {
            return;
        }
        Object forgeEventBus = legacyForgeEventBus();
        if (forgeEventBus != null && invokeAddListener(forgeEventBus, InputEvent.Key.class, consumer)) {
            return;
        }
        throw new IllegalStateException("Unable to register Forge key input listener");
    }

    /**
     * Prefers a dedicated post-tick event class, trying two class names in order. For each class
     * that loads, it tries the static BUS, then the Forge bus. Only if neither post class can be
     * wired does it fall back to the phase-based ClientTickEvent.
     */
    private static void registerClientTickListener() {
        // A post event is only raised after the tick, so this consumer needs no phase check.
        Consumer<Object> postTickConsumer = event -> {
                    SOUND_CAPTURE.tick();
                    flushPendingConfigOpen();
                };
        for (String className : new String[]{
                "net.minecraftforge.event.TickEvent$ClientTickEvent$Post",
                "net.minecraftforge.client.event.ClientTickEvent$Post"
        }) {
            Class<?> postEventClass = loadClass(className);
            if (postEventClass == null) {
                continue;
            }
            if (registerStaticBusListener(postEventClass, postTickConsumer)) {
                return;
            }
            Object forgeEventBus = legacyForgeEventBus();
            if (forgeEventBus != null && invokeAddListener(forgeEventBus, postEventClass, postTickConsumer)) {
                return;
            }
        }

        Class<?> legacyEventClass = loadClass("net.minecraftforge.event.TickEvent$ClientTickEvent");
        if (legacyEventClass != null) {
            // The phase-based event has start and end phases; filtering on END keeps the work to
            // once per tick, matching the post-event route.
            Consumer<Object> consumer = event -> {
                if (isEndPhase(event)) {
                    SOUND_CAPTURE.tick();
                    flushPendingConfigOpen();
                }
            };
            if (registerStaticBusListener(legacyEventClass, consumer)) {
                return;
            }
            Object forgeEventBus = legacyForgeEventBus();
            if (forgeEventBus != null && invokeAddListener(forgeEventBus, legacyEventClass, consumer)) {
                return;
            }
        }

        throw new IllegalStateException("Unable to register Forge client tick listener");
    }

    /**
     * Tries three routes in order: a layered-overlay registration event that installs a ForgeLayer
     * proxy, a whole-GUI post-render event, and a per-overlay post-render event. The first route
     * that registers wins, so the HUD is drawn through only one of them.
     */
    private static void registerHudRenderListener() {
        Class<?> overlayLayersEventClass = loadClass("net.minecraftforge.client.event.AddGuiOverlayLayersEvent");
        if (overlayLayersEventClass != null) {
            // Here the listener does not draw. It installs a layer once, and the layered draw then
            // calls that layer's render or extract method.
            Consumer<Object> consumer = ForgeClientHooks::registerModernHudLayer;
            if (registerStaticBusListener(overlayLayersEventClass, consumer)) {
                return;
            }
            Object forgeEventBus = legacyForgeEventBus();
            if (forgeEventBus != null && invokeAddListener(forgeEventBus, overlayLayersEventClass, consumer)) {
                return;
            }
        }

        Class<?> renderGuiEventClass = loadClass("net.minecraftforge.client.event.RenderGuiEvent$Post");
        if (renderGuiEventClass != null) {
            Consumer<Object> consumer = event -> renderGuiEvent(event);
            if (registerStaticBusListener(renderGuiEventClass, consumer)) {
                return;
            }
            Object forgeEventBus = legacyForgeEventBus();
            if (forgeEventBus != null && invokeAddListener(forgeEventBus, renderGuiEventClass, consumer)) {
                return;
            }
        }

        Class<?> overlayEventClass = loadClass("net.minecraftforge.client.event.RenderGuiOverlayEvent$Post");
        if (overlayEventClass != null) {
            // Without the filter, the renderer would run on each overlay event that reaches this
            // listener; shouldRenderOverlay narrows it to the matching overlay names.
            Consumer<Object> consumer = event -> {
                if (shouldRenderOverlay(event)) {
                    renderGuiEvent(event);
                }
            };
            if (registerStaticBusListener(overlayEventClass, consumer)) {
                return;
            }
            Object forgeEventBus = legacyForgeEventBus();
            if (forgeEventBus != null && invokeAddListener(forgeEventBus, overlayEventClass, consumer)) {
                return;
            }
        }

        throw new IllegalStateException("Unable to register Forge HUD render listener");
    }

    /**
     * Reads the layered draw target from the event, builds a proxy implementing the ForgeLayer
     * interface, then installs it above the subtitle overlay if that constant exists, or appends
     * it otherwise. Each failure point throws, which escapes from inside the event dispatch.
     */
    private static void registerModernHudLayer(Object event) {
        // The names are tried in the given order as both field and no-argument method names; the
        // first non-null result is used.
        Object layeredDraw = readFieldOrInvokeAny(event, "getLayedDraw", "layeredDraw", "getLayeredDraw");
        if (layeredDraw == null) {
            throw new IllegalStateException("Unable to resolve Forge layered HUD draw target");
        }

        Class<?> forgeLayerClass = loadClass("net.minecraftforge.client.gui.overlay.ForgeLayer");
        if (forgeLayerClass == null || !forgeLayerClass.isInterface()) {
            throw new IllegalStateException("Unable to resolve Forge HUD layer interface");
        }

        Object layerIdentifier = createHudLayerIdentifier();
        // A dynamic proxy routes toString, hashCode and equals through the handler too. The
        // handler answers those itself with identity semantics, so the layer behaves sanely as a
        // map key or set member.
        Object hudLayer = Proxy.newProxyInstance(
                forgeLayerClass.getClassLoader(),
                new Class[]{forgeLayerClass},
                (proxy, method, arguments) -> {
            String methodName = method.getName();
            if ("toString".equals(methodName)) {
                return "SubtitlesVisualizerForgeHudLayer";
            }
            if ("hashCode".equals(methodName)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(methodName)) {
                return proxy == (arguments == null || arguments.length == 0 ? null : arguments[0]);
            }
            // Both method names are accepted. The first argument is unwrapped to the graphics
            // object it carries if it has one; otherwise it goes to the renderer as is. Every
            // other call returns null.
            if (("render".equals(methodName) || "extract".equals(methodName)) && arguments != null && arguments.length > 0) {
                Object drawContext = unwrapGuiGraphics(arguments[0]);
                HUD_RENDERER.render(drawContext != null ? drawContext : arguments[0]);
            }
            return null;
        });

        // The subtitle overlay constant is read reflectively and is null when the class or public
        // field is missing, which skips straight to the plain add.
        Object subtitleOverlay = readStaticField("net.minecraftforge.client.gui.overlay.ForgeLayeredDraw", "SUBTITLE_OVERLAY");
        if (subtitleOverlay != null
                && invokeLayerMutation(layeredDraw, "addAbove", 3, layerIdentifier, subtitleOverlay, hudLayer)) {
            return;
        }
        if (invokeLayerMutation(layeredDraw, "add", 2, layerIdentifier, hudLayer)) {
            return;
        }
        throw new IllegalStateException("Unable to install Forge HUD layer");
    }

    /**
     * Matches overloads by name and parameter count only, not parameter types. It tries each
     * candidate in declaration order and returns true on the first call that completes without a
     * reflective exception, and false when none does.
     */
    private static boolean invokeLayerMutation(Object layeredDraw, String methodName, int parameterCount, Object... arguments) {
        for (Method method : layeredDraw.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != parameterCount) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(layeredDraw, arguments);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    /**
     * Tries the two identifier class names, and for each class four construction styles in order:
     * the fromNamespaceAndPath factory, a two-String constructor, parse and tryParse on the joined
     * form. The first that succeeds gives subtitles_visualizer:hud.
     */
    private static Object createHudLayerIdentifier() {
        for (String className : new String[]{
                "net.minecraft.resources.ResourceLocation",
                "net.minecraft.resources.Identifier"
        }) {
            Class<?> identifierClass = loadClass(className);
            if (identifierClass == null) {
                continue;
            }

            try {
                Method factoryMethod = identifierClass.getMethod("fromNamespaceAndPath", String.class, String.class);
                return factoryMethod.invoke(null, "subtitles_visualizer", "hud");
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Constructor<?> constructor = identifierClass.getConstructor(String.class, String.class);
                return constructor.newInstance("subtitles_visualizer", "hud");
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Method parseMethod = identifierClass.getMethod("parse", String.class);
                return parseMethod.invoke(null, "subtitles_visualizer:hud");
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Method parseMethod = identifierClass.getMethod("tryParse", String.class);
                return parseMethod.invoke(null, "subtitles_visualizer:hud");
            } catch (ReflectiveOperationException ignored) {
            }
        }

        throw new IllegalStateException("Unable to create Forge HUD layer identifier");
    }

    /**
     * Reads a public static field only (getField), returning null when either the class or the
     * field cannot be found.
     */
    private static Object readStaticField(String className, String fieldName) {
        Class<?> owner = loadClass(className);
        if (owner == null) {
            return null;
        }
        try {
            Field field = owner.getField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Handles event classes that expose a public static BUS field. It returns false when the field
     * is absent or the bus rejects both addListener shapes, so the caller moves on to its fallback
     * bus.
     */
    private static boolean registerStaticBusListener(Class<?> eventClass, Object consumer) {
        try {
            Field busField = eventClass.getField("BUS");
            Object bus = busField.get(null);
            return invokeAddListener(bus, eventClass, consumer);
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the loading context class or either method is missing,
     * so callers can treat a null bus as "route unavailable".
     */
    private static Object legacyModEventBus() {
        try {
            Class<?> contextClass = Class.forName("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext");
            Method getMethod = contextClass.getMethod("get");
            Object context = getMethod.invoke(null);
            Method busMethod = contextClass.getMethod("getModEventBus");
            return busMethod.invoke(context);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Reads the public static EVENT_BUS field, or returns null when it cannot be found.
     */
    private static Object legacyForgeEventBus() {
        try {
            Class<?> forgeClass = Class.forName("net.minecraftforge.common.MinecraftForge");
            Field eventBusField = forgeClass.getField("EVENT_BUS");
            return eventBusField.get(null);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Prefers the four-argument addListener with NORMAL priority and cancelled events excluded.
     * That form passes the event class explicitly, so the listener's type does not depend on the
     * consumer's generic signature, which is erased for the Consumer<Object> lambdas used here. If
     * the priority enum or that overload is missing, it falls back to addListener(Consumer).
     */
    private static boolean invokeAddListener(Object bus, Class<?> eventClass, Object consumer) {
        if (bus == null) {
            return false;
        }
        try {
            Class<?> eventPriorityClass = Class.forName("net.minecraftforge.eventbus.api.EventPriority");
            Object normalPriority = Enum.valueOf(eventPriorityClass.asSubclass(Enum.class), "NORMAL");
            Method explicitMethod = bus.getClass().getMethod(
                    "addListener",
                    eventPriorityClass,
                    boolean.class,
                    Class.class,
                    Consumer.class
            );
            explicitMethod.invoke(bus, normalPriority, false, eventClass, consumer);
            return true;
        } catch (ReflectiveOperationException ignored) {
            try {
                Method addListener = bus.getClass().getMethod("addListener", Consumer.class);
                addListener.invoke(bus, consumer);
                return true;
            } catch (ReflectiveOperationException exception) {
                return false;
            }
        }
    }

    /**
     * The phase comes from a phase field or getPhase(). An enum is compared by name, anything else
     * by toString, both case-insensitively against END. A null phase counts as not ending, so the
     * tick work is skipped.
     */
    private static boolean isEndPhase(Object event) {
        Object phase = readFieldOrInvoke(event, "phase", "getPhase");
        if (phase instanceof Enum<?> enumValue) {
            return "END".equalsIgnoreCase(enumValue.name());
        }
        return phase != null && "END".equalsIgnoreCase(phase.toString());
    }

    private static void renderGuiEvent(Object event) {
        // Looks for guiGraphics first and only then graphics, trying each as a field before its
        // getter.
        Object guiGraphics = readFieldOrInvoke(event, "guiGraphics", "getGuiGraphics");
        if (guiGraphics == null) {
            guiGraphics = readFieldOrInvoke(event, "graphics", "getGraphics");
        }
        HUD_RENDERER.render(guiGraphics);
    }

    /**
     * With no readable overlay, the event always renders. Otherwise the lowercased toString must
     * contain all, crosshair or hotbar. For example, "minecraft:hotbar" passes and
     * "minecraft:chat_panel" is skipped.
     */
    private static boolean shouldRenderOverlay(Object event) {
        Object overlay = readFieldOrInvoke(event, "overlay", "getOverlay");
        if (overlay == null) {
            return true;
        }

        String overlayName = overlay.toString().toLowerCase();
        return overlayName.contains("all")
                || overlayName.contains("crosshair")
                || overlayName.contains("hotbar");
    }

    /**
     * Returns the nested graphics object when any of the four accessors yields one, otherwise the
     * context itself, so the caller always has something non-null when given a non-null context.
     */
    private static Object unwrapGuiGraphics(Object drawContext) {
        Object unwrapped = readFieldOrInvokeAny(drawContext, "guiGraphics", "getGuiGraphics", "graphics", "getGraphics");
        return unwrapped != null ? unwrapped : drawContext;
    }

    /**
     * Each name is used both as a field name and as a method name. A lookup that yields null lets
     * the loop continue, so a field holding null does not stop later names from being tried.
     */
    private static Object readFieldOrInvokeAny(Object target, String... accessors) {
        if (target == null) {
            return null;
        }
        for (String accessor : accessors) {
            Object value = readFieldOrInvoke(target, accessor, accessor);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Walks up the class hierarchy for a declared field of any visibility. The first class that
     * declares it ends the search and its value is returned even when null, so the method is then
     * never tried. Only if no class declares the field is a public no-argument method invoked; a
     * missing method gives null.
     */
    private static Object readFieldOrInvoke(Object target, String fieldName, String methodName) {
        if (target == null) {
            return null;
        }

        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }

        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Class.forName also initializes the class. Only a missing class maps to null; other linkage
     * errors are not caught.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Uses the constructor that takes a String category when it exists, always with the fixed
     * key.categories.subtitles_visualizer string. Otherwise it builds the mapping through the
     * Category-typed constructor.
     */
    private static KeyMapping createKeyMapping(String translationKey, int defaultKey, Object category) {
        try {
            Constructor<KeyMapping> legacyConstructor = KeyMapping.class.getConstructor(
                    String.class,
                    InputConstants.Type.class,
                    int.class,
                    String.class
            );
            return legacyConstructor.newInstance(
                    translationKey,
                    InputConstants.Type.KEYSYM,
                    defaultKey,
                    "key.categories.subtitles_visualizer"
            );
        } catch (ReflectiveOperationException ignored) {
            return createModernKeyMapping(translationKey, defaultKey, category);
        }
    }

    /**
     * Return values follow the command convention: 1 when the request was queued, 0 when no client
     * instance exists.
     */
    private static int openConfigScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return 0;
        }
        openConfigRequested = true;
        return 1;
    }

    /**
     * The flag is cleared before the screen is built, so one request opens at most one screen even
     * if construction throws. The screen open at that moment becomes the parent.
     */
    private static void flushPendingConfigOpen() {
        if (!openConfigRequested) {
            return;
        }

        openConfigRequested = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreen(new SubtitlesVisualizerForgeConfigScreen(minecraft.screen));
        }
    }

    /**
     * Uses the precomputed category when it is already of the runtime Category type, and resolves
     * one otherwise. Failure throws IllegalStateException; because this runs from a static field
     * initializer, that surfaces as ExceptionInInitializerError when the class is first loaded.
     */
    private static KeyMapping createModernKeyMapping(String translationKey, int defaultKey, Object category) {
        try {
            Class<?> categoryClass = Class.forName("net.minecraft.client.KeyMapping$Category");
            Constructor<KeyMapping> modernConstructor = KeyMapping.class.getConstructor(
                    String.class,
                    InputConstants.Type.class,
                    int.class,
                    categoryClass
            );
            Object resolvedCategory = categoryClass.isInstance(category)
                    ? category
                    : resolveCategory(categoryClass);
            return modernConstructor.newInstance(
                    translationKey,
                    InputConstants.Type.KEYSYM,
                    defaultKey,
                    resolvedCategory
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to create Forge key mapping for " + translationKey, exception);
        }
    }

    /**
     * Returns null only when the Category class is missing. Failures inside resolveCategory that
     * are not reflective exceptions still propagate.
     */
    private static Object resolveKeyCategory() {
        try {
            Class<?> categoryClass = Class.forName("net.minecraft.client.KeyMapping$Category");
            return resolveCategory(categoryClass);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Tries, in order: a static register(identifier) with subtitles_visualizer:main, the MISC
     * constant of an enum, a public static MISC field, and a static create(String). The first that
     * succeeds is returned.
     */
    private static Object resolveCategory(Class<?> categoryClass) throws ReflectiveOperationException {
        try {
            Method registerMethod = categoryClass.getMethod("register",
                    createIdentifier("subtitles_visualizer", "main").getClass());
            return registerMethod.invoke(null, createIdentifier("subtitles_visualizer", "main"));
        } catch (ReflectiveOperationException ignored) {
        }

        if (categoryClass.isEnum()) {
            return Enum.valueOf(categoryClass.asSubclass(Enum.class), "MISC");
        }

        // A missing field falls through to the create attempt; other reflective errors propagate
        // to the caller.
        try {
            return categoryClass.getField("MISC").get(null);
        } catch (NoSuchFieldException ignored) {
        }

        try {
            Method createMethod = categoryClass.getMethod("create", String.class);
            return createMethod.invoke(null, "key.categories.subtitles_visualizer");
        } catch (NoSuchMethodException ignored) {
        }

        throw new IllegalStateException("Unable to resolve Forge key mapping category");
    }

    /**
     * Same order of class names and construction styles as createHudLayerIdentifier, for any
     * namespace and path. For example, ("subtitles_visualizer", "main") reaches parse as
     * "subtitles_visualizer:main".
     */
    private static Object createIdentifier(String namespace, String path) throws ReflectiveOperationException {
        for (String className : new String[]{
                "net.minecraft.resources.ResourceLocation",
                "net.minecraft.resources.Identifier"
        }) {
            Class<?> identifierClass = loadClass(className);
            if (identifierClass == null) {
                continue;
            }

            try {
                Method factoryMethod = identifierClass.getMethod("fromNamespaceAndPath", String.class, String.class);
                return factoryMethod.invoke(null, namespace, path);
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Constructor<?> constructor = identifierClass.getConstructor(String.class, String.class);
                return constructor.newInstance(namespace, path);
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Method parseMethod = identifierClass.getMethod("parse", String.class);
                return parseMethod.invoke(null, namespace + ":" + path);
            } catch (ReflectiveOperationException ignored) {
            }

            try {
                Method parseMethod = identifierClass.getMethod("tryParse", String.class);
                return parseMethod.invoke(null, namespace + ":" + path);
            } catch (ReflectiveOperationException ignored) {
            }
        }

        throw new IllegalStateException("Unable to create Minecraft identifier " + namespace + ":" + path);
    }

    /**
     * First tries the route through an event info object, calling getInfo on the event and
     * KeyMapping.matches with that KeyEvent. If any piece is missing, it uses matches(keyCode,
     * scanCode). When both fail it throws, and that exception leaves the key listener.
     */
    private static boolean matches(KeyMapping mapping, InputEvent.Key event) {
        try {
            Method getInfoMethod = event.getClass().getMethod("getInfo");
            Object keyEvent = getInfoMethod.invoke(event);
            Class<?> keyEventClass = Class.forName("net.minecraft.client.input.KeyEvent");
            Method matchesMethod = KeyMapping.class.getMethod("matches", keyEventClass);
            return (Boolean) matchesMethod.invoke(mapping, keyEvent);
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Method matchesMethod = KeyMapping.class.getMethod("matches", int.class, int.class);
            return (Boolean) matchesMethod.invoke(mapping, event.getKey(), event.getScanCode());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to evaluate Forge key mapping match for " + mapping.getName(), exception);
        }
    }

    /**
     * Builds a proxy reload listener that does no preparation work. Any method returning
     * CompletableFuture is treated as the reload call: it waits on the barrier argument, then runs
     * RESOURCES.fireReloadListeners on the apply executor.
     */
    private static PreparableReloadListener createReloadListener() {
        InvocationHandler handler = (proxy, method, arguments) -> {
            String methodName = method.getName();
            if ("toString".equals(methodName)) {
                return "SubtitlesVisualizerForgeReloadListener";
            }
            if ("hashCode".equals(methodName)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(methodName)) {
                return proxy == (arguments == null || arguments.length == 0 ? null : arguments[0]);
            }
            // Any other no-argument String method, such as a name getter, gets the same label as
            // toString.
            if (method.getReturnType() == String.class && method.getParameterCount() == 0) {
                return "SubtitlesVisualizerForgeReloadListener";
            }
            if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                // The code takes the last Executor argument as the apply executor, so the fire
                // step runs there rather than on an earlier executor in the parameter list.
                Object barrier = findBarrier(arguments);
                Object applyExecutor = findLastExecutor(arguments);
                return awaitBarrier(barrier).thenRunAsync(RESOURCES::fireReloadListeners, (Executor) applyExecutor);
            }
            return null;
        };

        return (PreparableReloadListener) Proxy.newProxyInstance(
                PreparableReloadListener.class.getClassLoader(),
                new Class[]{PreparableReloadListener.class},
                handler
        );
    }

    /**
     * Picks the first non-null argument that has any public one-argument method returning a
     * CompletableFuture. A null array or no such argument throws, which fails that reload.
     */
    private static Object findBarrier(Object[] arguments) {
        if (arguments == null) {
            throw new IllegalStateException("Forge reload listener was invoked without arguments");
        }
        for (Object argument : arguments) {
            if (argument == null) {
                continue;
            }
            for (Method method : argument.getClass().getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                    return argument;
                }
            }
        }
        throw new IllegalStateException("Unable to find Forge reload barrier argument");
    }

    /**
     * Scans from the end so the last Executor wins when several are passed.
     */
    private static Object findLastExecutor(Object[] arguments) {
        if (arguments == null) {
            throw new IllegalStateException("Forge reload listener was invoked without executor arguments");
        }
        for (int index = arguments.length - 1; index >= 0; index--) {
            Object candidate = arguments[index];
            if (candidate instanceof Executor) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to find Forge reload apply executor");
    }

    /**
     * Invokes the first public one-argument method returning a CompletableFuture on the barrier,
     * passing the Unit token. The returned future is what the reload chains its apply step onto.
     */
    private static CompletableFuture<?> awaitBarrier(Object barrier) {
        Objects.requireNonNull(barrier, "barrier");
        Object token = barrierToken();

        for (Method method : barrier.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
                try {
                    method.setAccessible(true);
                    return (CompletableFuture<?>) method.invoke(barrier, token);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Unable to await Forge reload barrier", exception);
                }
            }
        }
        throw new IllegalStateException("Unable to find Forge reload barrier method");
    }

    /**
     * Returns Unit.INSTANCE, or null when the class or field cannot be found.
     */
    private static Object barrierToken() {
        try {
            Class<?> unitClass = Class.forName("net.minecraft.util.Unit");
            Field instanceField = unitClass.getField("INSTANCE");
            return instanceField.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

}
