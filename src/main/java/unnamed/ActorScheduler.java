package unnamed;

/**
 * Static scheduler over a doubly linked list of entities, linked through next and prev, with new
 * entities pushed at the head.
 */
public final class ActorScheduler {
   /**
    * Ten reusable collision records; at most ten contacts can be gathered in one pass.
    */
   private static CollisionInfo[] pool = new CollisionInfo[10];
   private static int contactCount;
   private static Entity head;
   private static Entity environment;
   private static int count;
   private static boolean locked;
   private static boolean removalPending;

   public static void flushAll() {
      while (head != null) {
         markRemoved(head);
      }
   }

   public static void setEnvironment(Entity entity) {
      environment = entity;
   }

   public static void add(Entity entity) {
      insert(entity, true);
   }

   /**
    * Pushes the entity at the head and counts it; the entity is not checked for already being in
    * the list, so adding it twice corrupts the links.
    */
   private static void insert(Entity entity, boolean collidable) {
      if (head != null) {
         head.prev = entity;
         entity.next = head;
         entity.prev = null;
      }

      head = entity;
      entity.collidable = collidable;
      entity.removed = false;
      ++count;
   }

   /**
    * Removal is deferred: the entity is only flagged and hidden, and purge unlinks it later so
    * loops walking the list keep valid next links.
    */
   public static void markRemoved(Entity entity) {
      entity.removed = true;
      entity.collidable = false;
      removalPending = true;
      purge();
   }

   // Unlinks the entities marked as removed, unless a step is running.
   private static void purge() {
      if (locked) {
         return;
      }

      if (!removalPending) {
         return;
      }

      Entity node = head;

      while (node != null) {
         Entity next = node.next;
         Entity prev = node.prev;
         if (node.removed) {
            if (node == head) {
               head = next;
            } else {
               prev.next = next;
            }

            if (next != null) {
               next.prev = prev;
            }

            node.prev = null;
            node.next = null;
            if (node == environment) {
               environment = null;
            }

            --count;
         }

         node = next;
      }

      removalPending = false;
   }

   /**
    * Advances the simulation by duration time units, splitting the interval when a collision is
    * reported. Returns false if a contact could not be committed or was refused.
    */
   public static boolean runSteps(int duration) {
      purge();
      // While locked, removals are only flagged, so the loops below can walk target links safely.
      locked = true;
      boolean result = true;
      int doneTime = 0;
      int sliceEnd = duration;
      int iter = 0;

      int resultCode;
      stepping:
      while(doneTime < duration) {
         ++iter;
         // After ten passes without covering the whole interval, all motion is zeroed and the step
         // counts as done.
         if (iter > 10) {
            // Too many retries: stop all movement and end the step.
            for(Entity entity = head; entity != null; entity = entity.next) {
               entity.vel.set(0, 0);
               entity.nextVel.set(0, 0);
            }

            locked = false;
            return true;
         }

         prepareAll();
         integrateAll(sliceEnd - doneTime);
         switch(resultCode = findContacts()) {
         case 1:
            // Halve the time slice and retry; once it is small, resolve the first contact directly.
            sliceEnd = doneTime + sliceEnd >> 1;
            // Once the remaining slice is 64 or less, the first contact found in pool[0] is
            // committed instead of bisecting further.
            if (sliceEnd - doneTime <= 64) {
               contactCount = 1;
               resolveContacts();
               pool[0].body.vel.set(pool[0].body.nextVel);
            }
            continue;
         case 2:
            resultCode = resolveContacts() ? 0 : 1;
         // Falls through from case 2, so a committed contact also advances time and syncs the
         // entities.
         default:
            doneTime = sliceEnd;
            sliceEnd = duration;

            for(Entity entity = head; entity != null; entity = entity.next) {
               entity.syncState();
            }

            if (resultCode != 0) {
               result = false;
               break stepping;
            }
         }
      }

      locked = false;
      purge();
      return result;
   }

   private static void prepareAll() {
      for(Entity entity = head; entity != null; entity = entity.next) {
         entity.prepareStep(environment);
      }

   }

   /**
    * Returns 1 as soon as any entity reports hit 1, 2 if one or more hit-2 contacts were stored in
    * pool, and 0 otherwise.
    */
   private static int findContacts() {
      contactCount = 0;
      Unit unit = GameState.player;

      for(Entity entity = head; entity != null && contactCount < pool.length; entity = entity.next) {
         if (entity.collidable) {
            if (entity.canCollide(unit)) {
               int hit;
               if ((hit = entity.collide(unit, pool[contactCount])) != 0) {
                  if (hit == 1) {
                     return 1;
                  }

                  if (hit == 2) {
                     // Each stored contact uses the next pool slot; once all ten are used, the
                     // entities left are met in a later pass.
                     ++contactCount;
                  }
               }
            }
         }
      }

      return contactCount == 0 ? 0 : 2;
   }

   /**
    * Each contact must be accepted by both bodies before surface interacts; a refusal stops the loop
    * and leaves contactCount unreset.
    */
   private static boolean resolveContacts() {
      for(int i = 0; i < contactCount; ++i) {
         CollisionInfo info = pool[i];

         if (!info.body.acceptContact(info)) {
            return false;
         }

         if (!info.surface.acceptContact(info)) {
            return false;
         }

         info.surface.interact(info);
      }

      contactCount = 0;
      return true;
   }

   /**
    * Projects each moving entity forward by elapsed: nextVel becomes vel + netForce*elapsed/mass, the
    * force over the mass, and nextPos becomes pos + vel*elapsed.
    */
   private static void integrateAll(int elapsed) {
      Entity entity = head;
      Vec2 temp = GameScreen.vecPool;

      for(; entity != null; entity = entity.next) {
         if (entity.moving) {
            temp.set(entity.netForce);
            temp.scale(elapsed);
            temp.divide(entity.mass);
            entity.nextVel.set(entity.vel);
            entity.nextVel.add(temp);
            entity.nextPos.setAddScaled(entity.pos, entity.vel, elapsed);
         }

         entity.updateBounds();
      }

   }

   static {
      for(int i = 9; i >= 0; --i) {
         pool[i] = new CollisionInfo();
      }

      head = null;
      count = 0;
      locked = false;
      removalPending = false;
   }
}
