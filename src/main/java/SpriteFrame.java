import javax.microedition.lcdui.Image;

/* One sprite frame for an Actor  */
public class SpriteFrame
{

   private Image image;      // raster image for sprite 
   private int top;          // top pixel y offset 
   private int bottom;       // bottom pixel y offset
   private int width;        // sprite width
   private int height;       // sprite height
   private int id;           // frame id
   private int originY;      // y origin
   private int offsetX;      // x offset
   private int offsetY;      // y offset

   /* Create a new SpriteFrame with the given image, id, origin, top and
    * bottom offsets, and y and x offsets */
   public SpriteFrame(Image img, int id, int originY, int top, int bottom, int offsetY, int offsetX)
   {
      // Height is bottom minus top, so top 4 and bottom 20 give a height of 16. Width is taken
      // from the image.
      this.bottom = bottom;
      this.top = top;
      image = img;
      this.id = id;
      this.originY = originY;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      width = img.getWidth();
      height = bottom - top;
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
      return id;
   }

   public int getOriginY()
   {
      return originY;
   }

}
