import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class does the loading of level data for the map and tile stuff.
 * It also builds the level map from the map file.
 */
public class LevelLoader {
    private MainCanvas canvas;
    private int levelId;
    private final Class resourceOwner;
    private Actor rootCell;
    private Vector frames;
    private Vector cells;
    protected int[] mapInfo = null;
    protected boolean firstLoad = true;
    private Vector levels;

    public LevelLoader(MainCanvas canvas) {
        this.canvas = canvas;
        resourceOwner = new Object().getClass();
        frames = new Vector();
        cells = new Vector();
        levels = new Vector();
    }

    protected boolean toBoolean(int val) {
        if (val == 0) {
            return false;
        }
        return true;
    }

    public void release() {
        rootCell = null;
        frames.removeAllElements();
        frames = null;
    }

    private SpriteFrame findFrame(int index) {
        Enumeration frameEnum = frames.elements();
        SpriteFrame currentFrame = null;
        while (frameEnum.hasMoreElements()) {
            currentFrame = (SpriteFrame) frameEnum.nextElement();
            if (currentFrame.getId() == index)
                return currentFrame;
        }
        return null;
    }

    public void loadLevel(int my_mapNumber) throws Exception {
        try {
            clearLevels();

            // a negative map number skips reading a map_info file
            if (my_mapNumber >= 0) {
                loadMapInfo(my_mapNumber);
            }

            Enumeration enumer = cells.elements();
            Actor cell = null;

            // de-reference any cells
            while (enumer.hasMoreElements()) {
                cell = (Actor) enumer.nextElement();
                cell = null;
            }

            // now remove all cells
            cells.removeAllElements();

            Enumeration enumer5 = frames.elements();
            // Dereference all existing frames and empty frame vector
            while (enumer5.hasMoreElements()) {
                SpriteFrame frame = (SpriteFrame) enumer5.nextElement();
                frame = null;
            }
            frames.removeAllElements();

            System.gc();

            InputStream iStream;
            DataInputStream byteStream;

            // used for loading merged image data
            InputStream iStream2;
            DataInputStream byteStream2;

            int numLevels;
            // total sets of frames available (used for both animations and tile sets)
            int numberOfFrameBanks;

            iStream = resourceOwner.getResourceAsStream("/mergedimages.dat");
            byteStream = new DataInputStream(iStream);

            InputStream iStream3 = resourceOwner.getResourceAsStream("/game.dat");
            DataInputStream byteStream3 = new DataInputStream(iStream3);

            // read the number of levels
            numLevels = byteStream3.readInt();

            // read the number of sets of frames available
            numberOfFrameBanks = byteStream3.readInt();

            // one image per set of frames, null where the set is not needed
            Image[] images = new Image[numberOfFrameBanks];

            // id of the level the current set of frames belongs to
            int frameSetSize = 0;

            int imageIndex = 0;

            int imgSize = 0;

            try {
                iStream2 = (new Object()).getClass().getResourceAsStream("/mergedimages.dat");
                byteStream2 = new DataInputStream(iStream2);

                // now read in the images of the frame sets
                while (imageIndex < numberOfFrameBanks) {
                    frameSetSize = byteStream3.readInt();

                    if (isInMapInfo(frameSetSize) && getLevel(frameSetSize) == null) {
                        // read the size of the current set of frames
                        imgSize = byteStream3.readInt();
                        byte[] imgBytes = new byte[imgSize];
                        byteStream2.readFully(imgBytes);
                        images[imageIndex] = Image.createImage(imgBytes, 0, imgBytes.length);
                    } else {
                        // read the size of the current set of frames
                        imgSize = byteStream3.readInt();
                        // skip the image
                        byteStream2.skipBytes(imgSize);
                        images[imageIndex] = null;
                    }

                    imageIndex++;
                }
                byteStream2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageIndex = 0;
            while (imageIndex < numberOfFrameBanks) {
                if (images[imageIndex] != null) {
                    // read in how many frames exist in this set
                    int numberOfFramesInSet = byteStream3.readInt();
                    int frameIndex = 0;
                    SpriteFrame frame;
                    // read info for each frame in set
                    while (frameIndex < numberOfFramesInSet) {
                        int frameTopLeftX = byteStream3.readInt();
                        int frameTopLeftY = byteStream3.readInt();
                        int frameWidth = byteStream3.readInt();
                        int frameHeight = byteStream3.readInt();
                        int anchorPoint = byteStream3.readInt();

                        int frameId = byteStream3.readInt();

                        // check if the frame is already in the frames vector
                        boolean isInVector = false;
                        Enumeration frameEnum = frames.elements();
                        SpriteFrame currentFrame = null;
                        while (frameEnum.hasMoreElements()) {
                            currentFrame = (SpriteFrame) frameEnum.nextElement();
                            if (currentFrame.getId() == frameId) {
                                isInVector = true;
                                break;
                            }
                        }
                        frame = new SpriteFrame(images[imageIndex], frameId, frameTopLeftX, frameTopLeftY, frameWidth, frameHeight, anchorPoint);
                        frames.addElement(frame);
                        ++frameIndex;
                    }
                } else {
                    // need to skip the frame data so we can keep reading more frames
                    int numberOfFramesInSet = byteStream3.readInt();
                    int frameIndex = 0;

                    while (frameIndex < numberOfFramesInSet) {
                        int numBytesToSkip = 6 * 4; // 6 ints

                        byteStream3.skipBytes(numBytesToSkip);
                        ++frameIndex;
                    }
                }

                ++imageIndex;
            }
            byteStream.close();

            int index = 0;

            boolean multi;
            while (index < numLevels) {
                Hashtable tileTypesForCurrentLevel = new Hashtable();
                multi = false;
                // kind of level data: 1 uses multi tile types, 2 single tile types
                int numRows = byteStream3.readInt();
                LevelData loadedLevel = null;
                if (numRows == 1) {
                    multi = true;
                }

                // determine if this level data is wanted for the map
                if (isInMapInfo(index) && (getLevel(index) == null)) {
                    // read in the number of tile types in this set
                    int numFrames = byteStream3.readInt();
                    int frameCount = 0;

                    int numFramesInAnimation = 0;
                    Kind tileType = null;
                    while (frameCount < numFrames) {
                        int frameSetId = byteStream3.readInt();

                        if (numRows == 1) {
                            tileType = Kind.findWideByOrdinal(frameSetId);
                        } else if (numRows == 2) {
                            tileType = Kind.findNarrowByOrdinal(frameSetId);
                        }

                        // read in the number of frames for this set
                        numFramesInAnimation = byteStream3.readInt();
                        SpriteFrame[] tileSetFrames = new SpriteFrame[numFramesInAnimation];
                        // read in the number of ticks for this set
                        int ticksPerFrame = byteStream3.readInt();
                        // read in the offset for this set
                        int addedOffset = byteStream3.readInt();
                        int framesSetIndex = 0;
                        while (framesSetIndex < numFramesInAnimation) {
                            int frameNumber = byteStream3.readInt();
                            tileSetFrames[framesSetIndex] = findFrame(frameNumber);
                            ++framesSetIndex;
                        }

                        tileTypesForCurrentLevel.put(tileType, tileSetFrames);
                        tileTypesForCurrentLevel.put(String.valueOf(tileType) + "_TIC", String.valueOf(ticksPerFrame));
                        tileTypesForCurrentLevel.put(String.valueOf(tileType) + "_OFF", String.valueOf(addedOffset));

                        ++frameCount;
                    }

                    int numColumns = byteStream3.readInt();
                    int moreCols = byteStream3.readInt();
                    int offsetX = byteStream3.readInt();
                    int offsetY = byteStream3.readInt();
                    boolean fullyVisible = toBoolean(byteStream3.readInt());
                    boolean animated = toBoolean(byteStream3.readInt());

                    if (multi) {
                        loadedLevel = new LevelData(tileTypesForCurrentLevel, numColumns, moreCols, fullyVisible, animated, offsetX, offsetY);
                    } else if (numRows == 2) {
                        boolean reversed = toBoolean(byteStream3.readInt());
                        int phase = byteStream3.readInt();
                        int delay = byteStream3.readInt();
                        boolean looping = toBoolean(byteStream3.readInt());
                        int anchor = byteStream3.readInt();
                        int spacing = byteStream3.readInt();
                        boolean mirrored = toBoolean(byteStream3.readInt());
                        boolean visitedFlag = toBoolean(byteStream3.readInt());

                        loadedLevel = new LevelData(tileTypesForCurrentLevel, numColumns, moreCols, fullyVisible, animated, reversed, phase, looping, anchor, delay, spacing, mirrored, visitedFlag, offsetX, offsetY);
                    }

                    if (firstLoad) {
                        addLevel(loadedLevel);
                    } else {
                        setLevel(loadedLevel, index);
                    }
                } else {
                    // need to skip the level data so we can keep reading more levels
                    int numFramesFE = byteStream3.readInt();
                    int frameCountFE = 0;

                    while (frameCountFE < numFramesFE) {
                        byteStream3.skipBytes(4);
                        int numFramesInAnimationFE = byteStream3.readInt();
                        byteStream3.skipBytes(4);
                        byteStream3.skipBytes(4);

                        int framesSetIndexFE = 0;

                        while (framesSetIndexFE < numFramesInAnimationFE) {
                            byteStream3.skipBytes(4);
                            ++framesSetIndexFE;
                        }
                        ++frameCountFE;
                    }
                    // now skip the remaining 6 ints, and 8 more for single tile data
                    byteStream3.skipBytes(6 * 4);
                    if (numRows == 2) {
                        byteStream3.skipBytes(8 * 4);
                    }
                    if (firstLoad) {
                        addLevel(null);
                    }
                }

                ++index;
            }
            frames.removeAllElements();

            System.gc();

            byteStream3.close();

            firstLoad = false;

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    // load map_info_<n>.dat, the list of level data ids used by a map
    protected void loadMapInfo(int my_mapNum) {
        int num = 0;
        DataInputStream byteStream5;
        InputStream iStream5;

        try {
            iStream5 = (new Object()).getClass().getResourceAsStream("/map_info_" + my_mapNum + ".dat");
            byteStream5 = new DataInputStream(iStream5);

            num = byteStream5.readByte();
            mapInfo = new int[num];
            for (int i = 0; i < num; i++) {
                mapInfo[i] = byteStream5.readByte();
            }
            byteStream5.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isInMapInfo(int num) {
        boolean found = false;
        for (int i = 0; i < mapInfo.length; i++) {
            if (num == mapInfo[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Builds a map from the map file.
     *
     * @param map A <code>Level</code> object that will be the base of the level.
     * @return The <code>Level</code> object built from the information file.
     */
    public BoardView buildMap(BoardView map, int my_mapNumber, int x, int y) throws Exception {
        try {
            cells.removeAllElements();
            frames.removeAllElements();

            LevelData ld = null;
            ld = getLevel(15);
            if (ld != null) {
                rootCell = new Actor(0, ld, null);
            }

            InputStream iStream = resourceOwner.getResourceAsStream("/map_" + my_mapNumber + ".dat");

            DataInputStream byteStream = new DataInputStream(iStream);
            int ourSize = byteStream.readInt();
            byte width = byteStream.readByte();
            byte height = byteStream.readByte();
            // remember which map is being loaded
            levelId = my_mapNumber;
            System.gc();
            map = new BoardView(width, height, canvas, x, y);

            // store the size of each cell
            map.setPulseInterval(ourSize);

            int numElementsInLateral = byteStream.readInt();
            int numElementsInVertical = byteStream.readInt();
            int numElementsInDiagonal1 = byteStream.readInt();
            int numElementsInDiagonal2 = byteStream.readInt();

            for(int i = 0; i < numElementsInLateral; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();
                    byte targetX = byteStream.readByte();
                    Actor ourCell = findOrCreateCell(targetX, getLevel(targetX), null);
                    map.setForegroundCell(screenX, screenY, ourCell);
            }

            for(int i = 0; i < numElementsInVertical; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();
                    byte targetX = byteStream.readByte();
                    Actor ourCell = findOrCreateCell(targetX, getLevel(targetX), null);
                    map.setBackgroundCell(screenX, screenY, ourCell);
            }

            // cells that share the level data of another cell, owned by that cell
            for(int i = 0; i < numElementsInDiagonal1; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();

                    Actor parent = map.getForegroundCell(byteStream.readByte(), byteStream.readByte());
                    Actor child = findOrCreateCell(-1, parent.getLevel(), parent);

                    map.setForegroundCell(screenX, screenY, child);
            }

            for(int i = 0; i < numElementsInDiagonal2; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();

                    Actor parent = map.getBackgroundCell(byteStream.readByte(), byteStream.readByte());
                    Actor child = findOrCreateCell(-1, parent.getLevel(), parent);

                    map.setBackgroundCell(screenX, screenY, child);
            }

            // the cell cache is only needed while the cells are placed
            cells.removeAllElements();
            System.gc();

            // create the object that owns all the movable objects
            Actor movableObject = new Actor(0, getLevel(4), null);

            map.placePlayer(byteStream.readByte(), byteStream.readByte(), byteStream.readByte());
            byte numDirections = byteStream.readByte();
            map.getPlayerCell().setOwner(movableObject, 0);

            for(int i = 0; i < numDirections; i++)
            {
                    byte cellX = byteStream.readByte();
                    byte cellY = byteStream.readByte();
                    byte directionA = byteStream.readByte();
                    byte directionB = byteStream.readByte();
                    map.getForegroundCell(cellX, cellY).setAnchor(directionA, directionB);
            }

            byte numLayers = byteStream.readByte();
            for(int i = 0; i < numLayers; i++)
            {
                    byte cellX = byteStream.readByte();
                    byte cellY = byteStream.readByte();
                    byte layer = byteStream.readByte();
                    map.getForegroundCell(cellX, cellY).setLayer(layer);
            }

            byte numSpeeds = byteStream.readByte();
            for(int i = 0; i < numSpeeds; i++)
            {
                    byte cellX = byteStream.readByte();
                    byte cellY = byteStream.readByte();
                    byte speed = byteStream.readByte();
                    map.getForegroundCell(cellX, cellY).setSpeed(speed);
            }

            // ***** MOVABLE OBJECTS ***** //

            byte numMovableObjects = byteStream.readByte();

            for(int i = 0; i < numMovableObjects; i++)
            {
                    byte viewX = byteStream.readByte();
                    byte viewY = byteStream.readByte();
                    byte tmpIndex = byteStream.readByte();

                    // setup the movable object
                    Actor cell = map.getForegroundCell(viewX, viewY);

                    if(tmpIndex != -1)
                    {
                            // attach the tile to the object
                            switch(tmpIndex)
                            {
                                    case 4: cell.setOwner(movableObject, 0); break;
                                    case 5: cell.setOwner(movableObject, 1); break;
                                    case 6: cell.setOwner(movableObject, 2); break;
                                    default:	cell.setOwner(movableObject, 0); break;
                            }
                    }
                    cell.setNextState(Kind.findWideByOrdinal(byteStream.readByte()));
                    // two bytes that are not used
                    byteStream.readByte();
                    byteStream.readByte();
                    int currentX = byteStream.readInt();
                    int currentY = byteStream.readInt();
                    byte numColours = byteStream.readByte();
                    byte[] coloursData = null;

                    // colours
                    if(numColours != -1)
                    {
                            coloursData = new byte[numColours];

                            for(int j = 0; j < numColours; j++)
                                    coloursData[j] = byteStream.readByte();
                    }

                    toBoolean(byteStream.readByte());
                    map.spawnPiece(byteStream.readByte(), currentX, viewX, viewY, currentY, coloursData);
            }

            map.setExcludedActor(rootCell);
            byteStream.close();
       }
       catch(Exception e)
       {
            e.printStackTrace();
       }
       return map;
    }


    // used to find more then one cell and decide if we should create a new cell or use an old one we find
    private Actor findOrCreateCell(int cellValue, LevelData ld, Actor owner)
    {
            // test out rootcell 1st, if it is valid.
            if(rootCell != null && ld.equals(rootCell.getLevel()))
                    return rootCell;

            Actor newCell = findCell(cellValue, ld, owner);
            // we return null if we couldnt find a cell, so we decide if a cell is truly not existant.
            if(newCell == null)
            {
                    // create a new cell and store it so it can be found next time
                    if(ld.isKindZero())
                            newCell = new Actor(0, ld, owner);
                    else if(ld.isKindOne())
                            newCell = new Actor(1, ld, owner);
                    cells.addElement(newCell);
            }
            return newCell;
    }

    /**
     * Searches the created cells for one with the same level data and owner.
     *
     * @param cellValue The cell value read from the map file.
     * @param ld The level data of the wanted cell.
     * @param owner The owner of the wanted cell, or null.
     * @return The matching <code>Actor</code>, or null if none may be shared.
     */
    private Actor findCell(int cellValue, LevelData ld, Actor owner)
    {
            Enumeration enumer = cells.elements();
            Actor cell = null;

            while(enumer.hasMoreElements()) {
                    cell = (Actor)enumer.nextElement();
                    if(cell.getLevel().equals(ld) && ((cell.getParent() != null && cell.getParent().equals(owner)) || (cell.getParent() == null && owner == null)))
                    {
                            // these cell values always get a cell of their own
                            if(cellValue != 0
                              && cellValue != 1
                              && cellValue != 3
                              && cellValue != 4
                              && cellValue != 5
                              && cellValue != 6
                              && cellValue != 7
                              && cellValue != 8
                              && cellValue != 9
                              && cellValue != 10
                              && cellValue != 38
                              && cellValue != 40)
                                    return cell;
                    }
            }
            return null;
    }

    /**
     * Retrieve a LevelData from the level cache.
     *
     * @param levelNumber The ID of the <code>LevelData</code> to be retrieved.
     * @return The <code>LevelData</code> of the level we are requesting.
     */
    public LevelData getLevel(int levelNumber) {
        if(levelNumber >= levels.size())
            return null;
        return (LevelData)levels.elementAt(levelNumber);
    }

    /**
     * Store a LevelData into the level cache.
     *
     * @param level The <code>LevelData</code> we are wanting to store into the cache.
     */
    public void addLevel(LevelData level) {
        levels.addElement(level);
    }

    public void setLevel(LevelData level, int index) {
        levels.setElementAt(level, index);
    }

    public void clearLevels()
    {
            Enumeration enumer = levels.elements();
            LevelData ld = null;
            int index = 0;
            while(enumer.hasMoreElements()) {
                ld = (LevelData)enumer.nextElement();
                if(ld != null)
                {
                    ld.release();
                    levels.setElementAt(null, index);
                }
                index++;
            }
    }
}
