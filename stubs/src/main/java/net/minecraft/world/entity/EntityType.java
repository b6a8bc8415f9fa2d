// Stand-in for Minecraft's entity type (net.minecraft.world.entity.EntityType).
package net.minecraft.world.entity;

/**
 * Unregistered: getDescriptionId always uses the minecraft namespace, unlike Minecraft's
 * registry-based ids.
 */
public class EntityType {
    public static final EntityType PLAYER = new EntityType("player", "Player");
    public static final EntityType ZOMBIE = new EntityType("zombie", "Zombie");
    public static final EntityType SKELETON = new EntityType("skeleton", "Skeleton");

    private final String path;
    private final String name;

    public EntityType(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getDescriptionId() {
        return "entity.minecraft." + path;
    }

    public String getName() {
        return name;
    }
}
