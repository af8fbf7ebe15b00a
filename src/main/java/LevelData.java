/*
 * Holds the settings read for one set of tiles: grid size, offsets, hazard and passable flags, and
 * a table mapping each tile code to its array of frames, with per-code tick and offset values
 * stored as strings under derived keys. Kind one carries only these shared settings, while kind
 * zero adds pickup, damage, ammo, effect, spacing, ladder and visited values. Frame, tick and
 * offset lookups all read the same table, so after release empties it those lookups no longer
 * work.
 */
import java.util.Hashtable;

public class LevelData {

    // frames per tile type, plus "<type>_TIC" and "<type>_OFF" entries
    protected Hashtable frameTable;
    protected int columns;
    protected int rows;
    protected boolean hazard;
    protected boolean passable;
    /**
     * Starts false and only the kind-zero constructor can change it.
     */
    protected boolean visited = false;
    protected int offsetX;
    protected int offsetY;

    private boolean pickup;
    private int damage;
    private boolean ammoPack;
    private int spacing;
    private int effectType;
    private int effectValue;
    private boolean ladder;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;

    public static final int FLAG_0 = 0;
    public static final int FLAG_1 = 1;

    /**
     * Each constructor sets this to 1 or 0, and isKindOne and isKindZero test it.
     */
    private int kind;

   /**
    * Creates level data of kind one.
    */
    public LevelData(Hashtable table, int columns, int rows, boolean hazard, boolean passable, int offsetX, int offsetY) {
      initFields(table, columns, rows, hazard, passable, offsetX, offsetY);
      // Kind-one data leaves pickup, damage, ammo, effect, spacing and ladder at their defaults of
      // false or 0.
      kind = 1;
    }

    /**
     * Creates level data of kind zero with the extra animation settings.
     */
    public LevelData(Hashtable table, int columns, int rows, boolean hazard, boolean passable, boolean pickup, int damage, boolean ammoPack, int effectValue, int effectType, int spacing, boolean ladder, boolean visited, int offsetX, int offsetY) {
      // Mind the argument order: effectValue comes before effectType, and spacing comes after
      // both.
      initFields(table, columns, rows, hazard, passable, offsetX, offsetY);
      kind = 0;

      this.pickup = pickup;
      this.frameTable = table;

      this.damage = damage;

      this.ammoPack = ammoPack;
      this.effectType = effectType;

      this.spacing = spacing;
      this.effectValue = effectValue;

      this.ladder = ladder;
      this.visited = visited;
    }

    private void initFields(Hashtable table, int columns, int rows, boolean hazard, boolean passable, int offsetX, int offsetY)
    {
        this.frameTable = table;
        this.columns = columns;
        this.rows = rows;
        this.hazard = hazard;
        this.passable = passable;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public boolean isKindOne() {
        return (kind == 1);
    }

    public boolean isKindZero() {
        return (kind == 0);
    }

    public Hashtable getFrameMap()
    {
        return frameTable;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public boolean isHazard() {
        return hazard;
    }

    public boolean isPassable() {
        return passable;
    }

    public int getTicks(Kind code) {
        int value = 0;
        try {
           // The key is the code's string form plus the suffix. A missing key gives null, parseInt
           // throws, and the catch leaves the result at 0 without any report.
           value = Integer.parseInt((String)frameTable.get(String.valueOf(code)+"_TIC"));
        }
        catch(Exception e) {
        }
        return value;
    }

    public int getFrameCount(Kind code)
    {
            // The code object itself is the key for the frame array, and a code with no entry
            // counts as 0 frames.
            SpriteFrame[] frames = (SpriteFrame[])frameTable.get(code);
            if(frames != null)
                    return frames.length;
            else
                    return 0;
    }

    public SpriteFrame getFrame(int index, Kind code)
    {
            SpriteFrame[] frames = (SpriteFrame[])frameTable.get(code);
            if(frames == null)
                    return null;
            // An unknown code returns null, but an index outside 0 to length minus 1 throws
            // ArrayIndexOutOfBoundsException.
            return frames[index];
    }

    public int getYOffset(Kind code) {
        int value = 0;
        try {
           value = Integer.parseInt((String)frameTable.get(String.valueOf(code)+"_OFF"));
        }
        catch(Exception e) {
            // Unlike getTicks, a missing or unparsable offset is printed here before 0 is
            // returned.
            e.printStackTrace();
        }
        return value;
    }

    public void release()
    {
            // After this, getFrameCount and getFrame throw NullPointerException, getTicks and
            // getYOffset return 0, and a second release throws.
            frameTable.clear();
            frameTable = null;
    }


    public boolean isLadder() {
        return ladder;
    }

    public int getSpacing() {
        return spacing;
    }

    public boolean isAmmoPack() {
        return ammoPack;
    }

    public int getEffectType() {
        return effectType;
    }

    public boolean isPickup() {
        return pickup;
    }

    public int getDamage() {
        return damage;
    }

    public int getEffectValue() {
        return effectValue;
    }
}
