/*
 * Draws and drives an in-game debug menu: paint renders the screen chosen by state, onKeyPressed
 * and onKeyReleased change state, cursors and game values, and setState switches screens while
 * resetting the shared cursor. The screens list and toggle script event flags, jump to a chosen
 * level, show map, sprite and system values, move sprites, and turn on overlays that
 * drawDebugOverlay draws over normal play. The grid and placement views save and zero the camera
 * through resetCursor, step a cursor tile by tile, and draw the map through a wrap-around tile
 * buffer that drawTileRange fills and drawTiled copies to the screen. Held direction keys share
 * one repeatTimer, which those views count down each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 调试菜单系统，提供地图编辑、事件管理、系统监控等功能。
 */
public final class EditorScreen {
  GameWorld game;
  TileMap map;
  
  /** 动画计时器 */
  private int tick;
  
  /* ========== 菜单状态常量 ========== */
  private static final byte MODE_MENU          = 0;
  /**
   * Values of state. paint picks one draw method per value and onKeyPressed picks one key table,
   * so a new mode needs a case in both, and also in onKeyReleased if it uses held direction keys.
   */
  private static final byte MODE_EVENTS        = 1;
  private static final byte MODE_MAP_INFO      = 2;
  private static final byte MODE_SPRITES      = 3;
  private static final byte MODE_SETTINGS         = 4;
  private static final byte MODE_SPRITE_DETAIL  = 5;
  private static final byte MODE_SYSTEM_INFO   = 6;
  private static final byte MODE_INIT_LEVEL   = 7;
  private static final byte MODE_MAP_GRID      = 8;
  private static final byte MODE_PLACE         = 9;
  
  /** 每行文字渲染高度 */
  private int lineHeight = Clock.smallFont.getHeight();
  
  /** 版本号 */
  private static final String VERSION = "[#] 1.0";
  
  /** 当前光标位置 */
  private int cursor;

  
  /** 当前菜单模式 */
  private int state;
  
  /** 菜单激活标志 */
  public static boolean active = false;
  
  /* ========== 菜单选项数据 ========== */
  
  /** 主菜单选项列表 */
  private String[] menuItems = {"脚本事件", "设置关卡", "地图属性", "精灵属性", 
      "系统信息", "常用功能", "增加金钱", "增加经验"};
  
  /** 初始化关卡时输入的关卡数字 */
  private int[] cheatDigits = {0, 0, 0};
  
  /** 地图编辑时保存的摄像机位置 */
  int savedX;
  /**
   * Camera position captured by resetCursor. Leaving the grid or placement view passes these to
   * map.setCamera, so the game camera returns to where it was before the view zeroed it.
   */
  int savedY;
  
  /** 地图编辑显示开关 */
  boolean showDecor = true;
  /**
   * Toggled with #, 0 and * in the grid view only. The placement view draws the grid and blockers
   * whatever these hold.
   */
  boolean showBlockers = true;
  boolean showGrid = true;
  
  /** 地图编辑光标位置 */
  int cursorX;
  /**
   * Pixel position of the map cursor. Every move adds or subtracts a whole tileWidth or
   * tileHeight, and the result is clamped to 0 .. (mapSize-1) tiles, with mapSize[0] bounding x
   * and mapSize[1] bounding y, so the cursor stays on tile corners.
   */
  int cursorY;
  
  /** 事件列表每页显示数量 */
  private int eventsPerPage = 15;
  
  /** 方向键按下状态 */
  private boolean moveUp;
  /**
   * Held-direction flags. They are set on press and cleared on release. While one is set, the
   * grid, placement and event views keep moving their cursor each frame, paced by repeatTimer.
   */
  private boolean moveDown;
  private boolean moveLeft;
  private boolean moveRight;
  
  /** 当前选中的精灵索引 */
  byte selectedActor;
  
  /** 调试开关标签 */
  String[] monitorLabels = {"内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关"};
  
  /** 调试开关说明 */
  String[] helpTexts = {"打印内存使用情况和绘图次数", "在每个精灵身上标记出精灵的ID", "可以按1，3键改变游戏速度", "显示地图网格", "关闭/开启地图上的明雷"};
  /**
   * One switch per monitorLabels entry, all false at start. drawDebugOverlay reads them by fixed
   * index 0 to 4, and the settings screen indexes helpTexts with the same cursor, so all three
   * arrays must keep the same length and order.
   */
  boolean[] monitorEnabled = new boolean[monitorLabels.length];
  
  /* ========== 游戏速度选项 ========== */
  
  private short[] frameDelays = {30, 45, 90, 120, 300, 500, 1000};
  
  /**
   * Index into frameDelays, starting at the second entry (45). onKeyPressed clamps it to 0 ..
   * frameDelays.length-1 before copying the chosen delay into GameMIDlet.frameDelay.
   */
  public byte speedIndex = 1;
  
  /* ========== 构造函数 ========== */
  
  public EditorScreen(GameWorld world) {
    // map is the world's view, so map and game.view are the same TileMap; every screen reads
    // camera and tile sizes through it.
    game = world;
    map = game.view;
  }
  
  /* ========== 主菜单绘制 ========== */
  
  private void drawMainMenu(int screenOffsetX, int screenOffsetY, int layer) {
    // Black backdrop. The local itemDescriptions array below is indexed by cursor, so it needs one
    // entry for each of the eight menuItems.
    drawBackground(0, layer);
    
    // 各选项描述文字
    String[] itemDescriptions = {"查看、设置、脚本事件", "设置开始游戏的关卡，跳关", 
        "查看地图属性，装饰，切片属性等", "查看、设置精灵属性", 
        "查看常见的系统变量值", "常用功能合集", 
        "每次点击增加一万金钱", "每次点击增加一万经验"};
    
    // Rows are the font height plus 2 pixels apart, starting 30 pixels below the given offset.
    int itemHeight = lineHeight + 2;
    int currentY = screenOffsetY + 30;
    
    // 绘制菜单项
    for (int i = 0; i < menuItems.length; i++) {
      int textColor;
      // Item 3 is greyed out while game.actors is null. This matches the test in onKeyPressed that
      // refuses to open the sprite list then; the cursor can still rest on it.
      if (i == 3 && !isGameLoaded()) {
        textColor = 0x999999;  // 未加载精灵时禁用
      } else {
        // The highlighted item is yellow. The underline drawn below it is the label's character
        // count times lineHeight, so a four-character label with a 12-pixel font gets a 48-pixel
        // line.
        textColor = (i == cursor) ? 0xFFFF33 : 0xFFFFFF;  // 选中高亮
      }
      Draw.drawText(Draw.KIND_TEXT, menuItems[i], screenOffsetX + 20, currentY + i * itemHeight, 36, textColor, layer);
    }
    
    // 绘制选中项说明
    Draw.drawText(Draw.KIND_TEXT, itemDescriptions[cursor], screenOffsetX + 20, screenOffsetY + 320 - 80, 36, 0xFFF8A9, layer);
    
    // 绘制选择框
    Draw.drawRect(Draw.KIND_RECT, screenOffsetX + 18, currentY + 2 + cursor * itemHeight, 
        menuItems[cursor].length() * lineHeight, 1, true, 36, 0xFFFFFF, layer);
    
    // The left label confirms the highlighted item and the right one closes the menu, matching the
    // soft-key cases in onKeyPressed.
    drawSoftKeys("确定", "退出", layer);
  }
  
