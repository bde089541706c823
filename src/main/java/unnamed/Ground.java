package unnamed;

/**
 * Floor entity that collides only with kind-1 units. elasticity 500 and friction 712 are defaults
 * until a type-10 record overrides them.
 */
public final class Ground extends Entity {
   public int friction;
   public static Vec2 forceCache = new Vec2();

   public Ground() {
      super(2, 0);
      this.moving = false;
      this.collidable = true;
      this.elasticity = 500;
      this.friction = 712;
   }

   public final boolean canCollide(Entity other) {
      return other.kind == 1;
   }

   /**
    * Returns 1 when top is negative, 2 when top is within radius, and 0 otherwise. Both contacts
    * use the force (0, 1024).
    */
   public final int collide(Entity other, CollisionInfo info) {
      if (other.kind == 1) {
         Unit unit;
         if ((unit = (Unit)other).top < 0) {
            info.surface = this;
            info.body = other;
            info.forceVec.set(0, 1024);
            return 1;
         }

         if (unit.top <= unit.radius) {
            info.surface = this;
            info.body = other;
            info.forceVec.set(0, 1024);
            return 2;
         }
      }

      return 0;
   }

   public final void interact(CollisionInfo info) {
      // Example: surface 500 and body 300 give weight 224 and bounce (1024 + 500 - 224) >> 5 = 40.
      // A nextVel.y of 3200 gives step 100, leaving -800.
      int weight = 1024 - (info.surface.elasticity + info.body.elasticity);
      int bounce = 1024 + info.surface.elasticity - weight >> 5;
      int step = info.body.nextVel.y >> 5;
      info.body.nextVel.y -= step * bounce;
   }

   public final void applyForces(Entity other) {
      int contact;
      // Without contact, the body gets a constant pull scaled by mass >> 5. forceCache is shared
      // and refilled before each use.
      if ((contact = this.collide(other, new CollisionInfo())) == 0) {
         Vec2 force = forceCache.set(0, -(313 * (other.mass >> 5)));
         other.netForce.add(force);
      }

      if (contact != 0 && this.friction != 0) {
         // Friction 712 with an x velocity of 2048 gives 44 per mass unit.
         int push = (this.friction * other.nextVel.x >> 10 >> 5) * (other.mass >> 5);
         Vec2 force = forceCache.set(push, 0);
         other.netForce.subtract(force);
      }

      // Lift applies only during contact while nextVel.y is negative.
      if (contact == 0 || other.nextVel.y >= 0) {
         return;
      }

      int weight = 1024 - (this.elasticity + other.elasticity);
      int bounce = 1024 + this.elasticity - weight >> 5;
      int step = other.nextVel.y >> 5;
      int lift = -step * bounce >> 5;
      if (lift < 0) {
         lift = -lift;
      }

      Vec2 force = forceCache.set(0, lift * (other.mass >> 5));
      other.netForce.add(force);
   }
}
