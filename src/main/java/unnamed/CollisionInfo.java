/*
 * Carries one contact found by a collide call: the surface, the touching body, and a contact
 * direction vector.
 */
package unnamed;

public final class CollisionInfo {
   public Entity surface;
   public Entity body;
   public Vec2 forceVec = new Vec2();
}
