/*
 * Draws sound markers, a status line and a debug panel onto the game HUD, and reaches the game's
 * client, camera, font and draw calls only through reflection. On each frame, render resolves a
 * CameraState, asks the hud hooks for marker presentations, and draws each one as a background
 * box, an icon (an atlas texture or a lettered badge) and text, then draws the overlays.
 * Reflective lookups are cached in static maps keyed by class and name or signature shape, so each
 * search runs once per class, and misses are stored as a sentinel. Each instance keeps the icon
 * texture identifier, the GUI pipeline and the sets that limit debug logging. Every draw call
 * needs the draw context passed to render, and each matrix push is paired with a pop.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.DebugEvent;
import art.arcane.pepsied.model.DebugSnapshot;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.model.Vec3d;
import art.arcane.pepsied.runtime.SubtitlesVisualizerClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are bound to one hook object. The reflective lookups and caches are static and shared
 * by all instances, while texture state and log deduplication belong to each instance.
 */
public final class ReflectiveClientHudRenderer {
    /**
     * Sentinel meaning the icon texture identifier has not been created yet. A failed creation
     * leaves it in place, so creation is tried again on later frames.
     */
    private static final Object MISSING_TEXTURE_IDENTIFIER = new Object();
    /**
     * Sentinel for a pipeline that has not been looked up yet. Unlike the identifier, a failed
     * lookup replaces it with null, so the pipeline is searched for only once.
     */
    private static final Object MISSING_GUI_TEXTURED_PIPELINE = new Object();
    /**
     * Stored in the caches when a lookup finds nothing. ConcurrentHashMap cannot hold null values,
     * and a null returned from computeIfAbsent is not cached, so without this sentinel every frame
     * would repeat the reflective scan. Readers treat any value that is not a Method or Field as
     * absent.
     */
    private static final Object MISSING_MEMBER = new Object();
    /**
     * Member caches that live for the process and are never evicted. After a failed invocation,
     * the texture and matrix caches are also overwritten with MISSING_MEMBER, so a candidate that
     * fails is not tried again.
     */
    private static final ConcurrentHashMap<FieldLookupKey, Object> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<ZeroArgMethodLookupKey, Object> ZERO_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<SingleArgMethodLookupKey, Object> SINGLE_ARG_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Object> FILL_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<DrawStringMethodLookupKey, Object> DRAW_STRING_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TextureDrawMethodLookupKey, Object> TEXTURE_DRAW_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MatrixTransformMethodLookupKey, Object> MATRIX_TRANSFORM_METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Client class names, tried in order. The first that loads and yields an instance from a
     * static zero-argument method named in CLIENT_INSTANCE_METHODS is used.
     */
    private static final String[] CLIENT_CLASS_NAMES = new String[] {
            "net.minecraft.client.MinecraftClient",
            "net.minecraft.client.Minecraft",
            "net.minecraft.class_310"
    };
    private static final String[] CLIENT_INSTANCE_METHODS = new String[] {"getInstance", "method_1551", "m_91087_"};
    /**
     * readMemberOrInvoke tries each accessor list from left to right. For each name it checks a
     * field first, then a zero-argument method, and returns the first value it obtains.
     */
    private static final String[] WINDOW_ACCESSORS = new String[] {"getWindow", "window", "field_1704", "m_91268_", "f_90990_", "f_91068_"};
    private static final String[] GAME_RENDERER_ACCESSORS = new String[] {"gameRenderer", "field_1773", "f_91063_"};
    private static final String[] MAIN_CAMERA_ACCESSORS = new String[] {"getMainCamera", "mainCamera", "m_109153_", "f_109054_"};
    private static final String[] SCALED_WIDTH_ACCESSORS = new String[] {"getScaledWidth", "getGuiScaledWidth", "method_4486", "m_85445_"};
    private static final String[] SCALED_HEIGHT_ACCESSORS = new String[] {"getScaledHeight", "getGuiScaledHeight", "method_4502", "m_85446_"};
    private static final String[] CAMERA_ENTITY_ACCESSORS = new String[] {"getCameraEntity", "cameraEntity", "method_1560", "m_91288_"};
    private static final String[] PLAYER_ACCESSORS = new String[] {"player", "field_1724", "f_91074_"};
    private static final String[] OPTIONS_ACCESSORS = new String[] {"options", "field_1690", "f_91066_"};
    /**
     * These name the field-of-view option object, whose value is then read through
     * OPTION_VALUE_ACCESSORS; see resolveVerticalFov.
     */
    private static final String[] FOV_OPTION_ACCESSORS = new String[] {"getFov", "fov", "fieldOfView", "m_231837_", "f_92068_"};
    private static final String[] OPTION_VALUE_ACCESSORS = new String[] {"get", "getValue", "value", "m_231551_"};
    private static final String[] TEXT_RENDERER_ACCESSORS = new String[] {"textRenderer", "font", "field_1772", "f_91062_"};
    private static final String[] POSITION_X_ACCESSORS = new String[] {"getX", "x", "method_10216", "m_20185_", "m_7096_", "f_82479_"};
    private static final String[] POSITION_Y_ACCESSORS = new String[] {"getY", "y", "method_10214", "m_20186_", "m_7098_", "f_82480_"};
    private static final String[] POSITION_Z_ACCESSORS = new String[] {"getZ", "z", "method_10215", "m_20189_", "m_7094_", "f_82481_"};
    private static final String[] CAMERA_POSITION_ACCESSORS = new String[] {"getPosition", "position", "method_19326", "m_90583_", "f_90552_"};
    /**
     * These are read only as fields or zero-argument methods. Methods that need an argument are
     * handled by the name scan in invokeEyeVectorMethod.
     */
    private static final String[] EYE_POSITION_ACCESSORS = new String[] {
            "getEyePos",
            "getEyePosition",
            "getCameraPosVec",
            "getClientCameraPosVec",
            "positionEyes",
            "method_33571",
            "method_5836",
            "method_31166"
    };
    private static final String[] EYE_Y_ACCESSORS = new String[] {"getEyeY", "method_23320", "method_18381", "m_20192_"};
    private static final String[] EYE_HEIGHT_ACCESSORS = new String[] {"getEyeHeight", "getStandingEyeHeight", "method_17682", "m_20206_"};
    private static final String[] PITCH_ACCESSORS = new String[] {"getPitch", "getXRot", "method_36455", "m_5675_", "m_146909_", "m_90589_"};
    private static final String[] YAW_ACCESSORS = new String[] {"getYaw", "getYRot", "method_36454", "m_5686_", "m_146908_", "m_90590_"};
    private static final String[] WIDTH_ACCESSORS = new String[] {"getWidth", "width", "method_1727", "m_92895_", "m_92852_"};
    private static final String[] LINE_HEIGHT_ACCESSORS = new String[] {"fontHeight", "lineHeight", "field_2000", "f_92710_"};
    /**
     * Read from the draw context. The object returned receives the push, pop, translate and scale
     * calls in renderScaled.
     */
    private static final String[] MATRIX_ACCESSORS = new String[] {"getMatrices", "pose", "poseStack", "method_51448", "m_280168_", "f_279612_"};
    private static final String[] PUSH_METHODS = new String[] {"push", "pushPose", "pushMatrix", "method_22903", "m_85836_"};
    private static final String[] POP_METHODS = new String[] {"pop", "popPose", "popMatrix", "method_22909", "m_85849_"};
    private static final String[] TRANSLATE_METHODS = new String[] {"translate", "method_22904", "method_46416", "m_85837_"};
    private static final String[] SCALE_METHODS = new String[] {"scale", "method_22905", "m_85841_", "m_252880_"};
    /**
     * A fill candidate must take exactly five int parameters, which receive left, top, right,
     * bottom and color.
     */
    private static final String[] FILL_METHODS = new String[] {"fill", "method_25294", "m_280509_"};
    /**
     * Names are in priority order: the first name with a matching signature is used, even when a
     * later name also matches.
     */
    private static final String[] DRAW_METHODS = new String[] {
            "drawTextWithShadow",
            "method_25303",
            "method_51433",
            "m_280488_",
            "m_280056_",
            "drawString",
            "text"
    };
    /**
     * Unlike fill and text, every method with these names is compared, and the one with the
     * highest textureMethodPreference score is chosen.
     */
    private static final String[] TEXTURE_DRAW_METHODS = new String[] {
            "drawTexture",
            "method_25290",
            "method_25291",
            "method_25293",
            "method_25302",
            "blit"
    };
    /**
     * Supplies the marker list for each frame; the constructor rejects null.
     */
    private final RetainedPlatformHudHooks hudHooks;
    /**
     * Icon keys that have already been logged, so each atlas miss and each texture fallback is
     * logged at most once per renderer instance.
     */
    private final Set<String> loggedAtlasMisses = ConcurrentHashMap.newKeySet();
    private final Set<String> loggedTextureFallbacks = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a value set on one thread is seen by other threads. Concurrent first calls may
     * each perform the lookup, and the last write stays.
     */
    private volatile Object iconTextureIdentifier = MISSING_TEXTURE_IDENTIFIER;
    private volatile Object guiTexturedPipeline = MISSING_GUI_TEXTURED_PIPELINE;
    /**
     * Set once the identifier failure has been logged. It is set only while debug logging is on,
     * so turning logging on later still produces one log line.
     */
    private volatile boolean loggedTextureIdentifierFailure;

