/*
 * Defines a fixed set of tile type constants, each with a byte code, a group number and two
 * attribute values, and registers every instance as it is built. Group 1 types go into the single
 * list and groups 2 and above into the multi list, each type taking the next index of its list, so
 * an index depends on declaration order. Static lookups then find a type by index within either
 * list, or find the partner that shares a multi group. Equality and toString rest on the code
 * alone.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class holds the tileType, which is sort of-a enum for the tile ID.
 */
public class TileType {
    /**
     * KIND_SINGLE is the group value that puts a type in the single list; KIND_DOUBLE and above,
     * and the bare group numbers 5 to 18 below, put it in the multi list.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_SINGLE = 1;
    public static final int KIND_DOUBLE = 2;
    public static final int KIND_TRIPLE = 3;
    public static final int KIND_QUAD = 4;

    /**
     * Selectors accepted by getValue.
     */
    public static final int ATTR_A = 10;
    public static final int ATTR_B = 11;

    private byte code;
    private int index;
    private int group;

    // attributes
    private int valueA;
    private int valueB;

    // registered types, split into multi and single kinds
    private static Vector multiTypes;
    private static Vector singleTypes;
    /**
     * These counters are initialised before the constants below are built; moved after them, the
     * initialisers would reset the counters to 0 after construction had already used them.
     */
    private static int groupCounter = 0;
    private static int singleCounter = 0;

    /**
     * Multi types take indexes 0 to 28 in declaration order, so TYPE_1 is index 0 and TYPE_29 is
     * 28. Most groups hold two types, while groups 14 to 18 hold one each.
     */
    public static final TileType TYPE_1 = new TileType((byte)1, KIND_DOUBLE, 1, 2);
    public static final TileType TYPE_2 = new TileType((byte)2, KIND_DOUBLE, 0, 2);
    public static final TileType TYPE_3 = new TileType((byte)3, KIND_TRIPLE, 1, 3);
    public static final TileType TYPE_4 = new TileType((byte)4, KIND_TRIPLE, 0, 3);
    public static final TileType TYPE_5 = new TileType((byte)5, KIND_QUAD, 1, 2);
    public static final TileType TYPE_6 = new TileType((byte)6, KIND_QUAD, 0, 2);
    public static final TileType TYPE_7 = new TileType((byte)7, 5, 1, 2);
    public static final TileType TYPE_8 = new TileType((byte)8, 5, 0, 2);
    public static final TileType TYPE_9 = new TileType((byte)9, 6, 1, 3);
    public static final TileType TYPE_10 = new TileType((byte)10, 6, 0, 3);
    public static final TileType TYPE_11 = new TileType((byte)11, 7, 1, 4);
    public static final TileType TYPE_12 = new TileType((byte)12, 7, 0, 4);
    public static final TileType TYPE_13 = new TileType((byte)13, 8, 1, 4);
    public static final TileType TYPE_14 = new TileType((byte)14, 8, 0, 4);
    public static final TileType TYPE_15 = new TileType((byte)15, 9, 1, 4);
    public static final TileType TYPE_16 = new TileType((byte)16, 9, 0, 4);
    public static final TileType TYPE_17 = new TileType((byte)17, 10, 1, 4);
    public static final TileType TYPE_18 = new TileType((byte)18, 10, 0, 4);
    public static final TileType TYPE_19 = new TileType((byte)19, 11, 1, 2);
    public static final TileType TYPE_20 = new TileType((byte)20, 11, 0, 2);
    public static final TileType TYPE_21 = new TileType((byte)21, 12, 1, 3);
    public static final TileType TYPE_22 = new TileType((byte)22, 12, 0, 3);
    public static final TileType TYPE_23 = new TileType((byte)23, 13, 1, 2);
    public static final TileType TYPE_24 = new TileType((byte)24, 13, 0, 2);
    public static final TileType TYPE_25 = new TileType((byte)25, 14, 4, 4);
    public static final TileType TYPE_26 = new TileType((byte)26, 15, 4, 4);
    public static final TileType TYPE_27 = new TileType((byte)27, 16, 4, 4);
    public static final TileType TYPE_28 = new TileType((byte)28, 17, 4, 4);
    public static final TileType TYPE_29 = new TileType((byte)29, 18, 4, 4);
    /**
     * Single types take indexes 0 to 9 in order, TYPE_30 through TYPE_39.
     */
    public static final TileType TYPE_30 = new TileType((byte)30, KIND_SINGLE, 4, 4);
    public static final TileType TYPE_31 = new TileType((byte)31, KIND_SINGLE, 4, 4);
    public static final TileType TYPE_32 = new TileType((byte)32, KIND_SINGLE, 1, 4);
    public static final TileType TYPE_33 = new TileType((byte)33, KIND_SINGLE, 1, 4);
    public static final TileType TYPE_34 = new TileType((byte)34, KIND_SINGLE, 1, 4);
    public static final TileType TYPE_35 = new TileType((byte)35, KIND_SINGLE, 0, 4);
    public static final TileType TYPE_36 = new TileType((byte)36, KIND_SINGLE, 0, 4);
    public static final TileType TYPE_37 = new TileType((byte)37, KIND_SINGLE, 0, 4);
    public static final TileType TYPE_38 = new TileType((byte)38, KIND_SINGLE, 4, 4);
    public static final TileType TYPE_39 = new TileType((byte)39, KIND_SINGLE, 4, 4);
    /**
     * Aliases reuse existing instances, so they add no entry to either list and take no index.
     */
    public static final TileType TYPE_ALIAS_A = TYPE_1;
    public static final TileType TYPE_ALIAS_B = TYPE_30;

