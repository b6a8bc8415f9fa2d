// Stand-in for Minecraft's playing-sound interface (net.minecraft.client.resources.sounds.SoundInstance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Lacks Minecraft's resolve, getSound and volume methods.
 */
public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }

    Identifier getLocation();

    SoundSource getSource();

    boolean isLooping();
}
