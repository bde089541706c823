package unnamed;

/**
 * Base for all simulated objects. The prev* vectors hold the next state, and syncState commits
 * them.
 */
public abstract class Entity {

    /**
     * Entity type
     */
    public int kind;

    /**
     * Entity layer
     */
    public int layer;

    /**
     * Current position
     */
    public Vec2 pos;

    /**
     * Position copied into pos by syncState
     */
    public Vec2 prevPos;

    /**
     * Current velocity
     */
    public Vec2 vel;

    /**
     * Velocity copied into vel by syncState
     */
    public Vec2 prevVel;

    /**
     * Extra vector
     */
    public Vec2 trail;

    public boolean visible;

    /**
     * Whether syncState copies prevPos and prevVel into pos and vel
     */
    public boolean moving;

    public boolean dirty;

    public int speedLimit;

    public Entity parent;

    public Entity target;

    public Entity(int type, int layer) {
        this.kind = type;
        this.layer = layer;

        //  Defaults
        visible = true;
        moving = true;
        speedLimit = 512;
        parent = null;
        target = null;
        dirty = false;

        // Generate vectors
        pos = new Vec2();
        vel = new Vec2();
        prevVel = new Vec2();
        prevPos = new Vec2();
        trail = new Vec2();
    }

    /**
     * Non-moving entities keep their current pos and vel, whatever prevPos and prevVel hold.
     */
    public final void syncState() {
        if (!moving) return;
        pos.set(prevPos);
        vel.set(prevVel);
    }

    public void onAttached(Entity coupler) {
    }

    public void refresh() {
    }

    public abstract boolean canCollide(Entity other);

    public void onHit(Entity target) {
    }

    public abstract int collide(Entity other, CollisionInfo info);

    public abstract void interact(CollisionInfo info);

    /**
     * By default every contact is kept. Subclasses can veto it or add side effects.
     */
    public boolean acceptTarget(CollisionInfo info) {
        return true;
    }

}
