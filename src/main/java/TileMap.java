/*
 * Loads a tiled map from a binary layer file and an entity table, moves a camera that eases toward
 * a target point, and queues tiles and entity sprites for drawing at depth values passed to Draw.
 * Text lines go through parseMapLine first to set datCode and datFile. initMap then clears old
 * data, reads layers through loadMapFile, binds tile images and loads entities. render draws the
 * layers and then the entities, while followTarget moves the camera on each call and fires a
 * registered ScriptRunner callback once the camera settles near its goal. Screen size, tile size,
 * mapSize, camera, tile layers and entities are static and shared with the static helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    /**
     * Set by the constructor; used to size the visible tile grid and to cap camera positions.
     */
    static int screenWidth, screenHeight;
    /**
     * Read as signed bytes from the map file and overwritten by each layer, so the last layer's
     * values apply to all lookups.
     */
    static byte tileWidth, tileHeight;
    /**
     * {columns, rows}, also taken from the last layer read; cells are stored column by column, so
     * a cell index is column * rows + row.
     */
    static int[] mapSize = new int[2];
    /**
     * Top-left of the view in map pixels.
     */
    static int cameraX, cameraY;
    static int savedCameraX, savedCameraY;
    static GameWorld game;

    public static final short ANCHOR_TOP_LEFT = 20;
    public static final short LAYER_ALT = 30;
    public static final short LAYER_TOP = 31;
    public static final short LAYER_MAP = 2000;
    public static final short LAYER_OVERLAY = 5000;
    public static final short LAYER_BACK = 9000;
    public static final short STEP = 10;
    public static final short LAYER_LOW = 20;
    public static final short LAYER_FAR = 350;

    byte mapId;
    String mapName;
    /**
     * datCode picks the layer file, possibly remapped in parseMapLine; datFile keeps the code as
     * written and names the entity table.
     */
    String datCode, datFile;
    int bgmId;
    byte[] enemyIds;
    int enemyLevel;
    /**
     * Index into Stage.backgroundIds, read by updateBackground.
     */
    static short battleBgId;
    int scrollOffsetX, scrollOffsetY;

    public static final byte TYPE_EMPTY = 0;
    public static final byte TYPE_WALL = 1;
    public static final byte TYPE_DOOR = 2;
    public static final byte TYPE_STAIRS = 3;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_UP = 3;
    public static final byte DIR_4 = 4;
    public static final byte DIR_5 = 5;
    public static final byte DIR_6 = 6;
    public static final byte DIR_7 = 7;

    // Entity render table: {entityType, imageId, offsetX, offsetY, hitWidth, hitHeight, depthMode, hitOffsetX}
    short[][] entityTypeTable = {
        {0, 86, 0, 0, 64, 32, 0, 0},
        {1, 1, -1, -5, 16, 16, 0, 0},
        {2, 102, -16, 0, 17, 12, 0, 12},
        {3, 102, -16, 0, 17, 12, 0, 12},
        {4, 103, -16, 0, 17, 12, 0, 12},
        {5, 104, 0, 0, 0, 0, 0, 0},
        {6, 109, 0, 0, 0, 0, 0, 0},
        {7, 114, 5, 0, 21, 14, 0, 0},
        {8, 117, 0, 0, 0, 0, 0, 0},
        {9, 117, 0, -32, 192, 112, 0, 0},
        {10, 89, 0, 0, 0, 0, 0, 0},
        {11, 90, 0, 0, 48, 89, 0, 0},
        {12, 91, 0, 0, 0, 0, 0, 0},
        {13, 92, 0, 0, 0, 0, 0, 0},
        {14, 93, 0, 0, 0, 0, 0, 0},
        {15, 94, 0, 0, 48, 46, 0, 0},
        {16, 95, 0, 0, 0, 0, 0, 0},
        {17, 96, 0, 0, 0, 0, 0, 0},
        {18, 97, 0, 0, 0, 0, 0, 0},
        {19, 98, 0, 0, 16, 28, 0, 0},
        {20, 100, 0, 0, 0, 0, 0, 0},
        {21, 101, 0, 0, 0, 0, 0, 0},
        {22, 100, 8, 0, 0, 0, 0, 0},
        {23, 101, 0, 8, 0, 0, 0, 0}
    };

    // Entity data per map: {entityType, x, y, flags}
    static short[][] entities;

    /**
     * When true, render calls drawCg instead of drawing the map.
     */
    public static boolean cgShown = false;
    public static byte cgNumber;
    /**
     * Largest step in pixels that followTarget moves the camera on each axis per call.
     */
    public static byte scrollSpeed = 10;
    /**
     * Set in initMap; followTarget keeps the target this far from the view's left and top edges,
     * so it sits 20 pixels below the vertical middle.
     */
    static int centerOffsetX;
    static int centerOffsetY;
    /**
     * While true, followTarget calls fireCallback once isNear reports the camera close to its
     * goal, then clears this flag.
     */
    static boolean waitingTrigger;

    // Callback for map scroll completion
    ScriptRunner callbackTarget;
    String callbackKey;

    // Tile layer data
    static byte[][] tileLayers;
    /**
     * Flags per tile definition, indexed by getTileIndex and tested through Draw.hasFlag by
     * isPassableAt and getLayerKind.
     */
    static short[][] tileFlags;
    static String[][] tileLabels;
    static int layerCount;

    static short[][] kind29Frames = {
        {0,0,0,0,0,13,9,-1,22,0},
        {1,0,0,0,0,14,7,-2,35,0,7,13,-2,18,0,15,33,-2,7,0},
        {1,0,0,0,0,8,13,0,11,0,2,14,-2,5,0,13,11,-2,31,0,16,36,-3,4,0},
        {1,0,-2,0,0,8,21,-4,3,0,8,14,-34,10,0,8,4,-34,20,0,8,1,-3,23,0,8,13,0,11,0,3,6,-2,5,0,9,42,-11,6,0,10,45,-17,3,0,10,3,-11,45,0,17,42,-5,2,0,16,40,-20,0,0,14,3,-5,39,0,19,6,0,6,0},
        {8,13,-3,11,0,8,21,-67,3,0,8,5,-69,19,0,8,2,-38,22,0,1,0,-2,0,0,8,24,-36,0,0,19,6,0,6,0,8,23,-3,1,0,8,3,-2,21,0,8,5,-69,19,0,4,4,-6,6,0,10,46,-35,2,0,10,1,-46,47,0,10,3,-20,45,0,18,37,-4,10,0,16,33,-11,7,0,13,16,-4,26,0},
        {1,0,0,0,0,7,13,-67,18,0,6,19,-81,22,0,11,8,-63,40,0,12,25,-60,21,0,10,37,-48,11,0,10,18,-21,30,0,9,26,-25,22,0,11,8,-13,40,0,15,24,-4,16,0},
        {2,0,0,0,0},
        {3,3,0,2,0,9,39,-9,3,0,10,42,-15,0,0,10,0,-9,42,0},
        {4,3,0,4,0,10,45,-29,0,0,10,0,-40,45,0,10,2,-14,43,0},
        {6,11,-68,11,0,11,0,-50,29,0,12,17,-47,10,0,10,29,-35,0,0,10,10,-8,19,0,9,18,-12,11,0,11,0,0,29,0},
        {5,4,-10,4,0,12,1,-24,33,0,11,31,0,5,0,11,29,-1,7,0,10,20,-5,16,0,9,13,-4,23,0,10,7,-7,29,0,9,36,-33,0,0,10,0,-55,36,0,9,1,-58,35,0,10,36,-84,0,0},
        {8,13,-1,11,0,8,7,-28,17,0,8,14,-32,10,0,5,5,-18,15,0,12,2,-32,44,0,11,32,-8,16,0,11,30,-9,18,0,10,21,-13,27,0,9,14,-12,34,0,10,8,-15,40,0,9,37,-41,11,0,10,1,-63,47,0,9,2,-66,46,0,10,37,-92,11,0,1,0,-2,0,0,19,6,0,6,0,16,32,-4,8,0}
    };

    /**
     * Because the fields it sets are static, building a second TileMap overwrites the screen size,
     * the camera and the game reference for all instances.
     */
    public TileMap(GameWorld world, int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        setCamera(0, 0);
        game = world;
    }

    // ==================== MAP DATA LOADING ====================

    public void clearMapData()
    {
        // Until layers are read again, render returns early because tileLayers is null.
        tileLayers = null;
        tileFlags = null;
        tileLabels = null;
        layerCount = 0;
        System.gc();
    }

    public void parseMapLine(String line)
    {
        // A line is "key value"; unknown keys and "weather" are ignored, and a recognised key with
        // no value raises ArrayIndexOutOfBoundsException at parts[1].
        String[] parts = ScriptRunner.splitBy(line, " ");
        if (parts[0].equals("id")) {
            mapId = (byte) ScriptRunner.parseValue(parts[1]);
        } else if (parts[0].equals("name")) {
            mapName = parts[1];
        } else if (parts[0].equals("dat")) {
            datCode = parts[1];
            // For "dat 64" the layers are read from "10" while the entities still come from the
            // table named "64".
            datFile = parts[1];
            if (datCode.equals("64")) datCode = "10";
            else if (datCode.equals("63")) datCode = "9";
            else if (datCode.equals("57")) datCode = "17";
            else if (datCode.equals("36")) datCode = "17";
            else if (datCode.equals("52")) datCode = "31";
            else if (datCode.equals("58")) datCode = "16";
            else if (datCode.equals("29")) datCode = "3";
            else if (datCode.equals("13")) datCode = "4";
            else if (datCode.equals("19")) datCode = "8";
            else if (datCode.equals("77")) datCode = "6";
            else if (datCode.equals("86")) datCode = "26";
            else if (datCode.equals("73")) datCode = "69";
            else if (datCode.equals("71")) datCode = "70";
            else if (datCode.equals("73")) datCode = "72";
            else if (datCode.equals("83")) datCode = "82";
            else if (datCode.equals("21")) datCode = "82";
        } else if (!parts[0].equals("weather")) {
            if (parts[0].equals("BGM")) {
                bgmId = ScriptRunner.parseValue(parts[1]);
            } else if (parts[0].equals("enemys")) {
                // The literal "null" clears enemyIds; otherwise each comma-separated value is
                // truncated to a byte, and the return skips the clearing line.
                if (!parts[1].equals("null")) {
                    String[] items = ScriptRunner.splitBy(parts[1], ",");
                    enemyIds = new byte[items.length];
                    for (int i = 0; i < enemyIds.length; i++) {
                        enemyIds[i] = (byte) ScriptRunner.parseValue(items[i]);
                    }
                    return;
                }
                enemyIds = null;
            } else if (parts[0].equals("battleBg")) {
                battleBgId = (short) ScriptRunner.parseValue(parts[1]);
            }
        }
    }

    // ==================== CAMERA ====================

    public static void setCamera(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }

    // ==================== ENTITY RENDERING ====================

    public void drawEntities()
    {
        // Types 5, 12, 13 and 18 are never drawn here.
        if (entities == null || !GameWorld.entitiesVisible) return;
        for (int i = 0; i < entities.length; i++) {
            short type = entities[i][0];
            if (type == 5 || type == 12 || type == 13 || type == 18) continue;

            // Scenes 42 and 22 shift every entity left by five tile widths, and scene 42 also
            // shifts them up by the same amount.
            short posX = (short) (entities[i][1] + ((GameWorld.currentSceneId == 42) ? (-5 * tileWidth) : ((GameWorld.currentSceneId == 22) ? (-5 * tileWidth) : 0)));
            short posY = (short) (entities[i][2] + ((GameWorld.currentSceneId == 42) ? (-5 * tileWidth) : 0));
            // Column 3 of the entity row is passed as the flip or transform argument.
            byte flipped = (byte) entities[i][3];
            // Each table row's type equals its row number, so idx equals type for types 0 to 23;
            // unlisted types are skipped.
            int idx = findEntityType(type);

            if (idx == -1) continue;

            short offsetX = entityTypeTable[idx][2];
            short offsetY = entityTypeTable[idx][3];
            short imgId = entityTypeTable[idx][1];
            short depthMode = entityTypeTable[idx][6];
            // Depth modes other than -1, 0 and 1 keep posY as the depth.
            short layer = posY;

            // depthMode picks the last value passed to drawImage. Mode 0 makes it follow posY, so
            // posY 100 gives 122.
            switch (depthMode) {
            case -1:
                layer = 20; // LAYER_LOW
                break;
            case 0:
                layer = (short) (posY + 30 - 8); // LAYER_ALT - 8
                break;
            case 1:
                layer = 2000; // LAYER_MAP
                break;
            }

            switch (idx) {
            case 0:
                {
                    // Only for type 0: scene 12 moves the sprite 15 right and 32 down, scene 20
                    // moves it 16 left.
                    int px = posX + offsetX + ((idx == 0 && GameWorld.currentSceneId == 12) ? 15 : 0) + ((idx == 0 && GameWorld.currentSceneId == 20) ? -16 : 0);
                    int py = posY + offsetY + ((idx == 0 && GameWorld.currentSceneId == 12) ? 32 : 0);
                    Draw.drawImage(imgId, px, py, 0x24, flipped, layer);
                }
                break;
            case 5:
            case 6:
                {
                    // Type 6 is drawn at fixed depth 30 and 16 pixels higher than its row says.
                    if (idx == 6) layer = 30; // LAYER_ALT
                    int py = posY + offsetY + ((idx == 6) ? -16 : 0);
                    Draw.drawImage(imgId, posX + offsetX, py, 0x24, flipped, layer);
                }
                break;
            case 15: // Paired sprite (double draw)
                // Two copies 24 pixels apart, the first unflipped and the second flipped, whatever
                // the entity's own flag is.
                Draw.drawImage(imgId, posX + offsetX, posY + offsetY, 0x24, (byte) 0, layer);
                Draw.drawImage(imgId, posX + offsetX + 24, posY + offsetY, 0x24, (byte) 1, layer);
                break;
            case 17: // Drawn with image 95, flip inverted
                Draw.drawImage(0x5F, posX + offsetX, posY + offsetY, 0x24, (flipped == 0) ? (byte) 1 : (byte) 0, layer);
                break;
            case 20:
            case 22:
                Draw.drawImage(imgId, posX + offsetX, posY + offsetY, 0x24, flipped, layer);
                break;
            case 21:
            case 23:
                Draw.drawImage(imgId, posX + offsetX, posY + offsetY, 0x24, flipped, layer);
                break;
            default:
                if ((idx == 15 || GameWorld.currentSceneId != 53) && GameWorld.currentSceneId == 53) break;
                // Type 9 uses fixed depth 30 and type 14 uses the overlay depth 5000; other types
                // keep the depth chosen above.
                if (idx == 9) layer = 30; // LAYER_ALT
                int drawLayer = (idx == 14) ? 5000 : layer; // LAYER_OVERLAY
                Draw.drawImage(imgId, posX + offsetX, posY + offsetY, 0x24, flipped, drawLayer);
                break;
            }
        }
    }

    void loadEntities(String datName)
    {
        entities = null;
        // Each row is {type, x, y, flags}, as read by drawEntities and findEntityAt.
        entities = game.loadTable("/zs.dat", datName);
        if (GameWorld.currentSceneId == 69) {
            for (int i = 0; i < entities.length; i++) {
                // In scene 69 every entity's x is moved 9 pixels left right after loading.
                entities[i][1] -= 9;
            }
        }
    }

    void loadLayers()
    {
        // Codes 41 and 53 are read as the resources "/41.dat" and "/53.dat"; all other codes go
        // through Draw.readFile with the bare code.
        if (datCode.equals("41") || datCode.equals("53")) {
            loadMapFile(datCode + ".dat");
        } else {
            loadMapFile(datCode);
        }
        for (int i = 0; i < layerCount; i++) {
            // Slot i + 1 is the same layer + 1 that drawLayers multiplies by 400 to form tile
            // image ids.
            Draw.bindTileImages(tileLabels[i], i + 1);
        }
    }

    public void initMap()
    {
        // parseMapLine must have set datCode and datFile before this runs, since both are
        // dereferenced. With a 240 by 320 screen the centre offsets come to 120 and 180.
        clearMapData();
        entities = null;
        centerOffsetX = screenWidth / 2;
        centerOffsetY = screenHeight / 2 + 20;
        loadLayers();
        loadEntities(datFile);
    }

    public void clearScreen(Graphics g)
    {
        g.setColor(0);
        // Always fills a 240 by 320 rectangle at the camera point, whatever the screen size is.
        g.fillRect(cameraX, cameraY, 240, 320);
    }

    void drawCg()
    {
        // A cgNumber of 1 shows image 15, any other value except -1 shows image 0, and -1 leaves
        // only the queued fill.
        GameWorld.queueScreenFill(0, LAYER_MAP);
        int imgId = 0;
        switch (cgNumber) {
        case 1:  imgId = 15; break;
        }
        if (cgNumber != -1) {
            Draw.drawImage(imgId, cameraX, cameraY, ANCHOR_TOP_LEFT, (byte) 0, LAYER_MAP);
        }
    }

    public void render(Graphics g)
    {
        if (GameWorld.currentSceneId == 78) {
            // Scene 78 shows only image 3 at the origin at depth 0.
            Draw.drawImage(3, 0, 0, ANCHOR_TOP_LEFT, DIR_DOWN, 0);
            return;
        }
        // Nothing is drawn until a map has loaded, except in scene 78.
        if (tileLayers == null) return;
        if (cgShown) {
            drawCg();
        } else {
            // Layers are queued before entities; the final order comes from the depth values, not
            // the call order.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawLayers(g);
            drawEntities();
        }
    }

    // ==================== CAMERA CONTROL ====================

    public int clampCameraX(int x)
    {
        // With 30 columns of 16 pixels (480 wide), a 240-pixel screen and centerOffsetX 120, x =
        // 500 becomes 380 and is then capped at 240. A map narrower than the screen makes the cap
        // negative, and the short casts wrap values past 32767.
        x = (short) Math.max((short) (x - centerOffsetX), 0);
        x = (short) Math.min(x, mapSize[0] * tileWidth - screenWidth);
        return x;
    }

    public int clampCameraY(int y)
    {
        y = (short) Math.max((short) (y - centerOffsetY), 0);
        y = (short) Math.min(y, mapSize[1] * tileHeight - screenHeight);
        return y;
    }

    public void followTarget(int targetX, int targetY)
    {
        // The camera does not move at all while a popup is showing.
        if (Clock.screenState == Clock.STATE_POPUP) return;

        // With scrollSpeed 10, centerOffsetX 120, cameraX 0 and targetX 200, the gap of 80 shrinks
        // by 10 per call until it reaches 10, and then the camera snaps exactly to 80.
        if (Math.abs(targetX - cameraX - centerOffsetX) > scrollSpeed) {
            if (targetX - cameraX - centerOffsetX >= scrollSpeed) {
                cameraX += scrollSpeed;
            } else {
                cameraX -= scrollSpeed;
            }
        } else {
            cameraX = (short) (targetX - centerOffsetX);
        }
        cameraX = (short) Math.max(cameraX, 0);
        // In the two battle states the right limit comes from Stage.pixelWidth instead of the tile
        // map width.
        cameraX = (short) Math.min(cameraX, ((Clock.screenState == Clock.STATE_BATTLE_RUNNING || Clock.screenState == Clock.STATE_BATTLE_FROZEN) ? Stage.pixelWidth : mapSize[0] * tileWidth) - screenWidth);

        if (Math.abs(targetY - cameraY - centerOffsetY) > scrollSpeed) {
            if (targetY - cameraY - centerOffsetY >= scrollSpeed) {
                cameraY += scrollSpeed;
            } else {
                cameraY -= scrollSpeed;
            }
        } else {
            cameraY = (short) (targetY - centerOffsetY);
        }
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);

        // The callback fires at most once per arming of waitingTrigger.
        if (waitingTrigger && isNear(targetX, targetY)) {
            waitingTrigger = false;
            fireCallback();
        }
    }

    public boolean isNear(int targetX, int targetY)
    {
        byte tolerance = 6;
        // Computes where followTarget would finally park the camera, using the same clamps, and
        // reports whether both axes are within 5 pixels of that spot.
        short targetCamX = (short) (targetX - centerOffsetX);
        targetCamX = (short) Math.max(targetCamX, 0);
        targetCamX = (short) Math.min(targetCamX, ((Clock.screenState == Clock.STATE_BATTLE_RUNNING || Clock.screenState == Clock.STATE_BATTLE_FROZEN) ? Stage.pixelWidth : mapSize[0] * tileWidth) - screenWidth);
        short targetCamY = (short) (targetY - centerOffsetY);
        targetCamY = (short) Math.max(targetCamY, 0);
        targetCamY = (short) Math.min(targetCamY, mapSize[1] * tileHeight - screenHeight);

        if (Math.abs(cameraX - targetCamX) >= tolerance || Math.abs(cameraY - targetCamY) >= tolerance) return false;
        return true;
    }

    public void setCallback(ScriptRunner listener, String key)
    {
        // Replaces any listener still pending; only the latest one is called.
        callbackTarget = listener;
        callbackKey = key;
    }

    public void fireCallback()
    {
        // The listener is cleared after finishStep returns, so any callback registered during
        // finishStep is dropped here.
        if (callbackTarget != null) {
            callbackTarget.finishStep(callbackKey);
            callbackTarget = null;
            callbackKey = null;
        }
    }

    // ==================== BOUNDS & MAP ACCESS ====================

    public boolean inBounds(int x, int y)
    {
        // Works in pixels: x may run from 0 to mapSize[0] * tileHeight - tileHeight and y from
        // tileHeight - 1 to mapSize[1] * tileHeight.
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight) return false;
        if (y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;
        return true;
    }

    public boolean isWalkable(int x, int y)
    {
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight) return false;
        if (y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;
        // Outside scene 78, a spot where both layer 0 and layer 1 are empty is never walkable.
        // Otherwise the topmost non-empty layer alone decides.
        if (GameWorld.currentSceneId != 78 && getLayerValue(x, y, 0) == -1 && getLayerValue(x, y, 1) == -1) {
            return false;
        }
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            if (getLayerValue(x, y, layer) != -1) return isPassableAt(x, y, layer);
        }
        // Reached only when no layer has a tile at the spot, which outside scene 78 the check
        // above has already rejected.
        return true;
    }

    public boolean isPassableAt(int x, int y, int layer)
    {
        if (getLayerValue(x, y, layer) == -1) return false;
        // An empty cell counts as blocked; otherwise the flags of the tile's definition are tested
        // with selector 0x0f.
        return Draw.hasFlag(tileFlags[layer][getTileIndex(getLayerValue(x, y, layer))], (byte) 0x0f);
    }

    public int getLayerKind(int tileVal, int layer)
    {
        // Returns -1 for an empty cell, 1 when flag 0x0e is set, 2 when only 0x0d is set, and 0
        // otherwise; drawLayers turns these kinds into depths.
        if (tileVal == -1) return -1;
        if (Draw.hasFlag(tileFlags[layer][getTileIndex(tileVal)], (byte) 0x0e)) return 1;
        if (Draw.hasFlag(tileFlags[layer][getTileIndex(tileVal)], (byte) 0x0d)) return 2;
        return 0;
    }

    public static byte getLayerValue(int x, int y, int layer)
    {
        // With 16-pixel tiles and 20 rows, point (40, 70) is column 2, row 4, which gives index
        // 44. An index outside the array returns -1, the same value as an empty cell.
        int idx = x / tileWidth * mapSize[1] + y / tileHeight;
        if (idx >= 0 && idx < tileLayers[layer].length) {
            return tileLayers[layer][idx];
        }
        return -1;
    }

    /**
     * Tile bytes arrive sign-extended: -63 (0xC1) gives direction 3 and index 1, while -1 gives
     * index 63, so callers check for -1 before using the index.
     */
    public static int getTileDirection(int tile) { return (tile >> 6) & 3; }
    public static int getTileBit6(int tile) { return (tile << 1 >> 7) & 1; }
    public static int getTileIndex(int tile) { return tile & 0x3F; }

    /**
     * Maps a signed byte to 0 to 255; -1 becomes 255. Used for the layer count and the map
     * dimensions.
     */
    static int toUnsigned(byte val)
    {
        int r = val;
        if (val < 0) r = val + 256;
        return r;
    }

    public void updateBackground()
    {
        // For background ids 1, 299 and 302 an image is fetched through Draw.getImage and the
        // result is discarded.
        switch (Stage.backgroundIds[battleBgId]) {
        case 1:   Draw.getImage(1); break;
        case 299: Draw.getImage(298); break;
        case 302: Draw.getImage(301); break;
        }
    }

    public static void drawTiledBg(int imgId, int y, int speed, int layer)
    {
        int imgW = Draw.getImage(imgId).getWidth();
        int imgH = Draw.getImage(imgId).getHeight();
        int numTiles = screenWidth / imgW + 2;
        // The strip scrolls at speed percent of the camera's speed: speed 100 moves with the
        // camera and speed 50 at half its rate.
        int offsetX = cameraX * speed * 10 / 1000;

        // With cameraX 500, speed 50 and a 176-pixel image, the offset starts at 250 and steps to
        // 426, the first start within one image width of the view's left edge.
        while (cameraX - offsetX >= imgW) {
            offsetX += imgW;
        }

        // A 240-pixel screen with 176-pixel images draws 3 copies, from 426 to 954, covering the
        // view from 500 to 740.
        for (int i = 0; i < numTiles; i++) {
            Draw.drawRegion(imgId, offsetX + i * imgW, y, 0, 0, imgW, imgH, ANCHOR_TOP_LEFT, (byte) 0, layer);
        }
    }

    // ==================== ENTITY HELPERS ====================

    int findEntityType(int type)
    {
        // Linear search on column 0; returns the first matching row, or -1.
        for (int i = 0; i < entityTypeTable.length; i++) {
            if (entityTypeTable[i][0] == type) return i;
        }
        return -1;
    }

    public int findEntityAt(int px, int py)
    {
        if (entities == null) return -1;
        for (int i = 0; i < entities.length; i++) {
            short type = entities[i][0];
            if (type == 15 && GameWorld.currentSceneId == 53) continue; // special paired entity

            int idx = findEntityType(type);
            int shiftX = 0;
            if (idx == -1) continue;

            // Columns 2 and 7 are read from the row numbered by type, which is the same row as idx
            // for the listed types.
            short offsetX = entityTypeTable[type][2];
            short boxW = entityTypeTable[idx][4];
            short boxH = entityTypeTable[idx][5];
            if (boxW == 0 || boxH == 0) continue;

            shiftX = ((GameWorld.currentSceneId == 42) ? (-5 * tileWidth) : ((GameWorld.currentSceneId == 22) ? (-5 * tileWidth) : 0));
            int entX = entities[i][1] + shiftX + offsetX + entityTypeTable[type][7];
            if (px < entX || px >= entX + boxW) continue;

            int entY = entities[i][2] + ((GameWorld.currentSceneId == 42) ? (-5 * tileWidth) : 0);
            // The box extends upward from the entity's y, with both edges excluded, and type 9 is
            // raised by 32. A type 7 entity at (100, 200) is hit for x from 105 to 125 and y from
            // 187 to 199.
            if (py >= entY + ((type == 9) ? -32 : 0) || py <= entY + ((type == 9) ? -32 : 0) - boxH) continue;

            return i;
        }
        return -1;
    }

    public int getTileIndexAt(int x, int y, int layer)
    {
        return getTileIndex(getLayerValue(x, y, layer));
    }

    // ==================== MAP FILE LOADING ====================

    public void loadMapFile(String fileName)
    {
        // The file holds a layer count byte, then for each layer: column, row, tile width and tile
        // height bytes, columns * rows tile bytes, a short definition count, and for each
        // definition a length byte, that many label bytes and a short flag word.
        DataInputStream dis;

        if (fileName.equals("41.dat") || fileName.equals("53.dat")) {
            InputStream is = TileMap.class.getResourceAsStream("/" + fileName);
            // A missing resource returns with the previous state untouched, which after initMap
            // means no layers, so render draws nothing.
            if (is == null) return;
            dis = new DataInputStream(is);
        } else {
            dis = new DataInputStream(new ByteArrayInputStream(Draw.readFile(fileName)));
        }

        try {
            layerCount = toUnsigned(dis.readByte());
            tileLayers = new byte[layerCount][];
            tileFlags = new short[layerCount][];
            tileLabels = new String[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
                mapSize[0] = toUnsigned(dis.readByte()); //列 Columns
                mapSize[1] = toUnsigned(dis.readByte()); //行 Rows
                tileWidth = dis.readByte();
                tileHeight = dis.readByte();
                int total = mapSize[0] * mapSize[1];
                tileLayers[layer] = new byte[total];
                dis.readFully(tileLayers[layer]);
                short count = dis.readShort();
                tileLabels[layer] = new String[count];
                tileFlags[layer] = new short[count];
                for (int i = 0; i < count; i++) {
                    byte[] buf = new byte[dis.readByte()];
                    dis.readFully(buf);
                    // Label bytes are turned into a String using the platform default charset.
                    tileLabels[layer][i] = new String(buf);
                    tileFlags[layer][i] = dis.readShort();
                }
            }
            dis.close();
        } catch (IOException e) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    // ==================== TILE LAYER RENDERING ====================

    public void drawLayers(Graphics g)
    {
        // startIdx is the cell under the camera's top-left corner. The extra 2 columns and rows
        // cover tiles cut off at the edges, so a 240 by 320 screen with 16-pixel tiles visits 17
        // by 22 cells.
        int startIdx = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        int numCols = screenWidth / tileWidth + 2;
        int numRows = screenHeight / tileHeight + 2;

        for (int c = 0; c < numCols; c++) {
            int colStart = startIdx + c * mapSize[1];
            for (int idx = colStart; idx < colStart + numRows; idx++) {
                // Layer 1's length is used as the bound for all layers.
                if (idx >= tileLayers[1].length || idx < 0) continue;
                int tileX = idx / mapSize[1] * tileHeight;
                int tileY = idx % mapSize[1] * tileWidth;

                for (int layer = 0; layer < layerCount; layer++) {
                    int tileIdx = getTileIndex(tileLayers[layer][idx]);
                    int kind = getLayerKind(tileLayers[layer][idx], layer);
                    if (kind == -1) continue;

                    // Layer 0 is always drawn at depth 0. On the layers above it, kind 1 goes to
                    // depth 2000 and kind 2 to tileY + 63, which sorts it among entities whose
                    // depth follows posY.
                    int drawLayer = 0;
                    if (layer != 0) {
                        switch (kind) {
                        case 1:  drawLayer = LAYER_MAP; break;
                        case 2:  drawLayer = tileY + 31 + 32; break;
                        }
                    }
                    // Layer 1, tile 5 uses image 805.
                    int imageId = 400 * (layer + 1) + tileIdx;
                    int dir = getTileDirection(tileLayers[layer][idx]);
                    Draw.drawRegion(imageId, tileX, tileY, 0, 0, tileWidth, tileHeight, ANCHOR_TOP_LEFT, (byte) dir, drawLayer);
                }
            }
        }
    }
}
