import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Clock extends Canvas
{

	public static int lineHeight = smallFont.getHeight();
	protected static final byte ACTION_BUY = 2;
	static byte screenState = -4;
	static int frameCount	= 0;

	public static byte[] pendingKeys = {-1, -1, -1, -1, -1, -1, -1};

	//对话框
	public static int animFrame = 0; //文字动画帧


	GameWorld game;

	static MidiPlayer menu = new MidiPlayer();
	static SmsPayment audioPlayer;

	byte[] hitBuffer = new byte[3];

	String[] labels2 = {"", "", "", "", ""};

	static byte[] buffer = new byte[20]; 

	static byte countA = 0;

	static byte[] extraData = new byte[70]; 

	static byte countB = 0;
	static byte battleTurns = 0;
	static boolean hasSaved = false;

	static boolean confirmDialog = false;


	byte critValue;


	boolean inDialog;
	int timer = 0;
	String title;

	static boolean inBattle;
	boolean confirmed = false;
	boolean keyPressed = false;
	public static boolean fireHeld = false;
	public static byte lastSelection;
	public static String[] menuItems;
	public static boolean gameOver;
	static int drawCount;
	byte previousState2;
	int cellCount = 0;
	static short counter = 0;

	static String[] itemNames2;
	static char[] lineColors;

	static RecordStore recordStore;
	static byte[][]  recordHeader	 = new byte[saveSlotCount][4];
	static byte[][]  recordDataA = new byte[saveSlotCount][];
	static byte[][]  bufferList = new byte[saveSlotCount][];

	Calendar calendar;
	byte lastDay;
	static boolean featureEnabled = false;

	static byte hardness = 3;
	static byte brightness;


	public void swapSlots(int src, int dst)
	{
		byte tmp = pendingKeys[src];
		pendingKeys[src] = pendingKeys[dst];
		pendingKeys[dst] = tmp;
		int validCount = 0;
		confirmDialog = false;
		// Only the first three slots form the party, and -1 marks an empty slot. For example
		// {2,-1,3,...} gives party_ids {2,3}.
		for(int i = 0; i < 3; i++)
		{
			if(pendingKeys[i] != -1)
				validCount++;
		}
		//按前三个槽位重建参战队伍
		game.party_ids = new byte[validCount];
		int j = 0;
		for(int i = 0; i < 3; i++)
		{
			if(pendingKeys[i] != -1)
			{
				game.party_ids[j] = pendingKeys[i];
				j++;
			}
		}
		hitBuffer = new byte[game.party_ids.length];
		for(int i= 0;
			i < (game.party_ids.length>3?3:game.party_ids.length);i++)
		{
			// hitBuffer swaps ids 2 and 3, so party {1,3} gives hitBuffer {1,2}.
			hitBuffer[i] = game.party_ids[i];
			//编号 2 与 3 互换
			if(game.party_ids[i]==3)
			{
				hitBuffer[i] = 2;
			}
			if(game.party_ids[i]==2)
			{
				hitBuffer[i] = 3;
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		// Held-input flags are cleared before dispatch, so handlers see the released state.
		fireHeld = false;
		inBattle = false;
		confirmed = false;
		keyPressed = false;
		switch(screenState) {
			case   7:
				game.menuMode(keyCode);
				break;
			case   19:
				game.party.selectItem(keyCode);
				break;
			default:
				break;
		}
	}

	private void drawReturnToMain(int x, int y) {
		drawFrame();
		int BOX_W = 140, BOX_H = 30, BOX_X = 50, BOX_Y = 148;

		drawPanel(x + BOX_X, y + BOX_Y, BOX_W, BOX_H, 5500);
		Draw.drawTextLine((byte) 4,"\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + BOX_X + BOX_W / 2, y + BOX_Y + 12, 33, 0, 5702);
		if (frameCount == 1) {
			Draw.flushBatch(new int[]{});
		}
		frameCount++;
		// Switches to state 2 on the eleventh call. Batching is flushed only on the call where
		// frameCount is 1.
		if(frameCount>10 ) {
			setState((byte) 2);
		}
	}
	/**
	 * Opens the menu without changing screenState.
	 */
	public static void startMenuWithItems(String[] items) {
        lastSelection = 0;
        menuItems = items;
        gameOver = true;
    }
	/**
	 * Switches to state 26, where updateMenu holds the animation at frame 4.
	 */
	public static void startMenu(String[] items) {
		lastSelection = 0;
		menuItems = items;
		setState((byte) 26);
	}
	public void updateMenu() {
	    if (menuItems == null) return;

	    // Each item is 20 px tall plus 4 px padding. With two items the height is 44 and the box
	    // top is cameraY + 138.
	    int menuHeight = 4 + 20 * menuItems.length;
	    // Horizontal offset for each animation frame, indexed by lastSelection clamped to 15. The
	    // first three frames slide in from the right.
	    final int[] localDeltas = {120, 60, 30, 0, 0,0,0,0,0,0,0,0, -30, -60, -120, -240};
		Draw.drawBox((byte)1, TileMap.cameraX + localDeltas[(lastSelection > 15 ? 15 : lastSelection)], TileMap.cameraY + 160 - menuHeight / 2, 240, menuHeight, true, 20, 0x3A5EE1, 29999);
		for (int i = 0; i < menuItems.length; i++) {

			Draw.drawTextLine((byte) 4,menuItems[i], TileMap.cameraX + 120 + localDeltas[(lastSelection > 15 ? 15 : lastSelection)], TileMap.cameraY + 160 - menuHeight / 2 + 12 + i * 20, 33, 0xFFFFFF, 29999);
		}
		if(screenState == 26) {
		    //对话框状态下停在第 4 帧
		    if(lastSelection < 4 || lastSelection > 4) {
		    	lastSelection ++;
		    }
		}
		else {lastSelection++;}

		if (lastSelection >= 11) {
			lastSelection = 0;
			gameOver = false;//关闭菜单对话框
			if(screenState == 26) {
			    if(hasSaved) {
					battleTurns = 0;
					setState((byte) 34);
			    }else {
					setState(GameWorld.flagA ? (byte) 19 : (byte) 7);
				}
			}
		}
	}

	//按深度排序后绘制队列
	private void drawQueued(Graphics graphics) {
		sortDrawQueue();
		drawCount = Draw.queueLength;
		for (int i = 0; i < Draw.queueLength; i++) {
			Draw.drawEntry(graphics, Draw.queue[i]);
		}
		// The queue is emptied after drawing, so it must be refilled every frame.
		Draw.queueLength = 0;
	}

	//插入排序，按深度升序
	private void sortDrawQueue() {
		// Insertion sort with a strict < comparison, so entries of equal depth keep their queue
		// order.
		for (int i = 1; i < Draw.queueLength; i++) {
			if (Draw.depth[Draw.queue[i]] < Draw.depth[Draw.queue[i - 1]]) {
				int item = Draw.queue[i];
				int j = i - 1;
				do {
					Draw.queue[j + 1] = Draw.queue[j];
				} while (--j >= 0 && Draw.depth[item] < Draw.depth[Draw.queue[j]]);
				Draw.queue[j + 1] = item;
			}
		}
	}

	public void showNotify() {
		// Skips states 9 and 58 so that a repeated notify does not overwrite previousState2 with
		// 9.
		if (screenState > 0 && screenState != 9 && screenState != 58) {
			previousState2 = screenState;
			screenState = 9;
		}
		MidiPlayer.stop();
		repaint();
	}

	public void hideNotify() {
		if (screenState > 0 && screenState != 9 && screenState != 58) {
			previousState2 = screenState;
			screenState = 9;
		}
		MidiPlayer.stop();
		repaint();
	}

	void drawText(int x, int y, int len, int duration, String str) {
		cellCount = scrollText(x, y, len, duration, str, cellCount);
	}
static int scrollText(int x, int y, int len, int duration, String str, int cellCount) {
    int index = 0;
    int strLen = str.length();
    // cellCount cycles from 0 to len + strLen - 1, and the window shows chars from cellCount - len
    // to cellCount - 1. With len 3 and "abcd" one cycle is 7 steps.
    if (cellCount >= len + strLen) {
        cellCount = 0;
    }

    char[] buffer = new char[strLen];
    char[] chars = str.toCharArray();

    int startIndex = cellCount - len;
    int endIndex = cellCount;

    for (int i = startIndex; i < endIndex; i++) {
        if (i >= 0 && i < strLen) {
            Draw.drawTextLine((byte) 4,new String(new char[]{chars[i]}), x + (i - cellCount + len) * 18, y + lineHeight / 2, 36, 0xFFFFFF, 9550);
        }
    }

	// Advances only on frames divisible by duration, so duration must not be 0.
	if (animFrame % duration == 0) {
		cellCount++;
		if (cellCount >= len + strLen) {
			cellCount = 0;
		}
	}
	return cellCount;
}


	public static void parseColoredText(String path)
	{

		int strLen = path.length();
		int itemCount = strLen;
		// Each '#' and the code char after it take no output cell. "a#Bbc" gives 3 cells colored
		// A, B, B. A '#' must be followed by a code char that is not itself '#'.
		for(int i=0; i<strLen; i++)
		{
			if(path.charAt(i) == '#')
			{
				itemCount = itemCount-2;
			}
		}
		itemNames2 = new String[itemCount];
		lineColors = new char[itemCount];
		char color = 'A';
		int index = 0;
		for(int i=0; i<strLen; i++)
		{
			char ch;
			if((ch = path.charAt(i)) == '#')
			{
				color = path.charAt(++i);
			}
			else
			{
				itemNames2[index] = ch+"";
				lineColors[index] = color;
				index++;
			}
		}
	}

	public static int colorFor(char code) {
	    // Only 'B' has its own color; every other code draws black.
	    switch (code) {
	        case 'B': return 0xFF0000;
	        case 'A': return 0x000000;
	        default: return 0x000000;
	    }
	}

	public void deleteStore() {
        try {
			RecordStore.deleteRecordStore("sg_sntmj");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	private static void openStore() {
        try {
			recordStore = RecordStore.openRecordStore("sg_sntmj", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	private static void closeStore() {
        try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public void ensureRecords() {
        openStore();
        try {
            // 如果现有记录数 < 1，创建基础文件
            if(recordStore.getNumRecords() < 1) {
            	byte[] data = new byte[] {0,0,0,0};
                recordStore.addRecord(data, 0,data.length);
                recordStore.addRecord(data, 0,data.length);
                recordStore.addRecord(audioPlayer.remaining, 0,audioPlayer.remaining.length);
                recordStore.closeRecordStore();
            }
        } catch(Exception e) { }

    }

    public void readSaveData() {
        openStore();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(3));
            DataInputStream dis = new DataInputStream(bais);
            dis.read(audioPlayer.remaining);
            dis.close();
        } catch(InvalidRecordIDException e) {
			try {
				recordStore.addRecord(audioPlayer.remaining, 0,audioPlayer.remaining.length);
			} catch (RecordStoreException e1) {
				System.out.println("readSmsDB addRecord error!");
			}
        } catch(Exception e) { }
        finally {
            closeStore();
        }
    }
    public static void writeSaveData() {
        openStore();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.write(audioPlayer.remaining);
            byte[] data = bos.toByteArray();
            recordStore.setRecord(3, data, 0, data.length);
            bos.close();
            dos.close();
        } catch(InvalidRecordIDException e) {
			try {
				recordStore.addRecord(audioPlayer.remaining, 0,audioPlayer.remaining.length);
			} catch (RecordStoreException e1) {
				System.out.println("writeSmsDB addRecord error!");
			}
        } catch(Exception e) { }
        finally {
            closeStore();
        }
    }
    
	void captureSlot(int slot)
	{
		// Calendar.MONTH is zero-based, so one is added to store 1 to 12.
		recordHeader[slot][0] = (byte)(calendar.get(Calendar.MONTH) + 1);
		recordHeader[slot][1] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
		recordHeader[slot][2] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
		recordHeader[slot][3] = (byte)calendar.get(Calendar.MINUTE);
		// Stores a reference to party_ids, not a copy. swapSlots assigns a new array, so this slot
		// keeps the old party.
		recordDataA[slot] = game.party_ids;
		bufferList[slot] = new byte[game.party_ids.length];
		for(int i=0; i<game.party_ids.length; i++)
		{
			bufferList[slot][i] = game.fighters[game.party_ids[i]].charId;
		}
	}

	/**
	 * Multi-step save driven by lastDay, one step per call: 0 and 1 only advance, 2 captures the
	 * slot, 3 opens the store, 4 writes, 5 to 7 advance, 8 returns true. lastDay stays at 8 until
	 * something else resets it; on a write error it drops to 0 and false is returned.
	 */
	public boolean saveSlot(int slot)
	{
		calendar = Calendar.getInstance();
		switch(lastDay)
		{
		case 3:
			openStore();
			break;
		case 2:
			int posX = (game.actors[game.giveItem].getX());
			int posY = (game.actors[game.giveItem].getYBelow());
			int empty = game.actors[game.giveItem].direction;
			game.setAllFlags(posX, posY, empty, game.actors[game.giveItem].visible);
			captureSlot(slot);
			break;
		case 4:
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int i;
				
				// The write order and field widths below are the record layout. Changing either
				// one changes the format of saves already stored.
				for(i=0; i<recordHeader[slot].length; i++)
				{
					dos.writeByte(recordHeader[slot][i]);
				}
				dos.writeByte(recordDataA[slot].length);
				for(i=0; i<recordDataA[slot].length; i++)
				{
					dos.writeByte(recordDataA[slot][i]);
				}
				// No length byte precedes this array; it has the same length as recordDataA, which
				// was written just above.
				for(i=0; i<bufferList[slot].length; i++)
				{
					dos.writeByte(bufferList[slot][i]);
				}
				for(i=0; i<500; i++)
				{
					dos.writeByte(SceneLoader.readBuffer[i]);
				}
				for(i=0; i<10; i++)
				{
					for(int j=0; j<3; j++)
					{
						dos.writeShort(SceneLoader.flagTable[i][j]);
					}
				}
				dos.writeShort(game.touchX);
				dos.writeShort(game.touchY);
				dos.writeShort(game.touchId);
				dos.writeBoolean(game.touchPressed);
				dos.writeByte(game.giveItem);
				dos.writeByte(hardness);
				dos.writeByte(brightness);
				dos.writeByte(game.phase);
				dos.writeShort(counter);
				for(i=0; i<buffer.length; i++)
				{
					dos.writeByte(buffer[i]);
				}
				dos.writeByte(countA);
				for(i=0; i<extraData.length; i++)
				{
					dos.writeByte(extraData[i]);
				}
				dos.writeByte(countB);
				dos.writeInt(game.gold);
				
				for(i=0; i<game.tasks.length; i++)
				{
					for(int j=0; j<game.tasks[i].length; j++)
					{
						dos.writeByte(game.tasks[i][j]);
					}
				}
				
				for(i=0; i<FighterTable.tileHeights.length; i++)
				{
					for(int j=0; j<FighterTable.tileHeights[i].length; j++)
					{
						dos.writeByte(FighterTable.tileHeights[i][j]);
					}
				}
				for(i=0; i<FighterTable.tileFlags.length; i++)
				{
					for(int j=0; j<FighterTable.tileFlags[i].length; j++)
					{
						// tileCounts is refreshed from element 3 of each tileFlags entry before
						// writing, so it matches the saved value.
						FighterTable.tileCounts[i][j] = FighterTable.tileFlags[i][j][3];
						dos.writeByte(FighterTable.tileCounts[i][j]);
					}
				}
				dos.writeByte(game.party_ids.length);
				for(i=0; i<game.party_ids.length; i++)
				{
					dos.writeByte(game.party_ids[i]);
				}
				// Assumes at least five fighters. writeByte keeps only the low 8 bits of each
				// value.
				for(i=0; i<5; i++)
				{
					dos.writeByte(game.fighters[i].charId);
					dos.writeShort(game.fighters[i].hp);
					dos.writeShort(game.fighters[i].mp);
					dos.writeByte(game.fighters[i].level);
					dos.writeShort(game.fighters[i].exp);
					dos.writeByte(game.fighters[i].status);
					dos.writeInt(game.fighters[i].skillPoints);
					dos.writeByte(game.fighters[i].weapon);
					dos.writeByte(game.fighters[i].armor);
					dos.writeInt(game.fighters[i].hpMax);
					dos.writeInt(game.fighters[i].mpMax);
					for(int j=0; j<game.fighters[i].stats.length; j++)
					{
						dos.writeShort(game.fighters[i].stats[j]);
					}
					for(int j=0; j<game.fighters[i].equipment.length; j++)
					{
						for(int n=0; n<game.fighters[i].equipment[j].length; n++)
						{
							dos.writeByte(game.fighters[i].equipment[j][n]);
						}
					}
					// A null extra is written as length 0 with no bytes after it.
					dos.writeByte(game.fighters[i].extra==null?0:game.fighters[i].extra.length);
					if(game.fighters[i].extra!=null){
						for(int k=0; k<game.fighters[i].extra.length; k++)
						{
							dos.writeByte(game.fighters[i].extra[k]);
						}
					}
				}
				for(i=0; i<pendingKeys.length; i++){
					dos.writeByte(pendingKeys[i]);
				}
				// Stats are written a second time here. This block is part of the layout.
				for(i=0; i<5; i++)
				{
					for(int j=0; j<game.fighters[i].stats.length; j++)
					{
						dos.writeShort(game.fighters[i].stats[j]);
					}
				}
				for(i=0; i<game.fighters.length; i++)
				{
					for(int j=0; j<game.fighters[i].skills.length; j++)
						{
							dos.writeShort(game.fighters[i].skills[j]);
						}
				}
				dos.writeBoolean(featureEnabled);
				for(i=0; i<game.taskFlags.length; i++)
				{
					dos.writeByte(game.taskFlags[i]);
				}
				dos.writeByte(game.ticks);
				dos.writeBoolean(MapObject.sleepMode);
				byte[] buf = baos.toByteArray();
				baos.close();
				dos.close();
				try
				{
					// Slot n is stored in record id n + 1. ensureRecords creates records 1 and 2
					// for slots 0 and 1, and record 3 holds audioPlayer.remaining.
					recordStore.setRecord(slot + 1, buf, 0, buf.length);
				}
				catch(Exception f)
				{
					recordStore.addRecord(buf, 0, buf.length);
				}
				recordStore.closeRecordStore();
				break;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				lastDay	 = 0;
				inDialog = false;
				startMenuWithItems(new String[]{"\u4fdd\u5b58\u51fa\u9519\uff01"});
				return false;
			}
		case 8:
			return true;
		default:
			break;
		}
		lastDay++;
		return false;
	}


}