    public ReflectiveClientHudRenderer(RetainedPlatformHudHooks hudHooks) {
        this.hudHooks = Objects.requireNonNull(hudHooks, "hudHooks");
    }

    /**
     * Entry point for one HUD frame; a null drawContext draws nothing. The font and camera are
     * resolved again on every call, while member lookups come from the static caches. Markers need
     * a real camera state. Without one, only the status and debug overlays are drawn, placed using
     * a fallback camera that supplies just the viewport size.
     */
    public void render(Object drawContext) {
        if (drawContext == null) {
            return;
        }

        CameraState cameraState = resolveCurrentCameraState();
        Object font = resolveFont();
        // Without a font no text can be measured or drawn, so the whole frame is skipped, overlays
        // included.
        if (font == null) {
            return;
        }

        if (cameraState == null) {
            CameraState fallbackState = resolveFallbackCameraState();
            if (fallbackState != null) {
                renderStatusOverlay(drawContext, font, fallbackState);
                renderDebugOverlay(drawContext, font, fallbackState);
            }
            return;
        }

        // Markers are built against wall-clock milliseconds, the same clock the overlays pass to
        // the client.
        List<MarkerPresentation> frame = hudHooks.buildFrame(cameraState, System.currentTimeMillis());
        if (!frame.isEmpty()) {
            for (MarkerPresentation marker : frame) {
                drawMarker(drawContext, font, marker);
            }
        }
        // The overlays are drawn after the markers, so they are painted over them.
        renderStatusOverlay(drawContext, font, cameraState);
        renderDebugOverlay(drawContext, font, cameraState);
    }

    /**
     * Lays out one marker as a padded background box holding an optional icon and the text,
     * centered on the marker's screen point. The icon width is a full atlas tile when a sprite
     * exists, otherwise the badge width, otherwise zero, and any icon is followed by a 5-pixel
     * gap. Example: a 'ZOM' badge (24 wide) and text 60 wide give a width of 89; with screenX 200
     * the box starts at round(155.5) = 156.
     */
    private void drawMarker(Object drawContext, Object font, MarkerPresentation marker) {
        String renderedText = buildRenderedText(marker);
        int lineHeight = resolveLineHeight(font);
        HudIconAtlas.Sprite sprite = HudIconAtlas.resolve(marker.iconKey());
        IconBadge badge = resolveIconBadge(marker.iconKey());
        maybeLogIconAtlasMiss(marker.iconKey(), sprite, badge);
        int iconWidth = sprite != null ? HudIconAtlas.TILE_SIZE : badge == null ? 0 : badge.width();
        int gap = iconWidth == 0 ? 0 : 5;
        int textWidth = measureWidth(font, renderedText);
        int width = iconWidth + gap + textWidth;
        // The background alpha is 35% of the marker alpha, and edge-clamped markers use a
        // different tint for both background and text.
        int backgroundColor = argb(marker.alpha() * 0.35D, marker.edgeClamped() ? 3021320 : 1053720);
        int foregroundColor = argb(marker.alpha(), marker.edgeClamped() ? 16765818 : 0xFFFFFF);
        // Scale is floored at 0.70, so a marker scale of 0.5 renders at 0.70.
        double scale = Math.max(0.70D, marker.scale());
        Object matrices = readMemberOrInvoke(drawContext, MATRIX_ACCESSORS);
        // The matrix path runs only when the scale differs from 1 by more than 0.05. A scale of
        // 1.03 is therefore drawn unscaled at the raw coordinates.
        if (matrices != null
                && supportsScaledRendering(drawContext, matrices)
                && Math.abs(scale - 1.0D) > 0.05D) {
            renderScaled(drawContext, matrices, font, renderedText, sprite, badge, width, lineHeight, marker, backgroundColor, foregroundColor, scale);
            return;
        }

        int x = (int) Math.round(marker.screenX() - width / 2.0D);
        int y = (int) Math.round(marker.screenY() - lineHeight / 2.0D);
        // The box extends 3 pixels beyond the content on the left and right, and 2 pixels above
        // and below it.
        fill(drawContext, x - 3, y - 2, x + width + 3, y + lineHeight + 2, backgroundColor);
        int textX = x;
        // The text is offset by the width actually drawn. When neither a sprite nor a badge
        // appears, that width is zero and no gap is added.
        int drawnWidth = drawIconVisual(drawContext, font, sprite, badge, marker.iconKey(), x, y, lineHeight, marker.alpha());
        if (drawnWidth > 0) {
            textX += drawnWidth + gap;
        }
        drawString(drawContext, font, renderedText, textX, y, foregroundColor);
    }

    /**
     * Returns false for draw contexts whose class name contains GuiGraphicsExtractor, and for pose
     * objects whose class name starts with org.joml.Matrix3x2f. In those cases drawMarker draws at
     * normal size instead of scaling.
     */
    private static boolean supportsScaledRendering(Object drawContext, Object matrices) {
        String drawContextName = drawContext.getClass().getName();
        if (drawContextName.contains("GuiGraphicsExtractor")) {
            return false;
        }

        String matrixClassName = matrices.getClass().getName();
        return !matrixClassName.startsWith("org.joml.Matrix3x2f");
    }

    /**
     * Translates the pose to the marker's screen point, scales it, and then draws the marker
     * around the origin, so the box grows or shrinks about its own center. Coordinates here are
     * local: a width of 90 and a line height of 9 give a local origin of (-45, -4), because
     * Math.round(-4.5) is -4.
     */
    private void renderScaled(Object drawContext,
                              Object matrices,
                              Object font,
                              String renderedText,
                              HudIconAtlas.Sprite sprite,
                              IconBadge badge,
                              int width,
                              int lineHeight,
                              MarkerPresentation marker,
                              int backgroundColor,
                              int foregroundColor,
                              double scale) {
        // If no push method can be invoked, there is nothing to pop later, so the marker is drawn
        // unscaled with the same layout as drawMarker.
        if (!invokeZeroArg(matrices, PUSH_METHODS)) {
            int x = (int) Math.round(marker.screenX() - width / 2.0D);
            int y = (int) Math.round(marker.screenY() - lineHeight / 2.0D);
            fill(drawContext, x - 3, y - 2, x + width + 3, y + lineHeight + 2, backgroundColor);
            int textX = x;
            int drawnWidth = drawIconVisual(drawContext, font, sprite, badge, marker.iconKey(), x, y, lineHeight, marker.alpha());
            if (drawnWidth > 0) {
                textX += drawnWidth + 5;
            }
            drawString(drawContext, font, renderedText, textX, y, foregroundColor);
            return;
        }

        try {
            invokeTranslate(matrices, marker.screenX(), marker.screenY(), 0.0D);
            invokeScale(matrices, scale, scale, 1.0D);
            int localX = (int) Math.round(-width / 2.0D);
            int localY = (int) Math.round(-lineHeight / 2.0D);
            fill(drawContext, localX - 3, localY - 2, localX + width + 3, localY + lineHeight + 2, backgroundColor);
            int textX = localX;
            int drawnWidth = drawIconVisual(drawContext, font, sprite, badge, marker.iconKey(), localX, localY, lineHeight, marker.alpha());
            if (drawnWidth > 0) {
                textX += drawnWidth + 5;
            }
            drawString(drawContext, font, renderedText, textX, localY, foregroundColor);
        } finally {
            invokeZeroArg(matrices, POP_METHODS);
        }
    }

    /**
     * Uses the main camera when its position, pitch and yaw can all be read. Otherwise it uses the
     * camera entity, or the player when no camera entity is available. Returns null when no
     * client, entity or angle is found, or when the window's scaled size cannot be read.
     */
    public static CameraState resolveCurrentCameraState() {
        Object client = resolveClientInstance();
        if (client == null) {
            return null;
        }

        CameraState mainCameraState = resolveMainCameraState(client);
        if (mainCameraState != null) {
            return mainCameraState;
        }

        Object cameraEntity = readMemberOrInvoke(client, CAMERA_ENTITY_ACCESSORS);
        if (cameraEntity == null) {
            cameraEntity = readMemberOrInvoke(client, PLAYER_ACCESSORS);
        }
        if (cameraEntity == null) {
            return null;
        }

        // The entity's position prefers eye height, and pitch and yaw are read from the entity
        // itself.
        Vec3d position = resolveCameraPosition(cameraEntity);
        Double pitch = readDouble(cameraEntity, PITCH_ACCESSORS);
        Double yaw = readDouble(cameraEntity, YAW_ACCESSORS);
        if (position == null || pitch == null || yaw == null) {
            return null;
        }

        return buildCameraState(client, position, pitch, yaw);
    }

    /**
     * readMemberOrInvoke returns null for a null target, so a missing game renderer simply yields
     * no camera without a separate check.
     */
    private static CameraState resolveMainCameraState(Object client) {
        Object gameRenderer = readMemberOrInvoke(client, GAME_RENDERER_ACCESSORS);
        Object camera = readMemberOrInvoke(gameRenderer, MAIN_CAMERA_ACCESSORS);
        if (camera == null) {
            return null;
        }

        Object positionValue = readMemberOrInvoke(camera, CAMERA_POSITION_ACCESSORS);
        Vec3d position = resolveVectorLike(positionValue);
        Double pitch = readDouble(camera, PITCH_ACCESSORS);
        Double yaw = readDouble(camera, YAW_ACCESSORS);
        if (position == null || pitch == null || yaw == null) {
            return null;
        }

        return buildCameraState(client, position, pitch, yaw);
    }