  /**
   * Only game.actors is checked; a non-null but empty array still counts as loaded.
   */
  private boolean isGameLoaded() {
    return (game.actors != null);
  }
  
  /* ========== 关卡初始化界面 ========== */
  
  private void drawInitLevel(int screenOffsetX, int screenOffsetY, int layer) {
    drawBackground(0, layer);
    
    String[] helpMessages = {"请选择初始化关卡"};
    
    // 绘制说明文字
    for (int i = 0; i < helpMessages.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, helpMessages[i], screenOffsetX + 120, screenOffsetY + 30 + i * 15, 33, 0xFFF8A9, layer);
    }
    
    // 显示当前输入的数字
    for (int digitIndex = 0; digitIndex < cheatDigits.length; digitIndex++) {
      // The three digits are drawn 20 pixels apart, starting 90 pixels in. cursor selects one of
      // them on this screen.
      Draw.drawText(Draw.KIND_TEXT, cheatDigits[digitIndex] + "", screenOffsetX + 90 + digitIndex * 20, screenOffsetY + 100, 36, 0xFFFFFF, layer);
    }
    
    // 光标指示
    Draw.drawText(Draw.KIND_TEXT, "*", screenOffsetX + 90 + cursor * 20, screenOffsetY + 80 + ((tick % 2 == 0) ? -1 : 0), 36, 0xFFFFFF, layer);
    // Two "*" markers sit above and below the current digit, and each shifts by one pixel on even
    // ticks, so they bob as tick advances.
    Draw.drawText(Draw.KIND_TEXT, "*", screenOffsetX + 90 + cursor * 20, screenOffsetY + 105 + ((tick % 2 == 0) ? 1 : 0), 20, 0xFFFFFF, layer);
    
