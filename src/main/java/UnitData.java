/**
 * Holds one unit's stats; the constructor only stores the world reference.
 */
public final class UnitData {
    GameWorld game;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    String name;
    String description;
    byte kind;
    byte level;
    byte group;
    short health;
    short attack;
    short defense;
    short speed;
    byte range;
    byte moveMode;
    byte behavior;
    short cost;
    String iconName;
    byte rank;
    byte style;

    public UnitData(GameWorld world) {
        this.game = world;
    }

    /**
     * Item fields (GameWorld.items holds UnitData records). type 2 or 3 can be used in battle, 2
     * on the whole party; effect 1 is one member, 2 the whole party.
     */
    byte type;
    short value;
    short price;
    byte newFlag;
    byte effect;
    short hpAmount;
    short mpAmount;
    short percentHeal;
    short flatHeal;
    byte cooldownTurns;
    byte unlocked;

    /**
     * The names the bag and shop screens read; GameWorld's loader sets them to name and
     * description.
     */
    String itemName;
    String itemDesc;
}
