package unnamed;

/**
 * A Vec2 with its own base point, frame number and active flag.
 */
public final class ActorPart extends Vec2 {
   public Vec2 base = new Vec2();
   public int frame;
   public boolean active;
}
