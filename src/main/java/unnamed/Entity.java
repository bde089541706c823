package unnamed;

/**
 * Base for all simulated objects. The next* vectors hold the next state, and syncState commits
 * them.
 */
public abstract class Entity {

    /**
     * Entity type
     */
    public int kind;

    /**
     * Entity mass
     */
    public int mass;

    /**
     * Current position
     */
    public Vec2 pos;

    /**
     * Position copied into pos by syncState
     */
    public Vec2 nextPos;

    /**
     * Current velocity
     */
    public Vec2 vel;

    /**
     * Velocity copied into vel by syncState
     */
    public Vec2 nextVel;

    /**
     * Force summed over this pass; forces are divided by mass
     */
    public Vec2 netForce;

    public boolean collidable;

    /**
     * Whether syncState copies nextPos and nextVel into pos and vel
     */
    public boolean moving;

    public boolean removed;

    public int elasticity;

    public Entity prev;

    public Entity next;

    public Entity(int type, int mass) {
        this.kind = type;
        this.mass = mass;

        //  Defaults
        collidable = true;
        moving = true;
        elasticity = 512;
        prev = null;
        next = null;
        removed = false;

        // Generate vectors
        pos = new Vec2();
        vel = new Vec2();
        nextVel = new Vec2();
        nextPos = new Vec2();
        netForce = new Vec2();
    }

    /**
     * Non-moving entities keep their current pos and vel, whatever nextPos and nextVel hold.
     */
    public final void syncState() {
        if (!moving) return;
        pos.set(nextPos);
        vel.set(nextVel);
    }

    public void applyForces(Entity body) {
    }

    public void updateBounds() {
    }

    public abstract boolean canCollide(Entity other);

    public void prepareStep(Entity ground) {
    }

    public abstract int collide(Entity other, CollisionInfo info);

    public abstract void interact(CollisionInfo info);

    /**
     * By default every contact is kept. Subclasses can veto it or add side effects.
     */
    public boolean acceptContact(CollisionInfo info) {
        return true;
    }

}
