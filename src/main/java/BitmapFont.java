/*
 * Draws text from a sprite-sheet image laid out as a grid of fixed-size character cells. Each
 * character maps to a cell index, either by its code offset from space or through a lookup table
 * for '.' and codes above 127. The character is drawn by clipping to one on-screen cell and
 * shifting the whole sheet so that cell lands inside it. Spacing, the starting code and an
 * optional horizontal clip limit can be set between draws, and measureText gives the width the
 * alignment uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

  private Image fontImage;
  private int charWidth;
  private int charHeight;
  private int charSpacing;
  private int charsPerRow;
  private int[] charMap;

  public final static int ALIGN_LEFT = 0;
  public final static int ALIGN_RIGHT = 1;
  public final static int ALIGN_CENTER = 2;

  private int firstChar = 0;
  private int clipLimit = 0;

  public BitmapFont(Image fontImage, int charWidth, int charHeight, int charSpacing, int firstChar) {
    this.fontImage = fontImage;
    this.firstChar = firstChar;
    this.charWidth = charWidth;
    this.charHeight = charHeight;
    this.charSpacing = charSpacing;
    // Only whole cells count: a sheet 80 pixels wide with 8-pixel cells gives 10 per row.
    charsPerRow = fontImage.getWidth()/charWidth;
  }

  public BitmapFont(Image fontImage, int charWidth, int charHeight, int charSpacing) {
    this(fontImage, charWidth, charHeight, charSpacing, 0);
  }

  public void release() {
    fontImage = null;
  }

  public void setCharMap(int[] charMap) {
    this.charMap = charMap;
  }

  public void setSpacing(int charSpacing) {
    this.charSpacing = charSpacing;
  }

  public void setFirstChar(int firstChar) {
    this.firstChar = firstChar;
  }

  public int getCharHeight() {
    return charHeight;
  }

  public int getSpacing() {
    return charSpacing;
  }

  public int getCharWidth() {
    return charWidth;
  }

  public void setClipLimit(int clipLimit) {
    this.clipLimit = clipLimit;
  }

  public void drawTextAligned(int yPos, String text, int boxWidth, int xPos, Graphics g, int align) {
    // Offsets the start so the text sits centered in the box; drawText still applies align on top
    // of that offset.
    int textWidth = (boxWidth - measureText(text))/2;
    this.drawText(xPos + textWidth, yPos, text, g, align);
  }

  public void drawText(int xPos, int yPos, String text, Graphics g, int align) {
    if (align == BitmapFont.ALIGN_RIGHT) {
      xPos -= measureText(text);
    }
    else if (align == BitmapFont.ALIGN_CENTER) {
      xPos -= measureText(text)/2;
    }
    if (text.equals("")) {
      return;
    }
    int textLength = text.length();
    int h = g.getClipHeight();
    int w = g.getClipWidth();
    int x = g.getClipX();
    int y = g.getClipY();
    for (int i = 0; i < textLength; i++) {
      char c = text.toUpperCase().charAt(i); //convert to uppercase
      int frameNum = 0;
      // charMap holds pairs of character code and cell index; the last matching pair wins, and a
      // code with no match falls back to cell 0.
      if (c > 127 || c == 46) { //custom character; get index from charMap
        for (int j = 0; j < charMap.length; j+=2) {
          if (charMap[j] == (int)c) {
            frameNum = charMap[j+1];
          }
        }
      }
      else {
        // With firstChar 0, 'A' (65) gives cell 33, which on a 10-column sheet is row 3, column 3.
        frameNum = (int)c - 32 - firstChar;
      }
      int rowNum = frameNum/(fontImage.getWidth()/charWidth);
      int rowPos = frameNum - (rowNum*charsPerRow);
      g.setClip(xPos + (i*charWidth) + (charSpacing*i), yPos, charWidth, charHeight);
      if (clipLimit != 0) {
        // Narrows the cell clip to x below clipLimit, so text is cut off at that column.
        g.clipRect(0, 0, clipLimit, yPos + charHeight);
      }
      g.drawImage(fontImage, xPos + ((i*charWidth) + (-1*rowPos*charWidth)) + (i*charSpacing), yPos + (-1* rowNum * charHeight), Graphics.TOP|Graphics.LEFT);
    }
    // Restores the caller's clip, which was saved before the loop.
    g.setClip(x, y, w, h);
  }

  public int measureText(String text) {
    // Each character adds its width, and spacing goes only between characters: 5 characters of
    // width 8 with spacing 1 measure 44.
    return (text.length()*charWidth) + (charSpacing*(text.length()-1));
  }

}
