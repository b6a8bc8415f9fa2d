// Stand-in for Minecraft's ray hit (net.minecraft.world.phys.HitResult).
package net.minecraft.world.phys;

/**
 * Holds no hit location, unlike Minecraft's.
 */
public class HitResult {
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    private final Type type;

    public HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
