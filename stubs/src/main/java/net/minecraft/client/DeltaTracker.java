// Stand-in for Minecraft's frame-time tracker (net.minecraft.client.DeltaTracker).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
