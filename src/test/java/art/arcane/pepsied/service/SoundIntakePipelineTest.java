/*
 * Feeds SoundObservations through SoundIntakePipeline with the default config and the RUNNING
 * mode, then checks the IntakeResult and the markers that MarkerManager holds. The tests cover
 * three cases: a zombie sound whose repeat renews the same marker, a sound rejected for its
 * category with the reason given, and a looping sound whose STOP removes its marker and is
 * counted. The pipeline and manager are instance fields, so under JUnit's default per-method
 * lifecycle each test starts with no markers.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.SoundEventPhase;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.model.Vec3d;
import art.arcane.pepsied.platform.NoOpPlatformHooks;
import art.arcane.pepsied.runtime.RuntimeModeState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoundIntakePipelineTest {
    private static final RuntimeModeState RUNNING = new RuntimeModeState(true, false, false, false);

    private final MarkerManager markerManager = new MarkerManager();
    private final SoundIntakePipeline pipeline = new SoundIntakePipeline(
            markerManager,
            new AttributionService(NoOpPlatformHooks.TEXT, NoOpPlatformHooks.ENTITIES));
    private final ConfigSnapshot config = ConfigSnapshot.defaults();

    /**
     * Every sound comes from 4,64,6 with a distance of 7 passed in; only looping sounds get the id
     * "instance-1", so a looping PLAY and its STOP carry the same id.
     */
    private static SoundObservation sound(String soundId, String category, SoundEventPhase phase, boolean looping, long atMs) {
        return new SoundObservation(soundId, category, new Vec3d(4.0D, 64.0D, 6.0D), atMs, phase, true, looping, false,
                null, null, null, looping ? "instance-1" : null, 1.0D, 7.0D, 16.0D);
    }

    @Test
    void zombieSoundBecomesACuratedMarkerThatARepeatRenews() {
        IntakeResult first = pipeline.ingest(sound("minecraft:entity.zombie.ambient", "hostile", SoundEventPhase.PLAY, false, 1_000L), config, RUNNING);

        assertTrue(first.accepted());
        assertEquals("Zombie", first.attribution().displayText());
        assertEquals(SourceKind.ENTITY, first.attribution().sourceKind());
        assertEquals("entity.zombie", first.attribution().iconKey());

        // The same sound 150 ms later (1_000 to 1_150) must renew the first marker instead of
        // adding one: the same id, a renewal count of 1 and still one active marker.
        IntakeResult second = pipeline.ingest(sound("minecraft:entity.zombie.ambient", "hostile", SoundEventPhase.PLAY, false, 1_150L), config, RUNNING);

        assertEquals(first.markerState().markerId(), second.markerState().markerId());
        assertEquals(1, second.markerState().renewalCount());
        assertEquals(1, markerManager.snapshotActive(1_150L).size());
    }

    @Test
    void soundInABlockedCategoryIsFilteredWithItsReason() {
        // Under the default config this "ambient" sound must be refused, with the reason
        // "blocked_by_category" and no marker added.
        IntakeResult result = pipeline.ingest(sound("minecraft:ambient.cave", "ambient", SoundEventPhase.PLAY, false, 1_000L), config, RUNNING);

        assertFalse(result.accepted());
        assertEquals("blocked_by_category", result.reason());
        assertTrue(markerManager.snapshotActive(1_000L).isEmpty());
    }

    @Test
    void loopingSoundStopRemovesItsMarker() {
        assertTrue(pipeline.ingest(sound("minecraft:block.stone.hit", "blocks", SoundEventPhase.PLAY, true, 1_000L), config, RUNNING).accepted());
        // The snapshot at 1_100 shows that the looping marker is still active just before its STOP
        // arrives.
        assertEquals(1, markerManager.snapshotActive(1_100L).size());

        IntakeResult stop = pipeline.ingest(sound("minecraft:block.stone.hit", "blocks", SoundEventPhase.STOP, true, 1_100L), config, RUNNING);

        // The STOP is reported as "loop_stopped", leaves no active marker and raises stoppedCount
        // from 0 to 1.
        assertEquals("loop_stopped", stop.reason());
        assertTrue(markerManager.snapshotActive(1_100L).isEmpty());
        assertEquals(1L, pipeline.stoppedCount());
    }
}