    /**
     * Derives the orientation vectors from yaw and pitch. For yaw 0 and pitch 0, forward is (0, 0,
     * 1), and right, built from yaw - 90 with zero pitch, is (1, 0, 0). Up is the normalized
     * result of forward.cross(right). Viewport sizes are truncated to int and kept at least 1.
     */
    private static CameraState buildCameraState(Object client, Vec3d position, double pitch, double yaw) {
        Object window = readMemberOrInvoke(client, WINDOW_ACCESSORS);
        Double viewportWidth = readDouble(window, SCALED_WIDTH_ACCESSORS);
        Double viewportHeight = readDouble(window, SCALED_HEIGHT_ACCESSORS);
        if (viewportWidth == null || viewportHeight == null) {
            return null;
        }

        double verticalFov = resolveVerticalFov(client);
        Vec3d forward = directionFromYawPitch(yaw, pitch);
        Vec3d right = directionFromYawPitch(yaw - 90.0D, 0.0D);
        Vec3d up = forward.cross(right).normalize();
        // An up vector that is not finite, or whose squared length is at most 1e-6, is replaced by
        // world up (0, 1, 0).
        if (!up.isFinite() || up.lengthSquared() <= 1.0E-6D) {
            up = new Vec3d(0.0D, 1.0D, 0.0D);
        }
        return new CameraState(
                position,
                forward,
                up,
                verticalFov,
                Math.max(1, viewportWidth.intValue()),
                Math.max(1, viewportHeight.intValue())
        );
    }

    /**
     * Supplies a fixed camera at the origin looking along +Z with a 70-degree field of view. Only
     * the viewport size is real, and that is all the overlays read. Returns null when the window
     * size cannot be read.
     */
    private static CameraState resolveFallbackCameraState() {
        Object client = resolveClientInstance();
        if (client == null) {
            return null;
        }

        Object window = readMemberOrInvoke(client, WINDOW_ACCESSORS);
        Double viewportWidth = readDouble(window, SCALED_WIDTH_ACCESSORS);
        Double viewportHeight = readDouble(window, SCALED_HEIGHT_ACCESSORS);
        if (viewportWidth == null || viewportHeight == null) {
            return null;
        }

        return new CameraState(
                new Vec3d(0.0D, 0.0D, 0.0D),
                new Vec3d(0.0D, 0.0D, 1.0D),
                new Vec3d(0.0D, 1.0D, 0.0D),
                70.0D,
                Math.max(1, viewportWidth.intValue()),
                Math.max(1, viewportHeight.intValue())
        );
    }

    /**
     * Tries each client class name in order. A class that fails to load, or whose factory returns
     * null or throws, is skipped in favor of the next name.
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
     * Resolves the client again on every call. Returns null when either the client or its text
     * renderer is unavailable.
     */
    private static Object resolveFont() {
        Object client = resolveClientInstance();
        return readMemberOrInvoke(client, TEXT_RENDERER_ACCESSORS);
    }

    /**
     * The eye position is used when it is finite; otherwise the entity's base x, y and z position
     * is used.
     */
    private static Vec3d resolveCameraPosition(Object entity) {
        Vec3d eyePosition = resolveEyePosition(entity);
        if (eyePosition != null && eyePosition.isFinite()) {
            return eyePosition;
        }

        return resolvePosition(entity);
    }

    /**
     * Tries four sources in order: a named eye-position accessor; a scan of public methods with
     * eye or camera in their names; x and z with an eye-Y accessor; and finally x and z with base
     * Y plus eye height. Example: base Y 64 and eye height 1.62 give an eye Y of 65.62.
     */
    private static Vec3d resolveEyePosition(Object entity) {
        Object direct = readMemberOrInvoke(entity, EYE_POSITION_ACCESSORS);
        Vec3d resolved = resolveVectorLike(direct);
        if (resolved != null) {
            return resolved;
        }

        resolved = invokeEyeVectorMethod(entity);
        if (resolved != null) {
            return resolved;
        }

        Double x = readDouble(entity, POSITION_X_ACCESSORS);
        Double z = readDouble(entity, POSITION_Z_ACCESSORS);
        if (x == null || z == null) {
            return null;
        }

        Double eyeY = readDouble(entity, EYE_Y_ACCESSORS);
        if (eyeY != null) {
            return new Vec3d(x, eyeY, z);
        }

        Double baseY = readDouble(entity, POSITION_Y_ACCESSORS);
        Double eyeHeight = readDouble(entity, EYE_HEIGHT_ACCESSORS);
        if (baseY == null || eyeHeight == null) {
            return null;
        }
        return new Vec3d(x, baseY + eyeHeight, z);
    }

    private static Vec3d resolvePosition(Object entity) {
        Double x = readDouble(entity, POSITION_X_ACCESSORS);
        Double y = readDouble(entity, POSITION_Y_ACCESSORS);
        Double z = readDouble(entity, POSITION_Z_ACCESSORS);
        if (x == null || y == null || z == null) {
            return null;
        }
        return new Vec3d(x, y, z);
    }

