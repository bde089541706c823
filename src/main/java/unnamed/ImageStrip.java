/*
 * Draws animation frames that come either as one image per frame or as a single horizontal strip
 * holding every frame. loadFrames fetches the images from ResourceManager and measures one frame;
 * it must run before draw or drawCentered, which index into frames, and unloadFrames releases the
 * images again. In the strip case a frame is picked by clipping to one frame's rectangle and
 * shifting the whole strip left, after which the caller's clip is restored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {
   public Image[] frames = null;
   private int frameCount;
   private int imageCount;
   private int baseIndex;
   public boolean locked;
   private boolean horizontal;
   public int frameWidth;
   public int frameHeight;

   public ImageStrip(int baseIndex, int frameCount, int imageCount) {
      this.baseIndex = baseIndex;
      this.frameCount = frameCount;
      this.imageCount = imageCount;
      this.locked = false;
      // When imageCount is less than frameCount, all frameCount frames lie side by side in a
      // single strip image.
      this.horizontal = imageCount < frameCount;
   }

   public final void loadFrames() {
      // A second call keeps the frames already loaded.
      if (this.frames != null) {
         return;
      }

      this.frames = new Image[this.imageCount];

      for(int i = 0; i < this.imageCount; ++i) {
         this.frames[i] = ResourceManager.getImage(this.baseIndex + i);
      }

      // The first image gives the frame size used for every frame.
      this.frameWidth = this.frames[0].getWidth();
      this.frameHeight = this.frames[0].getHeight();
      if (this.horizontal) {
         // With a strip, every frame is the image width divided by frameCount; e.g. 120 / 4
         // gives 30.
         this.frameWidth /= this.frameCount;
      }

   }

   public final void unloadFrames() {
      boolean unloaded = false;

      for(int i = 0; i < this.imageCount; ++i) {
         // A locked strip releases each image; otherwise only images outside a pack are released,
         // and packed ones stay cached.
         if (this.locked || !ResourceManager.isPacked(1, this.baseIndex + i)) {
            ResourceManager.unloadResource(1, this.baseIndex + i);
            unloaded = true;
         }
      }

      // frames is cleared only when something was released, so the next loadFrames fetches the
      // images again.
      if (unloaded) {
         this.frames = null;
      }

   }

   public final void draw(Graphics graphics, int frame, int x, int y) {
      if (this.horizontal) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         // E.g. frame 2, width 30, x 10: the strip is drawn at x -50, and the clip from 10 to 40
         // shows its pixels 60 to 90.
         graphics.clipRect(x, y, this.frameWidth, this.frameHeight);
         graphics.drawImage(this.frames[0], x - frame * this.frameWidth, y, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         graphics.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void drawCentered(Graphics graphics, int frame, int x, int y) {
      if (this.horizontal) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int left;
         // Here x is the horizontal centre and y the bottom; e.g. width 30 and x 100 give a
         // 30-wide clip starting at 85.
         graphics.clipRect(left = x - (this.frameWidth >> 1), y - this.frameHeight, this.frameWidth, this.frameHeight);
         graphics.drawImage(this.frames[0], left - frame * this.frameWidth, y, Graphics.BOTTOM | Graphics.LEFT);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         graphics.drawImage(this.frames[frame], x, y, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }
}
