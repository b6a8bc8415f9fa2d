// Stand-in for Minecraft's positioned sound (net.minecraft.client.resources.sounds.SimpleSoundInstance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Takes no volume, pitch or attenuation, unlike Minecraft's constructors.
 */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(Identifier location, SoundSource category, double x, double y, double z, boolean looping) {
        super(location, category);
        this.x = x;
        this.y = y;
        this.z = z;
        this.looping = looping;
    }
}
