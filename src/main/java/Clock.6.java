import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the party menu screens; state lives in fields, and `gold` is also used as the
 * selected party index.
 */
public final class Clock extends Canvas {
    protected static final byte ACTION_BUY = 2;
    protected static final byte ACTION_DEFEND = 3;
    protected static final byte SPRITE_BUTTON = 4;
    protected static final byte ACTION_ATTACK = 13;
    protected static final byte SPRITE_MARK = 14;
    protected static final byte ACTION_WAIT = 23;
    protected static final byte SPRITE_ICON = 30;

    static int frameCount = 0;
    public static int animFrame = 0;
    
    GameWorld game;
    static MidiPlayer menu = new MidiPlayer();
    
    byte nextState;
    public static String currentText;
    byte[] hitBuffer = new byte[3];
    byte cursorRow2 = 0;
    byte[] equipSlots = new byte[]{(byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1};
    static byte[] buffer = new byte[20];
    byte[] cardCounts = new byte[]{(byte)1, (byte)1, (byte)1, (byte)2, (byte)3, (byte)3, (byte)3, (byte)4, (byte)4, (byte)5, (byte)5, (byte)5, (byte)6, (byte)7, (byte)6, (byte)6, (byte)7, (byte)7, (byte)7, (byte)7, (byte)1};
    static boolean confirmDialog = false;
    boolean isDirty = false;
    static boolean editArmed = false;
    static int gold = 0;
    static int scrollOffset = 0;
    static int activeMode = 0;
    static boolean confirmMode = false;
    /**
     * One clip row per value of `hitBuffer`, so `hitBuffer` entries must stay in 0..4.
     */
    byte[][] allyStats = new byte[][]{{14, (byte)0, (byte)70, (byte)70}, {6, (byte)0, (byte)70, (byte)70}, {11, (byte)0, (byte)70, (byte)70}, {15, (byte)0, (byte)70, (byte)70}, {10, (byte)0, (byte)70, (byte)70}};
    boolean dialogOpen = false;
    /**
     * One clip row per party id (read as `barRects[party_ids[gold]]`), so party ids must stay in
     * 0..4.
     */
    byte[][] barRects = new byte[][]{{64, (byte)19, (byte)32, (byte)15}, {(byte)36, (byte)0, (byte)53, (byte)19}, {(byte)0, (byte)18, (byte)32, (byte)17}, {(byte)32, (byte)19, (byte)32, (byte)16}, {(byte)0, (byte)0, (byte)35, (byte)18}};
    /**
     * Four (x, y) pairs in left, top, right, bottom order, the same order as the `frameCount`
     * cursor cases.
     */
    static short[][] anchorPoints = new short[][]{{(short)71, (short)154}, {(short)106, (short)119}, {(short)140, (short)154}, {(short)106, (short)189}};
    byte fightStep = 0;
    static byte currentCode;
    static int delay = 100;
    int columnCount = 6;
    byte hoverIndex;
    byte attackValue;
    int timer = 0;
    String title;
    static String[] labels;
    boolean confirmed = false;
    boolean aimDown = false;
    int equipPhase = 0;
    static RecordStore recordStore;
    
    // Detail screen of the party member selected by gold
    private void drawDetailPanel(int x, int y, Fighter fighter) {
        drawBackground();
        Draw.drawImage(0, x, TileMap.cameraY, 20, (byte)0, 20);
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 52, 48, 26, 20, (byte)0, 22);

        int i;
        for(i = 0; i < 5; ++i) {
            // The party can hold fewer than five members; empty portrait slots are skipped rather
            // than read past the array.
            if (i <= this.game.party_ids.length - 1) {
                Draw.drawRegion(159, x + 114 + i * 24, TileMap.cameraY, this.game.party_ids[i] * 24, 0, 24, 25, 20, (byte)0, 22);
            }
        }

        if (!confirmMode) {
            // `animFrame % 8 / 4` is 0 for frames 0-3 and 1 for 4-7, so the two mirrored arrows
            // step 1px apart and back every four frames.
            Draw.drawClip(137, x + 106 + gold * 24 - animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.bTable[4], 20, (byte)0, 22);
            Draw.drawClip(137, x + 137 + gold * 24 + animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.bTable[4], 20, (byte)1, 22);
        }

        Clock.drawFrame(x + 11, y + 46, 70, 108, 5);

        // Seven rows 15px apart; the stat values drawn further down use the same 15px pitch so
        // they line up with these labels.
        for(i = 0; i < 7; ++i) {
            Draw.drawClip(135, x + 92, y + 48 + i * 15, FighterTable.fTable[30], 20, (byte)0, 6);
            Draw.drawRegion(277, x + 96, y + 49 + i * 15, 28, i * 12, 28, 12, 20, (byte)0, 6);
            if (i != 6) {
                // A pair of adjacent lines in two colours forms each divider; none is drawn under
                // the last row.
                Draw.drawLine((byte)3, x + 92, y + 61 + i * 15, x + 92 + 137, y + 61 + i * 15, 20, 3063509, 7);
                Draw.drawLine((byte)3, x + 92, y + 62 + i * 15, x + 92 + 137, y + 62 + i * 15, 20, 16514039, 7);
            }
        }

        Draw.drawBox((byte)1, x + 13, y + 113, 65, 38, false, 20, 1713727, 7);
        Draw.drawBox((byte)1, x + 20 - 5, y + 141 - 10, 61, 19, true, 20, 16514039, 7);
        Draw.drawClip(135, x + 19 - 5, y + 124 - 10, FighterTable.fTable[2], 20, (byte)0, 6);
        Draw.drawRegion(135, x + 19 + 28 - 5, y + 124 - 10, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawClip(135, x + 57 - 7, y + 124 - 10, FighterTable.fTable[2], 20, (byte)1, 6);
        // Right-aligned "combo / reach": each digit is 11px wide, so a three-digit reach puts the
        // separator 33px left of x+220 and ends combo 10px further left.
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].combo, 150, 0, x + 220 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].reach).toString().length() * 11 + 10), y + 177, 11, 11, 0, 1, 2100);
        Draw.drawRegion(150, x + 220 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].reach).toString().length() * 11, y + 177, 110, 0, 11, 11, 36, (byte)0, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].reach, 150, 0, x + 220, y + 177, 11, 11, 0, 1, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].baseSpeed, 150, 0, x + 220 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].baseRange).toString().length() * 11 + 10), y + 197, 11, 11, 0, 1, 2100);
        Draw.drawRegion(150, x + 220 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].baseRange).toString().length() * 11, y + 197, 110, 0, 11, 11, 36, (byte)0, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].baseRange, 150, 0, x + 220, y + 197, 11, 11, 0, 1, 2100);
        Clock.drawFrame(x + 90, y + 46, 142, 108, 5);
        // Fill width is combo * 207 / reach, truncated; combo 35 with reach 70 gives 103px. A zero
        // reach or baseRange throws ArithmeticException.
        drawGauge(x + 10, y + 171, 0, 207, this.game.fighters[this.game.party_ids[gold]].combo * 207 / this.game.fighters[this.game.party_ids[gold]].reach);
        drawGauge(x + 10, y + 189, 1, 207, this.game.fighters[this.game.party_ids[gold]].baseSpeed * 207 / this.game.fighters[this.game.party_ids[gold]].baseRange);
        Draw.drawRegion(281, x + 10 + 15, y + 171 - 8, 0, 120, 30, 15, 20, (byte)0, 2011);
        if (!Stage.hideGaugeLabel) {
            // `hitBuffer[gold]` picks a 15px-tall row of the label strip.
            Draw.drawRegion(281, x + 10 + 15, y + 189 - 8, 0, this.hitBuffer[gold] * 15, 30, 15, 20, (byte)0, 2011);
        }

        int cursorX;
        if (activeMode != 2) {
            Draw.drawRegion(263, x + 12, y + 223, 128, 0, 16, 16, 20, (byte)0, 100);
            Draw.drawRegion(263, x + 138 - 6, y + 223, 128, 0, 16, 16, 20, (byte)0, 100);
            Draw.drawClip(135, x + 10 - 10, y + 189 + 23, FighterTable.fTable[0], 20, (byte)0, 6);
            Clock.drawFrame(x + 10 + 32 - 10, y + 189 + 23 + 5, 86, 27, 5);
            Draw.drawClip(135, x + 8 + 116 - 4, y + 189 + 23, FighterTable.fTable[0], 20, (byte)0, 6);
            Clock.drawFrame(x + 8 + 32 + 116 - 4, y + 189 + 23 + 5, 86, 27, 5);
            if (this.game.fighters[this.game.party_ids[gold]].equipment[0][0] != 0) {
                Draw.drawString((byte)4, (new StringBuffer().append("")).append(this.game.equips[this.game.fighters[this.game.party_ids[gold]].equipment[0][2]].name).toString(), x + 38, y + 222, 20, 0, 3000);
            }

            if (this.game.fighters[this.game.party_ids[gold]].equipment[1][0] != 0) {
                Draw.drawString((byte)4, (new StringBuffer().append("")).append(this.game.equips[this.game.fighters[this.game.party_ids[gold]].equipment[1][2]].name).toString(), x + 162 - 4, y + 222, 20, 0, 3000);
            }
        }

        // Blinking highlight for the first two choices, shown only while confirming in mode 0 and
        // only in half of each 8-frame cycle.
        if (frameCount == 0 && activeMode == 0 && animFrame % 8 / 4 == 0 && confirmMode) {
            Draw.drawRegion(130, x + 10 - 10, y + 189 + 22, 0, 0, 20, 39, 20, (byte)0, 6000);
            Draw.drawRegion(130, x + 30 - 10, y + 189 + 22, 0, 0, 20, 39, 20, (byte)1, 6000);
        }

        if (frameCount == 1 && activeMode == 0 && animFrame % 8 / 4 == 0 && confirmMode) {
            Draw.drawRegion(130, x + 10 + 112, y + 189 + 22, 0, 0, 20, 39, 20, (byte)0, 6000);
            Draw.drawRegion(130, x + 30 - 7 + 115, y + 189 + 22, 0, 0, 20, 39, 20, (byte)1, 6000);
        }

        Clock.drawFrame(x + 11 + 62 + 5, y + 189 + 23 + 39 + 5, 92, 22, 5);
        Draw.drawImage(122, x + 11 + 62 + 22, y + 189 + 23 + 39 + 9, 20, (byte)0, 12);
        Draw.drawClip(135, x + 11 + 62 + 8, y + 189 + 23 + 39 + 8, FighterTable.fTable[2], 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 8 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 18 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 28 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawClip(135, x + 11 + 62 + 8 + 58, y + 189 + 23 + 39 + 8, FighterTable.fTable[2], 20, (byte)1, 6);
        if (frameCount == 2 && activeMode == 0 && animFrame % 8 / 4 == 0) {
            Draw.drawRegion(130, x + 11 + 61, y + 189 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte)0, 6);
            Draw.drawRegion(130, x + 11 + 61 + 56 + 30, y + 189 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte)1, 6);
            Draw.drawRegion(130, x + 11 + 61, y + 189 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte)2, 6);
            Draw.drawRegion(130, x + 11 + 61 + 56 + 30, y + 189 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte)3, 6);
            Draw.drawLine((byte)3, x + 90, y + 248 + 5, x + 154, y + 248 + 5, 20, 9764862, 7);
            Draw.drawLine((byte)3, x + 90, y + 274 + 5, x + 154, y + 274 + 5, 20, 9764862, 7);
            Draw.drawClip(135, x + 11 + 62 + 38 + 5, y + 183 + 23 + 39 + 29 + 5 + animFrame % 8 / 4, FighterTable.fTable[21], 20, (byte)0, 11);
        }

        int cursorY;
        if (activeMode != 0) {
            Draw.drawClip(135, x + 99 + 6, y + 78 + 211 + 5, FighterTable.fTable[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 133 + 6, y + 112 + 211 + 5, FighterTable.fTable[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 99 + 6, y + 147 + 211 + 5, FighterTable.fTable[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 64 + 6, y + 112 + 211 + 5, FighterTable.fTable[0], 20, (byte)0, 6);
            cursorX = 0;
            cursorY = 0;
            // 0..3 select left, top, right, bottom of the four icons drawn above; any other value
            // leaves the cursor at (0, 0).
            switch(frameCount) {
            case 0:
                cursorX = x + 64 + 6 - 1;
                cursorY = y + 112 + 211 + 5 - 1;
                break;
            case 1:
                cursorX = x + 99 + 6 - 1;
                cursorY = y + 78 + 211 + 5 - 1;
                break;
            case 2:
                cursorX = x + 133 + 6 - 1;
                cursorY = y + 112 + 211 + 5 - 1;
                break;
            case 3:
                cursorX = x + 99 + 6 - 1;
                cursorY = y + 147 + 211 + 5 - 1;
            }

            if (activeMode != 0 && animFrame % 8 / 4 == 0) {
                Draw.drawRegion(130, cursorX, cursorY, 0, 0, 20, 39, 20, (byte)0, 6);
                Draw.drawRegion(130, cursorX + 20, cursorY, 0, 0, 20, 39, 20, (byte)1, 6);
            }
        }

        Clock.drawFrame(x + 17, y + 196 + 211, 206, 90, 5);
        Draw.drawClip(135, x + 17 + 7 - 5, y + 196 + 211 + 7 - 5, FighterTable.fTable[2], 20, (byte)0, 6);
        Draw.drawClip(135, x + 17 + 7 + 174 - 5, y + 196 + 211 + 7 - 5, FighterTable.fTable[2], 20, (byte)1, 6);
        Draw.drawBox((byte)1, x + 47, y + 198 + 211, 146, 16, true, 20, 3063509, 7);
        Draw.drawBox((byte)1, x + 19, y + 214 + 211, 202, 70, true, 20, 15721683, 7);
        // The same `hitBuffer` value selects both the image (74 + n) and the `allyStats` row.
        Draw.drawClip(74 + this.hitBuffer[gold], x + 85 - 75, y + 113, this.allyStats[this.hitBuffer[gold]], 36, (byte)0, 7);
        // Party id 1 is drawn 10px further left than the others.
        int offsetX = this.game.party_ids[gold] == 1 ? -10 : 0;
        Draw.drawClip(146, x + 29 + offsetX, y + 150, this.barRects[this.game.party_ids[gold]], 36, (byte)0, 300);
        if (activeMode != 0) {
            // slots 2 and 3 only appear once agility reaches 1 and 2
            for(int slot = 0; slot < 4; ++slot) {
                if ((this.game.fighters[this.game.party_ids[gold]].agility >= 1 || slot != 2 && slot != 3) && (this.game.fighters[this.game.party_ids[gold]].agility >= 2 || slot != 3)) {
                    Draw.drawRegion(228 + this.game.fighters[this.game.party_ids[gold]].characterId, x + anchorPoints[slot][0] + 7, y + anchorPoints[slot][1] + 211 - 8, slot * 20, 0, 20, 20, 36, (byte)0, 300);
                }
            }
        }

        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].speed, 151, 0, x + 190, y + 67 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].maxHp, 151, 0, x + 215, y + 82 - 8, 9, 9, 0, 1, 100);
        // Same right alignment as above with 9px glyphs: a maxHp of 120 puts the separator at
        // x+188, and hp ends 10px left of it.
        Draw.drawRegion(151, x + 215 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].maxHp).toString().length() * 9, y + 82 - 9, 90, 0, 7, 9, 36, (byte)0, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].hp, 151, 0, x + 215 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[gold]].maxHp).toString().length() * 9 + 10), y + 82 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].maxEnergy, 151, 0, x + 190, y + 97 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].attack, 151, 0, x + 190, y + 112 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].defense, 151, 0, x + 190, y + 127 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].jumpPower, 151, 0, x + 190, y + 140 - 5, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[gold]].bonusDefense, 151, 0, x + 190, y + 157 - 8, 9, 9, 0, 1, 100);
        // Same unlock rule as the skill icons: no description for slot 2 below agility 1 or for
        // slot 3 below agility 2. `skillTexts` needs four entries per character id.
        if ((this.game.fighters[this.game.party_ids[gold]].agility >= 1 || frameCount != 2 && frameCount != 3) && (this.game.fighters[this.game.party_ids[gold]].agility >= 2 || frameCount != 3)) {
            drawDescription((new StringBuffer().append("")).append(this.skillTexts[this.game.fighters[this.game.party_ids[gold]].characterId][frameCount]).toString(), x + 23, y + 218 + 211, 0, 1000, 10, 20);
        }

        if (this.dialogOpen) {
            System.out.println("isDisplay");
            int baseX = 32;
            int baseY = 58;
            int slotCount = 2;
            // With `slotCount` fixed at 2 this is always 1, and `rowOffset` below is always 52.
            this.hoverIndex = (byte)(slotCount - 1);
            int columnOffset;
            // Columns 0-3 of the grid place the popup 45px to the right; the last columns shift it
            // 9px left so it stays on screen.
            if (this.currentCode % this.columnCount < 4) {
                columnOffset = 45;
            } else {
                columnOffset = -9;
            }

            int rowOffset;
            if (slotCount == 1) {
                rowOffset = 61;
            } else if (slotCount == 2) {
                rowOffset = 52;
            } else {
                rowOffset = 43;
            }

            // Example: code 8 with 6 columns is column 2, giving x + 32 + 45 + 44.
            this.drawSlotsWithIcons(x + baseX + columnOffset + this.currentCode % this.columnCount * 22, y + baseY + rowOffset, slotCount, 10);
        }

        // `skillLevels` has three rows per party id, picked by strength, so strength must stay in
        // 0..2.
        Draw.drawSprite((short)358, this.eventData, this.spriteRects, x + 30 - this.skillLevels[this.game.party_ids[gold] * 3 + this.game.fighters[this.game.party_ids[gold]].strength][0], y + 129 + this.skillLevels[gold * 3 + this.game.fighters[this.game.party_ids[gold]].strength][3], this.game.party_ids[gold] * 3 + this.game.fighters[this.game.party_ids[gold]].strength, false, 1000);
        drawButtons(x, TileMap.cameraY);
    }
    
    /**
     * Shows the character list with one entry, plus the description of the selected equipment
     * slot.
     */
    private void drawSelectedEntry(int x, int y, Fighter fighter, int slot) {
        this.drawCharacterList(x - 5, y, 1, slot);
        
        // Column 0 of an equipment row is non-zero when the slot is filled, and column 2 indexes
        // `game.equips`. The description is shown only once `equipPhase` has left 0.
        if (this.game.fighters[this.game.party_ids[this.attackValue]].equipment[this.fightStep][0] != 0 && this.equipPhase != 0) {
            drawFrame(TileMap.cameraX + 2, TileMap.cameraY + 320 - 67, 236, 67, 10000);
            drawWrappedText(this.game.equips[this.game.fighters[this.game.party_ids[this.attackValue]].equipment[this.fightStep][2]].description, TileMap.cameraX + 30, TileMap.cameraY + 310, 70, 8, 20, 13000, 1, 0);
        }
        drawButtons(x, y);
    }
    
    public void drawDirectionArrow(int x, int y, int dir, int layer) {
        if (dir == 3 || dir == 1) {
            // Directions 3 and 1 use the 20x13 strip; for two frames out of every four they nudge
            // 1px outward (-1 for 3, +1 for 1).
            Draw.drawRegion(254, x + (dir == 3 ? -14 : -6) + (Clock.animFrame % 4 < 2 ? dir == 3 ? -1 : 1 : 0), y + 6, 0, dir == 3 ? 0 : 13, 20, 13, 36, (byte)0, layer);
        } else {
            // Any other direction uses the 8x11 arrow, unflipped for 0 and drawn with transform 2
            // otherwise. It bobs 1px the same way.
            Draw.drawRegion(255, x - 4, y + 5 + (Clock.animFrame % 4 < 2 ? dir == 0 ? -1 : 1 : 0), 0, 0, 8, 11, 36, dir == 0 ? (byte) 0 : (byte) 2, layer);
        }
    }
}
