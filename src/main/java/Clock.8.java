import javax.microedition.lcdui.Canvas;

/**
 * Canvas for the shop, bag and party menus. Purchases and item use are applied during drawing.
 */
public final class Clock extends Canvas {
    public static int lineHeight = ((Clock)null).smallFont.getHeight();

    protected static final byte ACTION_BUY = 2;

    protected static final byte ACTION_DEFEND = 3;

    static byte screenState = -4;

    static byte previousState = -4;

    static int frameCount = 0;

    static int curPage = 0;

    static int charIndex = 0;

    public static int animFrame = 0;

    GameWorld game;

    byte[] hitBuffer = new byte[3];
    String[] labels2 = {"", "", "", "", ""};

    int cursorIndex = 0;

    String[] itemNames = {"", "", "", "", "", "", "", "", "", ""};

    byte[][] itemCounts = new byte[5][48];

    static int gold = 0;

    byte[][] enemyStats = {{11, 0, 83, 80}, {7, 0, 83, 80}, {9, 0, 83, 80}, {11, 0, 83, 80}, {6, 0, 83, 80}};

    byte fightStep = 0;

    byte[] matchingIndices;

    static byte currentCode;

    byte[][] formation = new byte[5][48];

    byte[] counters = {0, 0, 0, 0, 0};

    // price percentage applied in the shop
    static int delay = 100;

    byte[][] shopItems;

    byte[][] bitmapTable;

    byte buyCount;

    int columnCount = 6;

    byte cursorRow4;

    byte hoverIndex;

    byte mpValue;

    byte attackValue;

    /**
     * Set when a choice is confirmed and consumed by the draw handlers below.
     */
    static boolean buyPending;
    boolean loaded;

    int timer = 0;

    String title;
    boolean aimDown = false;
    int equipPhase = 0;

    protected static final byte ACTION_USE = 99;

    public void drawBuyPanel2(int paramInt1, int paramInt2, int paramInt3) {
        byte b1 = this.shopItems[(int) currentCode][0];
        byte b2 = this.shopItems[(int) currentCode][1];
        byte b3 = this.shopItems[(int) currentCode][2];
        if (b1 == 0) {
            setState(previousState);
            return;
        }
        // Shop price is the base price scaled by the delay percentage, truncated by integer
        // division. For example, price 250 at delay 80 gives 250*80/100 = 200.
        short s = (short) (this.game.equips[(int) b3].price * this.delay / 100);
        String str = this.game.equips[(int) b3].name;
        byte b4 = 48;
        int b5 = 128;
        drawFrame(paramInt1 + b4, paramInt2 + b5, 144, 80, paramInt3);
        Draw.drawString((byte) 4, new StringBuffer().append("以").append(s).append("两购买").toString(), paramInt1 + 120, paramInt2 + b5 + 12, 33, 0, paramInt3);
        Draw.drawString((byte) 4, str, paramInt1 + 120, paramInt2 + b5 + 32, 33, 7679249, paramInt3);
        drawPager(paramInt1, paramInt2 + b5 + 50, 10, 0, paramInt3);
        // The purchase is carried out here, in the draw call, on the first frame after buyPending
        // is set. Every path below clears the flag, so one confirmation buys once.
        if (buyPending) {
            if (b1 == 0) {
                setState((byte) 41);
                buyPending = false;
                return;
            }
            // setAllFlags(tasks) decides whether the bag has room; when it is false the bag-full
            // message is shown and no gold is taken.
            if (this.game.setAllFlags(this.game.tasks)) {
                // Gold is checked before it is deducted, so this path never drives game.gold below
                // zero. The static gold field of this class is a different value, used as an index
                // into party_ids.
                if (this.game.gold < s) {
                    startMenuWithItems(new String[]{"钱不够了"});
                    buyPending = false;
                    return;
                }
                this.game.gold -= s;
                this.game.setTaskRow(this.shopItems[(int) currentCode], this.game.tasks);
                startMenuWithItems(new String[]{new StringBuffer().append("买入 ").append(str).append("×").append(b1).toString()});
            } else {
                startMenuWithItems(new String[]{"包裹已经满了"});
            }
            setState((byte) 41);
            buyPending = false;
        }
    }

