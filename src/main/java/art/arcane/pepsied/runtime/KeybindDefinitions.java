package art.arcane.pepsied.runtime;

/**
 * Translation keys for the keybinding category and its four actions, together with each action's
 * default key code. The class holds only constants and cannot be created, because its only
 * constructor is private.
 */
public final class KeybindDefinitions {
    public static final String CATEGORY_TRANSLATION_KEY = "key.categories.subtitles_visualizer";
    public static final String TOGGLE_TRANSLATION_KEY = "key.subtitles_visualizer.toggle_enabled";
    public static final String EDGE_MODE_TRANSLATION_KEY = "key.subtitles_visualizer.toggle_edge_mode";
    public static final String TEXT_MODE_TRANSLATION_KEY = "key.subtitles_visualizer.toggle_text_mode";
    public static final String DEBUG_TRANSLATION_KEY = "key.subtitles_visualizer.toggle_debug_overlay";

    /**
     * All four defaults are GLFW_KEY_UNKNOWN, so no action starts with an assigned key.
     */
    public static final int DEFAULT_TOGGLE_KEY = org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;
    public static final int DEFAULT_EDGE_MODE_KEY = org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;
    public static final int DEFAULT_TEXT_MODE_KEY = org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;
    public static final int DEFAULT_DEBUG_KEY = org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN;

    private KeybindDefinitions() {
    }
}
