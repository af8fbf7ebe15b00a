import java.util.Enumeration;
import java.util.Vector;

/* Animation state with a numeric id, a group and two attributes.
 * Kinds of group 1 are kept in the narrow list and kinds of group 2 or
 * higher in the wide list; each list numbers its kinds by ordinal */
public class Kind
{

   // Attributes
   public static final int KIND_NONE = 0;
   public static final int KIND_FIRST = 1;
   public static final int KIND_SECOND = 2;
   public static final int KIND_THIRD = 3;
   public static final int KIND_FOURTH = 4;
   public static final int ATTR_GROUP = 10;    // Animation group attribute
   public static final int ATTR_SUBGROUP = 11;  // Animation subgroup attribute

   private byte id;            // numeric id of state
   private int ordinal;  // ordinal of state; counted separately for wide and narrow lists
   private int group;   // group of state; 1 is narrow, 2 or higher is wide
   /**
    * These initializers run in textual order before the KIND_ constants below. Moving the
    * constants above them would let these zero and null values wipe the counts and lists filled by
    * the constructors.
    */
   private static int wideCount = 0;   // Wide ordinals seen so far
   private static int narrowCount = 0; // Narrow ordinals seen so far
   private static Vector wideKinds = null;
   private static Vector narrowKinds = null;
   private int value11;                // Attribute subgroup
   private int value10;                // Attribute group

   // Arguments are the numeric id of the state, the state group that decides
   // whether it goes to the wide or the narrow list, the value for attribute 10
   // and the value for attribute 11.
   private Kind(byte id, int group, int value10, int value11)
   {
      // This runs during static initialization, so the lists are created on first use.
      this.id = id;
      this.group = group;
      this.value10 = value10;
      this.value11 = value11;

      // Assign the ordinal within the matching list
      if (group == 1)
      {
         // Ordinals count up separately per list and match the kind's position in its Vector.
         // KIND_1 to KIND_29 get wide ordinals 0 to 28, and KIND_30 to KIND_39 get narrow ordinals
         // 0 to 9. A group below 1 gets ordinal 0 and joins neither list.
         ordinal = narrowCount;
         ++narrowCount;
      }
      else if (group >= 2)
      {
         ordinal = wideCount;
         ++wideCount;
      }

      // Keep references to wide and narrow states
      if (wideKinds == null)
         wideKinds = new Vector();
      if (narrowKinds == null)
         narrowKinds = new Vector();
      if (group == 1)
         narrowKinds.addElement(this);
      else if (group >= 2)
      {
         wideKinds.addElement(this);
      }
   }

   /* Get identification code */
   public byte getId()
   {
      return id;
   }

   public String toString()
   {
      return String.valueOf(id);
   }

   /* return the ordinal of this state within its list */
   public int getOrdinal()
   {
      return ordinal;
   }

   /* return the group of this state */
   public int getGroup()
   {
      return group;
   }

   /* Check equality against another kind; uses numeric id as comparison
    * among kind instances */
   public boolean equals(Object obj)
   {
      if (obj instanceof Kind)
      {
         // Kinds are equal when their ids match, whatever their group or attributes.
         if ((((Kind) obj).getId()) == id)
            return true;
         else
            return false;
      }
      else
         return false;
   }

   /**
    * A constant hash stays consistent with equals, but every Kind lands in the same hash bucket,
    * so table lookups keyed by Kind compare ids one by one.
    */
   public int hashCode()
   {
      // Constant hash code for all kinds
      return 0; 
   }

   /* Get attribute value 10 or 11, or -1 for any other attribute */
   public int getProperty(int n)
   {
      // ATTR_GROUP and ATTR_SUBGROUP are 10 and 11, the literals Actor passes. Attribute 10 is 1
      // or 0 for paired kinds, and 4 for KIND_25 to KIND_31, KIND_38 and KIND_39.
      if (n == ATTR_GROUP)
         return value10;
      else if (n == ATTR_SUBGROUP)
         return value11;
      else
         return -1;
   }
   
