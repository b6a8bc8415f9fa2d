// Stand-in for Minecraft's scoreboard objective (net.minecraft.world.scores.Objective).
package net.minecraft.world.scores;

public class Objective {
}
