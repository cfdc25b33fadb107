/**
 * Animation frame data storage.
 * Holds a reference to the owning GameWorld, name strings and a
 * 5 x 15 x 6 byte frame table.
 */
public final class AnimationData {

    GameWorld game;
    String name;
    /**
     * The frame table has fixed dimensions of 5 by 15 by 6 bytes.
     */
    byte[][][] frames = new byte[5][15][6];
    String title;
    String path;
    
    public AnimationData(GameWorld world) {
        this.game = world;
    }
}
