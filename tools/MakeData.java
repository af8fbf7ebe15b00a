/*
 * Writes the files the game reads into src/main/resources: the text index and text sets, the HUD
 * and background images, and the level data (frame banks, layers, map info and maps). All art is a
 * placeholder: flat single-colour blocks, one colour per layer.
 *
 * Run from the project folder: java tools/MakeData.java
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds each file in memory and then saves it under OUT. The level writers append to static
 * buffers and counters, so each of the two writers must run only once per run.
 */
public class MakeData {

    /**
     * A relative path, resolved against the working folder; save fails when the folder does not
     * exist.
     */
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws IOException {
        writeTexts();
        writeLevels();
    }

    // ----- texts and HUD images (MainCanvas.loadIndex, loadTexts, loadImage) -----

    static final String[][] PERM = {
        {"P1", "Continue"}, {"P2", "Quit"}, {"PAU", "PAUSED"}, {"HSC", "HI-SCORE"},
        {"STANDBY", "Get ready"}, {"STARTUP", "Get ready!"}, {"LDD", "Loading"}, {"LEVEL", "stage"},
        {"GO", "GAME OVER"}, {"FS", "Final score"}, {"NHS", "New high score!"},
        {"HARR", "2/8 scroll  5 back"},
    };
    /**
     * MM3 ends in a space because it is joined to ON or OFF, giving Sound on.
     */
    static final String[][] MENU = {
        {"MM1", "Continue"}, {"MM2", "New game"}, {"MM3", "Sound "}, {"MM4", "Help"}, {"MM5", "Exit"},
        {"ON", "on"}, {"OFF", "off"}, {"QUIET", "Quiet"}, {"LOUD", "Loud"},
        {"D1", "Start again and"}, {"D2", "lose your stages?"}, {"YES", "Yes"}, {"NO", "No"},
    };
    /**
     * The lines get the keys H0 to H11 in the order given.
     */
    static final String[][] HELP = lines(
        "Get to the exit", "of every stage.", "4/6 walk, 2 jump", "1/3 jump sideways",
        "8 aims up and", "climbs down.", "5 # * shoot.", "Too many shots", "heat the gun.",
        "Ammo packs power", "up your shots.", "Soft key: pause");
    /**
     * The empty strings are kept as lines of their own, so later keys still count them: Thanks for
     * is H5.
     */
    static final String[][] END = lines(
        "Well done!", "", "The last stage", "is behind you.", "", "Thanks for", "playing.");
    static final String[][] BONUS = {
        {"SCO", "Stage clear"}, {"SFF", "Shots fired"}, {"SHH", "Hits"}, {"HR", "Accuracy"},
        {"BON", "Bonus"}, {"POI", "points"}, {"G1", "Little damage"}, {"G2", "Hardly hurt"},
        {"G3", "Not a scratch"}, {"BL1", "Next up"}, {"BL2", "Stage"}, {"HIT", "Press a key"},
    };

    /**
     * Keys each text by its position, so an empty argument list gives an empty array.
     */
    static String[][] lines(String... text) {
        String[][] pairs = new String[text.length][];
        for (int i = 0; i < text.length; i++) {
            pairs[i] = new String[] {"H" + i, text[i]};
        }
        return pairs;
    }

    /**
     * Each set file is a run of UTF key and value pairs with no count in front.
     */
    static void writeTexts() throws IOException {
        String[] sets = {"TEXT_Perm", "TEXT_Menu", "TEXT_HELP", "TEXT_END", "TEXT_BL"};
        // These two arrays are read in parallel and must keep the same order and length.
        String[][][] texts = {PERM, MENU, HELP, END, BONUS};
        for (int i = 0; i < sets.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String[] pair : texts[i]) {
                // writeUTF puts a two-byte length before the string's bytes.
                out.writeUTF(pair[0]);
                out.writeUTF(pair[1]);
            }
            // For example, PERM is saved as export.dat_TEXT_Perm.dat.
            save("export.dat_" + sets[i] + ".dat", bytes.toByteArray());
        }

