// Stand-in for Minecraft's living entity (net.minecraft.world.entity.LivingEntity).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType type, double x, double y, double z) {
        super(type, x, y, z);
    }
}