    // 左软键：跳至此关，右软键：更改
    String leftKeyLabel = ((Clock.screenState > 0) ? "跳至此关" : "");
    // Only the label depends on Clock.screenState; the select case in onKeyPressed loads the scene
    // without checking it.
    drawSoftKeys(leftKeyLabel, "更改", layer);
  }
  

  /* ========== 数字辅助方法 ========== */
  
  private int digitsToInt(int[] digits) {
    // Reads the array as decimal digits, most significant first. {1,2,3} gives 1*100 + 2*10 + 3*1
    // = 123, and {0,0,7} gives 7.
    int result = 0;
    for (int i = 0; i < digits.length; i++) {
      result = result + (digits[i] * power(10, digits.length - 1 - i));
    }
    return result;
  }
  
  /**
   * Repeated multiplication with no overflow check; an exp of zero or less returns 1, so power(10,
   * 0) is 1.
   */
  static int power(int base, int exp) {
    int result = 1;
    for (int i = 0; i < exp; i++)
      result *= base;
    return result;
  }
  
  
  
  /* ========== 地图信息界面 ========== */
  
  private void drawMapInfo(int screenOffsetX, int screenOffsetY, int layer) {
    // A null datCode shows as "null"; otherwise the file name is datCode followed by "a.dat".
    String[] mapInfo = {
        "地图序号 ： " + map.mapId,
        "地图名称 ： " + map.mapName,
        "地图文件 ： " + ((game.view.datCode == null) ? "null" : map.datCode + "a.dat"),
        "背景音乐 ： " + map.bgmId,
        "战斗背景 ： " + TileMap.battleBgId,
        "敌人等级 ： " + map.enemyLevel,
        "敌人类型 ： " + bytesToString(map.enemyIds)
    };
    drawBackground(0, layer);
    
    // 绘制地图信息
    for (int i = 0; i < mapInfo.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, mapInfo[i], screenOffsetX + 20, screenOffsetY + 30 + i * 15, 36, 0xFFFFFF, layer);
    }
    
    // 左软键：全局地图，右软键：返回
    String leftKeyLabel = ((TileMap.tileLayers[0] == null) ? "" : "全局地图");
    // The left label appears only when tile layer 0 is loaded, the same test that guards entering
    // the grid view.
    drawSoftKeys(leftKeyLabel, "返回", layer);
  }
  

  
  private String bytesToString(byte[] data) {
    // Returns null for a null array, which string concatenation in drawMapInfo prints as "null".
    String result = null;
    if (data != null) {
      // Every value is followed by a comma, so {3,7} becomes "3,7," and an empty array becomes "".
      result = new String("");
      for (int i = 0; i < data.length; i++)
        result = result + data[i] + ",";
    }
    return result;
  }
  
  /* ========== 地图查看界面 ========== */
  
  private void resetCursor() {
    // Must run before the grid or placement view is painted: drawTiled draws from the buffer
    // created here, and bufferDirty forces a full tile redraw on the first frame.
    initBuffer();
    savedX = TileMap.cameraX;
    savedY = TileMap.cameraY;
    // The view then starts at the map's top-left corner with the cursor on tile (0,0); the old
    // camera is kept in savedX and savedY.
    TileMap.cameraX = 0;
    TileMap.cameraY = 0;
    cursorX = 0;
    cursorY = 0;
  }
  
  /**
   * TileMap.cameraX and map.cameraX are used interchangeably in this class; the static access
   * means they name the same field. Text is placed relative to the camera so it stays in the
   * screen corners.
   */
  private void drawCursorInfo(int layer) {
    // 绘制坐标和瓦片行列
    Draw.drawOutlinedText(Draw.KIND_TEXT, "坐标 (" + cursorX + "," + cursorY + ")", 
        TileMap.cameraX + 2, TileMap.cameraY + 2, 20, 0, 0xE5D56F, layer);
    
    // Tile column and row are the pixel position divided by the tile size; cursorX 48 with
    // 16-pixel tiles gives column 3.
    Draw.drawOutlinedText(Draw.KIND_TEXT, "格子 (" + (cursorX / TileMap.tileWidth) + "," + (cursorY / TileMap.tileHeight) + ")",
        TileMap.cameraX + TileMap.screenWidth - 2, TileMap.cameraY + 2, 24, 0, 0xE5D56F, layer);
    
    // 绘制图例
    String[] legend = {"[#] 装饰", "[0] 阻挡", "[*] 网格"};
    
    // Legend lines stack upward from the bottom edge, 15 pixels apart, and name the keys that
    // toggle each layer.
    for (int i = 0; i < legend.length; i++) {
      Draw.drawOutlinedText(Draw.KIND_TEXT, legend[i], TileMap.cameraX + 2, 
          TileMap.cameraY + TileMap.screenHeight - 2 - 15 * i, 36, 0, 0xE5D56F, layer);
    }
  }
  
  /** 绘制地图瓦片阻挡标记 */
  private void drawBlockers(int layer) {
    // 计算地图起始点
    int startCol = map.cameraX / map.tileWidth;
    // Tiles are counted column by column, mapSize[1] entries per column. With 20 entries per
    // column and the camera over column 3, row 2, the start is 3*20+2 = 62.
    int startTile = startCol * map.mapSize[1] + map.cameraY / map.tileHeight;
    // Two extra tiles in each direction cover tiles cut by the screen edges.
    int visibleCols = map.screenWidth / map.tileWidth + 2;
    int visibleRows = map.screenHeight / map.tileHeight + 2;
    
    for (int col = 0; col < visibleCols; col++) {
      int tileOffset = startTile + col * map.mapSize[1];
      // Each column walks visibleRows consecutive indices. The index test skips anything outside
      // tile layer 1's array before isWalkable is probed at a point offset by half a tile from the
      // tile's corner.
      for (int idx = tileOffset; idx < tileOffset + visibleRows; idx++) {
        // 检查瓦片是否不可行走
        if (idx < map.tileLayers[1].length && idx >= 0 &&
            !map.isWalkable(
                idx / map.mapSize[1] * map.tileHeight + map.tileWidth / 2,
                idx % map.mapSize[1] * map.tileWidth + map.tileHeight / 2)) {
          // Blocked tiles are outlined in red for five ticks of every ten and pale yellow for the
          // rest, so they blink.
          Draw.drawRect(Draw.KIND_RECT, 
              idx / map.mapSize[1] * map.tileHeight, 
              idx % map.mapSize[1] * map.tileWidth, 
              map.tileWidth, map.tileHeight, false, 20, 
              (tick % 10 < 5) ? 0xFF0000 : 0xFFFF99, layer);
        }
      }
    }
  }
  
  private void drawDecor() {
  }
  
  /* ========== 地图编辑界面 ========== */
  
  private void drawMapEditor(Graphics g) {
    // Paints the map straight into g from the tile buffer; the overlays below are queued through
    // Draw on higher layers.
    drawTiled(g, map.cameraX, map.cameraY);
    
    // Text and the cursor marker use layer 9999 so they sit above the grid and blockers on layer
    // 30.
    drawCursorInfo(9999);
    
    if (showGrid) {
      drawGrid(30);
    }
    
    if (showBlockers) {
    	drawBlockers(30);
    }
    
    if (showDecor) {
      drawDecor();
    }
    
    drawCursorMarker(9999);
    
    // The camera follows the cursor position from before this frame's movement, so a step shows in
    // the camera on the next frame.
    map.followTarget(cursorX, cursorY);
    
    // 方向键移动光标（按住持续移动）
    if (moveUp) {
      // Held-key repeat: the press already moved one tile, and each frame with the key held
      // decrements repeatTimer. From the eighth frame it is 0 or less, and the cursor then moves
      // one tile every frame until release resets it to 8. All directions share the timer, so
      // holding two keys counts it down twice per frame.
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorY -= map.tileHeight;
      }
      // Clamping after the step keeps the cursor on the map even when the repeated move goes past
      // an edge.
      cursorY = Math.max(0, cursorY);
    }
    if (moveDown) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorY += map.tileHeight;
      }
      // Lowest allowed position is the top of the last row, (mapSize[1]-1)*tileHeight.
      cursorY = Math.min(cursorY, (map.mapSize[1] - 1) * map.tileHeight);
    }
    if (moveLeft) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorX -= map.tileWidth;
      }
      cursorX = Math.max(0, cursorX);
    }
    if (moveRight) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorX += map.tileWidth;
      }
      // Rightmost allowed position is the left edge of the last column, (mapSize[0]-1)*tileWidth.
      cursorX = Math.min(cursorX, (map.mapSize[0] - 1) * map.tileWidth);
    }
    
    drawSoftKeys("", "返回", 9999);
  }
  
  private void drawCursorMarker(int layer) {
    // An 8-pixel filled circle inset 4 pixels into the cursor's tile, red for two ticks of every
    // four.
    Draw.drawArc(Draw.KIND_ARC, cursorX + 4, cursorY + 4, 8, 8, 0, 360, true, 20, 
        (tick % 4 < 2) ? 0xFF0000 : 0xFFFF99, layer);
  }
  
  /* ========== 脚本事件列表 ========== */
  
  private void drawEventList(int screenOffsetX, int screenOffsetY, int layer) {
    drawBackground(0, layer);
    
    String[] headers = {"事件ID", "事件值"};
    // Both the table rows and the page indicator use 15-pixel rows, fixed rather than taken from
    // lineHeight.
    int rowHeight = 15;
    
    // 绘制表头
    for (int i = 0; i < headers.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, headers[i], 
          screenOffsetX + 60 + i * 240 / 2, screenOffsetY + 30, 33, 0xE5D56F, layer);
    }
    
    // 绘制事件数据
    int startIndex = (cursor / eventsPerPage) * eventsPerPage;
    // Pages hold eventsPerPage flags and follow the cursor: cursor 37 gives a start of 30, showing
    // flags 30 to 44, or fewer on the last page.
    int endIndex = Math.min(startIndex + eventsPerPage, SceneLoader.eventFlags.length);
    
    for (int i = startIndex; i < endIndex; i++) {
      // i % eventsPerPage turns the flag index into a row on the current page, so flag 37 sits on
      // row 7.
      Draw.drawText(Draw.KIND_TEXT, "event[" + i + "] : ", 
          screenOffsetX + 60, screenOffsetY + 50 + i % eventsPerPage * rowHeight, 33, 0xFFFFFF, layer);
      
      // Non-zero flags are green and zero flags white.
      Draw.drawText(Draw.KIND_TEXT, SceneLoader.eventFlags[i] + "",
          screenOffsetX + 180, screenOffsetY + 50 + i % eventsPerPage * rowHeight, 33, 
          (SceneLoader.eventFlags[i] == 0) ? 0xFFFFFF : 0x33FF33, layer);
    }
    
    // 光标指示
    Draw.drawRect(Draw.KIND_RECT, screenOffsetX + 10, screenOffsetY + 58 + cursor % eventsPerPage * rowHeight, 200, 1, true, 36, 0xFFFFFF, layer);
    
    // 页码指示
    Draw.drawText(Draw.KIND_TEXT, cursor + " / " + SceneLoader.eventFlags.length, 
        screenOffsetX + 120, screenOffsetY + 320 - 10, 33, 0xFFFFFF, layer);
    
    // 翻页指示
    if (cursor >= eventsPerPage) {
      // "<<" appears once the cursor is past the first page and blinks, white on one tick in
      // three.
      Draw.drawText(Draw.KIND_TEXT, "<<", screenOffsetX + 60, screenOffsetY + 320 - 10, 33, 
          (tick % 3 == 0) ? 0xFFFFFF : 0xFF0000, layer);
    }
    // With 100 flags, (100/15)*15 is 90, so ">>" shows while the cursor is 90 or less.
    if (cursor <= (SceneLoader.eventFlags.length / eventsPerPage) * eventsPerPage) {
      Draw.drawText(Draw.KIND_TEXT, ">>", screenOffsetX + 180, screenOffsetY + 320 - 10, 33, 
          (tick % 3 == 0) ? 0xFFFFFF : 0xFF0000, layer);
    }
    
    // 方向键移动光标（按住持续移动）
    if (moveUp) {
      // Same held-key repeat as the map views, moving one row per frame once repeatTimer runs out.
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursor--;
      }
      cursor = Math.max(0, cursor);
    }
    if (moveDown) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursor++;
      }
      // Clamped to the last flag index, so the list does not wrap.
      cursor = Math.min(cursor, SceneLoader.eventFlags.length - 1);
    }
    
    // The left key toggles the flag under the cursor.
    drawSoftKeys("修改", "返回", layer);
  }
  

  /** 精灵列表 */
  private void drawSpriteList(int screenOffsetX, int screenOffsetY, int layer) {
    // Nothing is drawn without actors, not even the background.
    if (game.actors == null) {
      return;
    } 
    drawBackground(0, layer);
    
    int rowHeight = 15;
    // Four columns 50 pixels apart: index, name, visibility and whether the sprite sits on a tile
    // corner.
    String[] headers = {"精灵ID", "名称", "可见", "整格"};   
    
    // 绘制表头
    for (int i = 0; i < headers.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, headers[i], 
          screenOffsetX + 50 + i * 50, screenOffsetY + 30, 33, 0xE5D56F, layer);
    }
    
    // 绘制精灵数据
    for (int i = 0; i < game.actors.length; i++) {
      // One row per actor with no paging, so rows run past the bottom of the screen when there are
      // many actors.
      Draw.drawText(Draw.KIND_TEXT, i + "", screenOffsetX + 50, screenOffsetY + 50 + i * rowHeight, 33, 0xFFFFFF, layer);
      Draw.drawText(Draw.KIND_TEXT, game.actors[i].name, screenOffsetX + 100, screenOffsetY + 50 + i * rowHeight, 33, 0xFFFFFF, layer);
      Draw.drawText(Draw.KIND_TEXT, game.actors[i].visible + "", screenOffsetX + 150, screenOffsetY + 50 + i * rowHeight, 33, 0xFFFFFF, layer);
      // Sprites off the tile corners show "false" in red.
      Draw.drawText(Draw.KIND_TEXT, isAligned(game.actors[i]) + "", 
          screenOffsetX + 200, screenOffsetY + 50 + i * rowHeight, 33, 
          isAligned(game.actors[i]) ? 0xFFFFFF : 0xFF0000, layer);
    }
    
    // 操作提示
    Draw.drawText(Draw.KIND_TEXT, "[0]设置当前控制精灵", 
        screenOffsetX + 120, screenOffsetY + 320 - (lineHeight / 2) - 2, 33, 0xFFFFFF, layer);
    
    // 光标指示
    Draw.drawText(Draw.KIND_TEXT, "*", screenOffsetX + 30, screenOffsetY + 50 + game.controlledActor * rowHeight, 33, 
        (tick % 2 == 0) ? 0xFFFFFF : 0xFF0000, layer);
    
    // The underline follows the cursor, while the blinking "*" drawn above marks
    // game.controlledActor, which NUM0 sets.
    Draw.drawRect(Draw.KIND_RECT, screenOffsetX + 10, screenOffsetY + 58 + cursor * rowHeight, 220, 1, true, 36, 0xFFFFFF, layer);
    
    drawSoftKeys("查看", "返回", layer);
  }
  
  /**
   * True only when both coordinates are multiples of the tile size; posX 32 with 16-pixel tiles
   * passes, 37 does not.
   */
  boolean isAligned(MapObject actor) {
    return (actor.posX % map.tileWidth == 0 && actor.posY % map.tileHeight == 0);
  }
  

  
  /* ========== 精灵详情 ========== */
  
  private void drawSpriteDetail(MapObject actor, int screenOffsetX, int screenOffsetY, int layer) {
    // Indexed by actor.direction in the order up, right, down, left, so direction must be 0 to 3.
    String[] directionNames = {"上", "右", "下", "左"};

    // Position is shown in pixels and in tiles, a stepSize of at least one tileWidth is flagged,
    // and the image name is "s" plus the actor's kind plus ".png".
    String[] detailInfo = {
        "序号 ： " + actor.id,
        "坐标 ： (" + actor.posX + " , " + actor.posY + ")" + 
            "(" + (actor.posX / map.tileWidth) + " , " + (actor.posY / map.tileHeight) + ")",
        "面向 ： " + directionNames[actor.direction],
        "状态 ： " + actor.state,
        "步长 ： " + actor.stepSize + " 像素" + 
            ((actor.stepSize >= map.tileWidth) ? "（值过大）" : ""),
        "行动 ： " + actor.motionType,
        "图片 ： s" + actor.kind + ".png",
        "索引 ： " + actor.frameIndex
    };
    
    drawBackground(0, layer);
    
    // 绘制详情
    for (int i = 0; i < detailInfo.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, detailInfo[i], screenOffsetX + 20, screenOffsetY + 30 + i * 15, 36, 0xFFFFFF, layer);
    }
    
    // The left key opens the placement view for this sprite.
    drawSoftKeys("设置", "返回", layer);
  }
  
  /* ========== 放置精灵 ========== */
  
  private void drawPlaceScreen(Graphics g) {
    // Same map drawing and cursor handling as drawMapEditor, but every marking layer is always
    // drawn and the sprite's visibility is shown at the bottom.
    drawTiled(g, map.cameraX, map.cameraY);
    
    // 坐标信息
    Draw.drawOutlinedText(Draw.KIND_TEXT, "坐标 (" + cursorX + "," + cursorY + ")", 
        map.cameraX + 2, map.cameraY + 2, 20, 0, 0xE5D56F, 9999);
    
    // 格子信息
    Draw.drawOutlinedText(Draw.KIND_TEXT, "格子 (" + (cursorX / map.tileWidth) + "," + (cursorY / map.tileHeight) + ")",
        map.cameraX + map.screenWidth - 2, map.cameraY + 2, 24, 0, 0xE5D56F, 9999);
    
    // 可见性状态
    Draw.drawOutlinedText(Draw.KIND_TEXT, "[0] " + (game.actors[selectedActor].visible ? "可见" : "隐藏"), 
        map.cameraX + map.screenWidth / 2, map.cameraY + map.screenHeight - (lineHeight / 2) - 2, 33, 0, 0xE5D56F, 9999);
    
    // The show flags are ignored here, so grid and blockers always appear while placing.
    drawGrid(30);
    drawBlockers(30);
    drawDecor();
    drawCursorMarker(9999);
    
    // The camera follows the cursor before this frame's held-key step, as in drawMapEditor.
    map.followTarget(cursorX, cursorY);
    
    // 方向键移动光标（按住持续移动）
    if (moveUp) {
      // The held-key repeat is shared with the grid view through the same repeatTimer.
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorY -= map.tileHeight;
      }
      cursorY = Math.max(0, cursorY);
    }
    if (moveDown) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorY += map.tileHeight;
      }
      cursorY = Math.min(cursorY, (map.mapSize[1] - 1) * map.tileHeight);
    }
    if (moveLeft) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorX -= map.tileWidth;
      }
      cursorX = Math.max(0, cursorX);
    }
    if (moveRight) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        cursorX += map.tileWidth;
      }
      cursorX = Math.min(cursorX, (map.mapSize[0] - 1) * map.tileWidth);
    }
    
    // The left key writes the cursor position into the selected sprite.
    drawSoftKeys("确定放置", "返回", 9999);
  }
  
  /* ========== 系统信息 ========== */
  
  private void drawStatusInfo(int screenOffsetX, int screenOffsetY, int layer) {
    drawBackground(0, layer);
    
    // Each line reads a live static value on every frame, so the screen updates while open.
    String[] statusMessages = {
        "系统暂停时间: " + ScriptRunner.waitTime,
        "玩家控制权: " + SceneLoader.playerControl,
        "提示信息中: " + Clock.popupShowing,
        "当前运行的事件: " + SceneLoader.activeIndex,
        "temp : " + SceneLoader.scriptTemp,
        "焦点精灵ID: " + game.controlledActor,
        "其他1: "
    };
    
    // 绘制状态信息
    for (int i = 0; i < statusMessages.length; i++) {
      Draw.drawText(Draw.KIND_TEXT, statusMessages[i], screenOffsetX + 20, screenOffsetY + 30 + i * 15, 36, 0xFFFFFF, layer);
    }
    
    drawSoftKeys("", "返回", layer);
  }
  
  /* ========== 设置菜单 ========== */
  
  private void drawSettings(int screenOffsetX, int screenOffsetY, int layer) {
    // Rows start 50 pixels down, under the title area.
    drawBackground(0, layer);
    int rowHeight = 15;   
    
    // 绘制开关列表
    for (int i = 0; i < monitorLabels.length; i++) {
      // Each switch shows its label and its current on or off state.
      Draw.drawText(Draw.KIND_TEXT, monitorLabels[i], screenOffsetX + 80, screenOffsetY + 50 + i * rowHeight, 33, 0xFFFFFF, layer);
      Draw.drawText(Draw.KIND_TEXT, monitorEnabled[i] ? "开启" : "关闭", screenOffsetX + 160, screenOffsetY + 50 + i * rowHeight, 33, 0xFFFFFF, layer);
    }
    
    // 光标指示
    Draw.drawRect(Draw.KIND_RECT, screenOffsetX + 10, screenOffsetY + 58 + cursor * rowHeight, 220, 1, true, 36, 0xFFFFFF, layer);
    // helpTexts is read with the settings cursor, so it must stay as long as monitorLabels.
    Draw.drawText(Draw.KIND_TEXT, helpTexts[cursor], screenOffsetX + 20, screenOffsetY + 240, 36, 0xFFF8A9, layer);   
    drawSoftKeys("确定", "返回", layer);
  }
  
  /* ========== 调试信息叠加 ========== */
  
  public void drawDebugOverlay(int screenOffsetX, int screenOffsetY, int layer) {
    // tick also advances here, so any frame that calls both this and paint moves the blink timers
    // by two.
    tick++;    
    // 绘制版本号
    Draw.drawText(Draw.KIND_TEXT, VERSION, screenOffsetX + 120, screenOffsetY + 320 - (lineHeight / 2) - 2, 33, 0xFF0000, layer);
    
    // 内存监视
    if (monitorEnabled[0]) {
      // Runtime totals are in bytes; the draw count comes from Clock.drawCount.
      Draw.drawText(Draw.KIND_TEXT, "总内存: " + Runtime.getRuntime().totalMemory(), 
          screenOffsetX + 5, screenOffsetY + 10, 20, 0xFF0000, layer);
      Draw.drawText(Draw.KIND_TEXT, "剩余内存: " + Runtime.getRuntime().freeMemory(), 
          screenOffsetX + 5, screenOffsetY + 30, 20, 0xFF0000, layer);
      Draw.drawText(Draw.KIND_TEXT, "绘图次数: " + Clock.drawCount, 
          screenOffsetX + 5, screenOffsetY + 50, 20, 0xFF0000, layer);
    }
    
    // 精灵标记
    if (monitorEnabled[1] && game.actors != null && Clock.screenState == Clock.STATE_FIELD_MAP) {
      // Actor ids are drawn at each actor's own position, and only on the field map, where those
      // positions match the camera space.
      for (int i = 0; i < game.actors.length; i++) {
        Draw.drawOutlinedText(Draw.KIND_TEXT, i + "", game.actors[i].posX + 4, game.actors[i].posY, 36, 0, 
            (tick % 4 < 2) ? 0xFF0000 : 0xFFFF99, layer);
      }
    }
    
    // 游戏速度显示
    if (monitorEnabled[2]) {
      // Shows the frame delay set through the 1 and 3 keys.
      Draw.drawText(Draw.KIND_TEXT, "线程: " + GameMIDlet.frameDelay, 
          screenOffsetX + 240 - 3, screenOffsetY + 10, 24, 0xFF0000, layer);
    }
    
    // 地图网格
    if (monitorEnabled[3] && Clock.screenState == Clock.STATE_FIELD_MAP) {
      // The map grid is drawn only on the field map.
      drawGrid(30);
    }
    
    // 触雷开关
    if (monitorEnabled[4]) {
      // editorBombDisabled is rewritten from the switch on every overlay call, so setting it anywhere else
      // is overwritten while the overlay is drawn.
      game.editorBombDisabled = true;
    } else {
      game.editorBombDisabled = false;
    }
  }
  
  /* ========== 绘制网格 ========== */
  
  private void drawGrid(int layer) {
    // 绘制纵向格带
    for (int col = 0; col < map.mapSize[0]; col += 2) {
      // Outlines every other column across the full map height; the outlines of adjacent stripes
      // draw the grid lines, in blue.
      Draw.drawRect(Draw.KIND_RECT, col * map.tileWidth, 0, map.tileWidth, 
          map.mapSize[1] * map.tileHeight, false, 20, 0xFF, layer);
    }
    
    // 绘制横向格带
    for (int row = 0; row < map.mapSize[1]; row += 2) {
      // Every other row is outlined across the full map width in the same way.
      Draw.drawRect(Draw.KIND_RECT, 0, row * map.tileHeight, 
          map.mapSize[0] * map.tileWidth, map.tileHeight, false, 20, 0xFF, layer);
    }
  }
  

  
  public void update(int layer) {

  }
  
  /* ========== 绘制入口 ========== */
  
  public void paint(Graphics g, int x, int y, int layer) {
    // tick drives every blink and bob in the screens below.
    tick++;
    
    switch (state) {
      case MODE_MENU:
        drawMainMenu(x, y, layer);
        break;
      case MODE_EVENTS:
        drawEventList(x, y, layer);
        break;
      case MODE_MAP_INFO:
        drawMapInfo(x, y, layer);
        break;
      case MODE_SPRITES:
        drawSpriteList(x, y, layer);
        break;
      case MODE_SETTINGS:
        drawSettings(x, y, layer);
        break;
      case MODE_SPRITE_DETAIL:
        // Needs game.actors to be loaded and selectedActor to be a valid index, which the sprite
        // list sets before switching here.
        drawSpriteDetail(game.actors[selectedActor], x, y, layer);
        break;
      case MODE_SYSTEM_INFO:
        drawStatusInfo(x, y, layer);
        break;
      case MODE_INIT_LEVEL:
        drawInitLevel(x, y, layer);
        break;
      case MODE_MAP_GRID:
        // These two views paint into g and use fixed layers, ignoring x, y and layer.
        drawMapEditor(g);
        break;
      case MODE_PLACE:
        drawPlaceScreen(g);
        break;
    }
  }
  
  /** 按键重复延迟计数器 */
  private int repeatTimer = 8;
  
  
  /* ========== 按键释放处理 ========== */
  
  public void onKeyReleased(int keyCode) {
    // Releases only matter in the views that use held keys. Each clears its flag and restores
    // repeatTimer to 8, so the next hold again waits before repeating.
    switch (state) { 
        
      case MODE_MAP_GRID:
      case MODE_PLACE:
        switch (keyCode) {
          case Clock.KEY_LEFT:
          case Canvas.KEY_NUM4:
        	  moveLeft = false;
        	  repeatTimer = 8;
            break;
          case Clock.KEY_RIGHT:
          case Canvas.KEY_NUM6:
        	  moveRight = false;
        	  repeatTimer = 8;
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  moveUp = false;
        	  repeatTimer = 8;
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  moveDown = false;
        	  repeatTimer = 8;
            break;
        }
        break;
        
      // The event list moves only vertically, so only up and down need releasing.
      case MODE_EVENTS:
        switch (keyCode) {
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  moveUp = false;
        	  repeatTimer = 8;
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  moveDown = false;
        	  repeatTimer = 8;
            break;
        }
        break;
    }
  }
  
  /* ========== 按键按下处理 ========== */
  
  public void onKeyPressed(int keyCode) {
    // 游戏速度: while its switch is on, 1 and 3 step through the frame delays in frameDelays.
    if (monitorEnabled[2] && (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)) {
      // NUM1 steps down and NUM3 steps up, clamped at both ends: from index 1 (45), pressing 3
      // gives index 2 (90), and pressing 1 at index 0 stays at 30. This runs before the state
      // switch, in every mode.
      speedIndex = (byte) Math.max(0, Math.min(frameDelays.length - 1, speedIndex + (keyCode == Canvas.KEY_NUM1 ? -1 : 1)));
      GameMIDlet.frameDelay = frameDelays[speedIndex];
    }
    switch (state) {
      case MODE_MENU:
        switch (keyCode) {          
          case Clock.KEY_SOFT_RIGHT:
        	  // Only clears the static flag; the current state is kept.
        	  active = false;
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // cursor is the main menu row here, 0 to 7 in menuItems order.
        	  switch (cursor) {
              case 0: // 脚本事件
                setState(MODE_EVENTS);
                break;
              case 1: // 设置关卡
                setState(MODE_INIT_LEVEL);
                break;
              case 2: // 地图属性
                setState(MODE_MAP_INFO);
                break;
              case 3: // 精灵属性
                // Matches the greyed-out item: without actors the key does nothing.
                if (isGameLoaded()) {
                  setState(MODE_SPRITES);
                } 
                break;
              case 4: // 系统信息
                setState(MODE_SYSTEM_INFO);
                break;
              case 5: // 常用功能
                setState(MODE_SETTINGS);
                break;
              case 6: // 增加金钱
                // Draws a full-screen white rectangle on layer 10000 along with the change.
                drawBackground(0x000000 | 0xFFFFFF, 10000);
                game.gold += 10000;
                break;
              case 7: // 增加经验
                // Without fighters nothing happens, including the white rectangle.
                if(game.fighters != null) {
                  drawBackground(0x000000 | 0xFFFFFF, 10000);
                  for(int i = 0; i < game.party_ids.length; i++) {
                    // Each party member, looked up by id in fighters, gains 10000 experience and
                    // then gainLevels is called for them.
                    game.fighters[game.party_ids[i]].experience += 10000;
                    game.fighters[game.party_ids[i]].gainLevels();
                  }
                }
                break;
            }
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  // Down and up wrap, so from the last item down goes to the first.
        	  cursor = (cursor == menuItems.length - 1) ? 0 : cursor + 1;
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  cursor = (cursor == 0) ? menuItems.length - 1 : cursor - 1;
            break;
        } 
        break;
        
      case MODE_EVENTS:
        switch (keyCode) {          
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_MENU);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // Any non-zero value becomes 0 and 0 becomes 1.
        	  SceneLoader.eventFlags[cursor] = (byte)((SceneLoader.eventFlags[cursor] == 0) ? 1 : 0);
            break;
          case Clock.KEY_RIGHT:
          case Canvas.KEY_NUM6:
        	  // Jumps a page and clamps: with 20 flags, cursor 10 goes to 25, then to 19.
        	  cursor += eventsPerPage;
        	  cursor = Math.min(SceneLoader.eventFlags.length - 1, cursor);
            break;
          case Clock.KEY_LEFT:
          case Canvas.KEY_NUM4:
        	  cursor -= eventsPerPage;
        	  cursor = Math.max(0, cursor);
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  moveDown = true;
            // repeatTimer starts at 8 and is reset to 8 on release, so the first press moves one
            // row at once and the held-key repeat in drawEventList takes over later.
            if (repeatTimer != 0) {
              cursor = (cursor == SceneLoader.eventFlags.length - 1) ? 
                  SceneLoader.eventFlags.length - 1 : cursor + 1;
            }
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  moveUp = true;
            if (repeatTimer != 0) {
              cursor = (cursor == 0) ? 0 : cursor - 1;
            }
            break;
        }
        break;
        
      case MODE_MAP_INFO:
        switch (keyCode) {
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_MENU);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // Entering the grid view needs a loaded tile layer 0. resetCursor runs first because
        	  // drawTiled needs its buffer.
        	  if (TileMap.tileLayers[0] != null) {
              resetCursor();
              setState(MODE_MAP_GRID);
            } 
            break;
        }
        break;
        
      case MODE_SPRITES:
        switch (keyCode) { 
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_MENU);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // The byte cast limits the sprite index to 127.
        	  selectedActor = (byte) cursor;
            setState(MODE_SPRITE_DETAIL);
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  // Wraps over the actor list, so it needs game.actors, which only exists when this
        	  // screen could be opened.
        	  cursor = (cursor == game.actors.length - 1) ? 0 : cursor + 1;
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  cursor = (cursor == 0) ? game.actors.length - 1 : cursor - 1;
            break;
          case Canvas.KEY_NUM0:
        	  // Sets the controlled actor to the highlighted row; the list's "*" follows.
        	  game.controlledActor = (byte) cursor;
            break;
        }
        break;
        
      case MODE_SETTINGS:
        switch (keyCode) {
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_MENU);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // Flips the switch under the cursor; drawDebugOverlay picks it up on its next call.
        	  monitorEnabled[cursor] = !monitorEnabled[cursor];
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  cursor = (cursor == monitorLabels.length - 1) ? 0 : cursor + 1;
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  cursor = (cursor == 0) ? monitorLabels.length - 1 : cursor - 1;
            break;
        }
        break;
        
      case MODE_SPRITE_DETAIL:
        switch (keyCode) { 
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_SPRITES);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  this.resetCursor();
        	  // Snaps the sprite's position down to its tile corner: posX 37 with 16-pixel tiles
        	  // gives 32. resetCursor comes first because it zeroes the cursor.
        	  this.cursorX = game.actors[selectedActor].posX / map.tileWidth * map.tileWidth;
        	  // The cursor sits one tile above the snapped position; placement adds tileHeight
        	  // back, so posY 50 gives cursorY 32 and placing without moving gives 48.
        	  this.cursorY = game.actors[selectedActor].posY / map.tileHeight * map.tileHeight - map.tileHeight;
            setState(MODE_PLACE);
            break;
        }
        break;
        
      case MODE_SYSTEM_INFO:
        switch (keyCode) {
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_MENU);
            break;
        }
        break;
        
      case MODE_INIT_LEVEL:
        switch (keyCode) {
          case Clock.KEY_SOFT_RIGHT:
        	  // The byte cast wraps values over 127: 200 is stored as -56.
        	  game.selectedCode = (byte) digitsToInt(cheatDigits);
            setState(MODE_MENU);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // Entry position and direction are set to -1 before the load.
        	  GameWorld.entryX = -1;
        	  GameWorld.entryY = -1;
        	  GameWorld.entryDirection = -1;
        	  GameWorld.loadScene(digitsToInt(cheatDigits));
        	  active = false;
            break;
          case Clock.KEY_RIGHT:
          case Canvas.KEY_NUM6:
        	  // Left and right wrap over the three digits.
        	  cursor = (cursor == cheatDigits.length - 1) ? 0 : cursor + 1;
            break;
          case Clock.KEY_LEFT:
          case Canvas.KEY_NUM4:
        	  cursor = (cursor == 0) ? cheatDigits.length - 1 : cursor - 1;
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  // Each digit wraps within 0..9: down from 0 gives 9, up from 9 gives 0.
        	  cheatDigits[cursor] = (cheatDigits[cursor] == 0) ? 9 : cheatDigits[cursor] - 1;
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  cheatDigits[cursor] = (cheatDigits[cursor] == 9) ? 0 : cheatDigits[cursor] + 1;
            break;
        }
        break;
        
      case MODE_MAP_GRID:
        switch (keyCode) {
          case Clock.KEY_SOFT_RIGHT:
            // Returns to the map info screen and restores the camera saved by resetCursor.
            setState(MODE_MAP_INFO);
            map.setCamera(savedX, savedY);
            break;
          case Clock.KEY_LEFT:
          case Canvas.KEY_NUM4:
        	  moveLeft = true;
            if (repeatTimer != 0) {
            	// An immediate one-tile step with the same bounds drawMapEditor enforces while the
            	// key is held.
            	cursorX = (cursorX == 0) ? 0 : cursorX - map.tileWidth;
            }
            break;
          case Clock.KEY_RIGHT:
          case Canvas.KEY_NUM6:
        	  moveRight = true;
            if (repeatTimer != 0) {
            	cursorX = (cursorX == (map.mapSize[0] - 1) * map.tileWidth) ? 
                  (map.mapSize[0] - 1) * map.tileWidth : cursorX + map.tileWidth;
            }
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  moveUp = true;
            if (repeatTimer != 0) {
            	cursorY = (cursorY == 0) ? 0 : cursorY - map.tileHeight;
            }
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  moveDown = true;
            if (repeatTimer != 0) {
            	cursorY = (cursorY == (map.mapSize[1] - 1) * map.tileHeight) ? 
                  (map.mapSize[1] - 1) * map.tileHeight : cursorY + map.tileHeight;
            }
            break;
          case Canvas.KEY_STAR:
        	  // The three toggles affect only this grid view.
        	  showGrid = !showGrid;
            break;
          case Canvas.KEY_NUM0:
        	  showBlockers = !showBlockers;
            break;
          case Canvas.KEY_POUND:
        	  showDecor = !showDecor;
            break;
        }
        break;
        
      case MODE_PLACE:
        switch (keyCode) { 
          case Clock.KEY_SOFT_RIGHT:
            setState(MODE_SPRITES);
            map.setCamera(savedX, savedY);
            break;
          case Clock.KEY_SOFT_LEFT:
          case Clock.KEY_SELECT:
          case Canvas.KEY_NUM5:
        	  // Writes the cursor back as a sprite position, adding back the tile subtracted when
        	  // the view opened.
        	  game.actors[selectedActor].posX = cursorX;
        	  game.actors[selectedActor].posY = cursorY + map.tileHeight;
        	  // Called after the position change so the sprite's cell data matches its new posX
        	  // and posY.
        	  game.actors[selectedActor].resetCellPosition();
            setState(MODE_SPRITES);
            // After a placement, as after cancelling, the view returns to the sprite list and
            // restores the saved camera.
            map.setCamera(savedX, savedY);
            break;
          case Canvas.KEY_NUM0:
        	  // Visibility flips at once, not on confirmation, so it stays changed even if the
        	  // placement is cancelled.
        	  game.actors[selectedActor].visible = !game.actors[selectedActor].visible;
            break;
          case Clock.KEY_LEFT:
          case Canvas.KEY_NUM4:
        	  moveLeft = true;
            if (repeatTimer != 0) {
            	cursorX = (cursorX == 0) ? 0 : cursorX - map.tileWidth;
            }
            break;
          case Clock.KEY_RIGHT:
          case Canvas.KEY_NUM6:
        	  moveRight = true;
            if (repeatTimer != 0) {
            	cursorX = (cursorX == (map.mapSize[0] - 1) * map.tileWidth) ? 
                  (map.mapSize[0] - 1) * map.tileWidth : cursorX + map.tileWidth;
            }
            break;
          case Clock.KEY_UP:
          case Canvas.KEY_NUM2:
        	  moveUp = true;
            if (repeatTimer != 0) {
            	cursorY = (cursorY == 0) ? 0 : cursorY - map.tileHeight;
            }
            break;
          case Clock.KEY_DOWN:
          case Canvas.KEY_NUM8:
        	  moveDown = true;
            if (repeatTimer != 0) {
            	cursorY = (cursorY == (map.mapSize[1] - 1) * map.tileHeight) ? 
                  (map.mapSize[1] - 1) * map.tileHeight : cursorY + map.tileHeight;
            }
            break;
        }
        break;
    }
  }
  
  /* ========== 状态切换 ========== */
  
  public void setState(byte newState) {
    // Any switch marks the menu active and puts cursor back at 0, so returning to a list starts at
    // its top.
    active = true;
    state = newState;
    cursor = 0;
  }
  
  /* ========== 绘制背景 ========== */
  
  private void drawBackground(int color, int layer) {
    // The rectangle extends 20 pixels above and below the screen around the camera, so the whole
    // view is covered.
    Draw.drawRect(Draw.KIND_RECT, map.cameraX, 
        map.cameraY - 20, map.screenWidth, map.screenHeight + 40, true, 20, color, layer);
  }
  
  /* ========== 绘制底部软键提示 ========== */
  
  private void drawSoftKeys(String leftKey, String rightKey, int layer) {
    // A null label is skipped, while an empty string is still passed to drawText.
    if (leftKey != null) {
      Draw.drawText(Draw.KIND_TEXT, leftKey, 
          map.cameraX + 2, map.cameraY + 320 - 2, 36, 0xFFF8A9, layer);
    }
    if (rightKey != null) {
      // The right label is placed 2 pixels in from the right edge of a 240-pixel-wide screen.
      Draw.drawText(Draw.KIND_TEXT, rightKey, 
          map.cameraX + 240 - 2, map.cameraY + 320 - 2, 40, 0xFFF8A9, layer);
    }
  }
  
  
  // 缓冲图像
  Image buffer;
  /**
   * buffer is a wrap-around tile store: tile (col,row) is always drawn at (col*tileWidth %
   * bufferWidth, row*tileHeight % bufferHeight), so scrolling only redraws the newly exposed
   * columns and rows.
   */
  int bufferWidth;
  int bufferHeight;
  boolean bufferDirty;
  /**
   * The inclusive column and row range last drawn into the buffer, compared against each new
   * camera position.
   */
  int lastCol;
  int lastRow;
  int lastColEnd;
  int lastRowEnd;
  
  // 初始化双缓冲
  void initBuffer() {
      // Dropping the old image and setting bufferDirty makes the next drawTiled redraw every
      // visible tile.
      buffer = null;
      bufferDirty = true;
      // 缓冲宽度 = 屏幕可见区域 - 尾数 + 两整格
      bufferWidth = map.screenWidth - (map.screenWidth % map.tileWidth) + map.tileWidth * 2;
      // The visible size is rounded down to whole tiles, plus two tiles. A 240x320 screen with
      // 16-pixel tiles gives 240+32 = 272 by 320+32 = 352.
      bufferHeight = map.screenHeight - (map.screenHeight % map.tileHeight) + map.tileHeight * 2;
      // Image.createImage with a size makes a mutable image, which getGraphics can draw into.
      buffer = Image.createImage(bufferWidth, bufferHeight);
  }
  
  /**
   * 绘制图像区域
   * @param g 图形上下文
   * @param offsetX 源图像X偏移
   * @param offsetY 源图像Y偏移
   * @param width 区域宽度
   * @param height 区域高度
   * @param destX 目标X坐标
   * @param destY 目标Y坐标
   */
  void drawRegion(Graphics g, int offsetX, int offsetY, int width, int height, int destX, int destY) {
      // The clip limits the copy to the destination rectangle.
      g.setClip(destX, destY, width, height);
      // The whole buffer is placed so that source point (offsetX,offsetY) lands on (destX,destY),
      // using TOP|LEFT anchoring (20).
      g.drawImage(buffer, destX - offsetX, destY - offsetY, 20);
      // The clip is restored to the full screen for later drawing.
      g.setClip(0, 0, map.screenWidth, map.screenHeight);
  }
  
  // 平铺背景绘制（带缓冲）
  void drawTiled(Graphics g, int x, int y) {
      // col1..col2 and row1..row2 are the inclusive tile ranges touched by the view at camera
      // position (x,y).
      Graphics bg = buffer.getGraphics();
      int col1 = x / map.tileWidth;
      // The range covers one tile more than fits on screen: x 40 with 16-pixel tiles on a
      // 240-pixel screen gives columns 2 to 18, 17 tiles or 272 pixels, which exactly fills the
      // buffer width.
      int col2 = col1 + map.screenWidth / map.tileWidth + 1;
      int row1 = y / map.tileHeight;
      int row2 = row1 + map.screenHeight / map.tileHeight + 1;
      
      // 首次绘制时全量绘制
      if (bufferDirty) {
          // The first frame after initBuffer draws the whole visible range.
          bufferDirty = false;
          drawTileRange(bg, col1, row1, col2, row2);
          lastCol = col1;
          lastRow = row1;
          lastColEnd = col2;
          lastRowEnd = row2;
      }
      
      // 左右移动处理（对齐到格子）
      if (lastCol != col1) {
          int minCol, maxCol;
          if (lastCol < col1) { // 向右移动
              // Scrolling right draws only the new columns: moving from 2..18 to 3..19 draws
              // column 19. Scrolling left draws col1 up to lastCol-1.
              minCol = lastColEnd + 1;
              maxCol = col2;
          } else { // 向左移动
              minCol = col1;
              maxCol = lastCol - 1;
          }
          // The columns are drawn over the current row range, so a diagonal move also fills the
          // new corner.
          drawTileRange(bg, minCol, row1, maxCol, row2);
          lastCol = col1;
          lastColEnd = col2;
      }
      
      // 上下移动处理（对齐到格子）
      if (lastRow != row1) {
          int minRow, maxRow;
          if (lastRow < row1) { // 向下移动
              // New rows are found the same way as columns.
              minRow = lastRowEnd + 1;
              maxRow = row2;
          } else { // 向上移动
              minRow = row1;
              maxRow = lastRow - 1;
          }
          // The full current column range is used, already updated above.
          drawTileRange(bg, col1, minRow, col2, maxRow);
          lastRow = row1;
          lastRowEnd = row2;
      }
      
      // 计算源和目标坐标
      int sx = x % bufferWidth;
      // sx and sy are where the camera's top-left corner falls in the buffer.
      int sy = y % bufferHeight;
      int dx = (x + map.screenWidth) % bufferWidth;
      // dx and dy are where the far edge falls. If dx is not above sx, the view wraps: x 40 on a
      // 272-wide buffer gives sx 40, dx 280 % 272 = 8.
      int dy = (y + map.screenHeight) % bufferHeight;
      
      // 复制区域（处理跨边界情况）
      if (dx > sx) {
          if (dy > sy) { // 单区域复制
              // No wrap on either axis: one copy.
              drawRegion(g, sx, sy, map.screenWidth, map.screenHeight, 0, 0);
          } else { // 上下分割
              // Vertical wrap: the rows from sy to the buffer bottom fill the top of the screen,
              // and the last dy rows come from the top of the buffer.
              drawRegion(g, sx, sy, map.screenWidth, map.screenHeight - dy, 0, 0);
              drawRegion(g, sx, 0, map.screenWidth, dy, 0, map.screenHeight - dy);
          }
      } else {
          if (dy > sy) { // 左右分割
              // Horizontal wrap: with sx 40 and dx 8, buffer columns 40..271 fill screen x 0..231
              // and buffer columns 0..7 fill screen x 232..239.
              drawRegion(g, sx, sy, map.screenWidth - dx, map.screenHeight, 0, 0);
              drawRegion(g, 0, sy, dx, map.screenHeight, map.screenWidth - dx, 0);
          } else { // 四边分割
              // Both axes wrap, so the four buffer corners are copied to the four screen
              // quadrants.
              drawRegion(g, sx, sy, map.screenWidth - dx, map.screenHeight - dy, 0, 0);
              drawRegion(g, sx, 0, map.screenWidth - dx, dy, 0, map.screenHeight - dy);
              drawRegion(g, 0, sy, dx, map.screenHeight - dy, map.screenWidth - dx, 0);
              drawRegion(g, 0, 0, dx, dy, map.screenWidth - dx, map.screenHeight - dy);
          }
      }
  }
  
  // 将指定格子范围绘制到缓冲
  void drawTileRange(Graphics g, int col1, int row1, int col2, int row2) {
	  // Rows and columns start at their wrapped buffer position and wrap again by subtraction as
	  // they advance.
	  int y = row1 * map.tileHeight % bufferHeight;
      for (int i = row1; i <= row2; i++) {
          int x = col1 * map.tileWidth % bufferWidth;
          for (int j = col1; j <= col2; j++) {
              // 逐层绘制
              for (int m = 0; m < map.layerCount; m++) {
                  // 获取层值
                  byte value = map.getLayerValue(j * map.tileWidth, i * map.tileHeight, m);
                  // value -1 means no tile in that layer, and it is checked after decoding index
                  // and direction.
                  int id = map.getTileIndex(value);
                  int dir = map.getTileDirection(value);
                  if (value != -1) { // 绘制切片
                      g.setClip(x, y, map.tileWidth, map.tileHeight);
                      // Each tile is clipped to its own cell and drawn with its decoded direction;
                      // the clip is then restored to the buffer bounds.
                      Draw.drawImageRegion(g, 400 * (m + 1) + id, 
                          x, y, 0, 0, map.tileWidth, map.tileHeight, 20, dir);
                      g.setClip(0, 0, bufferWidth, bufferHeight);
                  } else if (m == 0) { // 绘制空白
                      // Layer 0 without a tile is filled black so pixels left from an earlier wrap
                      // are cleared; empty upper layers draw nothing and the layers below show
                      // through.
                      g.setClip(x, y, map.tileWidth, map.tileHeight);
                      g.setColor(0);
                      g.fillRect(x, y, map.tileWidth, map.tileHeight);
                      g.setClip(0, 0, bufferWidth, bufferHeight);
                  }
              }
              x += map.tileWidth;
              // A column stepping past the buffer's right edge wraps back to x 0.
              if (x >= bufferWidth) {
                  x -= bufferWidth;
              }
          }
          y += map.tileHeight;
          if (y >= bufferHeight) {
              y -= bufferHeight;
          }
      }
  }
}
