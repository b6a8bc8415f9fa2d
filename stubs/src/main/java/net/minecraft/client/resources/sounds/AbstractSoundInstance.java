// Stand-in for Minecraft's sound instance base (net.minecraft.client.resources.sounds.AbstractSoundInstance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource category;
    /**
     * Set from the start here, whereas the real instance leaves it null until resolve picks one
     * from the sound manager.
     */
    protected final Sound sound = new Sound(16);
    protected float volume = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected boolean relative;
    protected Attenuation attenuation = Attenuation.LINEAR;

    protected AbstractSoundInstance(Identifier location, SoundSource category) {
        this.location = location;
        this.category = category;
    }

    @Override
    public Identifier getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return category;
    }

    public Sound getSound() {
        return sound;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    public boolean isRelative() {
        return relative;
    }

    public Attenuation getAttenuation() {
        return attenuation;
    }

    public float getVolume() {
        return volume;
    }
}
