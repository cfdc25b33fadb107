import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class Clock extends Canvas
{
    static int selectedIndex = 0;
    /**
     * The length, 7, fixes how many bytes loadRecord reads for these slots.
     */
    public static byte[] partySlots = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
    MINI64 game;
    static MidiPlayer mp = new MidiPlayer();
    static byte[] storyFlags = new byte[20];
    static byte storyState = 0;
    static byte[] eventFlags = new byte[70];
    static byte eventState = 0;
    boolean active = false;
    int tick = 0;
    static short stepCount = 0;
    static RecordStore rs;
    /**
     * Each header is 4 bytes, and loadRecord reads exactly that many per slot.
     */
    static byte[][] recordHeaders = new byte[Clock.slotCount][4];
    static byte[][] recordNames = new byte[Clock.slotCount][];
    static byte[][] recordInfo = new byte[Clock.slotCount][];
    static boolean bonusActive = false;
    static byte shopItemCount = 3;
    static byte chapter;
    boolean dirty;
    String[] gameTitles = { "剑侣情缘II-魔神至尊传", "拳王2009-南拳北腿", "篮球高手-大灌篮" };
    short[] gameIconIds = { 59, 60, 61 };
    
    // Reads a save slot; when full is set, the whole game state is restored from it as well.
    public boolean loadRecord(final int slot, final boolean full) {
        openStore();
        try {
            // Record IDs in a RecordStore start at 1, so slot 0 maps to record 1. Every read below
            // is positional and must match the writer's order and widths exactly.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Clock.rs.getRecord(slot + 1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int b = 0; b < Clock.recordHeaders[slot].length; ++b) {
                Clock.recordHeaders[slot][b] = dataInputStream.readByte();
            }
            final byte byte1 = dataInputStream.readByte();
            // Names and info share one stored length byte. A negative length throws, which the
            // catch turns into a false return.
            Clock.recordNames[slot] = new byte[byte1];
            Clock.recordInfo[slot] = new byte[byte1];
            for (int b2 = 0; b2 < Clock.recordNames[slot].length; ++b2) {
                Clock.recordNames[slot][b2] = dataInputStream.readByte();
            }
            for (int b3 = 0; b3 < Clock.recordInfo[slot].length; ++b3) {
                Clock.recordInfo[slot][b3] = dataInputStream.readByte();
            }
            if (full) {
                // Header byte 1 of zero stops a full load before any world state is touched. The
                // store is closed and false is returned.
                if (Clock.recordHeaders[slot][1] == 0) {
                    this.game.ScoreboardUpdate();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    Clock.rs.closeRecordStore();
                    return false;
                }
                WorldState.flags = new byte[500];
                for (int n = 0; n < 500; ++n) {
                    WorldState.flags[n] = dataInputStream.readByte();
                }
                WorldState.positions = new short[10][3];
                for (int n2 = 0; n2 < 10; ++n2) {
                    for (int n3 = 0; n3 < 3; ++n3) {
                        WorldState.positions[n2][n3] = dataInputStream.readShort();
                    }
                }
                MINI64.y = dataInputStream.readShort();
                MINI64.opacity = dataInputStream.readShort();
                MINI64.mapId = dataInputStream.readShort();
                MINI64.flagActive = dataInputStream.readBoolean();
                MINI64.direction = dataInputStream.readByte();
                Clock.shopItemCount = dataInputStream.readByte();
                Clock.chapter = dataInputStream.readByte();
                MINI64.hJumpIntX = dataInputStream.readByte();
                Clock.stepCount = dataInputStream.readShort();
                for (int n4 = 0; n4 < Clock.storyFlags.length; ++n4) {
                    Clock.storyFlags[n4] = dataInputStream.readByte();
                }
                Clock.storyState = dataInputStream.readByte();
                for (int n5 = 0; n5 < Clock.eventFlags.length; ++n5) {
                    Clock.eventFlags[n5] = dataInputStream.readByte();
                }
                Clock.eventState = dataInputStream.readByte();
                MINI64.money = dataInputStream.readInt();
                for (int n7 = 0; n7 < MINI64.itemGrid.length; ++n7) {
                    for (int n8 = 0; n8 < MINI64.itemGrid[n7].length; ++n8) {
                        MINI64.itemGrid[n7][n8] = dataInputStream.readByte();
                    }
                }
                for (int n9 = 0; n9 < StatData.LoadImageSingle.length; ++n9) {
                    for (int n10 = 0; n10 < StatData.LoadImageSingle[n9].length; ++n10) {
                        StatData.LoadImageSingle[n9][n10] = dataInputStream.readByte();
                    }
                }
                for (int n11 = 0; n11 < StatData.statTable.length; ++n11) {
                    for (int n12 = 0; n12 < StatData.statTable[n11].length; ++n12) {
                        // The loop bounds come from statTable, so aStat must be at least as large
                        // in both dimensions. Each value is also copied into element 3 of the
                        // matching statTable entry.
                        StatData.aStat[n11][n12] = dataInputStream.readByte();
                        StatData.statTable[n11][n12][3] = StatData.aStat[n11][n12];
                    }
                }
                // party_ids is replaced with an array sized by the stored count, not reused.
                MINI64.party_ids = new byte[dataInputStream.readByte()];
                for (int n13 = 0; n13 < MINI64.party_ids.length; ++n13) {
                    MINI64.party_ids[n13] = dataInputStream.readByte();
                }
                // Exactly five TargetArray entries are read here, whatever the array's length.
                for (int n14 = 0; n14 < 5; ++n14) {
                    MINI64.TargetArray[n14].cardCount = dataInputStream.readByte();
                    MINI64.TargetArray[n14].valueA = dataInputStream.readShort();
                    MINI64.TargetArray[n14].valueB = dataInputStream.readShort();
                    MINI64.TargetArray[n14].flagByte = dataInputStream.readByte();
                    MINI64.TargetArray[n14].valueC = dataInputStream.readShort();
                    MINI64.TargetArray[n14].byteD = dataInputStream.readByte();
                    MINI64.TargetArray[n14].intA = dataInputStream.readInt();
                    MINI64.TargetArray[n14].byteE = dataInputStream.readByte();
                    MINI64.TargetArray[n14].byteF = dataInputStream.readByte();
                    MINI64.TargetArray[n14].intB = dataInputStream.readInt();
                    MINI64.TargetArray[n14].intC = dataInputStream.readInt();
                    for (int n15 = 0; n15 < MINI64.TargetArray[n14].shortArr.length; ++n15) {
                        MINI64.TargetArray[n14].shortArr[n15] = dataInputStream.readShort();
                    }
                    for (int n16 = 0; n16 < MINI64.TargetArray[n14].LT6.length; ++n16) {
                        for (int n17 = 0; n17 < MINI64.TargetArray[n14].LT6[n16].length; ++n17) {
                            MINI64.TargetArray[n14].LT6[n16][n17] = dataInputStream.readByte();
                        }
                    }
                    final byte byte2 = dataInputStream.readByte();
                    // A count of zero leaves the existing extraBytes array in place instead of
                    // clearing it.
                    if (byte2 != 0) {
                        MINI64.TargetArray[n14].extraBytes = new byte[byte2];
                        for (int n18 = 0; n18 < MINI64.TargetArray[n14].extraBytes.length; ++n18) {
                            MINI64.TargetArray[n14].extraBytes[n18] = dataInputStream.readByte();
                        }
                    }
                }
                for (int n19 = 0; n19 < Clock.partySlots.length; ++n19) {
                    Clock.partySlots[n19] = dataInputStream.readByte();
                }
                // A second run of shortArr values follows the party slots and replaces those read
                // above. These reads still consume bytes, so removing them would shift every later
                // field.
                for (int n20 = 0; n20 < 5; ++n20) {
                    for (int n21 = 0; n21 < MINI64.TargetArray[n20].shortArr.length; ++n21) {
                        MINI64.TargetArray[n20].shortArr[n21] = dataInputStream.readShort();
                    }
                }
                for (int n22 = 0; n22 < MINI64.TargetArray.length; ++n22) {
                    for (int n23 = 0; n23 < MINI64.TargetArray[n22].shortValues.length; ++n23) {
                        MINI64.TargetArray[n22].shortValues[n23] = dataInputStream.readShort();
                    }
                }
                Clock.bonusActive = dataInputStream.readBoolean();
                for (int n24 = 0; n24 < MINI64.MissionStatus.length; ++n24) {
                    MINI64.MissionStatus[n24] = dataInputStream.readByte();
                }
                MINI64.missionIndex = dataInputStream.readByte();
            }
            // This byte is read on both full and header-only loads, so it is always the last field
            // the reader expects.
            MapObject.sleepMode = dataInputStream.readBoolean();
            byteArrayInputStream.close();
            dataInputStream.close();
            Clock.rs.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public void drawLabel(final int x, final int y, final int width, final int height, final int layer, final boolean selected, final String text) {
        Draw.drawString((byte)4, text, x + width / 2 + 1, y + height / 2 - 1, 33, selected ? 999858 : 7208956, layer);
    }
    
    public void drawShop(final int n, final int n2) {
        Draw.drawBox((byte)1, Camera.cameraX, Camera.cameraY, 240, 320, true, 20, 0, 0);
        this.drawFrame();
        this.dirty = false;
        final String[] array = { "购买5000金钱", "购买3级", "不遇敌【主角光环】" };
        
        // The count is restored from the save, and array has only three labels. A count above 3
        // would index past it.
        for (int i = 0; i < (byte)Clock.shopItemCount; ++i) {
            // 240 / 2 - 80 centres the 160-wide box, so x runs from n + 40 to n + 200. Rows are 22
            // apart, with 20 high boxes and a 2 px gap.
            this.drawLabel(n + 240 / 2 - 80, n2 + 50 + i * 22, 160, 20, 11, Clock.selectedIndex == i, String.valueOf(array[i]) + "");
        }
        // This uses the same geometry as the labels, so the highlight sits on the selected row.
        this.drawSelection(n + 240 / 2 - 80, n2 + 50 + Clock.selectedIndex * 22, 160, 20, 1, true);
        Draw.drawString((byte)4, "商   城", 240 / 2 + n, n2 + 10, 33, 16637824, 1);
        drawBottomButtons("查看", "取消");
    }
    
    public void drawBottomButtons(final String s, final String s2) {
        // A null label skips that button, leaving only the other one drawn.
        if (s != null) {
            // The two buttons sit 2 px inside the bottom corners of the 240x320 view, relative to
            // the camera.
            Draw.drawString((byte)4, s, Camera.cameraX + 2, Camera.cameraY + 320 - 2, 36, 16775337, 500);
        }
        if (s2 != null) {
            Draw.drawString((byte)4, s2, Camera.cameraX + 240 - 2, Camera.cameraY + 320 - 2, 40, 16775337, 500);
        }
    }
    
    private void releaseImages() {
        // This frees the images drawMoreGames draws: the three game icons and image 145.
        for (int i = 0; i < this.gameIconIds.length; ++i) {
            Draw.releaseImage(this.gameIconIds[i]);
        }
        Draw.releaseImage(145);
    }
    
    public void drawMoreGames(final int n, final int n2, final int n3) {
        MINI64.setAllFlags(0, n3);
        // selectedIndex indexes both gameTitles and gameIconIds, so the two arrays must stay the
        // same length.
        Draw.drawString((byte)4, this.gameTitles[Clock.selectedIndex], n + 240 / 2, n2 + 15, 33, 16777215, n3);
        Draw.drawImage(this.gameIconIds[Clock.selectedIndex], n + 16 * 2, n2 + 60, 20, (byte)0, n3);
        Draw.drawImage(145, n + 16 * 2 + 8, n2 + 30 + 165 + 10, 20, (byte)0, n3);
        // The arrows are shown only when there is a neighbouring entry in that direction.
        if (Clock.selectedIndex != this.gameTitles.length - 1) {
            Draw.drawString((byte)4, ">>", n + 240 - 20, n2 + 160 - 10, 17, 16777215, n3);
        }
        if (Clock.selectedIndex != 0) {
            Draw.drawString((byte)4, "<<", n + 20, n2 + 160 - 10, 17, 16777215, n3);
        }
        drawBottomButtons("立即下载", "返回菜单");
    }
}
