import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Clock extends Canvas {

  public static int lineHeight = smallFont.getHeight();
  protected static final byte ACTION_BUY = 2;
  static byte currentMenu;
  public static int animFrame = 0;
  protected static final byte SPRITE_ICON = 30;

  static byte flagC = -4;
  GameWorld game;
  static MidiPlayer menu = new MidiPlayer();

  static int frameCount = 0;
  static boolean backPressed = false;
  static boolean hasSaved = false;
  /**
   * Starts at frame 0 of each state; also reused as the page index by drawMenu and drawHelpPage.
   */
  boolean active = false;
  int step = 0;
  static byte wipeStep;

  public static void parseText(String text) {
    int textLen = text.length();
    int charCount = textLen;

    // Every '#' is followed by one code letter, and neither is stored. For "ab#Bcd" charCount is 6
    // - 2 = 4.
    for (int i = 0; i < textLen; i++) {
      if (text.charAt(i) == '#') {
        charCount -= 2; // the color flag and the # are not counted.
      }
    }
    charNames = new String[charCount];
    charBuffer = new char[charCount];

    // '#' followed by a code letter sets the color of the characters after it
    char colorStart = 'A';

    // i counts stored characters and t walks the raw text. A '#' must never be the last character,
    // or charAt(t) runs past the end.
    for (int i = 0, t = 0; t < textLen; t++) {
      char chr = text.charAt(t);
      if (chr == '#') {
        t++;
        colorStart = text.charAt(t);

      } else {

        charNames[i] = "" + chr;
        charBuffer[i] = colorStart;

        i++;
      }
    }
  }
 

  /**
   * Given the portrait ID and align mode, prepare the dialog text for drawing
   */
  public static void startText(int id, int x, String title, String text, boolean flag) {
    endY = id;
    alignMode = x;
    pageStart = 0;
    saveName = title;
    // The literal string "null" means no speaker name; otherwise a full-width colon follows the
    // name.
    if (!saveName.equals("null")) {
      saveName += "\uff1a";
    }
    endX = pageStart;
    parseText(text);

    // A page holds at most 20 characters, drawn as two rows of 10.
    pageEnd = Math.min(pageStart + 20, charNames.length);
  }

  /** Draws the current page of the dialog with speaker name and portrait */
  public static void drawTextPage(int x, int y, int layer) {
    if (charNames == null) {
      return;
    }
    int textLen = charNames.length;

    // Each back press moves to the next page. For 45 characters the pages are 0-20, 20-40 and
    // 40-45; the press after the last page clears the dialog.
    if (backPressed) {
      backPressed = false;

      if (pageEnd >= textLen) // the last page has already been shown
      {
        Clock.clearText();
        return;
      } else {
        pageStart = pageEnd;
        pageEnd = Math.min(pageStart + 20, textLen);
      }
    }

    // Dialog box at the bottom of the screen
    drawBorder(x + 2, y + 320 - 65, 236, 67, 9920);

    Draw.drawRegion(132, x + 5, y + 320 - 65 + 3, 5, 118, 230, 61, 20, (byte) 1, 9925);

    int textX = x + 6;
    int textY = y + 320 - 34 + lineHeight / 2;

    // Face name
    if (!saveName.equals("null")) {
      Draw.drawOutlinedString((byte) 4, saveName, textX, textY - 20, 36, 0x2f2b00, 0xffffff, 9930);
    }

    if (endY != -1) // -1是无头像
    {
      // Portrait ids are zero-padded to two digits: 7 gives "head07" and 12 gives "head12".
      String string = "head" + (endY < 10 ? "0" : "") + endY;
      /** 列表是否有图片，-1则是没有 */
      short sprite = GameWorld.findSpriteIndex(string);

      // If we have a portrait, we draw it
      if (sprite != -1) {
        // endY is 1-based here, so row endY - 1 of the table is used.
        drawLevelLabel(sprite, x, y + 2, 9940, FighterTable.indexTable[endY - 1][Clock.exitCode]);
      }
    }

    // And then, the dialog
    int indexNext = pageStart;
    for (int yRow = 0, idxMax, idx; true; yRow++) {
      // Each row takes up to 10 characters from the current page. The loop stops once a row
      // reaches pageEnd.
      idxMax = Math.min(indexNext + 10, pageEnd);
      for (idx = indexNext; idx < idxMax; idx++) {
        if (charBuffer[idx] != 'A') {
          // Code 'A' characters are drawn plain; every other code gets an outline.
          Draw.drawOutlinedString((byte) 4, charNames[idx], textX + (idx - indexNext) * lineHeight,
              textY + 20 * yRow + 2, 36, 0, colorForCode(charBuffer[idx]), 9930);
        } else {
          Draw.drawString((byte) 4, charNames[idx], textX + (idx - indexNext) * lineHeight,
              textY + 20 * yRow + 2, 36, colorForCode('A'), 9930);
        }
      }
      indexNext = idxMax;
      if (idxMax >= pageEnd) {
        break;
      }
    }
  }

  public static void drawLevelLabel(short background, int x, int y, int layer, int face) {
    // The portrait is drawn only for ids 1 to 5 and 10, and only when face is not -1.
    if (face != -1 && ((endY <= 5) || (endY == 10))) {

      int xx = 0;
      byte direction = 1;
      // Align mode 0 draws at the left edge unflipped. Any other value draws at the right, offset
      // from 240 by the table entry.
      if (alignMode == 0) {
        direction = 1;
        xx = 0;
      } else {
        direction = 0;
        if (endY == 11)
          xx = 240 - FighterTable.codeTable[endY - 1][Clock.exitCode];
        else
          xx = 240 - FighterTable.codeTable[endY - 1][0];
      }

      Draw.drawImage(background, x + xx, y + 320 - 66, 36, direction, layer);

    }
  }

  
  public static void clearText() {
    GameWorld.unloadScene();

    charNames = null;
  }


  int[] colorIndexes = {
      1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0
  };
  int pageCount;// MENU页数
  
  static int endX;
  static int endY;

  static byte cellSize = 30;
  static byte difficulty = 0;
  static String[] charNames;
  static String saveName;
  static char[] charBuffer;
  static int pageStart; // First character index to be drawn in this page.
  static int pageEnd; // One character after the last in this page. When drawn equal to the text
                      // length, it means the user has reached the end of text
  int rowsPerPage = 9;// MENU在页面显示多少条
  static int alignMode; // Portrait align mode: 0 for left, otherwise right.
  static String footer;// text shown in a box below the list
  static String[] labels;//MENU选项列表
  static int labelIndex;
  static int exitCode = 0;

  
  public static int colorForCode(char code) {
    switch (code) {
      case 'A':
        return 0xffffff;
      case 'B':
        return 0xff0000;
      case 'C':
        return 0xff6f18;
      default:
        return 0x6dfffc;
    }
  }

public void drawListDialog(int x, int y, int layer) {

  // The box fits 7 characters at 1.5 line heights each. With lineHeight 16 it is 7 * 16 * 3 / 2 +
  // 4 = 172 pixels wide.
  int w = 7 * lineHeight * 3 / 2 + 4;

  
  int h = labels.length * lineHeight + 4;
  // Centred on the 240 by 320 screen.
  int left = x + (240 - w) / 2;
  int top = y + (320 - h) / 2;

  drawFrame(left, top, w, h, layer);
  Draw.fillRect((byte) 1, left + 2, top + 2 + labelIndex * lineHeight, w - 4, lineHeight, true,
      Graphics.LEFT | Graphics.TOP, 0x024a4f, layer);

  for (int t = 0; t < labels.length; t++) {
    Draw.drawString((byte) 4, labels[t], left + w / 2, top + 2 + (lineHeight / 2) + t * lineHeight,
        33, t == labelIndex ? 0xffc000 : 0, layer);
  }

  // A footer of "null" means no footer box.
  if (!footer.equals("null")) {
    Clock.drawFrame(x + 2, y + 320 - 67, 236, 67, 5500);

    drawWrappedText(footer, x + 10, y + 320 - 54 + lineHeight / 2, 0, layer, 10, 36);
  }
}
  
  private void drawFadeTransition(Graphics g) {
    // Black squares grow from the center of each cell until the screen is covered
    if (frameCount <= 15) {
      // Loops 320/30 + 1 = 11 rows by 240/30 + 1 = 9 columns, so the grid reaches past the screen
      // edges. Here x walks the rows (vertical) and y the columns (horizontal).
      for (int x = 0; x < ((320 / cellSize) + 1); x++) {
        for (int y = 0; y < ((240 / cellSize) + 1); y++) {
          // Each square is 2 * frameCount wide, centred in its cell. At frameCount 15 it is 30,
          // equal to cellSize, so neighbouring squares meet and the screen is covered. This is why
          // the threshold is 15.
          Draw.fillRect((byte) 1, TileMap.cameraX + y * cellSize + cellSize / 2 - frameCount,
              TileMap.cameraY + x * cellSize + cellSize / 2 - frameCount, frameCount * 2,
              frameCount * 2, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
      }
    } else {
      // Fully covered: keep the screen black and move on to the next state
      Draw.fillRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 240,
          320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
      Stage.dirty = false;

      // Once the screen is black, the flags decide the next state: fighter setup first, then the
      // party check, otherwise the pending phase.
      if (GameWorld.initFighters) {
        setState((byte) 16);
      } else if (GameWorld.flagA) {
        GameWorld.flagA = false;
        GameMIDlet.frameDelay = 45;

        if (game.party.allReady()) {

          if (hasSaved) {
            MidiPlayer.play(4, -1);
            if (flagC == 19) {
              TileMap.cameraX = TileMap.scratchX;
              TileMap.cameraY = TileMap.scratchY;
            }
            hasSaved = false;
            TileMap.centerOffsetX = TileMap.viewWidth / 2;
            setState((byte) 7);
            for (int i = 0; i < GameWorld.fighters.length; i++) {
              GameWorld.fighters[i].ANIM_42 = GameWorld.fighters[i].waitingFlag;
            }
          } else {
            MidiPlayer.play(1, -1);

            setState((byte) 8);
            Stage.refresh();
          }
        }

        else {
          setState((byte) 23);

        }
      }
      else {
        GameWorld.phase = GameWorld.nextPhase;
        setState((byte) 1);
      }
    }
    frameCount++;
  }

  /**
   * Loading screen shown while a battle is set up.
   */
  private void drawLoading() {
    if (frameCount == 1) {
      GameWorld.setHighlight(2, 0xffffff);

    }
    if (frameCount >= 6) {

      TileMap.setCamera(0, 0);

      // Battle setup runs only on frame 7, so it happens once. The loading text is drawn from
      // frame 6 on.
      if (frameCount == 7) {
        game.setupBattle();
        TileMap.centerOffsetY = 240;
        setState((byte) 22);

        TileMap.cameraX = TileMap.cameraY = 0;
        MidiPlayer.play(5, -1);
      }
      GameWorld.setAllFlags(0, 9000);

      Draw.drawString((byte) 4, "请稍候", TileMap.cameraX + 120,
          TileMap.cameraY + 320 - 50, 33, 0x00ffffff, 9000);

    }
    frameCount++;
  }

  /**
   * Centers the view on the current actor, starts the stage music and revives idle fighters.
   */
  private void startLevel() {

    game.flagVoid();
    System.gc();

    GameWorld.flagA = false;
    TileMap.centerOffsetX = TileMap.viewWidth / 2;
    TileMap.centerOffsetY = 180;

    // The camera centres on the current actor, clamped to the map bounds.
    TileMap.cameraX =
        GameWorld.view.clampCameraX(GameWorld.actors[GameWorld.giveItem].posX + 8);
    TileMap.cameraY = GameWorld.view.clampCameraY(GameWorld.actors[GameWorld.giveItem].posY - 8);
    MidiPlayer.play(GameWorld.view.bgmId, -1);

    // Fighters with a value of zero or less are set back to 1 before the level starts.
    for (int cont = 0; cont < GameWorld.fighters.length; cont++) {
      if (GameWorld.fighters[cont].ANIM_42 <= 0) {
        GameWorld.fighters[cont].ANIM_42 = 1;
      }
    }
    setState((byte) 13);
  }

  private void runIntro() {
    if (playIntroAnimation()) {
      setState((byte) 19);
      game.party.setPartyMode((byte) 0);

    }
  }

  /** The battle start animation; returns true once it has finished */
  static boolean playIntroAnimation() {

    // Frames 5 to 10 spread the two arcs apart by 15 pixels per frame, using difficulty as the
    // frame counter. Later frames flash red and white on alternate frames.
    if (frameCount >= 5 && frameCount <= 10) {
      if (difficulty <= 3) {
        Draw.fillArc((byte) 2, TileMap.cameraX - 325 + 33 - 15 - difficulty * 15,
            TileMap.cameraY - 1500 + 18 - 15 - difficulty * 15, 600, 1800, 0, 360, true,
            Graphics.LEFT | Graphics.TOP, 0, 10000);
        Draw.fillArc((byte) 2, TileMap.cameraX - 325 + 33 - 15 + 2 + difficulty * 15,
            TileMap.cameraY - 1500 + 18 - 15 + 2 + difficulty * 15, 600, 1800, 0, 360, true,
            Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 9999);
        Draw.fillRect((byte) 1, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
            Graphics.LEFT | Graphics.TOP, 0, 9998);
      }
      difficulty++;
    } else if (frameCount > 10) {
      Draw.fillRect((byte) 1, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
          Graphics.LEFT | Graphics.TOP, (frameCount % 2 == 0) ? 0xFF0000 : 0xFFFFFF, 9998);
    } else {
      // First frames: a black cover slides down over the screen
      difficulty = 0;

      // The black cover moves down 64 pixels per frame.
      Draw.fillRect((byte) 1, TileMap.cameraX - 240, TileMap.cameraY + frameCount * 64, 720, 320,
          true, Graphics.LEFT | Graphics.TOP, 0, 10001);
      Draw.fillArc((byte) 2, TileMap.cameraX - 325 + 33 - 15 - difficulty * 15,
          TileMap.cameraY - 1500 + 18 - 15 - difficulty * 15, 600, 1800, 0, 360, true,
          Graphics.LEFT | Graphics.TOP, 0, 10000);
      Draw.fillArc((byte) 2, -305 + difficulty * 15, -1495 + difficulty * 15, 600, 1800, 0, 360,
          true, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 9999);
      Draw.fillRect((byte) 1, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
          Graphics.LEFT | Graphics.TOP, 0, 9998);
    }

    frameCount++;
    // Returns true on the call where frameCount reaches 15, and resets difficulty for the next
    // use.
    if (frameCount < 15) {
      return false;
    } else {
      difficulty = 0;
      return true;
    }

  }


  static boolean playWipe() {
    GameWorld.menuDirty = 0;
    final byte columns = (byte) ((240 / cellSize) + 1);
    final byte angleStep = 3;

    // With columns = 9 and 30 / 3 = 10, the wipe draws for wipeStep 0 to 19 and finishes on the
    // call where it reaches 20. The last column then has time to shrink.
    if (wipeStep > columns + (cellSize / angleStep)) {
      /* Finished */
      wipeStep = 0;
      GameWorld.flagNew = false;
      return true;
    } else {

      /* Draw all columns that may be visible */
      for (int x = 0; x < columns; x++) {
        // A column starts shrinking once wipeStep reaches its index. Its width is 12 - 3 * (steps
        // since start), clamped at 0, so it is gone after four steps. Columns not yet reached stay
        // fully black.
        if (wipeStep >= x) {
          Draw.fillRect((byte) 1, TileMap.cameraX + angleStep * (wipeStep - x) + (x * cellSize),
              TileMap.cameraY, Math.max(0, (12 - ((wipeStep - x) * angleStep))),
              320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
        else {
          Draw.fillRect((byte) 1, TileMap.cameraX + (x * cellSize), TileMap.cameraY, cellSize,
              320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
      }
      wipeStep++;
      return false;
    }

  }

  private void drawWipe(Graphics g) {
    if (playWipe()) {
      setState((byte) 15);
      game.stage = 0;
    }
  }

  public void drawMenu(int x, int y, String[] menuItems, int perPage, int selectedColor,
      int titleColor) {

    // Ceiling division: 23 items at 11 per page give 3 pages.
    pageCount = (((menuItems.length - 1) / perPage) + 1);

    // Wraps the page index after a step past either end, so -1 becomes the last page. This holds
    // only for values from -pageCount to 2 * pageCount - 1.
    if (frameCount >= pageCount || frameCount < 0) {
      frameCount = (frameCount + pageCount) % pageCount;
    }

    int menuItemIndex = frameCount * perPage;

    for (int i = 0; i < perPage; i++) {
      if (menuItemIndex + i >= menuItems.length) {
        break;
      }

      Draw.drawString((byte) 4, menuItems[menuItemIndex + i], x, y + (i * 19),
          36, selectedColor, titleColor);
    }

    // The arrows appear only when there is a page in that direction. They show white on every
    // third animFrame and red otherwise.
    if (frameCount != 0) {
      Draw.drawString((byte) 4, "<<", TileMap.cameraX + 120 - 4,
          TileMap.cameraY + 320 - 4, 40, animFrame % 3 == 0 ? 0xffffff : 0xFF0000,
          titleColor);
    }
    if (frameCount != pageCount - 1) {
      Draw.drawString((byte) 4, ">>", TileMap.cameraX + 120 + 4,
          TileMap.cameraY + 320 - 4, 36, animFrame % 3 == 0 ? 0xffffff : 0xFF0000,
          titleColor);
    }
  }

  private void drawAboutPage(int x, int y) {
  
    drawBackground();
    drawFrame(x + 8, y + 40, 224, 254, 10);

    Draw.drawString((byte) 4, "关于", x + 120, y + 10, 33, 0,
        1);

    drawMenu(x + 12, TileMap.cameraY + 51 + 24, aboutLines, 11, 0, 9000);

    drawButtons(x, y);

  }

  public void onTouch(int x, int y, boolean firstTouch) {
	
  }

	private void drawHelpPage(int x, int y) {
		
		 drawBackground();
		    drawFrame(x + 8, y + 40, 224, 254, 10);

	    rowsPerPage = 11;
	    pageCount = (((helpLines.length - 1) / rowsPerPage) + 1);
	    if (frameCount >= pageCount || frameCount < 0) {
	      frameCount = (frameCount + pageCount) % pageCount;
	    }
	    int menuItemIndex = frameCount * rowsPerPage;
	    Draw.drawString((byte) 4, "帮助", x + 120, y + 10, 33, 0,
	        1);

	    for (int i = 0; i < rowsPerPage; i++) {
	      if (menuItemIndex + i >= helpLines.length) {
	        break;
	      }
	      // The colour is chosen by the absolute help line index, so colorIndexes needs an entry
	      // for every help line.
	      int[] colorsOption = new int[] {0, 0x752d11, 0x081bc7};
	      int color = colorsOption[colorIndexes[i +  rowsPerPage*frameCount]];
	      Draw.drawString((byte) 4, helpLines[menuItemIndex + i],  x + 12, TileMap.cameraY + 50 + 22 + (i * 19),
	          36, color, 10);
	    }

	    if (frameCount != 0) {
	      Draw.drawString((byte) 4, "<<", TileMap.cameraX + 120 - 4,
	          TileMap.cameraY + 320 - 2, 40, animFrame % 3 == 0
	              ? 0xffffff
	                  : 0xFF0000, 9100);
	    }
	    if (frameCount != pageCount - 1) {
	      Draw.drawString((byte) 4, ">>", TileMap.cameraX + 120 + 4,
	          TileMap.cameraY + 320 - 2, 36, animFrame % 3 == 0
	              ? 0xffffff
	                  : 0xFF0000, 9100);
	    }
	    
	    
	    drawButtons(x, y);

	  }
  
	private void drawSoundPage(int x, int y) {
	    drawBackground();
	    drawFrame(x + 8, y + 40, 224, 254, 10);

	    Draw.drawString((byte) 4, "声音设置", x + 120, y + 10, 33, 0,
	        11);

	    Draw.drawString((byte) 4, "音量", x + 120 - 40,
	        y + 4 + 120, 33, 0, 11);
	    Draw.drawString((byte) 4, "" + MidiPlayer.volume + "%",
	    		x + 120 + 30, y + 4 + 120, 33, 0, 11);
	    drawDirectionArrow(x + 120 + 30 - 35, y + 4 + 120, 3, 11);
	    drawDirectionArrow(x + 120 + 30 + 35, y + 4 + 120, 1, 11);

	    drawButtons(x, y);

	  }
  
  public static void drawRect(int x, int y, int h, int layer) {
	    // Spans the full 240-pixel screen width.
	    Draw.fillRect((byte) 1, x, y, 240, h, true, 36, 0, layer);
	  }


}
