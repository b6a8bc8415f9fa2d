// Stand-in for Forge's physical side (net.minecraftforge.api.distmarker.Dist).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
