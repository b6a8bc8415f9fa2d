// Stand-in for Minecraft's client world (net.minecraft.client.multiplayer.ClientLevel): its entities and
// its solid blocks, which a clip stops at, and its scoreboard.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel {
    private static final double CLIP_STEP = 0.05D;

    private final List<Entity> entities = new ArrayList<>();
    private final Set<List<Integer>> solidBlocks = new HashSet<>();
    private final Scoreboard scoreboard = new Scoreboard();

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void setSolidBlock(int x, int y, int z) {
        solidBlocks.add(List.of(x, y, z));
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    // Walks the ray in small steps and stops at the first solid block cell it enters.
    public HitResult clip(ClipContext context) {
        // Unlike the real level, which traces each block's exact shape and gives the hit point,
        // this treats each set cell as a full cube and returns only a type.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        for (double travelled = 0.0D; travelled <= length; travelled += CLIP_STEP) {
            double t = length == 0.0D ? 0.0D : travelled / length;
            List<Integer> cell = List.of(
                    (int) Math.floor(from.x + dx * t),
                    (int) Math.floor(from.y + dy * t),
                    (int) Math.floor(from.z + dz * t));
            if (solidBlocks.contains(cell)) {
                return new HitResult(HitResult.Type.BLOCK);
            }
        }
        return new HitResult(HitResult.Type.MISS);
    }
}
