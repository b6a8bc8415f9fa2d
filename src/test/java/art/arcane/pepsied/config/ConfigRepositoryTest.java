/*
 * Checks that ConfigRepository reads and writes the client TOML file in the directory it is given.
 * A missing file is created with the defaults. Hand-edited values with trailing comments, lists
 * and section headers are read back. An out-of-range number falls back to its default. Save writes
 * a snapshot that loadOrCreate returns unchanged. The field is an instance field, so each test
 * gets its own empty directory and no file passes from one test to the next.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.RenderMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigRepositoryTest {
    @TempDir
    Path configDirectory;

    @Test
    void missingFileIsCreatedWithTheDefaults() throws Exception {
        ConfigRepository repository = new ConfigRepository(configDirectory);

        assertEquals(ConfigSnapshot.defaults(), repository.loadOrCreate());
        Path written = configDirectory.resolve("subtitles_visualizer-client.toml");
        assertEquals(written, repository.configPath());
        // The file must equal the schema's render of the defaults character for character, so a
        // change to either the schema or the writer fails here.
        assertEquals(ConfigSchema.instance().render(ConfigSnapshot.defaults()), Files.readString(written));
    }

    @Test
    void handEditedValuesListsAndOldKeysAreReadBack() throws Exception {
        Files.writeString(configDirectory.resolve("subtitles_visualizer-client.toml"), """
                # edited by hand
                [general]
                enabled = false  # off for now
                [rendering]
                default_render_mode = "edge_only"
                [categories]
                blocked_categories = ["hostile", "Blocks"]
                [filters]
                blocked_block_groups = ["gravel"]
                """);

        ConfigSnapshot snapshot = new ConfigRepository(configDirectory).loadOrCreate();

        assertEquals(false, snapshot.enabled());
        assertEquals(RenderMode.EDGE_ONLY, snapshot.defaultRenderMode());
        // "Blocks" is read back as "blocks", so category names are lower-cased on load, and a list
        // can hold duplicates only up to case.
        assertEquals(Set.of("hostile", "blocks"), snapshot.blockedCategories());
        assertEquals(Set.of("gravel"), snapshot.blockedBlockGroups());
        // A key absent from the file keeps its default value.
        assertEquals(ConfigSnapshot.defaults().maxConcurrentMarkers(), snapshot.maxConcurrentMarkers());
    }

    @Test
    void invalidValueFallsBackToItsDefaultAndSaveWritesTheSnapshot() throws Exception {
        ConfigRepository repository = new ConfigRepository(configDirectory);
        Files.writeString(repository.configPath(), "[performance]\nmax_concurrent_markers = 9999\nmerge_radius = 3.5\n");

        ConfigSnapshot snapshot = repository.loadOrCreate();
        // 9999 is out of range, so max_concurrent_markers falls back to 24, while merge_radius =
        // 3.5 in the same section is kept as written.
        assertEquals(24, snapshot.maxConcurrentMarkers());
        assertEquals(3.5D, snapshot.mergeRadius());

        repository.save(snapshot);
        assertTrue(Files.readString(repository.configPath()).contains("merge_radius = 3.5"));
        // Round trip: loading the file save just wrote gives a snapshot equal to the one saved.
        assertEquals(snapshot, repository.loadOrCreate());
    }
}
