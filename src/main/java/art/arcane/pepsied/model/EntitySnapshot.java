/*
 * Immutable record of one entity at a moment. Its helpers derive a display name and icon key from
 * the entity type when none is given, and compare type keys with or without the minecraft
 * namespace.
 */
package art.arcane.pepsied.model;

import java.util.Locale;

public record EntitySnapshot(
        String entityUuid,
        String entityTypeKey,
        String displayName,
        String iconKey,
        Vec3d position,
        boolean living,
        boolean localPlayer,
        boolean alive
) {
    /**
     * The living and localPlayer flags play no part here. Only a non-blank uuid and type, a finite
     * position and alive decide validity.
     */
    public boolean valid() {
        return entityUuid != null && !entityUuid.isBlank()
                && entityTypeKey != null && !entityTypeKey.isBlank()
                && position != null && position.isFinite()
                && alive;
    }

    // Falls back to the humanized type path, "minecraft:cave_spider" -> "Cave Spider".
    public String effectiveDisplayName() {
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        StringBuilder builder = new StringBuilder();
        // The path is split on '.', '_' or '-', and empty parts from doubled separators are
        // skipped. If no part remains, for example with type "minecraft:", the raw type key is
        // returned.
        for (String part : typePath().split("[._-]")) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.length() == 0 ? entityTypeKey : builder.toString();
    }

    public String effectiveIconKey() {
        // With no icon key, "minecraft:zombie" gives "entity.zombie".
        return iconKey != null && !iconKey.isBlank() ? iconKey : "entity." + typePath();
    }

    public double distanceTo(Vec3d point) {
        return position.distanceTo(point);
    }

    // "zombie" matches "minecraft:zombie"; another namespace does not.
    public boolean matchesEntityType(String expectedEntityType) {
        // A null expected type gives false. Both sides are trimmed and lower-cased before the
        // namespace is added, so " Zombie " matches "minecraft:zombie".
        return expectedEntityType != null && qualified(entityTypeKey).equals(qualified(expectedEntityType));
    }

    private String typePath() {
        String normalized = entityTypeKey.toLowerCase(Locale.ROOT);
        return normalized.substring(normalized.indexOf(':') + 1);
    }

    private static String qualified(String entityType) {
        String normalized = entityType.trim().toLowerCase(Locale.ROOT);
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }
}
