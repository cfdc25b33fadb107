import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Clock extends Canvas {
  
	public static int lineHeight = smallFont.getHeight();
	protected static final byte ACTION_BUY = 2;
  protected static final byte STATE_LOCK = 22;
  static byte screenState = -4;
  static byte previousState = -4;
  static int frameCount = 0;

  /**
   * 动画帧计数
   */
  public static int animFrame = 0;
  GameWorld game;
  static Clock instance;
  static MidiPlayer menu = new MidiPlayer();
  byte nextState;
  public static String currentText;
  byte pageIndex = 0;

  /**
   * 各角色的技能说明
   */
  String[][] skillDescriptions = {{"\u5251\u6c14\u5343\u5e7b\uff1a\u805a\u771f\u6c14\u4e8e\u5251\u8eab\uff0c\u6325\u5251\u653e\u51fa\u4e00\u9053\u5251\u6c14\u3002",
      "\u5251\u8361\u7fa4\u9b54\uff1a\u4ee5\u771f\u6c14\u590d\u5236\u51fa\u6570\u628a\u5251\u8eab\uff0c\u6325\u4e4b\u98de\u51fa\u3002",
      "\u98de\u9f99\u5347\u5929\uff1a\u98de\u8eab\u8dc3\u8d77\uff0c\u5c06\u771f\u6c14\u5316\u4e3a\u70c8\u706b\u7838\u5411\u5730\u9762\u3002",
      "\u5929\u4eba\u5408\u4e00\uff1a\u7528\u771f\u6c14\u5305\u88f9\u5168\u8eab\uff0c\u72b9\u5982\u5929\u795e\u4e0b\u51e1\u3002"},
      {"\u98de\u71d5\u7a7f\u67f3\uff1a\u5c04\u7bad\u4e8e\u767e\u7c73\u67f3\u53f6\uff0c\u767e\u53d1\u767e\u4e2d\u3002",
      "\u6d41\u661f\u7bad\uff1a\u8df3\u5230\u534a\u7a7a\u4e2d\u5411\u5730\u9762\u4e0a\u653e\u51fa\u6d41\u661f\u4e00\u822c\u7684\u5251\u96e8\u3002 ",
      "\u5236\u624b\u9a6d\u9f99: \u5c06\u771f\u6c14\u805a\u96c6\u4e8e\u7bad\u5c16\u3002\u4e00\u77ac\u95f4\u653e\u51fa\u5927\u91cf\u5149\u67f1\u3002",
      "\u9f99\u98de\u51e4\u821e\uff1a\u5bf9\u5929\u5c04\u7bad\u53ec\u5524\u51fa\u795e\u517d\u51e4\u51f0\u3002"},
      {"\u5343\u94a7\u4e00\u63b7\uff1a\u63b7\u51fa\u98de\u65a7\u3002\uff08\u540e\u679c\u81ea\u8d1f\uff09",
      "\u6a2a\u626b\u5343\u519b\uff1a\u7528\u8eab\u4f53\u65cb\u8f6c\u5927\u65a7\uff0c\u5982\u540c\u65cb\u98ce\u4e00\u6837\u6a2a\u626b\u654c\u519b\u3002",
      "\u529b\u5288\u534e\u5c71\uff1a\u805a\u5168\u8eab\u6012\u6c14\u4e8e\u65a7\u8eab\uff0c\u529b\u53ef\u5288\u5c71\u3002",
      "\u5f00\u5929\u8f9f\u5730\uff1a\u96c6\u4e09\u6280\u80fd\u4e8e\u4e00\u8eab\uff0c\u72b9\u5982\u5f00\u5929\u8f9f\u5730\u4e4b\u52bf\u3002"},
      {"\u9b45\u5f71\u542b\u60c5\uff1a\u5439\u51fa\u4e00\u652f\u8be1\u5f02\u4e4b\u66f2\uff0c\u5f15\u8d77\u654c\u4eba\u4e2d\u6bd2\u5e76\u51cf\u901f\u3002",
      "\u5f15\u51e4\uff1a\u5439\u51fa\u4e00\u652f\u6e05\u723d\u4e4b\u66f2\uff0c\u53ef\u8ba9\u4e00\u4eba\u6682\u65f6\u589e\u52a0\u653b\u9632\u3002",
      "\u51b0\u9488\u4e4b\u96e8\uff1a\u5439\u51fa\u4e00\u652f\u795e\u79d8\u4e4b\u66f2\uff0c\u53ef\u53ec\u5524\u5927\u91cf\u51b0\u9488\u3002",
      "\u4e94\u96f7\u8f70\u9876\uff1a\u5439\u51fa\u4e00\u652f\u795e\u5723\u4e4b\u66f2\uff0c\u53ef\u5f15\u5929\u4e4b\u5723\u96f7\u5316\u654c\u4eba\u4e8e\u7126\u571f\u3002"},
      {"\u51ed\u865a\u51cc\u7a7a\uff1a\u4ee5\u5e7b\u5f71\u63a5\u8fd1\u654c\u4eba\uff0c\u8fde\u7eed\u4e8c\u65a9\u3002",
      "\u91d1\u521a\u5708\uff1a\u653e\u51fa\u6570\u4e2a\u91d1\u7b8d\uff0c\u7838\u5411\u654c\u4eba\u3002",
      "\u91d1\u9488\u6e21\u52ab\uff1a\u53d8\u6362\u51fa\u5206\u8eab\u5728\u654c\u4eba\u56db\u5468\u8fde\u7eed\u4e09\u65a9\u3002",
      "\u5e7b\u5f71\u6740\u9635\uff1a\u7cbe\u6c14\u8d2f\u901a\u5168\u8eab\uff0c\u72b9\u5982\u9b54\u738b\u9644\u8eab\u3002"}};
  byte[][] skillFrames = {{0, 0, 0, 0}, {1, 0, 0, 0}, {14, 14, 0, 0}, {-4, -2, 0, 0}, {4, 8, 2, 0}, {13, 14, 2, 0},
      {-1, 0, 1, 1}, {6, 8, 1, 1}, {13, 13, 1, 1}, {-2, -1, 0, 0}, {6, 7, 2, 0}, {14, 14, 2, 0}, {-1, -1, 0, 0},
      {11, 12, 0, 0}, {14, 14, 2, 0}};
  byte[][] skillParams = {{9, 0, 0, 16, 0, 17, 16, 0, 0, 0}, {7, 0, 0, 15, 0, 17, 17, 0, 0, 0}, {8, 0, 0, 0, 0},
      {11, 0, 0, 16, 0, 3, 11, 0, 0, 0}, {18, 0, 0, 14, 0, 3, 29, -1, 0, 0}, {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0},
      {6, 0, -2, 29, 0, 1, 15, 0, 0, 0}, {14, 0, 0, 14, 0, 2, 42, 0, 0, 0}, {10, 0, 0, 15, 0, 3, 14, 0, 0, 0},
      {2, 0, 0, 29, 0, 13, 15, 0, 0, 0}, {15, 0, 0, 15, 0, 2, 44, 0, 0, 0}, {5, 0, 0, 0, 0}, {4, 0, 0, 0, 0},
      {12, 0, 0, 0, 0}};
  byte[][] skillIconRects = {{0, 0, 57, 16}, {57, 0, 29, 16}, {29, 0, 14, 16}, {73, 0, 13, 15}, {0, 16, 53, 14}, {25, 16, 28, 14},
      {53, 18, 15, 12}, {69, 16, 16, 14}, {0, 30, 58, 14}, {30, 30, 14, 14}, {59, 30, 12, 14}, {74, 31, 8, 12},
      {0, 44, 58, 16}, {58, 44, 28, 16}, {0, 59, 42, 16}, {42, 60, 43, 15}, {72, 45, 14, 15}, {39, 16, 14, 14},
      {29, 0, 28, 16}};
  boolean showSkills = false;
  byte[][] labelRects = {{64, 19, 32, 15}, {36, 0, 53, 19}, {0, 18, 32, 17}, {32, 19, 32, 16}, {0, 0, 35, 18}};
  
  static short[][] anchorPoints = {
      { 71, 154 },
      { 106, 119 },
      { 140, 154 },
      { 106, 189 }
  };
  byte gridRows = 2;
  byte gridCols = 2;
  byte gridCursor = 0;
  boolean gridActive = false;
  boolean gridChanged = false;
  byte listOffset = 0;
  byte[] itemIds;
  byte[][] itemTable;
  byte[][] equipTable;
  byte[] equipSlots;
  static byte selectedHero;
  byte heroCount;
  byte[][] heroFlags = new byte[5][48];
  byte[][] heroFlagsBackup = new byte[5][48];
  byte[] heroStates = {0, 0, 0, 0, 0};
  static int maxValue = 100;
  int scrollY = 0;
  byte[][] shopTable;
  byte[][] dropTable;
  byte shopPage;
  int visibleRows = 6;
  int visibleCols = 4;
  byte shopCursor;
  byte buyAmount;
  byte sellAmount;
  byte confirmIndex;
  static boolean soundOn;
  byte tabIndex;
  byte subTabIndex;
  boolean dirty;
  byte dialogType;
  boolean dialogOpen;
  int dialogTimer;
  static byte chapter = 1;
  static int score = 0;
  int tick = 0;
  static int money = 0;
  String promptText;
  static String messageText = "";
  static int selectionCount = 0;

  String[] lines = {
      "", "", "", "", "", "", ""
  };
  byte lineCount = 0;
  boolean linesShown = false;
  static byte savedState = 0;
  byte tipIndex = 0;

  String[] tipTexts2 = {
      "随时保存下游戏，是个很不错的选择", "装备类道具必须装在身上才能发挥作用",
      "宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱", "支持国产，支持正版"
  };
  String tipText;
  static byte saveSlot;
  static String saveName;
  static boolean saveExists = false;
  static int saveTime;
  static String saveInfo;
  static String[] saveLabels;
  static boolean loadPending;
  public static final int OPTION_COUNT = 7;
  static String[] keyLabels;
  static char[] keyChars;
  static final byte INPUT_MAX = 10;
  static final byte INPUT_ROWS = 2;
  static int inputX;
  static int inputY;
  static int inputRow;
  static int inputCol;
  static int inputLength;
  static int caretTimer;
  static int caretPos;
  static boolean inputDone;
  static int shakeTimer = 0;
  static byte effectType = 0;
  static byte[][] effectRects = {{0, 0, 42, 43}, {42, 0, 18, 33}, {61, 0, 17, 19}, {62, 20, 14, 21}};
  static byte effectFrame = 0;
  static byte effectDuration = 30;
  static byte effectTarget;

  private static final String[] aboutLines = {
      "游戏名称：", "傲世传说", "-战国风云", "示例工作室版权所有", "客服电话：", "000-00000000", "客服邮箱：",
      "service@studio.example", "版本号：V1.0.0"
  };

  /**
   * 游戏帮助信息
   */
  private static final String[] helpLines = {
      "[故事背景]", "七国之战，残暴的", "秦国获胜，传闻是", "依靠邪教的力量，", "智者夜观星象，发",
      "现只有某国的太子", "长大成人，才能阻", "止这场浩劫", "", "[操作介绍]", "方向键上/数字键2：",
      "-控制角色或光标上移", "方向键下/数字键8：", "-控制角色或光标下移", "方向键左/数字键4：",
      "-控制角色或光标左移", "方向键右/数字键6：", "-控制角色或光标右移", "确定键/数字键5：",
      "-角色对话或确定选择", "左软键：", "-角色属性菜单或跳过", "右软键：", "-返回或取消选择",
      "[战斗操作]", "见游戏教学"
  };

  int[] colorIndexes = {
      1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2,
      0, 2, 0, 2, 0
  };
  int helpScroll;
  int helpPageLines = 9;
  static boolean helpShown;
  boolean keyPressed = false;
  boolean keyReleased = false;
  public static boolean fireHeld = false;
  boolean aimDown = false;
  int timer = 0;
  static boolean pauseActive = false;
  boolean forceHighlight = false;
  public static byte lastSelection;
  public static String[] menuItems;
  static final byte charCount = 11;
  public static boolean gameOver;
  static int bonus;
  boolean fadeOut = false;
  byte fadeStep;
  int buyCount = 0;
  byte[][] arrowRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
  static byte pageNum;
  static short recordId = 0;
  static String[] recordNames;
  static char[] nameChars;
  static RecordStore recordStore;
  static byte slotCount = 2;
  /**
   * These arrays are sized from slotCount when the class loads. Changing slotCount later does not
   * resize them.
   */
  static byte[][] slotHeaders = new byte[slotCount][4];
  static byte[][] slotData = new byte[slotCount][];
  static byte[][] slotBackup = new byte[slotCount][];
  Calendar calendar;
  byte timeField;
  static boolean recordOpen = false;
  protected static final byte MAX_LEVEL = 99;
  static byte lives = 3;
  byte blinkPeriod = 8;
  static byte moreIndex;
  boolean moreOpen;
  protected static final byte MORE_GAMES_STATE = 115;

  String[] gameTitles = {
      "\u5251\u4fa3\u60c5\u7f18II-\u9b54\u795e\u81f3\u5c0a\u4f20",
      "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f", "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee"
  };
  short[] iconIds = { 59, 60, 61 };

  public Clock() {
    setFullScreenMode(true);
    	// instance is set before GameWorld is built and InputHandler starts, so Clock.instance is
    	// already non-null during their setup.
    	instance = this;
      game = new GameWorld();
      game.initSceneTable();
    	InputHandler.start();
  }

  /**
   * 等待画面，第二帧后切换到 nextState
   */
  void drawLoading2() {
    GameWorld game = this.game;
    GameWorld.setAllFlags(0, 10);
    Draw.drawText((byte) 4, "\u8bf7\u7a0d\u5019", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16777215, 10);
    if (frameCount == 1) {
      Draw.drawImages(new int[0]);
    }
    // The state switches on the second call. Frame 0 only draws the text, and frame 1 also calls
    // drawImages before frameCount reaches 2.
    if (++frameCount >= 2) {
      setState(nextState);
    }
  }

  /**
   * Every state change restarts frameCount at 0 and keeps the old state in previousState. It also
   * clears fireHeld and pageNum, so a held fire key or a page from the last screen does not carry
   * over.
   */
  public static void setState(byte state) {
    frameCount = 0;
    previousState = screenState;
    screenState = state;
    fireHeld = false;
    pageNum = 0;
  }

  public void drawBackground() {
    Draw.drawSprite(132, TileMap.cameraX, TileMap.cameraY + 27, 20, (byte) 0, 0);
    Draw.drawSprite(0, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
  }

  /**
   * 文字自下而上滚动，滚完后切换到状态 7
   */
  private void drawIntro(int x, int y) {
    Draw.drawBox((byte) 1, x, y, 240, 320, true, 20, 0, 0);
    Draw.drawBox((byte) 1, x, y, 240, 30, true, 20, 0, 10);
    Draw.drawBox((byte) 1, x, y + 320 - 30, 240, 30, true, 20, 0, 10);
    // Frame count needed to scroll every line off: the text starts 20 px below the 320 px screen
    // and rises 2 px per frame, so with 5 lines total is (5*19 + 340) / 2 = 217 frames, by which
    // point the last line sits about one row above the top.
    int total = (splitText(currentText, 11).length * 19 + 320 + 20) / 2;
    // splitText is called again for the length and for each line, so it must give the same split
    // every time for the index to stay in range.
    for (int i = 0; i < splitText(currentText, 11).length; i++) {
      Draw.drawText((byte) 4, splitText(currentText, 11)[i], TileMap.cameraX + 120,
          TileMap.cameraY + 320 + 20 + i * 19 - frameCount * 2,
          33, 16775337, 2);
    }
    // frameCount also drives the scroll offset above, so nothing else may change it while this
    // state runs; setState sets it back to 0.
    if (++frameCount >= total) {
      setState((byte) 7);
    }
    Draw.drawText((byte) 4, "\u8df3\u8fc7", x + 12, y + 320 - 10 + lineHeight / 2, 36, 16777215, 20);
  }

  private void drawSoundPrompt(Graphics graphics) {
    fillScreen(graphics, 0);
    Draw.drawText((byte) 4, (new String[] { "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f" })[0], TileMap.cameraX + 120,
        TileMap.cameraY + 160, 33 | 32 | 1,
        16777215, 50);
    drawBottomButtons("\u786e\u5b9a", "\u53d6\u6d88");
  }

  /**
   * 带黑色描边的实心方框
   * 
   * @param x
   * @param y
   * @param w
   * @param h
   * @param time
   */
  public void drawPanel(int x, int y, int w, int h, int time) {
    // The box starts at y + h/2, so h = 30 draws it 15 px lower. Fill and outline use the same
    // rectangle, and the outline is drawn second.
    int half = h / 2;
    Draw.drawBox((byte) 1, x, y + half, w, h, true, 36, 4985856, time);
    Draw.drawBox((byte) 1, x, y + half, w, h, false, 36, 0, time);
  }

  private void drawTitle(Graphics graphics) {
    TileMap.setCamera(0, 0);
    GameWorld game = this.game;
    GameWorld.setAllFlags(0, 0);
    Draw.drawSprite(152, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
    // frameCount indexes an 8-entry table here, so it must stay within 0..7 while this screen is
    // shown. Each entry times 13 gives a source x offset.
    Draw.drawSprite(138, 88, 301, 0, (new byte[] { 0, 1, 6, 2, 3, 4, 5, 7 })[frameCount] * 13, 64, 12, 36,
        (byte) 0, 10);
    // Drawn on two frames out of every four, which makes these sprites blink.
    if (animFrame % 4 < 2) {
      Draw.drawSprite(140, 80, 299, 36, (byte) 0, 10);
      Draw.drawSprite(140, 152, 299, 36, (byte) 0, 10);
    }
    drawFrame(TileMap.cameraX + 11 + 62 + 5 - 6, TileMap.cameraY + 189 + 23 + 39 + 5 + 28, 92, 22, 5);
    Draw.drawSprite(135, TileMap.cameraX + 11 + 62 + 8 - 6, TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        FighterTable.fTable[2], 20, (byte) 0, 6);
    Draw.drawSprite(135, TileMap.cameraX + 11 + 62 + 8 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawSprite(135, TileMap.cameraX + 11 + 62 + 18 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawSprite(135, TileMap.cameraX + 11 + 62 + 28 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawSprite(135, TileMap.cameraX + 11 + 62 + 8 + 58 - 6, TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        FighterTable.fTable[2], 20, (byte) 1, 6);
  }

  private void drawTitleArrow() {
    // animFrame % 8 holds entry 0 for five of eight frames, then steps through 1, 2 and 3. Each
    // step moves 19 px across the source.
    Draw.drawSprite(258, 178 + 6, 319, 0, (new byte[] { 0, 0, 0, 0, 0, 1, 2, 3 })[animFrame % 8] * 19, 55, 19, 36, (byte) 0,
        10);
  }

  private void drawExitingScreen(int x, int y) {
    drawBackground();
    // The text is placed at panelX + 70, the middle of the 140 px frame.
    int panelX = 50;
    int panelY = 148;
    drawFrame(x + panelX, y + panelY, 140, 30, 5);
    Draw.drawText((byte) 4, "\u6b63\u5728\u9000\u51fa\u6e38\u620f", x + panelX + 70, y + panelY + 12, 33, 0, 10);
    // Quits on the eleventh call, because frameCount is incremented before the test and setState
    // left it at 0.
    if (++frameCount > 10) {
      GameMIDlet.quit();
    }
  }

  /***
   * 六项弹出菜单，frameCount 为当前选中项
   * @param graphics
   * @param x
   * @param y
   */
  private void drawStatusMenu(Graphics graphics, int x, int y) {
    drawBackground();
    Draw.drawSprite(276, x + 66, y + 2, 0, 0, 48, 26, 20, (byte) 0, 2);
    // Six rows, i from 1 to 6, spaced 39 px apart from y + 44. The label band at i*19 means band 0
    // of sprite 268 is never drawn here.
    for (int i = 1, imax = i + 6; i < imax; i++) {
      Draw.drawSprite(139, x + 72, y + 44 + (i - 1) * 39, 63, 0, 50, 29, 20, (byte) 0, 2);
      Draw.drawSprite(139, x + 72 + 50, y + 44 + (i - 1) * 39, 63, 0, 50, 29, 20, (byte) 1, 2);
      Draw.drawSprite(268, x + 76, y + 49 + (i - 1) * 39, 0, i * 19, 94, 19, 20, (byte) 0, 5);
    }
    // The highlight treats frameCount as a zero-based row, so only values 0..5 line up with the
    // six rows drawn above.
    Draw.drawSprite(139, x + 72 - 12, y + 44 + frameCount * 39 - 4, 0, 0, 63, 37, 20, (byte) 0, 2);
    Draw.drawSprite(139, x + 72 - 12 + 63, y + 44 + frameCount * 39 - 4, 0, 0, 63, 37, 20, (byte) 1, 2);
    drawButtons(x, y);
  }

  /**
   * 屏幕顶部显示信息
   * @param content
   */
  public static void drawMessageBox(String content) {
    int offsetX = 36;
    int offsetY = 5;
    // 240 - 2*36 = 168 px wide and 24 px high. offsetY * 0 adds nothing to the height.
    int w = 240 - offsetX * 2;
    int h = 24 + offsetY * 0;
    drawFrame(TileMap.cameraX + offsetX, TileMap.cameraY + offsetY, w, h, 9999);
    Draw.drawText((byte) 4, content, TileMap.cameraX + 120, TileMap.cameraY + 5 + 12, 33, 3038870, 9999);
  }

  /**
   * 列表中的一行信息
   * content 内容
   * index 第index条 从0开始
   */
  public static void drawMessageLine(String content, int index) {
    int offsetX = 70;
    int offsetY = 5;
    // 240 - 2*70 = 100 px wide. Each index moves the row down 24 px, so index 0 sits 5 px from the
    // top and index 3 sits at 77 px.
    int w = 240 - offsetX * 2;
    int h = 24;
    drawFrame(TileMap.cameraX + offsetX, TileMap.cameraY + offsetY + h * index, w, h, 9999);
    Draw.drawText((byte) 4, content, TileMap.cameraX + 120, TileMap.cameraY + 5 + 12 + h * index, 33, 3038870, 9999);
  }

}
