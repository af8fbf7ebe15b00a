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

    public void loadLevel(int mapNumber) throws Exception {
        try {
            clearLevels();

            // a negative map number skips reading a map_info file
            if (mapNumber >= 0) {
                loadMapInfo(mapNumber);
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

            Enumeration oldFrames = frames.elements();
            // Dereference all existing frames and empty frame vector
            while (oldFrames.hasMoreElements()) {
                SpriteFrame frame = (SpriteFrame) oldFrames.nextElement();
                frame = null;
            }
            frames.removeAllElements();

            System.gc();

            // used for loading merged image data
            InputStream imageStream;
            DataInputStream imageData;

            int numLevels;
            // total sets of frames available (used for both animations and tile sets)
            int numberOfFrameBanks;

            InputStream gameStream = resourceOwner.getResourceAsStream("/game.dat");
            DataInputStream gameData = new DataInputStream(gameStream);

            // read the number of levels
            numLevels = gameData.readInt();

            // read the number of sets of frames available
            numberOfFrameBanks = gameData.readInt();

            // one image per set of frames, null where the set is not needed
            Image[] images = new Image[numberOfFrameBanks];

            // id of the level the current set of frames belongs to
            int frameSetLevel = 0;

            int imageIndex = 0;

            int imgSize = 0;

            try {
                imageStream = (new Object()).getClass().getResourceAsStream("/mergedimages.dat");
                imageData = new DataInputStream(imageStream);

                // now read in the images of the frame sets
                while (imageIndex < numberOfFrameBanks) {
                    frameSetLevel = gameData.readInt();

                    if (isInMapInfo(frameSetLevel) && getLevel(frameSetLevel) == null) {
                        // read the size of the current set of frames
                        imgSize = gameData.readInt();
                        byte[] imgBytes = new byte[imgSize];
                        imageData.readFully(imgBytes);
                        images[imageIndex] = Image.createImage(imgBytes, 0, imgBytes.length);
                    } else {
                        // read the size of the current set of frames
                        imgSize = gameData.readInt();
                        // skip the image
                        imageData.skipBytes(imgSize);
                        images[imageIndex] = null;
                    }

                    imageIndex++;
                }
                imageData.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageIndex = 0;
            while (imageIndex < numberOfFrameBanks) {
                if (images[imageIndex] != null) {
                    // read in how many frames exist in this set
                    int numberOfFramesInSet = gameData.readInt();
                    int frameIndex = 0;
                    SpriteFrame frame;
                    // read info for each frame in set
                    while (frameIndex < numberOfFramesInSet) {
                        int frameOriginY = gameData.readInt();
                        int frameTop = gameData.readInt();
                        int frameBottom = gameData.readInt();
                        int frameOffsetY = gameData.readInt();
                        int frameOffsetX = gameData.readInt();

                        int frameId = gameData.readInt();
                        frame = new SpriteFrame(images[imageIndex], frameId, frameOriginY, frameTop, frameBottom, frameOffsetY, frameOffsetX);
                        frames.addElement(frame);
                        ++frameIndex;
                    }
                } else {
                    // need to skip the frame data so we can keep reading more frames
                    int numberOfFramesInSet = gameData.readInt();
                    int frameIndex = 0;

                    while (frameIndex < numberOfFramesInSet) {
                        int numBytesToSkip = 6 * 4; // 6 ints

                        gameData.skipBytes(numBytesToSkip);
                        ++frameIndex;
                    }
                }

                ++imageIndex;
            }

            int index = 0;

            boolean multi;
            while (index < numLevels) {
                Hashtable tileTypesForCurrentLevel = new Hashtable();
                multi = false;
                // kind of level data: 1 uses multi tile types, 2 single tile types
                int layerType = gameData.readInt();
                LevelData loadedLevel = null;
                if (layerType == 1) {
                    multi = true;
                }

                // determine if this level data is wanted for the map
                if (isInMapInfo(index) && (getLevel(index) == null)) {
                    // read in the number of tile types in this set
                    int numFrames = gameData.readInt();
                    int frameCount = 0;

                    int numFramesInAnimation = 0;
                    Kind tileType = null;
                    while (frameCount < numFrames) {
                        int frameSetId = gameData.readInt();

                        if (layerType == 1) {
                            tileType = Kind.findWideByOrdinal(frameSetId);
                        } else if (layerType == 2) {
                            tileType = Kind.findNarrowByOrdinal(frameSetId);
                        }

                        // read in the number of frames for this set
                        numFramesInAnimation = gameData.readInt();
                        SpriteFrame[] tileSetFrames = new SpriteFrame[numFramesInAnimation];
                        // read in the number of ticks for this set
                        int ticksPerFrame = gameData.readInt();
                        // read in the offset for this set
                        int addedOffset = gameData.readInt();
                        int framesSetIndex = 0;
                        while (framesSetIndex < numFramesInAnimation) {
                            int frameNumber = gameData.readInt();
                            tileSetFrames[framesSetIndex] = findFrame(frameNumber);
                            ++framesSetIndex;
                        }

                        tileTypesForCurrentLevel.put(tileType, tileSetFrames);
                        tileTypesForCurrentLevel.put(String.valueOf(tileType) + "_TIC", String.valueOf(ticksPerFrame));
                        tileTypesForCurrentLevel.put(String.valueOf(tileType) + "_OFF", String.valueOf(addedOffset));

                        ++frameCount;
                    }

                    int numColumns = gameData.readInt();
                    int numRows = gameData.readInt();
                    int offsetX = gameData.readInt();
                    int offsetY = gameData.readInt();
                    boolean hazard = toBoolean(gameData.readInt());
                    boolean passable = toBoolean(gameData.readInt());

                    if (multi) {
                        loadedLevel = new LevelData(tileTypesForCurrentLevel, numColumns, numRows, hazard, passable, offsetX, offsetY);
                    } else if (layerType == 2) {
                        boolean pickup = toBoolean(gameData.readInt());
                        int damage = gameData.readInt();
                        int effectType = gameData.readInt();
                        boolean ammoPack = toBoolean(gameData.readInt());
                        int effectValue = gameData.readInt();
                        int spacing = gameData.readInt();
                        boolean ladder = toBoolean(gameData.readInt());
                        boolean visited = toBoolean(gameData.readInt());

                        loadedLevel = new LevelData(tileTypesForCurrentLevel, numColumns, numRows, hazard, passable, pickup, damage, ammoPack, effectValue, effectType, spacing, ladder, visited, offsetX, offsetY);
                    }

                    if (firstLoad) {
                        addLevel(loadedLevel);
                    } else {
                        setLevel(loadedLevel, index);
                    }
                } else {
                    // need to skip the level data so we can keep reading more levels
                    int numFramesFE = gameData.readInt();
                    int frameCountFE = 0;

                    while (frameCountFE < numFramesFE) {
                        gameData.skipBytes(4);
                        int numFramesInAnimationFE = gameData.readInt();
                        gameData.skipBytes(4);
                        gameData.skipBytes(4);

                        int framesSetIndexFE = 0;

                        while (framesSetIndexFE < numFramesInAnimationFE) {
                            gameData.skipBytes(4);
                            ++framesSetIndexFE;
                        }
                        ++frameCountFE;
                    }
                    // now skip the remaining 6 ints, and 8 more for single tile data
                    gameData.skipBytes(6 * 4);
                    if (layerType == 2) {
                        gameData.skipBytes(8 * 4);
                    }
                    if (firstLoad) {
                        addLevel(null);
                    }
                }

                ++index;
            }
            frames.removeAllElements();

            System.gc();

            gameData.close();

            firstLoad = false;

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    // load map_info_<n>.dat, the list of level data ids used by a map
    protected void loadMapInfo(int mapNumber) {
        int num = 0;
        DataInputStream byteStream;
        InputStream iStream;

        try {
            iStream = (new Object()).getClass().getResourceAsStream("/map_info_" + mapNumber + ".dat");
            byteStream = new DataInputStream(iStream);

            num = byteStream.readByte();
            mapInfo = new int[num];
            for (int i = 0; i < num; i++) {
                mapInfo[i] = byteStream.readByte();
            }
            byteStream.close();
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
    public BoardView buildMap(BoardView map, int mapNumber, int x, int y) throws Exception {
        try {
            cells.removeAllElements();
            frames.removeAllElements();

            LevelData ld = null;
            ld = getLevel(15);
            if (ld != null) {
                rootCell = new Actor(0, ld, null);
            }

            InputStream iStream = resourceOwner.getResourceAsStream("/map_" + mapNumber + ".dat");

            DataInputStream byteStream = new DataInputStream(iStream);
            int pulseInterval = byteStream.readInt();
            byte width = byteStream.readByte();
            byte height = byteStream.readByte();
            // remember which map is being loaded
            levelId = mapNumber;
            System.gc();
            map = new BoardView(width, height, canvas, x, y);

            // store the pulse interval of the laser markers
            map.setPulseInterval(pulseInterval);

            int numForegroundCells = byteStream.readInt();
            int numBackgroundCells = byteStream.readInt();
            int numForegroundChildren = byteStream.readInt();
            int numBackgroundChildren = byteStream.readInt();

            for(int i = 0; i < numForegroundCells; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();
                    byte levelIndex = byteStream.readByte();
                    Actor ourCell = findOrCreateCell(levelIndex, getLevel(levelIndex), null);
                    map.setForegroundCell(screenX, screenY, ourCell);
            }

            for(int i = 0; i < numBackgroundCells; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();
                    byte levelIndex = byteStream.readByte();
                    Actor ourCell = findOrCreateCell(levelIndex, getLevel(levelIndex), null);
                    map.setBackgroundCell(screenX, screenY, ourCell);
            }

            // cells that share the level data of another cell, owned by that cell
            for(int i = 0; i < numForegroundChildren; i++)
            {
                    byte screenX = byteStream.readByte();
                    byte screenY = byteStream.readByte();

                    Actor parent = map.getForegroundCell(byteStream.readByte(), byteStream.readByte());
                    Actor child = findOrCreateCell(-1, parent.getLevel(), parent);

                    map.setForegroundCell(screenX, screenY, child);
            }

            for(int i = 0; i < numBackgroundChildren; i++)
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
            byte numAnchors = byteStream.readByte();
            map.getPlayerCell().setOwner(movableObject, 0);

            for(int i = 0; i < numAnchors; i++)
            {
                    byte cellX = byteStream.readByte();
                    byte cellY = byteStream.readByte();
                    byte anchorX = byteStream.readByte();
                    byte anchorY = byteStream.readByte();
                    map.getForegroundCell(cellX, cellY).setAnchor(anchorX, anchorY);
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
                    byte ownerCode = byteStream.readByte();

                    // setup the movable object
                    Actor cell = map.getForegroundCell(viewX, viewY);

                    if(ownerCode != -1)
                    {
                            // attach the tile to the object
                            switch(ownerCode)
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
                    int durability = byteStream.readInt();
                    int jumpRange = byteStream.readInt();
                    byte scriptLength = byteStream.readByte();
                    byte[] script = null;

                    // script
                    if(scriptLength != -1)
                    {
                            script = new byte[scriptLength];

                            for(int j = 0; j < scriptLength; j++)
                                    script[j] = byteStream.readByte();
                    }

                    toBoolean(byteStream.readByte());
                    map.spawnPiece(byteStream.readByte(), durability, viewX, viewY, jumpRange, script);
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