    /**
     * Private constructor for the tiletype.
     *
     * @param value Byte representation of the tile type.
     * @param group Group id; 1 is a single type, 2 and above are multi types.
     */
    private TileType(byte value, int group, int valueA, int valueB) {
        this.code = value;
        this.group = group;
        this.valueA = valueA;
        this.valueB = valueB;
        // A group of 0 or below matches neither branch, so such a type keeps index 0 and joins
        // neither list.
        if(group == KIND_SINGLE)
        {
                index = singleCounter;
                singleCounter++;
        }
        else if(group >= 2) // anything above single can be considered as multi
        {
                index = groupCounter;
                groupCounter++;

        }
        // save our types
        if(multiTypes == null)
            multiTypes = new Vector();
        if(singleTypes == null)
            singleTypes = new Vector();
        if(group == KIND_SINGLE)
        {
            singleTypes.addElement(this);
        }
        else if (group >= 2)
        {
            multiTypes.addElement(this);
        }
    }

    /**
     * Return the value of the tile type.
     *
     * @return Byte representation of the tile type.
     */
    public byte getCode() {
        return code;
    }

    public String toString() {
        return String.valueOf(code);
    }

    /**
     * Returns the index within the single or multi types.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns group id
     */
    public int getGroup() {
        return group;
    }

    /**
     * Check for equality.
     */
    public boolean equals(Object other) {
        // Two instances are equal whenever their codes match, whatever their group or attributes.
        if(!(other instanceof TileType))
            return false;
            
        if(((TileType)other).getCode() != code)
            return false;

        return true;
    }

    /**
     * Returns the hashcode of the object.
     */
    public int hashCode() {
        // A constant keeps this consistent with the code-based equals; as Hashtable keys all types
        // share one bucket, so lookups compare codes one by one.
        return 0;
    }

    public int getValue(int type)
    {
            // For example TYPE_25 returns 4 for ATTR_A and 4 for ATTR_B, and any other selector
            // gives -1.
            if(type == ATTR_A)
                    return valueA;
            else if (type == ATTR_B)
                    return valueB;
            else
                    return -1;
    }

    public static TileType findOtherInGroup(TileType current)
    {
            // Only the multi list is searched, so a single type, or a multi type alone in its
            // group such as TYPE_25, gives null. TYPE_3 gives TYPE_4 and TYPE_4 gives TYPE_3.
            Enumeration enumer = multiTypes.elements();
            TileType tile = null;

            while(enumer.hasMoreElements()) {
                tile = (TileType)enumer.nextElement();
                if(tile.getGroup() == current.getGroup()
                  && !current.equals(tile))
                        return tile;
            }
            return null;
    }

    public static TileType findMultiByIndex(int number)
    {
            Enumeration enumer = multiTypes.elements();
            TileType tile = null;

            while(enumer.hasMoreElements()) {
                tile = (TileType)enumer.nextElement();
                // Indexes are unique within the multi list, so findMultiByIndex(0) is TYPE_1 and
                // any index outside 0 to 28 gives null.
                if(tile.getIndex() == number)
                        return tile;
            }
            return null;
    }

    public static TileType findSingleByIndex(int number)
    {
            Enumeration enumer = singleTypes.elements();
            TileType tile = null;

            while(enumer.hasMoreElements()) {
                tile = (TileType)enumer.nextElement();
                // findSingleByIndex(0) returns TYPE_30, and indexes outside 0 to 9 give null.
                if(tile.getIndex() == number)
                        return tile;
            }
            return null;
    }

}
