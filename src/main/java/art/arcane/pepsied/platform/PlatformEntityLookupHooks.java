/*
 * Platform query for living entities within a radius of a point, capped at a count the caller
 * gives.
 */
package art.arcane.pepsied.platform;

import art.arcane.pepsied.model.EntitySnapshot;
import art.arcane.pepsied.model.Vec3d;

import java.util.List;

public interface PlatformEntityLookupHooks {
    List<EntitySnapshot> findNearbyLivingEntities(Vec3d origin, double radius, int maxCandidates);
}