    public void setBuyItems(byte[] paramArrayOfByte) {
        // Each row is {count 1, column1 1, id}. A nonzero column 1 marks an entry from game.items,
        // and 0 marks one from game.equips; drawConfirmDialog and discardItem rely on the same
        // rule.
        this.bitmapTable = new byte[paramArrayOfByte.length][3];
        for (int b = 0; b < paramArrayOfByte.length; b++) {
            this.bitmapTable[b][0] = 1;
            this.bitmapTable[b][1] = 1;
            this.bitmapTable[b][2] = paramArrayOfByte[b];
        }
    }

    public void drawBuyPanelMulti(int paramInt1, int paramInt2, int paramInt3) {
        byte b1 = this.bitmapTable[(int) currentCode][0];
        byte b2 = this.bitmapTable[(int) currentCode][1];
        byte b3 = this.bitmapTable[(int) currentCode][2];
        if (b1 == 0) {
            setState(previousState);
            return;
        }
        short s = (short) (this.game.items[(int) b3].price * this.delay / 100);
        String str = this.game.items[(int) b3].name;
        byte b4 = 48;
        int b5 = 128;
        drawFrame(paramInt1 + b4, paramInt2 + b5, 144, 80, paramInt3);
        // The total is the truncated unit price times buyCount. For example, unit price 30 with
        // buyCount 4 shows 120, and the same product is checked and charged below.
        Draw.drawString((byte) 4, new StringBuffer().append("以").append(s * this.buyCount).append("两购买").toString(), paramInt1 + 120, paramInt2 + b5 + 12, 33, 0, paramInt3);
        Draw.drawNumber(this.buyCount, 148, 0, paramInt1 + 120 - 35, paramInt2 + b5 + 37, 6, 7, 0, 1, paramInt3);
        drawDirectionArrow(paramInt1 + 120 - 20, paramInt2 + b5 + 32 - 5, 0, paramInt3);
        drawDirectionArrow(paramInt1 + 120 - 20, paramInt2 + b5 + 37, 2, paramInt3);
        Draw.drawString((byte) 4, str, paramInt1 + 120 + 5 - 9, paramInt2 + b5 + 32 + lineHeight / 2, 36, 7679249, paramInt3);
        drawPager(paramInt1, paramInt2 + b5 + 50, 10, 0, paramInt3);
        if (buyPending) {
            if (b1 == 0) {
                setState((byte) 38);
                buyPending = false;
                return;
            }
            if (this.game.setAllFlags(this.game.tasks)) {
                if (this.game.gold < s * this.buyCount) {
                    startMenuWithItems(new String[]{"钱不够了"});
                    buyPending = false;
                    return;
                }
                this.game.gold -= s * this.buyCount;
                // A fresh row {buyCount, 1, id} is stored rather than the bitmapTable row, so the
                // chosen quantity is what lands in the bag.
                this.game.setTaskRow(new byte[]{this.buyCount, 1, b3}, this.game.tasks);
                startMenuWithItems(new String[]{new StringBuffer().append("买入 ").append(str).append("×").append(this.buyCount).toString()});
            } else {
                startMenuWithItems(new String[]{"包裹已经满了"});
            }
            // With flagA set the party selection is cleared instead of returning to state 38.
            if (this.game.flagA) {
                this.game.party.clearSelection((byte) 12);
            } else {
                setState((byte) 38);
            }
            buyPending = false;
        }
    }

