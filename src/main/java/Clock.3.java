import javax.microedition.lcdui.Canvas;

/**
 * Canvas that draws the party and item screens; screenState selects which screen the shared
 * helpers adapt to.
 */
public final class Clock extends Canvas {
    protected static final byte ACTION_BUY = 2;
    protected static final byte ACTION_DEFEND = 3;
    protected static final byte ACTION_ATTACK = 13;
    protected static final byte ACTION_WAIT = 23;
    protected static final byte ACTION_SKILL = 50;
    protected static final byte ACTION_NONE = -79;
    static byte screenState = -4;
    static int frameCount = 0;
    static int stepCounter = 0;
    public static int animFrame = 0;
    GameWorld game;
    static Manager manager = new Manager();
    byte[] hitBuffer = new byte[3];
    byte menuRow;
    static byte subMenuIndex = 0;
    byte cursor = 1;
    byte itemCategory = 0;
    static String[][] namesTable = new String[5][15];
    static byte[][] priceTable = new byte[5][15];
    byte[] costBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] equipSlots = {-1, -1, -1, -1, -1, -1};
    boolean active = false;
    static byte cursorRow = 0;
    int confirmPending = 0;
    byte[] cardCounts = {1, 1, 1, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 6, 6, 7, 7, 7, 7, 1};
    static boolean confirmDialog = false;
    static int scrollOffset = 0;
    byte[][] enemyStats = {{11, 0, 83, 80}, {7, 0, 83, 80}, {9, 0, 83, 80}, {11, 0, 83, 80}, {6, 0, 83, 80}};
    byte[][] barRects = {{64, 19, 32, 15}, {36, 0, 53, 19}, {0, 18, 32, 17}, {32, 19, 32, 16}, {0, 0, 35, 18}};
    byte[][] formation = new byte[5][48];
    int timer = 0;
    boolean forceHighlight = false;
    static String[] labels;
    boolean confirmed = false;
    boolean aimDown = false;

    private void drawPartyScreen(int x, int y, int layer) {
        drawBackground();

        int i;
        for (i = 0; i < 7; ++i) {
            Draw.drawRegion(142, x + 20, y + 68 + i * 31, 0, 24 * i, 44, 24, 20, (byte) 0, 2);
        }

        Draw.drawFrame(135, x + 5, y + 73 + this.menuRow * 31, FighterTable.fTable[21], 20, (byte) 5, 11);
        Draw.drawFrame(135, x + 20 + 47, y + 73 + this.menuRow * 31, FighterTable.fTable[21], 20, (byte) 6, 11);

        for (i = 0; i < 3; ++i) {
            if (i < this.game.party_ids.length) {
                drawPanel(x + 84, y + 37 + i * 88, 80, 80, 5);
                // hitBuffer entries index enemyStats and party_ids entries index barRects, so both
                // must stay within 0..4.
                Draw.drawFrame(74 + this.hitBuffer[i], x + 85, y + 112 + i * 88, this.enemyStats[this.hitBuffer[i]], 36, (byte) 0, 7);
                // Fighter 1's bar sprite is shifted 10 pixels left and every other fighter's 10
                // pixels right.
                int offset = this.game.party_ids[i] == 1 ? -10 : 10;
                Draw.drawFrame(146, x + 160 - 40 + offset, y + 111 + i * 88, this.barRects[this.game.party_ids[i]], 36, (byte) 0, 900);
                Draw.drawRegion(281, x + 168, y + 73 + i * 87, 0, 105, 30, 15, 20, (byte) 0, 12);
                Draw.drawRegion(281, x + 165, y + 120 + i * 87 - 9, 0, this.hitBuffer[i] * 15, 30, 15, 20, (byte) 0, 2012);
                // The source x cycles through four 11-pixel columns: animFrame plus the random
                // jitter, mod 8, halved, gives 0..3, so a sum of 7 picks column 3 at x 33.
                Draw.drawRegion(123, x + 196, y + 120 + i * 87 - 15, (animFrame + Draw.randomInt(0, 3)) % 8 / 2 * 11, 0, 11, 21, 20, (byte) 0, 2011);
            }
        }

        // The first party slot is read unguarded, so party_ids must hold at least one fighter.
        Draw.drawNumber(this.game.fighters[this.game.party_ids[0]].speed, 150, 0, x + 203, y + 87, 11, 11, 0, 3, layer);
        // Gauges take a pixel length: hp 30 of maxHp 60 on a 58-pixel bar gives 30*58/60 = 29,
        // truncated by integer division.
        this.drawGauge(x + 159, y + 82 + 5, 2, 58, this.game.fighters[this.game.party_ids[0]].hp * 58 / this.game.fighters[this.game.party_ids[0]].maxHp);
        this.drawGauge(x + 159, y + 82 + 12 + 5, 0, 58, this.game.fighters[this.game.party_ids[0]].energy * 58 / this.game.fighters[this.game.party_ids[0]].maxEnergy);
        this.drawGauge(x + 159 - 80, y + 82 + 24 + 5, 1, 141, this.game.fighters[this.game.party_ids[0]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[0]].baseRange);
        if (this.game.party_ids.length > 1) {
            Draw.drawNumber(this.game.fighters[this.game.party_ids[1]].speed, 150, 0, x + 203, y + 87 + 87, 11, 11, 0, 3, layer);
            this.drawGauge(x + 159, y + 82 + 5 + 87, 2, 58, this.game.fighters[this.game.party_ids[1]].hp * 58 / this.game.fighters[this.game.party_ids[1]].maxHp);
            this.drawGauge(x + 159, y + 82 + 12 + 5 + 87, 0, 58, this.game.fighters[this.game.party_ids[1]].energy * 58 / this.game.fighters[this.game.party_ids[1]].maxEnergy);
            this.drawGauge(x + 159 - 80, y + 82 + 24 + 5 + 87, 1, 141, this.game.fighters[this.game.party_ids[1]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[1]].baseRange);
        }

        if (this.game.party_ids.length > 2) {
            Draw.drawNumber(this.game.fighters[this.game.party_ids[2]].speed, 150, 0, x + 203, y + 87 + 87 + 87, 11, 11, 0, 3, layer);
            this.drawGauge(x + 159, y + 82 + 5 + 87 + 87, 2, 58, this.game.fighters[this.game.party_ids[2]].hp * 58 / this.game.fighters[this.game.party_ids[2]].maxHp);
            this.drawGauge(x + 159, y + 82 + 12 + 5 + 87 + 87, 0, 58, this.game.fighters[this.game.party_ids[2]].energy * 58 / this.game.fighters[this.game.party_ids[2]].maxEnergy);
            this.drawGauge(x + 159 - 80, y + 82 + 24 + 5 + 87 + 87, 1, 141, this.game.fighters[this.game.party_ids[2]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[2]].baseRange);
        }

        this.drawSoftKeys(x, y);
    }

    public void drawSoftKeys(int x, int y) {
        // The left soft key is hidden on screens 4, 5, 6 and 31, and on screen 47 only while
        // confirmPending is 1.
        if (screenState != 6 && screenState != 5 && screenState != 4 && screenState != 31 && (screenState != 47 || screenState == 47 && this.confirmPending != 1)) {
            Draw.drawFrame(135, x, y + 320, FighterTable.fTable[29], 36, (byte) 0, 9919);
            Draw.drawRegion(70, x + 13, y + 320 - 3, 0, 15, 35, 15, 36, (byte) 0, 9919);
        }

        Draw.drawFrame(135, x + 240 - FighterTable.fTable[29][2], y + 320, FighterTable.fTable[29], 36, (byte) 0, 9919);
        // The right soft key label comes from source y 65 on screens 38 and 41, and on 43 unless
        // forceHighlight is set; otherwise from y 0.
        Draw.drawRegion(70, x + 240 - 12 - 35, y + 320 - 3, 0, screenState != 38 && screenState != 41 && (this.forceHighlight || screenState != 43) ? 0 : 65, 35, 15, 36, (byte) 0, 9919);
    }

    public void drawGauge(int x, int y, int type, int width, int value) {
        int fillColor = 0;
        int highlightColor = 0;
        // Type 0, type 1 and every other type each get their own fill and highlight colour; type
        // also offsets the cap and marker frames.
        switch (type) {
            case 0:
                fillColor = 16759086;
                highlightColor = 16766552;
                break;
            case 1:
                fillColor = 7135984;
                highlightColor = 9764862;
                break;
            default:
                fillColor = 13975359;
                highlightColor = 16740721;
        }

        // An empty gauge shows the blank left cap; any positive value shows the filled one.
        if (value == 0) {
            Draw.drawRegion(135, x, y, 94, 38, 11, 13, 20, (byte) 1, 2010);
        } else {
            Draw.drawFrame(135, x, y, FighterTable.fTable[type + 10], 20, (byte) 0, 2010);
        }

        // The end marker sits just past the filled length and is left out once the gauge is full.
        if (value < width) {
            Draw.drawFrame(135, x + 9 + value, y + 1, FighterTable.fTable[type + 3 + 13], 20, (byte) 0, 2009);
        }

        Draw.drawRegion(249, x + 8, y + 1, 0, 0, width, 11, 20, (byte) 0, 2008);
        Draw.drawRect((byte) 1, x + 8, y + 4, value, 4, false, 20, fillColor, 2009);
        // The highlight starts one pixel further right and is one pixel shorter in height, so a
        // rim of the fill colour stays around it.
        Draw.drawRect((byte) 1, x + 9, y + 5, value, 3, true, 20, highlightColor, 2009);
        // The right cap shows filled only when value equals width exactly.
        if (value != width) {
            Draw.drawRegion(135, x + 6 + width, y, 94, 38, 11, 13, 20, (byte) 0, 2010);
        } else {
            Draw.drawFrame(135, x + 6 + width, y, FighterTable.fTable[type + 10], 20, (byte) 1, 2010);
        }
    }

    // On the wide panels of screens 31, 47, 49 and 50 the top-left corner and left edge are raised by 17 pixels.
    public static void drawPanel(int x, int y, int width, int height, int layer) {
        Draw.drawRegion(135, x - 5, y - 5 + ((screenState == 31 || screenState == 47 || screenState == 50 || screenState == 49) && width > 100 ? -17 : 0), 0, 0, 18, 18, 20, (byte) 0, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y - 5, 0, 0, 18, 18, 20, (byte) 1, layer);
        Draw.drawRegion(135, x - 5, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 2, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 3, layer);

        int i;
        // Edges are tiled in 9-pixel pieces after 13 pixels of corner: width 80 gives (80-26)/9+1
        // = 7 tiles.
        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y - 2, 14, 3, 9, 5, 20, (byte) 0, layer - 2);
        }

        // The left edge gets 17 extra pixels of tiles on the raised panels so it reaches the
        // raised corner: height 229 gives (229+17-26)/9+1 = 25 tiles.
        for (i = 0; i < (height + ((screenState == 31 || screenState == 47 || screenState == 50 || screenState == 49) && width > 100 ? 17 : 0) - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x - 2, y + 9 * i + 13 + ((screenState == 31 || screenState == 47 || screenState == 50 || screenState == 49) && width > 100 ? -17 : 0), 3, 14, 6, 9, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y + 2 + height - 5, 14, 3, 9, 5, 20, (byte) 2, layer - 2);
        }

        for (i = 0; i < (height - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 2 + width - 6, y + 9 * i + 13, 3, 14, 6, 9, 20, (byte) 1, layer - 2);
        }

        // Corners use the given layer, edges layer-2 and the fill layer-3, so the three parts
        // always keep the same relative layers.
        Draw.drawRect((byte) 1, x, y, width, height, true, 20, 15721683, layer - 3);
    }

    /**
     * Same frame as drawPanel, except the top-left corner is never raised and the left edge keeps
     * its plain tile count.
     */
    public static void drawPanelSimple(int x, int y, int width, int height, int layer) {
        Draw.drawRegion(135, x - 5, y - 5, 0, 0, 18, 18, 20, (byte) 0, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y - 5, 0, 0, 18, 18, 20, (byte) 1, layer);
        Draw.drawRegion(135, x - 5, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 2, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 3, layer);

        int i;
        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y - 2, 14, 3, 9, 5, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (height - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x - 2, y + 9 * i + 13 + ((screenState == 31 || screenState == 47 || screenState == 50 || screenState == 49) && width > 100 ? -17 : 0), 3, 14, 6, 9, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y + 2 + height - 5, 14, 3, 9, 5, 20, (byte) 2, layer - 2);
        }

        for (i = 0; i < (height - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 2 + width - 6, y + 9 * i + 13, 3, 14, 6, 9, 20, (byte) 1, layer - 2);
        }

        Draw.drawRect((byte) 1, x, y, width, height, true, 20, 15721683, layer - 3);
    }

    // Moves the cursor to the first filled cell of the current grid; resets the selection state when the grid is empty.
    public void selectFirstItem() {
        // -1 marks an empty cell; the grid is three columns wide, so row 2, column 1 becomes
        // cursor 7.
        for (int row = 0; row < FighterTable.stateTransitions[this.itemCategory].length; ++row) {
            for (int col = 0; col < FighterTable.stateTransitions[this.itemCategory][row].length; ++col) {
                if (FighterTable.stateTransitions[this.itemCategory][row][col] != -1) {
                    this.cursor = (byte) (row * 3 + col);
                    return;
                }
            }
        }

        subMenuIndex = 0;
        confirmDialog = false;
        this.active = false;
        this.costBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    // Checks the entry's requirement count (column 4) against up to three (entry, value) pairs.
    public static boolean isUnlocked(int category, int index) {
        boolean unlocked = false;
        // The requirement at columns 5 and 6 is met when column 3 of the referenced entry is at
        // most column 6; pairs 7/8 and 9/10 work the same way. A count above 3 matches no case and
        // stays locked.
        switch (FighterTable.tileFlags[category][index][4]) {
            case 0:
                unlocked = true;
                break;
            case 1:
                if (FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][5]][3] <= FighterTable.tileFlags[category][index][6]) {
                    unlocked = true;
                }
                break;
            case 2:
                if (FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][5]][3] <= FighterTable.tileFlags[category][index][6] && FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][7]][3] <= FighterTable.tileFlags[category][index][8]) {
                    unlocked = true;
                }
                break;
            case 3:
                if (FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][5]][3] <= FighterTable.tileFlags[category][index][6] && FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][7]][3] <= FighterTable.tileFlags[category][index][8] && FighterTable.tileFlags[category][FighterTable.tileFlags[category][index][9]][3] <= FighterTable.tileFlags[category][index][10]) {
                    unlocked = true;
                }
        }

        return unlocked;
    }

    // Marks each entry 0 when it is available at the fighter's level and unlocked, otherwise 1.
    public void updateItemStates() {
        for (int i = 0; i < FighterTable.tileHeights[frameCount].length; ++i) {
            // Entries with column 0 equal to 20 are always available, 40 needs speed 20 or more,
            // 99 needs speed 40 or more, and any other value is marked 1; a locked entry is marked
            // 1 in every case.
            if ((this.game.fighters[itemCategory].speed < 20 || FighterTable.tileFlags[itemCategory][i][0] != 40) && (this.game.fighters[itemCategory].speed < 40 || FighterTable.tileFlags[itemCategory][i][0] != 99) && FighterTable.tileFlags[itemCategory][i][0] != 20 || !isUnlocked(itemCategory, i)) {
                FighterTable.tileHeights[itemCategory][i] = 1;
            } else {
                FighterTable.tileHeights[itemCategory][i] = 0;
            }
        }
    }

    public void drawItemScreen(int x, int y, String[] lines) {
        Draw.drawRect((byte) 1, x, y, 240, 320, false, 20, 0, 0);
        drawBackground();
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 78, 48, 26, 20, (byte) 0, 22);
        drawPanel(x + 14 + 5, y + 38 + 22, 201, 229, 5);
        drawScrollBar(x + 209, y + 63 - 5, 125);
        Draw.drawLine((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        Draw.drawFrame(135, x + 18, y + 42, FighterTable.fTable[1], 20, (byte) 0, 11);
        Draw.drawFrame(135, x + 187, y + 252, FighterTable.fTable[24], 20, (byte) 0, 20);
        Draw.drawRect((byte) 1, x + 21, y + 62, 196, 137, false, 20, 1713727, 17);
        Draw.drawRect((byte) 1, x + 20, y + 201, 198, 2, true, 20, 3063509, 17);
        // On the last row the thumb is pinned at 115; otherwise it steps by 125/(rows-1), so with
        // 5 rows row 2 lands at 31*2 = 62. A one-row grid always takes the pinned branch, so the
        // division is never reached with zero.
        Draw.drawFrame(135, x + 209, y + 65 + (this.cursor / 3 == FighterTable.stateTransitions[this.itemCategory].length - 1 ? 115 : 125 / (FighterTable.stateTransitions[this.itemCategory].length - 1) * (this.cursor / 3)), FighterTable.fTable[23], 20, (byte) 0, 280);
        Draw.drawFrame(135, x + 22, y + 204, FighterTable.fTable[2], 20, (byte) 0, 28);
        Draw.drawFrame(135, x + 21 + 168, y + 204, FighterTable.fTable[2], 20, (byte) 1, 18);
        Draw.drawRect((byte) 1, x + 49, y + 204, 140, 16, true, 20, 3063509, 18);
        Draw.drawRect((byte) 1, x + 21, y + 204, 196, 77, false, 20, 1713727, 17);
        Draw.drawRect((byte) 1, x + 22, y + 205, 194, 75, true, 20, 15721683, 17);
        // The cursor must sit on a filled cell, because the cell value indexes the name and price
        // tables. The label reads "(price minus column 3 / price)": price 10 with 4 in column 3
        // shows "(6/10)".
        Draw.drawText((byte) 4, new StringBuffer().append(namesTable[this.itemCategory][FighterTable.stateTransitions[this.itemCategory][this.cursor / 3][this.cursor % 3]]).append("    (").append(priceTable[this.itemCategory][FighterTable.stateTransitions[this.itemCategory][this.cursor / 3][this.cursor % 3]] - FighterTable.tileFlags[this.itemCategory][FighterTable.stateTransitions[this.itemCategory][this.cursor / 3][this.cursor % 3]][3]).append("/").append(priceTable[this.itemCategory][FighterTable.stateTransitions[this.itemCategory][this.cursor / 3][this.cursor % 3]]).append(")").toString(), x + 120, y + 203, 17, 0, 100);

        for (int slot = 0; slot < this.game.party_ids.length; ++slot) {
            int iconY = TileMap.cameraY;
            // Each fighter's portrait is a 24-pixel-wide column of the sheet, chosen by fighter
            // id.
            Draw.drawRegion(159, x + 114 + slot * 24, iconY, this.game.party_ids[slot] * 24, 0, 24, 25, 20, (byte) 0, 22);
        }

        if (!confirmDialog) {
            // The two arrows frame the portrait at slot frameCount and move apart by one pixel on
            // half of every 8-frame cycle; they are hidden while the confirm dialog is open.
            Draw.drawFrame(137, x + 106 + frameCount * 24 - animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.bTable[4], 20, (byte) 0, 22);
            Draw.drawFrame(137, x + 137 + frameCount * 24 + animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.bTable[4], 20, (byte) 1, 22);
        }

        this.drawSoftKeys(x, y);
    }
}