    /**
     * Scans the entity's public methods, in whatever order getMethods returns them, for names
     * containing eye or camera. Zero-argument methods are called directly, and methods with a
     * single float or double parameter receive 1.0; every other signature is skipped. The first
     * result that exposes finite x, y and z is returned.
     */
    private static Vec3d invokeEyeVectorMethod(Object entity) {
        if (entity == null) {
            return null;
        }

        for (Method method : entity.getClass().getMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (!name.contains("eye") && !name.contains("camera")) {
                continue;
            }

            try {
                method.setAccessible(true);
                Object value;
                if (method.getParameterCount() == 0) {
                    value = method.invoke(entity);
                } else if (method.getParameterCount() == 1) {
                    Class<?> parameterType = method.getParameterTypes()[0];
                    if (parameterType == float.class || parameterType == Float.class) {
                        value = method.invoke(entity, 1.0F);
                    } else if (parameterType == double.class || parameterType == Double.class) {
                        value = method.invoke(entity, 1.0D);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                Vec3d resolved = resolveVectorLike(value);
                if (resolved != null) {
                    return resolved;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Treats any object whose x, y and z can be read through the POSITION accessors as a vector. A
     * missing or non-finite component makes the result null.
     */
    private static Vec3d resolveVectorLike(Object value) {
        if (value == null) {
            return null;
        }

        Double x = readDouble(value, POSITION_X_ACCESSORS);
        Double y = readDouble(value, POSITION_Y_ACCESSORS);
        Double z = readDouble(value, POSITION_Z_ACCESSORS);
        if (x == null || y == null || z == null) {
            return null;
        }

        Vec3d resolved = new Vec3d(x, y, z);
        return resolved.isFinite() ? resolved : null;
    }

    /**
     * Reads the value of the field-of-view option and clamps it to 30..140 degrees, so 150 becomes
     * 140. If that fails, it uses a raw numeric fov member on the options object, clamped the same
     * way, and otherwise returns 70.
     */
    private static double resolveVerticalFov(Object client) {
        Object options = readMemberOrInvoke(client, OPTIONS_ACCESSORS);
        Object option = readMemberOrInvoke(options, FOV_OPTION_ACCESSORS);
        Double optionValue = readDouble(option, OPTION_VALUE_ACCESSORS);
        if (optionValue != null) {
            return clamp(optionValue, 30.0D, 140.0D);
        }

        Double rawValue = readDouble(options, "fov");
        if (rawValue != null) {
            return clamp(rawValue, 30.0D, 140.0D);
        }

        return 70.0D;
    }

    /**
     * Converts yaw and pitch in degrees into a unit direction. Yaw is negated and shifted by pi,
     * and the horizontal part is scaled by -cos(pitch). Yaw 0 with pitch 0 gives (0, 0, 1), and
     * pitch 90 gives (0, -1, 0), so a positive pitch points downward.
     */
    private static Vec3d directionFromYawPitch(double yawDegrees, double pitchDegrees) {
        double yawRadians = Math.toRadians(-yawDegrees) - Math.PI;
        double pitchRadians = Math.toRadians(-pitchDegrees);
        double horizontalScale = -Math.cos(pitchRadians);
        double vertical = Math.sin(pitchRadians);
        return new Vec3d(
                Math.sin(yawRadians) * horizontalScale,
                vertical,
                Math.cos(yawRadians) * horizontalScale
        ).normalize();
    }

    /**
     * Composes the marker line: an optional bracketed compass token followed by a space, the
     * label, and, when present, two spaces and the distance text.
     */
    private static String buildRenderedText(MarkerPresentation marker) {
        StringBuilder builder = new StringBuilder();
        if (marker.showDirectionalArrow()) {
            builder.append('[').append(directionToken(marker.directionRadians())).append("] ");
        }

        builder.append(marker.label());
        if (marker.distanceText() != null) {
            builder.append("  ").append(marker.distanceText());
        }
        return builder.toString();
    }

    /**
     * Returns the width actually drawn so the caller can place the text: a full tile when the
     * atlas sprite draws, the badge width when the badge is drawn instead, or 0. When the line is
     * taller than the tile, the sprite is centered vertically; when the line is shorter, the
     * sprite is never moved up.
     */
    private int drawIconVisual(Object drawContext,
                               Object font,
                               HudIconAtlas.Sprite sprite,
                               IconBadge badge,
                               String iconKey,
                               int x,
                               int y,
                               int lineHeight,
                               double alpha) {
        if (sprite != null && drawTextureSprite(drawContext, sprite, x, y + Math.max(0, (lineHeight - HudIconAtlas.TILE_SIZE) / 2))) {
            return HudIconAtlas.TILE_SIZE;
        }

        // Reached when there is no sprite or its texture draw failed; the logger itself reports
        // only the second case.
        maybeLogIconTextureFallback(iconKey, sprite, badge);

        if (badge != null) {
            drawBadge(drawContext, font, badge, x, y, lineHeight, alpha);
            return badge.width();
        }

        return 0;
    }

    /**
     * Paints the badge one pixel beyond the line at the top and bottom. It draws a background at
     * 85% of the marker alpha, one-pixel accent strips along the top and bottom edges, and the
     * token inset 3 pixels from the left.
     */
    private static void drawBadge(Object drawContext, Object font, IconBadge badge, int x, int y, int lineHeight, double alpha) {
        int top = y - 1;
        int bottom = y + lineHeight + 1;
        fill(drawContext, x, top, x + badge.width(), bottom, argb(alpha * 0.85D, badge.backgroundColor()));
        fill(drawContext, x, top, x + badge.width(), top + 1, argb(alpha, badge.accentColor()));
        fill(drawContext, x, bottom - 1, x + badge.width(), bottom, argb(alpha, badge.accentColor()));
        drawString(drawContext, font, badge.token(), x + 3, y, argb(alpha, badge.textColor()));
    }

    /**
     * Maps an angle in radians to one of eight compass tokens in 45-degree buckets, in the order
     * N, NE, E, SE, S, SW, W, NW. A negative remainder is first shifted into 0..2pi, so -pi/2
     * becomes 3pi/2, which is bucket 6, W. An angle that rounds up to 8 near a full turn wraps
     * back to 0 through the & 7 mask.
     */
    private static String directionToken(double directionRadians) {
        double normalized = directionRadians % (Math.PI * 2.0D);
        if (normalized < 0.0D) {
            normalized += Math.PI * 2.0D;
        }

        int bucket = (int) Math.round(normalized / (Math.PI / 4.0D)) & 7;
        return switch (bucket) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    /**
     * Uses the first width method that accepts a String and returns a Number, floored at 1.
     * Without one, it estimates 6 pixels per character, so 'abc' gives 18 and an empty string
     * gives 1.
     */
    private static int measureWidth(Object font, String text) {
        for (String accessor : WIDTH_ACCESSORS) {
            Method method = findSingleArgMethod(font.getClass(), accessor, String.class);
            if (method == null) {
                continue;
            }

            try {
                Object value = method.invoke(font, text);
                if (value instanceof Number number) {
                    return Math.max(1, number.intValue());
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        return Math.max(1, text.length() * 6);
    }

    /**
     * When a GUI pipeline is available, tries the draw signature that takes it first, then any
     * signature without a pipeline. Returns false when no identifier can be made or neither
     * attempt draws, which sends drawIconVisual to the badge.
     */
    private boolean drawTextureSprite(Object drawContext, HudIconAtlas.Sprite sprite, int x, int y) {
        Object textureIdentifier = resolveIconTextureIdentifier();
        if (textureIdentifier == null) {
            return false;
        }

        Object pipeline = resolveGuiTexturedPipeline();
        if (pipeline != null && drawTextureSpriteWithMode(drawContext, textureIdentifier, pipeline, sprite, x, y, true)) {
            return true;
        }

        return drawTextureSpriteWithMode(drawContext, textureIdentifier, null, sprite, x, y, false);
    }

    /**
     * Finds the cached draw method for this combination of draw-context, identifier and pipeline
     * classes, builds its argument array and invokes it. When the arguments cannot be built or the
     * invocation fails, the cache entry is replaced with MISSING_MEMBER, so later frames go
     * straight to the next attempt or to the badge.
     */
    private boolean drawTextureSpriteWithMode(Object drawContext,
                                              Object textureIdentifier,
                                              Object pipeline,
                                              HudIconAtlas.Sprite sprite,
                                              int x,
                                              int y,
                                              boolean requirePipeline) {
        TextureDrawMethodLookupKey lookupKey = new TextureDrawMethodLookupKey(
                drawContext.getClass(),
                textureIdentifier.getClass(),
                pipeline == null ? null : pipeline.getClass(),
                requirePipeline
        );

        Method method = findTextureDrawMethod(lookupKey, textureIdentifier, pipeline, sprite);
        if (method == null) {
            return false;
        }

        Object[] arguments = buildTextureArguments(method, textureIdentifier, pipeline, sprite, x, y, requirePipeline);
        if (arguments == null) {
            TEXTURE_DRAW_METHOD_CACHE.put(lookupKey, MISSING_MEMBER);
            return false;
        }

        try {
            method.invoke(drawContext, arguments);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            TEXTURE_DRAW_METHOD_CACHE.put(lookupKey, MISSING_MEMBER);
            return false;
        }
    }

    /**
     * The lambda uses this call's identifier, pipeline and sprite only to probe signatures. The
     * cached result depends on the key alone, because buildTextureArguments matches on the
     * identifier and pipeline classes, which are part of the key, and on parameter types, not on
     * sprite values.
     */
    private static Method findTextureDrawMethod(TextureDrawMethodLookupKey lookupKey,
                                                Object textureIdentifier,
                                                Object pipeline,
                                                HudIconAtlas.Sprite sprite) {
        Object cached = TEXTURE_DRAW_METHOD_CACHE.computeIfAbsent(lookupKey, key ->
                findTextureDrawMethodUncached(key, textureIdentifier, pipeline, sprite));
        return cached instanceof Method method ? method : null;
    }

    /**
     * Compares every public method with a listed name whose parameters fit the identifier and
     * pipeline, probing with coordinates 0, 0, and keeps the method with the highest
     * textureMethodPreference. Only a strictly higher score replaces the current choice, so ties
     * keep the earlier candidate. A method scoring 0 still beats having none, because the starting
     * score is -1.
     */
    private static Object findTextureDrawMethodUncached(TextureDrawMethodLookupKey lookupKey,
                                                        Object textureIdentifier,
                                                        Object pipeline,
                                                        HudIconAtlas.Sprite sprite) {
        Method bestMethod = null;
        int bestPreference = -1;
        for (String methodName : TEXTURE_DRAW_METHODS) {
            for (Method method : lookupKey.drawContextClass().getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }

                Object[] arguments = buildTextureArguments(method, textureIdentifier, pipeline, sprite, 0, 0, lookupKey.requirePipeline());
                if (arguments == null) {
                    continue;
                }

                int preference = textureMethodPreference(method);
                if (preference > bestPreference) {
                    method.setAccessible(true);
                    bestMethod = method;
                    bestPreference = preference;
                }
            }
        }
        return bestMethod == null ? MISSING_MEMBER : bestMethod;
    }

    /**
     * Creation is retried on every call until it succeeds, because only a success replaces the
     * sentinel; the failure is logged at most once.
     */
    private Object resolveIconTextureIdentifier() {
        Object cached = this.iconTextureIdentifier;
        if (cached != MISSING_TEXTURE_IDENTIFIER) {
            return cached;
        }

        Object created = createIdentifier(HudIconAtlas.TEXTURE_LOCATION);
        if (created != null) {
            this.iconTextureIdentifier = created;
            return created;
        }

        maybeLogTextureIdentifierFailure();
        return null;
    }

    /**
     * Reads the static GUI_TEXTURED field once. Any failure stores null, so later calls return
     * null without retrying, and texture drawing falls back to signatures without a pipeline.
     */
    private Object resolveGuiTexturedPipeline() {
        Object cached = this.guiTexturedPipeline;
        if (cached != MISSING_GUI_TEXTURED_PIPELINE) {
            return cached;
        }

        Class<?> pipelinesClass = firstPresentClass("net.minecraft.client.renderer.RenderPipelines");
        if (pipelinesClass == null) {
            this.guiTexturedPipeline = null;
            return null;
        }

        Field field = findField(pipelinesClass, "GUI_TEXTURED");
        if (field == null || !Modifier.isStatic(field.getModifiers())) {
            this.guiTexturedPipeline = null;
            return null;
        }

        try {
            Object resolved = field.get(null);
            this.guiTexturedPipeline = resolved;
            return resolved;
        } catch (ReflectiveOperationException ignored) {
            this.guiTexturedPipeline = null;
            return null;
        }
    }

    /**
     * Logs only when debug logging is on, the atlas has no sprite, and a badge exists for a
     * non-blank key. Keys are trimmed and lower-cased, so case variants share a single log entry.
     */
    private void maybeLogIconAtlasMiss(String iconKey, HudIconAtlas.Sprite sprite, IconBadge badge) {
        if (sprite != null || badge == null || iconKey == null || iconKey.isBlank() || !debugLoggingEnabled()) {
            return;
        }

        String normalized = iconKey.trim().toLowerCase(Locale.ROOT);
        if (this.loggedAtlasMisses.add(normalized)) {
            SubtitlesVisualizer.LOGGER.info("Debug icon atlas miss for '{}'; using badge fallback instead", normalized);
        }
    }

    /**
     * Covers the case where a sprite exists but the badge was drawn, meaning the texture draw
     * failed.
     */
    private void maybeLogIconTextureFallback(String iconKey, HudIconAtlas.Sprite sprite, IconBadge badge) {
        if (sprite == null || badge == null || iconKey == null || iconKey.isBlank() || !debugLoggingEnabled()) {
            return;
        }

        String normalized = iconKey.trim().toLowerCase(Locale.ROOT);
        if (this.loggedTextureFallbacks.add(normalized)) {
            SubtitlesVisualizer.LOGGER.info("Debug icon texture fallback for '{}'; atlas sprite exists but badge fallback was used", normalized);
        }
    }

    /**
     * Logs at most once, and the flag stays unset while debug logging is off.
     */
    private void maybeLogTextureIdentifierFailure() {
        if (this.loggedTextureIdentifierFailure || !debugLoggingEnabled()) {
            return;
        }

        this.loggedTextureIdentifierFailure = true;
        SubtitlesVisualizer.LOGGER.info("Debug icon texture binding unavailable for '{}'; badge fallback will be used", HudIconAtlas.TEXTURE_LOCATION);
    }

    /**
     * Returns false when SubtitlesVisualizer.client() is empty.
     */
    private boolean debugLoggingEnabled() {
        SubtitlesVisualizerClient client = SubtitlesVisualizer.client().orElse(null);
        return client != null && client.debugLoggingEnabled();
    }

    /**
     * Maps the sprite onto one of several draw-method signatures and returns the argument array,
     * or null when none fits. The pipeline form needs the pipeline as the first parameter and the
     * identifier as the second; every other form needs the identifier first. Later parameters are
     * matched by their int or float type, primitive or boxed. Normalized UVs are used only by the
     * nine-parameter four-float form; for example, u 16 over a texture width of 256 gives a minU
     * of 0.0625.
     */
    private static Object[] buildTextureArguments(Method method,
                                                  Object identifier,
                                                  Object pipeline,
                                                  HudIconAtlas.Sprite sprite,
                                                  int x,
                                                  int y,
                                                  boolean requirePipeline) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        int u = sprite.u();
        int v = sprite.v();
        int tileWidth = sprite.width();
        int tileHeight = sprite.height();
        float minU = u / (float) HudIconAtlas.TEXTURE_WIDTH;
        float minV = v / (float) HudIconAtlas.TEXTURE_HEIGHT;
        float maxU = (u + tileWidth) / (float) HudIconAtlas.TEXTURE_WIDTH;
        float maxV = (v + tileHeight) / (float) HudIconAtlas.TEXTURE_HEIGHT;

        // Pipeline form: pipeline, identifier, x, y, float u, float v, tile width and height, then
        // texture width and height.
        if (pipeline != null
                && parameterTypes.length == 10
                && parameterTypes[0].isAssignableFrom(pipeline.getClass())
                && parameterTypes[1].isAssignableFrom(identifier.getClass())
                && isIntParameter(parameterTypes[2])
                && isIntParameter(parameterTypes[3])
                && isFloatParameter(parameterTypes[4])
                && isFloatParameter(parameterTypes[5])
                && isIntParameter(parameterTypes[6])
                && isIntParameter(parameterTypes[7])
                && isIntParameter(parameterTypes[8])
                && isIntParameter(parameterTypes[9])) {
            return new Object[] {
                    pipeline,
                    identifier,
                    x,
                    y,
                    (float) u,
                    (float) v,
                    tileWidth,
                    tileHeight,
                    HudIconAtlas.TEXTURE_WIDTH,
                    HudIconAtlas.TEXTURE_HEIGHT
            };
        }

        // The remaining forms lead with the identifier and need at least six parameters. When
        // requirePipeline is set, only the pipeline form above is accepted.
        if (requirePipeline || parameterTypes.length < 6 || !parameterTypes[0].isAssignableFrom(identifier.getClass())) {
            return null;
        }

        // Seven parameters, all ints after the identifier: x, y, u, v, width and height.
        if (matchesLegacyTextureIntUvSignature(parameterTypes)) {
            return new Object[]{
                    identifier,
                    x,
                    y,
                    u,
                    v,
                    tileWidth,
                    tileHeight
            };
        }

        // Nine parameters: float u and v after x and y, followed by the tile and texture sizes.
        if (matchesLegacyTextureSignature(parameterTypes, 9, false, false)) {
            return new Object[] {
                    identifier,
                    x,
                    y,
                    (float) u,
                    (float) v,
                    tileWidth,
                    tileHeight,
                    HudIconAtlas.TEXTURE_WIDTH,
                    HudIconAtlas.TEXTURE_HEIGHT
            };
        }

        // Ten parameters, with an int between y and the UVs that is passed as 0.
        if (matchesLegacyTextureSignature(parameterTypes, 10, true, false)) {
            return new Object[] {
                    identifier,
                    x,
                    y,
                    0,
                    (float) u,
                    (float) v,
                    tileWidth,
                    tileHeight,
                    HudIconAtlas.TEXTURE_WIDTH,
                    HudIconAtlas.TEXTURE_HEIGHT
            };
        }

        if (matchesLegacyTextureSignature(parameterTypes, 11, true, true)) {
            return new Object[] {
                    identifier,
                    x,
                    y,
                    tileWidth,
                    tileHeight,
                    (float) u,
                    (float) v,
                    tileWidth,
                    tileHeight,
                    HudIconAtlas.TEXTURE_WIDTH,
                    HudIconAtlas.TEXTURE_HEIGHT
            };
        }

        // Eleven parameters: x, y, drawn width and height, float u and v, then the region and
        // texture sizes. The tile size is passed as both the drawn size and the region size.
        if (matchesLegacyTextureSizeBeforeUvSignature(parameterTypes)) {
            return new Object[] {
                    identifier,
                    x,
                    y,
                    tileWidth,
                    tileHeight,
                    (float) u,
                    (float) v,
                    tileWidth,
                    tileHeight,
                    HudIconAtlas.TEXTURE_WIDTH,
                    HudIconAtlas.TEXTURE_HEIGHT
            };
        }

        // Nine parameters ending in four floats: x, y, width and height, then the normalized min
        // and max UVs computed above.
        if (matchesNormalizedUvTextureSignature(parameterTypes)) {
            return new Object[] {
                    identifier,
                    x,
                    y,
                    tileWidth,
                    tileHeight,
                    minU,
                    minV,
                    maxU,
                    maxV
            };
        }

        return null;
    }

    /**
     * Checks a layout by walking an index from 1, since the caller checks parameter 0. It expects
     * two ints, an optional int, an optional pair of ints, two floats, and then ints to the end.
     * The length is matched exactly first, so the final loop covers all remaining parameters.
     */
    private static boolean matchesLegacyTextureSignature(Class<?>[] parameterTypes, int length, boolean hasZ, boolean hasSizeBeforeUv) {
        if (parameterTypes.length != length) {
            return false;
        }

        int index = 1;
        if (!isIntParameter(parameterTypes[index++]) || !isIntParameter(parameterTypes[index++])) {
            return false;
        }

        if (hasZ) {
            if (!isIntParameter(parameterTypes[index++])) {
                return false;
            }
        }

        if (hasSizeBeforeUv) {
            if (!isIntParameter(parameterTypes[index++]) || !isIntParameter(parameterTypes[index++])) {
                return false;
            }
        }

        if (!isFloatParameter(parameterTypes[index++]) || !isFloatParameter(parameterTypes[index++])) {
            return false;
        }

        while (index < parameterTypes.length) {
            if (!isIntParameter(parameterTypes[index++])) {
                return false;
            }
        }

        return true;
    }

    private static boolean matchesLegacyTextureIntUvSignature(Class<?>[] parameterTypes) {
        return parameterTypes.length == 7
                && isIntParameter(parameterTypes[1])
                && isIntParameter(parameterTypes[2])
                && isIntParameter(parameterTypes[3])
                && isIntParameter(parameterTypes[4])
                && isIntParameter(parameterTypes[5])
                && isIntParameter(parameterTypes[6]);
    }

    /**
     * Scores signatures so the richest form wins. Ten parameters with two non-int leading
     * parameters and ints at positions 2 and 3 (the pipeline shape) score 100, the float-UV forms
     * score 90, normalized UVs 80, all-int UVs 10, and anything else 0.
     */
    private static int textureMethodPreference(Method method) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == 10
                && !isIntParameter(parameterTypes[0])
                && !isIntParameter(parameterTypes[1])
                && isIntParameter(parameterTypes[2])
                && isIntParameter(parameterTypes[3])) {
            return 100;
        }
        if (matchesLegacyTextureSignature(parameterTypes, 11, true, true)
                || matchesLegacyTextureSizeBeforeUvSignature(parameterTypes)
                || matchesLegacyTextureSignature(parameterTypes, 10, true, false)
                || matchesLegacyTextureSignature(parameterTypes, 9, false, false)) {
            return 90;
        }
        if (matchesNormalizedUvTextureSignature(parameterTypes)) {
            return 80;
        }
        if (matchesLegacyTextureIntUvSignature(parameterTypes)) {
            return 10;
        }
        return 0;
    }

    private static boolean matchesLegacyTextureSizeBeforeUvSignature(Class<?>[] parameterTypes) {
        return parameterTypes.length == 11
                && isIntParameter(parameterTypes[1])
                && isIntParameter(parameterTypes[2])
                && isIntParameter(parameterTypes[3])
                && isIntParameter(parameterTypes[4])
                && isFloatParameter(parameterTypes[5])
                && isFloatParameter(parameterTypes[6])
                && isIntParameter(parameterTypes[7])
                && isIntParameter(parameterTypes[8])
                && isIntParameter(parameterTypes[9])
                && isIntParameter(parameterTypes[10]);
    }

    private static boolean matchesNormalizedUvTextureSignature(Class<?>[] parameterTypes) {
        return parameterTypes.length == 9
                && isIntParameter(parameterTypes[1])
                && isIntParameter(parameterTypes[2])
                && isIntParameter(parameterTypes[3])
                && isIntParameter(parameterTypes[4])
                && isFloatParameter(parameterTypes[5])
                && isFloatParameter(parameterTypes[6])
                && isFloatParameter(parameterTypes[7])
                && isFloatParameter(parameterTypes[8]);
    }

    /**
     * Gives every non-blank key a badge: a fixed token and colors for the listed keys, and a token
     * derived from the key otherwise. Keys are trimmed and lower-cased first, so ' Entity.Zombie '
     * matches the zombie entry. Returns null only for a null or blank key.
     */
    private static IconBadge resolveIconBadge(String iconKey) {
        if (iconKey == null || iconKey.isBlank()) {
            return null;
        }

        String normalized = iconKey.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            // The arguments are the token followed by background, accent and text colors as
            // 0xRRGGBB values; argb adds the alpha when drawing.
            case "entity.zombie" -> new IconBadge("ZOM", 2569247, 8836972, 15990768);
            case "entity.creeper" -> new IconBadge("CRP", 1846553, 8051558, 15990768);
            case "entity.skeleton" -> new IconBadge("SKL", 3026480, 13687008, 0xFFFFFF);
            case "entity.spider" -> new IconBadge("SPD", 2496800, 14183050, 16773622);
            case "entity.enderman" -> new IconBadge("END", 2366001, 12747775, 16774399);
            case "entity.witch" -> new IconBadge("WCH", 2761008, 12094451, 16774399);
            case "entity.slime" -> new IconBadge("SLM", 1520165, 6022813, 15663095);
            case "entity.ghast" -> new IconBadge("GHS", 3614754, 16034182, 16775153);
            case "entity.projectile" -> new IconBadge("ARR", 2437434, 9029887, 15989503);
            case "entity.player" -> new IconBadge("PLY", 2042682, 8172799, 16054783);
            case "block.stone" -> new IconBadge("STN", 2961719, 12173511, 0xFFFFFF);
            case "block.wood" -> new IconBadge("WOD", 3745047, 14723434, 16775408);
            case "block.gravel" -> new IconBadge("GRV", 3091502, 13156293, 16775423);
            case "block.glass" -> new IconBadge("GLS", 1519673, 9363704, 15859199);
            case "block.wool" -> new IconBadge("WOL", 3353657, 14791924, 16774911);
            case "block.metal" -> new IconBadge("MET", 2306364, 10930136, 16121087);
            case "block.sand" -> new IconBadge("SND", 3813916, 14995578, 16776689);
            case "block.slime" -> new IconBadge("SLM", 1585955, 6353056, 15663096);
            case "block.snow" -> new IconBadge("SNW", 2175036, 13625343, 0xFFFFFF);
            case "block.vegetation" -> new IconBadge("VEG", 2109723, 9688933, 16252913);
            default -> resolveDerivedBadge(normalized);
        };
    }

    /**
     * Builds the token from the last dotted segment: four letters for weather. keys and three for
     * entity., block. and other keys. Keys containing ambient that match none of the earlier
     * prefixes get AMB. Example: weather.thunder gives THND, and block.deepslate gives DPS.
     */
    private static IconBadge resolveDerivedBadge(String iconKey) {
        if (iconKey.startsWith("entity.")) {
            return new IconBadge(abbreviate(lastSegment(iconKey), 3), 2240798, 8376430, 16121841);
        }
        if (iconKey.startsWith("block.")) {
            return new IconBadge(abbreviate(lastSegment(iconKey), 3), 3223594, 13614987, 16776692);
        }
        if (iconKey.startsWith("weather.")) {
            return new IconBadge(abbreviate(lastSegment(iconKey), 4), 1846849, 8570879, 16055039);
        }
        if (iconKey.contains("ambient")) {
            return new IconBadge("AMB", 1978159, 7918788, 15925241);
        }
        return new IconBadge(abbreviate(lastSegment(iconKey), 3), 2893873, 12298201, 16513023);
    }

    /**
     * Returns the text after the last dot. With no dot, or a dot at the very end, the whole key is
     * returned, so 'foo.' stays 'foo.'.
     */
    private static String lastSegment(String iconKey) {
        int separator = iconKey.lastIndexOf('.');
        return separator >= 0 && separator < iconKey.length() - 1 ? iconKey.substring(separator + 1) : iconKey;
    }

    /**
     * Keeps only lower-case letters and digits, then upper-cases them, so any other character,
     * including upper-case input, is dropped. If nothing is left, the result is '???'. Longer
     * strings keep the first character, then non-vowels, plus the final character even when it is
     * a vowel, until maxLength is reached. Example: 'villager' at length 3 gives VLL.
     */
    private static String abbreviate(String value, int maxLength) {
        String lettersOnly = value.replaceAll("[^a-z0-9]", "").toUpperCase(Locale.ROOT);
        if (lettersOnly.isEmpty()) {
            return "???";
        }
        if (lettersOnly.length() <= maxLength) {
            return lettersOnly;
        }

        StringBuilder builder = new StringBuilder(maxLength);
        builder.append(lettersOnly.charAt(0));
        for (int index = 1; index < lettersOnly.length() && builder.length() < maxLength; index++) {
            char current = lettersOnly.charAt(index);
            if ("AEIOU".indexOf(current) < 0 || index == lettersOnly.length() - 1) {
                builder.append(current);
            }
        }
        while (builder.length() < maxLength && builder.length() < lettersOnly.length()) {
            builder.append(lettersOnly.charAt(builder.length()));
        }
        return builder.substring(0, Math.min(maxLength, builder.length()));
    }

    /**
     * Returns the first numeric line-height member, floored at 1, or 9 when none is found.
     */
    private static int resolveLineHeight(Object font) {
        for (String accessor : LINE_HEIGHT_ACCESSORS) {
            // Each name is read on its own, so a null or non-numeric result moves on to the next
            // name.
            Object value = readMemberOrInvoke(font, accessor);
            if (value instanceof Number number) {
                return Math.max(1, number.intValue());
            }
        }
        return 9;
    }

    /**
     * Draws a filled rectangle in screen coordinates with an ARGB color. Does nothing when the
     * draw context has no five-int fill method, and ignores invocation errors.
     */
    private static void fill(Object drawContext, int left, int top, int right, int bottom, int color) {
        Method method = findFillMethod(drawContext.getClass());
        if (method == null) {
            return;
        }

        try {
            method.invoke(drawContext, left, top, right, bottom, color);
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
        }
    }

    private static Method findFillMethod(Class<?> drawContextClass) {
        // Cached per draw-context class.
        Object cached = FILL_METHOD_CACHE.computeIfAbsent(drawContextClass, ReflectiveClientHudRenderer::findFillMethodUncached);
        return cached instanceof Method method ? method : null;
    }

    /**
     * The first listed name that has an all-int five-parameter overload is used.
     */
    private static Object findFillMethodUncached(Class<?> drawContextClass) {
        for (String methodName : FILL_METHODS) {
            for (Method method : drawContextClass.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 5) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (allIntLike(parameterTypes)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return MISSING_MEMBER;
    }

    /**
     * Converts the int coordinates to the parameter types of the chosen method. Five-parameter
     * methods receive font, text, x, y and color; six-parameter methods also receive true.
     */
    private static void drawString(Object drawContext, Object font, String text, int x, int y, int color) {
        Method method = findDrawStringMethod(drawContext.getClass(), font.getClass());
        if (method == null) {
            return;
        }

        Class<?>[] parameterTypes = method.getParameterTypes();
        try {
            Object xArgument = coordinateArgument(parameterTypes[2], x);
            Object yArgument = coordinateArgument(parameterTypes[3], y);

            if (parameterTypes.length == 5) {
                method.invoke(drawContext, font, text, xArgument, yArgument, color);
                return;
            }

            if (parameterTypes[5] == boolean.class || parameterTypes[5] == Boolean.class) {
                method.invoke(drawContext, font, text, xArgument, yArgument, color, true);
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Cached per pair of draw-context class and font class.
     */
    private static Method findDrawStringMethod(Class<?> drawContextClass, Class<?> fontClass) {
        Object cached = DRAW_STRING_METHOD_CACHE.computeIfAbsent(
                new DrawStringMethodLookupKey(drawContextClass, fontClass),
                key -> findDrawStringMethodUncached(key.drawContextClass(), key.fontClass())
        );
        return cached instanceof Method method ? method : null;
    }

    /**
     * Accepts a public method with a listed name and five or six parameters: one that accepts the
     * font class, a String or CharSequence, two int, float or double coordinates, an int color,
     * and an optional boolean. The order of names decides between matches.
     */
    private static Object findDrawStringMethodUncached(Class<?> drawContextClass, Class<?> fontClass) {
        for (String methodName : DRAW_METHODS) {
            for (Method method : drawContextClass.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length < 5 || parameterTypes.length > 6) {
                    continue;
                }
                if (!parameterTypes[0].isAssignableFrom(fontClass)) {
                    continue;
                }
                if (!CharSequence.class.isAssignableFrom(parameterTypes[1]) && parameterTypes[1] != String.class) {
                    continue;
                }
                if (!isCoordinateLike(parameterTypes[2]) || !isCoordinateLike(parameterTypes[3])) {
                    continue;
                }
                if (!isIntLike(parameterTypes[4])) {
                    continue;
                }

                if (parameterTypes.length == 6
                        && parameterTypes[5] != boolean.class
                        && parameterTypes[5] != Boolean.class) {
                    continue;
                }

                method.setAccessible(true);
                return method;
            }
        }
        return MISSING_MEMBER;
    }

    /**
     * Draws the debug panel in the top-right corner, 18 pixels in from the right edge plus
     * padding, but never left of x 8. With a viewport 427 wide and lines up to 150 wide, the text
     * starts at x 259; nine lines at a line height of 9 make the panel 89 tall. The first two
     * lines use a different color from the rest.
     */
    private static void renderDebugOverlay(Object drawContext, Object font, CameraState cameraState) {
        SubtitlesVisualizerClient client = SubtitlesVisualizer.client().orElse(null);
        if (client == null || !client.debugOverlayEnabled()) {
            return;
        }

        DebugSnapshot snapshot = client.debugSnapshot(System.currentTimeMillis());
        List<String> lines = debugLines(snapshot);
        if (lines.isEmpty()) {
            return;
        }

        int lineHeight = resolveLineHeight(font);
        int panelWidth = 0;
        for (String line : lines) {
            panelWidth = Math.max(panelWidth, measureWidth(font, line));
        }

        int panelX = Math.max(8, cameraState.viewportWidth() - panelWidth - 18);
        int panelY = 8;
        int panelHeight = lines.size() * lineHeight + 8;
        // The background extends 6 pixels left and right of the text and 4 pixels above it.
        fill(drawContext, panelX - 6, panelY - 4, panelX + panelWidth + 6, panelY + panelHeight, -1342177280);

        for (int index = 0; index < lines.size(); index++) {
            int color = index < 2 ? -797814 : -1511694;
            drawString(drawContext, font, lines.get(index), panelX, panelY + index * lineHeight, color);
        }
    }

    /**
     * Draws the client's status message centered horizontally, 42 pixels above the bottom edge,
     * kept at least 8 pixels from the left and top. A null or blank message draws nothing.
     */
    private static void renderStatusOverlay(Object drawContext, Object font, CameraState cameraState) {
        SubtitlesVisualizerClient client = SubtitlesVisualizer.client().orElse(null);
        if (client == null) {
            return;
        }

        String message = client.statusOverlayMessage(System.currentTimeMillis());
        if (message == null || message.isBlank()) {
            return;
        }

        int lineHeight = resolveLineHeight(font);
        int textWidth = measureWidth(font, message);
        int centerX = cameraState.viewportWidth() / 2;
        int textX = Math.max(8, centerX - textWidth / 2);
        int textY = Math.max(8, cameraState.viewportHeight() - 42);
        fill(drawContext, textX - 6, textY - 4, textX + textWidth + 6, textY + lineHeight + 4, -1340069838);
        drawString(drawContext, font, message, textX, textY, -788742);
    }

    /**
     * Produces a title, two counter lines, and then either 'recent: none' or the newest six
     * events, oldest first. With ten events, indices 4 through 9 are shown.
     */
    private static List<String> debugLines(DebugSnapshot snapshot) {
        List<String> lines = new ArrayList<>();
        lines.add("SV debug");
        lines.add("inspected " + snapshot.inspectedCount()
                + "  accepted " + snapshot.acceptedCount()
                + "  filtered " + snapshot.filteredCount()
                + "  stopped " + snapshot.stoppedCount());
        lines.add("active " + snapshot.activeMarkerCount()
                + "  renewed " + snapshot.renewedCount()
                + "  evicted " + snapshot.evictedCount());
        List<DebugEvent> recentEvents = snapshot.recentEvents();
        if (recentEvents.isEmpty()) {
            lines.add("recent: none");
            return lines;
        }

        int limit = Math.min(6, recentEvents.size());
        for (int index = recentEvents.size() - limit; index < recentEvents.size(); index++) {
            DebugEvent event = recentEvents.get(index);
            lines.add(composeEventLine(event));
        }
        return lines;
    }

    /**
     * Builds a compact line: the outcome symbol, the sound id cut to 28 characters, then one tag.
     * The tag is [renew] for renewals, the reason when it is neither accepted nor loop_stopped,
     * and otherwise the lower-cased source kind. Any eviction note and the confidence as a whole
     * percent follow. Example: outcome filtered, reason too_quiet and confidence 0.754 give '-
     * entity.zombie.ambient [too_quiet] 75%'.
     */
    private static String composeEventLine(DebugEvent event) {
        StringBuilder builder = new StringBuilder();
        builder.append(shortOutcome(event)).append(' ');
        builder.append(truncate(event.soundId(), 28));
        if ("renewed".equalsIgnoreCase(event.markerOperation())) {
            builder.append(" [renew]");
        } else if (event.reason() != null && !"accepted".equalsIgnoreCase(event.reason()) && !"loop_stopped".equalsIgnoreCase(event.reason())) {
            builder.append(" [").append(truncate(event.reason(), 18)).append(']');
        } else if (event.sourceKind() != null) {
            builder.append(" (").append(truncate(event.sourceKind().toLowerCase(Locale.ROOT), 12)).append(')');
        }
        if (event.evictionReason() != null) {
            builder.append(" [evict ").append(truncate(formatEvictionReason(event.evictionReason()), 12));
            if (event.evictedSoundId() != null) {
                builder.append(':').append(truncate(event.evictedSoundId(), 12));
            }
            builder.append(']');
        }
        // A confidence of zero or below is left out rather than printed as 0%.
        if (event.confidence() > 0.0D) {
            builder.append(' ').append((int) Math.round(event.confidence() * 100.0D)).append('%');
        }
        return builder.toString();
    }

    /**
     * Returns ? for a null outcome and ~ for an accepted renewal. Otherwise accepted, filtered and
     * stopped, in any case, become +, - and x, and any other outcome gives its first character
     * (empty for an empty outcome).
     */
    private static String shortOutcome(DebugEvent event) {
        if (event.outcome() == null) {
            return "?";
        }
        if ("accepted".equalsIgnoreCase(event.outcome()) && "renewed".equalsIgnoreCase(event.markerOperation())) {
            return "~";
        }
        return switch (event.outcome().toLowerCase(Locale.ROOT)) {
            case "accepted" -> "+";
            case "filtered" -> "-";
            case "stopped" -> "x";
            default -> event.outcome().substring(0, Math.min(1, event.outcome().length()));
        };
    }

    /**
     * Shortens known eviction reasons, for example low_confidence_non_looping to low_conf. Unknown
     * reasons pass through unchanged, and the caller truncates them.
     */
    private static String formatEvictionReason(String reason) {
        return switch (reason) {
            case "expired" -> "expired";
            case "low_confidence_non_looping" -> "low_conf";
            case "oldest_looping" -> "looping";
            default -> reason;
        };
    }

    /**
     * Cuts long text to maxLength with a trailing '...' while keeping at least one character, so a
     * 31-character id at 28 becomes 25 characters plus '...'. Null becomes '?'.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "?";
        }
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(1, maxLength - 3)) + "...";
    }

    /**
     * Calls the first listed zero-argument method that exists and invokes without a reflective
     * error. Returns false when none does, which renderScaled uses to avoid an unmatched pop.
     */
    private static boolean invokeZeroArg(Object target, String... methodNames) {
        for (String methodName : methodNames) {
            Method method = findZeroArgMethod(target.getClass(), methodName);
            if (method == null) {
                continue;
            }

            try {
                method.invoke(target);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private static void invokeTranslate(Object matrices, double x, double y, double z) {
        invokeMatrixTransform(matrices, "translate", TRANSLATE_METHODS, x, y, z);
    }

    private static void invokeScale(Object matrices, double x, double y, double z) {
        invokeMatrixTransform(matrices, "scale", SCALE_METHODS, x, y, z);
    }

    /**
     * Calls a translate or scale method, found by name, that has two or three float or double
     * parameters; a two-parameter method receives only x and y. A failed call caches
     * MISSING_MEMBER for this operation and matrix class, so the operation is not tried again for
     * that class.
     */
    private static void invokeMatrixTransform(Object matrices, String operation, String[] candidateNames, double x, double y, double z) {
        // The key holds the operation name rather than the candidate list, so translate and scale
        // are cached separately for each matrix class.
        MatrixTransformMethodLookupKey lookupKey = new MatrixTransformMethodLookupKey(matrices.getClass(), operation);
        Method method = findMatrixTransformMethod(lookupKey, candidateNames);
        if (method == null) {
            return;
        }

        try {
            if (method.getParameterCount() == 2) {
                if (allFloatLike(method.getParameterTypes())) {
                    method.invoke(matrices, (float) x, (float) y);
                } else {
                    method.invoke(matrices, x, y);
                }
            } else {
                if (allFloatLike(method.getParameterTypes())) {
                    method.invoke(matrices, (float) x, (float) y, (float) z);
                } else {
                    method.invoke(matrices, x, y, z);
                }
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            MATRIX_TRANSFORM_METHOD_CACHE.put(lookupKey, MISSING_MEMBER);
        }
    }

    private static Method findMatrixTransformMethod(MatrixTransformMethodLookupKey lookupKey, String[] candidateNames) {
        Object cached = MATRIX_TRANSFORM_METHOD_CACHE.computeIfAbsent(lookupKey,
                key -> findMatrixTransformMethodUncached(key.matrixClass(), candidateNames));
        return cached instanceof Method method ? method : null;
    }

    private static Object findMatrixTransformMethodUncached(Class<?> matrixClass, String[] candidateNames) {
        for (String methodName : candidateNames) {
            for (Method method : matrixClass.getMethods()) {
                if (!method.getName().equals(methodName)
                        || (method.getParameterCount() != 2 && method.getParameterCount() != 3)) {
                    continue;
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (allFloatLike(parameterTypes)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return MISSING_MEMBER;
    }

    /**
     * Only static methods count. A null return ends the search for this class, and null is
     * returned.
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
     * For each accessor name, a field is read before a zero-argument method is called. The first
     * member found ends the search even when its value is null; later names are tried only when
     * neither member exists or access throws. A null target returns null, which lets callers chain
     * lookups without checks.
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
     * Returns the number from the first readable member when it is finite, and null when the value
     * is missing, not a Number, NaN or infinite.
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
     * Creates an identifier object from a 'namespace:path' location. A location without a colon,
     * or ending in one, keeps the whole string as the path under the subtitles_visualizer
     * namespace, while 'a:b' splits into namespace a and path b. Constructors taking two Strings
     * or one String are tried in declaration order before static factories.
     */
    private static Object createIdentifier(String location) {
        Class<?> identifierClass = firstPresentClass(
                "net.minecraft.resources.Identifier",
                "net.minecraft.util.Identifier",
                "net.minecraft.resources.ResourceLocation",
                "net.minecraft.class_2960"
        );
        if (identifierClass == null) {
            return null;
        }

        String namespace = "subtitles_visualizer";
        String path = location;
        int separator = location.indexOf(':');
        if (separator >= 0 && separator < location.length() - 1) {
            namespace = location.substring(0, separator);
            path = location.substring(separator + 1);
        }

        // getDeclaredConstructors includes non-public constructors, which are made accessible
        // before use.
        for (Constructor<?> constructor : identifierClass.getDeclaredConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            try {
                if (parameterTypes.length == 2 && parameterTypes[0] == String.class && parameterTypes[1] == String.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(namespace, path);
                }
                if (parameterTypes.length == 1 && parameterTypes[0] == String.class) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(location);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Newer versions only expose static factories instead of public constructors
        Method parseMethod = findStaticStringFactory(identifierClass, "of", "parse", "tryParse", "fromNamespaceAndPath");
        if (parseMethod == null) {
            return null;
        }

        // A two-parameter factory receives the namespace and path, and a one-parameter factory
        // receives the unsplit location.
        try {
            if (parseMethod.getParameterCount() == 1) {
                return parseMethod.invoke(null, location);
            }
            if (parseMethod.getParameterCount() == 2) {
                return parseMethod.invoke(null, namespace, path);
            }
            return null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Matches both int and Integer, since reflected parameter types may be primitive or boxed.
     */
    private static boolean isIntLike(Class<?> type) {
        return type == int.class || type == Integer.class;
    }

    private static boolean isIntParameter(Class<?> type) {
        return isIntLike(type);
    }

    private static boolean isFloatParameter(Class<?> type) {
        return type == float.class || type == Float.class;
    }

    /**
     * Coordinates may be int, float or double, primitive or boxed.
     */
    private static boolean isCoordinateLike(Class<?> type) {
        return isIntLike(type)
                || type == float.class
                || type == Float.class
                || type == double.class
                || type == Double.class;
    }

    /**
     * Returns the value boxed to match the parameter: as a float, as a double, or as the int
     * unchanged.
     */
    private static Object coordinateArgument(Class<?> type, int value) {
        if (type == float.class || type == Float.class) {
            return (float) value;
        }
        if (type == double.class || type == Double.class) {
            return (double) value;
        }
        return value;
    }

    private static boolean allIntLike(Class<?>[] parameterTypes) {
        for (Class<?> parameterType : parameterTypes) {
            if (!isIntLike(parameterType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts float and double, primitive or boxed; an empty array counts as all float-like.
     */
    private static boolean allFloatLike(Class<?>[] parameterTypes) {
        for (Class<?> parameterType : parameterTypes) {
            if (parameterType != float.class
                    && parameterType != Float.class
                    && parameterType != double.class
                    && parameterType != Double.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Packs an alpha from 0..1 into the top byte, over the low 24 bits of rgb. The alpha is
     * clamped first, so 0.5 with 0xFFFFFF gives 0x80FFFFFF (round(127.5) = 128), and 1.5 acts as
     * 1.
     */
    private static int argb(double alpha, int rgb) {
        int clampedAlpha = (int) Math.round(clamp(alpha, 0.0D, 1.0D) * 255.0D);
        return (clampedAlpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Keeps value within min..max; a NaN value stays NaN through Math.min and Math.max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Caches field lookups per class and name, storing MISSING_MEMBER for absent fields so the
     * superclass walk runs only once per pair.
     */
    private static Field findField(Class<?> owner, String name) {
        Object cached = FIELD_CACHE.computeIfAbsent(
                new FieldLookupKey(owner, name),
                key -> {
                    Field field = findFieldUncached(key.owner(), key.name());
                    return field == null ? MISSING_MEMBER : field;
                }
        );
        return cached instanceof Field field ? field : null;
    }

    /**
     * Walks from the class up through its superclasses and finds non-public fields too; interfaces
     * are not searched.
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

    private static Method findZeroArgMethod(Class<?> owner, String name) {
        Object cached = ZERO_ARG_METHOD_CACHE.computeIfAbsent(
                new ZeroArgMethodLookupKey(owner, name),
                key -> {
                    Method method = findZeroArgMethodUncached(key.owner(), key.name());
                    return method == null ? MISSING_MEMBER : method;
                }
        );
        return cached instanceof Method method ? method : null;
    }

    /**
     * Takes the first zero-argument method with this name declared on the class or a superclass,
     * at any visibility; default methods on interfaces are not found.
     */
    private static Method findZeroArgMethodUncached(Class<?> owner, String name) {
        Class<?> current = owner;
        while (current != null) {
            for (Method declaredMethod : current.getDeclaredMethods()) {
                if (!declaredMethod.getName().equals(name) || declaredMethod.getParameterCount() != 0) {
                    continue;
                }
                declaredMethod.setAccessible(true);
                return declaredMethod;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * The key also holds the argument type, so the same name can resolve to different methods for
     * different argument types.
     */
    private static Method findSingleArgMethod(Class<?> owner, String name, Class<?> argumentType) {
        Object cached = SINGLE_ARG_METHOD_CACHE.computeIfAbsent(
                new SingleArgMethodLookupKey(owner, name, argumentType),
                key -> {
                    Method method = findSingleArgMethodUncached(key.owner(), key.name(), key.argumentType());
                    return method == null ? MISSING_MEMBER : method;
                }
        );
        return cached instanceof Method method ? method : null;
    }

    /**
     * The parameter only has to accept the argument type, so a CharSequence or Object parameter
     * matches a String.
     */
    private static Method findSingleArgMethodUncached(Class<?> owner, String name, Class<?> argumentType) {
        Class<?> current = owner;
        while (current != null) {
            for (Method declaredMethod : current.getDeclaredMethods()) {
                if (!declaredMethod.getName().equals(name) || declaredMethod.getParameterCount() != 1) {
                    continue;
                }
                if (!declaredMethod.getParameterTypes()[0].isAssignableFrom(argumentType)) {
                    continue;
                }
                declaredMethod.setAccessible(true);
                return declaredMethod;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Candidate names are tried in order, and for each name the first declared static method
     * taking (String) or (String, String) is returned.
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
                if (parameterTypes.length == 2
                        && parameterTypes[0] == String.class
                        && parameterTypes[1] == String.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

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
     * Class.forName initializes the class it loads; a class that cannot be found gives null
     * instead of an exception.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Cache keys. Records compare by their components, so equal class and name pairs map to the
     * same entry.
     */
    private record FieldLookupKey(Class<?> owner, String name) {
    }

    private record ZeroArgMethodLookupKey(Class<?> owner, String name) {
    }

    private record SingleArgMethodLookupKey(Class<?> owner, String name, Class<?> argumentType) {
    }

    private record DrawStringMethodLookupKey(Class<?> drawContextClass, Class<?> fontClass) {
    }

    /**
     * The pipeline class may be null. requirePipeline is part of the key, so the searches with and
     * without a pipeline are cached separately for the same classes.
     */
    private record TextureDrawMethodLookupKey(Class<?> drawContextClass,
                                              Class<?> identifierClass,
                                              Class<?> pipelineClass,
                                              boolean requirePipeline) {
    }

    private record MatrixTransformMethodLookupKey(Class<?> matrixClass, String operation) {
    }

    /**
     * The badge drawn when no atlas texture can be drawn; its colors are 0xRRGGBB, and argb adds
     * the alpha.
     */
    private record IconBadge(String token, int backgroundColor, int accentColor, int textColor) {
        /**
         * Six pixels per token character plus 6 of padding, at least 18: 'ZOM' gives 24 and 'THND'
         * gives 30.
         */
        private int width() {
            return Math.max(18, token.length() * 6 + 6);
        }
    }
}