   /* Get number of kinds in the wide list */
   public static int countWideKinds()
   {
      // Once the class is initialized there are 29 wide kinds and 10 narrow kinds.
      return wideKinds.size();
   }
  /* Get number of kinds in the narrow list */
   public static int countNarrowKinds()
   {
      return narrowKinds.size();
   }

   /* Find the other wide kind in the same group, or null */
   public static Kind findOtherInGroup(Kind k)
   {
      // Paired kinds share a group, so KIND_1 and KIND_2 in group 2 each find the other. Groups 14
      // to 18 hold one kind and give null, as does any group-1 kind, since only the wide list is
      // searched.
      Enumeration kinds = wideKinds.elements();
      boolean found = false;
      Kind kind = null;

      while (kinds.hasMoreElements() && found == false){
         kind = (Kind) kinds.nextElement();

         if (kind.getGroup() == k.getGroup())
         {
            if (!k.equals(kind))
            {
               found = true;
            }
         }
      }

      // kind still holds the last element when nothing matched, so the flag, not kind,
      // decides the result.
      if (!found)
         return null;
      else
         return kind;
   }

   /* Find kind by ordinal in the wide list.
    * @param ord ordinal to find
    * @return the corresponding kind, or null if not found
    */
   public static Kind findWideByOrdinal(int ord)
   {
      Enumeration kinds = wideKinds.elements();
      boolean found = false;
      Kind kind = null;

      // Because ordinals match positions, this returns the element at index ord, or null when ord
      // is out of range.
      while (kinds.hasMoreElements() && !found)
      {
         kind = (Kind) kinds.nextElement();

         if (kind.getOrdinal() == ord)
         {
            found = true;
            break;
         }
      }
      return found ? kind : null;
   }
   
   /* Find kind by ordinal in the narrow list, or null */
   public static Kind findNarrowByOrdinal(int ord)
   {
      Enumeration kinds = narrowKinds.elements();
      boolean found = false;
      Kind kind = null;

      while (kinds.hasMoreElements() && !found)
      {
         kind = (Kind) kinds.nextElement();

         if (kind.getOrdinal() == ord)
         {
            found = true;
            break;
         }
      }
      return found ? kind : null;
   }

   /* Get enumeration of all Kinds in the wide list */
   public static Enumeration wideKindElements()
   {
      return wideKinds.elements();
   }

   /* Get enumeration of all Kinds in the narrow list */
   public static Enumeration narrowKindElements()
   {
      return narrowKinds.elements();
   }