        // menu backdrop, board background tile, bottom strip of the HUD, footer icon
        byte[][] images = {
            png(128, 100, 0x1B2A49), png(64, 64, 0x202830), png(124, 6, 0x3A4A6A), png(30, 12, 0x6E7B88),
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("EN");
        // Six entries follow: five text sets, each tagged 1 and closed by a 0, then one image
        // group tagged 2.
        out.writeInt(sets.length + 1);
        for (String set : sets) {
            out.writeInt(1);
            out.writeUTF(set);
            out.writeInt(0);
        }
        out.writeInt(2);
        out.writeInt(images.length);
        for (int i = 0; i < images.length; i++) {
            // Each image is named ext plus its index, and its text carries its byte size, so
            // image0_ is followed by the length of the first PNG.
            out.writeUTF("ext" + i);
            out.writeUTF("image" + i + "_" + images[i].length);
            save("ext" + i + ".dat", images[i]);
        }
        save("export.dat", bytes.toByteArray());
    }

    // ----- level data (LevelLoader.loadLevel, loadMapInfo, buildMap) -----

    static final int CHARACTER = 1, TILE = 2;

    /** Wide ordinals of the character states: KIND_1 to KIND_10 and KIND_19 to KIND_29. */
    static final int[] CHARACTER_STATES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};

    /**
     * Frame ids start at 1 and grow by one per bank, so every frame has its own id.
     */
    static int nextFrameId = 1;
    static List<int[]> banks = new ArrayList<>();      // {layer, image size, frame count, first frame id, frame height}
    /**
     * The PNGs are concatenated in bank order, so each image's place follows from the sizes listed
     * in banks.
     */
    static ByteArrayOutputStream images = new ByteArrayOutputStream();
    static ByteArrayOutputStream layers = new ByteArrayOutputStream();
    static DataOutputStream layerData = new DataOutputStream(layers);
    /**
     * Layer ids are implicit, given by the order of the layer calls.
     */
    static int layerCount = 0;

    /** Adds a bank of one block frame and returns its frame id. */
    static int bank(int layer, int width, int height, int colour) throws IOException {
        // Each bank holds a single frame; the first call returns 1 and leaves nextFrameId at 2.
        byte[] png = png(width, height, colour);
        images.write(png);
        banks.add(new int[] {layer, png.length, 1, nextFrameId, height});
        return nextFrameId++;
    }

    /**
     * Writes a layer: states as {ordinal, frame id, frame count, ticks, offset}, then its size in
     * cells, draw offset and flags. A tile layer adds: pickup, damage, effect type, ammo pack,
     * effect value and ladder.
     */
    static void layer(int kind, int[][] states, int offsetX, int offsetY, boolean hazard, boolean passable,
            boolean pickup, int damage, int effectType, boolean ammo, int effectValue, boolean ladder) throws IOException {
        // Although the array runs ordinal, frame, count, ticks, offset, the fields go out as
        // ordinal, count, ticks, offset, then the frame id once per frame.
        layerCount++;
        layerData.writeInt(kind);
        layerData.writeInt(states.length);
        for (int[] state : states) {
            layerData.writeInt(state[0]);
            layerData.writeInt(state[2]);
            layerData.writeInt(state[3]);
            layerData.writeInt(state[4]);
            // Every frame of a state repeats the same image id.
            for (int i = 0; i < state[2]; i++) {
                layerData.writeInt(state[1]);
            }
        }
        // Every layer is written as one cell wide and one cell high.
        layerData.writeInt(1);
        layerData.writeInt(1);
        layerData.writeInt(offsetX);
        layerData.writeInt(offsetY);
        layerData.writeInt(hazard ? 1 : 0);
        layerData.writeInt(passable ? 1 : 0);
        if (kind == TILE) {
            // Eight tile flags are written, the sixth and the eighth always 0.
            int[] flags = {pickup ? 1 : 0, damage, effectType, ammo ? 1 : 0, effectValue, 0, ladder ? 1 : 0, 0};
            for (int flag : flags) {
                layerData.writeInt(flag);
            }
        }
    }

    static void character(int layer, int colour) throws IOException {
        // One 9 by 18 frame is shared by all 21 states.
        int frame = bank(layer, 9, 18, colour);
        int[][] states = new int[CHARACTER_STATES.length][];
        for (int i = 0; i < states.length; i++) {
            int ordinal = CHARACTER_STATES[i];
            // hit reaction, dying, wipe and fade-in play several frames; the shot leaves at the gun
            int count = ordinal >= 18 && ordinal != 22 && ordinal != 23 ? 6 : 2;
            // Ordinals 2, 3, 8 and 9 take an offset of 1 and the others 4.
            int offset = ordinal == 2 || ordinal == 3 || ordinal == 8 || ordinal == 9 ? 1 : 4;
            states[i] = new int[] {ordinal, frame, count, 1, offset};
        }
        // the sprite stands on its cell and reaches 7 px into the one above
        layer(CHARACTER, states, 1, -7, false, false, false, 0, 0, false, 0, false);
    }

    static void tile(int layer, int width, int height, int colour, int offsetX, int offsetY, boolean hazard,
            boolean passable, boolean pickup, int effectType, boolean ammo, int effectValue, boolean ladder) throws IOException {
        // A tile has one state, ordinal 0, with its frame shown twice at two ticks each, and its
        // damage is always 0.
        int frame = bank(layer, width, height, colour);
        layer(TILE, new int[][] {{0, frame, 2, 2, 0}}, offsetX, offsetY, hazard, passable, pickup, 0, effectType, ammo,
                effectValue, ladder);
    }

    /*
     * The stage: # ground, H ladder (overlay), ^ hazard, $ score, + health, L extra life, A ammo
     * pack, M laser marker, T teleporter, E exit, P player, w wander, c chase, s sweep, h hop.
     */
    static final String[] MAP = {
        "#######M########################",
        "#..............................#",
        "#..............................#",
        "#..............................#",
        "#...................h..........#",
        "#....H#######################E##",
        "#....H.........................#",
        "#....H.........................#",
        "#....H.........................#",
        "#..P.H.^$+LAA..........w...c.s.#",
        "#..#################T###########",
        "................................",
    };
    /**
     * Index 4 holds '-', which no map letter matches, so the drop, shot and impact layer keeps id
     * 4.
     */
    static final String LAYER_OF = "Pw#c-shTMA^H$+L";   // index is the layer id; E is a T

    /**
     * The calls run in layer id order 0 to 14, matching LAYER_OF. The layer argument given to bank
     * is only stored in banks, while a layer's id comes from the order of the calls.
     */
    static void writeLevels() throws IOException {
        character(0, 0xF0D000);                                                        // player
        character(1, 0xC03030);                                                        // wander
        tile(2, 11, 11, 0x607080, 0, 0, false, false, false, 0, false, 0, false);     // ground
        character(3, 0xA040C0);                                                        // chase
        int drop = bank(4, 7, 7, 0xE08020);                                            // drop, shot, impact
        int shot = bank(4, 6, 3, 0xFFFFFF);
        int impact = bank(4, 8, 8, 0xFF6020);
        // The shared layer 4 has three states, ordinals 0, 1 and 8, with 1, 3 and 4 frames. It is
        // written with damage 10 and the ammo flag set.
        layer(TILE, new int[][] {{0, drop, 1, 1, 0}, {1, shot, 3, 1, 0}, {8, impact, 4, 1, 0}}, 2, 4, false, true, false,
                10, 0, true, 0, false);
        character(5, 0x30A0C0);                                                        // sweep
        character(6, 0x40C040);                                                        // hop
        tile(7, 11, 11, 0x8040FF, 0, 0, false, false, false, 0, false, 0, false);     // teleporter, exit
        tile(8, 11, 5, 0xFF2020, 0, 0, false, false, false, 0, false, 0, false);      // laser marker
        tile(9, 7, 7, 0xE08020, 2, 4, false, true, false, 0, true, 0, false);         // ammo pack
        tile(10, 11, 4, 0xFF4040, 0, 7, true, true, false, 0, false, 0, false);       // hazard
        tile(11, 5, 11, 0x906030, 3, 0, false, true, false, 0, false, 0, true);       // ladder
        tile(12, 7, 7, 0xFFE060, 2, 4, false, true, true, 0, false, 100, false);      // score
        tile(13, 7, 7, 0x20E040, 2, 4, false, true, true, 1, false, 20, false);       // health
        tile(14, 7, 7, 0x40A0FF, 2, 4, false, true, true, 2, false, 1, false);        // extra life

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // game.dat holds the layer count and the bank count, each bank's layer and image size,
        // each bank's frames, and then the layer records written before.
        out.writeInt(layerCount);
        out.writeInt(banks.size());
        for (int[] bank : banks) {
            out.writeInt(bank[0]);
            out.writeInt(bank[1]);
        }
        for (int[] bank : banks) {
            out.writeInt(bank[2]);
            for (int i = 0; i < bank[2]; i++) {
                // unused, top, bottom, unused, unused, id
                int[] frame = {0, i * bank[4], (i + 1) * bank[4], 0, 0, bank[3] + i};
                for (int value : frame) {
                    out.writeInt(value);
                }
            }
        }
        out.write(layers.toByteArray());
        save("game.dat", bytes.toByteArray());
        save("mergedimages.dat", images.toByteArray());

        // The info is one byte with the layer count and then the ids 0 to 14, 16 bytes in all.
        byte[] info = new byte[layerCount + 1];
        info[0] = (byte) layerCount;
        for (int i = 0; i < layerCount; i++) {
            info[i + 1] = (byte) i;
        }
        byte[] map = map();
        // The same map and info are saved for all eleven stages.
        for (int stage = 1; stage <= 11; stage++) {
            save("map_info_" + stage + ".dat", info);
            save("map_" + stage + ".dat", map);
        }
    }

    /**
     * Turns MAP into the byte layout of a map file. Every letter but '.' and H becomes a cell, P
     * and the piece letters included.
     */
    static byte[] map() throws IOException {
        List<int[]> cells = new ArrayList<>();
        List<int[]> overlays = new ArrayList<>();
        List<int[]> pieces = new ArrayList<>();
        List<int[]> packs = new ArrayList<>();
        int[] start = null, teleporter = null, exit = null, marker = null;
        for (int y = 0; y < MAP.length; y++) {
            for (int x = 0; x < MAP[y].length(); x++) {
                char c = MAP[y].charAt(x);
                // E takes T's layer, 7, and '.' gives -1 but is skipped before that value is used.
                int layer = LAYER_OF.indexOf(c == 'E' ? 'T' : c);
                if (c == '.') {
                    continue;
                } else if (c == 'H') {
                    // Ladder cells are kept apart and written after the plain cells.
                    overlays.add(new int[] {x, y, layer});
                    continue;
                }
                cells.add(new int[] {x, y, layer});
                if (c == 'P') {
                    start = new int[] {x, y};
                } else if (c == 'T') {
                    teleporter = new int[] {x, y, 9, 4};   // up to the upper floor
                } else if (c == 'E') {
                    // out.write keeps only the low 8 bits, so -99 goes out as the byte 157.
                    exit = new int[] {x, y, -99, -99};
                } else if (c == 'M') {
                    marker = new int[] {x, y, 11};          // group 1, position 1
                } else if (c == 'A') {
                    // The first pack is worth 50 and the second 60.
                    packs.add(new int[] {x, y, 50 + 10 * packs.size()});
                } else if ("wcsh".indexOf(c) >= 0) {
                    // The piece mode is the letter's place in wcsh plus one: w 1, c 2, s 3, h 4.
                    pieces.add(new int[] {x, y, "wcsh".indexOf(c) + 1});
                }
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(12);                       // laser pulse interval in frames
        // Width and height go out as single bytes, 32 and 12 here.
        out.writeByte(MAP[0].length());
        out.writeByte(MAP.length);
        out.writeInt(cells.size());
        out.writeInt(overlays.size());
        out.writeInt(0);
        out.writeInt(0);
        for (List<int[]> list : List.of(cells, overlays)) {
            for (int[] cell : list) {
                // Column, row and layer each take one byte.
                out.write(cell[0]);
                out.write(cell[1]);
                out.write(cell[2]);
            }
        }
        // A MAP with no P leaves start null and throws here.
        out.write(start[0]);
        out.write(start[1]);
        out.write(1);                           // facing right
        // Three groups follow, each behind its size byte: the teleporter and exit with four bytes
        // each, the marker with three, and the packs with three each. List.of throws if a T, E or
        // M is missing.
        for (List<int[]> list : List.of(List.of(teleporter, exit), List.of(marker), packs)) {
            out.write(list.size());
            for (int[] entry : list) {
                for (int value : entry) {
                    out.write(value);
                }
            }
        }
        out.write(pieces.size());
        // Entries are indexed by mode minus one, so modes 3 and 4 have no script and write a
        // length of -1.
        byte[][] scripts = {{-2, 20, -1, 20}, {-2, 15, -1, 15}, null, null};
        // Durability by mode: wander 20, chase 40, sweep 10, hop 10.
        int[] durability = {20, 40, 10, 10};
        for (int[] piece : pieces) {
            int mode = piece[2];
            out.write(piece[0]);
            out.write(piece[1]);
            out.write(4);                       // shots of power 0
            out.write(0);                       // starts facing left
            out.write(0);
            out.write(0);
            out.writeInt(durability[mode - 1]);
            out.writeInt(3);                    // idle range of the wander choice
            byte[] script = scripts[mode - 1];
            out.write(script == null ? -1 : script.length);
            if (script != null) {
                out.write(script);
            }
            out.write(0);
            out.write(mode);
        }
        return bytes.toByteArray();
    }

    // ----- files -----

    static byte[] png(int width, int height, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the block is a solid fill of the colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
