// Stand-in for Minecraft's entity (net.minecraft.world.entity.Entity).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType type;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private Component customName;

    public Entity(EntityType type, double x, double y, double z) {
        this.type = type;
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    public double getEyeY() {
        // This is a fixed 1.62 for every type; the real entity uses its type's eye height.
        return y + 1.62D;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public EntityType getType() {
        return type;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatableWithFallback(type.getDescriptionId(), type.getName());
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    public boolean isAlive() {
        // Always true here; the real one turns false once the entity is removed.
        return true;
    }
}
