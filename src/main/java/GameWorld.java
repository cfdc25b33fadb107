import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world: current map and actors, the party roster, the bag, gold, story flags and the data
 * loaders. Clock builds exactly one (in its constructor); every field is static, so callers reach
 * the same values as GameWorld.x or through the instance.
 */
public final class GameWorld {

    public static GameWorld instance;

    // ==================== DATA FILES ====================

    /** Images preloadImages preloads. */
    static final int[] PRELOADED_IMAGES = { 132, 135, 137, 148, 150, 151, 276 };
    /** Party base stats read by loadHeroStats: a short sheet of 5 rows of 12 values. */
    static final String ROLE_FILE = "/data/role.bin";
    static final String EQUIP_FILE = "/data/equip.txt";
    static final String ITEM_FILE = "/data/item.txt";
    static final String TALENT_FILE = "/data/talent.txt";

    // ==================== WORLD, MAP, ACTORS, CAMERA ====================

    static TileMap view;
    static MapObject[] actors;
    static byte focusActor;
    static byte playerActor;
    /** Index of the controlled actor; the camera centres on it and the save takes its position. */
    static byte controlledActor;
    /** Current scene id. */
    static int currentSceneId;
    /** Scene id loaded when the fade-out ends. */
    static int nextSceneId;
    /** Loading step counter driven by loadSceneStep; the loading bar spans 40 steps. */
    static int loadStep;
    static final int LOAD_STEPS = 40;
    /** Entry point for the next scene load; -1 keeps the position given by the scene. */
    static short entryX = -1;
    static short entryY = -1;
    static short entryDirection = -1;
    static boolean entryVisible = true;
    /** Scene table built by initSceneTable, indexed by scene id. */
    static MapInfo[] maps;
    static int mapIndex;
    static final int SCENE_COUNT = 100;
    static int fixedCameraX;
    static int fixedCameraY;
    static boolean fixedCamera;
    static boolean cameraLocked;
    static byte sceneBackground;
    static boolean entitiesVisible = true;
    static boolean effectsAndSparkleVisible = true;
    static boolean effectsVisible = true;
    static boolean gameShown;
    static boolean gameShown2;
    static boolean eventActive;
    static int menuDirty;
    static boolean flagNew;
    static int animFrame;
    static boolean animOn;
    static String cgName;

    // ==================== PARTY ====================

    /** Roster of the five playable characters, indexed by character id. */
    static Fighter[] fighters;
    static final int ROSTER_SIZE = 5;
    /** Active party, at most three character ids. */
    static byte[] party_ids;
    static byte[] party_order;
    static int partySlot;
    static int partyCursor;
    static byte playerIndex;
    /** The ending has been reached: the fade-out then goes to the closing screen (state 16). */
    static boolean endingReached;

    // ==================== BAG, ITEMS, GOLD ====================

    /** The bag: rows {count, flag, id}; flag 1 indexes items, 0 indexes equips; count 0 is empty. */
    static byte[][] bagRows;
    static int bagSize = 48;
    static UnitData[] items;
    static ActionData[] equips;
    static int gold;
    static final int STACK_MAX = 99;

    // ==================== FLAGS ====================

    static byte[] taskFlags;
    /** Fill count of taskFlags. */
    static byte taskFlagCount;
    static final int TASK_FLAG_MAX = 64;
    static boolean battleInProgress;
    static boolean ticketBattleStarted;
    static boolean roaming = true;
    static boolean battleActive;
    static boolean bombDisabled;
    static boolean editorBombDisabled;
    /** One step in this many meets an enemy on a map with an enemys list. */
    static final int ENCOUNTER_ODDS = 16;
    static byte selectedCode;
    static boolean aiDisabled;
    static int shakeTimer;
    static short[][] bossCrackMotion;
    static short[][] bossCrackFrames;
    static boolean screenFlashOn;
    static int flashTime;
    static int flashColor;

    // ==================== BATTLE ====================

    static Stage battleStage;
    static GameState state;
    static boolean battleSpirit;
    static boolean battleIgnite;
    /** Enemy ids queued for the coming battle by queueEnemy. */
    static byte[] enemyQueue = new byte[0];
    /** Damage popups {imageId, value, x, y, timer}. */
    static Vector damagePopups = new Vector();

