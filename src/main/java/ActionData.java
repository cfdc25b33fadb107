/**
 * Holds one action's settings; nothing in this class assigns the fields except game, which the
 * constructor sets.
 */
public final class ActionData {
    GameWorld game;
    String name;
    String description;
    String iconName;
    byte kind;
    byte target;
    short cost;
    short power;
    short[] frames;
    short duration;
    byte hitCount;
    boolean enabled;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte SLOT_0 = 0;
    public static final byte SLOT_1 = 1;
    public static final byte SLOT_2 = 2;
    public static final byte SLOT_3 = 3;
    public static final byte SLOT_4 = 4;
    public static final byte SLOT_5 = 5;
    public static final byte SLOT_6 = 6;
    public static final byte SLOT_7 = 7;
    public static final byte SLOT_8 = 8;
    public static final byte SLOT_9 = 9;
    public static final byte SLOT_10 = 10;
    public static final byte SLOT_11 = 11;
    public static final byte SLOT_12 = 12;
    public static final byte SLOT_13 = 13;

    public ActionData(GameWorld world) {
        this.game = world;
    }

    /**
     * Equipment fields (GameWorld.equips holds ActionData records). equipType is the equipment kind
     * matched against the category tables; bonusValues holds one bonus per SLOT_ index.
     */
    short value;
    short price;
    boolean droppable;
    byte equipType;
    short[] bonusValues = new short[14];

    /**
     * The names the bag and shop screens read; GameWorld's loader sets them to name and
     * description.
     */
    String itemName;
    String itemDesc;
}
