import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class Clock extends Canvas {
	int timer = 0;

	public static byte mode = (byte) 0;

	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	/**
	 * The three system fonts in small, medium and large sizes are created once, when the class
	 * loads.
	 */
	protected static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font font_large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Static fields are set in source order, so this line must stay below the declaration of font.
	 * Moved above it, font would still be null while the class loads. The value is the small
	 * font's height only and is not final.
	 */
	public static int FONT_HEIGHT = font.getHeight();

	/**
	 * All action codes are negative, so none can equal the positive KEY_ codes below.
	 */
	public static final int ACTION_NONE = -1;
	/**
	 * Evaluates to -2: -1 shifted left by 8 is -256, and -256 / 128 is -2. That places it between
	 * ACTION_NONE (-1) and ACTION_CANCEL (-3).
	 */
	public static final int ACTION_CONFIRM = (-1 << 8) / 128;
	public static final int ACTION_CANCEL = -3;
	public static final int ACTION_UP = -4;
	public static final int ACTION_LEFT = -6;
	public static final int ACTION_RIGHT = -7;
	public static final int ACTION_DOWN = -5;
	public static final int ACTION_MENU = -11;

	// 键代码
	public static final byte KEY_0 = 48;
	public static final byte KEY_1 = 49;
	public static final byte KEY_2 = 50;
	public static final byte KEY_3 = 51;
	public static final byte KEY_4 = 52;
	public static final byte KEY_5 = 53;
	public static final byte KEY_6 = 54;
	public static final byte KEY_7 = 55;
	public static final byte KEY_8 = 56;
	public static final byte KEY_9 = 57;
	/**
	 * KEY_0 to KEY_9, KEY_STAR and KEY_POUND are the character codes of '0' to '9', '*' and '#'.
	 * They have the same values as the Canvas KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND
	 * constants.
	 */
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;

	/**
	 * Every code is a byte, so any new one must lie in -128..127. STATE_, ACTION_ and SPRITE_
	 * names share one numbering here, and 32, 45, 52 and 55 are left unused.
	 */
	protected static final byte STATE_ABORT = (byte) -5;
	protected static final byte STATE_EXIT = (byte) -4;
	protected static final byte STATE_BACKGROUND = (byte) -3;
	protected static final byte STATE_PAUSE = (byte) -2;
	protected static final byte STATE_NONE = (byte) -1;
	protected static final byte STATE_INIT = (byte) 0;
	protected static final byte STATE_START = (byte) 1;

	protected static final byte ACTION_BUY = (byte) 2;
	protected static final byte ACTION_DEFEND = (byte) 3;
	protected static final byte SPRITE_BUTTON = (byte) 4;

	protected static final byte STATE_FIELD = (byte) 5;
	protected static final byte STATE_BATTLE = (byte) 6;
	protected static final byte STATE_MENU = (byte) 7;
	protected static final byte STATE_SHOP = (byte) 8;
	protected static final byte STATE_INVENTORY = (byte) 9;
	protected static final byte STATE_STATUS = (byte) 10;
	protected static final byte STATE_SKILL = (byte) 11;
	protected static final byte STATE_EQUIP = (byte) 12;
	protected static final byte ACTION_ATTACK = (byte) 13;
	protected static final byte SPRITE_MARK = (byte) 14;
	protected static final byte STATE_HELP = (byte) 15;
	protected static final byte STATE_RESULT = (byte) 16;
	protected static final byte STATE_ENDING = (byte) 17;

	protected static final byte STATE_DIALOG = (byte) 18;
	protected static final byte STATE_EVENT = (byte) 19;
	protected static final byte STATE_SPAWN = (byte) 20;
	protected static final byte STATE_TRANSITION = (byte) 21;

	protected static final byte STATE_LOCK = (byte) 22;
	protected static final byte ACTION_WAIT = (byte) 23;
	protected static final byte STATE_WAIT = (byte) 24;

	protected static final byte STATE_CUT = (byte) 25;
	protected static final byte STATE_FADE = (byte) 26;
	protected static final byte STATE_SHAKE = (byte) 27;
	protected static final byte STATE_FLASH = (byte) 28;
	protected static final byte STATE_ZOOM = (byte) 29;
	protected static final byte SPRITE_ICON = (byte) 30;
	protected static final byte STATE_ROTATE = (byte) 31;

	protected static final byte STATE_TIMER = (byte) 33;
	protected static final byte STATE_LIST = (byte) 34;
	protected static final byte STATE_GRID = (byte) 35;
	protected static final byte STATE_ICON = (byte) 36;
	protected static final byte STATE_TAB = (byte) 37;
	protected static final byte STATE_PAGE = (byte) 38;
	protected static final byte STATE_CURSOR = (byte) 39;
	protected static final byte STATE_HIGHLIGHT = (byte) 40;
	protected static final byte STATE_SELECT = (byte) 41;

	protected static final byte STATE_CONFIRM = (byte) 42;
	protected static final byte STATE_PROMPT = (byte) 43;
	protected static final byte STATE_WARN = (byte) 44;

	protected static final byte STATE_ERROR = (byte) 46;
	protected static final byte STATE_DEBUG = (byte) 47;

	protected static final byte STATE_PRELOAD = (byte) 48;
	protected static final byte STATE_SYNC = (byte) 49;
	protected static final byte ACTION_SKILL = (byte) 50;

	protected static final byte STATE_QUEUE = (byte) 51;
	protected static final byte STATE_RETRY = (byte) 53;
	protected static final byte STATE_TIMEOUT = (byte) 54;

	protected static final byte STATE_CLOSE = (byte) 56;
	protected static final byte STATE_REOPEN = (byte) 57;
	protected static final byte STATE_DONE = (byte) 58;

	/**
	 * These two lie outside both the -5..-1 run and the 0..58 run.
	 */
	protected static final byte ACTION_NONE2 = (byte) -79;
	protected static final byte STATE_HALT = (byte) -68;

	/**
	 * Both start at STATE_EXIT (-4), not STATE_INIT (0).
	 */
	static byte screenState = STATE_EXIT;
	static byte previousState = STATE_EXIT;
	static int frameCount = 0;
	static int curPage = 0;
	static int charIndex = 0;

	boolean needsRedraw2 = false;

	/**
	 * Holds seven slots, all -1, the same value as ACTION_NONE and STATE_NONE.
	 */
	public static byte[] pendingKeys = {-1, -1, -1, -1, -1, -1, -1};

	static byte[] slotIndexes = {-1, -1, -1, -1, -1};
	public static int animFrame = 0;

	static byte currentMenu;
	GameWorld game;
	static Clock instance;
	static MidiPlayer menu = new MidiPlayer();
	static SmsPayment audioPlayer;
	byte nextState;
	public static String currentText;

	byte[] hitBuffer = new byte[3];

	byte menuIndex;
	static byte dialogIndex = (byte) 0;
	String[] labels2 = {"", "", "", "", ""};

	/**
	 * The cursor starts at 1, not 0.
	 */
	byte cursor = (byte) 1;
	byte cursorRow2 = (byte) 0;
	/**
	 * These four tables share the 5 by 15 shape, so resize them together. Prices and levels are
	 * bytes, so a value above 127 wraps to negative.
	 */
	static String[][] namesTable = new String[5][15];
	static String[][] descTable = new String[5][15];
	static byte[][] priceTable = new byte[5][15];
	static byte[][] levelTable = new byte[5][15];
	int scrollOffset2 = 0;
	int animTick = 0;

	byte[] damageValues = {11, 9, 7};

	byte columnIndex = (byte) 0;
	byte depth = (byte) 1;

	byte[] costBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	byte[] equipSlots = {-1, -1, -1, -1, -1, -1};

	boolean active = false;
	/**
	 * The rows differ in length (9, 6 and 8), so loop over each row by its own length.
	 */
	byte[][] menuItemGroups = {{42, 43, 44, 45, 46, 0, 1, 3, 4}, {47, 48, 49, 7, 8, 2}, {50, 51, 52, 10, 11, 12, 13, 14}};

	static byte cursorRow = 0;
	static byte savedCursorRow = 0;
	int confirmPending = 0;

	/**
	 * Holds 55 entries, indexed 0 to 54. Some strings occur more than once, so an entry is
	 * identified by its index, not its text.
	 */
	String[] placeNames = {"\u5bfb\u627e\u8d75\u9ad8", "\u627e\u5bfb\u9f99\u6d8e\u82b1", "\u56de\u90e2\u90fd",
			"\u53bb\u5251\u51a2", "\u56de\u5bb6\u6c47\u62a5", "\u627e\u5c0f\u4e2b\u5934", "\u627e\u7530\u73ca",
			"\u5251\u51a2\u5916", "\u627e\u5bfb\u9c7c\u80a0\u5251", "\u51fa\u5251\u51a2", "\u56de\u90e2\u90fd",
			"\u627e\u5c0f\u4e2b\u5934", "\u79e6\u90fd\u7684\u65b0\u5bb6", "\u8427\u4f55\u7684\u8003\u9a8c",
			"\u5411\u7fbd\u6881\u590d\u547d", "\u51fa\u95e8\u627e\u7530\u73ca", "\u51fa\u57ce\u627e\u7530\u73ca",
			"\u79cb\u6c34\u7011\u5e03", "\u56de\u5bb6\u770b\u770b\u7530\u73ca", "\u54c4\u7530\u73ca",
			"\u56de\u5bb6\u590d\u547d", "\u53bb\u9e3f\u95e8\u627e\u4e49\u58eb", "\u8fdb\u9e3f\u95e8\u9152\u697c",
			"\u9e3f\u95e8\u9152\u697c\u4f4f\u5e97", "\u53bb\u5751\u5112\u51a2\u5f00\u4f1a",
			"\u56de\u9e3f\u95e8\u9152\u5e97", "\u6551\u795e\u79d8\u4e49\u58eb", "\u51fa\u53d1\uff0c\u805a\u8d24\u5e84",
			"\u9003\u79bb\u5bc6\u9053", "\u4e3a\u51b7\u7136\u6c42\u533b", "\u56de\u5c71\u95f4\u5c0f\u5c4b",
			"\u627e\u9f99\u6d8e\u8349", "\u533b\u6cbb\u51b7\u7136", "\u8336\u697c\u4f1a\u8bae",
			"\u54b8\u9633\u95f2\u901b", "\u56de\u6d1e\u5ead\u8336\u697c", "\u738b\u5e9c\u901a\u8def",
			"\u627e\u67f3\u51dd\u68a6", "\u627e\u5bfb\u8427\u957f\u98ce", "\u9003\u51fa\u504f\u738b\u5e9c",
			"\u6297\u79e6\u5927\u8ba1", "\u6253\u9020\u94c1\u7403", "\u4ea4\u94c1\u7403",
			"\u51fa\u53d1\u6668\u66e6\u8c37", "\u67e5\u770b\u751f\u6b7b", "\u51fa\u95e8",
			"\u53bb\u79cb\u6c34\u7011\u5e03", "\u56de\u8336\u697c", "\u523a\u6740\u79e6\u738b", "\u51fa\u79e6\u5bab",
			"\u6551\u67f3\u51dd\u68a6", "\u518d\u56de\u8336\u697c", "\u53bb\u94dc\u4eba\u6d1e",
			"\u6700\u7ec8\u51b3\u6218", "\u85cf\u9f99\u4e14"};

	static byte[] buffer = new byte[20];
	static byte countA = 0;
	static byte[] extraData = new byte[70];
	static byte countB = 0;
	static byte battleTurns = 0;
	static byte recipeFlag = 0;

	/**
	 * Holds 18 entries, while enemyRows and storyLines hold 20 each.
	 */
	String[] tipTexts = {"\u590d\u4ec7\u4e4b\u72fc\uff0c\u521d\u6b21\u767b\u573a\uff01",
			"\u527f\u706d-\u5c71\u8d3c\u4e4b\u4e71\uff01", "\u8702\u90aa\u4f5c\u795f", "\u79e6\u5175\u4e09\u4eba\u7ec4",
			"\u5251\u7075\u5927\u795e\u7684\u8003\u9a8c", "\u9ab7\u9ac5\u5148\u950b",
			"\u5200\u76fe\u5175\u7684\u62a5\u590d", "\u96fe\u98ce\u4e4b\u7075", "\u9ab7\u9ac5\u4e2d\u575a",
			"\u5730\u72f1\u4f7f\u8005\uff0c\u6050\u6016\u7684\u9ab8\uff01", "\u7fa4\u9b54\u4e71\u821e",
			"\u7f8e\u4e3d\u7684\u9677\u9631", "\u4e0d\u7965\u4e4b\u5996", "\u9c91\uff01\u51b0\u96f7\u4ea4\u52a0\uff01",
			"\u98ce\u4e0e\u6697\u7684\u5305\u56f4", "\u8986\u706d\uff0c\u66b4\u541b\uff01", "\u4e09\u5927\u9996\u9886",
			"\u90aa\u6559\u6559\u4e3b"};
	/**
	 * Holds 20 rows whose lengths run from 1 to 6, so read each row by its own length.
	 */
	byte[][] enemyRows = {{8, 8}, {7, 7, 7, 7, 7}, {6, 6, 6, 6, 6, 6},
			{10, 9, 9}, {14}, {18, 17}, {17, 17, 17, 16, 16}, {19, 19, 19},
			{18, 18, 20, 20}, {37}, {38, 38, 42, 42, 41}, {56}, {43, 43, 43},
			{45}, {46, 46, 42, 42}, {60}, {59, 66, 69}, {71}, {66}, {72},};

	/**
	 * Holds 21 rows, and every row has an even number of values, so it splits into pairs. New rows
	 * should keep an even length.
	 */
	byte[][] eventRows = {{28, 3, 29, 3}, {30, 2, 31, 1}, {33, 1, 31, 1},
			{3, 3, 4, 1}, {5, 1, 6, 1}, {24, 3, 19, 3}, {7, 2, 20, 2}, {34, 1, 35, 1}, {8, 1, 35, 1},
			{47, 1}, {32, 3}, {32, 3}, {51, 1}, {51, 1, 32, 1}, {51, 1, 32, 2}, {51, 1, 32, 3},
			{52, 1, 32, 2}, {52, 1, 32, 3}, {52, 1, 32, 4}, {52, 1, 32, 5, 51, 1},
			{52, 1, 50, 3, 51, 1},};

	static boolean hasSaved = false;

	String[] storyLines = {"\u51f6\u608d\u7684\u590d\u4ec7\u4e4b\u72fc\u53c8\u6765\u8086\u8650\u6751\u5e84\u4e86\uff0c\u52c7\u58eb\u4eec\u8fd8\u4e0d\u8d76\u7d27\u6740\u4e4b\u800c\u540e\u5feb\uff1f",
			"\u5c71\u8d3c\u7684\u51fa\u73b0\u4f7f\u5f97\u4eba\u5fc3\u60f6\u60f6\uff0c\u6d88\u706d\u4ed6\u4eec\u5427\uff01",
			"\u5355\u4e2a\u7684\u6bd2\u8702\u4e0d\u53ef\u6015\uff0c\u53ef\u662f\u805a\u6210\u4e00\u7fa4\u5c31\u53e6\u5f53\u522b\u8bba\u4e86\uff0c\u4f60\u80fd\u6218\u80dc\u5b83\u4eec\u5417\uff1f",
			"\u4ed7\u7740\u66b4\u541b\u7684\u8086\u8650\uff0c\u8fd9\u4e9b\u79e6\u5175\u7b80\u76f4\u65e0\u6cd5\u65e0\u5929\uff0c\u662f\u65f6\u5019\u4e3a\u6c11\u9664\u5bb3\u4e86\uff01",
			"\u901a\u8fc7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff0c\u4f60\u7684\u7075\u9b42\u90fd\u5c06\u7115\u7136\u4e00\u65b0\uff01",
			"\u8fd9\u4e9b\u9ab7\u9ac5\u672c\u662f\u5730\u72f1\u7684\u5148\u950b\u90e8\u961f\uff0c\u89e3\u51b3\u4ed6\u4eec\u662f\u4e86\u89e3\u6574\u4ef6\u4e8b\u60c5\u771f\u76f8\u7684\u524d\u63d0\uff01",
			"\u8fd9\u6b21\u79e6\u5175\u7684\u88c5\u5907\u7ecf\u8fc7\u4e86\u5f3a\u5316\uff0c\u4ee5\u66b4\u98ce\u9aa4\u96e8\u822c\u7684\u653b\u51fb\u5f3a\u884c\u7a81\u7834\u5427\uff01",
			"\u8fd9\u4e9b\u987d\u76ae\u7684\u7cbe\u7075\u672c\u6ca1\u6709\u6076\u610f\uff0c\u4e0d\u8fc7\u65e2\u7136\u88ab\u4eba\u63a7\u5236\uff0c\u90a3\u5c31\u6ca1\u6709\u529e\u6cd5\u4e86\uff01",
			"\u8be5\u6b7b\u7684\u9ab7\u9ac5\u5c45\u7136\u518d\u5ea6\u6765\u88ad\uff0c\u9700\u8981\u6709\u4e00\u5b9a\u5b9e\u529b\u624d\u80fd\u6311\u6218!",
			"\u6ca1\u6709\u4eba\u5728\u906d\u9047\u5b83\u4e4b\u540e\u80fd\u6d3b\u7740\u56de\u6765\uff0c\u5c31\u8fde\u5c38\u9aa8\uff0c\u4e5f\u56de\u4e0d\u6765\u4e86\uff01",
			"\u8981\u662f\u6ca1\u6709\u5f3a\u529b\u7684\u89d2\u8272\u51b2\u950b\u9677\u9635\u7684\u8bdd\uff0c\u4f60\u5f88\u53ef\u80fd\u8fde\u4e00\u5206\u949f\u90fd\u575a\u6301\u4e0d\u5230\uff01",
			"\u5b83\u662f\u4e00\u4f4d\u5371\u9669\u7684\u7f8e\u5973\uff0c\u7f8e\u5230\u4f60\u88ab\u5b83\u5438\u5e72\u4e86\u7075\u9b42\u90fd\u6beb\u65e0\u5bdf\u89c9\uff01",
			"\u53ea\u6709\u5f53\u5b83\u91ca\u653e\u6050\u6016\u7684\u66b4\u96f7\u4e4b\u65f6\uff0c\u4f60\u624d\u80fd\u770b\u6e05\u695a\u5b83\u7684\u771f\u9762\u76ee\uff0c\u95ee\u9898\u662f\uff0c\u4f60\u625b\u5f97\u4f4f\u5417\uff1f",
			"\u5b83\u66fe\u662f\u5f53\u4e16\u5f3a\u8005\u7684\u5750\u9a91\uff01\u5982\u4eca\u5f3a\u8005\u5df2\u901d\uff0c\u5929\u4e0b\u5927\u4e71\uff0c\u5b83\u7684\u51fa\u73b0\u662f\u4e0d\u662f\u610f\u5473\u7740\u6709\u4e00\u4f4d\u5f3a\u8005\u7684\u8bde\u751f\uff1f",
			"\u5f53\u6697\u9b42\u4e0e\u98ce\u7075\u4e92\u76f8\u7ed3\u5408\uff0c\u6240\u7206\u53d1\u51fa\u7684\u5316\u5b66\u5143\u7d20\u5f80\u5f80\u662f\u6781\u5176\u53ef\u6015\u7684\uff01",
			"\u6050\u6016\u7684\u9b54\u738b\uff0c\u80fd\u4e0e\u5176\u5339\u654c\u8005\u4e5f\u5c31\u80fd\u5750\u62e5\u4e16\u754c\u4e86\uff01",
			"\u8fd9\u4e09\u4e2a\u5bb6\u4f19\u805a\u96c6\u5230\u4e00\u8d77\uff0c\u60f3\u4e0d\u5bb3\u6015\u90fd\u96be\uff01",
			"\u6050\u6016\u7684\u59cb\u4f5c\u4fd1\u8005\u7ec8\u4e8e\u767b\u573a\uff0c\u8fd8\u4e0d\u7528\u6c34\u94f6\u6cfb\u5730\u822c\u7684\u8fde\u51fb\u8fd8\u4e16\u754c\u4e00\u4e2a\u5b89\u5b81\uff1f",
			"\u5c31\u8fde\u5f53\u4e16\u4e4b\u5f3a\u8005\uff0c\u4e5f\u4e0d\u662f\u5f88\u613f\u610f\u9762\u5bf9\u5b83\uff01",
			"\u7ec8\u6781\u7684\u6311\u6218\uff01\u738b\u8005\u7684\u5bf9\u8bdd\uff01"};
	byte recipeLevel = 0;

	/**
	 * Holds 21 entries, the same count as slotsPerPage and eventRows.
	 */
	byte[] cardCounts = {1, 1, 1, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 6,
			6, 7, 7, 7, 7, 1};

	/**
	 * The values never decrease, rising from 1 to 5 across 21 entries.
	 */
	byte[] slotsPerPage = {1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
			5, 5, 5, 5};

	byte focusState = 0;
	byte hoverIndex2 = -1;
	static boolean confirmDialog = false;
	boolean dropAllowed = true;

	boolean isDirty = false;
	byte cursorRow3 = 0;
	byte cameraX = (byte) 0;
	byte cameraY = (byte) 0;

	static boolean editArmed = false;

	/**
	 * Three groups of four labels each. menuItemGroups also has three rows.
	 */
	String[][] menuLabels = {
			{"\u6700\u8fd1\u654c\u4eba", "\u6700\u8fdc\u654c\u4eba", "\u865a\u5f31\u654c\u4eba",
			"\u96c6\u4e2d\u653b\u51fb"},
			{"\u81ea\u52a8\u5403\u836f", "\u8282\u7ea6\u5403\u836f", "\u5168\u529b\u9632\u5b88",
			"\u653b\u5b88\u5e73\u8861"},
			{"\u6280\u80fd\u5168\u5f00", "\u52a8\u5982\u8131\u5154", "\u7a33\u5982\u6cf0\u5c71",
			"\u82e5\u5373\u82e5\u79bb"},
	};

	/**
	 * One {0, 3, 0} row per slot. The five rows match the length of slotIndexes and the row counts
	 * of enemyStats and allyStats.
	 */
	byte[][] slotSettings = {{0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0},};

	int cursorIndex = 0;
	int itemCount = 0;
	String[] itemNames = {"", "", "", "", "", "", "", "", "", ""};
	/**
	 * Counts are bytes, so they reach at most 127 before wrapping.
	 */
	byte[][] itemCounts = new byte[5][48];

	static int gold = 0;
	static int exp = 0;
	static int scrollOffset = 0;
	static int activeMode = 0;
	static boolean confirmMode = false;

	byte[][] enemyStats = {{11, 0, 83, 80}, {7, 0, 83, 80}, {9, 0, 83, 80},
			{11, 0, 83, 80}, {6, 0, 83, 80}};
	byte[][] allyStats = {{14, 0, 70, 70}, {6, 0, 70, 70}, {11, 0, 70, 70},
			{15, 0, 70, 70}, {10, 0, 70, 70}};

};
