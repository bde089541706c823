/*
 * Holds the current level's state as statics and loads, steps and draws it. loadLevel clears
 * sprite frames and the shared ground, copies the level file into levelData, binds both background
 * layers, has buildLevel parse levelData into units registered with ActorScheduler, and then
 * clears camera tracking. Positions are fixed point with 10 fractional bits, so 1024 is one pixel.
 * updateCamera moves cameraX and cameraY, the view centre, toward trackTarget, easing over ten
 * frames after setTarget. drawTerrain and drawHud paint the parallax background, the launch marker
 * and a 36-pixel bottom bar from that camera. drawTerrain needs a prior loadLevel, because it
 * reads the layer images that loadLevel binds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
   public static boolean following;
   public static Ground ground = new Ground();
   public static Unit player;
   public static Unit goalUnit;
   public static boolean hasArmableUnit;
   public static boolean armed;
   public static String levelTitle;
   public static int impactPoints;
   public static int score;
   public static int rewardPoints;
   public static int distancePoints;
   public static int qualifyingScore;
   public static boolean qualified;
   public static int levelIndex;
   public static Vec2 trackTarget;
   private static int cameraX;
   private static int cameraY;
   private static int easeFromX;
   private static int easeFromY;
   private static int easeFrame;
   private static int halfView;
   private static int viewSpan;
   private static ImageLoadTask farLayer;
   private static ImageLoadTask nearLayer;
   /**
    * Number of short fields in each record type, read from the level header. A record's type byte
    * indexes this array, so types must stay below 25.
    */
   private static int[] fieldCounts = new int[25];
   /**
    * Fields of the record being parsed. It is overwritten for each record, and no type may have
    * more than 10 fields.
    */
   private static int[] recordFields = new int[10];
   /**
    * Qualifying score per level (0: none), indexed by levelIndex, so levelIndex must stay below 16.
    */
   private static final short[] qualifyingScores = new short[]{250, 0, 300, 0, 700, 0, 300, 0, 600, 0, 350, 0, 300, 0, 0, 0};
   /**
    * Raw level file. Reading fills at most these 4096 bytes.
    */
   private static byte[] levelData = new byte[4096];

   /**
    * Multiplication binds tighter than the shift, so a level value is scaled by ten pixels and
    * then put into fixed point. For example, 3 becomes 30 << 10 = 30720.
    */
   private static int toWorld(int value) {
      return value * 10 << 10;
   }

   /**
    * For example, 2 becomes 2000000. Any value above 2147 overflows int.
    */
   private static int toMicro(int value) {
      return value * 1000000;
   }

   public static int getCameraY() {
      return cameraY;
   }

   /**
    * The subtraction binds tighter than the shift, so this is the view's left edge in whole
    * pixels.
    */
   private static int getViewLeft() {
      return cameraX - halfView >> 10;
   }

   /**
    * Gives the same left edge as getViewLeft, still in fixed point.
    */
   public static int getViewLeftRaw() {
      return cameraX - halfView;
   }

   private static int getViewRight() {
      return cameraX + halfView >> 10;
   }

   /**
    * Must run whenever screenW changes, since the view edges and the camera clamp depend on the
    * width. With screenW 240, halfView is 122880.
    */
   public static void updateViewSize() {
      viewSpan = GameScreen.screenW << 10;
      halfView = viewSpan >> 1;
   }

   /**
    * Returns false only if reading the level file fails, because bindLayers and buildLevel both
    * always return true.
    */
   public static boolean loadLevel(int level) {
      resetSprites();
      releaseLevel();
      levelIndex = level;
      distancePoints = 0;
      rewardPoints = 0;
      score = 0;
      impactPoints = 0;

      // Each level's title is message 92 plus its index.
      levelTitle = Messages.get(92 + levelIndex);

      try {
         // Level files sit in resource group 5 and are numbered from 1, so level 0 reads entry 1.
         DataInputStream stream = ResourceManager.getDataStream(5, levelIndex + 1);
         int length = 0;
         int read;
         // One read may hand over less than the stream holds, so reading goes on to its end.
         while ((read = stream.read(levelData, length, levelData.length - length)) > 0) {
            length += read;
         }
         stream.close();
         // An entry that is not packed is unloaded once its bytes have been copied into levelData.
         if (!ResourceManager.isPacked(5, levelIndex + 1)) {
            ResourceManager.unloadResource(5, levelIndex + 1);
         }
      } catch (Exception e) {
         // By this point the sprite frames and the ground have already been released and player is
         // null. The units array and the camera still hold the previous level's values.
         return false;
      }

      if (!bindLayers()) {
         return false;
      } else if (!buildLevel()) {
         return false;
      } else {
         resetCamera();
         return true;
      }
   }

   /**
    * Copies the layer tasks from GameScreen and loads both. drawTerrain later reads their image
    * fields.
    */
   private static boolean bindLayers() {
      nearLayer = GameScreen.imgNearLayer;
      farLayer = GameScreen.imgFarLayer;
      nearLayer.load();
      farLayer.load();
      return true;
   }

   private static boolean buildLevel() {
      int index;
      // Clears all 60 unit slots, which also caps a level at 60 units.
      for(index = 0; index < 60; ++index) {
         GameScreen.units[index] = null;
      }

      armed = false;
      hasArmableUnit = false;

      try {
         // Layout: 4 skipped bytes, the floor y as an int, the type count and one field count per
         // type, the record count, and then the records. Each record is a type byte followed by
         // fieldCounts[type] shorts.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(levelData));
         qualified = false;
         qualifyingScore = qualifyingScores[levelIndex];
         stream.skipBytes(4);
         // The floor y is stored in pixels and converted here to fixed point.
         int floorY = stream.readInt() << 10;
         int count = stream.readInt();
         // At most 25 types with at most 10 fields each, bounded by fieldCounts and recordFields.
         for(index = 0; index < count; ++index) {
            fieldCounts[index] = stream.readInt();
         }

         count = stream.readInt();
         // Record 0 gets no slot, because units fill slot index - 1. Record 0 is therefore
         // expected to be the type-10 record, and unitCount excludes it.
         GameScreen.unitCount = count - 1;
         goalUnit = null;

         for(index = 0; index < count; ++index) {
            // The byte is signed and indexes fieldCounts directly.
            byte type = stream.readByte();

            Unit unit;
            for(int field = 0; field < fieldCounts[type]; ++field) {
               recordFields[field] = stream.readShort();
            }

            // Type 10 sets launchLineX and the ground's physics. It must come before every unit record,
            // since their x adds launchLineX.
            if (type == 10) {
               GameScreen.launchLineX = recordFields[3];
               GameScreen.launchLineX = toWorld(GameScreen.launchLineX);
               ground.elasticity = recordFields[4];
               ground.friction = recordFields[5];
            } else {
               // Field 0 is x in units of ten pixels, and field 1 is a height in pixels above the
               // floor.
               int unitX = toWorld(recordFields[0]);
               int unitY = recordFields[1] << 10;
               unit = null;
               // In most cases field 3 goes through toMicro, field 4 is shifted into fixed point
               // and field 5 becomes elasticity. The other arguments are constants fixed for each
               // type.
               switch(type) {
               case 0:
                  unit = new Unit(65540, recordFields[4] << 10, 19456, 19456, 1000, GameScreen.stripType0, GameScreen.stripType0Spent, toMicro(recordFields[3]), 5120, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 1:
                  unit = new Unit(36, recordFields[4] << 10, 21504, 21504, 1000, GameScreen.stripType1, null, toMicro(recordFields[3]), 7168, null, 0);
                  unit.elasticity = recordFields[5];
                  hasArmableUnit = true;
                  break;
               case 2:
                  unit = new Unit(1026, recordFields[4] << 10, 17408, 17408, 1000, GameScreen.stripType2, null, toMicro(recordFields[3]), 0, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 3:
                  // Field 3 is used as a raw cooldown value rather than passing through toMicro.
                  unit = new Unit(258, 0, 11264, 17408, 0, GameScreen.stripBonusArea, null, 0, 0, null, 0);
                  unit.cooldown = recordFields[3];
                  unit.elasticity = recordFields[5];
                  break;
               case 4:
                  unit = new Unit(514, recordFields[4] << 10, 27648, 27648, 1000, GameScreen.stripType4, null, toMicro(recordFields[3]), 0, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 5:
                  unit = new Unit(131076, recordFields[4] << 10, 21504, 21504, 1000, GameScreen.stripType5, null, toMicro(recordFields[3]), 4096, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 6:
                  unit = new Unit(1048584, recordFields[4] << 10, 24576, 24576, 1000, GameScreen.stripType6, null, toMicro(recordFields[3]), 5120, Unit.SEQ_PAIR, 2);
                  unit.elasticity = recordFields[5];
                  break;
               case 7:
                  unit = new Unit(262146, 0, 16384, 19456, 0, GameScreen.stripTrampoline, null, 0, 0, null, 0);
                  // Field 3 is shifted into fixed point for the boost. This type sets no
                  // elasticity.
                  unit.bounceBoost = recordFields[3] << 10;
                  break;
               case 8:
                  unit = new Unit(524296, recordFields[4] << 10, 29696, 29696, 1000, GameScreen.stripType8, null, toMicro(recordFields[3]), 3072, Unit.SEQ_PAIR, 2);
                  unit.elasticity = recordFields[5];
                  break;
               case 9:
                  unit = new Unit(16388, recordFields[4] << 10, 25600, 26624, 1000, GameScreen.stripType9, null, toMicro(recordFields[3]), 2048, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 13:
                  unit = new Unit(130, 0, 25600, 25600, 0, GameScreen.stripBumper, null, 0, 0, null, 0);
                  // Field 3 is used as elasticity here, not field 5.
                  unit.elasticity = recordFields[3];
                  break;
               case 14:
                  unit = new Unit(2097154, 0, 43008, 58368, 0, GameScreen.stripRocket, null, 0, 0, null, 0);
                  // The rocket, armed target and target types all claim goalUnit, and the last one in the file
                  // wins.
                  goalUnit = unit;
                  break;
               case 15:
                  unit = new Unit(4098, 0, 71680, 22528, 0, GameScreen.stripArmedTarget, null, toMicro(recordFields[3]), 0, null, 0);
                  goalUnit = unit;
                  break;
               case 16:
                  unit = new Unit(66, 0, 69632, 26624, 0, GameScreen.stripTarget, null, 0, 0, null, 0);
                  goalUnit = unit;
                  break;
               case 17:
                  unit = new Unit(2050, 0, 23552, 52224, 0, GameScreen.stripPipe, null, 0, 0, null, 0);
                  // Only the x of the home position is offset by launchLineX.
                  unit.homePos = new Vec2(toWorld(recordFields[3]) + GameScreen.launchLineX, toWorld(recordFields[4]));
                  break;
               case 18:
                  unit = new Unit(32770, 0, 21504, 21504, 0, GameScreen.stripReward, null, 0, 0, null, 0);
                  unit.rewardTier = recordFields[3];
                  // Starting the frame at the reward tier gives each tier its own sprite frame.
                  unit.frameIndex = unit.rewardTier;
                  break;
               case 19:
                  unit = new Unit(8388610, recordFields[4] << 10, 16384, 16384, 1000, GameScreen.stripType19, null, toMicro(recordFields[3]), 0, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 20:
                  unit = new Unit(4194306, recordFields[4] << 10, 16384, 17408, 1000, GameScreen.stripType20, null, toMicro(recordFields[3]), 0, null, 0);
                  hasArmableUnit = true;
                  unit.elasticity = recordFields[5];
                  break;
               case 21:
                  unit = new Unit(8194, recordFields[4] << 10, 34816, 31744, 1000, GameScreen.stripType21, null, toMicro(recordFields[3]), 0, null, 0);
                  unit.elasticity = recordFields[5];
                  break;
               case 22:
                  unit = new Unit(18, recordFields[4] << 10, 20480, 22528, 1000, GameScreen.stripType22, null, toMicro(recordFields[3]), 0, null, 0);
                  unit.elasticity = recordFields[5];
               }

               // Types without a case (such as 11 or 12) leave unit null. The position set below
               // then throws, which ends parsing and keeps the units built so far.
               GameScreen.units[index - 1] = unit;
               // y grows downward: the unit's bottom sits recordFields[1] pixels above the floor.
               unit.pos.set(unitX + GameScreen.launchLineX, floorY - unitY - unit.height);
               // Units are registered in record order.
               ActorScheduler.add(unit);
               // Record 1, the first unit, becomes the player. Its position from the file is
               // replaced by the launch line plus the start offset, at y 0.
               if (index == 1) {
                  player = unit;
                  player.pos.set(GameScreen.launchLineX + (GameScreen.getStartOffset() << 10), 0);
               }
            }
         }

         stream.close();
      } catch (Exception e) {
         // a malformed level keeps the units built so far
      }

      // The ground is added back even when parsing stopped early, and it is set as the scheduler's
      // environment.
      ActorScheduler.add(ground);
      ActorScheduler.setEnvironment(ground);
      return true;
   }

   /**
    * Frees the frames of most unit strips before a new level is built. stripBonusArea,
    * stripTrampoline and stripReward are not unloaded here.
    */
   private static void resetSprites() {
      GameScreen.stripType6.unloadFrames();
      GameScreen.stripBumper.unloadFrames();
      GameScreen.stripArmedTarget.unloadFrames();
      GameScreen.stripType9.unloadFrames();
      GameScreen.stripType8.unloadFrames();
      GameScreen.stripType1.unloadFrames();
      GameScreen.stripType0.unloadFrames();
      GameScreen.stripType0Spent.unloadFrames();
      GameScreen.stripType5.unloadFrames();
      GameScreen.stripType2.unloadFrames();
      GameScreen.stripType4.unloadFrames();
      GameScreen.stripRocket.unloadFrames();
      GameScreen.stripTarget.unloadFrames();
      GameScreen.stripPipe.unloadFrames();
      GameScreen.stripType19.unloadFrames();
      GameScreen.stripType20.unloadFrames();
      GameScreen.stripType21Moving.unloadFrames();
      GameScreen.stripType21.unloadFrames();
      GameScreen.stripType22.unloadFrames();
   }

   /**
    * Ground is one shared instance. It is removed here and added back in buildLevel, keeping
    * elasticity and friction from the previous level unless a type-10 record sets them.
    */
   private static void releaseLevel() {
      ActorScheduler.markRemoved(ground);
      ActorScheduler.setEnvironment(null);
      player = null;
   }

   /**
    * Clears only the tracking state. cameraX and cameraY keep the previous level's values until
    * updateCamera runs.
    */
   private static void resetCamera() {
      trackTarget = null;
      easeFrame = 0;
      following = false;
      easeFromX = 0;
      easeFromY = 0;
   }

   /**
    * A non-null target starts a 10-frame ease from where the camera is. Null stops following and
    * leaves the camera where it is.
    */
   public static void setTarget(Vec2 target) {
      if (target != null) {
         following = true;
         easeFrame = 0;
         easeFromX = cameraX;
         easeFromY = cameraY;
      } else {
         following = false;
      }

      trackTarget = target;
   }

   /**
    * Always returns true.
    */
   public static boolean updateCamera() {
      if (following) {
         ++easeFrame;
         if (easeFrame == 10) {
            following = false;
         }

         // Weight rises from 102 at frame 1 by a tenth each frame, reaching 1024 at frame 10, when
         // following ends with the camera on the target.
         int weight = (easeFrame << 10) / 10;
         // Both are shared scratch vectors, so current and delta are refilled on every call.
         Vec2 current = GameScreen.vecPool2.set(easeFromX, easeFromY);
         Vec2 delta;
         (delta = GameScreen.vecPool.set(trackTarget)).subtract(current);
         delta.scale(weight);
         current.add(delta);
         cameraX = current.x;
         cameraY = current.y;
      } else if (trackTarget != null) {
         cameraX = trackTarget.x;
         cameraY = trackTarget.y;
         // Once the tracked player is left of launchLineX, tracking and auto scroll stop and scroll
         // speed returns to 1024.
         if (cameraX < GameScreen.launchLineX && trackTarget.sameAs(player.pos)) {
            setTarget(null);
            GameScreen.firstFrame = false;
            GameScreen.mode = 1024;
         }
      }

      // Half the screen width in fixed point, so the view's left edge never goes below 0. With
      // screenW 240 the minimum cameraX is 122880.
      if (cameraX < GameScreen.screenW << 9) {
         cameraX = GameScreen.screenW << 9;
      }

      return true;
   }

   /**
    * Draws into the play area, which is the screen height minus the 36-pixel bar that drawHud
    * paints.
    */
   public static void drawTerrain(Graphics graphics) {
      int width = GameScreen.screenW;
      int height = GameScreen.screenH;
      int halfHeight = (height -= 36) >> 1;
      int viewX = cameraX >> 10;
      int viewY = cameraY >> 10;
      Image nearImage = nearLayer.image;
      Image farImage = farLayer.image;
      int offsetY;
      // Only a camera lower than half the play height moves the layers down. Above that point,
      // offsetY stays 0.
      if ((offsetY = viewY - halfHeight) < 0) {
         offsetY = 0;
      }

      int nearWidth = nearImage.getWidth();
      // A non-negative viewX keeps this in (-nearWidth, 0], so tiling starts at or left of the
      // screen edge.
      int nearX = -(viewX % nearWidth);
      // The 10 pixels left below the near layer are filled by the band drawn under it.
      int nearY = height + offsetY - nearImage.getHeight() - 10;
      // the far layer follows the near one at an eighth of its vertical offset
      int farBase = height + 10 - 43 + ((nearY + 43 - height - 43) * 32 >> 8);
      int farWidth = farImage.getWidth();
      // The shift turns the horizontal scroll into half the camera's speed. For example, viewX 300
      // gives farX -150 before the modulo.
      int farX = -(viewX * 128 >> 8);
      int farY = farBase - farImage.getHeight();

      // The modulo puts farX in (-farWidth, 0], so the tiles cover the screen from its left edge.
      for(farX %= farWidth; farX < width && farY < height; farX += farWidth) {
         // Anchor 20 is the MIDP TOP | LEFT combination, so x and y give the image's top-left
         // corner.
         graphics.drawImage(farImage, farX, farY, 20);
      }

      // Fills any gap above the far layer.
      if (farY > 0) {
         graphics.setColor(11715490);
         graphics.fillRect(0, 0, width, farY);
      }

      int farBottom;
      // Fills the area between the far layer's bottom and the play area's bottom.
      if ((farBottom = farY + farImage.getHeight()) < height) {
         graphics.setColor(2303782);
         graphics.fillRect(0, farBottom, width, height - farBottom);
      }

      while(nearX < width && nearY < height) {
         graphics.drawImage(nearImage, nearX, nearY, 20);
         nearX += nearWidth;
      }

      int nearBottom;
      // A 10-pixel band under the near layer fills the space left by the -10 in nearY.
      if ((nearBottom = nearY + nearImage.getHeight()) < height) {
         graphics.setColor(5134945);
         graphics.fillRect(0, nearBottom, width, 10);
      }

      int markerX;
      // The marker sits at the player's start x in pixels and is drawn only while it lies inside
      // the view.
      if ((markerX = (GameScreen.launchLineX >> 10) + GameScreen.getStartOffset()) >= getViewLeft() && markerX < getViewRight()) {
         // Converts world pixels to screen x by subtracting the view's left edge.
         int lineX = markerX - getViewLeft();
         graphics.setColor(7500912);
         graphics.drawLine(lineX, nearBottom - 8, lineX, height);
      }

   }

   /**
    * Paints a 36-pixel bar at the bottom of the screen, with a line along its top edge.
    */
   public static void drawHud(Graphics graphics) {
      int width = GameScreen.screenW;
      int height = GameScreen.screenH;
      height -= 36;
      graphics.setColor(0);
      graphics.fillRect(0, height, width, 36);
      graphics.setColor(16776960);
      graphics.drawLine(0, height, width, height);
   }
}
