import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Clock extends Canvas {
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final byte ACTION_BUY = 2;
    protected static final byte ACTION_SELL = 3;
    protected static final byte STATE_LOCK = 22;
    protected static final byte SPRITE_ICON = 30;
    protected static final byte ACTION_SKILL = 50;
    static byte screenState = -4;
    static int frameCount = 0;
    boolean needsRedraw = false;
    public static int animFrame = 0;
    static byte currentMenu;
    GameWorld game;
    static MidiPlayer menu = new MidiPlayer();
    static SmsPayment audioPlayer;
    byte[] hitBuffer = new byte[3];
    String[] labels2 = {"", "", "", "", ""};
    byte cursor = 1;
    byte cursorRow2 = 0;
    static String[][] descTable = new String[5][15];
    boolean active = false;
    static byte battleTurns = 0;
    static boolean hasSaved = false;
    String[] itemNames = {"", "", "", "", "", "", "", "", "", ""};
    static int scrollOffset = 0;
    static int activeMode = 0;
    boolean dialogOpen = false;
    byte[] matchingIndices;
    byte[][] shopItems;
    byte[][] bitmapTable;
    byte buyCount;
    static boolean buyPending;
    boolean loaded;
    byte critValue;
    boolean inDialog;
    static byte musicId = 1;
    static int scoreCount = 0;
    int timer = 0;
    static int gold2 = 0;
    static String item2 = "";
    static int selectionCount = 0;
    String[] lines = {"", "", "", "", "", "", ""};
    byte menuIndex = 0;
    static byte messageTimer = 0;
    String title;
    public static boolean gameOver;
    boolean animating = false;
    static byte playerCount = 2;
    static byte[][] recordHeader = new byte[playerCount][4];
    static byte[][] recordDataA = new byte[playerCount][];
    static byte[][] recordLevels = new byte[playerCount][];
    byte lastDay;
    protected static final byte ACTION_USE = 99;

    /**
     * Percent and flat heals add up before a single clamp to maxHp, so together they can never
     * overfill. Example: maxHp 150 and percentHeal 15 gives 150*15/100 = 22 (integer division),
     * then flatHeal is added and the total is capped.
     */
    public void applyPill(final Fighter fighter, final UnitData unitData) {
        if (unitData.percentHeal > 0) {
            fighter.hp += fighter.maxHp * unitData.percentHeal / 100;
        }
        fighter.hp += unitData.flatHeal;
        // Cooldown is kept at ten times the unit's turn count, e.g. cooldownTurns 3 sets cooldown
        // 30.
        fighter.cooldown = unitData.cooldownTurns * 10;
        fighter.hp = Math.min(fighter.hp, fighter.maxHp);
        // Permanent stat bonuses are keyed on the exact item name. Each matching name changes
        // bonusStats; any other name changes only hp and cooldown.
        if (unitData.name.equals("\u57f9\u5143\u4e39")) {
            fighter.bonusStats[0] += 2;
        }
        if (unitData.name.equals("\u8bd5\u70bc\u679c")) {
            ++fighter.bonusStats[1];
        }
        if (unitData.name.equals("\u51dd\u5fc3\u4e38")) {
            fighter.bonusStats[2] += 10;
        }
        if (unitData.name.equals("\u5f52\u5143\u6563")) {
            ++fighter.bonusStats[3];
        }
        if (unitData.name.equals("\u80cc\u6c34\u79d8\u836f")) {
            fighter.bonusStats[4] += 10;
            fighter.bonusStats[3] -= 2;
        }
        // Runs after every bonusStats change above, so it sees all of this item's changes at once.
        fighter.applyBonuses();
        this.startMenuWithItems(new String[]{"\u4f7f\u7528\u6210\u529f\uff01"});
        Clock.buyPending = false;
    }

    void applySkill(final Fighter fighter, final GameState gameState) {
        // No clamp to maxHp here, unlike applyPill.
        fighter.hp += this.game.calcEffectAmount(gameState.spriteIds[0], fighter.maxHp, 0);
        Clock.buyPending = false;
    }

    /**
     * Cuts s into pieces of n characters, the last one shorter. Example: length 23 and n 11 gives
     * 3 pieces of 11, 11 and 1. An empty s gives an empty array, and n must be positive.
     */
    public static String[] splitText(final String s, final int n) {
        // Ceiling division. The count is held in a byte, so the input must give at most 127
        // pieces.
        final byte b = (byte) (s.length() / n + ((s.length() % n == 0) ? 0 : 1));
        final String[] array = new String[b];
        for (int i = 0; i < b; ++i) {
            array[i] = s.substring(i * n, Math.min(i * n + n, s.length()));
        }
        return array;
    }

    public void fillScreen(final Graphics graphics, final int n) {
        graphics.setColor(n);
        // Always fills a fixed 240x320 area, whatever size the canvas is.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Slots are stacked 125 px apart. A slot counts as filled when recordHeader[i][1] is nonzero;
     * otherwise a text label with the slot number is drawn.
     */
    public void drawStorageSlots(final int n, final int n2, final int n3) {
        final int n4 = 32;
        final int n5 = 58;
        prepareFrame();
        for (int i = 0; i < Clock.playerCount; ++i) {
            drawFrame(n + n4 + 4 + 10, n2 + n5 + 5 + i * 125, 156, 80, 5);
            if (Clock.recordHeader[i][1] != 0) {
                for (int j = 0; j < Clock.recordDataA[i].length; ++j) {
                    // Source x is value*24, so each entry in recordDataA picks a 24 px wide cell;
                    // entries sit 48 px apart.
                    Draw.drawSprite(159, n + 64 + j * 48, n2 + 90 + i * 125, Clock.recordDataA[i][j] * 24, 0, 24, 25, 36, (byte) 0, 22);
                    Draw.drawNumber(Clock.recordLevels[i][j], 151, 0, n + 87 - 7 + j * 48, n2 + 106 + i * 125, 9, 9, 0, 3, 100);
                    Draw.drawSprite(278, n + 52 + j * 48, n2 + 108 + i * 125, 0, 0, 27, 12, 36, (byte) 0, n3);
                }
                Draw.drawSprite(278, n + 52, n2 + 124 + i * 125, 0, 12, 57, 12, 36, (byte) 0, n3);
                Draw.drawNumber(Clock.recordHeader[i][0], 151, 0, n + 118, n2 + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawSprite(151, n + 124, n2 + 124 + i * 125, 90, 0, 7, 9, 36, (byte) 0, 100);
                Draw.drawNumber(Clock.recordHeader[i][1], 151, 0, n + 142, n2 + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawNumber(Clock.recordHeader[i][2], 151, 0, n + 166, n2 + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawSprite(151, n + 176, n2 + 124 + i * 125, 97, 0, 2, 9, 36, (byte) 0, 100);
                Draw.drawNumber(Clock.recordHeader[i][3], 151, 0, n + 190, n2 + 124 + i * 125, 9, 9, 0, 1, 100);
            }
            else {
                Draw.drawOutlinedText((byte) 4, "\u5b58\u6863" + i + "\uff1a \u7a7a", n + n4 + 22, n2 + n5 + 32 + i * 125, 36, 14654, 3038870, n3);
            }
        }
        // Highlight frame for the slot at index critValue, using the same 125 px stride.
        drawSlotFrame(n + n4 + 14, n2 + n5 + 5 + 125 * this.critValue, 156, 80, n3, true);
        if (this.inDialog) {
            // Drawn one layer above the slots so the progress box covers them.
            this.drawSaveProgress(n, n2, n3 + 1);
        }
        this.drawSoftKeys(0, 1, false);
        this.drawButtons(n, n2);
    }

    /**
     * Called every frame while inDialog is set. Each frame it retries saveSlot; once that returns
     * true, progress resets and the dialog closes.
     */
    void drawSaveProgress(final int n, final int n2, final int n3) {
        final int n4 = 70;
        final int n5 = 140;
        drawFrame(n + n4, n2 + n5, 100, 40, n3);
        Draw.drawText((byte) 4, "\u4fdd\u5b58\u4e2d", n + n4 + 50, n2 + n5 + 14, 33, 0, n3);
        // Fill width is 80*lastDay/8, so lastDay 0..8 maps to 0..80 px. Example: lastDay 4 gives
        // 40 px. The outline is drawn next at full width 80.
        Draw.drawBar((byte) 1, n + n4 + 10, n2 + n5 + 40 - 6, 80 * this.lastDay / 8, 3, true, 20, 16711680, n3);
        Draw.drawBar((byte) 1, n + n4 + 10, n2 + n5 + 40 - 6, 80, 3, false, 20, 0, n3);
        if (saveSlot(this.critValue)) {
            this.lastDay = 0;
            this.inDialog = false;
        }
    }

    private void drawEndMessages() {
        TileMap.setCamera(0, 0);
        prepareFrame();
        final String[] array = {"\u8f9b\u82e6\u4e86", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01"};
        for (int i = 0; i < array.length; ++i) {
            Draw.drawText((byte) 4, array[i], 120, 130 + i * 20, 33, 16777215, 20);
        }
        // Shows the closing text for 30 frames, then moves to state 18.
        if (++Clock.frameCount >= 30) {
            setState((byte) 18);
        }
    }

    private void drawBlankScene(final Graphics graphics) {
        this.fillScreen(graphics, 0);
    }

    /**
     * Startup work is spread over successive paints, keyed on frameCount, so the screen keeps
     * redrawing between heavy steps.
     */
    private void drawStartupState(final Graphics graphics, final int n) {
        switch (n) {
            case -3: {
                // Splash image is held for 30 frames. Key code 48 is the MIDP code for the 0 key
                // and is fed in to move on.
                if (++Clock.frameCount < 30) {
                    this.fillScreen(graphics, 0);
                    graphics.drawImage(Draw.loadImage(16), 120, 160, 3);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -1: {
                // These checks read frameCount before it is incremented below, so each step runs
                // exactly once. They run in frame order 2, 3, 4, 5, whatever order they appear in
                // here.
                if (Clock.frameCount == 3) {
                    this.game.loadAll();
                }
                if (Clock.frameCount == 4) {
                    this.game.loadFighters();
                    this.game.loadEquipment();
                    this.game.loadItems();
                    this.game.loadTalents();
                }
                if (Clock.frameCount == 5) {
                    // Builds a 5x7 grid from chosen wStats columns. Columns 2 and 4 both take
                    // wStats column 8. It must follow loadFighters on the frame before.
                    FighterTable.tileGrid = new short[5][7];
                    for (int i = 0; i < 5; ++i) {
                        FighterTable.tileGrid[i][0] = FighterTable.wStats[i][3];
                        FighterTable.tileGrid[i][1] = FighterTable.wStats[i][7];
                        FighterTable.tileGrid[i][2] = FighterTable.wStats[i][8];
                        FighterTable.tileGrid[i][3] = FighterTable.wStats[i][11];
                        FighterTable.tileGrid[i][4] = FighterTable.wStats[i][8];
                        FighterTable.tileGrid[i][5] = FighterTable.wStats[i][2];
                        FighterTable.tileGrid[i][6] = FighterTable.wStats[i][10];
                    }
                    this.game.initFighters();
                    this.game.initDirections();
                }
                if (Clock.frameCount == 2) {
                    Clock.audioPlayer = new SmsPayment(this.game);
                    this.ensureRecords();
                    this.loadSlotHeader(0, false);
                    this.loadSlotHeader(1, false);
                    this.readSaveData();
                    FighterTable.fTable = GameWorld.loadDataFile("/data/gy.bin");
                    FighterTable.yTable = GameWorld.loadDataFile("/data/cz.bin");
                    FighterTable.bTable = GameWorld.loadDataFile("/data/sd.bin");
                    FighterTable.sTable2 = GameWorld.loadDataFile("/data/xt.bin");
                    FighterTable.hTable = GameWorld.loadDataFile("/data/zd.bin");
                    FighterTable.iTable = GameWorld.loadDataFile("/data/zc.bin");
                    Draw.loadFrameCache(FighterTable.frameCache);
                    // Slot 32 shares slot 6's entry. This must come after loadFrameCache, which
                    // would otherwise overwrite it.
                    FighterTable.frameCache[32] = FighterTable.frameCache[6];
                }
                // The loading text shows until frameCount reaches 15; then the simulated 0 key
                // leaves this state.
                if (++Clock.frameCount < 15) {
                    this.fillScreen(graphics, 0);
                    Draw.drawText((byte) 4, "\u52a0\u8f7d\u4e2d", 120, 160, 33, 16777215, 10);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reveals s one character at a time. Text is laid out in vertical columns running right to
     * left, each holding 2*scoreCount characters, so scoreCount must be nonzero.
     */
    public void typeText(final Graphics graphics, final String s) {
        if (Clock.frameCount == 0) {
            this.timer = 0;
        }
        graphics.setColor(Clock.selectionCount);
        for (int i = 0; i < s.length(); ++i) {
            if (this.timer >= i) {
                // Characters past the first scoreCount in a column are pushed down a further
                // (6-scoreCount)*20 px. Example, scoreCount 3: i=3 lands at y offset 60+60=120 in
                // the column at x=200, and i=6 starts the next column at x=180.
                Draw.drawOutlinedText((byte) 4, s.substring(i, i + 1), 200 - i / (2 * Clock.scoreCount) * 20 + TileMap.cameraX, 50 + TileMap.cameraY + i % (2 * Clock.scoreCount) * 20 + ((i % (2 * Clock.scoreCount) > Clock.scoreCount - 1) ? (6 - Clock.scoreCount) : 0) * 20, 36, 0, 16777215, 1000);
            }
        }
        // Reveal speed follows musicId: one character every 2, 4 or 6 frames for 1, 2 or 3.
        switch (Clock.musicId) {
            case 1: {
                if (Clock.frameCount % 2 == 0) {
                    ++this.timer;
                    break;
                }
                break;
            }
            case 2: {
                if (Clock.frameCount % 4 == 0) {
                    ++this.timer;
                    break;
                }
                break;
            }
            case 3: {
                if (Clock.frameCount % 6 == 0) {
                    ++this.timer;
                    break;
                }
                break;
            }
        }
        ++Clock.frameCount;
        // gold2 only starts counting down after the last character is shown, so it sets how many
        // frames the full text lingers before state 7.
        if (this.timer >= s.length() - 1 && --Clock.gold2 <= 0) {
            setState((byte) 7);
        }
    }

    private void drawItemIntro(final Graphics graphics) {
        if (this.game.handleStage()) {
            setState((byte) 13);
            TileMap.cameraX = TileMap.scratchX;
            TileMap.cameraY = TileMap.scratchY;
        }
    }

    /**
     * On its first frame it queues each reward and builds one label per reward; later frames only
     * redraw. menuIndex must be 0 on entry, and lines holds 7, so a row may list at most 7 pairs.
     */
    public void showObtainedItems() {
        if (Clock.frameCount == 0) {
            this.lines = new String[]{"", "", "", "", "", "", ""};
            for (int i = 0; i < eventRows[Clock.battleTurns].length; i += 2) {
                // eventRows entries come in pairs: the even element indexes GameWorld.items, and
                // the odd one is queued first, followed by a fixed 1.
                final byte[] array = {eventRows[Clock.battleTurns][i + 1], 1, eventRows[Clock.battleTurns][i]};
                GameWorld.queueItem(array, GameWorld.tasks);
                this.lines[this.menuIndex] = "\u83b7\u5f97" + GameWorld.items[eventRows[Clock.battleTurns][i]].name;
                ++this.menuIndex;
            }
        }
        final short n = (short)((TileMap.screenWidth - 168) / 2);
        // Centers the box vertically. Example: screenHeight 320 and 3 lines give (320-8-60)/2 =
        // 126.
        final short n2 = (short)((TileMap.screenHeight - 8 - 20 * this.menuIndex) / 2);
        final int[] array2 = {(TileMap.screenWidth - n) / 2, (TileMap.screenWidth - n) / 4, (TileMap.screenWidth - n) / 8, 0};
        // array2[3] is 0, so the box takes no extra horizontal offset.
        drawFrame(TileMap.cameraX + n + array2[3], TileMap.cameraY + n2, 168, 8 + 20 * this.menuIndex, 9999);
        for (int j = 0; j < this.menuIndex; ++j) {
            Draw.drawText((byte) 4, this.lines[j], TileMap.cameraX + n + 84 + array2[3], TileMap.cameraY + n2 + 12 + j * 20, 33, 3038870, 9999);
        }
        ++Clock.frameCount;
    }

    /**
     * Any class lookup that throws ClassNotFoundException makes the result false.
     */
    public static boolean isEmulator() {
        try {
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                return true;
            }
            if (Class.forName("emulator.Emulator") != null) {
                return true;
            }
            return Class.forName("java.applet.Applet") != null;
        }
        catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public void drawReturnConfirm() {
        Draw.drawTextShadowed((byte) 4, "\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762", TileMap.cameraX + 120, TileMap.cameraY + 160 + 10, 33, 16777215, 999);
        InputHandler.drawChoice("\u662f", 16711680, "\u5426", 65280);
    }

    protected void paint(final Graphics graphics) {
        // One-per-frame countdowns. They stop at zero rather than going negative.
        if (Clock.currentMenu > 0) {
            Clock.currentMenu--;
        }
        graphics.setFont(Clock.smallFont);
        if (Clock.messageTimer > 0) {
            Clock.messageTimer--;
        }
        ++Clock.animFrame;
        if (Clock.gameOver) {
            this.updateOverlay();
        }
        SpriteEffects.drawEffects();
        SpriteEffects.updateTimedEffects();
        // World ticking runs every frame, whatever screenState is.
        this.game.tickWorld();
        switch (Clock.screenState) {
            case -79: {
                this.fillScreen(graphics, 0);
                InputHandler.drawInput(graphics);
                break;
            }
            case -68: {
                this.fillScreen(graphics, 0);
                this.drawReturnConfirm();
                break;
            }
            case -5: {
                this.drawStartupState(graphics, -5);
                break;
            }
            case -4: {
                InputHandler.drawKeys(graphics);
                break;
            }
            case -3: {
                this.drawStartupState(graphics, -3);
                break;
            }
            case -2: {
                this.drawAbout(graphics);
                break;
            }
            case -1: {
                this.drawStartupState(graphics, -1);
                break;
            }
            case 0: {
                this.fillScreen(graphics, 0);
                this.drawBlankScene(graphics);
                break;
            }
            case 1: {
                this.fillScreen(graphics, 0);
                this.drawLoadingScene(graphics);
                break;
            }
            case 2: {
                this.fillScreen(graphics, 0);
                this.drawTitle(graphics);
                break;
            }
            case 3: {
                this.drawStatusMenu(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 4: {
                this.drawPauseMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 5: {
                this.drawStatusPage(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 6: {
                this.drawMessageText(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 7: {
                this.game.reloadAll();
                this.game.drawWorld(graphics);
                // A pending pause switches to state 9. On the next paint, state 9 clears
                // animating, and the pause text is drawn after the switch.
                if (this.animating) {
                    Clock.screenState = 9;
                }
                break;
            }
            case 8: {
                this.fillScreen(graphics, 0);
                this.drawGameOver(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 9: {
                this.fillScreen(graphics, 0);
                this.animating = false;
                break;
            }
            case 10: {
                this.game.updateWorld();
                this.game.drawWorld(graphics);
                break;
            }
            case 11: {
                this.game.updateWorld();
                this.game.drawWorld(graphics);
                this.drawResultPanel(TileMap.cameraX, TileMap.cameraY, 9000);
                break;
            }
            case 12:
            case 27: {
                this.drawStorageSlots(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            case 13: {
                this.game.drawWorld(graphics);
                this.game.updateWorld();
                this.drawWipe(graphics);
                break;
            }
            case 14: {
                this.drawFadeTransition(graphics);
                break;
            }
            case 15: {
                this.drawPauseResume(graphics);
                this.game.drawWorld(graphics);
                break;
            }
            case 16: {
                this.fillScreen(graphics, 0);
                this.drawEndMessages();
                break;
            }
            case 17: {
                this.fillScreen(graphics, 0);
                InputHandler.drawHelp(graphics);
                break;
            }
            case 18: {
                this.fillScreen(graphics, 0);
                this.drawReturnToMain(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 19:
            case 21: {
                this.game.prepareBattle();
                GameWorld.drawBattleField(0, 0, 1000);
                this.game.party.refreshParty();
                BattleScene.drawUnits(BattleScene.enemies, 2000);
                BattleScene.drawUnits(BattleScene.allies, 2000);
                // State 21 draws the battle without advancing it; only 19 runs events and updates.
                if (Clock.screenState == 21) {
                    break;
                }
                SceneLoader.updateEvents();
                this.game.party.syncParty();
                // Units update in phase 1 or 18, but only phase 1 advances the turn.
                if (BattleScene.phase == 1 || BattleScene.phase == 18) {
                    BattleScene.updateUnits(BattleScene.enemies);
                    BattleScene.updateUnits(BattleScene.allies);
                    BattleScene.checkResult();
                }
                GameWorld.updateBattle();
                if (BattleScene.phase == 1) {
                    BattleScene.advanceTurn();
                }
                break;
            }
            case 20: {
                this.game.drawWorld(graphics);
                this.drawLoading();
                break;
            }
            case 22: {
                this.game.party.syncParty();
                this.game.party.refreshParty();
                this.runIntro();
                break;
            }
            case 23: {
                this.startLevel();
                break;
            }
            case 24:
            case 99: {
                Clock.audioPlayer.paintPage(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 25: {
                this.drawIntro(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 26: {
                if (Clock.hasSaved) {
                    this.drawBonusPanel(TileMap.cameraX, TileMap.cameraY);
                }
                else if (GameWorld.flagA) {
                    this.game.party.refreshParty();
                }
                else {
                    this.game.drawWorld(graphics);
                }
                this.updateOverlay();
                break;
            }
            case 28: {
                this.drawLoading2();
                break;
            }
            case 29: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawUnitPanel(TileMap.cameraX, TileMap.cameraY, 1);
                break;
            }
            case 30:
            case 35:
            case 56: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawItemGrid(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 31: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawListScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 33: {
                // Mode 1 slides the panel up 20 px per frame and clamps at 211, about 11 frames,
                // then sets mode 2. Mode 3 slides it back to 0 and sets mode 0.
                if (Clock.activeMode == 1) {
                    Clock.scrollOffset += 20;
                    if (Clock.scrollOffset >= 211) {
                        Clock.scrollOffset = 211;
                        Clock.activeMode = 2;
                    }
                }
                if (Clock.activeMode == 3) {
                    Clock.scrollOffset -= 20;
                    if (Clock.scrollOffset <= 0) {
                        Clock.scrollOffset = 0;
                        Clock.activeMode = 0;
                    }
                }
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawDetailPanel(TileMap.cameraX, TileMap.cameraY - Clock.scrollOffset, GameWorld.fighters[GameWorld.party_ids[GameWorld.partySlot]]);
                break;
            }
            case 34: {
                this.drawBonusPanel(TileMap.cameraX, TileMap.cameraY);
                SceneLoader.updateEvents();
                break;
            }
            case 36:
            case 57: {
                this.drawConfirmDialog(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            case 37: {
                this.drawListScreen(TileMap.cameraX, TileMap.cameraY);
                this.drawUseAction(TileMap.cameraX, TileMap.cameraY, 2000);
                break;
            }
            case 38: {
                this.drawPanel(TileMap.cameraX, TileMap.cameraY, this.bitmapTable, 10);
                break;
            }
            case 39: {
                this.drawPanel(TileMap.cameraX, TileMap.cameraY, this.bitmapTable, 10);
                this.drawBuyPanelMulti(TileMap.cameraX, TileMap.cameraY, 10000);
                break;
            }
            case 40: {
                SceneLoader.updateEvents();
                this.drawListScreen(TileMap.cameraX, TileMap.cameraY);
                this.drawSelectedEntry(TileMap.cameraX, TileMap.cameraY, GameWorld.fighters[GameWorld.party_ids[GameWorld.partySlot]], 2000);
                break;
            }
            case 41: {
                this.drawPanel(TileMap.cameraX, TileMap.cameraY, this.shopItems, 10);
                break;
            }
            case 42: {
                this.drawPanel(TileMap.cameraX, TileMap.cameraY, this.shopItems, 10);
                this.drawBuyPanel2(TileMap.cameraX, TileMap.cameraY, 10000);
                break;
            }
            case 43: {
                this.drawListScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 44: {
                this.drawBuyPanel(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            case 46: {
                this.drawShopMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 47: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawListPanel(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case 48: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawTeamPanel(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case 49: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                this.drawItemDetails(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case 50: {
                if (!SceneLoader.loaded) {
                    SceneLoader.updateEvents();
                }
                if (!Clock.gameOver) {
                    this.drawTalentList(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                }
                // Talent slots form rows of 3: cursor/3 picks the row and cursor%3 the column.
                this.drawTextBox(Clock.descTable[this.cursorRow2][FighterTable.talentSlots[this.cursorRow2][this.cursor / 3][this.cursor % 3]], TileMap.cameraX + 30, TileMap.cameraY + 210 + 12 + 60, 60, 8, 20, 130, 1, 0);
                break;
            }
            case 53: {
                this.drawItemIntro(graphics);
                break;
            }
            case 54: {
                this.showObtainedItems();
                break;
            }
            case 58: {
                Clock.audioPlayer.paintPage(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case 115: {
                this.drawExitConfirm(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            default: {
                break;
            }
        }
        // Queued draws are flushed first, so the text page and the overlays below appear on top of
        // them.
        this.flushDraws(graphics);
        drawTextPage(TileMap.cameraX, TileMap.cameraY, 5000);
        if (Clock.screenState == 50 && !Clock.gameOver) {
            this.drawPage(graphics, TileMap.cameraX, TileMap.cameraY, this.cursorRow2);
            if (this.active) {
                // Clip is reset to the full screen so this popup is not cut off by any clip set
                // while drawing the state.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(2523318);
                // Box height grows by 20 px per label. With 5 labels it is 125 px.
                graphics.drawRoundRect(10, 100, 220, 25 + this.labels2.length * 20, 5, 5);
                graphics.setColor(16774098);
                graphics.fillRoundRect(11, 101, 219, 25 + this.labels2.length * 20 - 1, 5, 5);
                graphics.setColor(0);
                graphics.drawString("\u5929\u8d4b\u6210\u957f\u9700\u6c42", 120, 104, 17);
                for (int i = 0; i < this.labels2.length; ++i) {
                    graphics.drawString(this.labels2[i], 120, 124 + i * 20, 17);
                }
            }
        }
        if (Clock.screenState == 51) {
            this.typeText(graphics, Clock.item2);
        }
        if (Clock.screenState == 9) {
            graphics.setColor((Clock.animFrame % 3 == 0) ? 16711680 : 16777215);
            graphics.drawString("\u6682 \u505c", 120, 160, 16 | 1);
            graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 180, 16 | 1);
        }
    }

    private void drawPauseResume(final Graphics graphics) {
        // Normally returns to state 7. After a save it instead shows the obtained-items page, with
        // lines and menuIndex cleared so that page starts fresh. hasSaved is then cleared so this
        // happens only once.
        setState((byte) 7);
        if (Clock.hasSaved) {
            this.lines = new String[]{"", "", "", "", "", "", ""};
            this.menuIndex = 0;
            setState((byte) 54);
            Clock.hasSaved = false;
        }
        Clock.messageTimer = 3;
        this.game.animFrame = 0;
        this.game.animOn = true;
    }

    private void drawGameOver(final int n, final int n2) {
        this.prepareFrame();
        final int n3 = 80;
        final int n4 = 148;
        drawFrame(n + n3, n2 + n4, 80, 24, 5);
        Draw.drawText((byte) 4, "\u6e38\u620f\u7ed3\u675f", n + 120, n2 + n4 + 12, 33, 0, 20);
        Draw.drawText((byte) 4, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", n + 120, n2 + 320 - 30, 33, (Clock.animFrame % 3 == 0) ? 16777215 : 12301493, 20);
    }

    private void drawLoadingScene(final Graphics graphics) {
        if (this.game.handleStage()) {
            setState((byte) 13);
            final TileMap view = GameWorld.view;
            // The camera is clamped around the actor at index giveItem, offset by 8 px.
            TileMap.cameraX = view.clampCameraX(GameWorld.actors[GameWorld.giveItem].posX + 8);
            final TileMap view2 = GameWorld.view;
            TileMap.cameraY = view2.clampCameraY(GameWorld.actors[GameWorld.giveItem].posY - 8);
        }
        else {
            TileMap.setCamera(0, 0);
            // At stage 1 a title is chosen from tipTexts2 by GameWorld.flagInt. Later stages wrap
            // that title at 11 characters per line, 27 px apart.
            if (this.game.stage != 1) {
                final String[] splitText = splitText(this.title, 11);
                for (int i = 0; i < splitText.length; ++i) {
                    Draw.drawText((byte) 4, splitText[i], 120, 30 + i * 27, 33, 16775337, 3);
                }
            }
            else {
                final String[] tipTexts2 = this.tipTexts2;
                this.title = tipTexts2[GameWorld.flagInt(this.tipTexts2.length - 1)];
            }
            Draw.drawText((byte) 4, "\u52a0\u8f7d\u4e2d...", TileMap.cameraX + 120, TileMap.cameraY + 160 + 20, 33, 3038870, 9999);
            Draw.drawSprite(124, 41, 250, 0, 0, 158, 23, 20, (byte) 0, 3);
            // Bar width is stage*126/40, so stage 40 fills all 126 px and stage 20 gives 63.
            Draw.drawSprite(124, 57, 259, 0, 23, this.game.stage * 126 / 40, 5, 20, (byte) 0, 3);
        }
    }

    /**
     * Draws s in lines of n5 characters, 22 px apart. The do-while always draws at least once,
     * even for an empty s. n5 must be positive, or i never passes n7 and the loop does not end.
     */
    public static void drawWrappedText(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        int n7 = 0;
        int n8 = 0;
        final int length = s.length();
        int i;
        do {
            i = Math.min(n7 + n5, length);
            Draw.drawText((byte) 4, s.substring(n7, i), n, n2 + n8 * 22, n6, n3, n4);
            n7 = i;
            ++n8;
        } while (i < length);
    }
}
