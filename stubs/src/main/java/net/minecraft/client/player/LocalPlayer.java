// Stand-in for Minecraft's local player (net.minecraft.client.player.LocalPlayer), in the level it stands in.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.Scoreboard;

/**
 * Takes a level and position; Minecraft's takes the client and connection.
 */
public class LocalPlayer extends LivingEntity {
    private final ClientLevel level;

    public LocalPlayer(ClientLevel level, double x, double y, double z) {
        super(EntityType.PLAYER, x, y, z);
        this.level = level;
    }

    public Scoreboard getScoreboard() {
        return level.getScoreboard();
    }
}