    // ==================== SCRIPTS, INPUT ====================

    static boolean scriptPress;
    static int scriptPressKey;
    static int awaitedKey = -1;
    static boolean pendingStop;
    static ScriptRunner inputRunner;
    static String inputLabel;
    static String teachInfo;

    public GameWorld() {
        instance = this;
        view = new TileMap(this, 240, 320);
        editor = new EditorScreen(this);
        new SpriteEffects(this);
        state = new GameState(this);
        bagRows = new byte[bagSize][3];
        clearBag();
        taskFlags = new byte[TASK_FLAG_MAX];
        party_ids = new byte[] { 0 };
        party_order = party_ids;
    }

    // ==================== START-UP ====================

    /**
     * Builds the scene table: one descriptor per scene id, every scene allowing the field menu.
     */
    public void initSceneTable() {
        maps = new MapInfo[SCENE_COUNT];
        for (int i = 0; i < SCENE_COUNT; i++) {
            maps[i] = new MapInfo(true);
        }
        mapIndex = 0;
    }

    /**
     * Preloads the images every menu screen draws from: the panel and dialogue background, the
     * UI skin, arrows, digit strips and screen titles.
     */
    public void preloadImages() {
        for (int i = 0; i < PRELOADED_IMAGES.length; i++) {
            Draw.getImage(PRELOADED_IMAGES[i]);
        }
    }

    /**
     * Reads the five party members' base stat rows into FighterTable.heroBaseStats.
     */
    public void loadHeroStats() {
        FighterTable.heroBaseStats = loadShortSheet(ROLE_FILE);
    }

    /**
     * Reads the equipment records. Line: id#name#type#value#price#droppable#b0,b1,...,b13#desc
     */
    public void loadEquipment() {
        String[] lines = readLines(EQUIP_FILE);
        equips = new ActionData[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = ScriptRunner.splitBy(lines[i], "#");
            ActionData equip = new ActionData(this);
            int id = Integer.parseInt(parts[0]);
            equip.name = equip.itemName = parts[1];
            equip.equipType = (byte) Integer.parseInt(parts[2]);
            equip.value = (short) Integer.parseInt(parts[3]);
            equip.price = (short) Integer.parseInt(parts[4]);
            equip.droppable = parts[5].equals("1");
            String[] bonus = ScriptRunner.splitBy(parts[6], ",");
            equip.bonusValues = new short[14];
            for (int b = 0; b < bonus.length && b < 14; b++) {
                equip.bonusValues[b] = (short) Integer.parseInt(bonus[b]);
            }
            equip.description = equip.itemDesc = parts[7];
            equips[id] = equip;
        }
    }

    /**
     * Reads the item records. Line:
     * id#name#kind#type#value#price#effect#hp#mp#percentHeal#cooldownTurns#unlocked#desc
     */
    public void loadItems() {
        String[] lines = readLines(ITEM_FILE);
        items = new UnitData[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = ScriptRunner.splitBy(lines[i], "#");
            UnitData item = new UnitData(this);
            int id = Integer.parseInt(parts[0]);
            item.name = item.itemName = parts[1];
            item.kind = (byte) Integer.parseInt(parts[2]);
            item.type = (byte) Integer.parseInt(parts[3]);
            item.value = (short) Integer.parseInt(parts[4]);
            item.price = (short) Integer.parseInt(parts[5]);
            item.effect = (byte) Integer.parseInt(parts[6]);
            item.hpAmount = item.flatHeal = (short) Integer.parseInt(parts[7]);
            item.mpAmount = (short) Integer.parseInt(parts[8]);
            item.percentHeal = (short) Integer.parseInt(parts[9]);
            item.cooldownTurns = (byte) Integer.parseInt(parts[10]);
            item.unlocked = (byte) Integer.parseInt(parts[11]);
            item.description = item.itemDesc = parts[12];
            items[id] = item;
        }
    }

