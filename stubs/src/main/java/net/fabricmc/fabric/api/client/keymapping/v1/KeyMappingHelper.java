// Stand-in for Fabric API's key mapping registration (net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /**
     * Registers nothing here, unlike Fabric.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
