package art.arcane.pepsied.runtime;

/**
 * Actions that keybindings trigger on the mod's runtime display modes.
 */
public interface KeybindActions {
    void toggleEnabled();

    void setTemporaryEdgeOnly(boolean enabled);

    void setTemporaryTextOnly(boolean enabled);

    void toggleDebugOverlay();
}
