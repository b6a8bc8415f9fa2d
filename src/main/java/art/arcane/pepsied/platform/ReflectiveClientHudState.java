/*
 * Reads Minecraft client HUD state (open chat, sidebar scoreboard, subtitle setting, minimap
 * presence) purely by reflection, with no compile-time references to client classes. Each public
 * query first resolves the client singleton from lists of candidate class and accessor names. It
 * then walks to the screen, player scoreboard or options object the same way, trying each name in
 * turn and returning false as soon as a step yields null. Minimap detection checks whether known
 * minimap mod classes can be loaded and caches the resulting corner list for two seconds in one
 * shared volatile field. A separate group of helpers can derive a Corner from static members,
 * nested values, corner text, numeric codes or left/right/top/bottom members, limited to two
 * levels deep and guarded against cycles.
 */
package art.arcane.pepsied.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static-only utility: the private constructor blocks instances, and cachedMinimapCorners is the
 * only non-final static field.
 */
public final class ReflectiveClientHudState {
    /**
     * Candidate client class names, tried in order by resolveClientInstance; the first one that
     * loads and returns a non-null instance from a CLIENT_INSTANCE_METHODS accessor wins.
     */
    private static final String[] CLIENT_CLASS_NAMES = new String[]{
        "net.minecraft.client.MinecraftClient",
        "net.minecraft.client.Minecraft",
        "net.minecraft.class_310"
    };
    /**
     * Names of static zero-arg accessors tried on each candidate client class; a zero-arg method
     * with one of these names that is not static is skipped.
     */
    private static final String[] CLIENT_INSTANCE_METHODS = new String[]{"getInstance", "method_1551", "m_91087_"};
    /**
     * Alternative names for one member; readMemberOrInvoke tries each name as a field first and
     * then as a zero-arg method, so array order is lookup order. The player and options arrays
     * below work the same way.
     */
    private static final String[] CURRENT_SCREEN_ACCESSORS = new String[]{"currentScreen", "screen", "field_1755", "f_91080_"};
    private static final String[] PLAYER_ACCESSORS = new String[]{"player", "field_1724", "f_91074_"};
    private static final String[] OPTIONS_ACCESSORS = new String[]{"options", "field_1690", "f_91066_"};
    /**
     * Looked up on the player object rather than on the client.
     */
    private static final String[] SCOREBOARD_ACCESSORS = new String[]{"getScoreboard", "scoreboard", "method_3748", "m_36331_"};
    /**
     * Tried first with a resolved display-slot object and, if that finds nothing, with an int or
     * Integer parameter.
     */
    private static final String[] DISPLAY_OBJECTIVE_METHODS = new String[]{"getDisplayObjective", "getObjectiveForSlot", "getObjectiveInDisplaySlot", "method_1162", "m_83419_"};
    /**
     * Matched with isInstance, so subclasses of a loaded chat screen class also count.
     */
    private static final String[] CHAT_SCREEN_CLASS_NAMES = new String[]{
        "net.minecraft.client.gui.screen.ChatScreen",
        "net.minecraft.client.gui.screens.ChatScreen",
        "net.minecraft.class_408"
    };
    /**
     * Searched for an enum constant or public static field whose text contains "sidebar".
     */
    private static final String[] DISPLAY_SLOT_CLASS_NAMES = new String[]{
        "net.minecraft.scoreboard.ScoreboardDisplaySlot",
        "net.minecraft.world.scores.DisplaySlot",
        "net.minecraft.class_8646"
    };

    /**
     * A detector reports its corner as soon as any one of its class names loads. Every entry uses
     * TOP_RIGHT, so detectedMinimapCorners returns either an empty list or just TOP_RIGHT.
     */
    private static final MinimapDetector[] MINIMAP_DETECTORS = new MinimapDetector[]{
        new MinimapDetector(Corner.TOP_RIGHT, "xaero.common.HudMod", "xaero.common.core.XaeroMinimapCore"),
        new MinimapDetector(Corner.TOP_RIGHT, "journeymap.client.JourneymapClient", "journeymap.client.ui.UIManager"),
        new MinimapDetector(Corner.TOP_RIGHT, "com.mamiyaotaru.voxelmap.VoxelConstants", "com.mamiyaotaru.voxelmap.Map"),
        new MinimapDetector(Corner.TOP_RIGHT, "dev.ftb.mods.ftbchunks.client.map.MapManager", "dev.ftb.mods.ftbchunks.client.FTBChunksClient"),
        new MinimapDetector(Corner.TOP_RIGHT, "com.caucraft.shadowmap.client.ShadowMap", "com.caucraft.shadowmap.client.gui.MinimapHud"),
        new MinimapDetector(Corner.TOP_RIGHT, "mapwriter.Mw", "mapwriter.util.Reference")
    };

