/**
 * One entry of GameWorld.maps, the scene table built by GameWorld.initSceneTable: what the field
 * screen allows while that scene is shown.
 */
public final class MapInfo {
    /**
     * The left soft key opens the in-game menu on the field only when this is true.
     */
    boolean allowMenu = true;

    public MapInfo(boolean allowMenu) {
        this.allowMenu = allowMenu;
    }
}
