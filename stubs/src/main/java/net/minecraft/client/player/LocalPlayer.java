// Stand-in for Minecraft's local player (net.minecraft.client.player.LocalPlayer).
package net.minecraft.client.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    public LocalPlayer(double x, double y, double z) {
        super(EntityType.PLAYER, x, y, z);
    }
}
