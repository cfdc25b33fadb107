/**
 * Per-object state fields with a reference to the owning GameWorld,
 * plus shared byte constants for states, facings, layers, alignment and speed.
 */
public class GameState {

    /**
     * World passed to the constructor, stored as given without a null check.
     */
    GameWorld game;
    /**
     * Static, so every GameState shares this one counter, and an update() call on any instance
     * adds one to it.
     */
    static int tick;

    String name;
    byte mode;
    byte phase;
    byte state;
    byte direction;
    byte frame;
    short[] tileIds;
    byte[] tileData;
    short[] spriteIds;
    int[] offsets;
    byte speed;
    short width;
    short height;
    short originX;

    byte layer;
    byte alpha;

    /**
     * Each constant group below numbers its values from 0 upward, so the groups overlap and a byte
     * value alone does not show which group it belongs to.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_ATTACK = 4;
    public static final byte STATE_HURT = 5;
    public static final byte STATE_DIE = 6;
    public static final byte STATE_CAST = 7;

    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_RIGHT = 2;
    public static final byte FACE_UP = 3;
    public static final byte FACE_DOWN_LEFT = 4;
    public static final byte FACE_DOWN_RIGHT = 5;
    public static final byte FACE_UP_LEFT = 6;
    public static final byte FACE_UP_RIGHT = 7;

    public static final byte LAYER_BACK = 0;
    public static final byte LAYER_MID = 1;
    public static final byte LAYER_FRONT = 2;
    public static final byte LAYER_TOP = 3;
    public static final byte LAYER_UI = 4;

    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 2;
    public static final byte ALIGN_FULL = 3;

    public static final byte SPEED_SLOW = 0;
    public static final byte SPEED_NORMAL = 1;
    public static final byte SPEED_FAST = 2;
    public static final byte SPEED_MAX = 3;
    
    public GameState(GameWorld world) {
        this.game = world;
    }

    /**
     * Advances the shared tick; GameWorld.state is updated each frame of the payment page.
     */
    public void update() {
        // Plain int arithmetic: the count goes up by the number of update() calls across all
        // instances, and after 2147483647 it wraps to -2147483648.
        tick++;
    }
}
