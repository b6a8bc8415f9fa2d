/*
 * Registers a listener that the platform calls with each SoundObservation; because the listener is
 * a functional interface, a lambda fits.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.SoundObservation;

public interface PlatformSoundHooks {
    void registerSoundListener(SoundListener listener);

    @FunctionalInterface
    interface SoundListener {
        void onSoundObserved(SoundObservation observation);
    }
}
