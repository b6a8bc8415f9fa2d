/*
 * Maps icon keys to 16-pixel tiles in a 6 by 5 sprite sheet and gives each tile's texture offsets.
 * resolve normalizes the key, tries an exact lookup, then falls back by prefix for weather and
 * ambient keys; any other key yields null, which callers must handle. Sprite turns a column and
 * row into u and v offsets by multiplying by the tile size.
 */
package art.arcane.pepsied.platform;

import java.util.Locale;
import java.util.Map;

public final class HudIconAtlas {
    public static final String TEXTURE_LOCATION = "subtitles_visualizer:textures/gui/hud_icons.png";
    public static final int TILE_SIZE = 16;
    public static final int COLUMNS = 6;
    public static final int ROWS = 5;
    /**
     * With 6 columns and 5 rows of 16 pixels, the sheet is 96 by 80.
     */
    public static final int TEXTURE_WIDTH = COLUMNS * TILE_SIZE;
    public static final int TEXTURE_HEIGHT = ROWS * TILE_SIZE;

    /**
     * Map.ofEntries builds an immutable map and fails at class load if a key repeats. Row 4 fills
     * only columns 0 to 3 of the six.
     */
    private static final Map<String, Sprite> SPRITES = Map.ofEntries(
            Map.entry("entity.zombie", new Sprite(0, 0)),
            Map.entry("entity.creeper", new Sprite(1, 0)),
            Map.entry("entity.skeleton", new Sprite(2, 0)),
            Map.entry("entity.spider", new Sprite(3, 0)),
            Map.entry("entity.enderman", new Sprite(4, 0)),
            Map.entry("entity.witch", new Sprite(5, 0)),
            Map.entry("entity.slime", new Sprite(0, 1)),
            Map.entry("entity.ghast", new Sprite(1, 1)),
            Map.entry("entity.projectile", new Sprite(2, 1)),
            Map.entry("entity.player", new Sprite(3, 1)),
            Map.entry("block.stone", new Sprite(0, 2)),
            Map.entry("block.wood", new Sprite(1, 2)),
            Map.entry("block.gravel", new Sprite(2, 2)),
            Map.entry("block.glass", new Sprite(3, 2)),
            Map.entry("block.wool", new Sprite(4, 2)),
            Map.entry("block.metal", new Sprite(5, 2)),
            Map.entry("block.sand", new Sprite(0, 3)),
            Map.entry("block.slime", new Sprite(1, 3)),
            Map.entry("block.snow", new Sprite(2, 3)),
            Map.entry("block.vegetation", new Sprite(3, 3)),
            Map.entry("weather.rain", new Sprite(0, 4)),
            Map.entry("weather.thunder", new Sprite(1, 4)),
            Map.entry("ambient", new Sprite(2, 4)),
            Map.entry("unknown", new Sprite(3, 4))
    );

    private HudIconAtlas() {
    }

    public static Sprite resolve(String iconKey) {
        if (iconKey == null || iconKey.isBlank()) {
            return null;
        }

        // Trimming and lowercasing let " Entity.Zombie " match the entity.zombie entry.
        String normalized = iconKey.trim().toLowerCase(Locale.ROOT);
        Sprite direct = SPRITES.get(normalized);
        if (direct != null) {
            return direct;
        }

        // Any weather key without an exact entry maps to rain unless it contains thunder, so
        // weather.thunder.far gets the thunder tile and weather.snow gets the rain tile.
        if (normalized.startsWith("weather.")) {
            return normalized.contains("thunder") ? SPRITES.get("weather.thunder") : SPRITES.get("weather.rain");
        }
        // No dot is required after the prefix, so both ambient.cave and ambientx resolve to the
        // ambient tile.
        if (normalized.startsWith("ambient")) {
            return SPRITES.get("ambient");
        }
        // The unknown tile is returned only for the literal key unknown; other unmatched keys give
        // null.
        return null;
    }

    /**
     * For example, the tile at column 5, row 2 has u 80 and v 32.
     */
    public record Sprite(int column, int row) {
        public int u() {
            return column * TILE_SIZE;
        }

        public int v() {
            return row * TILE_SIZE;
        }

        public int width() {
            return TILE_SIZE;
        }

        public int height() {
            return TILE_SIZE;
        }
    }
}
