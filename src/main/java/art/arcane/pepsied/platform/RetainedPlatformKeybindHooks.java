/*
 * Holds registered keybind actions and two mutually exclusive temporary display modes, edge-only
 * and text-only, and forwards each change to the actions when they are registered. Turning either
 * mode on first switches the other off, both locally and through the actions, so at most one flag
 * is on after any synchronized change. The flags are updated even while no actions are registered,
 * and registerKeyActions does not replay them to actions registered later.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.runtime.KeybindActions;

import java.util.concurrent.atomic.AtomicReference;

public final class RetainedPlatformKeybindHooks implements PlatformKeybindHooks {
    private final AtomicReference<KeybindActions> actions = new AtomicReference<>();
    /**
     * Volatile so the unsynchronized getters see writes made inside the synchronized mode methods.
     */
    private volatile boolean temporaryEdgeOnlyEnabled;
    private volatile boolean temporaryTextOnlyEnabled;

    @Override
    public void registerKeyActions(KeybindActions actions) {
        this.actions.set(actions);
    }

    public KeybindActions actions() {
        return this.actions.get();
    }

    public void toggleEnabled() {
        KeybindActions current = actions();
        if (current != null) {
            current.toggleEnabled();
        }
    }

    public synchronized void toggleTemporaryEdgeOnly() {
        boolean next = !this.temporaryEdgeOnlyEnabled;
        boolean disabledTextOnly = next && this.temporaryTextOnlyEnabled;
        if (disabledTextOnly) {
            this.temporaryTextOnlyEnabled = false;
        }
        this.temporaryEdgeOnlyEnabled = next;
        KeybindActions current = actions();
        if (current != null) {
            // The other mode is switched off in the actions before this one is set, so the actions
            // are not told that both are on at once.
            if (disabledTextOnly) {
                current.setTemporaryTextOnly(false);
            }
            current.setTemporaryEdgeOnly(next);
        }
    }

    public synchronized void toggleTemporaryTextOnly() {
        boolean next = !this.temporaryTextOnlyEnabled;
        boolean disabledEdgeOnly = next && this.temporaryEdgeOnlyEnabled;
        if (disabledEdgeOnly) {
            this.temporaryEdgeOnlyEnabled = false;
        }
        this.temporaryTextOnlyEnabled = next;
        KeybindActions current = actions();
        if (current != null) {
            if (disabledEdgeOnly) {
                current.setTemporaryEdgeOnly(false);
            }
            current.setTemporaryTextOnly(next);
        }
    }

    public synchronized void setTemporaryEdgeOnly(boolean enabled) {
        boolean disabledTextOnly = enabled && this.temporaryTextOnlyEnabled;
        // Returns early only when the flag already matches and the other mode needs no disabling,
        // so repeated calls do not re-notify the actions, whereas the toggles always notify.
        if (this.temporaryEdgeOnlyEnabled == enabled && !disabledTextOnly) {
            return;
        }
        if (disabledTextOnly) {
            this.temporaryTextOnlyEnabled = false;
        }
        this.temporaryEdgeOnlyEnabled = enabled;
        KeybindActions current = actions();
        if (current != null) {
            if (disabledTextOnly) {
                current.setTemporaryTextOnly(false);
            }
            current.setTemporaryEdgeOnly(enabled);
        }
    }

    public synchronized void setTemporaryTextOnly(boolean enabled) {
        boolean disabledEdgeOnly = enabled && this.temporaryEdgeOnlyEnabled;
        if (this.temporaryTextOnlyEnabled == enabled && !disabledEdgeOnly) {
            return;
        }
        if (disabledEdgeOnly) {
            this.temporaryEdgeOnlyEnabled = false;
        }
        this.temporaryTextOnlyEnabled = enabled;
        KeybindActions current = actions();
        if (current != null) {
            if (disabledEdgeOnly) {
                current.setTemporaryEdgeOnly(false);
            }
            current.setTemporaryTextOnly(enabled);
        }
    }

    public void toggleDebugOverlay() {
        KeybindActions current = actions();
        if (current != null) {
            current.toggleDebugOverlay();
        }
    }

    /**
     * Reads are unsynchronized, so mid-switch a reader can briefly see both flags off, but not
     * both on.
     */
    public boolean temporaryEdgeOnlyEnabled() {
        return this.temporaryEdgeOnlyEnabled;
    }

    public boolean temporaryTextOnlyEnabled() {
        return this.temporaryTextOnlyEnabled;
    }
}
