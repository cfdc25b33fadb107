import javax.microedition.lcdui.Canvas;

public final class Clock extends Canvas {
    public static final int ACTION_LEFT = -6;
    protected static final byte ACTION_BUY = 2;
    protected static final byte ACTION_DEFEND = 3;
    protected static final byte SPRITE_BUTTON = 4;
    protected static final byte SPRITE_ICON = 30;
    protected static final byte ACTION_SKILL = 50;
    static byte screenState = -4;
    static byte previousState = -4;
    static int tabIndex = 0;
    static int savedTabIndex = 0;
    public static int sharedValue = 0;
    GameWorld game;
    static GameData gameData = new GameData();
    static SmsPayment audioPlayer;
    byte[] hitBuffer = new byte[]{0, 0, 0};
    String[] labels2 = new String[]{"", "", "", "", ""};
    byte[] damageValues = new byte[]{11, 9, 7};
    static byte cursorRow = 0;
    static byte savedCursorRow = 0;
    int cursorIndex = 0;
    int itemCount = 0;
    String[] itemNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
    byte[][] itemCounts = new byte[5][48];
    static int tickCount = 0;
    boolean dialogOpen = false;
    byte category = 2;
    byte optionFlag = 0;
    byte[] matchingIndices;
    byte[][] mapTiles;
    byte[][] mapData;
    byte[] byteBuffer;
    static byte currentCode;
    byte[][] formation = new byte[5][48];
    byte[][] backupGrid = new byte[5][48];
    byte[] counters = new byte[]{0, 0, 0, 0, 0};
    static int delay = 100;
    int offsetY = 0;
    byte[][] mallItems;
    static boolean buyPending;
    boolean toggled;
    int step = 0;
    String message;
    static int pageIndex;
    static int pageCount2;
    protected static final byte ACTION_USE = 99;

    /**
     * Equips the chosen entry, then rebuilds the lists. The cursor, page and row are stashed
     * before the rebuild and restored after it, because buildItemNames resets all three to 0;
     * without this the cursor would jump back to the top after every equip.
     */
    private void confirmSelection(Fighter fighter) {
        if (fighter.equipment[this.optionFlag][0] == 0) {
            // A zero in the first cell means the fighter's slot is empty, so the task entry is
            // also completed and the equipment count drops by one; an occupied slot only swaps
            // flags.
            GameWorld.setAllFlags(fighter.equipment, GameWorld.tasks, this.category, currentCode);
            GameWorld.completeTask(currentCode, GameWorld.tasks);
            byte[] counters = this.counters;
            counters[3] = (byte) (counters[3] - 1);
        } else {
            GameWorld.setAllFlags(fighter.equipment, GameWorld.tasks, this.category, currentCode);
        }
        // itemCount is used here only as a holder for cursorIndex across the rebuild.
        this.itemCount = cursorIndex;
        pageCount2 = pageIndex;
        savedCursorRow = cursorRow;
        tabIndex = savedTabIndex;

        buildSlotLists();
        buildItemNames();

        cursorIndex = this.itemCount;
        pageIndex = pageCount2;
        cursorRow = savedCursorRow;
        collectMatches(getCategoryTable());
        fighter.applyBonuses();
    }

    private byte[] getCategoryTable() {
        return FighterTable.characterIds[GameWorld.fighters[GameWorld.party_ids[GameWorld.partyIndex]].index][category];
    }

    // Collects the equipment entries whose id is one of the given types; index 0 is a -1 placeholder.
    private void collectMatches(byte[] types) {
        // Row 0 of both arrays is a placeholder, so real matches start at index 1.
        // matchingIndices[k] is the tasks index of mapTiles[k].
        this.mapTiles = new byte[][]{{-1, 0, 0}};
        this.matchingIndices = new byte[]{-1};
        int i = 0;
        while (i < GameWorld.tasks.length) {
            // Only equipment rows (flag 0) with a non-zero count whose equip id is in types are
            // kept.
            if (GameWorld.tasks[i][0] != 0 && GameWorld.tasks[i][1] == 0 && containsByte(types, GameWorld.equips[GameWorld.tasks[i][2]].ids)) {
                this.mapTiles = GameWorld.appendRow(this.mapTiles, GameWorld.tasks[i]);
                this.matchingIndices = GameWorld.appendByte(this.matchingIndices, (byte) i);
            }
            i++;
        }
    }