    /**
     * Reads the skill tree texts into Clock's [5][15] tables. Line: hero#skill#level#price#name#desc
     */
    public void loadTalents() {
        String[] lines = readLines(TALENT_FILE);
        for (int i = 0; i < lines.length; i++) {
            String[] parts = ScriptRunner.splitBy(lines[i], "#");
            int hero = Integer.parseInt(parts[0]);
            int skill = Integer.parseInt(parts[1]);
            Clock.skillCostCounts[hero][skill] = (byte) Integer.parseInt(parts[2]);
            Clock.skillMaxLevels[hero][skill] = (byte) Integer.parseInt(parts[3]);
            Clock.skillNames[hero][skill] = parts[4];
            Clock.skillDescriptions[hero][skill] = parts[5];
        }
    }

    /**
     * Builds the roster: one Fighter per playable character at level 1 with full hp.
     */
    public void initFighters() {
        fighters = new Fighter[ROSTER_SIZE];
        for (int i = 0; i < ROSTER_SIZE; i++) {
            Fighter fighter = new Fighter(this);
            fighters[i] = fighter;
            fighter.index = (byte) i;
            fighter.characterId = (byte) i;
            fighter.mode = 0;
            // No special move learned yet (the skill tree teaches specialLevel 1 and 2).
            fighter.specialLevel = 0;
            fighter.setCharLevel(1);
        }
    }

    /**
     * Resets the actor and camera choices: actor 0 is controlled and followed.
     */
    public void resetFocusAndCamera() {
        playerActor = 0;
        focusActor = 0;
        controlledActor = 0;
        fixedCamera = false;
        cameraLocked = false;
    }

    /**
     * Starts a new game: empty bag, no gold, no flags, a fresh roster, no task log, the skill tree
     * closed and as it ships, first scene at the position its scene text gives.
     */
    public void startNewGame() {
        clearBag();
        gold = 0;
        for (int i = 0; i < taskFlags.length; i++) {
            taskFlags[i] = 0;
        }
        taskFlagCount = 0;
        for (int i = 0; i < Clock.partySlots.length; i++) {
            Clock.partySlots[i] = -1;
        }
        for (int i = 0; i < Clock.currentTasks.length; i++) {
            Clock.currentTasks[i] = 0;
        }
        for (int i = 0; i < Clock.finishedTasks.length; i++) {
            Clock.finishedTasks[i] = 0;
        }
        Clock.currentTaskCount = Clock.finishedTaskCount = 0;
        Clock.growthMenuEnabled = false;
        FighterTable.resetUpgrades();
        FighterTable.resetLocks();
        SceneLoader.resetFlags();
        initFighters();
        resetFocusAndCamera();
        party_ids = new byte[] { 0 };
        party_order = party_ids;
        actors = null;
        entryX = entryY = entryDirection = -1;
        entryVisible = true;
        endingReached = false;
        battleInProgress = false;
        ticketBattleStarted = false;
        battleActive = false;
        currentSceneId = nextSceneId = 1;
        loadStep = 0;
    }

    /**
     * Called when the slot read by loadRecord is empty; the world is left as it is.
     */
    public void onEmptySlot() {
    }

    // ==================== DATA LOADERS ====================

    static InputStream open(String path) {
        return GameWorld.class.getResourceAsStream(path);
    }

    static String[] readLines(String path) {
        return ScriptRunner.splitBy(SceneLoader.readResourceText(path), "\n");
    }

