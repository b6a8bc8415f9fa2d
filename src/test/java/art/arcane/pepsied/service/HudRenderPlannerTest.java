/*
 * Checks that HudRenderPlanner turns active markers into screen placements. With a camera at the
 * origin facing +Z over a 480 by 270 screen, a sound 6 blocks ahead must be placed near the centre
 * with its label. A sound behind the camera must instead be moved to an edge with a direction
 * arrow. The markers are built directly rather than through intake, so the test covers only
 * planning with the real ProjectionService and HudLayoutService.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.CameraState;
import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.MarkerPresentation;
import art.arcane.pepsied.model.MarkerState;
import art.arcane.pepsied.model.OcclusionResult;
import art.arcane.pepsied.model.PlacementKind;
import art.arcane.pepsied.model.PresentationDecision;
import art.arcane.pepsied.model.RenderMode;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundEventPhase;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.model.SourceKind;
import art.arcane.pepsied.model.Vec3d;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HudRenderPlannerTest {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 270;

    // Camera at the origin looking along +Z, as Minecraft's yaw 0.
    private final CameraState camera = new CameraState(
            new Vec3d(0.0D, 0.0D, 0.0D), new Vec3d(0.0D, 0.0D, 1.0D), new Vec3d(0.0D, 1.0D, 0.0D), 70.0D, WIDTH, HEIGHT);
    /**
     * Default config, so the result depends only on the planner's built-in settings.
     */
    private final ConfigSnapshot config = ConfigSnapshot.defaults();

    /**
     * Builds a zombie marker at the given origin and passes origin.length() as the distance, so
     * "ahead" at 0,0,6 is 6 away and "behind" at 1,0,-6 is sqrt(37), about 6.08.
     */
    private static MarkerState marker(String id, Vec3d origin) {
        SoundObservation observation = new SoundObservation("minecraft:entity.zombie.ambient", "hostile", origin, 0L,
                SoundEventPhase.PLAY, true, false, false, null, null, null, null, 1.0D, origin.length(), 16.0D);
        SoundAttribution attribution = new SoundAttribution(SourceKind.ENTITY, null, "minecraft:zombie", "Zombie", "entity.zombie", 0.9D, false);
        PresentationDecision decision = new PresentationDecision(RenderMode.AUTO, true, false, "test");
        return new MarkerState(id, observation, attribution, decision, 0L, 0L, 5_000L, 0, OcclusionResult.clear(0L));
    }

    @Test
    void markerAheadIsPlannedNearTheCentreAndOneBehindAtAnEdge() {
        HudRenderPlanner planner = new HudRenderPlanner(new ProjectionService(), new HudLayoutService());

        // Plan time 500 lies between the 0 and 5_000 timestamps given to each marker.
        List<MarkerPresentation> plan = planner.buildPlan(
                List.of(marker("ahead", new Vec3d(0.0D, 0.0D, 6.0D)), marker("behind", new Vec3d(1.0D, 0.0D, -6.0D))),
                camera, config, 500L);

        // Markers are found by id, not by index, so the test does not depend on the order of the
        // plan.
        MarkerPresentation ahead = plan.stream().filter(marker -> marker.markerId().equals("ahead")).findFirst().orElseThrow();
        MarkerPresentation behind = plan.stream().filter(marker -> marker.markerId().equals("behind")).findFirst().orElseThrow();
        assertEquals(PlacementKind.ONSCREEN, ahead.placementKind());
        // The screen centre is 240,135 and the tolerance is under 40 pixels on each axis.
        assertTrue(Math.abs(ahead.screenX() - WIDTH / 2.0D) < 40.0D && Math.abs(ahead.screenY() - HEIGHT / 2.0D) < 40.0D,
                () -> "ahead at " + ahead.screenX() + "," + ahead.screenY());
        assertEquals("Zombie", ahead.label());
        // A point at z -6 is behind a camera facing +Z, so the exact placement kind is left open;
        // it only must not be ONSCREEN, must be clamped to an edge and must show an arrow.
        assertNotEquals(PlacementKind.ONSCREEN, behind.placementKind());
        assertTrue(behind.edgeClamped());
        assertTrue(behind.showDirectionalArrow());
    }
}
