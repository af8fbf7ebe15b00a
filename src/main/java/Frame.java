/*
 * Holds one animation image with its vertical span from offsetY to bottom, caching the image width
 * and the span size at construction. top, sourceX, sourceY and delay are stored too, but only top
 * can be read back.
 */
import javax.microedition.lcdui.Image;

public class Frame {
   private int offsetY;
   private int bottom;
   private Image image;
   private int top;
   private int sourceX;
   private int sourceY;
   private int delay;
   private int imageWidth;
   private int width;

   public Frame(Image img, int top, int sourceX, int offsetY, int bottom, int sourceY, int delay) {
      this.bottom = bottom;
      this.offsetY = offsetY;
      image = img;
      this.top = top;
      this.sourceX = sourceX;
      this.sourceY = sourceY;
      this.delay = delay;
      imageWidth = img.getWidth();
      // Height of the visible span, which Animator uses both for its visibility test and for the
      // clip height.
      width = bottom - offsetY;
   }

   public int getOffsetY() {
      return offsetY;
   }

   public int getImageWidth() {
      return imageWidth;
   }

   public int getWidth() {
      return width;
   }

   public int getBottom() {
      return bottom;
   }

   public Image getImage() {
      return image;
   }

   public int getTop() {
      return top;
   }
}
