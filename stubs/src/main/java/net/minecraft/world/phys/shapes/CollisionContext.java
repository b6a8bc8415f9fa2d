// Stand-in for Minecraft's collision context (net.minecraft.world.phys.shapes.CollisionContext), which
// ClipContext's other five-argument constructor takes in place of the entity.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
