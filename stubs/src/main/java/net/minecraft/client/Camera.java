// Stand-in for Minecraft's camera (net.minecraft.client.Camera): first person, at the entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float xRot;
    private float yRot;

    /**
     * This stub ignores partial ticks and third-person offsets, unlike Minecraft's setup, which
     * takes both into account.
     */
    public void setup(Entity entity) {
        this.position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
