package unnamed;

/**
 * A Vec2 with its own velocity, remaining life and active flag.
 */
public final class ActorPart extends Vec2 {
   public Vec2 velocity = new Vec2();
   public int life;
   public boolean active;
}