    /**
     * Returns false for an empty array.
     */
    private boolean containsByte(byte[] arr, byte b) {
        for (int i = 0; i < arr.length; i++) {
            if (b == arr[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects item rows of type 2 or 3 into mapData. byteBuffer[j] holds the tasks index of
     * mapData[j], and -1 marks an unused entry. If tasks is null, both fields stay null.
     */
    void buildVisibleSlots() {
        this.mapData = null;
        this.byteBuffer = null;

        if (GameWorld.tasks == null) {
            System.out.println("背包空！！！");
            return;
        }
        this.mapData = new byte[GameWorld.maxCount][3];
        this.byteBuffer = new byte[GameWorld.maxCount];
        for (int j = 0; j < this.byteBuffer.length; j++) {
            this.byteBuffer[j] = -1;
        }
        for (int i = 0; i < GameWorld.maxCount; i++) {
            if ((GameWorld.tasks[i][0] != 0) && (GameWorld.tasks[i][1] == 1) && (GameWorld.items[GameWorld.tasks[i][2]].type == 2 || GameWorld.items[GameWorld.tasks[i][2]].type == 3)) {
                for (int j = 0; j < this.mapData.length; j++) {
                    // A zero count marks the first free row. This holds because only rows with a
                    // non-zero count are copied in.
                    if (this.mapData[j][0] == 0) {
                        this.mapData[j][0] = GameWorld.tasks[i][0];
                        this.mapData[j][1] = GameWorld.tasks[i][1];
                        this.mapData[j][2] = GameWorld.tasks[i][2];
                        break;
                    }
                }
                for (int j = 0; j < this.byteBuffer.length; j++) {
                    if (this.byteBuffer[j] == -1) {
                        this.byteBuffer[j] = (byte) i;
                        break;
                    }
                }
            }
        }
    }

    void drawDetailPanel(int x, int y, byte[][] grid, int cols) {
        String string0;
        short value;
        String desc;

        drawFrame();
        Draw.draw(276, x + 52 + 14, TileMap.cameraY, 0, 182 + 26, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 21, y + 45, 2 + 173 + 22, 19 + 211 + 20, 5);
        Draw.draw(300, x + 55 + 28, y + 47, 20, (byte) 0, 22);
        Draw.draw(300, x + 116, y + 47, 20, (byte) 1, 22);
        Draw.draw((byte) 1, x + 24, y + 47, 59, 22, true, 20, 3038870, 23);
        Draw.draw((byte) 1, x + 156, y + 47, 59, 22, true, 20, 3038870, 23);
        for (int i2 = 0; i2 < 6; i2++) {
            Draw.draw((byte) 3, x + 21 + 2, y + 87 + 6 + i2 * 25, x + 21 + 180, y + 87 + 6 + i2 * 25, 20, 3063509, 7);
            Draw.draw(135, x + 22 + 158, y + 88 + 6 + i2 * 25, FighterTable.fTable[26], 36, (byte) 0, 10);
        }
        drawScrollbar(x + 205 + 4, (y + 63) - 5, 173 - 30);
        if (grid.length > 1) {
            // The scroll thumb moves over a 143-pixel track in whole steps of 143 / (n - 1). For n
            // = 5 the step is 35, so cursor 3 sits at 105. The last entry is pinned at 133 so it
            // reaches the bottom despite the truncated step.
            Draw.draw(135, x + 205 + 4, (y + 63) + 2 + (cursorIndex == grid.length - 1 ? (173 - 30) - 10 : ((173 - 30) / (grid.length - 1)) * cursorIndex), FighterTable.fTable[23], 20, (byte) 0, 180);
        }
        // Shows up to six rows from pageIndex, 25 pixels apart.
        for (int i3 = pageIndex; i3 < (pageIndex + 6 <= grid.length ? pageIndex + 6 : grid.length); i3++) {
            StringBuffer stringBuffer = new StringBuffer().append("");
            // Screen states 41 and 42 list equipment, read from GameWorld.equips; every other
            // state reads from GameWorld.items.
            if (Clock.screenState == 41 || Clock.screenState == 42) {
                string0 = GameWorld.equips[grid[i3][2]].itemName;
            } else {
                string0 = GameWorld.items[grid[i3][2]].itemName;
            }
            Draw.drawText(SPRITE_BUTTON, stringBuffer.append(string0).toString(), x + 37, y + 92 + ((i3 - pageIndex) * 25), 36, 0, 1000);
            if (Clock.screenState == 41 || Clock.screenState == 42) {
                value = GameWorld.equips[grid[i3][2]].value;
            } else {
                value = GameWorld.items[grid[i3][2]].value;
            }
            Draw.draw(value, 151, 0, x + 180, y + 91 + ((i3 - pageIndex) * 25), 9, 9, 0, 1, 1000);
        }
        if (Clock.screenState == 41 || Clock.screenState == 42) {
            // grid must have a row at cursorRow + pageIndex.
            desc = GameWorld.equips[grid[cursorRow + pageIndex][2]].itemDesc;
        } else {
            desc = GameWorld.items[grid[cursorRow + pageIndex][2]].itemDesc;
        }
        drawWrappedText(desc, x + 33, y + 240, 0, 130, 10, 36);
        if (grid.length > 0) {
            Draw.draw(135, x + 8 + 5, y + 59 + 8 + 6 + cursorRow * 25, FighterTable.fTable[28], 20, (byte) 0, 30);
            Draw.draw((byte) 1, x + 16 + 8, y + 59 + 5 + 6 + cursorRow * 25, 146 + 21, 21, false, 20, 16742400, 17);
        }
        Draw.draw(137, x + 78 - 16, y + 306 + 15, FighterTable.bTable[2], 36, (byte) 1, 200);
        Draw.draw(137, x + 78 + 44 + 18, y + 306 + 15, FighterTable.bTable[2], 36, (byte) 0, 200);
        Draw.draw(137, x + 78 + 28, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.draw(137, x + 78 + 16 + 28, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.draw(137, x + 87 - 16, y + 297 + 15, FighterTable.bTable[0], 36, (byte) 0, 200);
        Draw.draw(GameWorld.gold, 150, 0, x + 145 + 8 + 8, y + 295 + 15, 11, 11, 0, 1, 300);
        Draw.draw(277, x + 49 - 6, y + 64 + 3, 0, 60, 28, 12, 36, (byte) 0, 60);
        Draw.draw(277, x + 168 - 6, y + 64 + 3, 0, 72, 28, 12, 36, (byte) 0, 60);
        drawButtons(x, y);
    }

    public void buildSlotLists() {
        int i;
        // Counters and formation are reset each build, but itemCounts and backupGrid are only
        // overwritten. In each tab, only indices below counters[tab] are valid.
        this.counters = new byte[]{0, 0, 0, 0, 0};
        for (int row = 0; row < formation.length; row++) {
            for (int col = 0; col < formation[row].length; col++) {
                formation[row][col] = -1;
            }
        }
        // Tab 0 takes item kinds 0, 3 and 8, tab 1 kinds 1 and 5, tab 2 kinds 2, 6 and 7, and tab
        // 3 equipment rows with a non-zero count. Nothing fills tab 4, so its counter stays 0.
        // Each tab holds at most 48 entries.
        for (i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][2] != -1) {

                if ((GameWorld.tasks[i][1] == 1) &&
                        (GameWorld.items[GameWorld.tasks[i][2]].kind == 0 || GameWorld.items[GameWorld.tasks[i][2]].kind == 3 || GameWorld.items[GameWorld.tasks[i][2]].kind == 8)) {
                    formation[0][counters[0]] = GameWorld.tasks[i][2];
                    itemCounts[0][counters[0]] = GameWorld.tasks[i][0];

                    // backupGrid keeps the tasks index of each listed entry, so a list position
                    // can be mapped back to its inventory row.
                    backupGrid[0][counters[0]] = (byte) i;
                    byte[] bArr = counters;
                    bArr[0] = (byte) (bArr[0] + 1);
                }

                if ((GameWorld.tasks[i][1] == 1) &&
                        (GameWorld.items[GameWorld.tasks[i][2]].kind == 1 || GameWorld.items[GameWorld.tasks[i][2]].kind == 5)) {
                    formation[1][counters[1]] = GameWorld.tasks[i][2];
                    itemCounts[1][counters[1]] = GameWorld.tasks[i][0];

                    backupGrid[1][counters[1]] = (byte) i;
                    byte[] bArr2 = counters;
                    bArr2[1] = (byte) (bArr2[1] + 1);
                }

                if ((GameWorld.tasks[i][1] == 1) &&
                        (GameWorld.items[GameWorld.tasks[i][2]].kind == 2 || GameWorld.items[GameWorld.tasks[i][2]].kind == 6 || GameWorld.items[GameWorld.tasks[i][2]].kind == 7)) {
                    formation[2][counters[2]] = GameWorld.tasks[i][2];
                    itemCounts[2][counters[2]] = GameWorld.tasks[i][0];

                    backupGrid[2][counters[2]] = (byte) i;
                    byte[] bArr3 = counters;
                    bArr3[2] = (byte) (bArr3[2] + 1);
                }

                if (GameWorld.tasks[i][1] == 0 && GameWorld.tasks[i][0] != 0) {
                    formation[3][counters[3]] = GameWorld.tasks[i][2];
                    itemCounts[3][counters[3]] = GameWorld.tasks[i][0];

                    backupGrid[3][counters[3]] = (byte) i;
                    byte[] bArr4 = counters;
                    bArr4[3] = (byte) (bArr4[3] + 1);
                }
            }
        }
    }

    public void buildItemNames() {
        pageIndex = 0;
        cursorIndex = 0;
        cursorRow = 0;
        // Resets the cursor to the top. The array length follows the current tab's counter, so tab
        // 4 yields an empty list.
        this.itemNames = new String[counters[tabIndex]];
        for (int i = 0; i < this.itemNames.length; i++) {
            if (tabIndex <= 2) {
                this.itemNames[i] = GameWorld.items[formation[tabIndex][i]].itemName;
            }
            switch (tabIndex) {
                case 3:
                    this.itemNames[i] = GameWorld.equips[formation[tabIndex][i]].itemName;
                    break;
            }
        }
    }

    void drawListScreen(int x, int y) {
        drawFrame();
        Draw.draw(276, x + 52 + 14, TileMap.cameraY, 0, 182, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 38 + 5 + 17, 201, 14 + 196 + 14, 5);
        Draw.draw((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        for (int i = 0; i < 4; i++) {
            Draw.draw((byte) 1, x + 113 + i * 25, y + 1, 22, 22, false, 20, 9169646, 7);
            Draw.draw((byte) 1, x + 114 + i * 25, y + 1 + 1, 20, 20, false, 20, 527638, 7);
            // Four tab icons. The active tab takes its image from source row 0 and the others from
            // row 20.
            Draw.draw(262, x + 115 + i * 25, y + 3, i * 20, i == tabIndex ? 0 : 20, 20, 20, 20, (byte) 0, 6);
        }
        if (this.itemNames.length > 0) {
            Draw.draw(135, x + 8 + 5, y + 59 + 8 + cursorRow * 25, FighterTable.fTable[28], 20, (byte) 0, 30);
            Draw.draw((byte) 1, x + 16 + 8, y + 59 + 5 + cursorRow * 25, 146 + 21, 21, false, 20, 16742400, 17);
        }
        for (int i2 = 0; i2 < 5; i2++) {
            Draw.draw((byte) 3, x + 21, y + 87 + i2 * 25, x + 21 + 180, y + 87 + i2 * 25, 20, 3063509, 7);
            Draw.draw(135, x + 22 + 158, y + 88 + i2 * 25, FighterTable.fTable[26], 36, (byte) 0, 10);
        }
        Draw.draw((byte) 1, x + 21, y + 190, 168 + 28, 2, true, 20, 2523318, 7);
        drawScrollbar(x + 205 + 4, (y + 63) - 5, 115);
        if (this.itemNames.length > 1) {
            // Same thumb rule on a 115-pixel track. For n = 4 the step is 38, cursor 2 sits at 76,
            // and the last entry is pinned at 105.
            Draw.draw(135, x + 205 + 4, (y + 63) + 2 + (cursorIndex == this.itemNames.length - 1 ? 115 - 10 : (115 / (this.itemNames.length - 1)) * cursorIndex), FighterTable.fTable[23], 20, (byte) 0, 180);
        }
        Draw.draw(135, x + 18, y + 42, FighterTable.fTable[1], 20, (byte) 0, 11);
        // Centres the current tab's banner within the width of banner 4. Widths 60 and 40 give an
        // offset of 10.
        Draw.draw(261, x + 25 + ((FighterTable.bannerRects[4][2] - FighterTable.bannerRects[tabIndex][2]) / 2), (y + 42) + 3, FighterTable.bannerRects[tabIndex], 20, (byte) 0, 12);
        Draw.draw((byte) 1, x + 21, y + 190 + 4, 168 + 28, 88 - 1, false, 20, 1713727, 17);
        // State 37 hides the description. Equipment descriptions appear only in states 31 and 43.
        if (this.itemNames.length > 0 && Clock.screenState != 37) {
            if (tabIndex <= 2 && formation[tabIndex][cursorIndex] != -1) {
                drawWrappedText(GameWorld.items[formation[tabIndex][cursorIndex]].itemDesc, TileMap.cameraX + 30, TileMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
            if (tabIndex == 3 && (Clock.screenState == 31 || Clock.screenState == 43)) {
                drawWrappedText(GameWorld.equips[formation[tabIndex][cursorIndex]].itemDesc, TileMap.cameraX + 30, TileMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
        }
        for (int i3 = pageIndex; i3 < (pageIndex + 5 <= this.itemNames.length ? pageIndex + 5 : this.itemNames.length); i3++) {
            // column of the kind icon in sprite sheet 263
            int icon = 0;
            if (tabIndex <= 2 && formation[tabIndex][i3] != -1) {
                // Item kind 4, or any unlisted kind, keeps icon 0.
                switch (GameWorld.items[formation[tabIndex][i3]].kind) {
                    case 0:
                        icon = 2;
                        break;
                    case 1:
                        icon = 0;
                        break;
                    case 2:
                        icon = 4;
                        break;
                    case 3:
                        icon = 7;
                        break;
                    case 5:
                        icon = 1;
                        break;
                    case 6:
                        icon = 5;
                        break;
                    case 7:
                        icon = 6;
                        break;
                    case 8:
                        icon = 3;
                        break;
                }
            }
            if (tabIndex == 3) {
                icon = 8;
            }
            if (tabIndex == 4) {
                icon = 9;
            }
            // Icons are 16 pixels wide, so icon n starts at x = n * 16 in the sheet.
            Draw.draw(263, x + 30, y + 85 + ((i3 - pageIndex) * 25), icon * 16, 0, 16, 16, 36, (byte) 0, 100);
            Draw.drawText(SPRITE_BUTTON, this.itemNames[i3], x + 51 + 8 + 2, (y + 85) + ((i3 - pageIndex) * 25), 36, 3038870, 100);
            Draw.draw(this.itemCounts[tabIndex][i3], 150, 0, x + 51 + 8 + 2 + 112, ((y + 82) + 8 + ((i3 - pageIndex) * 25)) - 8, 11, 11, 0, 1, 100);
        }
        if (tabIndex == 1) {
            Draw.draw(135, x, y + 320, FighterTable.fTable[29], 36, (byte) 0, 9);
            Draw.draw(70, x + 10 + 3, y + 320 - 3, 0, 30, 34, 17, 36, (byte) 0, 9);
        }
        Draw.draw(137, x + 78 - 16, y + 306 + 3, FighterTable.bTable[2], 36, (byte) 1, 200);
        Draw.draw(137, x + 78 + 44 + 18, y + 306 + 3, FighterTable.bTable[2], 36, (byte) 0, 200);
        Draw.draw(137, x + 78 + 28, y + 306, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.draw(137, x + 78 + 16 + 28, y + 306, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.draw(137, x + 87 - 16, y + 297 + 3, FighterTable.bTable[0], 36, (byte) 0, 200);
        Draw.draw(GameWorld.gold, 150, 0, x + 145 + 8 + 8, y + 295 + 3, 11, 11, 0, 1, 300);
        drawButtons(x, y);
    }

    private void drawBuyPanel(int x, int y, int alpha) {
        String equipmentName;
        byte itemId = GameWorld.tasks[offsetY][0];
        byte itemIsEquipmentOrNot = GameWorld.tasks[offsetY][1];
        // A tasks row holds [count, flag, id]. Flag 0 takes the id from GameWorld.equips and flag
        // 1 from GameWorld.items.
        byte itemName = GameWorld.tasks[offsetY][2];
        // A count of 0 means the slot is already empty, for example after the last unit was sold,
        // so the panel closes back to the previous state.
        if (itemId == 0) {
            setState(previousState);
            return;
        }
        // delay scales the value as a percentage; 100 leaves it unchanged. Value 90 at delay 50
        // gives 45. The result is cast to short.
        short itemValue = (short) ((itemIsEquipmentOrNot == 0 ? GameWorld.equips[itemName].value : GameWorld.items[itemName].value) * delay / 100);
        StringBuffer buffer = new StringBuffer();
        if (itemIsEquipmentOrNot == 0) {
            equipmentName = GameWorld.equips[itemName].itemName;
        } else {
            equipmentName = GameWorld.items[itemName].itemName;
        }
        String equipInfo = buffer.append(equipmentName).append("×").append(itemId).toString();

        int panelDx = 48;
        int panelDy = 128;
        drawFrame(x + panelDx, y + panelDy, 144, 79, alpha);
        // sale price is a third of the item value
        Draw.drawText(SPRITE_BUTTON, new StringBuffer().append("以").append(itemValue * itemId / 3).append("两出售").toString(), x + 120, y + panelDy + 12, 33, 0, alpha);
        Draw.drawText(SPRITE_BUTTON, equipInfo, x + 120, y + panelDy + 12 + 20, 33, 7679249, alpha);
        drawPager(x, y + panelDy + 21 + 20 + 12, 1 + 9, 0, alpha);
        // buyPending is cleared in both branches, so one confirmation sells at most once however
        // often the panel is drawn.
        if (buyPending) {
            // Item rows (flag 1) with ids 37 to 41 cannot be sold; every other entry sells its
            // whole stack.
            if (itemIsEquipmentOrNot != 1 || itemName < 37 || itemName > 41) {
                // The gold credited is never below 1. Value 2 with count 1 gives 2 / 3 = 0, so 1
                // is credited.
                GameWorld.gold += Math.max(1, itemValue * itemId / 3);
                this.game.removeItem(this.offsetY, itemId, (byte) 43, true);
                tabIndex = savedTabIndex;
            } else {
                startMenuWithItems(new String[]{"不可卖出"});
                setState((byte) 43);
                tabIndex = savedTabIndex;
            }
            buyPending = false;
        }
    }

    public void setOptions(byte[] items) {
        // Each id becomes a tasks-style row with count 1 and flag 0, so it is treated as
        // equipment.
        this.mallItems = new byte[items.length][3];
        for (int i = 0; i < items.length; i++) {
            this.mallItems[i][0] = 1;
            this.mallItems[i][1] = 0;
            this.mallItems[i][2] = items[i];
        }
    }

    public void drawPanel(int x, int y, byte[][] grid, int cols) {
        drawDetailPanel(x, y, grid, cols);
    }

}
