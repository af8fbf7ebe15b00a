import java.util.Hashtable;

public class LevelData {

    // frames per tile type, plus "<type>_TIC" and "<type>_OFF" entries
    protected Hashtable frameTable;
    protected int columns;
    protected int rows;
    protected boolean fullyVisible;
    protected boolean animated;
    protected boolean visited = false;
    protected int offsetX;
    protected int offsetY;

    private boolean reversed;
    private int phase;
    private boolean looping;
    private int spacing;
    private int delay;
    private int anchor;
    private boolean mirrored;

    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;

    public static final int FLAG_0 = 0;
    public static final int FLAG_1 = 1;

    private int kind;

   /**
    * Creates level data of kind one.
    */
    public LevelData(Hashtable table, int numberColumns, int numberOfRows, boolean everyAnimationOnSameHorizontalPixel, boolean eachNewHorizontalSequenceFinishedBeforeNextStarts, int addOffsetX, int addOffsetY) {
      initFields(table, numberColumns, numberOfRows, everyAnimationOnSameHorizontalPixel, eachNewHorizontalSequenceFinishedBeforeNextStarts, addOffsetX, addOffsetY);
      kind = 1;
    }

    /**
     * Creates level data of kind zero with the extra animation settings.
     */
    public LevelData(Hashtable table, int numberColumns, int numberOfRows, boolean everyAnimationOnSameHorizontalPixel, boolean eachNewHorizontalSequenceFinishedBeforeNextStarts, boolean eachNewVerticalSequenceRenderedFromBottom, int allColsRenderedBeforeNextRow, boolean allNonEmptyFramesAppearInEveryHorizontalSequence, int movingRightMirrors180Degree, int minimumStepBeforeNextTile, int sequenceSpacing, boolean forceSquareAlways, boolean aPlayerWhoCanIndeedJump, int addOffsetX, int addOffsetY) {
      initFields(table, numberColumns, numberOfRows, everyAnimationOnSameHorizontalPixel, eachNewHorizontalSequenceFinishedBeforeNextStarts, addOffsetX, addOffsetY);
      kind = 0;

      this.reversed = eachNewVerticalSequenceRenderedFromBottom;
      this.frameTable = table;

      this.phase = allColsRenderedBeforeNextRow;

      this.looping = allNonEmptyFramesAppearInEveryHorizontalSequence;
      this.delay = minimumStepBeforeNextTile;

      this.spacing = sequenceSpacing;
      this.anchor = movingRightMirrors180Degree;

      this.mirrored = forceSquareAlways;
      this.visited = aPlayerWhoCanIndeedJump;
    }

    private void initFields(Hashtable table, int numberColumns, int numberOfRows, boolean everyAnimationOnSameHorizontalPixel, boolean eachNewHorizontalSequenceFinishedBeforeNextStarts, int addOffsetX, int addOffsetY)
    {
        this.frameTable = table;
        this.columns = numberColumns;
        this.rows = numberOfRows;
        this.fullyVisible = everyAnimationOnSameHorizontalPixel;
        this.animated = eachNewHorizontalSequenceFinishedBeforeNextStarts;
        this.offsetX = addOffsetX;
        this.offsetY = addOffsetY;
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

    public int getSpan() {
        return columns;
    }

    public int getId() {
        return rows;
    }

    public boolean isTarget() {
        return fullyVisible;
    }

    public boolean isSolid() {
        return animated;
    }

    public int getTicks(Kind code) {
        int value = 0;
        try {
           value = Integer.parseInt((String)frameTable.get(String.valueOf(code)+"_TIC"));
        }
        catch(Exception e) {
        }
        return value;
    }

    public int getFrameCount(Kind code)
    {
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
            return frames[index];
    }

    public int getYOffset(Kind code) {
        int value = 0;
        try {
           value = Integer.parseInt((String)frameTable.get(String.valueOf(code)+"_OFF"));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public void release()
    {
            frameTable.clear();
            frameTable = null;
    }


    public boolean isLiftable() {
        return mirrored;
    }

    public int getSpacing() {
        return spacing;
    }

    public boolean isPushable() {
        return looping;
    }

    public int getEffectType() {
        return delay;
    }

    public boolean isPickup() {
        return reversed;
    }

    public int getDamage() {
        return phase;
    }

    public int getEffectValue() {
        return anchor;
    }
}
