// Stand-in for Minecraft's scoreboard display slots (net.minecraft.world.scores.DisplaySlot).
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST,
    SIDEBAR,
    BELOW_NAME
}