    /**
     * Cache lifetime: a sample taken at 9000 ms is reused by a call at 10500 ms (1500 < 2000), but
     * a call at 11000 ms rescans.
     */
    private static final long MINIMAP_CORNER_REFRESH_MS = 2000L;
    /**
     * Volatile so that a snapshot published by one thread is seen whole by others. Two threads may
     * both rescan, and whichever writes last is kept.
     */
    private static volatile CachedMinimapCorners cachedMinimapCorners;

    private ReflectiveClientHudState() {
    }

    /**
     * Returns false when the client or its current screen cannot be resolved, since
     * readMemberOrInvoke returns null for a null target.
     */
    public static boolean isChatOpen() {
        Object client = resolveClientInstance();
        Object currentScreen = readMemberOrInvoke(client, CURRENT_SCREEN_ACCESSORS);
        if (currentScreen == null) {
            return false;
        }
        for (String className : CHAT_SCREEN_CLASS_NAMES) {
            Class<?> chatScreenClass = loadClass(className);
            if (chatScreenClass != null && chatScreenClass.isInstance(currentScreen)) {
                return true;
            }
        }
        // Fallback for screen types not in the list: any screen whose simple class name contains
        // "chat" in any case counts as chat.
        return currentScreen.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("chat");
    }

    /**
     * Any non-null objective found by either lookup strategy counts as visible. Reflective
     * failures are swallowed, and the result is false when nothing matches.
     */
    public static boolean isScoreboardVisible() {
        Object client = resolveClientInstance();
        Object player = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        if (player == null) {
            return false;
        }

        Object scoreboard = readMemberOrInvoke(player, SCOREBOARD_ACCESSORS);
        if (scoreboard == null) {
            return false;
        }

        // Preferred path: pass the sidebar slot object to a method whose parameter type accepts
        // that object's runtime class.
        Object sidebarSlot = resolveSidebarSlot();
        if (sidebarSlot != null) {
            Object objective = invokeSingleArg(scoreboard, sidebarSlot, DISPLAY_OBJECTIVE_METHODS);
            if (objective != null) {
                return true;
            }
        }

        // Fallback for scoreboards that take a numeric slot: for each method name it looks for an
        // int parameter, then an Integer parameter, and invokes the first match with the literal
        // 1.
        for (String methodName : DISPLAY_OBJECTIVE_METHODS) {
            Method method = findSingleArgMethod(scoreboard.getClass(), methodName, int.class);
            if (method == null) {
                method = findSingleArgMethod(scoreboard.getClass(), methodName, Integer.class);
            }
            if (method == null) {
                continue;
            }
            try {
                Object objective = method.invoke(scoreboard, 1);
                if (objective != null) {
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    /**
     * False unless a subtitle member resolves to Boolean.TRUE; a missing options object or an
     * unreadable setting counts as disabled.
     */
    public static boolean isVanillaSubtitlesEnabled() {
        Object client = resolveClientInstance();
        Object options = readMemberOrInvoke(client, OPTIONS_ACCESSORS);
        if (options == null) {
            return false;
        }
        return readSubtitleSetting(options) instanceof Boolean booleanValue && booleanValue;
    }

    /**
     * Rebuilds at most once per refresh window. The LinkedHashSet drops duplicate corners while
     * keeping detector order. List.copyOf makes the cached list unmodifiable, so callers cannot
     * change the shared snapshot.
     */
    public static List<Corner> detectedMinimapCorners() {
        long nowMs = System.currentTimeMillis();
        CachedMinimapCorners cached = cachedMinimapCorners;
        // If the clock moves backwards the difference is negative, so the cached value is still
        // returned.
        if (cached != null && nowMs - cached.sampledAtMs() < MINIMAP_CORNER_REFRESH_MS) {
            return cached.corners();
        }

        LinkedHashSet<Corner> detected = new LinkedHashSet<>();
        for (MinimapDetector detector : MINIMAP_DETECTORS) {
            Corner corner = detector.detect();
            if (corner != null) {
                detected.add(corner);
            }
        }

        List<Corner> resolved = List.copyOf(detected);
        cachedMinimapCorners = new CachedMinimapCorners(nowMs, resolved);
        return resolved;
    }

    /**
     * Returns the first non-null instance across the candidate classes, or null if no class loads
     * or no static accessor yields a value.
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
     * Searches in two passes: first every declared field (including inherited and private ones)
     * whose lowercase name contains "subtitle", then every public zero-arg method with such a
     * name. A member counts only if it is a Boolean or wraps one; otherwise the search moves on to
     * the next member.
     */
    private static Object readSubtitleSetting(Object options) {
        for (Field field : allFields(options.getClass())) {
            String name = field.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("subtitle")) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(options);
                if (value instanceof Boolean) {
                    return value;
                }
                Object unwrapped = readOptionValue(value);
                if (unwrapped instanceof Boolean) {
                    return unwrapped;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // getMethods lists only public methods, including inherited ones; methods that take
        // parameters are skipped because the method is invoked with no arguments.
        for (Method method : options.getClass().getMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (method.getParameterCount() != 0 || !name.contains("subtitle")) {
                continue;
            }
            try {
                Object value = method.invoke(options);
                if (value instanceof Boolean) {
                    return value;
                }
                Object unwrapped = readOptionValue(value);
                if (unwrapped instanceof Boolean) {
                    return unwrapped;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Unwraps option holder objects by calling the first of get, getValue or value that exists. It
     * returns that call's result even if it is null or not a Boolean, and leaves the type check to
     * the caller.
     */
    private static Object readOptionValue(Object option) {
        if (option == null) {
            return null;
        }
        for (String methodName : new String[]{"get", "getValue", "value"}) {
            Method method = findZeroArgMethod(option.getClass(), methodName);
            if (method == null) {
                continue;
            }
            try {
                return method.invoke(option);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * For enum types, matches constants by their toString text; if none matches, it then checks
     * public static fields by name. The first match across the candidate classes is returned.
     */
    private static Object resolveSidebarSlot() {
        for (String className : DISPLAY_SLOT_CLASS_NAMES) {
            Class<?> slotClass = loadClass(className);
            if (slotClass == null) {
                continue;
            }
            if (slotClass.isEnum()) {
                Object[] constants = slotClass.getEnumConstants();
                if (constants == null) {
                    continue;
                }
                for (Object constant : constants) {
                    if (constant != null && constant.toString().toLowerCase(Locale.ROOT).contains("sidebar")) {
                        return constant;
                    }
                }
            }
            for (Field field : slotClass.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getName().toLowerCase(Locale.ROOT).contains("sidebar")) {
                    try {
                        return field.get(null);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts a fresh identity-based visited set for each root, so equal but distinct objects are
     * still inspected separately. Falls back to defaultCorner when nothing resolves.
     */
    private static Corner detectCorner(Class<?> rootClass, Corner defaultCorner) {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Corner resolved = inspectStaticMembers(rootClass, visited, 0);
        return resolved == null ? defaultCorner : resolved;
    }

    /**
     * Depth above 2 stops the walk. Static fields (including private and inherited ones) are
     * checked before public static zero-arg methods, and only members with minimap-related names
     * are read. The first corner found wins.
     */
    private static Corner inspectStaticMembers(Class<?> owner, Set<Object> visited, int depth) {
        if (owner == null || depth > 2) {
            return null;
        }

        for (Field field : allFields(owner)) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String fieldName = field.getName();
            if (!isInterestingMinimapMember(fieldName)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Corner resolved = inspectValue(fieldName, field.get(null), visited, depth);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        for (Method method : owner.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                continue;
            }
            String methodName = method.getName();
            if (!isInterestingMinimapMember(methodName)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Corner resolved = inspectValue(methodName, method.invoke(null), visited, depth);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Checks are ordered from cheapest to costliest. A true boolean whose member name spells a
     * corner comes first, then the value's own text or numeric code, then a compound left/right
     * plus top/bottom reading. Only after those does it recurse into interesting instance fields
     * and public zero-arg methods at depth + 1.
     */
    private static Corner inspectValue(String contextName, Object value, Set<Object> visited, int depth) {
        if (value == null) {
            return null;
        }

        // For example, a member named showBottomLeft holding true resolves to BOTTOM_LEFT; a false
        // value is ignored here.
        Corner namedBooleanCorner = parseNamedBooleanCorner(contextName, value);
        if (namedBooleanCorner != null) {
            return namedBooleanCorner;
        }

        Corner direct = parseCornerValue(contextName, value);
        if (direct != null) {
            return direct;
        }
        // At depth 2 only direct parsing is tried. Strings, numbers, enums and java./javax.
        // objects are never descended into, so an enum resolves only through its toString text.
        if (depth >= 2 || isSimpleValue(value)) {
            return null;
        }
        // Identity check: an object that was already visited returns null, which breaks reference
        // cycles between nested config objects.
        if (!visited.add(value)) {
            return null;
        }

        Corner compound = resolveCompoundCorner(value);
        if (compound != null) {
            return compound;
        }

        for (Field field : allFields(value.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String fieldName = field.getName();
            if (!isInterestingMinimapMember(fieldName)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Corner resolved = inspectValue(fieldName, field.get(value), visited, depth + 1);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // No static check here, so public static zero-arg methods on the value's class are also
        // invoked.
        for (Method method : value.getClass().getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            String methodName = method.getName();
            if (!isInterestingMinimapMember(methodName)) {
                continue;
            }
            try {
                method.setAccessible(true);
                Corner resolved = inspectValue(methodName, method.invoke(value), visited, depth + 1);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Substring test on the lowercase name, so a name such as "minimapConfig" or "getHudSettings"
     * qualifies. A null name, an empty name or the exact name "class" is rejected.
     */
    private static boolean isInterestingMinimapMember(String memberName) {
        String normalized = memberName == null ? "" : memberName.toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || "class".equals(normalized)) {
            return false;
        }
        return normalized.contains("corner")
            || normalized.contains("position")
            || normalized.contains("location")
            || normalized.contains("anchor")
            || normalized.contains("align")
            || normalized.contains("config")
            || normalized.contains("option")
            || normalized.contains("setting")
            || normalized.contains("instance")
            || normalized.contains("hud")
            || normalized.contains("mini")
            || normalized.contains("map")
            || normalized.contains("overlay")
            || normalized.contains("display");
    }

    /**
     * Values for which inspectValue stops recursing after its direct parsing.
     */
    private static boolean isSimpleValue(Object value) {
        Class<?> valueClass = value.getClass();
        String runtimeName = valueClass.getName();
        return valueClass.isPrimitive()
            || valueClass.isEnum()
            || value instanceof Number
            || value instanceof CharSequence
            || value instanceof Boolean
            || runtimeName.startsWith("java.")
            || runtimeName.startsWith("javax.");
    }

    /**
     * Only Boolean.TRUE makes the member name meaningful; the name itself is parsed as corner
     * text.
     */
    private static Corner parseNamedBooleanCorner(String contextName, Object value) {
        if (!(value instanceof Boolean booleanValue) || !booleanValue) {
            return null;
        }
        return parseCornerText(contextName);
    }

    /**
     * Text takes priority, so a string "TOP_LEFT" or an enum named that resolves directly. Plain
     * numbers are decoded only when the member name suggests a position, e.g. a field
     * "cornerIndex" holding 2 gives BOTTOM_RIGHT, while a number outside 0 to 3 gives null.
     */
    private static Corner parseCornerValue(String contextName, Object value) {
        Corner fromText = parseCornerText(value.toString());
        if (fromText != null) {
            return fromText;
        }
        if (!(value instanceof Number number) || !looksNumericCornerContext(contextName)) {
            return null;
        }
        return switch (number.intValue()) {
            case 0 -> Corner.TOP_LEFT;
            case 1 -> Corner.TOP_RIGHT;
            case 2 -> Corner.BOTTOM_RIGHT;
            case 3 -> Corner.BOTTOM_LEFT;
            default -> null;
        };
    }

    private static boolean looksNumericCornerContext(String contextName) {
        if (contextName == null) {
            return false;
        }
        String normalized = contextName.toLowerCase(Locale.ROOT);
        return normalized.contains("corner")
            || normalized.contains("position")
            || normalized.contains("location")
            || normalized.contains("anchor");
    }

    /**
     * Needs both axes. For example, an object with a field "anchor" whose value text is "TOP_LEFT"
     * gives LEFT for the horizontal axis and TOP for the vertical axis, and so TOP_LEFT.
     */
    private static Corner resolveCompoundCorner(Object value) {
        Axis horizontal = resolveAxis(value, true);
        Axis vertical = resolveAxis(value, false);
        if (horizontal == null || vertical == null) {
            return null;
        }
        if (vertical == Axis.TOP) {
            return horizontal == Axis.LEFT ? Corner.TOP_LEFT : Corner.TOP_RIGHT;
        }
        return horizontal == Axis.LEFT ? Corner.BOTTOM_LEFT : Corner.BOTTOM_RIGHT;
    }

    /**
     * Reads every instance field (including private and inherited ones), then every public
     * instance zero-arg method, and returns the first member that decides the requested axis.
     * Every such method is invoked in the process.
     */
    private static Axis resolveAxis(Object value, boolean horizontal) {
        for (Field field : allFields(value.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Axis resolved = resolveAxisFromMember(field.getName(), readField(value, field), horizontal);
            if (resolved != null) {
                return resolved;
            }
        }
        for (Method method : value.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                continue;
            }
            Axis resolved = resolveAxisFromMember(method.getName(), invokeZeroArg(value, method), horizontal);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Boolean names come first: "isLeft" false gives RIGHT and "alignBottom" true gives BOTTOM.
     * After that, axis-like names whose value text mentions a side are used. Because "x" and "y"
     * are plain substring tests, any name containing those letters qualifies.
     */
    private static Axis resolveAxisFromMember(String memberName, Object memberValue, boolean horizontal) {
        if (memberValue == null) {
            return null;
        }
        String normalizedName = memberName == null ? "" : memberName.toLowerCase(Locale.ROOT);
        String normalizedValue = memberValue.toString().toLowerCase(Locale.ROOT);
        if (horizontal) {
            if (normalizedName.contains("left") && memberValue instanceof Boolean booleanValue) {
                return booleanValue ? Axis.LEFT : Axis.RIGHT;
            }
            if (normalizedName.contains("right") && memberValue instanceof Boolean booleanValue) {
                return booleanValue ? Axis.RIGHT : Axis.LEFT;
            }
            // Left is tested before right, so a value whose text contains both gives LEFT.
            if ((normalizedName.contains("horizontal") || normalizedName.contains("x") || normalizedName.contains("align") || normalizedName.contains("anchor"))
                && (normalizedValue.contains("left"))) {
                return Axis.LEFT;
            }
            if ((normalizedName.contains("horizontal") || normalizedName.contains("x") || normalizedName.contains("align") || normalizedName.contains("anchor"))
                && (normalizedValue.contains("right"))) {
                return Axis.RIGHT;
            }
            return null;
        }
        if (normalizedName.contains("top") && memberValue instanceof Boolean booleanValue) {
            return booleanValue ? Axis.TOP : Axis.BOTTOM;
        }
        if (normalizedName.contains("bottom") && memberValue instanceof Boolean booleanValue) {
            return booleanValue ? Axis.BOTTOM : Axis.TOP;
        }
        // Top (or upper) is tested before bottom (or lower), so mixed text gives TOP.
        if ((normalizedName.contains("vertical") || normalizedName.contains("y") || normalizedName.contains("align") || normalizedName.contains("anchor"))
            && (normalizedValue.contains("top") || normalizedValue.contains("upper"))) {
            return Axis.TOP;
        }
        if ((normalizedName.contains("vertical") || normalizedName.contains("y") || normalizedName.contains("align") || normalizedName.contains("anchor"))
            && (normalizedValue.contains("bottom") || normalizedValue.contains("lower"))) {
            return Axis.BOTTOM;
        }
        return null;
    }

    /**
     * Requires one vertical and one horizontal word. When both words of a pair appear, top beats
     * bottom and left beats right, e.g. "top bottom right" gives TOP_RIGHT. Text with only "left"
     * gives null.
     */
    private static Corner parseCornerText(String rawText) {
        if (rawText == null || rawText.isBlank()) {
            return null;
        }
        String normalized = rawText.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        boolean top = normalized.contains("top") || normalized.contains("upper");
        boolean bottom = normalized.contains("bottom") || normalized.contains("lower");
        boolean left = normalized.contains("left");
        boolean right = normalized.contains("right");
        if (!(top || bottom) || !(left || right)) {
            return null;
        }
        if (top && left) {
            return Corner.TOP_LEFT;
        }
        if (top && right) {
            return Corner.TOP_RIGHT;
        }
        if (bottom && left) {
            return Corner.BOTTOM_LEFT;
        }
        if (bottom && right) {
            return Corner.BOTTOM_RIGHT;
        }
        return null;
    }

    /**
     * Makes the field accessible first; a reflective failure is reported as null, the same as an
     * empty field.
     */
    private static Object readField(Object target, Field field) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object invokeZeroArg(Object target, Method method) {
        try {
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * findZeroArgMethod returns the first zero-arg method with a given name, so a non-static match
     * makes this skip to the next name rather than search further for that name.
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
     * Matches on the argument's runtime class, so a parameter typed as a supertype or interface of
     * that class also qualifies. A null target or argument gives null.
     */
    private static Object invokeSingleArg(Object target, Object argument, String... methodNames) {
        if (target == null || argument == null) {
            return null;
        }
        for (String methodName : methodNames) {
            Method method = findSingleArgMethod(target.getClass(), methodName, argument.getClass());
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
     * For each name the field is tried before the method. A field that is found but holds null is
     * still returned as null, and no method with the same name is then tried.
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
     * Collects declared fields from the class up through its superclasses, subclass first; fields
     * declared on interfaces are not included.
     */
    private static List<Field> allFields(Class<?> owner) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Returns the nearest declaration walking up from owner, already made accessible, or null if
     * no class in the chain declares the name.
     */
    private static Field findField(Class<?> owner, String name) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Includes private and inherited methods; the first zero-arg match found from the subclass
     * upward is made accessible and returned.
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
     * A parameter matches if it is assignable from the argument type, or if it is a primitive
     * whose wrapper equals the argument type; for example, int matches Integer.class.
     */
    private static Method findSingleArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        for (Class<?> current = owner; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (parameterType.isAssignableFrom(argumentType) || parameterType.isPrimitive() && primitiveWrapper(parameterType) == argumentType) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Covers only int and boolean; any other type is returned unchanged, so other primitives match
     * only their own primitive class.
     */
    private static Class<?> primitiveWrapper(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }

    /**
     * Tries this class's own loader first, then the thread context loader, which covers classes
     * visible to only one of them.
     */
    private static Class<?> loadClass(String className) {
        Class<?> loaded = loadClass(className, ReflectiveClientHudState.class.getClassLoader());
        if (loaded != null) {
            return loaded;
        }
        return loadClass(className, Thread.currentThread().getContextClassLoader());
    }

    private static Class<?> loadClass(String className, ClassLoader classLoader) {
        if (classLoader == null) {
            return null;
        }
        try {
            // Loads without initializing, so no static initializer of a probed class runs.
            // LinkageError is caught as well, so classes that fail to link count as absent.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Presence check only: returns defaultCorner if any listed class loads and null otherwise,
     * without reading any configuration.
     */
    private record MinimapDetector(Corner defaultCorner, String... classNames) {
        private Corner detect() {
            for (String className : classNames) {
                Class<?> loaded = loadClass(className);
                if (loaded != null) {
                    return defaultCorner;
                }
            }
            return null;
        }
    }

    /**
     * Sample time in epoch milliseconds together with the unmodifiable corner list built at that
     * time.
     */
    private record CachedMinimapCorners(long sampledAtMs, List<Corner> corners) {
    }

    /**
     * One side of a single axis, produced by resolveAxisFromMember and combined into a Corner by
     * resolveCompoundCorner.
     */
    private enum Axis {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    public enum Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