    /**
     * Byte sheet: u2 row count, then per row u1 length and that many signed bytes. The UI clip
     * tables ({x, y, w, h} rows) and the clip and frame tables of sprite sheets are stored so.
     */
    static byte[][] readByteSheet(String path) {
        byte[][] rows = null;
        try {
            DataInputStream in = new DataInputStream(open(path));
            rows = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new byte[in.readUnsignedByte()];
                in.readFully(rows[i]);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rows;
    }

    /**
     * Short sheet: u2 row count, then per row u2 length and that many shorts.
     */
    static short[][] readShortSheet(DataInputStream in) throws java.io.IOException {
        short[][] rows = new short[in.readUnsignedShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readUnsignedShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    public static short[][] loadShortSheet(String path) {
        short[][] rows = null;
        try {
            DataInputStream in = new DataInputStream(open(path));
            rows = readShortSheet(in);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rows;
    }

    /**
     * One entry of a pack (read through Draw.readEntry) in short sheet form; null when absent.
     */
    public short[][] loadTable(String file, String key) {
        byte[] data = Draw.readEntry(file, key);
        if (data == null) {
            return null;
        }
        short[][] rows = null;
        try {
            rows = readShortSheet(new DataInputStream(new java.io.ByteArrayInputStream(data)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rows;
    }

    // ==================== SCENES ====================

    /**
     * Loads the scene currentSceneId one step per call; true once every step has run.
     */
    public boolean loadSceneStep() {
        loadStep++;
        switch (loadStep) {
            case 2:
                if (pendingStop) {
                    MidiPlayer.pause();
                    pendingStop = false;
                }
                Draw.releaseImagesExcept(new int[0]);
                SceneLoader.clearEvents();
                actors = null;
                break;
            case 3:
                mapIndex = currentSceneId;
                view.clearMapData();
                SceneLoader.loadScene(currentSceneId);
                break;
            case 4:
                view.initMap();
                break;
            case 5:
                if (entryX != -1) {
                    actors[controlledActor].placeAt(entryX, entryY, entryDirection);
                    actors[controlledActor].visible = entryVisible;
                }
                entryX = entryY = entryDirection = -1;
                entryVisible = true;
                break;
            case 6:
                MidiPlayer.play(view.bgmId, -1);
                SceneLoader.playerControl = true;
                break;
            default:
                break;
        }
        return loadStep >= LOAD_STEPS;
    }

    public static void setEntryPoint(int x, int y, int dir, boolean visible) {
        entryX = (short) x;
        entryY = (short) y;
        entryDirection = (short) dir;
        entryVisible = visible;
    }

    /**
     * Leaves the current scene for sceneId through the fade-out (state 14), whose end loads it.
     */
    public static void loadScene(int sceneId) {
        nextSceneId = sceneId;
        Clock.setState(Clock.STATE_FADE_TO_BLACK);
    }

    /**
     * Installs the actors parsed by SceneLoader.loadScene.
     */
    public static void setActors(Vector npcs) {
        actors = new MapObject[npcs.size()];
        npcs.copyInto(actors);
    }

    /**
     * An event returned: the player has control again and the actor it talked to (paused by the
     * sprite trigger) moves again.
     */
    public static void resumeAfterEvent() {
        SceneLoader.playerControl = true;
        for (int i = 0; i < actors.length; i++) {
            actors[i].paused = false;
        }
    }

    public static void unloadScene() {
    }

    /**
     * Script showCG: the picture /img/<filename>.png over a black screen, in TileMap's CG mode
     * (as showCG1's pictures, with no numbered picture) until CGEnd.
     */
    public static void showCG(String filename) {
        cgName = filename;
        TileMap.cgNumber = -1;
        TileMap.cgShown = true;
    }

    /**
     * Script gameOver: the story is finished. The fade (state 14) then shows the ending text
     * (state 16) and returns to the title.
     */
    public static void gameOver() {
        endingReached = true;
        Clock.setState(Clock.STATE_FADE_TO_BLACK);
    }

    // ==================== FIELD ====================

    /**
     * Runs every paint, whatever the screen: counts the timed effects down and queues the screen
     * flash (flash/screenWhite: flashColor for flashTime frames; screenFlash: white every other
     * frame while on) and the tutorial line of teachInfo. Draw shakes the picture while
     * shakeTimer runs.
     */
    public void tickWorld() {
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (flashTime > 0 || screenFlashOn && Clock.animFrame % 2 == 0) {
            Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true, 20, flashTime > 0 ? flashColor : 0xffffff, 9990);
        }
        if (flashTime > 0) {
            flashTime--;
        }
        if (teachInfo != null) {
            Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY + 20, 240, 24, true, 20, 0x3A5EE1, 9900);
            Draw.drawText(Draw.KIND_TEXT, teachInfo, TileMap.cameraX + 120, TileMap.cameraY + 40, 33, 0xFFFFFF, 9900);
        }
    }

    /**
     * Field mode (state 7): scene events, then the world.
     */
    public void updateField() {
        SceneLoader.updateEvents();
        updateWorld();
    }

    public void updateWorld() {
        if (actors == null) {
            return;
        }
        // updateAi runs the scripted walks and pauses (move, stop), then updateState.
        for (int i = 0; i < actors.length; i++) {
            actors[i].updateAi();
        }
        meetEnemy(actors[controlledActor]);
        if (fixedCamera) {
            view.followTarget(fixedCameraX, fixedCameraY);
        } else {
            view.followTarget(actors[focusActor].posX + 8, actors[focusActor].posY - 8);
        }
    }

    /**
     * The enemies of the map's enemys list are met on it while walking (明雷): each tile the
     * player walks onto under its own control meets one of them at ENCOUNTER_ODDS, and the
     * battle starts as a scripted one does. None are met while changeBomb, the editor's switch
     * or the no-encounter item holds.
     */
    static void meetEnemy(MapObject hero) {
        if (hero.state == MapObject.ACT_WALK && hero.moved && hero.posX == hero.cellX && hero.posY == hero.cellY + 1
                && view.enemyIds != null && SceneLoader.playerControl && Clock.screenState == Clock.STATE_FIELD_MAP && !bombDisabled && !editorBombDisabled
                && !MapObject.noEncounterMode && Draw.randomInt(0, ENCOUNTER_ODDS) == 0) {
            queueEnemy(view.enemyIds[Draw.randomInt(0, view.enemyIds.length)]);
            startBattle(false, false);
        }
    }

    public void drawWorld(Graphics g) {
        view.render(g);
        if (TileMap.cgShown && TileMap.cgNumber == -1) {
            Draw.drawImage(Draw.findImage(cgName), TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, TileMap.LAYER_MAP);
        }
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].draw();
        }
    }

    /**
     * Key press on the field: an awaited script key resumes its script, other keys move the
     * controlled actor.
     */
    public void handleKey(int key) {
        if (takeInput(key)) {
            return;
        }
        if (actors != null) {
            actors[controlledActor].handleKey(key);
        }
    }

    /**
     * Key release on the field: the controlled actor stops at its next cell.
     */
    public void handleKeyRelease(int key) {
        if (actors != null) {
            actors[controlledActor].requestStop();
        }
    }

    /**
     * Free cell test for map objects: index of the visible actor standing on the cell, or -1.
     */
    public int findActorAt(int cellX, int cellY) {
        if (actors == null) {
            return -1;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].visible && actors[i].cellX == cellX && actors[i].cellY == cellY) {
                return i;
            }
        }
        return -1;
    }

    public int getFixedCameraX() {
        return fixedCameraX;
    }

    // ==================== PARTY ====================

    /**
     * Experience needed for the next level, capped at 32767 from level 19 on so that the
     * experience a save keeps as a short always fits.
     */
    public int expToNextLevel(int level) {
        return Math.min(100 * level * level, 32767);
    }

    /**
     * Hp a skill heals: the skill value read as a percentage of maxHp.
     */
    public int calcEffectAmount(short percent, int maxHp, int extra) {
        return maxHp * percent / 100 + extra;
    }

    public static void healAll() {
        for (int i = 0; i < fighters.length; i++) {
            fighters[i].hp = fighters[i].maxHp;
            fighters[i].energy = fighters[i].maxEnergy;
        }
    }

    public static void addPending(Fighter fighter, int seedIndex) {
    }

    // ==================== BAG ====================

    static void clearBag() {
        for (int i = 0; i < bagRows.length; i++) {
            clearBagRow(i, bagRows);
        }
    }

    /**
     * Puts row = {count, flag, id} into the bag: items stack on their row, each piece of equipment
     * takes a row of its own.
     */
    public static void addToBag(byte[] row, byte[][] inventory) {
        if (row[1] == 1) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i][0] != 0 && inventory[i][1] == 1 && inventory[i][2] == row[2]) {
                    inventory[i][0] = (byte) Math.min(STACK_MAX, inventory[i][0] + row[0]);
                    return;
                }
            }
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i][0] == 0) {
                    inventory[i][0] = (byte) Math.min(STACK_MAX, row[0]);
                    inventory[i][1] = 1;
                    inventory[i][2] = row[2];
                    return;
                }
            }
        } else {
            int left = row[0];
            for (int i = 0; i < inventory.length && left > 0; i++) {
                if (inventory[i][0] == 0) {
                    inventory[i][0] = 1;
                    inventory[i][1] = 0;
                    inventory[i][2] = row[2];
                    left--;
                }
            }
        }
    }

    /**
     * True when the bag has an empty row.
     */
    public static boolean bagHasRoom(byte[][] inventory) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties one bag row.
     */
    public static void clearBagRow(int row, byte[][] inventory) {
        inventory[row][0] = 0;
        inventory[row][1] = 0;
        inventory[row][2] = -1;
    }

    /**
     * Takes amount from bag row; an emptied row is cleared. With switchState Clock then moves to
     * nextState.
     */
    public static void takeFromBagRow(int row, int amount, int nextState, boolean switchState) {
        bagRows[row][0] = (byte) (bagRows[row][0] - amount);
        if (bagRows[row][0] <= 0) {
            clearBagRow(row, bagRows);
        }
        if (switchState) {
            Clock.setState((byte) nextState);
        }
    }

    /**
     * Equips the piece in bag row into slot category of a fighter's slot table {occupied, 0, id};
     * a piece already in the slot goes back into that bag row.
     */
    public static void equipFromBag(byte[][] slots, byte[][] inventory, byte category, byte row) {
        byte oldOccupied = slots[category][0];
        byte oldId = slots[category][2];
        slots[category][0] = 1;
        slots[category][2] = inventory[row][2];
        if (oldOccupied != 0) {
            inventory[row][0] = 1;
            inventory[row][1] = 0;
            inventory[row][2] = oldId;
        }
    }

    public static byte[][] appendRow(byte[][] rows, byte[] row) {
        byte[][] result = new byte[rows.length + 1][];
        System.arraycopy(rows, 0, result, 0, rows.length);
        result[rows.length] = row;
        return result;
    }

    public static byte[] appendByte(byte[] values, byte value) {
        byte[] result = new byte[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    public static void giveItem(int itemId, int roleIndex) {
        addToBag(new byte[] { 1, 1, (byte) itemId }, bagRows);
    }

    public static void giveEquip(int equipId) {
        addToBag(new byte[] { 1, 0, (byte) equipId }, bagRows);
    }

    public static void addMoney(int delta) {
        gold += delta;
    }

    // ==================== BATTLE ====================

    /**
     * Queues enemy enemyId for the coming battle.
     */
    public static void queueEnemy(int enemyId) {
        enemyQueue = appendByte(enemyQueue, (byte) enemyId);
    }

    /**
     * Leaves the field for the battle loading screen (state 20) with the queued enemies.
     */
    public static void startBattle(boolean isSpirit, boolean canIgnite) {
        battleSpirit = isSpirit;
        battleIgnite = canIgnite;
        battleInProgress = true;
        battleActive = true;
        TileMap.savedCameraX = TileMap.cameraX;
        TileMap.savedCameraY = TileMap.cameraY;
        Clock.setState(Clock.STATE_BATTLE_LOADING);
    }

    public void setupBattle() {
        battleStage = new Stage();
        Stage.initTeams();
        enemyQueue = new byte[0];
    }

    /**
     * The battle camera follows the fighter a script's camera command chose (Stage.focusIndex on
     * the party or the enemies; by default the first party member), unless the script fixed it.
     */
    public void followBattleCamera() {
        Fighter[] side = Stage.focusOnAlly ? Stage.allies : Stage.enemies;
        if (fixedCamera || side == null || Stage.focusIndex >= side.length) {
            return;
        }
        view.followTarget(side[Stage.focusIndex].posX, side[Stage.focusIndex].posY);
    }

    /**
     * The battle background behind everything: sky, the ground below Stage.groundY, and the
     * image Stage.backgroundIds[TileMap.battleBgId] tiled at half the camera speed. layer is the
     * depth of the field's foreground, which the plain background does not have.
     */
    public static void drawBattleField(int x, int y, int layer) {
        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + x, TileMap.cameraY + y, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0x304860, 0);
        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + x, Stage.groundY - 30, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0x605030, 1);
        TileMap.drawTiledBg(Stage.backgroundIds[TileMap.battleBgId], y, 50, 2);
    }

    /**
     * Draws the damage popups from their digit strips, rising as they age, and drops the spent ones.
     */
    public static void updateDamagePopups() {
        for (int i = 0; i < damagePopups.size(); i++) {
            int[] popup = (int[]) damagePopups.elementAt(i);
            Draw.drawNumber(popup[1], popup[0], 0, popup[2], popup[3] - (15 - popup[4]) * 2, 10, 12, 0, 0, 9000);
            popup[4]--;
            if (popup[4] <= 0) {
                damagePopups.removeElementAt(i);
                i--;
            }
        }
    }

    public static void showDamage(int imageId, int value, int x, int y) {
        damagePopups.addElement(new int[] { imageId, value, x, y, 15 });
    }

    public static void drawBuffEffect(int x, int y, int layer) {
    }

    public void clearBattle() {
        battleStage = null;
    }

    // ==================== SCREEN EFFECTS, DRAWING ====================

    /**
     * Queues a full-screen fill of color at layer.
     */
    public static void queueScreenFill(int color, int layer) {
        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, color, layer);
    }

    public static void flashScreen(int duration, int color) {
        flashTime = duration;
        flashColor = color;
    }

    /**
     * Fixed-size shadow under a map object.
     */
    public static void drawShadow(int x, int y, int layer) {
        drawShadow(x, y, 16, 8, 0x896b87, layer);
    }

    /**
     * Filled ellipse w by h centred on x, y.
     */
    public static void drawShadow(int x, int y, int w, int h, int color, int layer) {
        Draw.drawArc(Draw.KIND_ARC, x - w / 2, y - h / 2, w, h, 0, 360, true, 20, color, layer);
    }

    // ==================== SCRIPTS, CHOICES, INPUT ====================

    public static void waitForInput(ScriptRunner runner, String label) {
        inputRunner = runner;
        inputLabel = label;
        MapObject.inputConfirmed = false;
    }

    /**
     * The key a script's input waits for (field and battle) resumes that script; true when key
     * was that key.
     */
    static boolean takeInput(int key) {
        if (awaitedKey == -1 || inputRunner == null || key != mapKey(awaitedKey)) {
            return false;
        }
        awaitedKey = -1;
        MapObject.inputConfirmed = true;
        ScriptRunner runner = inputRunner;
        inputRunner = null;
        runner.finishStep(inputLabel);
        return true;
    }

    public static void showTeachInfo(String text) {
        teachInfo = text.equals("null") ? null : text;
    }

    public static void showChoice(String content, String[] choices, boolean isText) {
        // The panel (Clock.drawListDialog) lists Clock.labels under the prompt Clock.footer.
        Clock.labels = choices;
        Clock.footer = isText ? content : "null";
        Clock.choiceIndex = 0;
        Clock.setState(Clock.STATE_CHOICE_LIST);
    }

    /**
     * Closes the choice panel.
     */
    public static void closeChoice() {
        // showChoice paused every actor.
        for (int i = 0; i < actors.length; i++) {
            actors[i].paused = false;
        }
    }

    /**
     * Script key number to device key code: 0-9 are the digit keys, other values are key codes.
     */
    public static int mapKey(int key) {
        if (key >= 0 && key <= 9) {
            return 48 + key;
        }
        return key;
    }

    /**
     * Random value from min to max inclusive.
     */
    public static int randomInt(int min, int max) {
        return min + Draw.random.nextInt(max - min + 1);
    }

    /**
     * Random value from 0 to n inclusive.
     */
    public static int randomUpTo(int n) {
        return Draw.random.nextInt(n + 1);
    }

    /** The debug editor (EditorScreen); opened from the field with the # key. */
    static EditorScreen editor;
}