    public void drawSlotFrame(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean) {
        // blinking corner frames; a fixed frame when not animated
        byte[] arrayOfByte = {0, 0, 1, 1, 2, 2, 1, 1};
        if (!paramBoolean) {
            arrayOfByte = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
        // An 8x8 corner tile is drawn with transforms 0..3 at each corner. Offsets of -2 and
        // size-6 make it overhang the box by 2px. For a width of 190, the right corners start at
        // x+184.
        Draw.drawRegion(283, paramInt1 - 2, paramInt2 - 2, arrayOfByte[animFrame % arrayOfByte.length] * 8, 0, 8, 8, 20, (byte) 0, paramInt5);
        Draw.drawRegion(283, paramInt1 + paramInt3 - 6, paramInt2 - 2, arrayOfByte[animFrame % arrayOfByte.length] * 8, 0, 8, 8, 20, (byte) 1, paramInt5);
        Draw.drawRegion(283, paramInt1 - 2, paramInt2 + paramInt4 - 6, arrayOfByte[animFrame % arrayOfByte.length] * 8, 0, 8, 8, 20, (byte) 2, paramInt5);
        Draw.drawRegion(283, paramInt1 + paramInt3 - 6, paramInt2 + paramInt4 - 6, arrayOfByte[animFrame % arrayOfByte.length] * 8, 0, 8, 8, 20, (byte) 3, paramInt5);
    }

    private void drawCell(int paramInt1, int paramInt2, int paramInt3) {
        drawFrame(paramInt1, paramInt2, 30, 18, paramInt3);
    }

    private void drawSlotsWithIcons(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        for (int b = 0; b < paramInt3; b++)
            drawCell(paramInt1, paramInt2 + b * 18, paramInt4);
        // The offsets 15-11 and 9-5 place the 23x11 icon about centrally in the 30x18 cell, 4px in
        // on each axis. Icon rows in sheet 259 are multiples of 11.
        Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, paramInt4 + 1);
        if (paramInt3 == 2) {
            if (screenState == 56) {
                Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 18, 0, (this.game.fighters[this.game.party_ids[(int) gold]]).slots[(int) charIndex][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, paramInt4 + 1);
            } else if (screenState != 30) {
                Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, paramInt4 + 1);
            } else {
                Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, paramInt4 + 1);
            }
        } else if (paramInt3 == 3) if (screenState == 56) {
            Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 36, 0, (this.game.fighters[this.game.party_ids[(int) gold]]).slots[(int) charIndex][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, paramInt4 + 1);
            Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, paramInt4 + 1);
        } else {
            Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, paramInt4 + 1);
            Draw.drawRegion(259, paramInt1 + 15 - 11, paramInt2 + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, paramInt4 + 1);
        }
        // The highlight follows cursorRow4 in 18px steps, so cursorRow4 must stay below the slot
        // count.
        Draw.drawRect((byte) 1, (paramInt1 + 2), (paramInt2 + this.cursorRow4 * 18 + 2), 26, 14, true, 20, 62971, paramInt4);
    }

    void drawItemGrid(int paramInt1, int paramInt2) {
        byte b1 = this.game.tasks[(int) currentCode][0];
        byte b2 = this.game.tasks[(int) currentCode][1];
        byte b3 = this.game.tasks[(int) currentCode][2];
        // State 56 is allowed to continue with an empty row; every other state returns to the
        // previous screen.
        if (b1 == 0 && screenState != 56) {
            setState(previousState);
            return;
        }
        // In state 31 nothing is drawn until SceneLoader has finished loading.
        if (screenState == 31 && !SceneLoader.loaded)
            return;
        int b4 = 32;
        int b5 = 58;
        if (screenState == 56) {
            b4 = 58;
            b5 = 132;
        }
        byte b6 = (byte) getSlotCount(b2, b3);
        // hoverIndex is the last slot, 0-based.
        this.hoverIndex = (byte) (b6 - 1);
        // Columns 0..3 open the popup to the right (+45) and later columns to the left (-9); each
        // column is 22px wide.
        int b7 = (currentCode % this.columnCount < 4) ? 45 : -9;
        // Each extra slot raises the popup by 9px (61, 52, 43), so it grows upward.
        int b8 = (b6 == 1) ? 61 : ((b6 == 2) ? 52 : 43);
        drawSlotsWithIcons(paramInt1 + b4 + b7 + currentCode % this.columnCount * 22, paramInt2 + b5 + b8, b6, 10);
    }

    /**
     * Returns two or three menu options. In state 56 it depends on whether the selected member's
     * slot holds something.
     */
    int getSlotCount(byte paramByte1, byte paramByte2) {
        if (screenState == 56)
            return ((this.game.fighters[this.game.party_ids[(int) gold]]).slots[(int) charIndex][0] != 0) ? 3 : 2;
        if (paramByte1 == 0)
            return 2;
        if (this.game.items[paramByte2].kind == 3)
            return 3;
        if (this.game.items[paramByte2].kind == 2 && Stage.hasSkill)
            return 3;
        return 2;
    }

    void discardItem() {
        byte b1 = this.game.tasks[(int) currentCode][0];
        byte b2 = this.game.tasks[(int) currentCode][1];
        byte b3 = this.game.tasks[(int) currentCode][2];
        // Entries from items can always be discarded; equips only when marked droppable.
        if (b2 != 0 || this.game.equips[b3].droppable) {
            this.game.removeTask(currentCode, this.game.tasks);
            boolean bool = false;
            int b = 0;
            byte[] arrayOfByte = new byte[this.itemNames.length - 1];
            // shift the entries after the removed one up by one
            for (b = 0; b < this.itemCounts[1].length; b++) {
                if (currentCode == b) {
                    bool = true;
                }
                if (bool && b < this.itemCounts[1].length - 1) {
                    this.formation[1][b] = this.formation[1][b + 1];
                    this.itemCounts[1][b] = this.itemCounts[1][b + 1];
                }
            }
            this.counters[1] = (byte) (this.counters[1] - 1);
            for (b = 0; b < arrayOfByte.length; b++)
                arrayOfByte[b] = this.formation[1][b];
            for (b = 0; b < arrayOfByte.length; b++)
                this.formation[1][b] = arrayOfByte[b];
            for (b = 0; b < arrayOfByte.length; b++)
                arrayOfByte[b] = this.itemCounts[1][b];
            for (b = 0; b < arrayOfByte.length; b++)
                this.itemCounts[1][b] = arrayOfByte[b];
            // The name list is rebuilt from formation[1] with counters[1] entries, so it shrinks
            // by one.
            this.itemNames = new String[this.counters[1]];
            for (b = 0; b < this.itemNames.length; b++) {
                this.itemNames[b] = this.game.items[this.formation[1][b]].name;
            }
        } else {
            startMenuWithItems(new String[]{"不可丢弃"});
        }
        setState((byte) 31);
        // Restores the list page after returning to state 31.
        frameCount = curPage;
    }

    private void drawConfirmDialog(int paramInt1, int paramInt2, int paramInt3) {
        int b1 = 70;
        int b2 = 128;
        drawFrame(paramInt1 + b1, paramInt2 + b2, 100, 64, paramInt3);
        byte b3 = this.game.tasks[(int) currentCode][0];
        byte b4 = this.game.tasks[(int) currentCode][1];
        byte b5 = this.game.tasks[(int) currentCode][2];
        String str = "";
        // State 57 names the equipped piece being removed, taken from the member's slot row; other
        // states name the bag entry.
        if (screenState == 57) {
            str = this.game.equips[(this.game.fighters[this.game.party_ids[(int) gold]]).slots[(int) charIndex][2]].name;
        } else {
            if (b4 == 0) {
                str = this.game.equips[b5].name;
            } else {
                str = new StringBuffer().append(this.game.items[b5].name).append("X").append(b3).toString();
            }
        }
        Draw.drawString((byte) 4, (screenState == 57) ? "确定卸下" : "确定丢弃", paramInt1 + b1 + 50, paramInt2 + b2 + 12, 33, 0, paramInt3);
        Draw.drawString((byte) 4, str, paramInt1 + b1 + 50, paramInt2 + b2 + 29, 33, 7679249, paramInt3);
        drawPager(paramInt1, paramInt2 + b2 + 43, 10, 1, paramInt3);
    }

    private void drawPager(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        // Two 30px cells separated by a gap are centred in a 180px span. A gap of 10 gives an
        // offset of 85, cells at +85 and +125, spanning 85..155 and centred on 120. That is the
        // text centre used by the 144-wide panel at +48 and the 100-wide dialog at +70.
        int b1 = (180 - paramInt3) / 2;
        for (int b = 0; b < 2; b++)
            drawCell(paramInt1 + b1 + b * (paramInt3 + 30), paramInt2, paramInt5);
        // mpValue (0 or 1) selects which of the two cells is highlighted.
        Draw.drawRect((byte) 1, paramInt1 + b1 + 2 + this.mpValue * (paramInt3 + 30), paramInt2 + 2, 26, 14, true, 20, 62971, paramInt5);
        // paramInt4 swaps which icon, row 0 or row 33, goes in the left cell.
        Draw.drawRegion(259, paramInt1 + b1 + 3, paramInt2 + 3, 0, (paramInt4 == 0) ? 33 : 0, 23, 11, 20, (byte) 0, paramInt5);
        Draw.drawRegion(259, paramInt1 + b1 + 3 + paramInt3 + 30, paramInt2 + 3, 0, (paramInt4 == 0) ? 0 : 33, 23, 11, 20, (byte) 0, paramInt5);
    }

    private void endAction() {
        byte b = this.game.items[this.game.tasks[(int) currentCode][2]].newFlag;
        setState((byte) 37);
        frameCount = curPage;
        this.attackValue = 0;
        buyPending = false;
    }

    public void drawUseAction(int paramInt1, int paramInt2, int paramInt3) {
        byte b1 = this.game.items[this.game.tasks[(int) currentCode][2]].effect;
        if (screenState != 19)
            drawCharacterList(paramInt1 - 5, paramInt2 - 14, b1, paramInt3);
        if (buyPending) {
            // Using a single-target item on a member at full hp is refused without consuming it.
            if (this.game.items[this.game.tasks[(int) currentCode][2]].hpAmount != 0 || this.game.items[this.game.tasks[(int) currentCode][2]].mpAmount != 0)
                if ((this.game.fighters[this.game.party_ids[(int) this.attackValue]]).hp == (this.game.fighters[this.game.party_ids[(int) this.attackValue]]).maxHp && b1 == 1) {
                    startMenuWithItems(new String[]{"该角色血满，无须用药"});
                    buyPending = false;
                    return;
                }
            boolean bool = false;
            // effect 1 targets one member, effect 2 the whole party
            if (b1 == 1) {
                bool = true;
                applyPill(this.game.fighters[this.game.party_ids[(int) this.attackValue]], this.game.items[this.game.tasks[(int) currentCode][2]]);
            } else if (b1 == 2) {
                for (int b = 0; b < this.game.party_ids.length; b++) {
                    // A whole-party item goes ahead if any member is below max hp. Otherwise the
                    // item is kept and the screen returns to state 31.
                    if (this.game.items[this.game.tasks[(int) currentCode][2]].hpAmount != 0 || this.game.items[this.game.tasks[(int) currentCode][2]].mpAmount != 0)
                        if ((this.game.fighters[this.game.party_ids[b]]).hp != (this.game.fighters[this.game.party_ids[b]]).maxHp)
                            bool = true;
                }
                if (!bool) {
                    startMenuWithItems(new String[]{"角色血满，无须用药"});
                    setState((byte) 31);
                    frameCount = curPage;
                    return;
                }
                for (int b = 0; b < this.game.party_ids.length; b++)
                    applyPill(this.game.fighters[this.game.party_ids[b]], this.game.items[this.game.tasks[(int) currentCode][2]]);
            }
            // The item is consumed only when it was applied; the shown count never drops below
            // zero.
            if (bool) {
                if (this.itemCounts[1][this.cursorIndex] > 0)
                    this.itemCounts[1][this.cursorIndex] = (byte) (this.itemCounts[1][this.cursorIndex] - 1);
                this.game.startAction(currentCode, 1, (byte) 31, true);
            }
        }
    }

    private void drawCharacterList(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        byte b1 = 0;
        byte b2 = 0;
        // at most three party members are shown
        for (int b3 = 0; b3 < ((this.game.party_ids.length >= 3) ? 3 : this.game.party_ids.length); b3++) {
            drawFrame(paramInt1 + b1 - 30 + 59, paramInt2 + b2 + b3 * 90 - 61 + 102, 190, 90, paramInt4 - 1);
            // hitBuffer entries pick both the sprite (74 + n) and the enemyStats row, so they must
            // stay within 0..4.
            Draw.drawSprite(74 + this.hitBuffer[b3], paramInt1 + b1 + 85 - 55, paramInt2 + b2 + 127 + b3 * 88, this.enemyStats[this.hitBuffer[b3]], 36, (byte) 0, paramInt4 + 7);
            if (screenState != 40) {
                Draw.drawRegion(281, paramInt1 + 168 - 42 + b1, paramInt2 + b2 + 73 - 18 + b3 * 87, 0, 105, 30, 15, 20, (byte) 0, paramInt4 + 12);
                Draw.drawNumber(this.game.fighters[this.game.party_ids[b3]].speed, 150, 0, paramInt1 + 203 - 42 + b1, paramInt2 + b2 + 87 - 18 + b3 * 87, 11, 11, 0, 3, paramInt4 + 13);
                // Gauge length is value*58/max, for example hp 30 of maxHp 120 gives 14px. maxHp
                // and maxMp must be nonzero.
                drawGauge(paramInt1 + b1 + 49 + 13 + 59, paramInt2 + b2 + 4 - 10 + b3 * 90 - 19 + 102, 2, 58, (this.game.fighters[this.game.party_ids[b3]]).hp * 58 / (this.game.fighters[this.game.party_ids[b3]]).maxHp);
                drawGauge(paramInt1 + b1 + 49 + 13 + 59, paramInt2 + b2 + 15 + b3 * 90 - 19 + 102, 0, 58, (this.game.fighters[this.game.party_ids[b3]]).mp * 58 / (this.game.fighters[this.game.party_ids[b3]]).maxMp);
            } else {
                Draw.drawSprite(135, paramInt1 + 109, paramInt2 + b2 + 89 - 37 + b3 * 87, SpriteData.fTable[0], 20, (byte) 0, 2106);
                Draw.drawSprite(135, paramInt1 + 109 + 32, paramInt2 + b2 + 89 - 37 + 9 + b3 * 87, SpriteData.fTable[1], 20, (byte) 0, 2105);
                Draw.drawSprite(135, paramInt1 + 109, paramInt2 + b2 + 89 + b3 * 87, SpriteData.fTable[0], 20, (byte) 0, 2106);
                Draw.drawSprite(135, paramInt1 + 109 + 32, paramInt2 + b2 + 89 + 9 + b3 * 87, SpriteData.fTable[1], 20, (byte) 0, 2105);
                Draw.drawRegion(263, paramInt1 + 120, paramInt2 + b2 + 63 + b3 * 87, 128, 0, 16, 16, 20, (byte) 0, 2200);
                Draw.drawRegion(263, paramInt1 + 120, paramInt2 + b2 + 63 + b3 * 87 + 37, 128, 0, 16, 16, 20, (byte) 0, 2200);
                if (this.game.fighters[this.game.party_ids[b3]].slots[0][0] != 0)
                    Draw.drawString((byte) 4, new StringBuffer().append("").append(this.game.equips[this.game.fighters[this.game.party_ids[b3]].slots[0][2]].name).toString(), paramInt1 + b1 + 146, paramInt2 + b2 + 63 + b3 * 87, 20, 16777215, 3000);
                if (this.game.fighters[this.game.party_ids[b3]].slots[1][0] != 0)
                    Draw.drawString((byte) 4, new StringBuffer().append("").append(this.game.equips[this.game.fighters[this.game.party_ids[b3]].slots[1][2]].name).toString(), paramInt1 + b1 + 146, paramInt2 + b2 + 37 + 63 + b3 * 87, 20, 16777215, 3000);
                if (this.equipPhase == 2) {
                    drawFrame(Camera.cameraX + 40 + b1, Camera.cameraY + 160 - 60 + b2, 150, 60, 3340);
                    Draw.drawString((byte) 4, "是否替换饰品", paramInt1 + b1 + 63, paramInt2 + b2 + 109, 20, 0, 3400);
                    Draw.drawString((byte) 4, "是", paramInt1 + b1 + 66, paramInt2 + b2 + 142 - 8, 20, this.aimDown ? 16711680 : 0, 3500);
                    Draw.drawString((byte) 4, "否", paramInt1 + b1 + 154, paramInt2 + b2 + 142 - 8, 20, !this.aimDown ? 16711680 : 0, 3500);
                }
            }
        }
        // In state 37 an effect-1 item frames only the target at attackValue, and an effect-2 item
        // frames every member.
        if (screenState == 37) {
            if (paramInt3 == 1) {
                drawSlotFrame(paramInt1 + b1 - 30 + 59, paramInt2 + b2 + this.attackValue * 90 - 61 + 102, 190, 90, paramInt4, true);
            } else if (paramInt3 == 2) {
                for (int b = 0; b < this.game.party_ids.length; b++)
                    drawSlotFrame(paramInt1 + b1 - 30 + 59, paramInt2 + b2 + b * 90 - 61 + 102, 190, 90, paramInt4, true);
            }
        } else if (this.equipPhase == 0) {
            drawSlotFrame(paramInt1 + b1 - 30 + 59, paramInt2 + b2 + this.attackValue * 90 - 61 + 102, 190, 90, paramInt4, true);
        } else if (this.equipPhase == 1) {
            // fightStep 1 moves the frame 37px down to the second slot, matching the 37px spacing
            // of the two slot rows.
            drawSlotFrame(paramInt1 + 104 + 5, paramInt2 + 52 + this.attackValue * 87 + ((this.fightStep == 1) ? 37 : 0), 37, 37, paramInt4 + 300, true);
        } else if (this.equipPhase == 2) {
            // The frame sits on the right-hand option unless aimDown is set, matching the option
            // drawn in the highlight colour.
            drawSlotFrame(paramInt1 + 65 + (!this.aimDown ? 88 : 0), (paramInt2 + 142 - 8), 17, 17, paramInt4 + 2900, true);
        }
    }
}