   /**
    * Each constant registers itself in its list during class initialization, in this order, which
    * fixes the ordinals.
    */
   public static final Kind KIND_1 = new Kind((byte) 1, 2, 1, 2);
   public static final Kind KIND_2 = new Kind((byte) 2, 2, 0, 2);
   public static final Kind KIND_3 = new Kind((byte) 3, 3, 1, 3);
   public static final Kind KIND_4 = new Kind((byte) 4, 3, 0, 3);
   public static final Kind KIND_5 = new Kind((byte) 5, 4, 1, 2);
   public static final Kind KIND_6 = new Kind((byte) 6, 4, 0, 2);
   public static final Kind KIND_7 = new Kind((byte) 7, 5, 1, 2);
   public static final Kind KIND_8 = new Kind((byte) 8, 5, 0, 2);
   public static final Kind KIND_9 = new Kind((byte) 9, 6, 1, 3);
   public static final Kind KIND_10 = new Kind((byte) 10, 6, 0, 3);
   public static final Kind KIND_11 = new Kind((byte) 11, 7, 1, 4);
   public static final Kind KIND_12 = new Kind((byte) 12, 7, 0, 4);
   public static final Kind KIND_13 = new Kind((byte) 13, 8, 1, 4);
   public static final Kind KIND_14 = new Kind((byte) 14, 8, 0, 4);
   public static final Kind KIND_15 = new Kind((byte) 15, 9, 1, 4);
   public static final Kind KIND_16 = new Kind((byte) 16, 9, 0, 4);
   public static final Kind KIND_17 = new Kind((byte) 17, 10, 1, 4);
   public static final Kind KIND_18 = new Kind((byte) 18, 10, 0, 4);
   public static final Kind KIND_19 = new Kind((byte) 19, 11, 1, 2);
   public static final Kind KIND_20 = new Kind((byte) 20, 11, 0, 2);
   public static final Kind KIND_21 = new Kind((byte) 21, 12, 1, 3);
   public static final Kind KIND_22 = new Kind((byte) 22, 12, 0, 3);
   public static final Kind KIND_23 = new Kind((byte) 23, 13, 1, 2);
   public static final Kind KIND_24 = new Kind((byte) 24, 13, 0, 2);
   public static final Kind KIND_25 = new Kind((byte) 25, 14, 4, 4);
   public static final Kind KIND_26 = new Kind((byte) 26, 15, 4, 4);
   public static final Kind KIND_27 = new Kind((byte) 27, 16, 4, 4);
   public static final Kind KIND_28 = new Kind((byte) 28, 17, 4, 4);
   public static final Kind KIND_29 = new Kind((byte) 29, 18, 4, 4);
   public static final Kind KIND_30 = new Kind((byte) 30, 1, 4, 4);
   public static final Kind KIND_31 = new Kind((byte) 31, 1, 4, 4);
   public static final Kind KIND_32 = new Kind((byte) 32, 1, 1, 4);
   public static final Kind KIND_33 = new Kind((byte) 33, 1, 1, 4);
   public static final Kind KIND_34 = new Kind((byte) 34, 1, 1, 4);
   public static final Kind KIND_35 = new Kind((byte) 35, 1, 0, 4);
   public static final Kind KIND_36 = new Kind((byte) 36, 1, 0, 4);
   public static final Kind KIND_37 = new Kind((byte) 37, 1, 0, 4);
   public static final Kind KIND_38 = new Kind((byte) 38, 1, 4, 4);
   public static final Kind KIND_39 = new Kind((byte) 39, 1, 4, 4);
  

   /**
    * These must stay below KIND_1 and KIND_30; declared earlier, they would be null when
    * initialized.
    */
   public static final Kind DEFAULT_KIND = KIND_1; // Initial state for characters
   public static final Kind FALLBACK_KIND = KIND_30; // Initial state for tiles
   public static final Kind SHOOT_LEFT = KIND_5;
   public static final Kind SHOOT_RIGHT = KIND_6;
   public static final Kind JUMP_LEFT = KIND_7;
   public static final Kind JUMP_RIGHT = KIND_8;
   public static final Kind SHOOT_UP_LEFT = KIND_9;
   public static final Kind SHOOT_UP_RIGHT = KIND_10;
   public static final Kind FRONT_CHAIN_START = KIND_11;
   public static final Kind BACK_CHAIN_START = KIND_12;
   public static final Kind FRONT_CHAIN_END = KIND_13;
   public static final Kind BACK_CHAIN_END = KIND_14;
   public static final Kind FRONT_SPECIAL = KIND_15;
   public static final Kind BACK_SPECIAL = KIND_16;
   public static final Kind FRONT_SPECIAL_PAUSE = KIND_17;
   public static final Kind BACK_SPECIAL_PAUSE = KIND_18;
   public static final Kind FRONT_PAUSE = KIND_19; // Hit reaction, blocks moves
   public static final Kind BACK_PAUSE = KIND_20;
   public static final Kind FRONT_ALT_PAUSE = KIND_21;
   public static final Kind BACK_ALT_PAUSE = KIND_22;
   public static final Kind SHOT = KIND_31; // Shot sprite of the layer-4 actor
}
