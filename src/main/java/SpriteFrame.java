import javax.microedition.lcdui.Image;

/* One sprite frame for an Actor  */
public class SpriteFrame
{

   private Image image;      // raster image for sprite 
   private int top;          // top pixel y offset 
   private int bottom;       // bottom pixel y offset
   private int width;        // sprite width
   private int height;       // sprite height
   private int originX;      // x origin
   private int originY;      // y origin
   private int offsetX;      // x offset
   private int offsetY;      // y offset

   /* Create a new SpriteFrame with the given image, origin, top and
    * bottom offsets, and x and y offsets */
   public SpriteFrame(Image img, int x, int y, int b, int t, int hity, int hitx)
   {
      // Argument b becomes top and t becomes bottom, and hity and hitx feed offsetY and offsetX.
      // Height is bottom minus top, so b=4 and t=20 give a height of 16. Width is taken from the
      // image.
      bottom = t;
      top = b;
      image = img;
      originX = x;
      originY = y;
      offsetX = hitx;
      offsetY = hity;
      width = img.getWidth();
      height = t - b;
   }

   /* Release image resources */
   public void releaseImage()
   {
      // After this call getImage returns null for this frame.
      image = null;
   }

   public int getTop()
   {
      return top;
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public int getOffsetX()
   {
      return offsetX;
   }

   public int getOffsetY()
   {
      return offsetY;
   }

   public int getBottom()
   {
      return bottom;
   }

   public Image getImage()
   {
      return image;
   }

   public int getId()
   {
      return originX;
   }

   public int getOriginY()
   {
      return originY;
   }

}
