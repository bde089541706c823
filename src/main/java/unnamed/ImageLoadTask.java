/*
 * Wraps one image index: load pulls it through ResourceManager's cache, unload releases it when
 * loaded is set or the image is not packed, and run starts the full resource loader.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoadTask implements Runnable {
   public Image image;
   public int index;
   public boolean loaded;

   public ImageLoadTask(int index) {
      this.index = index;
      this.loaded = false;
   }

   public final void load() {
      this.image = ResourceManager.getImage(this.index);
   }

   public final void unload() {
      if (this.loaded || !ResourceManager.isPacked(1, this.index)) {
         ResourceManager.unloadResource(1, this.index);
         this.image = null;
      }
   }

   public final void run() {
      ResourceManager.runLoader();
   }
}
