// Stand-in for Minecraft's entity-bound sound (net.minecraft.client.resources.sounds.EntityBoundSoundInstance):
// played at its entity's position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance extends AbstractSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(Identifier location, SoundSource category, Entity entity) {
        super(location, category);
        this.entity = entity;
        // Copied once; the real one follows the entity each tick.
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }
}
