import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores the single instance in the static field instance. Most state is static,
 * so code elsewhere reads and writes it through Clock directly.
 */
public final class Clock extends Canvas {
	/**
	 * Index of the last character typeText has revealed. typeText resets it to 0 whenever
	 * frameCount is 0, so entering STATE_POEM through setState restarts the reveal from the first
	 * character.
	 */
	int poemRevealIndex = 0;

	public static byte mode = 0;

	/**
	 * Layout code throughout this class uses the literals 240 and 320 rather than these constants,
	 * so changing the constants alone does not move any drawing.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;

	/**
	 * smallFont is set on the Graphics at the start of every paint and is the font whose height
	 * becomes lineHeight.
	 */
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	/**
	 * Static fields are set in source order, so this line must stay below the declaration of
	 * smallFont. Moved above it, smallFont would still be null while the class loads. The value is the small
	 * font's height only and is not final.
	 */
	public static int lineHeight = smallFont.getHeight();

	/**
	 * The arrow, select and soft key codes are negative, so none can equal the positive digit
	 * codes below.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	/**
	 * Confirm cases usually accept KEY_SELECT together with KEY_5, and many of them also accept
	 * KEY_SOFT_LEFT.
	 */
	public static final int KEY_SELECT = -5;
	/**
	 * KEY_BACK is only handled on the system menu and the sound settings page, where it behaves
	 * like the right soft key.
	 */
	public static final int KEY_BACK = -11;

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
	 * Only the field map and running-battle handlers react to KEY_STAR.
	 */
	public static final byte KEY_STAR = 42;
	/**
	 * On the field map '#' calls GameWorld.editor.setState(0). No other handler reads KEY_POUND.
	 */
	public static final byte KEY_POUND = 35;

	/**
	 * The screen states screenState takes. Every code is a byte, so any new one must lie in
	 * -128..127; 32, 45, 52 and 55 are left unused.
	 */
	protected static final byte STATE_STARTUP_BLANK = -5;
	/**
	 * Because both state fields start here, the first paint draws InputHandler.drawKeys and the
	 * first key presses go to SplashScreen.handleKey.
	 */
	protected static final byte STATE_KEY_GUIDE = -4;
	protected static final byte STATE_SPLASH = -3;
	protected static final byte STATE_SOUND_PROMPT = -2;
	protected static final byte STATE_STARTUP_LOADING = -1;
	/**
	 * showNotify and hideNotify only pause states above 0. This blank state, the startup states
	 * and the two negative confirm states are never swapped for STATE_PAUSED.
	 */
	protected static final byte STATE_BLANK = 0;
	/**
	 * drawLoadingScene advances GameWorld.loadSceneStep once per paint in this state and switches
	 * to STATE_FIELD_WIPE_IN when that step reports completion.
	 */
	protected static final byte STATE_STAGE_LOADING = 1;

	/**
	 * On the title, frameCount is the highlighted option 0..6, and left and right wrap it around
	 * both ends.
	 */
	protected static final byte STATE_TITLE = 2;
	protected static final byte STATE_SYSTEM_MENU = 3;
	protected static final byte STATE_SOUND_SETTINGS = 4;

	protected static final byte STATE_HELP_PAGE = 5;
	protected static final byte STATE_ABOUT_PAGE = 6;
	/**
	 * The walking screen. paint runs GameWorld.updateField (unless the editor is active) and
	 * drawWorld. keyPressed forwards every key to GameWorld.handleKey before it checks the menu
	 * keys.
	 */
	protected static final byte STATE_FIELD_MAP = 7;
	protected static final byte STATE_GAME_OVER = 8;
	/**
	 * Reached through showNotify, hideNotify or pausePending. Only the right soft key leaves it,
	 * which restores stateBeforePause and resumes music.
	 */
	protected static final byte STATE_PAUSED = 9;
	protected static final byte STATE_FIELD_SCENE = 10;
	protected static final byte STATE_CHOICE_LIST = 11;
	protected static final byte STATE_SAVE_SLOTS = 12;
	/**
	 * After a load or a battle the game passes through the wipe-in (13), which runs playWipe, then
	 * the resume state (15), which runs resumeField and returns to the field map or the reward
	 * page.
	 */
	protected static final byte STATE_FIELD_WIPE_IN = 13;
	/**
	 * drawFadeTransition covers the screen with growing squares and then chooses the ending, game
	 * over, after-battle or stage-load state from GameWorld flags.
	 */
	protected static final byte STATE_FADE_TO_BLACK = 14;
	protected static final byte STATE_FIELD_RESUME = 15;
	protected static final byte STATE_ENDING_TEXT = 16;
	/**
	 * InputHandler.drawExitPage draws this page. The right soft key quits, and the left soft key
	 * opens the portal before quitting.
	 */
	protected static final byte STATE_EXIT_PAGE = 17;

	/**
	 * drawReturnToMain releases images on its second frame and opens the title after eleven
	 * paints.
	 */
	protected static final byte STATE_RETURNING_TO_TITLE = 18;
	/**
	 * Running and frozen battles share one paint case. The frozen state draws the field, HUD and
	 * units but skips event, unit and clock updates.
	 */
	protected static final byte STATE_BATTLE_RUNNING = 19;
	/**
	 * drawBattleLoading builds the battle on frame 7 and moves on to the intro animation.
	 */
	protected static final byte STATE_BATTLE_LOADING = 20;
	protected static final byte STATE_BATTLE_FROZEN = 21;

	protected static final byte STATE_BATTLE_INTRO = 22;
	/**
	 * returnFromBattle runs once in this state and leaves for STATE_FIELD_WIPE_IN in the same
	 * call.
	 */
	protected static final byte STATE_AFTER_BATTLE = 23;
	/**
	 * Drawn by smsPayment.paintPage. The left soft key revives the allies for 12000 gold, and the
	 * right one fades to black.
	 */
	protected static final byte STATE_REVIVE_OFFER = 24;

	/**
	 * drawIntro scrolls currentText upward and switches to the field map once the text has passed.
	 */
	protected static final byte STATE_INTRO_TEXT = 25;
	/**
	 * The popup screen keeps drawing the challenge board, battle HUD or field behind updatePopup,
	 * which holds the popup at frame 4 until a key is pressed.
	 */
	protected static final byte STATE_POPUP = 26;
	protected static final byte STATE_LOAD_SLOTS = 27;
	/**
	 * drawPleaseWait shows a wait message for two paints and then calls setState(nextState), so
	 * nextState must be assigned whenever this state is entered.
	 */
	protected static final byte STATE_PLEASE_WAIT = 28;
	/**
	 * Seven entries chosen by menuIndex 0..6 lead to the status, formation, bag, skill tree,
	 * crafting, task log and system menu screens.
	 */
	protected static final byte STATE_GAME_MENU = 29;
	protected static final byte STATE_BAG_EQUIP_OPTIONS = 30;
	/**
	 * Bag screen. frameCount is the tab 0..3, cursorIndex the entry, cursorRow its row among five
	 * visible rows, and pageIndex the first visible entry.
	 */
	protected static final byte STATE_BAG = 31;

	/**
	 * Status screen for the party member at statusHero. Its skill panel slides in by 211 px,
	 * driven by scrollOffset and skillPanelPhase.
	 */
	protected static final byte STATE_HERO_STATUS = 33;
	/**
	 * Challenge board browsed by challengeIndex. Confirming pays ticketCosts[challengeIndex] of
	 * item 53 and starts the battle.
	 */
	protected static final byte STATE_CHALLENGE_BOARD = 34;
	protected static final byte STATE_BAG_ITEM_OPTIONS = 35;
	protected static final byte STATE_DISCARD_CONFIRM = 36;
	protected static final byte STATE_ITEM_TARGET = 37;
	/**
	 * Shop lists show six rows from pageIndex. Confirm copies cursorRow + pageIndex into
	 * selectedEntry and opens the matching buy confirm.
	 */
	protected static final byte STATE_ITEM_SHOP = 38;
	protected static final byte STATE_ITEM_BUY_CONFIRM = 39;
	/**
	 * Member and slot chooser for equipping. equipPhase steps through 0 (member), 1 (slot) and 2
	 * (replace prompt).
	 */
	protected static final byte STATE_ACCESSORY_EQUIP = 40;
	protected static final byte STATE_EQUIP_SHOP = 41;

	protected static final byte STATE_EQUIP_BUY_CONFIRM = 42;
	/**
	 * The sell list reuses the bag screen. Confirm records the bag row in sellBagIndex and opens
	 * STATE_SELL_CONFIRM.
	 */
	protected static final byte STATE_SELL_LIST = 43;
	protected static final byte STATE_SELL_CONFIRM = 44;

	/**
	 * The mall lists mallEntryCount purchase entries, selected by frameCount. Its back key returns
	 * to the battle when one is in progress, otherwise to the field map.
	 */
	protected static final byte STATE_MALL = 46;
	/**
	 * Task log. frameCount 0 lists current tasks and 1 finished tasks, and taskDetailShown 1
	 * switches to the description of the highlighted task.
	 */
	protected static final byte STATE_TASK_LOG = 47;

	/**
	 * Formation screen. frameCount picks one of seven party slots, and formationStep tracks how
	 * deep the tactic editing has gone.
	 */
	protected static final byte STATE_FORMATION = 48;
	/**
	 * Crafting screen. frameCount is the product tab 0..2 and indexes craftProducts.
	 */
	protected static final byte STATE_CRAFTING = 49;
	/**
	 * Skill tree. frameCount is the member tab, skillHero the fighter shown, and skillCursor the
	 * grid cell as row * 3 + column.
	 */
	protected static final byte STATE_SKILL_TREE = 50;

	/**
	 * paint calls typeText with poemText every frame in this state, and typeText switches to the
	 * field map when the text has been shown long enough.
	 */
	protected static final byte STATE_POEM = 51;
	/**
	 * reloadScene steps the scene load and restores the saved camera position when loading
	 * finishes.
	 */
	protected static final byte STATE_STAGE_RELOAD = 53;
	/**
	 * showObtainedItems adds the challenge rewards to the bag on its first frame. Any key then
	 * returns to the field map.
	 */
	protected static final byte STATE_CHALLENGE_REWARDS = 54;

	/**
	 * Option popup for an equipment slot on the status screen. It offers three options when the
	 * slot holds an item and two when it is empty.
	 */
	protected static final byte STATE_EQUIP_SLOT_OPTIONS = 56;
	protected static final byte STATE_UNEQUIP_CONFIRM = 57;
	/**
	 * Both SMS states are drawn by smsPayment.paintPage and pass every key to
	 * smsPayment.keyPressed.
	 */
	protected static final byte STATE_SMS_PAGE = 58;

	/**
	 * The two confirm states are negative, so showNotify and hideNotify leave them alone. On the
	 * exit confirm the right soft key opens STATE_EXIT_PAGE; on the return confirm the left soft
	 * key goes to STATE_RETURNING_TO_TITLE.
	 */
	protected static final byte STATE_EXIT_CONFIRM = -79;
	protected static final byte STATE_RETURN_CONFIRM = -68;

	/**
	 * Both start at STATE_KEY_GUIDE (-4), not STATE_BLANK (0).
	 */
	static byte screenState = STATE_KEY_GUIDE;
	/**
	 * setState copies the state being left into previousState. Two setState calls in a row
	 * therefore lose the first origin, and many back keys rely on setState(previousState).
	 */
	static byte previousState = STATE_KEY_GUIDE;
	/**
	 * Reset to 0 by setState. Animated screens use it as a frame counter, while menus reuse it as
	 * a cursor or tab index, so handlers that need a starting cursor assign it after calling
	 * setState.
	 */
	static int frameCount = 0;
	/**
	 * Bag or craft tab saved before leaving for an option or confirm screen. The return paths copy
	 * it back into frameCount after setState.
	 */
	static int savedTab = 0;
	/**
	 * Static so that the option menu, the confirm dialog and the unequip code can all read which
	 * slot of statusHero's fighter is involved.
	 */
	static int chosenEquipSlot = 0;

	/**
	 * Toggled by the 0 key on the crafting screen. When true, the lower panel shows the product
	 * description instead of the ingredient list.
	 */
	boolean showingDescription = false;

	/**
	 * Holds seven slots, all -1, the same value as KEY_UP and STATE_STARTUP_LOADING.
	 */
	public static byte[] partySlots = {-1, -1, -1, -1, -1, -1, -1};

	static byte[] slotIndexes = {-1, -1, -1, -1, -1};
	/**
	 * Incremented once at the start of every paint. Blinks and small animations derive their phase
	 * from it, for example animFrame % 8 / 4 switches every four frames.
	 */
	public static int animFrame = 0;

	/**
	 * Decremented once per paint while positive. keyPressed ignores screen keys until both this
	 * and resumeLockTimer have reached 0.
	 */
	static byte lockTimer;
	/**
	 * Created in the constructor. Many GameWorld members are static, so this class reaches the
	 * same data both as game.x and as GameWorld.x.
	 */
	GameWorld game;
	static Clock instance;
	static MidiPlayer midiPlayer = new MidiPlayer();
	/**
	 * Created on frame 2 of the startup loading screen, before ensureRecords, which may write its
	 * remaining array as record 3.
	 */
	static SmsPayment smsPayment;
	/**
	 * Target of STATE_PLEASE_WAIT. It is assigned right after the setState call that enters the
	 * wait screen.
	 */
	byte nextState;
	/**
	 * Text scrolled upward by drawIntro, wrapped at 11 characters per line.
	 */
	public static String currentText;

	/**
	 * Parallel to party_ids with ids 2 and 3 swapped. Each value selects a portrait image (74 +
	 * value) and a row of portraitClips or smallPortraitClips.
	 */
	byte[] portraitIds = new byte[3];

	/**
	 * Game menu cursor 0..6. Up and down wrap it around both ends.
	 */
	byte menuIndex;
	static byte dialogIndex = 0;
	/**
	 * Lines of the skill requirement popup, drawn directly in paint. Handlers replace it with
	 * one-line or five-line arrays, and paint draws every entry, empty ones included, sizing the
	 * popup by the array length.
	 */
	String[] requirementLines = {"", "", "", "", ""};

	/**
	 * The skill cursor starts at 1, not 0.
	 */
	byte skillCursor = 1;
	/**
	 * Fighter index whose skill tree is shown. It selects the rows of every [hero]-indexed
	 * FighterTable skill table and the image 18 + skillHero.
	 */
	static byte skillHero = 0;
	/**
	 * Skill tables sized 5 heroes by 15 skills, indexed [skillHero][skill id], where the skill id
	 * is the value stored in a FighterTable.skillGrid cell.
	 */
	static String[][] skillNames = new String[5][15];
	static String[][] skillDescriptions = new String[5][15];
	/**
	 * Used as the total in the skill label, which reads (total minus column 3 of skillData /
	 * total).
	 */
	static byte[][] skillMaxLevels = new byte[5][15];
	/**
	 * Number of cost pairs checked when upgrading a skill: values above 1, 2 and 3 add the second,
	 * third and fourth pair.
	 */
	static byte[][] skillCostCounts = new byte[5][15];
	/**
	 * drawScrollingText state. Handlers set textScrollOffset to -60 (or -65 when the bag opens)
	 * and textScrollTicks to 0 to restart a description from its first lines with the 30-call
	 * delay.
	 */
	int textScrollOffset = 0;
	int textScrollTicks = 0;

	/**
	 * Layer values of the three crafting tabs: 11 for the current tab, 9 for the one just left and
	 * 7 for the other, so the current tab draws over its neighbours.
	 */
	byte[] tabLayers = {11, 9, 7};

	byte columnIndex = 0;
	/**
	 * Crafting tab that was current before the last left or right press. It receives tabLayers
	 * value 9.
	 */
	byte previousTab = 1;

	/**
	 * Twelve-byte scratch for the last craft or skill-upgrade check. The key handlers clear it
	 * before each attempt and fill it with the short ingredients and the bag rows of present ones.
	 */
	byte[] costBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	byte[] equipSlots = {-1, -1, -1, -1, -1, -1};

	/**
	 * Shared by crafting and the skill tree. While set, the requirement popup is shown,
	 * drawScrollingText stops moving and most keys either do nothing or only dismiss the popup.
	 */
	boolean requirementPopupShown = false;
	/**
	 * Three crafting tabs of item ids. Each id indexes GameWorld.items for names and descriptions
	 * and FighterTable.recipes for ingredients; row lengths 9, 6 and 8 set how many products each
	 * tab lists.
	 */
	byte[][] craftProducts = {{42, 43, 44, 45, 46, 0, 1, 3, 4}, {47, 48, 49, 7, 8, 2}, {50, 51, 52, 10, 11, 12, 13, 14}};

	/**
	 * Visible row of the cursor within the current list page. It is static so a screen restored
	 * from elsewhere keeps it.
	 */
	static byte cursorRow = 0;
	static byte savedCursorRow = 0;
	/**
	 * 0 shows the task list, 1 shows the description of the task at cursorIndex.
	 */
	int taskDetailShown = 0;

	/**
	 * Task names indexed by the bytes stored in currentTasks and finishedTasks.
	 */
	String[] taskNames = {"\u5bfb\u627e\u8d75\u9ad8", "\u627e\u5bfb\u9f99\u6d8e\u82b1", "\u56de\u90e2\u90fd",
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

	/**
	 * Twenty task slots saved with the game. Only the first currentTaskCount entries are listed in
	 * the task log.
	 */
	static byte[] currentTasks = new byte[20];
	static byte currentTaskCount = 0;
	/**
	 * Seventy slots for finished tasks, of which finishedTaskCount are used.
	 */
	static byte[] finishedTasks = new byte[70];
	static byte finishedTaskCount = 0;
	/**
	 * Index shared by challengeTitles, challengeTexts, challengeStars, ticketCosts,
	 * challengeEnemies and challengeRewards.
	 */
	static byte challengeIndex = 0;
	/**
	 * Set to 1 when a challenge is paid for and started.
	 */
	static byte challengeAccepted = 0;

	/**
	 * Holds 18 entries, while challengeEnemies and challengeTexts hold 20 each.
	 */
	String[] challengeTitles = {"\u590d\u4ec7\u4e4b\u72fc\uff0c\u521d\u6b21\u767b\u573a\uff01",
			"\u527f\u706d-\u5c71\u8d3c\u4e4b\u4e71\uff01", "\u8702\u90aa\u4f5c\u795f", "\u79e6\u5175\u4e09\u4eba\u7ec4",
			"\u5251\u7075\u5927\u795e\u7684\u8003\u9a8c", "\u9ab7\u9ac5\u5148\u950b",
			"\u5200\u76fe\u5175\u7684\u62a5\u590d", "\u96fe\u98ce\u4e4b\u7075", "\u9ab7\u9ac5\u4e2d\u575a",
			"\u5730\u72f1\u4f7f\u8005\uff0c\u6050\u6016\u7684\u9ab8\uff01", "\u7fa4\u9b54\u4e71\u821e",
			"\u7f8e\u4e3d\u7684\u9677\u9631", "\u4e0d\u7965\u4e4b\u5996", "\u9c91\uff01\u51b0\u96f7\u4ea4\u52a0\uff01",
			"\u98ce\u4e0e\u6697\u7684\u5305\u56f4", "\u8986\u706d\uff0c\u66b4\u541b\uff01", "\u4e09\u5927\u9996\u9886",
			"\u90aa\u6559\u6559\u4e3b"};
	/**
	 * Enemy ids queued in order through GameWorld.queueEnemy when the challenge at the same index
	 * starts.
	 */
	byte[][] challengeEnemies = {{8, 8}, {7, 7, 7, 7, 7}, {6, 6, 6, 6, 6, 6},
			{10, 9, 9}, {14}, {18, 17}, {17, 17, 17, 16, 16}, {19, 19, 19},
			{18, 18, 20, 20}, {37}, {38, 38, 42, 42, 41}, {56}, {43, 43, 43},
			{45}, {46, 46, 42, 42}, {60}, {59, 66, 69}, {71}, {66}, {72},};

	/**
	 * Pairs of (item id, quantity). showObtainedItems turns each pair into a bag row {quantity, 1,
	 * id} with the item flag, so the pair {28, 3} adds three of item 28.
	 */
	byte[][] challengeRewards = {{28, 3, 29, 3}, {30, 2, 31, 1}, {33, 1, 31, 1},
			{3, 3, 4, 1}, {5, 1, 6, 1}, {24, 3, 19, 3}, {7, 2, 20, 2}, {34, 1, 35, 1}, {8, 1, 35, 1},
			{47, 1}, {32, 3}, {32, 3}, {51, 1}, {51, 1, 32, 1}, {51, 1, 32, 2}, {51, 1, 32, 3},
			{52, 1, 32, 2}, {52, 1, 32, 3}, {52, 1, 32, 4}, {52, 1, 32, 5, 51, 1},
			{52, 1, 50, 3, 51, 1},};

	/**
	 * True from paying for a challenge until its rewards are shown or the board is left. It
	 * redirects popups, the fade after battle and the resume path to the challenge screens.
	 */
	static boolean inChallenge = false;

	/**
	 * Description shown under the challenge title, wrapped at 10 characters per line.
	 */
	String[] challengeTexts = {"\u51f6\u608d\u7684\u590d\u4ec7\u4e4b\u72fc\u53c8\u6765\u8086\u8650\u6751\u5e84\u4e86\uff0c\u52c7\u58eb\u4eec\u8fd8\u4e0d\u8d76\u7d27\u6740\u4e4b\u800c\u540e\u5feb\uff1f",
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
	/**
	 * Updated while browsing. The ticket check and the payment read ticketCosts[challengeIndex]
	 * directly.
	 */
	byte currentTicketCost = 0;

	/**
	 * Holds 21 entries, the same count as challengeStars and challengeRewards.
	 */
	byte[] ticketCosts = {1, 1, 1, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 6,
			6, 7, 7, 7, 7, 1};

	/**
	 * Number of star icons drawn beside the challenge, 12 px apart.
	 */
	byte[] challengeStars = {1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
			5, 5, 5, 5};

	/**
	 * Formation editing depth: 0 picks a slot, 1 picks one of three tactic rows, 2 picks an option
	 * within that row.
	 */
	byte formationStep = 0;
	/**
	 * Slot chosen as the first half of a swap, or -1 when none is chosen.
	 */
	byte swapSource = -1;
	/**
	 * Static flag shared by two screens: the formation swap prompt, and the skill tree, where true
	 * means the cursor moves through the grid instead of switching members.
	 */
	static boolean confirmDialog = false;
	/**
	 * Which answer of the swap prompt is highlighted; true is the left answer.
	 */
	boolean swapYesSelected = true;

	/**
	 * When set, the next confirm on the formation screen only cancels the pending swap.
	 */
	boolean swapCancelPending = false;
	/**
	 * Tactic row 0..2 under the cursor; up and down wrap it.
	 */
	byte tacticRow = 0;
	/**
	 * Tactic row fixed when step 2 is entered. Its four labels are listed below the slots.
	 */
	byte chosenTacticRow = 0;
	byte cameraY = 0;

	/**
	 * Set by the first up or down press on the formation screen. It hides the slot arrows and lets
	 * later presses enter tactic editing.
	 */
	static boolean editArmed = false;

	/**
	 * Three groups of four labels each. craftProducts also has three rows.
	 */
	String[][] tacticLabels = {
			{"\u6700\u8fd1\u654c\u4eba", "\u6700\u8fdc\u654c\u4eba", "\u865a\u5f31\u654c\u4eba",
			"\u96c6\u4e2d\u653b\u51fb"},
			{"\u81ea\u52a8\u5403\u836f", "\u8282\u7ea6\u5403\u836f", "\u5168\u529b\u9632\u5b88",
			"\u653b\u5b88\u5e73\u8861"},
			{"\u6280\u80fd\u5168\u5f00", "\u52a8\u5982\u8131\u5154", "\u7a33\u5982\u6cf0\u5c71",
			"\u82e5\u5373\u82e5\u79bb"},
	};

	/**
	 * One {0, 3, 0} row per slot. The five rows match the length of slotIndexes and the row counts
	 * of portraitClips and smallPortraitClips.
	 */
	byte[][] memberTactics = {{0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0},};

	/**
	 * Absolute index of the highlighted entry in the current list. cursorRow and pageIndex are
	 * moved in step with it by the key handlers.
	 */
	int cursorIndex = 0;
	/**
	 * Holds cursorIndex while equipChosenPiece rebuilds the bag lists, which reset it.
	 */
	int savedCursorIndex = 0;
	/**
	 * Names of the current list: a bag tab, a crafting tab or a task log tab. It is rebuilt
	 * whenever the tab changes.
	 */
	String[] itemNames = {"", "", "", "", "", "", "", "", "", ""};
	/**
	 * Counts per bag tab and list position, filled in step with tabItemIds.
	 */
	byte[][] itemCounts = new byte[5][48];

	/**
	 * Index into party_ids of the member shown on the status screen.
	 */
	static int statusHero = 0;
	static int confirmedHero = 0;
	/**
	 * Vertical slide of the status screen in pixels, 0 to 211, moved 20 px per paint while the
	 * skill panel opens or closes.
	 */
	static int scrollOffset = 0;
	/**
	 * Status skill panel phase: 0 closed, 1 opening, 2 open, 3 closing. paint moves phases 1 and 3
	 * on to 2 and 0 once the slide ends.
	 */
	static int skillPanelPhase = 0;
	/**
	 * On the status screen, false means left and right change members; true means the cursor moves
	 * between equipment slots and the skill button.
	 */
	static boolean confirmMode = false;

	/**
	 * Full-size portrait clip rectangles used by the game menu and the character list, one row per
	 * portraitIds value.
	 */
	byte[][] portraitClips = {{11, 0, 83, 80}, {7, 0, 83, 80}, {9, 0, 83, 80},
			{11, 0, 83, 80}, {6, 0, 83, 80}};
	/**
	 * Smaller portrait clips for the status and formation screens, indexed the same way.
	 */
	byte[][] smallPortraitClips = {{14, 0, 70, 70}, {6, 0, 70, 70}, {11, 0, 70, 70},
			{15, 0, 70, 70}, {10, 0, 70, 70}};

  /**
   * 各角色的技能说明
   */
  String[][] skillTexts = {{"\u5251\u6c14\u5343\u5e7b\uff1a\u805a\u771f\u6c14\u4e8e\u5251\u8eab\uff0c\u6325\u5251\u653e\u51fa\u4e00\u9053\u5251\u6c14\u3002",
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
  /**
   * Per sprite variant offsets: element 0 is subtracted from x and element 3 added to y when the
   * status figure is drawn. The row is party id * 3 + weaponLevel.
   */
  byte[][] statusSpriteOffsets = {{0, 0, 0, 0}, {1, 0, 0, 0}, {14, 14, 0, 0}, {-4, -2, 0, 0}, {4, 8, 2, 0}, {13, 14, 2, 0},
      {-1, 0, 1, 1}, {6, 8, 1, 1}, {13, 13, 1, 1}, {-2, -1, 0, 0}, {6, 7, 2, 0}, {14, 14, 2, 0}, {-1, -1, 0, 0},
      {11, 12, 0, 0}, {14, 14, 2, 0}};
  /**
   * Frame and clip tables passed with image 358 to Draw.drawSprite for the status screen figure;
   * the sprite index used is the same party id * 3 + weaponLevel.
   */
  byte[][] statusSpriteFrames = {{9, 0, 0, 16, 0, 17, 16, 0, 0, 0}, {7, 0, 0, 15, 0, 17, 17, 0, 0, 0}, {8, 0, 0, 0, 0},
      {11, 0, 0, 16, 0, 3, 11, 0, 0, 0}, {18, 0, 0, 14, 0, 3, 29, -1, 0, 0}, {0, 0, 0, 0, 0}, {1, 0, 0, 0, 0},
      {6, 0, -2, 29, 0, 1, 15, 0, 0, 0}, {14, 0, 0, 14, 0, 2, 42, 0, 0, 0}, {10, 0, 0, 15, 0, 3, 14, 0, 0, 0},
      {2, 0, 0, 29, 0, 13, 15, 0, 0, 0}, {15, 0, 0, 15, 0, 2, 44, 0, 0, 0}, {5, 0, 0, 0, 0}, {4, 0, 0, 0, 0},
      {12, 0, 0, 0, 0}};
  byte[][] statusSpriteClips = {{0, 0, 57, 16}, {57, 0, 29, 16}, {29, 0, 14, 16}, {73, 0, 13, 15}, {0, 16, 53, 14}, {25, 16, 28, 14},
      {53, 18, 15, 12}, {69, 16, 16, 14}, {0, 30, 58, 14}, {30, 30, 14, 14}, {59, 30, 12, 14}, {74, 31, 8, 12},
      {0, 44, 58, 16}, {58, 44, 28, 16}, {0, 59, 42, 16}, {42, 60, 43, 15}, {72, 45, 14, 15}, {39, 16, 14, 14},
      {29, 0, 28, 16}};
  /**
   * True while the two-entry option popup is drawn over the status screen. Up and down then move
   * optionIndex instead of the slot cursor.
   */
  boolean optionPopupOpen = false;
  /**
   * Clip rectangles in image 146, indexed by party id, drawn under each portrait.
   */
  byte[][] barRects = {{64, 19, 32, 15}, {36, 0, 53, 19}, {0, 18, 32, 17}, {32, 19, 32, 16}, {0, 0, 35, 18}};
  
  /**
   * Centres of the four skill icons on the status skill panel. They are drawn 211 px lower than
   * listed, so they come into view when scrollOffset reaches 211.
   */
  static short[][] anchorPoints = {
      { 71, 154 },
      { 106, 119 },
      { 140, 154 },
      { 106, 189 }
  };
  /**
   * Equipment slot that equipChosenPiece fills. It is set from frameCount on the status screen or
   * from slotChoice on the accessory screen.
   */
  byte selectedEquipSlot = 2;
  byte gridCols = 2;
  /**
   * Accessory slot chosen with up and down on STATE_ACCESSORY_EQUIP: 0 or 1.
   */
  byte slotChoice = 0;
  /**
   * True while the bag is opened from a status equipment slot. buildBagLists then limits tab 3 to
   * pieces that fit the slot, and the bag's back key returns to the status screen.
   */
  boolean equipPending = false;
  /**
   * When set, confirm on the status screen opens the option popup instead of acting on the slot,
   * and down no longer jumps to the skill button.
   */
  boolean optionPopupEnabled = false;
  /**
   * Slot 0 or 1 whose equipped item description drawEquipTarget shows.
   */
  byte highlightedEquipSlot = 0;
  /**
   * Built by collectFittingEquips. Entry 0 of both arrays is a placeholder, so real matches run
   * from 1 to length - 1.
   */
  byte[] matchingIndices;
  byte[][] matchingEquipRows;
  /**
   * Built by buildVisibleSlots with bagSize rows; unused rows stay {0, 0, 0}.
   */
  byte[][] battleItemRows;
  byte[] battleItemBagIndexes;
  /**
   * Static bag row or shop row index of the entry being acted on. Option, confirm and use screens
   * read bagRows[selectedEntry] or the shop rows through it.
   */
  static byte selectedEntry;
  byte heroCount;
  /**
   * Per-tab item ids, 5 tabs by 48 positions. buildBagLists fills them with -1 first, so -1 marks
   * an unused position.
   */
  byte[][] tabItemIds = new byte[5][48];
  /**
   * Per-tab map from list position back to the bagRows index.
   */
  byte[][] tabBagIndexes = new byte[5][48];
  /**
   * Number of valid entries per bag tab. buildItemNames sizes itemNames from
   * tabCounts[frameCount].
   */
  byte[] tabCounts = {0, 0, 0, 0, 0};
  /**
   * Percentage applied to shop and sell values; 100 leaves prices unchanged.
   */
  static int pricePercent = 100;
  /**
   * bagRows index of the entry on the sell confirm screen.
   */
  int sellBagIndex = 0;
  byte[][] equipShopRows;
  byte[][] itemShopRows;
  /**
   * Quantity on the item buy confirm screen, 1..9 with wrap-around.
   */
  byte buyCount;
  /**
   * Entries per row assumed when placing option menus: selectedEntry % 6 below 4 puts the menu on
   * the right, otherwise on the left.
   */
  int columnCount = 6;
  int visibleCols = 4;
  /**
   * Highlighted option 0..optionMax in option menus.
   */
  byte optionIndex;
  byte optionMax;
  /**
   * Left (0) or right (1) button on two-button confirm panels.
   */
  byte confirmChoice;
  /**
   * Party position targeted by item use and equipping. Up and down wrap it within the first three
   * members.
   */
  byte equipHero;
  /**
   * Set by key handlers and consumed by the confirm panel draw methods on the next paint, which
   * clear it after acting so one press acts once.
   */
  static boolean actionConfirmed;
  byte skillScroll;
  byte subTabIndex;
  boolean loaded;
  /**
   * Save slot highlighted on the save and load screens, 0 or 1.
   */
  byte selectedSaveSlot;
  /**
   * While set, drawStorageSlots calls drawSaveProgress every paint, and the save screen ignores
   * the back key and slot changes.
   */
  boolean saveInProgress;
  int dialogTimer;
  /**
   * Any value other than 1, 2 or 3 never advances typeText's reveal, so only the first character
   * shows and a longer text does not end the poem state.
   */
  static byte poemSpeed = 1;
  /**
   * Characters per half column in typeText; each column holds twice this many.
   */
  static int poemLineLength = 0;
  /**
   * Frames the fully revealed poem stays on screen before the field map returns.
   */
  static int poemHoldFrames = 0;
  String promptText;
  /**
   * Text shown by typeText in STATE_POEM.
   */
  static String poemText = "";
  /**
   * Colour set on the Graphics before the poem text is drawn.
   */
  static int poemColor = 0;

  /**
   * Up to seven reward lines shown by showObtainedItems; lineCount says how many are filled.
   */
  String[] lines = {
      "", "", "", "", "", "", ""
  };
  /**
   * Number of filled entries in lines. resumeField resets it to 0 before the reward page.
   */
  byte lineCount = 0;
  /**
   * Remembers that the bag was opened from the game menu, so its back key returns there instead of
   * to the field map.
   */
  boolean fromSubMenu = false;
  /**
   * Set to 3 by resumeField and decremented per paint. Keys are ignored while it is positive, so a
   * key still held does not act on the first resumed frames.
   */
  static byte resumeLockTimer = 0;
  byte tipIndex = 0;

  /**
   * Loading tips. One is chosen at random at load step 1 and shown wrapped at 11 characters per
   * line.
   */
  String[] hintTexts = {
      "随时保存下游戏，是个很不错的选择", "装备类道具必须装在身上才能发挥作用",
      "宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱", "支持国产，支持正版"
  };
  /**
   * Tip chosen for the current load.
   */
  String loadingTip;
  static byte saveSlot;
  static String speakerName;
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

  /**
   * Lines of the about page, shown eleven per page by drawPagedLines.
   */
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

  /**
   * Colour choice per help line, indexed by the absolute line number: 0 is black and 1 and 2 pick
   * the two highlight colours in drawHelpPage. It must have at least as many entries as helpLines.
   */
  int[] colorIndexes = {
      1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2,
      0, 2, 0, 2, 0
  };
  /**
   * Page total set by the page drawing methods. The help and about key handlers keep frameCount
   * below it.
   */
  int pageCount;
  /**
   * Rows per help page; drawHelpPage sets it to 11 every time it runs.
   */
  int rowsPerPage = 9;
  static boolean keyReceived;
  boolean keyPressed = false;
  boolean keyReleased = false;
  /**
   * Set when a confirm key is pressed, and cleared by keyReleased and by setState.
   */
  public static boolean fireHeld = false;
  /**
   * Answer highlighted on the accessory replace prompt; true is the left answer.
   */
  boolean replaceConfirmed = false;
  /**
   * Accessory equip steps: 0 choosing a member, 1 choosing a slot, 2 confirming a replace.
   */
  int equipPhase = 0;
  /**
   * When set, player keys are dropped unless a script press, a dialog, a popup or the popup screen
   * is active.
   */
  static boolean scriptedInput = false;
  /**
   * Keeps the normal right soft-key label on the sell list.
   */
  boolean forceHighlight = false;
  /**
   * Popup animation frame. updatePopup advances it and closes the popup when it reaches 11.
   */
  public static byte popupFrame;
  public static String[] popupLines;
  static final byte charCount = 11;
  /**
   * True while a floating popup from showPopup is shown. keyPressed ignores screen keys during
   * that time.
   */
  public static boolean popupShowing;
  static int bonus;
  boolean fadeOut = false;
  byte fadeStep;
  byte[][] arrowRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
  static byte pageNum;
  /**
   * Saved and restored with the game as a short.
   */
  static short stepCount = 0;
  static String[] textCells;
  static char[] cellColors;
  /**
   * Opened and closed around each access rather than kept open.
   */
  static RecordStore recordStore;
  /**
   * Two save slots. The value sizes recordHeader and the per-slot party arrays.
   */
  static byte slotCount = 2;
  /**
   * Per slot month, day, hour and minute of the save. A day of 0 marks an empty slot for both
   * drawing and loading.
   */
  static byte[][] recordHeader = new byte[slotCount][4];
  /**
   * Party ids and levels shown on the save screen for each slot.
   */
  static byte[][] slotPartyIds = new byte[slotCount][];
  static byte[][] slotPartyLevels = new byte[slotCount][];
  /**
   * Set to Calendar.getInstance() at the start of each saveSlot call, so captureSlot reads the
   * time of the call that runs step 2.
   */
  Calendar calendar;
  /**
   * Current step of the multi-call save, 0..8.
   */
  byte saveStep;
  /**
   * Enables the skill tree entry of the game menu; saved with the game.
   */
  static boolean growthMenuEnabled = false;
  protected static final byte STATE_SMS_PAGE_ALT = 99;
  /**
   * Number of mall entries listed and browsable; saved with the game.
   */
  static byte mallEntryCount = 3;
  byte blinkPeriod = 8;
  /**
   * Saved and restored with the game.
   */
  static byte brightness;
  boolean dirty;
  protected static final byte STATE_MORE_GAMES = 115;

  String[] gameTitles = {
      "\u5251\u4fa3\u60c5\u7f18II-\u9b54\u795e\u81f3\u5c0a\u4f20",
      "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f", "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee"
  };
  /**
   * Image ids of the icons shown for gameTitles, in the same order.
   */
  short[] gameIconIds = { 59, 60, 61 };
    /**
     * Labels of the list dialog in STATE_CHOICE_LIST; choiceIndex highlights one of them.
     */
    static String[] labels;
    boolean confirmed = false;

    /**
     * First entry shown on the current list page.
     */
    static int pageIndex;

    static byte charIndex2 = 0;
    boolean ready;
    int counter = 0;
    static byte subMenu = 0;
    /**
     * Page of the task description shown in the task log detail view.
     */
    static byte currentPage;
    /**
     * Holds pageIndex while equipChosenPiece rebuilds the lists.
     */
    static int savedPageIndex;
    /**
     * Set to request a pause from the field map. paint switches to STATE_PAUSED on the next
     * field-map frame.
     */
    boolean pausePending = false;
  /**
   * Set by confirm keys while a dialog shows. drawTextPage consumes it to show the next page or
   * close the dialog.
   */
  static boolean dialogAdvancePressed = false;
  /**
   * Step counter for playWipe, reset to 0 when the wipe ends.
   */
  static byte wipeStep;// MENU页数
  
  static int endX;
  /**
   * Portrait id of the dialog speaker; -1 means no portrait.
   */
  static int portraitId;

  /**
   * Cell size in pixels for the fade and wipe transitions.
   */
  static byte cellSize = 30;
  /**
   * Spread counter for the battle intro arcs.
   */
  static byte introArcStep = 0;
  /**
   * One-character strings of the dialog text with the '#' codes removed. It is non-null while a
   * dialog shows, which makes keyPressed route keys to the dialog.
   */
  static String[] dialogChars;
  /**
   * Colour code letter for each entry of dialogChars.
   */
  static char[] dialogCharColors;
  static int pageStart; // First character index to be drawn in this page.
  /**
   * One past the last character of the current dialog page, at most 20 past pageStart.
   */
  static int pageEnd;// MENU在页面显示多少条
  static int alignMode; // Portrait align mode: 0 for left, otherwise right.
  /**
   * Text drawn in a box below the list dialog unless it is the string "null".
   */
  static String footer;//MENU选项列表
  /**
   * Highlighted label of the list dialog. Up and down clamp it to the label range.
   */
  static int choiceIndex;
  /**
   * Column of FighterTable.portraitFaces used for the speaker portrait.
   */
  static int portraitVariant = 0;
	/**
	 * State restored when the pause is left with the right soft key.
	 */
	byte stateBeforePause;
	/**
	 * Number of entries drawn by the last drawQueued call.
	 */
	static int drawCount;
	/**
	 * Marquee position kept between drawMarquee calls.
	 */
	int scrollTextOffset = 0;

    /**
     * Scratch list that ScriptRunner.syncTeam fills from partySlots: rosterMembers holds the
     * non-empty slots and rosterCount their number.
     */
    static int rosterCount;
    static byte[] rosterMembers;

  /**
   * The canvas takes the whole screen, registers itself as instance, builds the world and its
   * scene table, and then starts InputHandler.
   */
  public Clock() {
    setFullScreenMode(true);
    	// instance is assigned before GameWorld is built, so code run from the GameWorld
    	// constructor that reads Clock.instance finds this canvas.
    	instance = this;
      game = new GameWorld();
      game.initSceneTable();
    	InputHandler.start();
  }

  /**
   * 等待画面，第二帧后切换到 nextState
   */
  void drawPleaseWait() {
    // The black fill and the message are queued on layers 10 and up, so they sit above lower-layer
    // entries of the same frame.
    GameWorld.queueScreenFill(0, 10);
    Draw.drawText(Draw.KIND_TEXT, "\u8bf7\u7a0d\u5019", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16777215, 10);
    if (frameCount == 1) {
      // Releasing images with an empty keep list drops every cached image. This happens once, on
      // the second frame, just before the switch.
      Draw.releaseImagesExcept(new int[0]);
    }
    // The state switches on the second call. Frame 0 only draws the text, and frame 1 also calls
    // releaseImagesExcept before frameCount reaches 2.
    if (++frameCount >= 2) {
      setState(nextState);
    }
  }

  public static void setState(byte state) {
    // setState resets frameCount, so callers that need a cursor position assign frameCount after
    // this call.
    frameCount = 0;
    previousState = screenState;
    screenState = state;
    // fireHeld and pageNum are cleared so the new screen does not see a confirm key still held
    // from the old one.
    fireHeld = false;
    pageNum = 0;
  }

  public void drawBackground() {
    // Image 132 is drawn 27 px below the camera origin and image 0 at the origin, both on layer 0.
    Draw.drawImage(132, TileMap.cameraX, TileMap.cameraY + 27, 20, (byte) 0, 0);
    Draw.drawImage(0, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
  }

  /**
   * 文字自下而上滚动，滚完后切换到状态 7
   */
  private void drawIntro(int x, int y) {
    // A black full screen with 30 px bands at the top and bottom on layer 10.
    Draw.drawRect(Draw.KIND_RECT, x, y, 240, 320, true, 20, 0, 0);
    Draw.drawRect(Draw.KIND_RECT, x, y, 240, 30, true, 20, 0, 10);
    Draw.drawRect(Draw.KIND_RECT, x, y + 320 - 30, 240, 30, true, 20, 0, 10);
    // The text starts 340 px below the camera top and rises 2 px per frame; the switch comes after
    // (lines * 19 + 340) / 2 frames, so five lines give 217 frames.
    int total = (splitText(currentText, 11).length * 19 + 320 + 20) / 2;
    for (int i = 0; i < splitText(currentText, 11).length; i++) {
      Draw.drawText(Draw.KIND_TEXT, splitText(currentText, 11)[i], TileMap.cameraX + 120,
          TileMap.cameraY + 320 + 20 + i * 19 - frameCount * 2,
          33, 16775337, 2);
    }
    if (++frameCount >= total) {
      setState(STATE_FIELD_MAP);
    }
    // The skip label sits at the bottom left; the left soft key goes to the field map at once.
    Draw.drawText(Draw.KIND_TEXT, "\u8df3\u8fc7", x + 12, y + 320 - 10 + lineHeight / 2, 36, 16777215, 20);
  }

  private void drawSoundPrompt(Graphics graphics) {
    // The screen is cleared straight on the Graphics, before the queued text is drawn at the end
    // of paint.
    fillScreen(graphics, 0);
    Draw.drawText(Draw.KIND_TEXT, (new String[] { "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f" })[0], TileMap.cameraX + 120,
        TileMap.cameraY + 160, 33 | 32 | 1,
        16777215, 50);
    // On this screen the right soft key mutes and starts track 1, while the left soft key or
    // confirm starts it at the current volume; both go on to the startup loading screen.
    drawBottomButtons("\u786e\u5b9a", "\u53d6\u6d88");
  }

  /**
   * 带黑色描边的实心方框
   * 
   * @param x
   * @param y
   * @param w
   * @param h
   * @param layer
   */
  public void drawOutlinedPanel(int x, int y, int w, int h, int layer) {
    // A filled rectangle followed by a black outline of the same size on the same layer.
    int half = h / 2;
    Draw.drawRect(Draw.KIND_RECT, x, y + half, w, h, true, 36, 4985856, layer);
    Draw.drawRect(Draw.KIND_RECT, x, y + half, w, h, false, 36, 0, layer);
  }

  private void drawTitle(Graphics graphics) {
    // The title resets the camera to the origin, so its drawing uses absolute coordinates.
    TileMap.setCamera(0, 0);
    GameWorld.queueScreenFill(0, 0);
    Draw.drawImage(152, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
    // frameCount picks an entry of the byte table, and the entry times 13 gives the source y of a
    // 12-pixel-high option label; frameCount 1 gives source y 13.
    Draw.drawRegion(138, 88, 301, 0, (new byte[] { 0, 1, 6, 2, 3, 4, 5, 7 })[frameCount] * 13, 64, 12, 36,
        (byte) 0, 10);
    // The two arrow images show for two paints out of every four.
    if (animFrame % 4 < 2) {
      Draw.drawImage(140, 80, 299, 36, (byte) 0, 10);
      Draw.drawImage(140, 152, 299, 36, (byte) 0, 10);
    }
    drawFrame(TileMap.cameraX + 11 + 62 + 5 - 6, TileMap.cameraY + 189 + 23 + 39 + 5 + 28, 92, 22, 5);
    // A left cap, three middle tiles 10 px apart and a mirrored right cap (transform 1) make up
    // one bar.
    Draw.drawClip(135, TileMap.cameraX + 11 + 62 + 8 - 6, TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        FighterTable.uiClips[2], 20, (byte) 0, 6);
    Draw.drawRegion(135, TileMap.cameraX + 11 + 62 + 8 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawRegion(135, TileMap.cameraX + 11 + 62 + 18 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawRegion(135, TileMap.cameraX + 11 + 62 + 28 + 28 - 6,
        TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        55, 21, 10,
        16, 20, (byte) 0, 6);
    Draw.drawClip(135, TileMap.cameraX + 11 + 62 + 8 + 58 - 6, TileMap.cameraY + 189 + 23 + 39 + 8 + 28,
        FighterTable.uiClips[2], 20, (byte) 1, 6);
  }

  private void drawTitleArrow() {
    Draw.drawRegion(258, 178 + 6, 319, 0, (new byte[] { 0, 0, 0, 0, 0, 1, 2, 3 })[animFrame % 8] * 19, 55, 19, 36, (byte) 0,
        10);
  }

  private void drawExitingScreen(int x, int y) {
    drawBackground();
    int panelX = 50;
    int panelY = 148;
    drawFrame(x + panelX, y + panelY, 140, 30, 5);
    Draw.drawText(Draw.KIND_TEXT, "\u6b63\u5728\u9000\u51fa\u6e38\u620f", x + panelX + 70, y + panelY + 12, 33, 0, 10);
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
  private void drawSystemMenu(Graphics graphics, int x, int y) {
    drawBackground();
    // Header strip from image 276 at the top centre.
    Draw.drawRegion(276, x + 66, y + 2, 0, 0, 48, 26, 20, (byte) 0, 2);
    // Six option rows 39 px apart. Each row is two halves of image 139, the right one mirrored,
    // with label strip i of image 268 at source y i * 19.
    for (int i = 1, imax = i + 6; i < imax; i++) {
      Draw.drawRegion(139, x + 72, y + 44 + (i - 1) * 39, 63, 0, 50, 29, 20, (byte) 0, 2);
      Draw.drawRegion(139, x + 72 + 50, y + 44 + (i - 1) * 39, 63, 0, 50, 29, 20, (byte) 1, 2);
      Draw.drawRegion(268, x + 76, y + 49 + (i - 1) * 39, 0, i * 19, 94, 19, 20, (byte) 0, 5);
    }
    // The highlight uses frameCount 0..5 as its row and is drawn as two mirrored halves.
    Draw.drawRegion(139, x + 72 - 12, y + 44 + frameCount * 39 - 4, 0, 0, 63, 37, 20, (byte) 0, 2);
    Draw.drawRegion(139, x + 72 - 12 + 63, y + 44 + frameCount * 39 - 4, 0, 0, 63, 37, 20, (byte) 1, 2);
    drawButtons(x, y);
  }

  /**
   * 屏幕顶部显示信息
   * @param content
   */
  public static void drawMessageBox(String content) {
    int offsetX = 36;
    int offsetY = 5;
    // 240 - 2*36 = 168 px wide and 24 px high.
    int w = 240 - offsetX * 2;
    // Drawn on layer 9999 so it sits above world drawing.
    int h = 24;
    drawFrame(TileMap.cameraX + offsetX, TileMap.cameraY + offsetY, w, h, 9999);
    Draw.drawText(Draw.KIND_TEXT, content, TileMap.cameraX + 120, TileMap.cameraY + 5 + 12, 33, 3038870, 9999);
  }

  /**
   * 列表中的一行信息
   * content 内容
   * index 第index条 从0开始
   */
  public static void drawMessageLine(String content, int index) {
    // Each line is 100 px wide (240 - 2 * 70) and 24 px high; index n is drawn n * 24 px below the
    // first.
    int offsetX = 70;
    int offsetY = 5;
    int w = 240 - offsetX * 2;
    int h = 24;
    drawFrame(TileMap.cameraX + offsetX, TileMap.cameraY + offsetY + h * index, w, h, 9999);
    Draw.drawText(Draw.KIND_TEXT, content, TileMap.cameraX + 120, TileMap.cameraY + 5 + 12 + h * index, 33, 3038870, 9999);
  }

    private void drawGameMenu(int x, int y, int layer) {
        drawBackground();

        int i;
        // Seven menu icons, 31 px apart, taken from 24 px strips of image 142.
        for (i = 0; i < 7; ++i) {
            Draw.drawRegion(142, x + 20, y + 68 + i * 31, 0, 24 * i, 44, 24, 20, (byte) 0, 2);
        }

        // Two arrows flank the icon at menuIndex, the right one drawn with a different transform.
        Draw.drawClip(135, x + 5, y + 73 + this.menuIndex * 31, FighterTable.uiClips[21], 20, (byte) 5, 11);
        Draw.drawClip(135, x + 20 + 47, y + 73 + this.menuIndex * 31, FighterTable.uiClips[21], 20, (byte) 6, 11);

        // Up to three members, each with an 80 px frame 88 px apart, a portrait, a name bar and a
        // level label.
        for (i = 0; i < 3; ++i) {
            if (i < this.game.party_ids.length) {
                drawFrame(x + 84, y + 37 + i * 88, 80, 80, 5);
                // portraitIds entries index portraitClips and party_ids entries index barRects, so both
                // must stay within 0..4.
                Draw.drawClip(74 + this.portraitIds[i], x + 85, y + 112 + i * 88, this.portraitClips[this.portraitIds[i]], 36, (byte) 0, 7);
                int offset = this.game.party_ids[i] == 1 ? -10 : 10;
                Draw.drawClip(146, x + 160 - 40 + offset, y + 111 + i * 88, this.barRects[this.game.party_ids[i]], 36, (byte) 0, 900);
                Draw.drawRegion(281, x + 168, y + 73 + i * 87, 0, 105, 30, 15, 20, (byte) 0, 12);
                Draw.drawRegion(281, x + 165, y + 120 + i * 87 - 9, 0, this.portraitIds[i] * 15, 30, 15, 20, (byte) 0, 2012);
                // A small animated element whose frame comes from animFrame plus a random 0..3,
                // mapped onto 11 px strips.
                Draw.drawRegion(123, x + 196, y + 120 + i * 87 - 15, (animFrame + Draw.randomInt(0, 3)) % 8 / 2 * 11, 0, 11, 21, 20, (byte) 0, 2011);
            }
        }

        // Member 0 is always drawn, so party_ids must hold at least one id. Gauges scale hp and
        // energy to 58 px and baseSpeed to 141 px against baseRange; hp 60 of maxHp 120 gives 29
        // px.
        Draw.drawNumber(this.game.fighters[this.game.party_ids[0]].charLevel, 150, 0, x + 203, y + 87, 11, 11, 0, 3, layer);
        this.drawGauge(x + 159, y + 82 + 5, 2, 58, this.game.fighters[this.game.party_ids[0]].hp * 58 / this.game.fighters[this.game.party_ids[0]].maxHp);
        this.drawGauge(x + 159, y + 82 + 12 + 5, 0, 58, this.game.fighters[this.game.party_ids[0]].energy * 58 / this.game.fighters[this.game.party_ids[0]].maxEnergy);
        this.drawGauge(x + 159 - 80, y + 82 + 24 + 5, 1, 141, this.game.fighters[this.game.party_ids[0]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[0]].baseRange);
        // The second and third members get the same three gauges, each block 87 px lower.
        if (this.game.party_ids.length > 1) {
            Draw.drawNumber(this.game.fighters[this.game.party_ids[1]].charLevel, 150, 0, x + 203, y + 87 + 87, 11, 11, 0, 3, layer);
            this.drawGauge(x + 159, y + 82 + 5 + 87, 2, 58, this.game.fighters[this.game.party_ids[1]].hp * 58 / this.game.fighters[this.game.party_ids[1]].maxHp);
            this.drawGauge(x + 159, y + 82 + 12 + 5 + 87, 0, 58, this.game.fighters[this.game.party_ids[1]].energy * 58 / this.game.fighters[this.game.party_ids[1]].maxEnergy);
            this.drawGauge(x + 159 - 80, y + 82 + 24 + 5 + 87, 1, 141, this.game.fighters[this.game.party_ids[1]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[1]].baseRange);
        }

        if (this.game.party_ids.length > 2) {
            Draw.drawNumber(this.game.fighters[this.game.party_ids[2]].charLevel, 150, 0, x + 203, y + 87 + 87 + 87, 11, 11, 0, 3, layer);
            this.drawGauge(x + 159, y + 82 + 5 + 87 + 87, 2, 58, this.game.fighters[this.game.party_ids[2]].hp * 58 / this.game.fighters[this.game.party_ids[2]].maxHp);
            this.drawGauge(x + 159, y + 82 + 12 + 5 + 87 + 87, 0, 58, this.game.fighters[this.game.party_ids[2]].energy * 58 / this.game.fighters[this.game.party_ids[2]].maxEnergy);
            this.drawGauge(x + 159 - 80, y + 82 + 24 + 5 + 87 + 87, 1, 141, this.game.fighters[this.game.party_ids[2]].baseSpeed * 141 / this.game.fighters[this.game.party_ids[2]].baseRange);
        }

        this.drawButtons(x, y);
    }

    public void drawButtons(int x, int y) {
        // The left soft key is hidden on screens 4, 5, 6 and 31, and on screen 47 only while
        // taskDetailShown is 1.
        if (screenState != STATE_ABOUT_PAGE && screenState != STATE_HELP_PAGE && screenState != STATE_SOUND_SETTINGS && screenState != STATE_BAG && (screenState != STATE_TASK_LOG || screenState == STATE_TASK_LOG && this.taskDetailShown != 1)) {
            Draw.drawClip(135, x, y + 320, FighterTable.uiClips[29], 36, (byte) 0, 9919);
            Draw.drawRegion(70, x + 13, y + 320 - 3, 0, 15, 35, 15, 36, (byte) 0, 9919);
        }

        Draw.drawClip(135, x + 240 - FighterTable.uiClips[29][2], y + 320, FighterTable.uiClips[29], 36, (byte) 0, 9919);
        // Source y 65 switches the right soft-key label on the shop screens and, unless
        // forceHighlight is set, on the sell list.
        Draw.drawRegion(70, x + 240 - 12 - 35, y + 320 - 3, 0, screenState != STATE_ITEM_SHOP && screenState != STATE_EQUIP_SHOP && (this.forceHighlight || screenState != STATE_SELL_LIST) ? 0 : 65, 35, 15, 36, (byte) 0, 9919);
    }

    public void drawGauge(int x, int y, int type, int width, int value) {
        // Type 0, type 1 and any other value choose three colour pairs and the caps uiClips[10 +
        // type]. value is the filled length in pixels and width the full length.
        int fillColor = 0;
        int highlightColor = 0;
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

        // An empty gauge starts with a plain left cap; otherwise the coloured cap for the type is
        // drawn.
        if (value == 0) {
            Draw.drawRegion(135, x, y, 94, 38, 11, 13, 20, (byte) 1, 2010);
        } else {
            Draw.drawClip(135, x, y, FighterTable.uiClips[type + 10], 20, (byte) 0, 2010);
        }

        // A marker clip from uiClips[16 + type] marks the end of the fill unless the gauge is
        // full.
        if (value < width) {
            Draw.drawClip(135, x + 9 + value, y + 1, FighterTable.uiClips[type + 3 + 13], 20, (byte) 0, 2009);
        }

        // Background strip from image 249, width pixels long, then the outline and brighter inner
        // fill, both value pixels long.
        Draw.drawRegion(249, x + 8, y + 1, 0, 0, width, 11, 20, (byte) 0, 2008);
        Draw.drawRect(Draw.KIND_RECT, x + 8, y + 4, value, 4, false, 20, fillColor, 2009);
        Draw.drawRect(Draw.KIND_RECT, x + 9, y + 5, value, 3, true, 20, highlightColor, 2009);
        // The right cap is plain unless the gauge is full; a full gauge gets the mirrored coloured
        // cap.
        if (value != width) {
            Draw.drawRegion(135, x + 6 + width, y, 94, 38, 11, 13, 20, (byte) 0, 2010);
        } else {
            Draw.drawClip(135, x + 6 + width, y, FighterTable.uiClips[type + 10], 20, (byte) 1, 2010);
        }
    }

    // On the wide panels of screens 31, 47, 49 and 50 the top-left corner and left edge are raised by 17 pixels.
    public static void drawFrame(int x, int y, int width, int height, int layer) {
        Draw.drawRegion(135, x - 5, y - 5 + ((screenState == STATE_BAG || screenState == STATE_TASK_LOG || screenState == STATE_SKILL_TREE || screenState == STATE_CRAFTING) && width > 100 ? -17 : 0), 0, 0, 18, 18, 20, (byte) 0, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y - 5, 0, 0, 18, 18, 20, (byte) 1, layer);
        Draw.drawRegion(135, x - 5, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 2, layer);
        Draw.drawRegion(135, x + 5 + width - 18, y + height - 18 + 5, 0, 0, 18, 18, 20, (byte) 3, layer);

        int i;
        // Edge tiles are 9 px apart, and (width - 26) / 9 + 1 tiles cover the top edge; width 100
        // gives 9 tiles.
        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y - 2, 14, 3, 9, 5, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (height + ((screenState == STATE_BAG || screenState == STATE_TASK_LOG || screenState == STATE_SKILL_TREE || screenState == STATE_CRAFTING) && width > 100 ? 17 : 0) - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x - 2, y + 9 * i + 13 + ((screenState == STATE_BAG || screenState == STATE_TASK_LOG || screenState == STATE_SKILL_TREE || screenState == STATE_CRAFTING) && width > 100 ? -17 : 0), 3, 14, 6, 9, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y + 2 + height - 5, 14, 3, 9, 5, 20, (byte) 2, layer - 2);
        }

        for (i = 0; i < (height - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 2 + width - 6, y + 9 * i + 13, 3, 14, 6, 9, 20, (byte) 1, layer - 2);
        }

        // The fill sits three layers below the corners and one below the edges, so one layer value
        // orders the whole frame.
        Draw.drawRect(Draw.KIND_RECT, x, y, width, height, true, 20, 15721683, layer - 3);
    }

    /**
     * Same frame as drawFrame, except the top-left corner is never raised and the left edge keeps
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
            Draw.drawRegion(135, x - 2, y + 9 * i + 13, 3, 14, 6, 9, 20, (byte) 0, layer - 2);
        }

        for (i = 0; i < (width - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 13 + 9 * i, y + 2 + height - 5, 14, 3, 9, 5, 20, (byte) 2, layer - 2);
        }

        for (i = 0; i < (height - 9 - 9 - 8) / 9 + 1; ++i) {
            Draw.drawRegion(135, x + 2 + width - 6, y + 9 * i + 13, 3, 14, 6, 9, 20, (byte) 1, layer - 2);
        }

        Draw.drawRect(Draw.KIND_RECT, x, y, width, height, true, 20, 15721683, layer - 3);
    }

    // Moves the skill cursor to the first filled cell of the current grid; resets the selection state when the grid is empty.
    public void selectFirstSkill() {
        // -1 marks an empty cell; the grid is three columns wide, so row 2, column 1 becomes
        // skillCursor 7.
        for (int row = 0; row < FighterTable.skillGrid[this.skillHero].length; ++row) {
            for (int col = 0; col < FighterTable.skillGrid[this.skillHero][row].length; ++col) {
                if (FighterTable.skillGrid[this.skillHero][row][col] != -1) {
                    this.skillCursor = (byte) (row * 3 + col);
                    return;
                }
            }
        }

        // These resets only run when the grid has no filled cell.
        dialogIndex = 0;
        confirmDialog = false;
        this.requirementPopupShown = false;
        this.costBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    // Checks the entry's requirement count (column 4) against up to three (entry, value) pairs.
    public static boolean isUnlocked(int hero, int skill) {
        boolean unlocked = false;
        // Column 4 counts prerequisites; columns 5/6, 7/8 and 9/10 hold (skill index, limit)
        // pairs. A prerequisite is met when that skill's column 3 is at most the limit, so with
        // pair (2, 3) skill 2 must have 3 or fewer left. A count above 3 matches no case and
        // leaves the skill locked.
        switch (FighterTable.skillData[hero][skill][4]) {
            case 0:
                unlocked = true;
                break;
            case 1:
                if (FighterTable.skillData[hero][FighterTable.skillData[hero][skill][5]][3] <= FighterTable.skillData[hero][skill][6]) {
                    unlocked = true;
                }
                break;
            case 2:
                if (FighterTable.skillData[hero][FighterTable.skillData[hero][skill][5]][3] <= FighterTable.skillData[hero][skill][6] && FighterTable.skillData[hero][FighterTable.skillData[hero][skill][7]][3] <= FighterTable.skillData[hero][skill][8]) {
                    unlocked = true;
                }
                break;
            case 3:
                if (FighterTable.skillData[hero][FighterTable.skillData[hero][skill][5]][3] <= FighterTable.skillData[hero][skill][6] && FighterTable.skillData[hero][FighterTable.skillData[hero][skill][7]][3] <= FighterTable.skillData[hero][skill][8] && FighterTable.skillData[hero][FighterTable.skillData[hero][skill][9]][3] <= FighterTable.skillData[hero][skill][10]) {
                    unlocked = true;
                }
        }

        return unlocked;
    }

    // Marks each entry 0 when it is available at the fighter's level and unlocked, otherwise 1.
    public void updateSkillLocks() {
        // The loop length comes from skillLockFlags[skillHero], so that row must not be longer
        // than skillData[skillHero].
        for (int i = 0; i < FighterTable.skillLockFlags[skillHero].length; ++i) {
            // Entries with column 0 equal to 20 are always available, 40 needs level 20 or more,
            // 99 needs level 40 or more, and any other value is marked 1; a locked entry is marked
            // 1 in every case.
            if ((this.game.fighters[skillHero].charLevel < 20 || FighterTable.skillData[skillHero][i][0] != 40) && (this.game.fighters[skillHero].charLevel < 40 || FighterTable.skillData[skillHero][i][0] != 99) && FighterTable.skillData[skillHero][i][0] != 20 || !isUnlocked(skillHero, i)) {
                FighterTable.skillLockFlags[skillHero][i] = 1;
            } else {
                FighterTable.skillLockFlags[skillHero][i] = 0;
            }
        }
    }

    public void drawSkillTreeScreen(int x, int y, String[] lines) {
        // An unfilled black outline is queued on layer 0 before the shared background.
        Draw.drawRect(Draw.KIND_RECT, x, y, 240, 320, false, 20, 0, 0);
        drawBackground();
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 78, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 38 + 22, 201, 229, 5);
        // Scroll bar beside the grid rows.
        drawScrollBar(x + 209, y + 63 - 5, 125);
        Draw.drawLine(Draw.KIND_LINE, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        Draw.drawClip(135, x + 18, y + 42, FighterTable.uiClips[1], 20, (byte) 0, 11);
        Draw.drawClip(135, x + 187, y + 252, FighterTable.uiClips[24], 20, (byte) 0, 20);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 62, 196, 137, false, 20, 1713727, 17);
        Draw.drawRect(Draw.KIND_RECT, x + 20, y + 201, 198, 2, true, 20, 3063509, 17);
        // Thumb position: 125 / (rows - 1) px per row, with the last row pinned at 115; with 5
        // rows, row 2 gives 62.
        Draw.drawClip(135, x + 209, y + 65 + (this.skillCursor / 3 == FighterTable.skillGrid[this.skillHero].length - 1 ? 115 : 125 / (FighterTable.skillGrid[this.skillHero].length - 1) * (this.skillCursor / 3)), FighterTable.uiClips[23], 20, (byte) 0, 280);
        Draw.drawClip(135, x + 22, y + 204, FighterTable.uiClips[2], 20, (byte) 0, 28);
        Draw.drawClip(135, x + 21 + 168, y + 204, FighterTable.uiClips[2], 20, (byte) 1, 18);
        Draw.drawRect(Draw.KIND_RECT, x + 49, y + 204, 140, 16, true, 20, 3063509, 18);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 204, 196, 77, false, 20, 1713727, 17);
        Draw.drawRect(Draw.KIND_RECT, x + 22, y + 205, 194, 75, true, 20, 15721683, 17);
        // The skill cursor must sit on a filled cell, because the cell value indexes the name and price
        // tables. The label reads "(price minus column 3 / price)": price 10 with 4 in column 3
        // shows "(6/10)".
        Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append(skillNames[this.skillHero][FighterTable.skillGrid[this.skillHero][this.skillCursor / 3][this.skillCursor % 3]]).append("    (").append(skillMaxLevels[this.skillHero][FighterTable.skillGrid[this.skillHero][this.skillCursor / 3][this.skillCursor % 3]] - FighterTable.skillData[this.skillHero][FighterTable.skillGrid[this.skillHero][this.skillCursor / 3][this.skillCursor % 3]][3]).append("/").append(skillMaxLevels[this.skillHero][FighterTable.skillGrid[this.skillHero][this.skillCursor / 3][this.skillCursor % 3]]).append(")").toString(), x + 120, y + 203, 17, 0, 100);

        // One small head per party member, 24 px apart, taken from 24 px columns of image 159
        // chosen by party id.
        for (int slot = 0; slot < this.game.party_ids.length; ++slot) {
            Draw.drawRegion(159, x + 114 + slot * 24, TileMap.cameraY, this.game.party_ids[slot] * 24, 0, 24, 25, 20, (byte) 0, 22);
        }

        // The member arrows around tab frameCount are hidden while the grid cursor is active.
        if (!confirmDialog) {
            Draw.drawClip(137, x + 106 + frameCount * 24 - animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.arrowClips[4], 20, (byte) 0, 22);
            Draw.drawClip(137, x + 137 + frameCount * 24 + animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.arrowClips[4], 20, (byte) 1, 22);
        }

        this.drawButtons(x, y);
    }

    /**
     * Draw the grid of the given layout, scrolled so the skill cursor stays visible, and the blinking cursor frame.
     * @param graphics graphics
     * @param x unused
     * @param y unused
     * @param hero layout index
     */
    public void drawSkillTreeGrid(Graphics graphics, int x, int y, int hero) {
        // Each grid row is 46 px tall. From the third row on, the grid shifts up so the skill cursor row
        // sits second from the top. For example, skillCursor 7 is row 2, which gives offsetY -46. Rows
        // 0 and 1 leave the grid unshifted.
        short offsetY = (short) (skillCursor / 3 > 1 && skillCursor / 3 < FighterTable.skillGrid[hero].length - 1 ? -(skillCursor / 3 - 1) * 46 : 0);

        // The ternary above excludes the last row, so it gets the same shift here, keeping the
        // skill cursor row one row below the top.
        if (skillCursor / 3 == FighterTable.skillGrid[hero].length - 1) {
            offsetY = (short) (-(skillCursor / 3 - 1) * 46);
        }

        // All grid drawing is clipped to the panel, and the clip is reset at the end because later
        // direct drawing in paint needs the full screen.
        graphics.setClip(20, 60, 190, 139);
        drawSkillTreePanels(graphics, hero, offsetY);

        // Header strip for the first panel section, drawn with the grid offset so it scrolls with
        // the rows.
        Draw.drawImageRegion(graphics, 133, 22, 63 + offsetY, 0, 0, 31, 13, 20, 0);
        Draw.drawImageRegion(graphics, 133, 180, 63 + offsetY, 0, 0, 31, 13, 20, 1);
        Draw.drawImageRegion(graphics, 133, 120, 63 + offsetY, 31, 13, 45, 13, 17, 0);

        int spriteIndex;

        for (int row = 0; row < FighterTable.skillGrid[hero].length; row++) {
            for (int col = 0; col < FighterTable.skillGrid[hero][row].length; col++) {
                // -1 in skillGrid marks an empty cell; nothing is drawn there.
                if (FighterTable.skillGrid[hero][row][col] != -1) {
                    // Flag [1] == 1 selects the larger 37x37 tile from image 247; other tiles use
                    // a rectangle from skillTileClips.
                    if (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1) {
                        // Column 0 holds the level tier (20, 40 or another value), which selects
                        // one of three tile looks.
                        switch (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][0]) {
                            case 20:
                                spriteIndex = 0;
                                break;
                            case 40:
                                spriteIndex = 1;
                                break;
                            default:
                                spriteIndex = 2;
                                break;
                        }

                        // Large tiles are drawn 2 px further left and up than small ones; cells
                        // are 46 px apart in both directions.
                        Draw.drawImageRegion(graphics, 247, 57 + col * 46 + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), 74 + offsetY + 46 * row + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), spriteIndex * 37, 0, 37, 37, 20, 0);

                    } else {
                        switch (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][0]) {
                            case 20:
                                spriteIndex = 6;
                                break;
                            case 40:
                                spriteIndex = 7;
                                break;
                            default:
                                spriteIndex = 8;
                                break;
                        }

                        Draw.drawImageRegion(graphics, 133, 59 + col * 46 + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), 77 + offsetY + 46 * row + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), FighterTable.skillTileClips[spriteIndex][0], FighterTable.skillTileClips[spriteIndex][1], FighterTable.skillTileClips[spriteIndex][2], FighterTable.skillTileClips[spriteIndex][3], 20, 0);
                    }

                    // The portrait image is 18 + hero, one per layout. Flag [2] is halved to pick the
                    // skillIconRects entry, so flags 4 and 5 both use entry 2.
                    Draw.drawImageRegion(graphics, 18 + hero, 63 + col * 46 + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), 80 + 46 * row + offsetY + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), FighterTable.skillIconRects[skillHero][FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][2] / 2][0], FighterTable.skillIconRects[skillHero][FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][2] / 2][1], FighterTable.skillIconRects[skillHero][FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][2] / 2][2], FighterTable.skillIconRects[skillHero][FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][2] / 2][3], 20, 0);

                    if (FighterTable.skillLockFlags[skillHero][FighterTable.skillGrid[hero][row][col]] == 1) {
                        Draw.drawImageRegion(graphics, 363, 63 + col * 46 + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), 80 + 46 * row + offsetY + (FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? -2 : 0), FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? 0 : 2, FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? 0 : 2, FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? 25 : 20, FighterTable.skillData[hero][FighterTable.skillGrid[hero][row][col]][1] == 1 ? 25 : 20, 20, 0);
                    }
                }
            }
        }

        // The cursor frame is drawn only on even frames while confirmDialog is set, and its colour
        // alternates every two frames.
        if (animFrame % 2 == 0) {
            if (confirmDialog) {
                graphics.setColor(animFrame % 4 / 2 == 0 ? 0x8BEAEE : 0xFFFFFF);
                // The cell under the skill cursor must not be -1; otherwise skillData is indexed with -1
                // and throws.
                if (FighterTable.skillData[hero][FighterTable.skillGrid[hero][skillCursor / 3][skillCursor % 3]][1] != 1) {
                    // Small cells get a 22x21 outline; large cells (flag 1) get a 28x28 outline 4
                    // px further out.
                    graphics.drawRect(63 + skillCursor % 3 * 46 - 1, 80 + 46 * (skillCursor / 3) + offsetY, 22, 21);
                } else {
                    graphics.drawRect(63 + skillCursor % 3 * 46 - 4, 80 + 46 * (skillCursor / 3) + offsetY - 4, 28, 28);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draw text split into fixed-width lines, scrolling it up after a delay.
     * @param text text
     * @param x x
     * @param y y
     * @param visibleHeight clipping limit
     * @param charsPerLine characters per line
     * @param lineSpacing line height
     * @param layer last argument passed to the text drawer
     * @param scrollStep scroll amount per call
     * @param color colour argument passed to the text drawer
     */
    public void drawScrollingText(String text, int x, int y, int visibleHeight, int charsPerLine, int lineSpacing, int layer, int scrollStep, int color) {
        int length = text.length();
        // charsPerLine must be positive. An exact multiple adds one more line: length 20 with charsPerLine 10 gives 3
        // lines, and the last substring is empty.
        int lineTotal = text.length() / charsPerLine + 1;
        int yOffset = 0;
        
        // A one-line text is moved up 10 px and always drawn; the visibility test below applies
        // only to longer text.
        if (lineTotal == 1) {
            yOffset = -10;
        }

        // Scrolling starts after 30 calls and holds while popupShowing or requirementPopupShown is set.
        if (textScrollTicks >= 30 && ! popupShowing && ! requirementPopupShown) {
            textScrollOffset -= scrollStep;
        }

        for (int line = 0; line < lineTotal; line++) {
            if (lineTotal != 1) {
                if (y + line * lineSpacing + textScrollOffset + yOffset < y + yOffset - visibleHeight || line * lineSpacing + textScrollOffset + lineSpacing > 0) {
                    continue;
                }
            }
            
            Draw.drawText(Draw.KIND_TEXT, text.substring(line * charsPerLine, length < (line + 1) * charsPerLine ? length : (line + 1) * charsPerLine), x, y + line * lineSpacing + textScrollOffset + yOffset, 20, color, layer);
            
            // Once the last line has risen above the window top, the offset returns to 0, which
            // places every line below y, so the text starts over from the bottom.
            if (textScrollTicks >= 30 && line == lineTotal - 1 && y + line * lineSpacing + textScrollOffset + yOffset < y - visibleHeight + 5) {
                textScrollOffset = 0;
            }
        }

        // textScrollTicks counts calls and is the delay measure checked above.
        textScrollTicks++;
    }

    /**
     * Draw menu panels.
     * @param graphics graphics
     * @param hero layout index
     * @param offsetY Y offset
     */
    public void drawSkillTreePanels(Graphics graphics, int hero, short offsetY) {
        // Each case paints the coloured bands, connecting lines and section headers of one skill
        // layout, all shifted by offsetY; any other value draws nothing.
        switch (hero) {
            case 0:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 260 + offsetY, 190, 174);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 440 + offsetY, 190, 139);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(119, 83 + offsetY, 119, 468 + offsetY);
                graphics.drawLine(60, 136 + offsetY, 119, 136 + offsetY);
                graphics.drawLine(109, 276 + offsetY, 165, 276 + offsetY);
                graphics.drawLine(60, 320 + offsetY, 165, 320 + offsetY);
                graphics.drawLine(109, 460 + offsetY, 165, 460 + offsetY);
                graphics.drawLine(165, 334 + offsetY, 165, 448 + offsetY);
                graphics.drawLine(73, 146 + offsetY, 73, 312 + offsetY);
                graphics.drawLine(165, 280 + offsetY, 165, 309 + offsetY);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);

                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 247 + offsetY + 183, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 183, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 183, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 183, 31, 0, 45, 13, 17, 0);
                break;
            // Layout 1 uses three bands of 138, 138 and 139 px, so its section headers sit at 201
            // and 339.
            case 1:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 138);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 201 + offsetY, 190, 138);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 339 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(73, 99 + offsetY, 73, 219 + offsetY);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 99 + offsetY, 120, 360 + offsetY);
                graphics.drawLine(165, 235 + offsetY, 165, 360 + offsetY);
                graphics.drawLine(73, 138 + offsetY, 120, 138 + offsetY);
                graphics.drawLine(73, 228 + offsetY, 165, 228 + offsetY);
                graphics.drawLine(73, 275 + offsetY, 120, 275 + offsetY);
                graphics.drawLine(120, 366 + offsetY, 165, 366 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 201 + offsetY + 138, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 201 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY + 138, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY + 138, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY + 138, 31, 0, 45, 13, 17, 0);
                break;
            // Layout 2 uses two 184 px bands and a 139 px band, with headers at 247 and 431.
            case 2:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 247 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 431 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 89 + offsetY, 120, 432 + offsetY);
                graphics.drawLine(165, 276 + offsetY, 165, 462 + offsetY);
                graphics.drawLine(73, 135 + offsetY, 73, 320 + offsetY);
                graphics.drawLine(120, 275 + offsetY, 165, 275 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 120, 320 + offsetY);
                graphics.drawLine(73, 138 + offsetY, 120, 138 + offsetY);
                graphics.drawLine(120, 461 + offsetY, 165, 461 + offsetY);
                graphics.drawLine(120, 554 + offsetY, 165, 554 + offsetY);
                graphics.drawLine(120, 367 + offsetY, 165, 367 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 431 + offsetY, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 184, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 184, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 184, 31, 0, 45, 13, 17, 0);
                break;
            // Layout 3 starts its third band at 385 while the second band is 184 px high, so the
            // two overlap from 385 to 431.
            case 3:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 247 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 385 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 135 + offsetY, 168, 135 + offsetY);
                graphics.drawLine(73, 276 + offsetY, 120, 276 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 168, 320 + offsetY);
                graphics.drawLine(73, 411 + offsetY, 120, 411 + offsetY);
                graphics.drawLine(120, 90 + offsetY, 120, 411 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 73, 411 + offsetY);
                graphics.drawLine(165, 135 + offsetY, 165, 320 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 385 + offsetY, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 138, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 138, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 138, 31, 0, 45, 13, 17, 0);
                break;
            // Layout 4 uses a 138 px first band, then a 184 px band from 201 and a 139 px band
            // from 385.
            case 4:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 138);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 201 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 385 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 90 + offsetY, 120, 168 + offsetY);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(73, 229 + offsetY, 73, 320 + offsetY);
                graphics.drawLine(165, 90 + offsetY, 165, 138 + offsetY);
                graphics.drawLine(165, 229 + offsetY, 165, 415 + offsetY);
                graphics.drawLine(120, 505 + offsetY, 120, 593 + offsetY);
                graphics.drawLine(120, 138 + offsetY, 165, 138 + offsetY);
                graphics.drawLine(73, 229 + offsetY, 165, 229 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 165, 320 + offsetY);
                graphics.drawLine(120, 593 + offsetY, 165, 593 + offsetY);
                graphics.drawLine(120, 320 + offsetY, 120, 412 + offsetY);
                graphics.drawLine(120, 415 + offsetY, 165, 415 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 201 + offsetY + 184, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 201 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY + 184, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY + 184, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY + 184, 31, 0, 45, 13, 17, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Check whether fewer than two of the first three slots are filled.
     * @return true if more slots need to be filled
     */
    public boolean needsMoreSlots() {
        boolean result = false;
        int count = 0;

        for (int i = 0; i < 3; i++) {
            if (partySlots[i] != -1) {
                count++;
            }
        }
        if (count < 2) {
            result = true;
        }

        return result;
    }

    /**
     * Populate itemNames array for the selected category.
     */
    public void loadCraftNames() {
        pageIndex = 0;
        cursorIndex = 0;
        cursorRow = 0;
        // The array is rebuilt to the category length (9, 6 or 8). frameCount must be 0-2, or
        // craftProducts throws.
        itemNames = new String[craftProducts[frameCount].length];
        for (int i = 0; i < itemNames.length; i++) {
            // Each name comes from GameWorld.items[product id].name.
            itemNames[i] = GameWorld.items[craftProducts[frameCount][i]].name;
        }
    }

    /**
     * Reset counters.
     */
    public void resetCraftTabs() {
        tabLayers = new byte[]{11, 9, 7};
        columnIndex = 0;
        previousTab = 1;
        costBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Check whether any entry with the given item id has at least the given quantity.
     * @param itemId item id
     * @param min min quantity
     * @return result
     */
    public static boolean hasItemAtLeast(int itemId, int min) {
        boolean found = false;
        // No early exit: every entry is checked. Column 2 holds the item id and column 0 the
        // quantity. An empty table returns false.
        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][2] == itemId && GameWorld.bagRows[i][0] >= min) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Apply the given value to every entry with the given item id.
     * @param itemId item id
     * @param amount value to apply
     */
    public void consumeItems(int itemId, int amount) {
        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][2] == itemId) {
                // Each matching row receives the full amount, not a share of it; the byte 0 and
                // false are passed on to takeFromBagRow unchanged.
                GameWorld.takeFromBagRow(i, amount, (byte) 0, false);
            }
        }
    }

    /**
     * Find the last entry with the given item id.
     * @param itemId item id
     * @return index of the last matching entry, or 0 if none
     */
    public static short lastBagRowOf(int itemId) {
        short row = 0;
        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][2] == itemId) {
                // Later matches overwrite earlier ones, so the last row wins; no match and a match
                // at row 0 both return 0.
                row = (short) i;
            }
        }
        return row;
    }

    /**
     * Find the first entry with the given item id and how much it lacks of the given quantity.
     * @param itemId item id
     * @param min min quantity
     * @return missing quantity and index of the entry, or min and -1 if none found
     */
    public byte[] findItemShortfall(byte itemId, byte min) {
        byte[] result = new byte[]{0, 0};
        boolean found = false;

        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][2] == itemId) {
                // A row that already holds min or more leaves result[0] at 0; min 5 with 3 held
                // gives a shortfall of 2.
                if (GameWorld.bagRows[i][0] < min) {
                    result[0] = (byte) (min - GameWorld.bagRows[i][0]);
                }
                result[1] = (byte) i;
                found = true;
                // Setting i to the last index ends the loop after this pass, so only the first
                // matching row is reported.
                i = GameWorld.bagRows.length - 1;
            }
        }

        if (! found) {
            result[0] = min;
            result[1] = - 1; // slot not found
        }

        return result;
    }

    public void drawCraftMenu(int x, int y, String[] names) {
        drawBackground();
        // The selected product's recipe: (item id, count) pairs, four or six bytes long.
        byte[] recipe = FighterTable.recipes[craftProducts[frameCount][cursorIndex]];
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 260, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        Draw.drawLine(Draw.KIND_LINE, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        // Cursor arrow and orange outline on cursorRow, rows 25 px apart.
        Draw.drawClip(135, x + 13, y + 67 + cursorRow * 25, FighterTable.uiClips[28], 20, (byte) 0, 30);
        Draw.drawRect(Draw.KIND_RECT, x + 24, y + 64 + cursorRow * 25, 167, 21, false, 20, 16742400, 17);
        Draw.drawText(Draw.KIND_TEXT, names[cursorIndex], x + 120, y + 208 - 13, 17, 0, 100);
        if (!showingDescription) {
            // recipe holds (material id, count) pairs
            Draw.drawText(Draw.KIND_TEXT, GameWorld.items[recipe[0]].name, x + 24, y + 234, 36, 0, 100);
            Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("").append(recipe[1]).toString(), x + 24 + 100, y + 234, 36, 0, 100);
            for (int row = 0; row < 3; row++) {
                // One star per ingredient row; the third only when the recipe has three
                // ingredients.
                if (recipe.length == 6 || row != 2) {
                    Draw.drawText(Draw.KIND_TEXT, "*", x + 24 + 80, y + 237 + row * 20, 36, 0, 100);
                }
            }
            Draw.drawText(Draw.KIND_TEXT, GameWorld.items[recipe[2]].name, x + 24, y + 254, 36, 0, 100);
            Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("").append(recipe[3]).toString(), x + 24 + 100, y + 254, 36, 0, 100);
            if (recipe.length == 6) {
                Draw.drawText(Draw.KIND_TEXT, GameWorld.items[recipe[4]].name, x + 24, y + 274, 36, 0, 100);
                Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("").append(recipe[5]).toString(), x + 24 + 100, y + 274, 36, 0,
                        100);
            }
        } else {
            drawWrappedText(GameWorld.items[craftProducts[frameCount][cursorIndex]].description, x + 24, y + 234, 0, 200, 8, 36);
        }
        // The current tab uses clip 22 and the others clip 1. Their layers come from tabLayers, so
        // the current tab overlaps its neighbours.
        Draw.drawClip(135, x + 18, y + 42, FighterTable.uiClips[frameCount == 0 ? 22 : 1], 20, (byte) 0, tabLayers[0]);
        Draw.drawRegion(153, x + 20, y + 45, 0, 0, 56, 14, 20, (byte) 0, tabLayers[0] + 1);
        Draw.drawClip(135, x + 18 + 63, y + 42, FighterTable.uiClips[frameCount == 1 ? 22 : 1], 20, (byte) 0, tabLayers[1]);
        Draw.drawRegion(153, x + 85, y + 45, 0, 14, 56, 14, 20, (byte) 0, tabLayers[1] + 1);
        Draw.drawClip(135, x + 18 + 63 + 63, y + 42, FighterTable.uiClips[frameCount == 2 ? 22 : 1], 20, (byte) 0, tabLayers[2]);
        Draw.drawRegion(153, x + 149, y + 45, 0, 28, 56, 14, 20, (byte) 0, tabLayers[2] + 1);
        Draw.drawImage(284, x + 22, y + 194, 20, (byte) 0, 18);
        Draw.drawImage(284, x + 21 + 168, y + 194, 20, (byte) 1, 18);
        Draw.drawRect(Draw.KIND_RECT, x + 49, y + 194, 140, 20, true, 20, 3063509, 18);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 194, 196, 87, false, 20, 1713727, 17);
        for (int row = 0; row < 5; row++) {
            Draw.drawLine(Draw.KIND_LINE, x + 21, y + 87 + row * 25, x + 21 + 180, y + 87 + row * 25, 20, 3063509, 7);
            Draw.drawClip(135, x + 22 + 158, y + 88 + row * 25, FighterTable.uiClips[26], 36, (byte) 0, 10);
        }
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 190, 196, 2, true, 20, 2523318, 7);
        if (names.length > 1) {
            drawScrollBar(x + 209, y + 63 - 5, 115);
            // Thumb: 115 / (count - 1) px per entry, with the last entry pinned at 105; nine
            // entries put entry 4 at 56.
            Draw.drawClip(135, x + 209, y + 65 + (cursorIndex == names.length - 1 ? 105 : 115 / (names.length - 1) * cursorIndex), FighterTable.uiClips[23], 20,
                    (byte) 0, 180);
        }
        // At most five rows are shown from pageIndex, cut short at the end of the list.
        for (int index = pageIndex; index < (pageIndex + 5 <= names.length ? pageIndex + 5 : names.length); index++) {
            byte[] entryRecipe = FighterTable.recipes[craftProducts[frameCount][index]];
            // Names are coloured by whether every ingredient is held in the needed quantity.
            boolean hasAll = entryRecipe.length == 6
                    ? hasItemAtLeast(entryRecipe[0], entryRecipe[1]) && hasItemAtLeast(entryRecipe[2], entryRecipe[3]) && hasItemAtLeast(entryRecipe[4], entryRecipe[5])
                    : hasItemAtLeast(entryRecipe[0], entryRecipe[1]) && hasItemAtLeast(entryRecipe[2], entryRecipe[3]);
            Draw.drawText(Draw.KIND_TEXT, names[index], x + 61, y + 83 + 25 * (index - pageIndex), 36, hasAll ? 3038870 : 3063509, 100);
        }
        if (requirementPopupShown) {
            drawFrame(TileMap.cameraX + 70, TileMap.cameraY + 160 - 60, 100, 80, 110);
            Draw.drawText(Draw.KIND_TEXT, "\u7f3a\u5c11\u6750\u6599", x + 120, y + 104, 17, 0, 112);
            // Only ingredients with a non-zero shortfall get a line in the popup, 20 px apart.
            if (costBuf[1] != 0) {
                Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append(GameWorld.items[costBuf[0]].name).append("*").append(costBuf[1]).toString(), x + 70 + 5,
                        y + 129 - 9, 20, 0, 112);
            }
            if (costBuf[3] != 0) {
                Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append(GameWorld.items[costBuf[2]].name).append("*").append(costBuf[3]).toString(), x + 70 + 5,
                        y + 129 + 20 - 9, 20, 0, 112);
            }
            if (costBuf[5] != 0) {
                Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append(GameWorld.items[costBuf[4]].name).append("*").append(costBuf[5]).toString(), x + 70 + 5,
                        y + 129 + 40 - 9, 20, 0, 112);
            }
        }
        // The hint blinks white every third frame and names the view the 0 key switches to.
        Draw.drawText(Draw.KIND_TEXT,
                new StringBuffer().append("0\u952e\u770b").append(showingDescription ? "\u539f\u6599" : "\u7b80\u4ecb").toString(),
                x + 120, y + 320 - 25, 33, animFrame % 3 == 0 ? 16777215 : 12301493, 20);
        drawButtons(x, y);
    }

    public void drawTaskLog(int x, int y, String[] names) {
        drawBackground();
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 104, 48, 26, 20, (byte) 0, 22);
        Draw.drawRegion(279, x + 27, TileMap.cameraY + 59, 0, 0, 41, 14, 36, (byte) 0, 22);
        Draw.drawRegion(279, x + 93, TileMap.cameraY + 59, 0, 14, 41, 14, 36, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        Draw.drawLine(Draw.KIND_LINE, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        // Tab clip and layer depend on frameCount so the active tab overlaps the other.
        Draw.drawClip(135, x + 18, y + 42, FighterTable.uiClips[frameCount == 0 ? 22 : 1], 20, (byte) 0, frameCount == 0 ? 8 : 7);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 62, 196, 219, false, 20, 0, 6);
        if (taskDetailShown != 1) {
            // Up to nine task rows, 24 px apart, starting at pageIndex.
            for (int index = pageIndex; index < (pageIndex + 9 <= names.length ? pageIndex + 9 : names.length); index++) {
                Draw.drawText(Draw.KIND_TEXT, names[index], x + 32, y + 84 + (index - pageIndex) * 24, 36, 0, 1000);
            }
            for (int row = 0; row < 9; row++) {
                Draw.drawLine(Draw.KIND_LINE, x + 21, y + 87 + row * 24, x + 21 + 180, y + 87 + row * 24, 20, 3063509, 7);
                Draw.drawClip(135, x + 22 + 158, y + 88 + row * 24, FighterTable.uiClips[26], 36, (byte) 0, 10);
            }
            drawScrollBar(x + 209, y + 63 - 5, 242);
            if ((frameCount == 0 ? currentTaskCount : finishedTaskCount) > 0) {
                // Thumb: 214 / count px per entry, with the last entry pinned at 204.
                Draw.drawClip(135, x + 209, y + 65 + (cursorIndex == (frameCount == 0 ? currentTaskCount : finishedTaskCount) - 1 ? 204 : 214 / (frameCount == 0 ? currentTaskCount : finishedTaskCount) * cursorIndex),
                        FighterTable.uiClips[23], 20, (byte) 0, 180);
            }
            Draw.drawClip(135, x + 13, y + 67 + 1 + cursorRow * 24, FighterTable.uiClips[28], 20, (byte) 0, 30);
            Draw.drawRect(Draw.KIND_RECT, x + 24, y + 64 + 1 + cursorRow * 24, 167, 21, false, 20, 16742400, 17);
        } else {
            // In the detail view a title bar replaces the list.
            Draw.drawClip(135, x + 23 + 105, y + 64, FighterTable.uiClips[25], 20, (byte) 0, 10);
            Draw.drawRect(Draw.KIND_RECT, x + 23, y + 64, 105, 22, true, 20, 3063509, 11);
        }
        Draw.drawClip(135, x + 14, y + 38, FighterTable.uiClips[6], 20, (byte) 0, 10);
        Draw.drawClip(135, x + 18 + 63, y + 42, FighterTable.uiClips[frameCount == 1 ? 22 : 1], 20, (byte) 0, frameCount == 0 ? 7 : 8);
        if (taskDetailShown == 1 && names.length > 0) {
            Draw.drawText(Draw.KIND_TEXT, names[cursorIndex], x + 32, y + 84, 36, 0, 1000);
            // The description id comes from the list for the current tab, so cursorIndex must be
            // within that tab's count.
            String[] parts = splitText(FighterTable.taskDescriptions[frameCount == 0 ? currentTasks[cursorIndex] : finishedTasks[cursorIndex]], 10);
            StringBuffer joined = new StringBuffer();
            for (int part = 0; part < parts.length; part++) {
                joined.append(parts[part]);
            }
            parseColoredText(ScriptRunner.expandTags(joined.toString()));
            int offsetX = 32;
            int offsetY = 58;
            int rows = 7;
            int columns = 7;
            // Cells are 7 per row and 7 rows per page. The page count is cells / 49 + 1, so 60
            // cells give 2 pages, and exactly 49 cells also give 2, the second one empty.
            pageCount = textCells.length / (rows * columns) + 1;
            int first = currentPage * rows * columns;
            for (int cell = first; cell < (currentPage + 1) * rows * columns && cell < textCells.length; cell++) {
                // The column comes from the cell index and the row from its offset within the
                // page. Both advance by lineHeight, so cells are square.
                Draw.drawText(Draw.KIND_TEXT, textCells[cell], x + offsetX + 15 + cell % columns * lineHeight, y + offsetY + 45 + (cell - first) / columns * lineHeight, 36, colorFor(cellColors[cell]),
                        40);
            }
            // Arrows show only when an earlier or a later page exists.
            if (currentPage != 0) {
                drawDirectionArrow(x + offsetX + 78, y + offsetY + 178, 3, 40);
            }
            if (currentPage != pageCount - 1) {
                drawDirectionArrow(x + offsetX + 98, y + offsetY + 178, 1, 40);
            }
        }
        drawButtons(x, y);
    }

    public void drawArenaBoard(int x, int y) {
        drawBackground();
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 234, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 46, 201, 228, 5);
        Draw.drawClip(135, x + 187, y + 274 - 15, FighterTable.uiClips[24], 36, (byte) 0, 200);
        Draw.drawClip(135, x + 23 + 105, y + 50, FighterTable.uiClips[25], 20, (byte) 0, 10);
        Draw.drawRect(Draw.KIND_RECT, x + 23, y + 50, 105, 22, true, 20, 3063509, 11);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 48, 196, 39, false, 20, 1713727, 11);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 92, 196, 179, false, 20, 1713727, 11);
        Draw.drawRect(Draw.KIND_RECT, x + 20, y + 89, 199, 2, true, 20, 3063509, 11);
        Draw.drawRegion(278, x + 122, y + 73, 0, 0, 29, 12, 20, (byte) 0, 2);
        // The star count and ticket cost are both indexed by challengeIndex.
        for (int star = 0; star < challengeStars[challengeIndex]; star++) {
            Draw.drawImage(357, x + 154 + star * 12, y + 73, 20, (byte) 0, 2);
        }
        Draw.drawOutlinedText(Draw.KIND_TEXT, challengeTitles[challengeIndex], x + 23, y + 54, 20, 15721683, 3038870, 1000);
        Draw.drawOutlinedText(Draw.KIND_TEXT,
                new StringBuffer().append("\u9700\u62db\u5f85\u5238\uff1a").append(ticketCosts[challengeIndex]).append("\u5f20").toString(),
                x + 23 + 14, y + 222, 20, 15721683, 3038870, 1000);
        drawWrappedText(challengeTexts[challengeIndex], x + 36, y + 115, 3038870, 100, 10, 36);
        // The '<<' and '>>' hints blink and disappear at the first and last challenge; the right
        // key stops at challengeTitles.length - 1.
        if (challengeIndex != 0) {
            Draw.drawText(Draw.KIND_TEXT, "<<", TileMap.cameraX + 120 - 4, TileMap.cameraY + 320 - 58, 40, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (challengeIndex != challengeTitles.length - 1) {
            Draw.drawText(Draw.KIND_TEXT, ">>", TileMap.cameraX + 120 + 4, TileMap.cameraY + 320 - 58, 36, animFrame % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawButtons(x, y);
    }

    /**
     * This returns formation editing to mode 0 and clears the blink, dialog and swap state. A
     * swapSource of -1 makes no slot blink.
     */
    public void resetFormationState() {
        formationStep = 0;
        editArmed = false;
        swapSource = -1;
        confirmDialog = false;
        swapYesSelected = true;
        swapCancelPending = false;
    }

    public void drawFormationMenu(int x, int y, String[] names) {
        drawBackground();
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 26, 48, 26, 20, (byte) 0, 22);
        Draw.drawImage(282, x + 20, y + 44, 20, (byte) 0, 2);
        Draw.drawImage(282, x + 129, y + 44, 20, (byte) 0, 2);
        drawFrame(x + 20, y + 108, 200, 180, 5);
        drawButtons(x, TileMap.cameraY);
        Draw.drawRegion(277, x + 32, y + 52, 0, 12, 28, 12, 20, (byte) 0, 2);
        Draw.drawRegion(277, x + 141, y + 52, 0, 0, 28, 12, 20, (byte) 0, 2);
        // Box holding the three tactic rows of the selected member.
        Draw.drawRect(Draw.KIND_RECT, x + 24 + 67, y + 112, 126, 68, false, 20, 3038870, 11);
        for (int row = 0; row < 3; row++) {
            Draw.drawClip(135, x + 92, y + 119 + 3 + row * 22, FighterTable.uiClips[30], 20, (byte) 0, 6);
            Draw.drawLine(Draw.KIND_LINE, x + 92, y + 132 + 3 + row * 22, x + 92 + 124, y + 132 + 3 + row * 22, 20, 3063509, 7);
            if (row != 2) {
                Draw.drawLine(Draw.KIND_LINE, x + 92, y + 133 + 3 + row * 22, x + 92 + 124, y + 133 + 3 + row * 22, 20, 16514039, 7);
            }
        }
        // Step 2: the arrow and blinking outline follow cursorIndex through the option rows, 24 px
        // apart.
        if (formationStep == 2) {
            Draw.drawClip(135, x + 13, y + 123 + 68 + cursorIndex * 24, FighterTable.uiClips[28], 20, (byte) 0, 30);
            // animFrame % 8 / 4 is 0 for four frames and 1 for the next four, giving an
            // eight-frame blink.
            if (animFrame % 8 / 4 == 0) {
                Draw.drawRect(Draw.KIND_RECT, x + 24, y + 120 + 68 + cursorIndex * 24, 167, 21, false, 20, 16742400, 17);
            }
        }
        // Steps 0 and 1: the outline marks tacticRow, steady at step 0 and blinking at step 1.
        if (formationStep != 2) {
            Draw.drawClip(135, x + 13 + 68, y + 123 + tacticRow * 22 - 74 + 68, FighterTable.uiClips[28], 20, (byte) 0, 30);
            if (animFrame % 8 / 4 == 0 && formationStep == 1 || formationStep == 0) {
                Draw.drawRect(Draw.KIND_RECT, x + 24 + 68, y + 120 + tacticRow * 22 - 74 + 68, 124, 21, false, 20, 16742400, 17);
            }
        }
        for (int row = 0; row < 4; row++) {
            Draw.drawClip(135, x + 176, y + 197 + row * 24, FighterTable.uiClips[26], 20, (byte) 0, 16);
            Draw.drawRect(Draw.KIND_RECT, x + 25, y + 210 + row * 24, 151, 1, true, 20, 3063509, 16);
        }
        Draw.drawRect(Draw.KIND_RECT, x + 22, y + 183, 195, 2, true, 20, 2523318, 11);
        Draw.drawRect(Draw.KIND_RECT, x + 24, y + 186, 191, 97, false, 20, 1713727, 11);
        drawScrollBar(x + 205, y + 179, 90);
        // The thumb moves 90 / 3 = 30 px per option, since each tactic row has four labels.
        Draw.drawClip(135, x + 205, y + 181 + 90 / (tacticLabels[tacticRow].length - 1) * cursorIndex, FighterTable.uiClips[23], 20, (byte) 0, 180);
        for (int row = 0; row < 3; row++) {
            Draw.drawRegion(277, x + 94, y + 135 + row * 22, 0, 24 + row * 12, 28, 12, 36, (byte) 0, 30);
        }
        // Details show only for a filled slot, so frameCount must be a valid partySlots index
        // 0..6.
        if (partySlots[frameCount] != -1) {
            for (int row = 0; row < 4; row++) {
                drawWrappedText(tacticLabels[chosenTacticRow][row], x + 141 - 114, y + 130 + 82 + row * 24, 3038870, 100, 10, 36);
            }
            for (int row = 0; row < 3; row++) {
                // memberTactics[member][row] selects which text of that option row the member
                // currently has.
                drawWrappedText(tacticLabels[row][memberTactics[partySlots[frameCount]][row]], x + 141, y + 135 + row * 22, 3038870, 30, 10, 36);
            }
        }
        for (int slot = 0; slot < partySlots.length; slot++) {
            // Slot 3 is hidden on tab 6, and slot 6 only appears when frameCount is above 5. Both
            // conditions must match the placeholder branch below.
            if (partySlots[slot] != -1 && (frameCount != 6 || slot != 3)) {
                if ((frameCount > 5 || slot != 6) && (swapSource == slot && animFrame % 8 / 4 == 0 || swapSource != slot)) {
                    // Active slots 0..2 start at x + 28 and reserve slots at x + 63, both stepping
                    // 25 px per slot, which leaves a gap between the groups; on tab 6 the reserve
                    // group shifts 25 px left.
                    Draw.drawRegion(159, x + (slot < 3 ? 28 : 63) + (frameCount == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 69, partySlots[slot] * 24, 0,
                            24, 25, 20, (byte) 0, 22);
                }
            } else if ((slot != 3 || frameCount != 6) && (slot != 6 || slot == 6 && frameCount == 6) && partySlots[slot] == -1) {
                // An empty slot draws a placeholder square, brighter when it is the selected slot.
                Draw.drawRect(Draw.KIND_RECT, x + (slot < 3 ? 28 : 63) + (frameCount == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 70, 24, 24, true,
                        20, 9169646, 22);
                Draw.drawRect(Draw.KIND_RECT, x + 1 + (slot < 3 ? 28 : 63) + (frameCount == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 70 + 1, 22,
                        22, true, 20, frameCount == slot ? 14536898 : 8748404, 22);
            }
        }
        if (!editArmed) {
            // The arrow position clamps frameCount to 5, so tab 6 puts the arrows where tab 5 puts
            // them.
            Draw.drawClip(137, x + ((frameCount >= 5 ? 5 : frameCount) < 3 ? 20 : 55) + (frameCount >= 5 ? 5 : frameCount) * 25 - animFrame % 8 / 4, TileMap.cameraY + 8 + 69,
                    FighterTable.arrowClips[4], 20, (byte) 0, 22);
            Draw.drawClip(137, x + ((frameCount >= 5 ? 5 : frameCount) < 3 ? 51 : 86) + (frameCount >= 5 ? 5 : frameCount) * 25 + animFrame % 8 / 4, TileMap.cameraY + 8 + 69,
                    FighterTable.arrowClips[4], 20, (byte) 1, 22);
        }
        if (partySlots[frameCount] != -1) {
            // The portrait index swaps party ids 2 and 3, the same mapping as portraitIds.
            Draw.drawClip(74 + (partySlots[frameCount] == 2 ? (byte) 3 : partySlots[frameCount] == 3 ? (byte) 2 : partySlots[frameCount]), x + 26 - 4, y + 183,
                    smallPortraitClips[partySlots[frameCount] == 2 ? (byte) 3 : partySlots[frameCount] == 3 ? (byte) 2 : partySlots[frameCount]], 36, (byte) 0, 7);
        }
        // Swap prompt; the answer matching swapYesSelected is drawn in red.
        if (confirmDialog) {
            drawFrame(TileMap.cameraX + 40, TileMap.cameraY + 160 - 60, 150, 60, 40);
            Draw.drawText(Draw.KIND_TEXT, "\u662f\u5426\u53d8\u66f4\u961f\u4f0d", x + 63, y + 109, 20, 0, 100);
            Draw.drawText(Draw.KIND_TEXT, "\u662f", x + 66, y + 139, 20, swapYesSelected ? 16711680 : 0, 100);
            Draw.drawText(Draw.KIND_TEXT, "\u5426", x + 154, y + 139, 20, !swapYesSelected ? 16711680 : 0, 100);
        }
    }

    public void drawScrollBar(int x, int y, int height) {
        // Top cap, a body strip from image 249 drawn with transform 5 and height px long, and a
        // bottom cap at y + 9 + height.
        Draw.drawRegion(135, x, y, 94, 38, 11, 13, 20, (byte) 6, 26);
        Draw.drawRegion(249, x + 1, y + 10, 0, 0, height, 11, 20, (byte) 5, 25);
        Draw.drawRegion(135, x, y + 9 + height, 94, 38, 11, 13, 20, (byte) 5, 26);
    }
    
    // Detail screen of the party member selected by statusHero
    private void drawDetailPanel(int x, int y, Fighter fighter) {
        drawBackground();
        Draw.drawImage(0, x, TileMap.cameraY, 20, (byte)0, 20);
        Draw.drawRegion(276, x + 66, TileMap.cameraY + 2, 0, 52, 48, 26, 20, (byte)0, 22);

        int i;
        // Heads for up to five party ids across the top bar.
        for(i = 0; i < 5; ++i) {
            if (i <= this.game.party_ids.length - 1) {
                Draw.drawRegion(159, x + 114 + i * 24, TileMap.cameraY, this.game.party_ids[i] * 24, 0, 24, 25, 20, (byte)0, 22);
            }
        }

        if (!confirmMode) {
            Draw.drawClip(137, x + 106 + statusHero * 24 - animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.arrowClips[4], 20, (byte)0, 22);
            Draw.drawClip(137, x + 137 + statusHero * 24 + animFrame % 8 / 4, TileMap.cameraY + 8, FighterTable.arrowClips[4], 20, (byte)1, 22);
        }

        Clock.drawFrame(x + 11, y + 46, 70, 108, 5);

        // Seven stat labels 15 px apart, with divider lines between them.
        for(i = 0; i < 7; ++i) {
            Draw.drawClip(135, x + 92, y + 48 + i * 15, FighterTable.uiClips[30], 20, (byte)0, 6);
            Draw.drawRegion(277, x + 96, y + 49 + i * 15, 28, i * 12, 28, 12, 20, (byte)0, 6);
            if (i != 6) {
                Draw.drawLine(Draw.KIND_LINE, x + 92, y + 61 + i * 15, x + 92 + 137, y + 61 + i * 15, 20, 3063509, 7);
                Draw.drawLine(Draw.KIND_LINE, x + 92, y + 62 + i * 15, x + 92 + 137, y + 62 + i * 15, 20, 16514039, 7);
            }
        }

        Draw.drawRect(Draw.KIND_RECT, x + 13, y + 113, 65, 38, false, 20, 1713727, 7);
        Draw.drawRect(Draw.KIND_RECT, x + 20 - 5, y + 141 - 10, 61, 19, true, 20, 16514039, 7);
        Draw.drawClip(135, x + 19 - 5, y + 124 - 10, FighterTable.uiClips[2], 20, (byte)0, 6);
        Draw.drawRegion(135, x + 19 + 28 - 5, y + 124 - 10, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawClip(135, x + 57 - 7, y + 124 - 10, FighterTable.uiClips[2], 20, (byte)1, 6);
        // Right-aligned "experience / nextLevelExp": each digit is 11px wide, so a three-digit nextLevelExp puts the
        // separator 33px left of x+220 and ends experience 10px further left.
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].experience, 150, 0, x + 220 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].nextLevelExp).toString().length() * 11 + 10), y + 177, 11, 11, 0, 1, 2100);
        Draw.drawRegion(150, x + 220 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].nextLevelExp).toString().length() * 11, y + 177, 110, 0, 11, 11, 36, (byte)0, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].nextLevelExp, 150, 0, x + 220, y + 177, 11, 11, 0, 1, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].baseSpeed, 150, 0, x + 220 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].baseRange).toString().length() * 11 + 10), y + 197, 11, 11, 0, 1, 2100);
        Draw.drawRegion(150, x + 220 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].baseRange).toString().length() * 11, y + 197, 110, 0, 11, 11, 36, (byte)0, 2100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].baseRange, 150, 0, x + 220, y + 197, 11, 11, 0, 1, 2100);
        Clock.drawFrame(x + 90, y + 46, 142, 108, 5);
        // Fill width is experience * 207 / nextLevelExp, truncated; experience 35 with nextLevelExp 70 gives 103px. A zero
        // nextLevelExp or baseRange throws ArithmeticException.
        drawGauge(x + 10, y + 171, 0, 207, this.game.fighters[this.game.party_ids[statusHero]].experience * 207 / this.game.fighters[this.game.party_ids[statusHero]].nextLevelExp);
        drawGauge(x + 10, y + 189, 1, 207, this.game.fighters[this.game.party_ids[statusHero]].baseSpeed * 207 / this.game.fighters[this.game.party_ids[statusHero]].baseRange);
        Draw.drawRegion(281, x + 10 + 15, y + 171 - 8, 0, 120, 30, 15, 20, (byte)0, 2011);
        if (!Stage.hideGaugeLabel) {
            // `portraitIds[statusHero]` picks a 15px-tall row of the label strip.
            Draw.drawRegion(281, x + 10 + 15, y + 189 - 8, 0, this.portraitIds[statusHero] * 15, 30, 15, 20, (byte)0, 2011);
        }

        int cursorX;
        // The two equipment slots are hidden once the skill panel is fully open.
        if (skillPanelPhase != 2) {
            Draw.drawRegion(263, x + 12, y + 223, 128, 0, 16, 16, 20, (byte)0, 100);
            Draw.drawRegion(263, x + 138 - 6, y + 223, 128, 0, 16, 16, 20, (byte)0, 100);
            Draw.drawClip(135, x + 10 - 10, y + 189 + 23, FighterTable.uiClips[0], 20, (byte)0, 6);
            Clock.drawFrame(x + 10 + 32 - 10, y + 189 + 23 + 5, 86, 27, 5);
            Draw.drawClip(135, x + 8 + 116 - 4, y + 189 + 23, FighterTable.uiClips[0], 20, (byte)0, 6);
            Clock.drawFrame(x + 8 + 32 + 116 - 4, y + 189 + 23 + 5, 86, 27, 5);
            // A slot shows its item name only when element 0 of the slot is non-zero; element 2 is
            // the equipment id.
            if (this.game.fighters[this.game.party_ids[statusHero]].equipSlots[0][0] != 0) {
                Draw.drawText(Draw.KIND_TEXT, (new StringBuffer().append("")).append(this.game.equips[this.game.fighters[this.game.party_ids[statusHero]].equipSlots[0][2]].name).toString(), x + 38, y + 222, 20, 0, 3000);
            }

            if (this.game.fighters[this.game.party_ids[statusHero]].equipSlots[1][0] != 0) {
                Draw.drawText(Draw.KIND_TEXT, (new StringBuffer().append("")).append(this.game.equips[this.game.fighters[this.game.party_ids[statusHero]].equipSlots[1][2]].name).toString(), x + 162 - 4, y + 222, 20, 0, 3000);
            }
        }

        // Blinking highlight for equipment slot 0 or 1 while confirmMode is set and the panel is
        // closed.
        if (frameCount == 0 && skillPanelPhase == 0 && animFrame % 8 / 4 == 0 && confirmMode) {
            Draw.drawRegion(130, x + 10 - 10, y + 189 + 22, 0, 0, 20, 39, 20, (byte)0, 6000);
            Draw.drawRegion(130, x + 30 - 10, y + 189 + 22, 0, 0, 20, 39, 20, (byte)1, 6000);
        }

        if (frameCount == 1 && skillPanelPhase == 0 && animFrame % 8 / 4 == 0 && confirmMode) {
            Draw.drawRegion(130, x + 10 + 112, y + 189 + 22, 0, 0, 20, 39, 20, (byte)0, 6000);
            Draw.drawRegion(130, x + 30 - 7 + 115, y + 189 + 22, 0, 0, 20, 39, 20, (byte)1, 6000);
        }

        Clock.drawFrame(x + 11 + 62 + 5, y + 189 + 23 + 39 + 5, 92, 22, 5);
        Draw.drawImage(122, x + 11 + 62 + 22, y + 189 + 23 + 39 + 9, 20, (byte)0, 12);
        Draw.drawClip(135, x + 11 + 62 + 8, y + 189 + 23 + 39 + 8, FighterTable.uiClips[2], 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 8 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 18 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawRegion(135, x + 11 + 62 + 28 + 28, y + 189 + 23 + 39 + 8, 55, 21, 10, 16, 20, (byte)0, 6);
        Draw.drawClip(135, x + 11 + 62 + 8 + 58, y + 189 + 23 + 39 + 8, FighterTable.uiClips[2], 20, (byte)1, 6);
        // frameCount 2 highlights the skill button below the slots.
        if (frameCount == 2 && skillPanelPhase == 0 && animFrame % 8 / 4 == 0) {
            Draw.drawRegion(130, x + 11 + 61, y + 189 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte)0, 6);
            Draw.drawRegion(130, x + 11 + 61 + 56 + 30, y + 189 + 23 + 33 + 5, 0, 0, 18, 18, 20, (byte)1, 6);
            Draw.drawRegion(130, x + 11 + 61, y + 189 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte)2, 6);
            Draw.drawRegion(130, x + 11 + 61 + 56 + 30, y + 189 + 23 + 33 + 15 + 5, 0, 0, 18, 18, 20, (byte)3, 6);
            Draw.drawLine(Draw.KIND_LINE, x + 90, y + 248 + 5, x + 154, y + 248 + 5, 20, 9764862, 7);
            Draw.drawLine(Draw.KIND_LINE, x + 90, y + 274 + 5, x + 154, y + 274 + 5, 20, 9764862, 7);
            Draw.drawClip(135, x + 11 + 62 + 38 + 5, y + 183 + 23 + 39 + 29 + 5 + animFrame % 8 / 4, FighterTable.uiClips[21], 20, (byte)0, 11);
        }

        int cursorY;
        // Open or moving skill panel: four icon frames in a diamond, 211 px below the normal
        // content, so they come into view as scrollOffset grows.
        if (skillPanelPhase != 0) {
            Draw.drawClip(135, x + 99 + 6, y + 78 + 211 + 5, FighterTable.uiClips[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 133 + 6, y + 112 + 211 + 5, FighterTable.uiClips[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 99 + 6, y + 147 + 211 + 5, FighterTable.uiClips[0], 20, (byte)0, 6);
            Draw.drawClip(135, x + 64 + 6, y + 112 + 211 + 5, FighterTable.uiClips[0], 20, (byte)0, 6);
            cursorX = 0;
            cursorY = 0;
            // frameCount picks the frame: 0 left, 1 top, 2 right, 3 bottom.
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

            if (skillPanelPhase != 0 && animFrame % 8 / 4 == 0) {
                Draw.drawRegion(130, cursorX, cursorY, 0, 0, 20, 39, 20, (byte)0, 6);
                Draw.drawRegion(130, cursorX + 20, cursorY, 0, 0, 20, 39, 20, (byte)1, 6);
            }
        }

        Clock.drawFrame(x + 17, y + 196 + 211, 206, 90, 5);
        Draw.drawClip(135, x + 17 + 7 - 5, y + 196 + 211 + 7 - 5, FighterTable.uiClips[2], 20, (byte)0, 6);
        Draw.drawClip(135, x + 17 + 7 + 174 - 5, y + 196 + 211 + 7 - 5, FighterTable.uiClips[2], 20, (byte)1, 6);
        Draw.drawRect(Draw.KIND_RECT, x + 47, y + 198 + 211, 146, 16, true, 20, 3063509, 7);
        Draw.drawRect(Draw.KIND_RECT, x + 19, y + 214 + 211, 202, 70, true, 20, 15721683, 7);
        // The same `portraitIds` value selects both the image (74 + n) and the `smallPortraitClips` row.
        Draw.drawClip(74 + this.portraitIds[statusHero], x + 85 - 75, y + 113, this.smallPortraitClips[this.portraitIds[statusHero]], 36, (byte)0, 7);
        // The bar under the portrait moves 10 px left for party id 1.
        int offsetX = this.game.party_ids[statusHero] == 1 ? -10 : 0;
        Draw.drawClip(146, x + 29 + offsetX, y + 150, this.barRects[this.game.party_ids[statusHero]], 36, (byte)0, 300);
        if (skillPanelPhase != 0) {
            // slots 2 and 3 only appear once specialLevel reaches 1 and 2
            for(int slot = 0; slot < 4; ++slot) {
                if ((this.game.fighters[this.game.party_ids[statusHero]].specialLevel >= 1 || slot != 2 && slot != 3) && (this.game.fighters[this.game.party_ids[statusHero]].specialLevel >= 2 || slot != 3)) {
                    Draw.drawRegion(228 + this.game.fighters[this.game.party_ids[statusHero]].characterId, x + anchorPoints[slot][0] + 7, y + anchorPoints[slot][1] + 211 - 8, slot * 20, 0, 20, 20, 36, (byte)0, 300);
                }
            }
        }

        // Level, hp/maxHp, energy, attack, defense, jump power and skill power, right-aligned at x
        // + 190 or x + 215 with 9 px digits.
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].charLevel, 151, 0, x + 190, y + 67 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].maxHp, 151, 0, x + 215, y + 82 - 8, 9, 9, 0, 1, 100);
        // The separator sits one 9 px digit width per maxHp digit left of x + 215, and hp ends 10
        // px further left.
        Draw.drawRegion(151, x + 215 - new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].maxHp).toString().length() * 9, y + 82 - 9, 90, 0, 7, 9, 36, (byte)0, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].hp, 151, 0, x + 215 - (new StringBuffer().append("").append(this.game.fighters[this.game.party_ids[statusHero]].maxHp).toString().length() * 9 + 10), y + 82 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].maxEnergy, 151, 0, x + 190, y + 97 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].attack, 151, 0, x + 190, y + 112 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].defense, 151, 0, x + 190, y + 127 - 8, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].jumpPower, 151, 0, x + 190, y + 140 - 5, 9, 9, 0, 1, 100);
        Draw.drawNumber(this.game.fighters[this.game.party_ids[statusHero]].skillPower, 151, 0, x + 190, y + 157 - 8, 9, 9, 0, 1, 100);
        // Same unlock rule as the skill icons: no description for slot 2 below specialLevel 1 or for
        // slot 3 below specialLevel 2. `skillTexts` needs four entries per character id.
        if ((this.game.fighters[this.game.party_ids[statusHero]].specialLevel >= 1 || frameCount != 2 && frameCount != 3) && (this.game.fighters[this.game.party_ids[statusHero]].specialLevel >= 2 || frameCount != 3)) {
            drawWrappedText((new StringBuffer().append("")).append(this.skillTexts[this.game.fighters[this.game.party_ids[statusHero]].characterId][frameCount]).toString(), x + 23, y + 218 + 211, 0, 1000, 10, 20);
        }

        if (this.optionPopupOpen) {
            System.out.println("isDisplay");
            int baseX = 32;
            int baseY = 58;
            int optionCount = 2;
            // With `optionCount` fixed at 2 this is always 1, and `rowOffset` below is always 52.
            this.optionMax = (byte)(optionCount - 1);
            int columnOffset;
            if (this.selectedEntry % this.columnCount < 4) {
                columnOffset = 45;
            } else {
                columnOffset = -9;
            }

            int rowOffset;
            if (optionCount == 1) {
                rowOffset = 61;
            } else if (optionCount == 2) {
                rowOffset = 52;
            } else {
                rowOffset = 43;
            }

            // The popup uses selectedEntry, not statusHero, to choose its column.
            this.drawOptionMenu(x + baseX + columnOffset + this.selectedEntry % this.columnCount * 22, y + baseY + rowOffset, optionCount, 10);
        }

        // `statusSpriteOffsets` has three rows per party id, picked by weaponLevel, so weaponLevel must stay in
        // 0..2.
        Draw.drawSprite((short)358, this.statusSpriteFrames, this.statusSpriteClips, x + 30 - this.statusSpriteOffsets[this.game.party_ids[statusHero] * 3 + this.game.fighters[this.game.party_ids[statusHero]].weaponLevel][0], y + 129 + this.statusSpriteOffsets[this.game.party_ids[statusHero] * 3 + this.game.fighters[this.game.party_ids[statusHero]].weaponLevel][3], this.game.party_ids[statusHero] * 3 + this.game.fighters[this.game.party_ids[statusHero]].weaponLevel, false, 1000);
        drawButtons(x, TileMap.cameraY);
    }
    
    private void drawEquipTarget(int x, int y, Fighter fighter, int layer) {
        this.drawCharacterList(x - 5, y, 1, layer);
        
        // The description shows only after a member is chosen (equipPhase not 0) and only when the
        // highlighted slot is filled.
        if (this.game.fighters[this.game.party_ids[this.equipHero]].equipSlots[this.highlightedEquipSlot][0] != 0 && this.equipPhase != 0) {
            drawFrame(TileMap.cameraX + 2, TileMap.cameraY + 320 - 67, 236, 67, 10000);
            drawScrollingText(this.game.equips[this.game.fighters[this.game.party_ids[this.equipHero]].equipSlots[this.highlightedEquipSlot][2]].description, TileMap.cameraX + 30, TileMap.cameraY + 310, 70, 8, 20, 13000, 1, 0);
        }
        drawButtons(x, y);
    }
    
    public void drawDirectionArrow(int x, int y, int dir, int layer) {
        // Directions 3 (left) and 1 (right) come from 13 px strips of image 254; 0 (up) and 2
        // (down) from image 255 with transform 0 or 2. Every arrow moves 1 px outward on two
        // frames out of four.
        if (dir == 3 || dir == 1) {
            Draw.drawRegion(254, x + (dir == 3 ? -14 : -6) + (Clock.animFrame % 4 < 2 ? dir == 3 ? -1 : 1 : 0), y + 6, 0, dir == 3 ? 0 : 13, 20, 13, 36, (byte)0, layer);
        } else {
            Draw.drawRegion(255, x - 4, y + 5 + (Clock.animFrame % 4 < 2 ? dir == 0 ? -1 : 1 : 0), 0, 0, 8, 11, 36, dir == 0 ? (byte) 0 : (byte) 2, layer);
        }
    }

    private void equipChosenPiece(Fighter fighter) {
        // An empty slot takes the piece and its bag row is cleared, shrinking tab 3 by one; a
        // filled slot only goes through equipFromBag.
        if (fighter.equipSlots[this.selectedEquipSlot][0] == 0) {
            GameWorld.equipFromBag(fighter.equipSlots, GameWorld.bagRows, this.selectedEquipSlot, selectedEntry);
            GameWorld.clearBagRow(selectedEntry, GameWorld.bagRows);
            this.tabCounts[3] = (byte) (this.tabCounts[3] - 1);
        } else {
            GameWorld.equipFromBag(fighter.equipSlots, GameWorld.bagRows, this.selectedEquipSlot, selectedEntry);
        }
        // savedCursorIndex is used here only as a holder for cursorIndex across the rebuild.
        this.savedCursorIndex = cursorIndex;
        savedPageIndex = pageIndex;
        savedCursorRow = cursorRow;
        frameCount = savedTab;

        // The list rebuild resets the cursor fields, so they are saved above and restored after
        // it; applyBonuses then recomputes the fighter's stats.
        buildBagLists();
        buildItemNames();

        cursorIndex = this.savedCursorIndex;
        pageIndex = savedPageIndex;
        cursorRow = savedCursorRow;
        fighter.applyBonuses();
    }

    private byte[] getSlotEquipKinds() {
        // Allowed equipment types for the selected slot, looked up by the fighter's index.
        return FighterTable.slotEquipTypes[GameWorld.fighters[GameWorld.party_ids[equipHero]].index][selectedEquipSlot];
    }

    // Collects the equipment entries whose id is one of the given types; index 0 is a -1 placeholder.
    private void collectFittingEquips(byte[] kinds) {
        // Row 0 of both arrays is a placeholder, so real matches start at index 1.
        // matchingIndices[k] is the bagRows index of matchingEquipRows[k].
        this.matchingEquipRows = new byte[][]{{-1, 0, 0}};
        this.matchingIndices = new byte[]{-1};
        int i = 0;
        while (i < GameWorld.bagRows.length) {
            // Only equipment rows (flag 0) with a non-zero count whose equipType is in kinds are
            // kept.
            if (GameWorld.bagRows[i][0] != 0 && GameWorld.bagRows[i][1] == 0 && containsByte(kinds, GameWorld.equips[GameWorld.bagRows[i][2]].equipType)) {
                this.matchingEquipRows = GameWorld.appendRow(this.matchingEquipRows, GameWorld.bagRows[i]);
                this.matchingIndices = GameWorld.appendByte(this.matchingIndices, (byte) i);
            }
            i++;
        }
    }

    private boolean containsByte(byte[] arr, byte b) {
        // Linear search that returns true at the first equal byte.
        for (int i = 0; i < arr.length; i++) {
            if (b == arr[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects item rows of type 2 or 3 into battleItemRows. battleItemBagIndexes[j] holds the bagRows index of
     * battleItemRows[j], and -1 marks an unused entry. If bagRows is null, both fields stay null.
     */
    void buildVisibleSlots() {
        this.battleItemRows = null;
        this.battleItemBagIndexes = null;

        if (GameWorld.bagRows == null) {
            System.out.println("背包空！！！");
            return;
        }
        // Both arrays have bagSize entries, so bag rows beyond bagSize are never examined.
        this.battleItemRows = new byte[GameWorld.bagSize][3];
        this.battleItemBagIndexes = new byte[GameWorld.bagSize];
        for (int j = 0; j < this.battleItemBagIndexes.length; j++) {
            this.battleItemBagIndexes[j] = -1;
        }
        for (int i = 0; i < GameWorld.bagSize; i++) {
            // Only item rows (flag 1) with a count and item type 2 or 3 qualify.
            if ((GameWorld.bagRows[i][0] != 0) && (GameWorld.bagRows[i][1] == 1) && (GameWorld.items[GameWorld.bagRows[i][2]].type == 2 || GameWorld.items[GameWorld.bagRows[i][2]].type == 3)) {
                for (int j = 0; j < this.battleItemRows.length; j++) {
                    // Rows fill in order, so row j and battleItemBagIndexes[j] describe the same
                    // bag row.
                    if (this.battleItemRows[j][0] == 0) {
                        this.battleItemRows[j][0] = GameWorld.bagRows[i][0];
                        this.battleItemRows[j][1] = GameWorld.bagRows[i][1];
                        this.battleItemRows[j][2] = GameWorld.bagRows[i][2];
                        break;
                    }
                }
                for (int j = 0; j < this.battleItemBagIndexes.length; j++) {
                    if (this.battleItemBagIndexes[j] == -1) {
                        this.battleItemBagIndexes[j] = (byte) i;
                        break;
                    }
                }
            }
        }
    }

    public void drawShopList(int x, int y, byte[][] grid, int cols) {
        String name;
        short value;
        String desc;

        drawBackground();
        Draw.drawRegion(276, x + 52 + 14, TileMap.cameraY, 0, 182 + 26, 48, 26, 20, (byte) 0, 22);
        // One frame holds the six-row list, the description area and the gold line.
        drawFrame(x + 21, y + 45, 2 + 173 + 22, 19 + 211 + 20, 5);
        Draw.drawImage(300, x + 55 + 28, y + 47, 20, (byte) 0, 22);
        Draw.drawImage(300, x + 116, y + 47, 20, (byte) 1, 22);
        Draw.drawRect(Draw.KIND_RECT, x + 24, y + 47, 59, 22, true, 20, 3038870, 23);
        Draw.drawRect(Draw.KIND_RECT, x + 156, y + 47, 59, 22, true, 20, 3038870, 23);
        for (int i = 0; i < 6; i++) {
            Draw.drawLine(Draw.KIND_LINE, x + 21 + 2, y + 87 + 6 + i * 25, x + 21 + 180, y + 87 + 6 + i * 25, 20, 3063509, 7);
            Draw.drawClip(135, x + 22 + 158, y + 88 + 6 + i * 25, FighterTable.uiClips[26], 36, (byte) 0, 10);
        }
        drawScrollBar(x + 205 + 4, (y + 63) - 5, 173 - 30);
        if (grid.length > 1) {
            // Thumb: 143 / (rows - 1) px per row, with the last row pinned at 133.
            Draw.drawClip(135, x + 205 + 4, (y + 63) + 2 + (cursorIndex == grid.length - 1 ? (173 - 30) - 10 : ((173 - 30) / (grid.length - 1)) * cursorIndex), FighterTable.uiClips[23], 20, (byte) 0, 180);
        }
        // Six rows from pageIndex, 25 px apart, each with a name and a value.
        for (int i = pageIndex; i < (pageIndex + 6 <= grid.length ? pageIndex + 6 : grid.length); i++) {
            StringBuffer stringBuffer = new StringBuffer().append("");
            // The equipment shop states read GameWorld.equips; all others read GameWorld.items.
            if (Clock.screenState == STATE_EQUIP_SHOP || Clock.screenState == STATE_EQUIP_BUY_CONFIRM) {
                name = GameWorld.equips[grid[i][2]].itemName;
            } else {
                name = GameWorld.items[grid[i][2]].itemName;
            }
            Draw.drawText(Draw.KIND_TEXT, stringBuffer.append(name).toString(), x + 37, y + 92 + ((i - pageIndex) * 25), 36, 0, 1000);
            if (Clock.screenState == STATE_EQUIP_SHOP || Clock.screenState == STATE_EQUIP_BUY_CONFIRM) {
                value = GameWorld.equips[grid[i][2]].value;
            } else {
                value = GameWorld.items[grid[i][2]].value;
            }
            Draw.drawNumber(value, 151, 0, x + 180, y + 91 + ((i - pageIndex) * 25), 9, 9, 0, 1, 1000);
        }
        if (Clock.screenState == STATE_EQUIP_SHOP || Clock.screenState == STATE_EQUIP_BUY_CONFIRM) {
            // The description row is cursorRow + pageIndex, so grid must have at least one row.
            desc = GameWorld.equips[grid[cursorRow + pageIndex][2]].itemDesc;
        } else {
            desc = GameWorld.items[grid[cursorRow + pageIndex][2]].itemDesc;
        }
        drawWrappedText(desc, x + 33, y + 240, 0, 130, 10, 36);
        if (grid.length > 0) {
            Draw.drawClip(135, x + 8 + 5, y + 59 + 8 + 6 + cursorRow * 25, FighterTable.uiClips[28], 20, (byte) 0, 30);
            Draw.drawRect(Draw.KIND_RECT, x + 16 + 8, y + 59 + 5 + 6 + cursorRow * 25, 146 + 21, 21, false, 20, 16742400, 17);
        }
        Draw.drawClip(137, x + 78 - 16, y + 306 + 15, FighterTable.arrowClips[2], 36, (byte) 1, 200);
        Draw.drawClip(137, x + 78 + 44 + 18, y + 306 + 15, FighterTable.arrowClips[2], 36, (byte) 0, 200);
        Draw.drawRegion(137, x + 78 + 28, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.drawRegion(137, x + 78 + 16 + 28, y + 306 + 12, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.drawClip(137, x + 87 - 16, y + 297 + 15, FighterTable.arrowClips[0], 36, (byte) 0, 200);
        // Gold is drawn right-aligned near the bottom.
        Draw.drawNumber(GameWorld.gold, 150, 0, x + 145 + 8 + 8, y + 295 + 15, 11, 11, 0, 1, 300);
        Draw.drawRegion(277, x + 49 - 6, y + 64 + 3, 0, 60, 28, 12, 36, (byte) 0, 60);
        Draw.drawRegion(277, x + 168 - 6, y + 64 + 3, 0, 72, 28, 12, 36, (byte) 0, 60);
        drawButtons(x, y);
    }

    public void buildBagLists() {
        int i;
        // tabCounts and tabItemIds are reset each build, but itemCounts and tabBagIndexes are only
        // overwritten. In each tab, only indices below tabCounts[tab] are valid.
        this.tabCounts = new byte[]{0, 0, 0, 0, 0};
        for (int row = 0; row < tabItemIds.length; row++) {
            for (int col = 0; col < tabItemIds[row].length; col++) {
                tabItemIds[row][col] = -1;
            }
        }
        for (i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][2] != -1) {

                // Tab 0: item rows whose kind is 0, 3 or 8.
                if ((GameWorld.bagRows[i][1] == 1) &&
                        (GameWorld.items[GameWorld.bagRows[i][2]].kind == 0 || GameWorld.items[GameWorld.bagRows[i][2]].kind == 3 || GameWorld.items[GameWorld.bagRows[i][2]].kind == 8)) {
                    tabItemIds[0][tabCounts[0]] = GameWorld.bagRows[i][2];
                    itemCounts[0][tabCounts[0]] = GameWorld.bagRows[i][0];

                    // tabBagIndexes keeps the bagRows index of each listed entry, so a list position
                    // can be mapped back to its inventory row.
                    tabBagIndexes[0][tabCounts[0]] = (byte) i;
                    tabCounts[0] = (byte) (tabCounts[0] + 1);
                }

                // Tab 1: kinds 1 and 5.
                if ((GameWorld.bagRows[i][1] == 1) &&
                        (GameWorld.items[GameWorld.bagRows[i][2]].kind == 1 || GameWorld.items[GameWorld.bagRows[i][2]].kind == 5)) {
                    tabItemIds[1][tabCounts[1]] = GameWorld.bagRows[i][2];
                    itemCounts[1][tabCounts[1]] = GameWorld.bagRows[i][0];

                    tabBagIndexes[1][tabCounts[1]] = (byte) i;
                    tabCounts[1] = (byte) (tabCounts[1] + 1);
                }

                // Tab 2: kinds 2, 6 and 7.
                if ((GameWorld.bagRows[i][1] == 1) &&
                        (GameWorld.items[GameWorld.bagRows[i][2]].kind == 2 || GameWorld.items[GameWorld.bagRows[i][2]].kind == 6 || GameWorld.items[GameWorld.bagRows[i][2]].kind == 7)) {
                    tabItemIds[2][tabCounts[2]] = GameWorld.bagRows[i][2];
                    itemCounts[2][tabCounts[2]] = GameWorld.bagRows[i][0];

                    tabBagIndexes[2][tabCounts[2]] = (byte) i;
                    tabCounts[2] = (byte) (tabCounts[2] + 1);
                }

                // Tab 3: equipment rows with a non-zero count. buildBagLists never fills tab 4, so
                // its count stays 0.
                if (GameWorld.bagRows[i][1] == 0 && GameWorld.bagRows[i][0] != 0) {
                    tabItemIds[3][tabCounts[3]] = GameWorld.bagRows[i][2];
                    itemCounts[3][tabCounts[3]] = GameWorld.bagRows[i][0];

                    tabBagIndexes[3][tabCounts[3]] = (byte) i;
                    tabCounts[3] = (byte) (tabCounts[3] + 1);
                }
            }
        }
        // While a status slot is being filled, tab 3 lists only the pieces it takes (collectFittingEquips).
        if (equipPending) {
            collectFittingEquips(getSlotEquipKinds());
            // Row 0 of the matching arrays is the placeholder, so the count is length - 1 and
            // entry i lands at position i - 1.
            tabCounts[3] = (byte) (matchingIndices.length - 1);
            for (i = 1; i < matchingIndices.length; i++) {
                tabItemIds[3][i - 1] = matchingEquipRows[i][2];
                itemCounts[3][i - 1] = matchingEquipRows[i][0];
                tabBagIndexes[3][i - 1] = matchingIndices[i];
            }
        }
    }

    public void buildItemNames() {
        pageIndex = 0;
        cursorIndex = 0;
        cursorRow = 0;
        // The name array has tabCounts[frameCount] entries; tabs 0..2 take item names and tab 3
        // equipment names.
        this.itemNames = new String[tabCounts[frameCount]];
        for (int i = 0; i < this.itemNames.length; i++) {
            if (frameCount <= 2) {
                this.itemNames[i] = GameWorld.items[tabItemIds[frameCount][i]].itemName;
            }
            switch (frameCount) {
                case 3:
                    this.itemNames[i] = GameWorld.equips[tabItemIds[frameCount][i]].itemName;
                    break;
            }
        }
    }

    void drawBagScreen(int x, int y) {
        drawBackground();
        Draw.drawRegion(276, x + 52 + 14, TileMap.cameraY, 0, 182, 48, 26, 20, (byte) 0, 22);
        drawFrame(x + 14 + 5, y + 38 + 5 + 17, 201, 14 + 196 + 14, 5);
        Draw.drawLine(Draw.KIND_LINE, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        // Four tab icons, 25 px apart; the current tab uses row 0 of image 262 and the others row
        // 20.
        for (int i = 0; i < 4; i++) {
            Draw.drawRect(Draw.KIND_RECT, x + 113 + i * 25, y + 1, 22, 22, false, 20, 9169646, 7);
            Draw.drawRect(Draw.KIND_RECT, x + 114 + i * 25, y + 1 + 1, 20, 20, false, 20, 527638, 7);
            Draw.drawRegion(262, x + 115 + i * 25, y + 3, i * 20, i == frameCount ? 0 : 20, 20, 20, 20, (byte) 0, 6);
        }
        if (this.itemNames.length > 0) {
            // Cursor arrow and outline on cursorRow, rows 25 px apart.
            Draw.drawClip(135, x + 8 + 5, y + 59 + 8 + cursorRow * 25, FighterTable.uiClips[28], 20, (byte) 0, 30);
            Draw.drawRect(Draw.KIND_RECT, x + 16 + 8, y + 59 + 5 + cursorRow * 25, 146 + 21, 21, false, 20, 16742400, 17);
        }
        for (int i = 0; i < 5; i++) {
            Draw.drawLine(Draw.KIND_LINE, x + 21, y + 87 + i * 25, x + 21 + 180, y + 87 + i * 25, 20, 3063509, 7);
            Draw.drawClip(135, x + 22 + 158, y + 88 + i * 25, FighterTable.uiClips[26], 36, (byte) 0, 10);
        }
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 190, 168 + 28, 2, true, 20, 2523318, 7);
        drawScrollBar(x + 205 + 4, (y + 63) - 5, 115);
        if (this.itemNames.length > 1) {
            // Thumb: 115 / (count - 1) px per entry, with the last entry pinned at 105.
            Draw.drawClip(135, x + 205 + 4, (y + 63) + 2 + (cursorIndex == this.itemNames.length - 1 ? 115 - 10 : (115 / (this.itemNames.length - 1)) * cursorIndex), FighterTable.uiClips[23], 20, (byte) 0, 180);
        }
        Draw.drawClip(135, x + 18, y + 42, FighterTable.uiClips[1], 20, (byte) 0, 11);
        // The banner for the current tab is centred against the width of banner 4: a banner 20 px
        // narrower moves 10 px right.
        Draw.drawClip(261, x + 25 + ((FighterTable.bannerRects[4][2] - FighterTable.bannerRects[frameCount][2]) / 2), (y + 42) + 3, FighterTable.bannerRects[frameCount], 20, (byte) 0, 12);
        Draw.drawRect(Draw.KIND_RECT, x + 21, y + 190 + 4, 168 + 28, 88 - 1, false, 20, 1713727, 17);
        // No description is drawn on the item target screen; equipment descriptions show only on
        // the bag and the sell list.
        if (this.itemNames.length > 0 && Clock.screenState != STATE_ITEM_TARGET) {
            if (frameCount <= 2 && tabItemIds[frameCount][cursorIndex] != -1) {
                drawScrollingText(GameWorld.items[tabItemIds[frameCount][cursorIndex]].itemDesc, TileMap.cameraX + 30, TileMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
            if (frameCount == 3 && (Clock.screenState == STATE_BAG || Clock.screenState == STATE_SELL_LIST)) {
                drawScrollingText(GameWorld.equips[tabItemIds[frameCount][cursorIndex]].itemDesc, TileMap.cameraX + 30, TileMap.cameraY + 200 + 12 + 60, 70, 8, 20, 130, 1, 0);
            }
        }
        // Five visible rows from pageIndex, each with a kind icon, name and count.
        for (int i = pageIndex; i < (pageIndex + 5 <= this.itemNames.length ? pageIndex + 5 : this.itemNames.length); i++) {
            // column of the kind icon in sprite sheet 263
            int icon = 0;
            if (frameCount <= 2 && tabItemIds[frameCount][i] != -1) {
                switch (GameWorld.items[tabItemIds[frameCount][i]].kind) {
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
            if (frameCount == 3) {
                icon = 8;
            }
            if (frameCount == 4) {
                icon = 9;
            }
            Draw.drawRegion(263, x + 30, y + 85 + ((i - pageIndex) * 25), icon * 16, 0, 16, 16, 36, (byte) 0, 100);
            Draw.drawText(Draw.KIND_TEXT, this.itemNames[i], x + 51 + 8 + 2, (y + 85) + ((i - pageIndex) * 25), 36, 3038870, 100);
            Draw.drawNumber(this.itemCounts[frameCount][i], 150, 0, x + 51 + 8 + 2 + 112, ((y + 82) + 8 + ((i - pageIndex) * 25)) - 8, 11, 11, 0, 1, 100);
        }
        // Tab 1 shows an extra left soft-key label.
        if (frameCount == 1) {
            Draw.drawClip(135, x, y + 320, FighterTable.uiClips[29], 36, (byte) 0, 9);
            Draw.drawRegion(70, x + 10 + 3, y + 320 - 3, 0, 30, 34, 17, 36, (byte) 0, 9);
        }
        Draw.drawClip(137, x + 78 - 16, y + 306 + 3, FighterTable.arrowClips[2], 36, (byte) 1, 200);
        Draw.drawClip(137, x + 78 + 44 + 18, y + 306 + 3, FighterTable.arrowClips[2], 36, (byte) 0, 200);
        Draw.drawRegion(137, x + 78 + 28, y + 306, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.drawRegion(137, x + 78 + 16 + 28, y + 306, 16, 0, 18, 21, 36, (byte) 0, 200);
        Draw.drawClip(137, x + 87 - 16, y + 297 + 3, FighterTable.arrowClips[0], 36, (byte) 0, 200);
        Draw.drawNumber(GameWorld.gold, 150, 0, x + 145 + 8 + 8, y + 295 + 3, 11, 11, 0, 1, 300);
        drawButtons(x, y);
    }

    private void drawSellConfirm(int x, int y, int layer) {
        String name;
        byte count = GameWorld.bagRows[sellBagIndex][0];
        byte itemFlag = GameWorld.bagRows[sellBagIndex][1];
        // A bagRows row holds [count, flag, id]. Flag 0 takes the id from GameWorld.equips and flag
        // 1 from GameWorld.items.
        byte itemId = GameWorld.bagRows[sellBagIndex][2];
        // A row emptied meanwhile sends the screen back.
        if (count == 0) {
            setState(previousState);
            return;
        }
        // pricePercent scales the value as a percentage; 100 leaves it unchanged. Value 90 at pricePercent 50
        // gives 45. The result is cast to short.
        short itemValue = (short) ((itemFlag == 0 ? GameWorld.equips[itemId].value : GameWorld.items[itemId].value) * pricePercent / 100);
        StringBuffer buffer = new StringBuffer();
        if (itemFlag == 0) {
            name = GameWorld.equips[itemId].itemName;
        } else {
            name = GameWorld.items[itemId].itemName;
        }
        String nameAndCount = buffer.append(name).append("×").append(count).toString();

        int panelDx = 48;
        int panelDy = 128;
        drawFrame(x + panelDx, y + panelDy, 144, 79, layer);
        // sale price is a third of the item value
        Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("以").append(itemValue * count / 3).append("两出售").toString(), x + 120, y + panelDy + 12, 33, 0, layer);
        Draw.drawText(Draw.KIND_TEXT, nameAndCount, x + 120, y + panelDy + 12 + 20, 33, 7679249, layer);
        drawConfirmButtons(x, y + panelDy + 21 + 20 + 12, 1 + 9, 0, layer);
        // actionConfirmed is cleared in both branches, so one confirmation sells at most once however
        // often the panel is drawn.
        if (actionConfirmed) {
            // Item rows (flag 1) with ids 37..41 cannot be sold; every other row pays at least 1
            // gold.
            if (itemFlag != 1 || itemId < 37 || itemId > 41) {
                GameWorld.gold += Math.max(1, itemValue * count / 3);
                // The whole stack is removed; the byte 43 and true are passed to takeFromBagRow
                // unchanged.
                GameWorld.takeFromBagRow(this.sellBagIndex, count, (byte) 43, true);
                frameCount = savedTab;
                // frameCount is restored before the rebuild because buildItemNames reads it as the
                // tab.
                buildBagLists();
                buildItemNames();
            } else {
                showPopup(new String[]{"不可卖出"});
                setState(STATE_SELL_LIST);
                frameCount = savedTab;
            }
            actionConfirmed = false;
        }
    }

    public void setEquipShopItems(byte[] equipIds) {
        // Each id becomes a bagRows-style row with count 1 and flag 0, so it is treated as
        // equipment.
        this.equipShopRows = new byte[equipIds.length][3];
        for (int i = 0; i < equipIds.length; i++) {
            this.equipShopRows[i][0] = 1;
            this.equipShopRows[i][1] = 0;
            this.equipShopRows[i][2] = equipIds[i];
        }
    }

    public void drawEquipBuyConfirm(int x, int y, int layer) {
        byte count = this.equipShopRows[selectedEntry][0];
        byte equipId = this.equipShopRows[selectedEntry][2];
        if (count == 0) {
            setState(previousState);
            return;
        }
        // Shop price is the base price scaled by pricePercent, truncated by integer
        // division. For example, price 250 at pricePercent 80 gives 250*80/100 = 200.
        short price = (short) (this.game.equips[equipId].price * this.pricePercent / 100);
        String name = this.game.equips[equipId].name;
        byte panelX = 48;
        int panelY = 128;
        drawFrame(x + panelX, y + panelY, 144, 80, layer);
        // The label shows the scaled price on the first line and the name below it.
        Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("以").append(price).append("两购买").toString(), x + 120, y + panelY + 12, 33, 0, layer);
        Draw.drawText(Draw.KIND_TEXT, name, x + 120, y + panelY + 32, 33, 7679249, layer);
        // iconOrder 0 puts icon row 33 in the left cell and row 0 in the right.
        drawConfirmButtons(x, y + panelY + 50, 10, 0, layer);
        // The purchase is carried out here, in the draw call, on the first frame after actionConfirmed
        // is set. Every path below clears the flag, so one confirmation buys once.
        if (actionConfirmed) {
            if (count == 0) {
                setState(STATE_EQUIP_SHOP);
                actionConfirmed = false;
                return;
            }
            // bagHasRoom(bagRows) decides whether the bag has room; when it is false the bag-full
            // message is shown and no gold is taken.
            if (this.game.bagHasRoom(this.game.bagRows)) {
                // Gold is checked before it is deducted, so this path never drives game.gold below
                // zero.
                if (this.game.gold < price) {
                    showPopup(new String[]{"钱不够了"});
                    actionConfirmed = false;
                    return;
                }
                this.game.gold -= price;
                // The shop row {1, 0, id} is added as it is, so one piece is bought per confirm.
                GameWorld.addToBag(this.equipShopRows[selectedEntry], this.game.bagRows);
                showPopup(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(count).toString()});
            } else {
                showPopup(new String[]{"包裹已经满了"});
            }
            setState(STATE_EQUIP_SHOP);
            actionConfirmed = false;
        }
    }

    public void setItemShopItems(byte[] itemIds) {
        this.itemShopRows = new byte[itemIds.length][3];
        for (int i = 0; i < itemIds.length; i++) {
            // Flag 1 marks these rows as items, so GameWorld.items supplies their names and
            // prices.
            this.itemShopRows[i][0] = 1;
            this.itemShopRows[i][1] = 1;
            this.itemShopRows[i][2] = itemIds[i];
        }
    }

    public void drawItemBuyConfirm(int x, int y, int layer) {
        byte count = this.itemShopRows[selectedEntry][0];
        byte itemId = this.itemShopRows[selectedEntry][2];
        if (count == 0) {
            setState(previousState);
            return;
        }
        // Unit price scaled by pricePercent. The total shown and charged is price * buyCount, so
        // price 30 with buyCount 3 costs 90.
        short price = (short) (this.game.items[itemId].price * this.pricePercent / 100);
        String name = this.game.items[itemId].name;
        byte panelX = 48;
        int panelY = 128;
        drawFrame(x + panelX, y + panelY, 144, 80, layer);
        Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("以").append(price * this.buyCount).append("两购买").toString(), x + 120, y + panelY + 12, 33, 0, layer);
        // buyCount with up and down arrows beside it; the handler wraps it between 1 and 9.
        Draw.drawNumber(this.buyCount, 148, 0, x + 120 - 35, y + panelY + 37, 6, 7, 0, 1, layer);
        drawDirectionArrow(x + 120 - 20, y + panelY + 32 - 5, 0, layer);
        drawDirectionArrow(x + 120 - 20, y + panelY + 37, 2, layer);
        Draw.drawText(Draw.KIND_TEXT, name, x + 120 + 5 - 9, y + panelY + 32 + lineHeight / 2, 36, 7679249, layer);
        drawConfirmButtons(x, y + panelY + 50, 10, 0, layer);
        if (actionConfirmed) {
            if (count == 0) {
                setState(STATE_ITEM_SHOP);
                actionConfirmed = false;
                return;
            }
            if (this.game.bagHasRoom(this.game.bagRows)) {
                if (this.game.gold < price * this.buyCount) {
                    showPopup(new String[]{"钱不够了"});
                    actionConfirmed = false;
                    return;
                }
                this.game.gold -= price * this.buyCount;
                // A fresh row {buyCount, 1, id} is stored rather than the itemShopRows row, so the
                // chosen quantity is what lands in the bag.
                GameWorld.addToBag(new byte[]{this.buyCount, 1, itemId}, this.game.bagRows);
                showPopup(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(this.buyCount).toString()});
            } else {
                showPopup(new String[]{"包裹已经满了"});
            }
            // With battleInProgress set the party selection is cleared instead of returning to state 38.
            if (this.game.battleInProgress) {
                this.game.battleStage.setPhase((byte) 12);
            } else {
                setState(STATE_ITEM_SHOP);
            }
            actionConfirmed = false;
        }
    }

    public void drawSlotFrame(int x, int y, int width, int height, int layer, boolean blinking) {
        // blinking corner frames; a fixed frame when not animated
        byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
        if (!blinking) {
            // A still frame uses corner frame 1 on every tick.
            frames = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
        // Four 8 px corners from image 283, using transforms 0..3, one per corner.
        Draw.drawRegion(283, x - 2, y - 2, frames[animFrame % frames.length] * 8, 0, 8, 8, 20, (byte) 0, layer);
        Draw.drawRegion(283, x + width - 6, y - 2, frames[animFrame % frames.length] * 8, 0, 8, 8, 20, (byte) 1, layer);
        Draw.drawRegion(283, x - 2, y + height - 6, frames[animFrame % frames.length] * 8, 0, 8, 8, 20, (byte) 2, layer);
        Draw.drawRegion(283, x + width - 6, y + height - 6, frames[animFrame % frames.length] * 8, 0, 8, 8, 20, (byte) 3, layer);
    }

    private void drawCell(int x, int y, int layer) {
        // One 30x18 option cell.
        drawFrame(x, y, 30, 18, layer);
    }

    private void drawOptionMenu(int x, int y, int count, int layer) {
        // Cells stack 18 px apart, and the first cell always gets label row 0 of image 259.
        for (int i = 0; i < count; i++)
            drawCell(x, y + i * 18, layer);
        Draw.drawRegion(259, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, layer + 1);
        if (count == 2) {
            // Two-option labels: slot options show row 66 or 55 depending on whether the slot is
            // filled, item options row 22 and equipment options row 55.
            if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
                Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 18, 0, (this.game.fighters[this.game.party_ids[statusHero]]).equipSlots[chosenEquipSlot][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, layer + 1);
            } else if (screenState != STATE_BAG_EQUIP_OPTIONS) {
                Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, layer + 1);
            } else {
                Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, layer + 1);
            }
        } else if (count == 3) if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
            Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 36, 0, (this.game.fighters[this.game.party_ids[statusHero]]).equipSlots[chosenEquipSlot][0] != 0 ? 66 : 55, 23, 11, 20, (byte) 0, layer + 1);
            Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 18, 0, 55, 23, 11, 20, (byte) 0, layer + 1);
        } else {
            Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, layer + 1);
            Draw.drawRegion(259, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, layer + 1);
        }
        // The highlight follows optionIndex in 18px steps, so optionIndex must stay below the slot
        // count.
        Draw.drawRect(Draw.KIND_RECT, (x + 2), (y + this.optionIndex * 18 + 2), 26, 14, true, 20, 62971, layer);
    }

    void drawItemOptionMenu(int x, int y) {
        // Row fields are count, flag (0 equipment, 1 item) and id.
        byte count = this.game.bagRows[selectedEntry][0];
        byte itemFlag = this.game.bagRows[selectedEntry][1];
        byte itemId = this.game.bagRows[selectedEntry][2];
        // A row whose count dropped to 0 sends the screen back, except for slot options, which
        // read the fighter's slot instead.
        if (count == 0 && screenState != STATE_EQUIP_SLOT_OPTIONS) {
            setState(previousState);
            return;
        }
        // Bag-state drawing is skipped while a script has control.
        if (screenState == STATE_BAG && !SceneLoader.playerControl)
            return;
        int baseX = 32;
        int baseY = 58;
        // Slot options sit lower and further right, beside the status screen slots.
        if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
            baseX = 58;
            baseY = 132;
        }
        byte optionCount = (byte) getOptionCount(itemFlag, itemId);
        // optionMax is the last slot, 0-based.
        this.optionMax = (byte) (optionCount - 1);
        int columnOffset = (selectedEntry % this.columnCount < 4) ? 45 : -9;
        // The row offset is 61, 52 or 43 for 1, 2 or 3 options, lifting the menu 9 px, half a
        // cell, per extra option.
        int rowOffset = (optionCount == 1) ? 61 : ((optionCount == 2) ? 52 : 43);
        drawOptionMenu(x + baseX + columnOffset + selectedEntry % this.columnCount * 22, y + baseY + rowOffset, optionCount, 10);
    }

    int getOptionCount(byte itemFlag, byte itemId) {
        // The count decides optionMax and so which options keyPressed can reach: option 2 (discard
        // or unequip) needs a count of 3.
        if (screenState == STATE_EQUIP_SLOT_OPTIONS)
            return ((this.game.fighters[this.game.party_ids[statusHero]]).equipSlots[chosenEquipSlot][0] != 0) ? 3 : 2;
        // Equipment rows get two options.
        if (itemFlag == 0)
            return 2;
        if (this.game.items[itemId].type == 3)
            return 3;
        // Items of type 3, and of type 2 while Stage.hasSkill is set, get a third option.
        if (this.game.items[itemId].type == 2 && Stage.hasSkill)
            return 3;
        return 2;
    }

    void discardItem() {
        byte itemFlag = this.game.bagRows[selectedEntry][1];
        byte itemId = this.game.bagRows[selectedEntry][2];
        // Equipment is removed only when its droppable flag is set, any item row is removed, and
        // other equipment shows a refusal popup.
        if (itemFlag == 0 && this.game.equips[itemId].droppable) {
            // An equipment row (tab 3): the shift below only keeps tab 1, so rebuild the lists.
            this.game.clearBagRow(selectedEntry, this.game.bagRows);
            frameCount = savedTab;
            buildBagLists();
            buildItemNames();
        } else if (itemFlag != 0) {
            this.game.clearBagRow(selectedEntry, this.game.bagRows);
            boolean pastRemoved = false;
            int i = 0;
            byte[] copy = new byte[this.itemNames.length - 1];
            // shift the entries after the removed one up by one
            for (i = 0; i < this.itemCounts[1].length; i++) {
                // From cursorIndex on, each tab 1 entry takes the values of the one after it.
                if (cursorIndex == i) {
                    pastRemoved = true;
                }
                if (pastRemoved && i < this.itemCounts[1].length - 1) {
                    this.tabItemIds[1][i] = this.tabItemIds[1][i + 1];
                    this.itemCounts[1][i] = this.itemCounts[1][i + 1];
                    this.tabBagIndexes[1][i] = this.tabBagIndexes[1][i + 1];
                }
            }
            this.tabCounts[1] = (byte) (this.tabCounts[1] - 1);
            for (i = 0; i < copy.length; i++)
                copy[i] = this.tabItemIds[1][i];
            for (i = 0; i < copy.length; i++)
                this.tabItemIds[1][i] = copy[i];
            for (i = 0; i < copy.length; i++)
                copy[i] = this.itemCounts[1][i];
            for (i = 0; i < copy.length; i++)
                this.itemCounts[1][i] = copy[i];
            // The name list is rebuilt from tabItemIds[1] with tabCounts[1] entries, so it shrinks
            // by one.
            this.itemNames = new String[this.tabCounts[1]];
            for (i = 0; i < this.itemNames.length; i++) {
                this.itemNames[i] = this.game.items[this.tabItemIds[1][i]].name;
            }
        } else {
            showPopup(new String[]{"不可丢弃"});
        }
        // In every branch the bag opens again on the saved tab.
        setState(STATE_BAG);
        frameCount = savedTab;
    }

    private void drawConfirmDialog(int x, int y, int layer) {
        int panelX = 70;
        int panelY = 128;
        drawFrame(x + panelX, y + panelY, 100, 64, layer);
        byte count = this.game.bagRows[selectedEntry][0];
        byte itemFlag = this.game.bagRows[selectedEntry][1];
        byte itemId = this.game.bagRows[selectedEntry][2];
        String name = "";
        // The unequip confirm names the piece in statusHero's chosen slot; otherwise equipment
        // shows its name and items show their name and count.
        if (screenState == STATE_UNEQUIP_CONFIRM) {
            name = this.game.equips[(this.game.fighters[this.game.party_ids[statusHero]]).equipSlots[chosenEquipSlot][2]].name;
        } else {
            if (itemFlag == 0) {
                name = this.game.equips[itemId].name;
            } else {
                name = new StringBuffer().append(this.game.items[itemId].name).append("X").append(count).toString();
            }
        }
        Draw.drawText(Draw.KIND_TEXT, (screenState == STATE_UNEQUIP_CONFIRM) ? "确定卸下" : "确定丢弃", x + panelX + 50, y + panelY + 12, 33, 0, layer);
        Draw.drawText(Draw.KIND_TEXT, name, x + panelX + 50, y + panelY + 29, 33, 7679249, layer);
        // iconOrder 1 puts icon row 0 in the left cell.
        drawConfirmButtons(x, y + panelY + 43, 10, 1, layer);
    }

    private void drawConfirmButtons(int x, int y, int gap, int iconOrder, int layer) {
        // The two 30 px cells are centred on a 180 px span: gap 10 gives startX 85 and cells at 85
        // and 125.
        int startX = (180 - gap) / 2;
        for (int i = 0; i < 2; i++)
            drawCell(x + startX + i * (gap + 30), y, layer);
        // confirmChoice (0 or 1) selects which of the two cells is highlighted.
        Draw.drawRect(Draw.KIND_RECT, x + startX + 2 + this.confirmChoice * (gap + 30), y + 2, 26, 14, true, 20, 62971, layer);
        // iconOrder swaps which icon, row 0 or row 33, goes in the left cell.
        Draw.drawRegion(259, x + startX + 3, y + 3, 0, (iconOrder == 0) ? 33 : 0, 23, 11, 20, (byte) 0, layer);
        Draw.drawRegion(259, x + startX + 3 + gap + 30, y + 3, 0, (iconOrder == 0) ? 0 : 33, 23, 11, 20, (byte) 0, layer);
    }

    private void openUseTarget() {
        byte newFlag = this.game.items[this.game.bagRows[selectedEntry][2]].newFlag;
        // The target screen restores the bag tab, starts on the first member and clears any
        // earlier confirmation.
        setState(STATE_ITEM_TARGET);
        frameCount = savedTab;
        this.equipHero = 0;
        actionConfirmed = false;
    }

    public void drawUseTarget(int x, int y, int layer) {
        // The item's effect value: 1 targets one member and 2 the whole party.
        byte effect = this.game.items[this.game.bagRows[selectedEntry][2]].effect;
        // During a running battle no member list is drawn.
        if (screenState != STATE_BATTLE_RUNNING)
            drawCharacterList(x - 5, y - 14, effect, layer);
        if (actionConfirmed) {
            // Single-target healing items are refused when the target is already at full hp.
            if (this.game.items[this.game.bagRows[selectedEntry][2]].hpAmount != 0 || this.game.items[this.game.bagRows[selectedEntry][2]].mpAmount != 0)
                if ((this.game.fighters[this.game.party_ids[this.equipHero]]).hp == (this.game.fighters[this.game.party_ids[this.equipHero]]).maxHp && effect == 1) {
                    showPopup(new String[]{"该角色血满，无须用药"});
                    actionConfirmed = false;
                    return;
                }
            boolean applied = false;
            // effect 1 targets one member, effect 2 the whole party
            if (effect == 1) {
                applied = true;
                applyItem(this.game.fighters[this.game.party_ids[this.equipHero]], this.game.items[this.game.bagRows[selectedEntry][2]]);
            } else if (effect == 2) {
                // A party item is used when at least one member is below maxHp.
                for (int i = 0; i < this.game.party_ids.length; i++) {
                    if (this.game.items[this.game.bagRows[selectedEntry][2]].hpAmount != 0 || this.game.items[this.game.bagRows[selectedEntry][2]].mpAmount != 0)
                        if ((this.game.fighters[this.game.party_ids[i]]).hp != (this.game.fighters[this.game.party_ids[i]]).maxHp)
                            applied = true;
                }
                if (!applied) {
                    showPopup(new String[]{"角色血满，无须用药"});
                    actionConfirmed = false;
                    setState(STATE_BAG);
                    frameCount = savedTab;
                    return;
                }
                for (int i = 0; i < this.game.party_ids.length; i++)
                    applyItem(this.game.fighters[this.game.party_ids[i]], this.game.items[this.game.bagRows[selectedEntry][2]]);
            }
            // The item is consumed only when it was applied; the bag then shows the tab it came
            // from, rebuilt with the new count.
            if (applied) {
                // One unit is taken; the byte 31 and true are passed on unchanged.
                GameWorld.takeFromBagRow(selectedEntry, 1, (byte) 31, true);
                frameCount = savedTab;
                buildBagLists();
                buildItemNames();
            }
        }
    }

    private void drawCharacterList(int x, int y, int targetMode, int layer) {
        byte dx = 0;
        byte dy = 0;
        // at most three party members are shown
        for (int member = 0; member < ((this.game.party_ids.length >= 3) ? 3 : this.game.party_ids.length); member++) {
            drawFrame(x + dx - 30 + 59, y + dy + member * 90 - 61 + 102, 190, 90, layer - 1);
            // portraitIds entries pick both the sprite (74 + n) and the portraitClips row, so they must
            // stay within 0..4.
            Draw.drawClip(74 + this.portraitIds[member], x + dx + 85 - 55, y + dy + 127 + member * 88, this.portraitClips[this.portraitIds[member]], 36, (byte) 0, layer + 7);
            // The accessory screen shows both equipment slots per member instead of level and
            // gauges.
            if (screenState != STATE_ACCESSORY_EQUIP) {
                Draw.drawRegion(281, x + 168 - 42 + dx, y + dy + 73 - 18 + member * 87, 0, 105, 30, 15, 20, (byte) 0, layer + 12);
                Draw.drawNumber(this.game.fighters[this.game.party_ids[member]].charLevel, 150, 0, x + 203 - 42 + dx, y + dy + 87 - 18 + member * 87, 11, 11, 0, 3, layer + 13);
                // Gauge length is value*58/max, for example hp 30 of maxHp 120 gives 14px. maxHp
                // and maxEnergy must be nonzero.
                drawGauge(x + dx + 49 + 13 + 59, y + dy + 4 - 10 + member * 90 - 19 + 102, 2, 58, (this.game.fighters[this.game.party_ids[member]]).hp * 58 / (this.game.fighters[this.game.party_ids[member]]).maxHp);
                drawGauge(x + dx + 49 + 13 + 59, y + dy + 15 + member * 90 - 19 + 102, 0, 58, (this.game.fighters[this.game.party_ids[member]]).energy * 58 / (this.game.fighters[this.game.party_ids[member]]).maxEnergy);
            } else {
                Draw.drawClip(135, x + 109, y + dy + 89 - 37 + member * 87, FighterTable.uiClips[0], 20, (byte) 0, 2106);
                Draw.drawClip(135, x + 109 + 32, y + dy + 89 - 37 + 9 + member * 87, FighterTable.uiClips[1], 20, (byte) 0, 2105);
                Draw.drawClip(135, x + 109, y + dy + 89 + member * 87, FighterTable.uiClips[0], 20, (byte) 0, 2106);
                Draw.drawClip(135, x + 109 + 32, y + dy + 89 + 9 + member * 87, FighterTable.uiClips[1], 20, (byte) 0, 2105);
                Draw.drawRegion(263, x + 120, y + dy + 63 + member * 87, 128, 0, 16, 16, 20, (byte) 0, 2200);
                Draw.drawRegion(263, x + 120, y + dy + 63 + member * 87 + 37, 128, 0, 16, 16, 20, (byte) 0, 2200);
                // Slot names show only when element 0 of the slot is non-zero.
                if (this.game.fighters[this.game.party_ids[member]].equipSlots[0][0] != 0)
                    Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("").append(this.game.equips[this.game.fighters[this.game.party_ids[member]].equipSlots[0][2]].name).toString(), x + dx + 146, y + dy + 63 + member * 87, 20, 16777215, 3000);
                if (this.game.fighters[this.game.party_ids[member]].equipSlots[1][0] != 0)
                    Draw.drawText(Draw.KIND_TEXT, new StringBuffer().append("").append(this.game.equips[this.game.fighters[this.game.party_ids[member]].equipSlots[1][2]].name).toString(), x + dx + 146, y + dy + 37 + 63 + member * 87, 20, 16777215, 3000);
                // The replace prompt is drawn over the list in step 2.
                if (this.equipPhase == 2) {
                    drawFrame(TileMap.cameraX + 40 + dx, TileMap.cameraY + 160 - 60 + dy, 150, 60, 3340);
                    Draw.drawText(Draw.KIND_TEXT, "是否替换饰品", x + dx + 63, y + dy + 109, 20, 0, 3400);
                    Draw.drawText(Draw.KIND_TEXT, "是", x + dx + 66, y + dy + 142 - 8, 20, this.replaceConfirmed ? 16711680 : 0, 3500);
                    Draw.drawText(Draw.KIND_TEXT, "否", x + dx + 154, y + dy + 142 - 8, 20, !this.replaceConfirmed ? 16711680 : 0, 3500);
                }
            }
        }
        // In state 37 an effect-1 item frames only the target at equipHero, and an effect-2 item
        // frames every member.
        if (screenState == STATE_ITEM_TARGET) {
            if (targetMode == 1) {
                drawSlotFrame(x + dx - 30 + 59, y + dy + this.equipHero * 90 - 61 + 102, 190, 90, layer, true);
            } else if (targetMode == 2) {
                for (int i = 0; i < this.game.party_ids.length; i++)
                    drawSlotFrame(x + dx - 30 + 59, y + dy + i * 90 - 61 + 102, 190, 90, layer, true);
            }
        } else if (this.equipPhase == 0) {
            drawSlotFrame(x + dx - 30 + 59, y + dy + this.equipHero * 90 - 61 + 102, 190, 90, layer, true);
        } else if (this.equipPhase == 1) {
            // highlightedEquipSlot 1 moves the frame 37px down to the second slot, matching the 37px spacing
            // of the two slot rows.
            drawSlotFrame(x + 104 + 5, y + 52 + this.equipHero * 87 + ((this.highlightedEquipSlot == 1) ? 37 : 0), 37, 37, layer + 300, true);
        } else if (this.equipPhase == 2) {
            // The frame sits on the right-hand option unless replaceConfirmed is set, matching the option
            // drawn in the highlight colour.
            drawSlotFrame(x + 65 + (!this.replaceConfirmed ? 88 : 0), (y + 142 - 8), 17, 17, layer + 2900, true);
        }
    }

    public void applyItem(final Fighter fighter, final UnitData item) {
        if (item.percentHeal > 0) {
            // Percent healing comes first: percentHeal 25 on maxHp 400 adds 100.
            fighter.hp += fighter.maxHp * item.percentHeal / 100;
        }
        fighter.hp += item.flatHeal;
        // freeSkillTimer is kept at ten times the unit's turn count, e.g. cooldownTurns 3 sets freeSkillTimer
        // 30.
        fighter.freeSkillTimer = item.cooldownTurns * 10;
        // The clamp follows both heals, so flatHeal cannot push hp above maxHp.
        fighter.hp = Math.min(fighter.hp, fighter.maxHp);
        // Permanent stat bonuses are keyed on the exact item name. Each matching name changes
        // bonusStats; any other name changes only hp and freeSkillTimer.
        if (item.name.equals("\u57f9\u5143\u4e39")) {
            fighter.bonusStats[0] += 2;
        }
        if (item.name.equals("\u8bd5\u70bc\u679c")) {
            ++fighter.bonusStats[1];
        }
        if (item.name.equals("\u51dd\u5fc3\u4e38")) {
            fighter.bonusStats[2] += 10;
        }
        if (item.name.equals("\u5f52\u5143\u6563")) {
            ++fighter.bonusStats[3];
        }
        if (item.name.equals("\u80cc\u6c34\u79d8\u836f")) {
            fighter.bonusStats[4] += 10;
            fighter.bonusStats[3] -= 2;
        }
        // applyBonuses runs after the bonusStats changes, and the confirmation flag is cleared so
        // the draw method does not apply the item again.
        fighter.applyBonuses();
        this.showPopup(new String[]{"\u4f7f\u7528\u6210\u529f\uff01"});
        Clock.actionConfirmed = false;
    }

    void applySkill(final Fighter fighter, final GameState gameState) {
        // No clamp to maxHp here, unlike applyItem.
        fighter.hp += this.game.calcEffectAmount(gameState.spriteIds[0], fighter.maxHp, 0);
        Clock.actionConfirmed = false;
    }

    /**
     * Cuts text into pieces of width characters, the last one shorter. Example: length 23 and width 11 gives
     * 3 pieces of 11, 11 and 1. An empty text gives an empty array, and width must be positive.
     */
    public static String[] splitText(final String text, final int width) {
        // The piece count is stored as a byte, so a text needing more than 127 pieces is out of
        // range.
        final byte count = (byte) (text.length() / width + ((text.length() % width == 0) ? 0 : 1));
        final String[] pieces = new String[count];
        for (int i = 0; i < count; ++i) {
            pieces[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
        }
        return pieces;
    }

    public void fillScreen(final Graphics graphics, final int color) {
        // Drawn straight on the Graphics, so it lands before anything queued this frame is drawn
        // by drawQueued.
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public void drawStorageSlots(final int x, final int y, final int layer) {
        final int panelX = 32;
        final int panelY = 58;
        drawBackground();
        // Two slot panels 125 px apart.
        for (int i = 0; i < Clock.slotCount; ++i) {
            drawFrame(x + panelX + 4 + 10, y + panelY + 5 + i * 125, 156, 80, 5);
            // A non-zero day (element 1) marks a saved slot.
            if (Clock.recordHeader[i][1] != 0) {
                for (int j = 0; j < Clock.slotPartyIds[i].length; ++j) {
                    // Source x is value*24, so each entry in slotPartyIds picks a 24 px wide cell;
                    // entries sit 48 px apart.
                    Draw.drawRegion(159, x + 64 + j * 48, y + 90 + i * 125, Clock.slotPartyIds[i][j] * 24, 0, 24, 25, 36, (byte) 0, 22);
                    // Each head has its level below it; heads are 48 px apart.
                    Draw.drawNumber(Clock.slotPartyLevels[i][j], 151, 0, x + 87 - 7 + j * 48, y + 106 + i * 125, 9, 9, 0, 3, 100);
                    Draw.drawRegion(278, x + 52 + j * 48, y + 108 + i * 125, 0, 0, 27, 12, 36, (byte) 0, layer);
                }
                Draw.drawRegion(278, x + 52, y + 124 + i * 125, 0, 12, 57, 12, 36, (byte) 0, layer);
                // Month, a separator glyph and day, then hour, a second glyph and minute, all read
                // from recordHeader.
                Draw.drawNumber(Clock.recordHeader[i][0], 151, 0, x + 118, y + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawRegion(151, x + 124, y + 124 + i * 125, 90, 0, 7, 9, 36, (byte) 0, 100);
                Draw.drawNumber(Clock.recordHeader[i][1], 151, 0, x + 142, y + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawNumber(Clock.recordHeader[i][2], 151, 0, x + 166, y + 124 + i * 125, 9, 9, 0, 1, 100);
                Draw.drawRegion(151, x + 176, y + 124 + i * 125, 97, 0, 2, 9, 36, (byte) 0, 100);
                Draw.drawNumber(Clock.recordHeader[i][3], 151, 0, x + 190, y + 124 + i * 125, 9, 9, 0, 1, 100);
            }
            else {
                // An empty slot shows its number and an empty label instead.
                Draw.drawOutlinedText(Draw.KIND_TEXT, "\u5b58\u6863" + i + "\uff1a \u7a7a", x + panelX + 22, y + panelY + 32 + i * 125, 36, 14654, 3038870, layer);
            }
        }
        // Highlight frame for the slot at index selectedSaveSlot, using the same 125 px stride.
        drawSlotFrame(x + panelX + 14, y + panelY + 5 + 125 * this.selectedSaveSlot, 156, 80, layer, true);
        if (this.saveInProgress) {
            // The progress panel is drawn one layer above the slots.
            this.drawSaveProgress(x, y, layer + 1);
        }
        this.drawSoftKeys(0, 1, false);
        this.drawButtons(x, y);
    }

    /**
     * Called every frame while saveInProgress is set. Each frame it retries saveSlot; once that returns
     * true, progress resets and the dialog closes.
     */
    void drawSaveProgress(final int x, final int y, final int layer) {
        final int panelX = 70;
        final int panelY = 140;
        drawFrame(x + panelX, y + panelY, 100, 40, layer);
        Draw.drawText(Draw.KIND_TEXT, "\u4fdd\u5b58\u4e2d", x + panelX + 50, y + panelY + 14, 33, 0, layer);
        // Fill width is 80*saveStep/8, so saveStep 0..8 maps to 0..80 px. Example: saveStep 4 gives
        // 40 px. The outline is drawn next at full width 80.
        Draw.drawRect(Draw.KIND_RECT, x + panelX + 10, y + panelY + 40 - 6, 80 * this.saveStep / 8, 3, true, 20, 16711680, layer);
        Draw.drawRect(Draw.KIND_RECT, x + panelX + 10, y + panelY + 40 - 6, 80, 3, false, 20, 0, layer);
        if (saveSlot(this.selectedSaveSlot)) {
            this.saveStep = 0;
            this.saveInProgress = false;
        }
    }

    private void drawEndMessages() {
        TileMap.setCamera(0, 0);
        drawBackground();
        // Three centred lines, 20 px apart.
        final String[] array = {"\u8f9b\u82e6\u4e86", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01"};
        for (int i = 0; i < array.length; ++i) {
            Draw.drawText(Draw.KIND_TEXT, array[i], 120, 130 + i * 20, 33, 16777215, 20);
        }
        // After 30 paints the game returns to the title.
        if (++Clock.frameCount >= 30) {
            setState(STATE_RETURNING_TO_TITLE);
        }
    }

    private void drawBlankScene(final Graphics graphics) {
        // Clears the screen to black; the blank state draws nothing else.
        this.fillScreen(graphics, 0);
    }

    private void drawStartupState(final Graphics graphics, final int state) {
        // State -5 has no case and draws nothing. States -3 and -1 count frames and, when done,
        // call keyPressed(KEY_0) so the normal key handler moves to the next state.
        switch (state) {
            case -3: {
                // The splash image shows for 29 paints; on the 30th the simulated key moves
                // STATE_SPLASH to the sound prompt.
                if (++Clock.frameCount < 30) {
                    this.fillScreen(graphics, 0);
                    graphics.drawImage(Draw.getImage(16), 120, 160, 3);
                    break;
                }
                this.keyPressed(KEY_0);
                break;
            }
            case -1: {
                // Each block runs on one frame value: 2 opens records and reads tables, 3 preloads
                // images, 4 loads stat, equipment, item and talent data, and 5 builds the summary
                // and fighters. Their order in the code does not matter because only one frame
                // value matches per paint.
                if (Clock.frameCount == 3) {
                    this.game.preloadImages();
                }
                if (Clock.frameCount == 4) {
                    this.game.loadHeroStats();
                    this.game.loadEquipment();
                    this.game.loadItems();
                    this.game.loadTalents();
                }
                if (Clock.frameCount == 5) {
                    // Builds a 5x7 grid from chosen heroBaseStats columns. Columns 2 and 4 both take
                    // heroBaseStats column 8. It must follow loadHeroStats on the frame before.
                    FighterTable.heroStatSummary = new short[5][7];
                    for (int i = 0; i < 5; ++i) {
                        FighterTable.heroStatSummary[i][0] = FighterTable.heroBaseStats[i][3];
                        FighterTable.heroStatSummary[i][1] = FighterTable.heroBaseStats[i][7];
                        FighterTable.heroStatSummary[i][2] = FighterTable.heroBaseStats[i][8];
                        FighterTable.heroStatSummary[i][3] = FighterTable.heroBaseStats[i][11];
                        FighterTable.heroStatSummary[i][4] = FighterTable.heroBaseStats[i][8];
                        FighterTable.heroStatSummary[i][5] = FighterTable.heroBaseStats[i][2];
                        FighterTable.heroStatSummary[i][6] = FighterTable.heroBaseStats[i][10];
                    }
                    this.game.initFighters();
                    this.game.resetFocusAndCamera();
                }
                if (Clock.frameCount == 2) {
                    // smsPayment must exist before ensureRecords and readSaveData, which both use
                    // its remaining array.
                    Clock.smsPayment = new SmsPayment(this.game);
                    this.ensureRecords();
                    // Both slot headers are read without a full restore so the save and load
                    // screens can show them.
                    this.loadRecord(0, false);
                    this.loadRecord(1, false);
                    this.readSaveData();
                    FighterTable.uiClips = GameWorld.readByteSheet("/data/gy.bin");
                    FighterTable.skillTileClips = GameWorld.readByteSheet("/data/cz.bin");
                    FighterTable.arrowClips = GameWorld.readByteSheet("/data/sd.bin");
                    FighterTable.sTable2 = GameWorld.readByteSheet("/data/xt.bin");
                    FighterTable.hTable = GameWorld.readByteSheet("/data/zd.bin");
                    FighterTable.iTable = GameWorld.readByteSheet("/data/zc.bin");
                    Draw.loadFrameCache(FighterTable.actionFrames);
                    // Action frame set 32 is made the same as set 6.
                    FighterTable.actionFrames[32] = FighterTable.actionFrames[6];
                }
                // On the fifteenth paint the simulated key reaches the startup handler, which
                // needs frameCount 5 or more, and the title opens.
                if (++Clock.frameCount < 15) {
                    this.fillScreen(graphics, 0);
                    Draw.drawText(Draw.KIND_TEXT, "\u52a0\u8f7d\u4e2d", 120, 160, 33, 16777215, 10);
                    break;
                }
                this.keyPressed(KEY_0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reveals text one character at a time. Text is laid out in vertical columns running right to
     * left, each holding 2*poemLineLength characters, so poemLineLength must be nonzero.
     */
    public void typeText(final Graphics graphics, final String text) {
        if (Clock.frameCount == 0) {
            this.poemRevealIndex = 0;
        }
        graphics.setColor(Clock.poemColor);
        for (int i = 0; i < text.length(); ++i) {
            if (this.poemRevealIndex >= i) {
                // Characters past the first poemLineLength in a column are pushed down a further
                // (6-poemLineLength)*20 px. Example, poemLineLength 3: i=3 lands at y offset 60+60=120 in
                // the column at x=200, and i=6 starts the next column at x=180.
                Draw.drawOutlinedText(Draw.KIND_TEXT, text.substring(i, i + 1), 200 - i / (2 * Clock.poemLineLength) * 20 + TileMap.cameraX, 50 + TileMap.cameraY + i % (2 * Clock.poemLineLength) * 20 + ((i % (2 * Clock.poemLineLength) > Clock.poemLineLength - 1) ? (6 - Clock.poemLineLength) : 0) * 20, 36, 0, 16777215, 1000);
            }
        }
        // Reveal speed follows poemSpeed: one character every 2, 4 or 6 frames for 1, 2 or 3.
        switch (Clock.poemSpeed) {
            case 1: {
                if (Clock.frameCount % 2 == 0) {
                    ++this.poemRevealIndex;
                    break;
                }
                break;
            }
            case 2: {
                if (Clock.frameCount % 4 == 0) {
                    ++this.poemRevealIndex;
                    break;
                }
                break;
            }
            case 3: {
                if (Clock.frameCount % 6 == 0) {
                    ++this.poemRevealIndex;
                    break;
                }
                break;
            }
        }
        ++Clock.frameCount;
        // poemHoldFrames only starts counting down after the last character is shown, so it sets how many
        // frames the full text lingers before state 7.
        if (this.poemRevealIndex >= text.length() - 1 && --Clock.poemHoldFrames <= 0) {
            setState(STATE_FIELD_MAP);
        }
    }

    private void reloadScene(final Graphics graphics) {
        // Once loading finishes, the wipe-in starts and the camera returns to the position saved
        // before the reload.
        if (this.game.loadSceneStep()) {
            setState(STATE_FIELD_WIPE_IN);
            TileMap.cameraX = TileMap.savedCameraX;
            TileMap.cameraY = TileMap.savedCameraY;
        }
    }

    public void showObtainedItems() {
        if (Clock.frameCount == 0) {
            this.lines = new String[]{"", "", "", "", "", "", ""};
            for (int i = 0; i < challengeRewards[Clock.challengeIndex].length; i += 2) {
                // challengeRewards entries come in pairs: the even element indexes GameWorld.items, and
                // the odd one is queued first, followed by a fixed 1.
                final byte[] reward = {challengeRewards[Clock.challengeIndex][i + 1], 1, challengeRewards[Clock.challengeIndex][i]};
                GameWorld.addToBag(reward, GameWorld.bagRows);
                this.lines[this.lineCount] = "\u83b7\u5f97" + GameWorld.items[challengeRewards[Clock.challengeIndex][i]].name;
                ++this.lineCount;
            }
        }
        // Centred 168 px box; on a 240 px wide screen boxX is 36.
        final short boxX = (short)((TileMap.screenWidth - 168) / 2);
        // Height is 8 + 20 per line; two lines on a 320 px high screen give boxY (320 - 48) / 2 =
        // 136.
        final short boxY = (short)((TileMap.screenHeight - 8 - 20 * this.lineCount) / 2);
        final int[] offsetsX = {(TileMap.screenWidth - boxX) / 2, (TileMap.screenWidth - boxX) / 4, (TileMap.screenWidth - boxX) / 8, 0};
        // offsetsX[3] is 0, so the box takes no extra horizontal offset.
        drawFrame(TileMap.cameraX + boxX + offsetsX[3], TileMap.cameraY + boxY, 168, 8 + 20 * this.lineCount, 9999);
        for (int j = 0; j < this.lineCount; ++j) {
            Draw.drawText(Draw.KIND_TEXT, this.lines[j], TileMap.cameraX + boxX + 84 + offsetsX[3], TileMap.cameraY + boxY + 12 + j * 20, 33, 3038870, 9999);
        }
        ++Clock.frameCount;
    }

    public static boolean isEmulator() {
        try {
            // Returns true for a total memory of exactly 8000000 bytes. A missing
            // emulator.Emulator class throws ClassNotFoundException, which the catch turns into
            // false.
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                return true;
            }
            if (Class.forName("emulator.Emulator") != null) {
                return true;
            }
            return Class.forName("java.applet.Applet") != null;
        }
        catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public void drawReturnConfirm() {
        Draw.drawText(Draw.KIND_TEXT, "\u662f\u5426\u8fd4\u56de\u4e3b\u754c\u9762", TileMap.cameraX + 120, TileMap.cameraY + 160 + 10, 33, 16777215, 999);
        InputHandler.drawChoice("\u662f", 16711680, "\u5426", 65280);
    }

    protected void paint(final Graphics graphics) {
        // Both lock timers count down once per paint.
        if (Clock.lockTimer > 0) {
            Clock.lockTimer--;
        }
        graphics.setFont(Clock.smallFont);
        if (Clock.resumeLockTimer > 0) {
            Clock.resumeLockTimer--;
        }
        // animFrame advances before anything is drawn this frame.
        ++Clock.animFrame;
        // A floating popup is updated and queued before the screen's own drawing.
        if (Clock.popupShowing) {
            this.updatePopup();
        }
        SpriteEffects.drawEffects();
        SpriteEffects.updateTimedEffects();
        // The world ticks every paint, whatever the screen.
        this.game.tickWorld();
        switch (Clock.screenState) {
            case STATE_EXIT_CONFIRM: {
                this.fillScreen(graphics, 0);
                InputHandler.drawExitConfirm(graphics);
                break;
            }
            case STATE_RETURN_CONFIRM: {
                this.fillScreen(graphics, 0);
                this.drawReturnConfirm();
                break;
            }
            case STATE_STARTUP_BLANK: {
                this.drawStartupState(graphics, -5);
                break;
            }
            case STATE_KEY_GUIDE: {
                InputHandler.drawKeys(graphics);
                break;
            }
            case STATE_SPLASH: {
                this.drawStartupState(graphics, -3);
                break;
            }
            case STATE_SOUND_PROMPT: {
                this.drawSoundPrompt(graphics);
                break;
            }
            case STATE_STARTUP_LOADING: {
                this.drawStartupState(graphics, -1);
                break;
            }
            case STATE_BLANK: {
                this.fillScreen(graphics, 0);
                this.drawBlankScene(graphics);
                break;
            }
            case STATE_STAGE_LOADING: {
                this.fillScreen(graphics, 0);
                this.drawLoadingScene(graphics);
                break;
            }
            case STATE_TITLE: {
                this.fillScreen(graphics, 0);
                this.drawTitle(graphics);
                break;
            }
            case STATE_SYSTEM_MENU: {
                this.drawSystemMenu(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_SOUND_SETTINGS: {
                this.drawSoundPage(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_HELP_PAGE: {
                this.drawHelpPage(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_ABOUT_PAGE: {
                this.drawAboutPage(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_FIELD_MAP: {
                if (!EditorScreen.active) {
                    this.game.updateField();
                }
                this.game.drawWorld(graphics);
                // A pending pause switches to state 9. On the next paint, state 9 clears
                // pausePending, and the pause text is drawn after the switch.
                if (this.pausePending) {
                    // screenState is written directly, so previousState and frameCount are kept.
                    Clock.screenState = STATE_PAUSED;
                }
                break;
            }
            case STATE_GAME_OVER: {
                this.fillScreen(graphics, 0);
                this.drawGameOver(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_PAUSED: {
                this.fillScreen(graphics, 0);
                this.pausePending = false;
                break;
            }
            case STATE_FIELD_SCENE: {
                this.game.updateWorld();
                this.game.drawWorld(graphics);
                break;
            }
            case STATE_CHOICE_LIST: {
                this.game.updateWorld();
                this.game.drawWorld(graphics);
                this.drawListDialog(TileMap.cameraX, TileMap.cameraY, 9000);
                break;
            }
            // Save and load share one screen; the key handler tells them apart.
            case STATE_SAVE_SLOTS:
            case STATE_LOAD_SLOTS: {
                this.drawStorageSlots(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            // The wipe is drawn over the world each frame until playWipe reports the end.
            case STATE_FIELD_WIPE_IN: {
                this.game.drawWorld(graphics);
                this.game.updateWorld();
                this.drawWipe(graphics);
                break;
            }
            case STATE_FADE_TO_BLACK: {
                this.drawFadeTransition(graphics);
                break;
            }
            case STATE_FIELD_RESUME: {
                this.resumeField(graphics);
                this.game.drawWorld(graphics);
                break;
            }
            case STATE_ENDING_TEXT: {
                this.fillScreen(graphics, 0);
                this.drawEndMessages();
                break;
            }
            case STATE_EXIT_PAGE: {
                this.fillScreen(graphics, 0);
                InputHandler.drawExitPage(graphics);
                break;
            }
            case STATE_RETURNING_TO_TITLE: {
                this.fillScreen(graphics, 0);
                this.drawReturnToMain(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // Both battle states draw the field, HUD and units; the frozen state stops here,
            // before events and updates.
            case STATE_BATTLE_RUNNING:
            case STATE_BATTLE_FROZEN: {
                this.game.followBattleCamera();
                GameWorld.drawBattleField(0, 0, 1000);
                this.game.battleStage.drawHud();
                Stage.drawUnits(Stage.enemies, 2000);
                Stage.drawUnits(Stage.allies, 2000);
                if (Clock.screenState == STATE_BATTLE_FROZEN) {
                    break;
                }
                SceneLoader.updateEvents();
                this.game.battleStage.syncParty();
                // Units move and the result is checked only in phases 1 and 18; the battle clock
                // advances only in phase 1.
                if (Stage.phase == 1 || Stage.phase == 18) {
                    Stage.updateUnits(Stage.enemies);
                    Stage.updateUnits(Stage.allies);
                    Stage.checkResult();
                }
                GameWorld.updateDamagePopups();
                if (Stage.phase == 1) {
                    Stage.advanceBattleClock();
                }
                break;
            }
            case STATE_BATTLE_LOADING: {
                this.game.drawWorld(graphics);
                this.drawBattleLoading();
                break;
            }
            case STATE_BATTLE_INTRO: {
                this.game.battleStage.syncParty();
                this.game.battleStage.drawHud();
                this.runBattleIntro();
                break;
            }
            case STATE_AFTER_BATTLE: {
                this.returnFromBattle();
                break;
            }
            case STATE_REVIVE_OFFER:
            case STATE_SMS_PAGE_ALT: {
                Clock.smsPayment.paintPage(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_INTRO_TEXT: {
                this.drawIntro(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // The background depends on where the popup came from: the challenge board, the battle
            // HUD or the world.
            case STATE_POPUP: {
                if (Clock.inChallenge) {
                    this.drawArenaBoard(TileMap.cameraX, TileMap.cameraY);
                }
                else if (GameWorld.battleInProgress) {
                    this.game.battleStage.drawHud();
                }
                else {
                    this.game.drawWorld(graphics);
                }
                this.updatePopup();
                break;
            }
            case STATE_PLEASE_WAIT: {
                this.drawPleaseWait();
                break;
            }
            case STATE_GAME_MENU: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawGameMenu(TileMap.cameraX, TileMap.cameraY, 1);
                break;
            }
            case STATE_BAG_EQUIP_OPTIONS:
            case STATE_BAG_ITEM_OPTIONS:
            case STATE_EQUIP_SLOT_OPTIONS: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawItemOptionMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_BAG: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawBagScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            // The slide moves 20 px per paint, so eleven paints open the panel fully, clamped at
            // 211.
            case STATE_HERO_STATUS: {
                if (Clock.skillPanelPhase == 1) {
                    Clock.scrollOffset += 20;
                    if (Clock.scrollOffset >= 211) {
                        Clock.scrollOffset = 211;
                        Clock.skillPanelPhase = 2;
                    }
                }
                if (Clock.skillPanelPhase == 3) {
                    Clock.scrollOffset -= 20;
                    if (Clock.scrollOffset <= 0) {
                        Clock.scrollOffset = 0;
                        Clock.skillPanelPhase = 0;
                    }
                }
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                // The whole screen is drawn scrolled up by scrollOffset.
                this.drawDetailPanel(TileMap.cameraX, TileMap.cameraY - Clock.scrollOffset, GameWorld.fighters[GameWorld.party_ids[GameWorld.partySlot]]);
                break;
            }
            // Events keep running on the challenge board.
            case STATE_CHALLENGE_BOARD: {
                this.drawArenaBoard(TileMap.cameraX, TileMap.cameraY);
                SceneLoader.updateEvents();
                break;
            }
            case STATE_DISCARD_CONFIRM:
            case STATE_UNEQUIP_CONFIRM: {
                this.drawConfirmDialog(TileMap.cameraX, TileMap.cameraY, 2);
                break;
            }
            // The target list is drawn over the bag.
            case STATE_ITEM_TARGET: {
                this.drawBagScreen(TileMap.cameraX, TileMap.cameraY);
                this.drawUseTarget(TileMap.cameraX, TileMap.cameraY, 2000);
                break;
            }
            case STATE_ITEM_SHOP: {
                this.drawShopList(TileMap.cameraX, TileMap.cameraY, this.itemShopRows, 10);
                break;
            }
            case STATE_ITEM_BUY_CONFIRM: {
                this.drawShopList(TileMap.cameraX, TileMap.cameraY, this.itemShopRows, 10);
                this.drawItemBuyConfirm(TileMap.cameraX, TileMap.cameraY, 10000);
                break;
            }
            case STATE_ACCESSORY_EQUIP: {
                SceneLoader.updateEvents();
                this.drawBagScreen(TileMap.cameraX, TileMap.cameraY);
                this.drawEquipTarget(TileMap.cameraX, TileMap.cameraY, GameWorld.fighters[GameWorld.party_ids[GameWorld.partySlot]], 2000);
                break;
            }
            case STATE_EQUIP_SHOP: {
                this.drawShopList(TileMap.cameraX, TileMap.cameraY, this.equipShopRows, 10);
                break;
            }
            case STATE_EQUIP_BUY_CONFIRM: {
                this.drawShopList(TileMap.cameraX, TileMap.cameraY, this.equipShopRows, 10);
                this.drawEquipBuyConfirm(TileMap.cameraX, TileMap.cameraY, 10000);
                break;
            }
            case STATE_SELL_LIST: {
                this.drawBagScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_SELL_CONFIRM: {
                this.drawSellConfirm(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            case STATE_MALL: {
                this.drawMall(TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_TASK_LOG: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawTaskLog(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case STATE_FORMATION: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawFormationMenu(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case STATE_CRAFTING: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                this.drawCraftMenu(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                break;
            }
            case STATE_SKILL_TREE: {
                if (!SceneLoader.playerControl) {
                    SceneLoader.updateEvents();
                }
                // While a popup shows, the skill tree frame is not drawn.
                if (!Clock.popupShowing) {
                    this.drawSkillTreeScreen(TileMap.cameraX, TileMap.cameraY, this.itemNames);
                }
                // Talent slots form rows of 3: skillCursor/3 picks the row and skillCursor%3 the column.
                this.drawScrollingText(Clock.skillDescriptions[this.skillHero][FighterTable.skillGrid[this.skillHero][this.skillCursor / 3][this.skillCursor % 3]], TileMap.cameraX + 30, TileMap.cameraY + 210 + 12 + 60, 60, 8, 20, 130, 1, 0);
                break;
            }
            case STATE_STAGE_RELOAD: {
                this.reloadScene(graphics);
                break;
            }
            case STATE_CHALLENGE_REWARDS: {
                this.showObtainedItems();
                break;
            }
            case STATE_SMS_PAGE: {
                Clock.smsPayment.paintPage(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            }
            case STATE_MORE_GAMES: {
                this.drawMoreGames(TileMap.cameraX, TileMap.cameraY, 10);
                break;
            }
            default: {
                break;
            }
        }
        // The editor and its debug overlay are queued before the queue is flushed.
        if (EditorScreen.active) {
            GameWorld.editor.paint(graphics, TileMap.cameraX, TileMap.cameraY, 9500);
        }
        GameWorld.editor.drawDebugOverlay(TileMap.cameraX, TileMap.cameraY, 9500);
        // Everything queued this frame is sorted by depth and drawn here.
        this.drawQueued(graphics);
        drawTextPage(TileMap.cameraX, TileMap.cameraY, 5000);
        // The grid and the requirement popup are drawn straight on the Graphics after the queue,
        // so they cover the queued skill screen.
        if (Clock.screenState == STATE_SKILL_TREE && !Clock.popupShowing) {
            this.drawSkillTreeGrid(graphics, TileMap.cameraX, TileMap.cameraY, this.skillHero);
            if (this.requirementPopupShown) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(2523318);
                // The popup height grows 20 px per requirement line.
                graphics.drawRoundRect(10, 100, 220, 25 + this.requirementLines.length * 20, 5, 5);
                graphics.setColor(16774098);
                graphics.fillRoundRect(11, 101, 219, 25 + this.requirementLines.length * 20 - 1, 5, 5);
                graphics.setColor(0);
                graphics.drawString("\u5929\u8d4b\u6210\u957f\u9700\u6c42", 120, 104, 17);
                for (int i = 0; i < this.requirementLines.length; ++i) {
                    graphics.drawString(this.requirementLines[i], 120, 124 + i * 20, 17);
                }
            }
        }
        if (Clock.screenState == STATE_POEM) {
            this.typeText(graphics, Clock.poemText);
        }
        // Pause text is drawn directly after the queue, alternating red and white every third
        // frame.
        if (Clock.screenState == STATE_PAUSED) {
            graphics.setColor((Clock.animFrame % 3 == 0) ? 16711680 : 16777215);
            graphics.drawString("\u6682 \u505c", 120, 160, 16 | 1);
            graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de", 120, 180, 16 | 1);
        }
    }

    private void resumeField(final Graphics graphics) {
        // Normally returns to state 7. After a save it instead shows the obtained-items page, with
        // lines and menuIndex cleared so that page starts fresh. inChallenge is then cleared so this
        // happens only once.
        setState(STATE_FIELD_MAP);
        if (Clock.inChallenge) {
            this.lines = new String[]{"", "", "", "", "", "", ""};
            this.lineCount = 0;
            setState(STATE_CHALLENGE_REWARDS);
            Clock.inChallenge = false;
        }
        Clock.resumeLockTimer = 3;
        // The world animation restarts from frame 0 with animation switched on.
        this.game.animFrame = 0;
        this.game.animOn = true;
    }

    private void drawGameOver(final int x, final int y) {
        this.drawBackground();
        final int panelX = 80;
        final int panelY = 148;
        drawFrame(x + panelX, y + panelY, 80, 24, 5);
        Draw.drawText(Draw.KIND_TEXT, "\u6e38\u620f\u7ed3\u675f", x + 120, y + panelY + 12, 33, 0, 20);
        // Any key on this screen goes to the return-to-title screen.
        Draw.drawText(Draw.KIND_TEXT, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", x + 120, y + 320 - 30, 33, (Clock.animFrame % 3 == 0) ? 16777215 : 12301493, 20);
    }

    private void drawLoadingScene(final Graphics graphics) {
        // loadSceneStep returns true once the scene is fully loaded.
        if (this.game.loadSceneStep()) {
            setState(STATE_FIELD_WIPE_IN);
            // The camera is clamped around the actor at index controlledActor, offset by 8 px.
            TileMap.cameraX = GameWorld.view.clampCameraX(GameWorld.actors[GameWorld.controlledActor].posX + 8);
            TileMap.cameraY = GameWorld.view.clampCameraY(GameWorld.actors[GameWorld.controlledActor].posY - 8);
        }
        else {
            TileMap.setCamera(0, 0);
            // At loadStep 1 a loadingTip is chosen from hintTexts by GameWorld.randomUpTo. Later steps wrap
            // that tip at 11 characters per line, 27 px apart.
            if (this.game.loadStep != 1) {
                final String[] titleLines = splitText(this.loadingTip, 11);
                for (int i = 0; i < titleLines.length; ++i) {
                    Draw.drawText(Draw.KIND_TEXT, titleLines[i], 120, 30 + i * 27, 33, 16775337, 3);
                }
            }
            else {
                this.loadingTip = this.hintTexts[GameWorld.randomUpTo(this.hintTexts.length - 1)];
            }
            Draw.drawText(Draw.KIND_TEXT, "\u52a0\u8f7d\u4e2d...", TileMap.cameraX + 120, TileMap.cameraY + 160 + 20, 33, 3038870, 9999);
            // Bar frame and fill from image 124.
            Draw.drawRegion(124, 41, 250, 0, 0, 158, 23, 20, (byte) 0, 3);
            // Bar width is loadStep*126/40, so loadStep 40 fills all 126 px and loadStep 20 gives 63.
            Draw.drawRegion(124, 57, 259, 0, 23, this.game.loadStep * 126 / 40, 5, 20, (byte) 0, 3);
        }
    }

    /**
     * Draws text in lines of charsPerLine characters, 22 px apart. The do-while always draws at least once,
     * even for an empty text. charsPerLine must be positive, or end never passes start and the loop does not end.
     */
    public static void drawWrappedText(final String text, final int x, final int y, final int color, final int layer, final int charsPerLine, final int anchor) {
        int start = 0;
        int line = 0;
        final int length = text.length();
        int end;
        do {
            end = Math.min(start + charsPerLine, length);
            Draw.drawText(Draw.KIND_TEXT, text.substring(start, end), x, y + line * 22, anchor, color, layer);
            start = end;
            ++line;
        } while (end < length);
    }

  public static void parseText(String text) {
    int textLen = text.length();
    // Each '#' takes two characters, itself and its code letter, so a text with two codes and ten
    // other characters yields ten entries.
    int charCount = textLen;

    for (int i = 0; i < textLen; i++) {
      if (text.charAt(i) == '#') {
        charCount -= 2; // the color flag and the # are not counted.
      }
    }
    dialogChars = new String[charCount];
    dialogCharColors = new char[charCount];

    // '#' followed by a code letter sets the color of the characters after it
    char color = 'A';

    // i counts output characters and t input characters. A '#' makes the next character the colour
    // for every character after it, until the next '#': "ab#Bcd" gives a and b in colour A and c
    // and d in colour B. A '#' must be followed by a letter, or charAt reads past the end.
    for (int i = 0, t = 0; t < textLen; t++) {
      char chr = text.charAt(t);
      if (chr == '#') {
        t++;
        color = text.charAt(t);

      } else {

        dialogChars[i] = "" + chr;
        dialogCharColors[i] = color;

        i++;
      }
    }
  }
 

  /**
   * Given the portrait ID and align mode, prepare the dialog text for drawing
   */
  public static void startText(int portrait, int align, String speaker, String text, boolean flag) {
    // Starts a dialog; the first page begins at character 0 and shows up to 20 characters.
    portraitId = portrait;
    alignMode = align;
    pageStart = 0;
    speakerName = speaker;
    // The string "null" means no speaker; any other name gets a separator character appended.
    if (!speakerName.equals("null")) {
      speakerName += "\uff1a";
    }
    endX = pageStart;
    parseText(text);

    pageEnd = Math.min(pageStart + 20, dialogChars.length);
  }

  /** Draws the current page of the dialog with speaker name and portrait */
  public static void drawTextPage(int x, int y, int layer) {
    if (dialogChars == null) {
      return;
    }
    int textLen = dialogChars.length;

    // A pending advance shows the next 20 characters, or closes the dialog when the last page has
    // already been shown.
    if (dialogAdvancePressed) {
      dialogAdvancePressed = false;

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
    drawFrame(x + 2, y + 320 - 65, 236, 67, 9920);

    Draw.drawRegion(132, x + 5, y + 320 - 65 + 3, 5, 118, 230, 61, 20, (byte) 1, 9925);

    int textX = x + 6;
    int textY = y + 320 - 34 + lineHeight / 2;

    // Face name
    if (!speakerName.equals("null")) {
      Draw.drawOutlinedText(Draw.KIND_TEXT, speakerName, textX, textY - 20, 36, 0x2f2b00, 0xffffff, 9930);
    }

    if (portraitId != -1) // -1是无头像
    {
      // Portrait images are named head plus a two-digit id, so id 7 looks up head07.
      String headName = "head" + (portraitId < 10 ? "0" : "") + portraitId;
      /** 列表是否有图片，-1则是没有 */
      short sprite = Draw.findImage(headName);

      // If we have a portrait, we draw it
      if (sprite != -1) {
        // portraitId is 1-based here, so row portraitId - 1 of the table is used.
        drawSpeakerPortrait(sprite, x, y + 2, 9940, FighterTable.portraitFaces[portraitId - 1][Clock.portraitVariant]);
      }
    }

    // And then, the dialog
    int indexNext = pageStart;
    // Rows of up to 10 characters, 20 px apart, with characters lineHeight px apart; a
    // 20-character page fills two rows.
    for (int yRow = 0, idxMax, idx; true; yRow++) {
      idxMax = Math.min(indexNext + 10, pageEnd);
      for (idx = indexNext; idx < idxMax; idx++) {
        // Coloured characters are drawn with an outline; plain 'A' characters are drawn white
        // without one.
        if (dialogCharColors[idx] != 'A') {
          Draw.drawOutlinedText(Draw.KIND_TEXT, dialogChars[idx], textX + (idx - indexNext) * lineHeight,
              textY + 20 * yRow + 2, 36, 0, colorForCode(dialogCharColors[idx]), 9930);
        } else {
          Draw.drawText(Draw.KIND_TEXT, dialogChars[idx], textX + (idx - indexNext) * lineHeight,
              textY + 20 * yRow + 2, 36, colorForCode('A'), 9930);
        }
      }
      indexNext = idxMax;
      if (idxMax >= pageEnd) {
        break;
      }
    }
  }

  public static void drawSpeakerPortrait(short portraitImage, int x, int y, int layer, int face) {
    // Only portrait ids up to 5 and id 10 are drawn, and only when a face entry is given.
    if (face != -1 && ((portraitId <= 5) || (portraitId == 10))) {

      int offsetX = 0;
      byte direction = 1;
      // Align mode 0 draws at the left edge with transform 1; any other mode draws from the right
      // using the id's offset.
      if (alignMode == 0) {
        direction = 1;
        offsetX = 0;
      } else {
        direction = 0;
        if (portraitId == 11)
          offsetX = 240 - FighterTable.portraitRightOffsets[portraitId - 1][Clock.portraitVariant];
        else
          offsetX = 240 - FighterTable.portraitRightOffsets[portraitId - 1][0];
      }

      Draw.drawImage(portraitImage, x + offsetX, y + 320 - 66, 36, direction, layer);

    }
  }

  
  public static void clearText() {
    // Clearing dialogChars lets keyPressed handle keys for the screen again.
    GameWorld.unloadScene();

    dialogChars = null;
  }

  
  public static int colorForCode(char code) {
    // 'A' is white, 'B' red, 'C' orange, and any other letter a light cyan.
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

  // The width fits seven characters at 1.5 * lineHeight plus 4 px: a lineHeight of 16 gives 172
  // px.
  int w = 7 * lineHeight * 3 / 2 + 4;

  
  // One lineHeight per label plus 4 px; the box is centred on the screen.
  int h = labels.length * lineHeight + 4;
  int left = x + (240 - w) / 2;
  int top = y + (320 - h) / 2;

  drawFrame(left, top, w, h, layer);
  // Highlight bar under the label at choiceIndex.
  Draw.drawRect(Draw.KIND_RECT, left + 2, top + 2 + choiceIndex * lineHeight, w - 4, lineHeight, true,
      Graphics.LEFT | Graphics.TOP, 0x024a4f, layer);

  for (int t = 0; t < labels.length; t++) {
    Draw.drawText(Draw.KIND_TEXT, labels[t], left + w / 2, top + 2 + (lineHeight / 2) + t * lineHeight,
        33, t == choiceIndex ? 0xffc000 : 0, layer);
  }

  // The footer box spans the bottom of the screen and wraps at 10 characters per line.
  if (!footer.equals("null")) {
    Clock.drawFrame(x + 2, y + 320 - 67, 236, 67, 5500);

    drawWrappedText(footer, x + 10, y + 320 - 54 + lineHeight / 2, 0, layer, 10, 36);
  }
}
  
  private void drawFadeTransition(Graphics g) {
    // Black squares grow from the center of each cell until the screen is covered
    if (frameCount <= 15) {
      // Loops 320/30 + 1 = 11 rows by 240/30 + 1 = 9 columns, so the grid reaches past the screen
      // edges. Here row walks the rows (vertical) and col the columns (horizontal).
      for (int row = 0; row < ((320 / cellSize) + 1); row++) {
        for (int col = 0; col < ((240 / cellSize) + 1); col++) {
          // Each square grows 2 px per frame from its cell centre; at frame 15 it is 30 px, the
          // full cell size.
          Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + col * cellSize + cellSize / 2 - frameCount,
              TileMap.cameraY + row * cellSize + cellSize / 2 - frameCount, frameCount * 2,
              frameCount * 2, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
      }
    } else {
      // Fully covered: keep the screen black and move on to the next state
      Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240,
          320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
      // Stage.dirty is cleared once the screen is black.
      Stage.dirty = false;

      // Once the screen is black, the flags decide the next state: fighter setup first, then the
      // party check, otherwise the pending scene.
      if (GameWorld.endingReached) {
        GameWorld.endingReached = false;
        setState(STATE_ENDING_TEXT);
      } else if (GameWorld.battleInProgress) {
        GameWorld.battleInProgress = false;
        // The frame delay is set to 45 when leaving a battle.
        GameMIDlet.frameDelay = 45;

        if (game.battleStage.partyDefeated()) {

          if (inChallenge) {
            // A lost challenge plays track 4, restores the camera if coming from the battle,
            // returns to the field map and heals every fighter to full.
            MidiPlayer.play(4, -1);
            if (previousState == STATE_BATTLE_RUNNING) {
              TileMap.cameraX = TileMap.savedCameraX;
              TileMap.cameraY = TileMap.savedCameraY;
            }
            inChallenge = false;
            TileMap.centerOffsetX = TileMap.screenWidth / 2;
            setState(STATE_FIELD_MAP);
            for (int i = 0; i < GameWorld.fighters.length; i++) {
              GameWorld.fighters[i].hp = GameWorld.fighters[i].maxHp;
            }
          } else {
            // An ordinary defeat plays track 1 and shows the game-over screen.
            MidiPlayer.play(1, -1);

            setState(STATE_GAME_OVER);
            Stage.clearLeftovers();
          }
        }

        else {
          setState(STATE_AFTER_BATTLE);

        }
      }
      else {
        // With no special flag, the pending scene becomes current and loading starts.
        GameWorld.currentSceneId = GameWorld.nextSceneId;
        setState(STATE_STAGE_LOADING);
      }
    }
    // This increment runs after any setState above, so the next state starts with frameCount 1.
    frameCount++;
  }

  /**
   * Loading screen shown while a battle is set up.
   */
  private void drawBattleLoading() {
    // Frame 1 flashes the screen white; from frame 6 on, black and a wait message cover it.
    if (frameCount == 1) {
      GameWorld.flashScreen(2, 0xffffff);

    }
    if (frameCount >= 6) {

      TileMap.setCamera(0, 0);

      // On frame 7 the battle is built, the vertical centre offset set to 240 and the intro
      // started; the increment below leaves the intro at frameCount 1.
      if (frameCount == 7) {
        game.setupBattle();
        TileMap.centerOffsetY = 240;
        setState(STATE_BATTLE_INTRO);

        TileMap.cameraX = TileMap.cameraY = 0;
        MidiPlayer.play(5, -1);
      }
      GameWorld.queueScreenFill(0, 9000);

      Draw.drawText(Draw.KIND_TEXT, "请稍候", TileMap.cameraX + 120,
          TileMap.cameraY + 320 - 50, 33, 0x00ffffff, 9000);

    }
    frameCount++;
  }

  /**
   * Centers the view on the current actor, starts the stage music and revives idle fighters.
   */
  private void returnFromBattle() {

    game.clearBattle();
    // A garbage collection runs after the battle data is cleared.
    System.gc();

    GameWorld.battleInProgress = false;
    TileMap.centerOffsetX = TileMap.screenWidth / 2;
    TileMap.centerOffsetY = 180;

    TileMap.cameraX =
        GameWorld.view.clampCameraX(GameWorld.actors[GameWorld.controlledActor].posX + 8);
    TileMap.cameraY = GameWorld.view.clampCameraY(GameWorld.actors[GameWorld.controlledActor].posY - 8);
    MidiPlayer.play(GameWorld.view.bgmId, -1);

    for (int i = 0; i < GameWorld.fighters.length; i++) {
      if (GameWorld.fighters[i].hp <= 0) {
        GameWorld.fighters[i].hp = 1;
      }
    }
    setState(STATE_FIELD_WIPE_IN);
  }

  private void runBattleIntro() {
    // When the intro finishes, the battle runs from phase 0.
    if (playBattleIntro()) {
      setState(STATE_BATTLE_RUNNING);
      game.battleStage.setPhase((byte) 0);

    }
  }

  /** The battle start animation; returns true once it has finished */
  static boolean playBattleIntro() {

    // Frames 5 to 10 spread the two arcs apart by 15 pixels per frame, using introArcStep as the
    // frame counter. Later frames flash red and white on alternate frames.
    if (frameCount >= 5 && frameCount <= 10) {
      // Only the first four of the six spread frames draw the arcs; the last two draw nothing.
      if (introArcStep <= 3) {
        Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 - introArcStep * 15,
            TileMap.cameraY - 1500 + 18 - 15 - introArcStep * 15, 600, 1800, 0, 360, true,
            Graphics.LEFT | Graphics.TOP, 0, 10000);
        Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 + 2 + introArcStep * 15,
            TileMap.cameraY - 1500 + 18 - 15 + 2 + introArcStep * 15, 600, 1800, 0, 360, true,
            Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 9999);
        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
            Graphics.LEFT | Graphics.TOP, 0, 9998);
      }
      introArcStep++;
    } else if (frameCount > 10) {
      Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
          Graphics.LEFT | Graphics.TOP, (frameCount % 2 == 0) ? 0xFF0000 : 0xFFFFFF, 9998);
    } else {
      // First frames: a black cover slides down over the screen
      introArcStep = 0;

      // During frames 0..4 the black cover moves down 64 px per frame.
      Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY + frameCount * 64, 720, 320,
          true, Graphics.LEFT | Graphics.TOP, 0, 10001);
      Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 - introArcStep * 15,
          TileMap.cameraY - 1500 + 18 - 15 - introArcStep * 15, 600, 1800, 0, 360, true,
          Graphics.LEFT | Graphics.TOP, 0, 10000);
      Draw.drawArc(Draw.KIND_ARC, -305 + introArcStep * 15, -1495 + introArcStep * 15, 600, 1800, 0, 360,
          true, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 9999);
      Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 720, 960, true,
          Graphics.LEFT | Graphics.TOP, 0, 9998);
    }

    frameCount++;
    // Returns true on the call where frameCount reaches 15, and resets introArcStep for the next
    // use.
    if (frameCount < 15) {
      return false;
    } else {
      introArcStep = 0;
      return true;
    }

  }


  static boolean playWipe() {
    GameWorld.menuDirty = 0;
    // With 30 px cells there are 240 / 30 + 1 = 9 columns.
    final byte columns = (byte) ((240 / cellSize) + 1);
    final byte angleStep = 3;

    // The wipe ends when wipeStep exceeds 9 + 30 / 3 = 19, so twenty drawing calls happen before
    // the call that returns true.
    if (wipeStep > columns + (cellSize / angleStep)) {
      /* Finished */
      wipeStep = 0;
      GameWorld.flagNew = false;
      return true;
    } else {

      /* Draw all columns that may be visible */
      for (int x = 0; x < columns; x++) {
        // A column stays solid until wipeStep reaches its index, then drops to 12 px and shrinks
        // by 3 px per step while sliding 3 px right. Column 2 at step 3 is 9 px wide and 3 px in,
        // and it is gone from step 6.
        if (wipeStep >= x) {
          Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + angleStep * (wipeStep - x) + (x * cellSize),
              TileMap.cameraY, Math.max(0, (12 - ((wipeStep - x) * angleStep))),
              320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
        else {
          Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + (x * cellSize), TileMap.cameraY, cellSize,
              320, true, Graphics.LEFT | Graphics.TOP, 0, 9999);
        }
      }
      wipeStep++;
      return false;
    }

  }

  private void drawWipe(Graphics g) {
    if (playWipe()) {
      // The resume state follows, and the load step counter is reset for the next load.
      setState(STATE_FIELD_RESUME);
      game.loadStep = 0;
    }
  }

  public void drawPagedLines(int x, int y, String[] textLines, int perPage, int color,
      int layer) {

    // Pages needed: 11 lines with perPage 11 give 1 page, and 12 give 2.
    pageCount = (((textLines.length - 1) / perPage) + 1);

    if (frameCount >= pageCount || frameCount < 0) {
      // frameCount is wrapped back into range: with 3 pages, 3 becomes 0 and -1 becomes 2.
      frameCount = (frameCount + pageCount) % pageCount;
    }

    int firstLine = frameCount * perPage;

    for (int i = 0; i < perPage; i++) {
      if (firstLine + i >= textLines.length) {
        break;
      }

      // Lines are 19 px apart.
      Draw.drawText(Draw.KIND_TEXT, textLines[firstLine + i], x, y + (i * 19),
          36, color, layer);
    }

    if (frameCount != 0) {
      Draw.drawText(Draw.KIND_TEXT, "<<", TileMap.cameraX + 120 - 4,
          TileMap.cameraY + 320 - 4, 40, animFrame % 3 == 0 ? 0xffffff : 0xFF0000,
          layer);
    }
    if (frameCount != pageCount - 1) {
      Draw.drawText(Draw.KIND_TEXT, ">>", TileMap.cameraX + 120 + 4,
          TileMap.cameraY + 320 - 4, 36, animFrame % 3 == 0 ? 0xffffff : 0xFF0000,
          layer);
    }
  }

  private void drawAboutPage(int x, int y) {
  
    drawBackground();
    drawFrame(x + 8, y + 40, 224, 254, 10);

    Draw.drawText(Draw.KIND_TEXT, "关于", x + 120, y + 10, 33, 0,
        1);

    // Eleven lines per page; the about key handler pages with left and right using the pageCount
    // set here.
    drawPagedLines(x + 12, TileMap.cameraY + 51 + 24, aboutLines, 11, 0, 9000);

    drawButtons(x, y);

  }

  public void onTouch(int x, int y, boolean firstTouch) {
	
  }

	private void drawHelpPage(int x, int y) {
		
		 drawBackground();
		    drawFrame(x + 8, y + 40, 224, 254, 10);

	    // Rows per page is fixed at 11 on each call and pageCount is recomputed; 26 help lines
	    // give 3 pages.
	    rowsPerPage = 11;
	    pageCount = (((helpLines.length - 1) / rowsPerPage) + 1);
	    if (frameCount >= pageCount || frameCount < 0) {
	      frameCount = (frameCount + pageCount) % pageCount;
	    }
	    int firstLine = frameCount * rowsPerPage;
	    Draw.drawText(Draw.KIND_TEXT, "帮助", x + 120, y + 10, 33, 0,
	        1);

	    for (int i = 0; i < rowsPerPage; i++) {
	      if (firstLine + i >= helpLines.length) {
	        break;
	      }
	      int[] colors = new int[] {0, 0x752d11, 0x081bc7};
	      // colorIndexes is indexed by the absolute line number, i + 11 * frameCount.
	      int color = colors[colorIndexes[i +  rowsPerPage*frameCount]];
	      Draw.drawText(Draw.KIND_TEXT, helpLines[firstLine + i],  x + 12, TileMap.cameraY + 50 + 22 + (i * 19),
	          36, color, 10);
	    }

	    if (frameCount != 0) {
	      Draw.drawText(Draw.KIND_TEXT, "<<", TileMap.cameraX + 120 - 4,
	          TileMap.cameraY + 320 - 2, 40, animFrame % 3 == 0
	              ? 0xffffff
	                  : 0xFF0000, 9100);
	    }
	    if (frameCount != pageCount - 1) {
	      Draw.drawText(Draw.KIND_TEXT, ">>", TileMap.cameraX + 120 + 4,
	          TileMap.cameraY + 320 - 2, 36, animFrame % 3 == 0
	              ? 0xffffff
	                  : 0xFF0000, 9100);
	    }
	    
	    
	    drawButtons(x, y);

	  }
  
	private void drawSoundPage(int x, int y) {
	    drawBackground();
	    drawFrame(x + 8, y + 40, 224, 254, 10);

	    Draw.drawText(Draw.KIND_TEXT, "声音设置", x + 120, y + 10, 33, 0,
	        11);

	    Draw.drawText(Draw.KIND_TEXT, "音量", x + 120 - 40,
	        y + 4 + 120, 33, 0, 11);
	    // Volume is shown as a percentage; the handler moves it in steps of 20 between 0 and 100.
	    Draw.drawText(Draw.KIND_TEXT, "" + MidiPlayer.volume + "%",
	    		x + 120 + 30, y + 4 + 120, 33, 0, 11);
	    drawDirectionArrow(x + 120 + 30 - 35, y + 4 + 120, 3, 11);
	    drawDirectionArrow(x + 120 + 30 + 35, y + 4 + 120, 1, 11);

	    drawButtons(x, y);

	  }
  
  public static void fillBlackBand(int x, int y, int h, int layer) {
	    // Full-width black band of height h.
	    Draw.drawRect(Draw.KIND_RECT, x, y, 240, h, true, 36, 0, layer);
	  }

	/**
	 * Routes one key press to the handler for the current screenState. Keys 48 to 57 are
	 * Canvas.KEY_NUM0 to KEY_NUM9, so 50, 52, 54, 56 and 53 are the 2, 4, 6, 8 and 5 keys, and
	 * each is paired with a negative device code. A press is dropped while a dialog is showing
	 * (except on screen 9), while paused, while StepTimer.stepCount is positive, or while
	 * resumeLockTimer or lockTimer is running or the game is over.
	 */
	public void keyPressed(int key) {
		if (EditorScreen.active) {
			GameWorld.editor.onKeyPressed(key);
			return;
		}
		boolean handled = false;
		// While a dialog is shown, keys only advance it.
		if (dialogChars != null && screenState != STATE_PAUSED) {
			switch (key) {
			case KEY_SELECT:
			case KEY_5:
				dialogAdvancePressed = true;
				break;
			default:
				break;
			}
			if (screenState != STATE_PAUSED) {
				handled = true;
			}
		}
		if (handled) {
			return;
		}
		if (!GameWorld.scriptPress && scriptedInput && dialogChars == null && !popupShowing && screenState != STATE_POPUP) {
			return;
		}
		if (GameWorld.scriptPress) {
			key = GameWorld.mapKey(GameWorld.scriptPressKey);
		}
		if (ScriptRunner.waitTime > 0) {
			return;
		}
		if (resumeLockTimer <= 0 && lockTimer <= 0 && !popupShowing) {
			if (key == KEY_SELECT || key == KEY_5 || key == KEY_SOFT_LEFT) {
				fireHeld = true;
			}
			keyReceived = true;
			switch (screenState) {
			case STATE_EXIT_CONFIRM:
				switch (key) {
				case KEY_SOFT_RIGHT:
					setState(STATE_EXIT_PAGE);
					break;
				case KEY_SOFT_LEFT:
					setState(previousState);
					break;
				default:
					break;
				}
				break;
			case STATE_RETURN_CONFIRM:
				switch (key) {
				case KEY_SOFT_RIGHT:
					setState(previousState);
					break;
				case KEY_SOFT_LEFT:
					setState(STATE_RETURNING_TO_TITLE);
					break;
				default:
					break;
				}
				break;
			case STATE_STARTUP_BLANK:
				setState(STATE_KEY_GUIDE);
				break;
			case STATE_KEY_GUIDE:
				SplashScreen.handleKey(key);
				break;
			case STATE_SPLASH:
				setState(STATE_SOUND_PROMPT);
				break;
			case STATE_SOUND_PROMPT:
				switch (key) {
				case KEY_SOFT_RIGHT:
					MidiPlayer.setVolume(0);
					MidiPlayer.volume = 0;
					MidiPlayer.play(1, -1);
					setState(STATE_STARTUP_LOADING);
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					MidiPlayer.play(1, -1);
					setState(STATE_STARTUP_LOADING);
					break;
				default:
					break;
				}
				break;
			case STATE_STARTUP_LOADING:
				if (frameCount >= 5) {
					setState(STATE_TITLE);
				}
				break;
			case STATE_BLANK:
				switch (key) {
				case KEY_SOFT_LEFT:
					setState(STATE_TITLE);
					break;
				default:
					break;
				}
				break;
			case STATE_TITLE:
				switch (key) {
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (frameCount) {
					case 0:
						selectedSaveSlot = 0;
						setState(STATE_LOAD_SLOTS);
						break;
					case 1:
						this.game.startNewGame();
						setState(STATE_STAGE_LOADING);
						GameWorld.pendingStop = true;
						break;
					case 2:
						GameMIDlet.instance.openPortal();
						break;
					case 3:
						setState(STATE_SOUND_SETTINGS);
						break;
					case 4:
						setState(STATE_HELP_PAGE);
						break;
					case 5:
						setState(STATE_ABOUT_PAGE);
						break;
					case 6:
						setState(STATE_EXIT_CONFIRM);
						break;
					default:
						break;
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					frameCount = frameCount == 6 ? 0 : frameCount + 1;
					break;
				case KEY_LEFT:
				case KEY_4:
					frameCount = frameCount == 0 ? 6 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case STATE_SYSTEM_MENU:
				switch (key) {
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
					setState(STATE_GAME_MENU);
					menuIndex = 0;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (frameCount) {
					case 0:
						setState(STATE_FIELD_MAP);
						break;
					case 1:
						selectedSaveSlot = 0;
						setState(STATE_SAVE_SLOTS);
						break;
					case 2:
						setState(STATE_LOAD_SLOTS);
						break;
					case 3:
						setState(STATE_HELP_PAGE);
						break;
					case 4:
						setState(STATE_SOUND_SETTINGS);
						break;
					case 5:
						setState(STATE_RETURN_CONFIRM);
						break;
					default:
						break;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					frameCount = frameCount == 5 ? 0 : frameCount + 1;
					break;
				case KEY_UP:
				case KEY_2:
					frameCount = frameCount == 0 ? 5 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case STATE_SOUND_SETTINGS:
				switch (key) {
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
					setState(previousState);
					break;
				case KEY_RIGHT:
				case KEY_6:
					MidiPlayer.volume = (byte) (MidiPlayer.volume == 100 ? 100 : MidiPlayer.volume + 20);
					MidiPlayer.setVolume(MidiPlayer.volume);
					break;
				case KEY_LEFT:
				case KEY_4:
					MidiPlayer.volume = (byte) (MidiPlayer.volume == 0 ? 0 : MidiPlayer.volume - 20);
					MidiPlayer.setVolume(MidiPlayer.volume);
					break;
				default:
					break;
				}
				break;
			case STATE_HELP_PAGE:
			case STATE_ABOUT_PAGE:
				switch (key) {
				case KEY_SOFT_RIGHT:
					setState(previousState);
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (frameCount < pageCount - 1) {
						frameCount++;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (frameCount > 0) {
						frameCount--;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_FIELD_MAP:
				this.game.handleKey(key);
				if (!SceneLoader.playerControl && !GameWorld.scriptPress) {
					break;
				}
				switch (key) {
				case KEY_SOFT_LEFT:
					if (GameWorld.maps[GameWorld.mapIndex].allowMenu) {
						setState(STATE_PLEASE_WAIT);
						selectFirstSkill();
						this.portraitIds = new byte[GameWorld.party_ids.length];
						// Party order with ids 2 and 3 swapped for display.
						for (int j = 0; j < GameWorld.party_ids.length; j++) {
							this.portraitIds[j] = GameWorld.party_ids[j];
							if (GameWorld.party_ids[j] == 3) {
								this.portraitIds[j] = 2;
							}
							if (GameWorld.party_ids[j] == 2) {
								this.portraitIds[j] = 3;
							}
						}
						System.gc();
						menuIndex = 0;
						nextState = STATE_GAME_MENU;
					}
					break;
				case KEY_POUND:
					GameWorld.editor.setState((byte) 0);
					break;
				case KEY_STAR:
					// '*' opens the SMS mall (46); its back key returns here.
					setState(STATE_MALL);
					break;
				default:
					break;
				}
				break;
			case STATE_GAME_OVER:
				SceneLoader.runState = 1;
				setState(STATE_RETURNING_TO_TITLE);
				break;
			case STATE_PAUSED:
				switch (key) {
				case KEY_SOFT_RIGHT:
					// stateBeforePause is restored directly rather than through setState, and music
					// resumes.
					screenState = stateBeforePause;
					MidiPlayer.resume();
					break;
				default:
					break;
				}
				break;
			case STATE_FIELD_SCENE:
			case STATE_BATTLE_FROZEN:
				switch (key) {
				case KEY_SELECT:
				case KEY_5:
					dialogAdvancePressed = true;
					break;
				default:
					break;
				}
				break;
			case STATE_CHOICE_LIST:
				switch (key) {
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					setState(STATE_FIELD_MAP);
					GameWorld.closeChoice();
					break;
				case KEY_DOWN:
				case KEY_8:
					choiceIndex = Math.min(choiceIndex + 1, labels.length - 1);
					break;
				case KEY_UP:
				case KEY_2:
					choiceIndex = Math.max(choiceIndex - 1, 0);
					break;
				default:
					break;
				}
				break;
			case STATE_SAVE_SLOTS:
			case STATE_LOAD_SLOTS:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (!saveInProgress) {
						setState(previousState);
					}
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					// On screen 12 confirm only sets saveInProgress. While it is set, back and slot
					// changes are ignored.
					if (screenState == STATE_SAVE_SLOTS) {
						saveInProgress = true;
						break;
					}
					if (screenState == STATE_LOAD_SLOTS) {
						// load game
						if (loadRecord(selectedSaveSlot, true)) {
							GameWorld.pendingStop = true;
							setState(STATE_STAGE_LOADING);
						} else {
							showPopup(new String[] { "\u6ca1\u6709\u8bb0\u5f55" });
						}
					}
					break;
				case KEY_DOWN:
				case KEY_UP:
				case KEY_2:
				case KEY_8:
					if (!saveInProgress) {
						selectedSaveSlot = (byte) (selectedSaveSlot == 0 ? 1 : 0);
						frameCount = selectedSaveSlot;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_EXIT_PAGE:
				switch (key) {
				case KEY_SOFT_RIGHT:
					GameMIDlet.quit();
					break;
				case KEY_SOFT_LEFT:
					GameMIDlet.instance.openPortal();
					GameMIDlet.quit();
					break;
				default:
					break;
				}
				break;
			case STATE_BATTLE_RUNNING:
				this.game.battleStage.handleKey(key);
				// '*' opens the SMS mall (46); with GameWorld.battleInProgress set its back key returns here.
				if (key == KEY_STAR) {
					setState(STATE_MALL);
				}
				break;
			case STATE_REVIVE_OFFER:
				switch (key) {
				case KEY_SOFT_RIGHT:
					setState(STATE_FADE_TO_BLACK);
					break;
				case KEY_SOFT_LEFT:
					if (GameWorld.gold >= 12000) {
						showPopup(new String[] { "\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
								"\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01" });
						GameWorld.gold -= 12000;
						// Revive every unit at full health.
						for (int i = 0; i < Stage.allies.length; i++) {
							Stage.allies[i].hp = Stage.allies[i].maxHp;
							Stage.allies[i].setAction((byte) 0);
							Stage.allies[i].energy = 50;
						}
						setState(STATE_BATTLE_RUNNING);
						break;
					}
					showPopup(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
					break;
				default:
					break;
				}
				break;
			case STATE_INTRO_TEXT:
				switch (key) {
				case KEY_SOFT_LEFT:
					setState(STATE_FIELD_MAP);
					break;
				case KEY_DOWN:
				case KEY_8:
					frameCount--;
					break;
				case KEY_UP:
				case KEY_2:
					frameCount++;
					break;
				default:
					break;
				}
				break;
			case STATE_POPUP:
				if (popupFrame == 4) {
					popupFrame = 10;
				}
				break;
			case STATE_GAME_MENU:
				switch (key) {
				case KEY_SOFT_RIGHT:
					menuIndex = 0;
					setState(STATE_PLEASE_WAIT);
					nextState = STATE_FIELD_MAP;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (menuIndex) {
					case 0:
						this.portraitIds = new byte[GameWorld.party_ids.length];
						for (int j = 0; j < GameWorld.party_ids.length; j++) {
							this.portraitIds[j] = GameWorld.party_ids[j];
							if (GameWorld.party_ids[j] == 3) {
								this.portraitIds[j] = 2;
							}
							if (GameWorld.party_ids[j] == 2) {
								this.portraitIds[j] = 3;
							}
						}
						setState(STATE_HERO_STATUS);
						break;
					case 1:
						cursorIndex = 0;
						tacticRow = 0;
						confirmedHero = 0;
						confirmDialog = false;
						resetFormationState();
						setState(STATE_FORMATION);
						break;
					case 2:
						buildBagLists();
						buildItemNames();
						textScrollOffset = -65;
						textScrollTicks = 0;
						fromSubMenu = true;
						setState(STATE_BAG);
						selectedEntry = 0;
						break;
					case 3:
						if (!growthMenuEnabled) {
							showPopup(new String[] { "\u6b64\u529f\u80fd\u672a\u5f00\u542f!" });
							return;
						}
						selectFirstSkill();
						skillHero = GameWorld.party_ids[0];
						updateSkillLocks();
						textScrollOffset = -60;
						textScrollTicks = 0;
						System.gc();
						setState(STATE_SKILL_TREE);
						skillScroll = 0;
						break;
					case 4:
						requirementPopupShown = false;
						resetCraftTabs();
						loadCraftNames();
						setState(STATE_CRAFTING);
						break;
					// currentTaskCount entries of currentTasks index into taskNames. If the array cannot be
					// built, control returns to screen 2. If a lookup fails, the ticket screen 34
					// opens at the first entry instead.
					case 5: {
						cursorIndex = 0;
						taskDetailShown = 0;
						int j;
						try {
							itemNames = new String[currentTaskCount];
							j = 0;
						} catch (Exception localException) {
							setState(STATE_TITLE);
							return;
						}
						try {
							for (; j < itemNames.length; j++) {
								itemNames[j] = taskNames[currentTasks[j]];
							}
						} catch (Exception localException) {
							challengeIndex = 0;
							setState(STATE_CHALLENGE_BOARD);
							return;
						}
						cursorRow = 0;
						pageIndex = 0;
						setState(STATE_TASK_LOG);
						break;
					}
					case 6:
						setState(STATE_SYSTEM_MENU);
						break;
					default:
						break;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					menuIndex = (byte) (menuIndex == 6 ? 0 : menuIndex + 1);
					break;
				case KEY_UP:
				case KEY_2:
					menuIndex = (byte) (menuIndex == 0 ? 6 : menuIndex - 1);
					break;
				default:
					break;
				}
				break;
			case STATE_BAG_EQUIP_OPTIONS:
			case STATE_BAG_ITEM_OPTIONS:
			case STATE_EQUIP_SLOT_OPTIONS:
				switch (key) {
				case KEY_SOFT_RIGHT:
					setState(previousState);
					// Returning restores the list's tab from savedTab, or the equipment slot from
					// chosenEquipSlot when the previous screen was 56.
					frameCount = savedTab;
					if (previousState == STATE_EQUIP_SLOT_OPTIONS) {
						frameCount = chosenEquipSlot;
					}
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (optionIndex) {
					case 0:
						setState(previousState);
						frameCount = savedTab;
						if (previousState == STATE_EQUIP_SLOT_OPTIONS) {
							frameCount = chosenEquipSlot;
						}
						break;
					case 1:
						if (optionMax == 1) {
							if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
								setState(STATE_BAG);
								frameCount = 3;
								break;
							}
							if (screenState != STATE_BAG_EQUIP_OPTIONS) {
								setState(STATE_DISCARD_CONFIRM);
								confirmChoice = 0;
								break;
							}
							equipChosenPiece(GameWorld.fighters[GameWorld.party_ids[equipHero]]);
							skillPanelPhase = 0;
							confirmMode = true;
							setState(STATE_HERO_STATUS);
							equipPending = false;
							cursorIndex = 0;
							frameCount = chosenEquipSlot;
							break;
						}
						if (Stage.usingItem) {
							Stage.setItem(tabItemIds[Stage.itemTab][cursorIndex]);
							setState(STATE_BATTLE_RUNNING);
							if (GameWorld.items[tabItemIds[Stage.itemTab][cursorIndex]].type != 2) {
								Stage.phase = 21;
								Stage.selectingTarget = true;
								Stage.targetIndex = 0;
								Stage.targetScroll = 0;
								break;
							}
							actionConfirmed = true;
							// Collect every living unit as a target.
							byte count = 0;
							for (int i = 0; i < Stage.allies.length; i++) {
								if (Stage.allies[i].hp > 0) {
									count++;
								}
							}
							Stage.targetList = new byte[count];
							byte next = 0;
							for (int i = 0; i < Stage.allies.length; i++) {
								if (Stage.allies[i].hp > 0) {
									Stage.targetList[next] = (byte) i;
									next++;
								}
							}
							Stage.phase = 9;
							Stage.targetIndex = 0;
							Stage.targetScroll = 0;
							this.game.takeFromBagRow(selectedEntry, 1, (byte) 31, false);
							break;
						}
						if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
							setState(STATE_BAG);
							frameCount = 3;
							break;
						}
						openUseTarget();
						break;
					case 2:
						if (screenState == STATE_EQUIP_SLOT_OPTIONS) {
							setState(STATE_UNEQUIP_CONFIRM);
						} else {
							setState(STATE_DISCARD_CONFIRM);
						}
						pageIndex = 0;
						cursorIndex = 0;
						cursorRow = 0;
						confirmChoice = 0;
						break;
					default:
						break;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
					break;
				case KEY_UP:
				case KEY_2:
					optionIndex = (byte) (optionIndex == 0 ? optionMax : optionIndex - 1);
					break;
				default:
					break;
				}
				break;
			case STATE_BAG:
			case STATE_SELL_LIST:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (Stage.usingItem) {
						setState(STATE_BATTLE_RUNNING);
						Stage.usingItem = false;
						break;
					}
					if (!equipPending && previousState != STATE_HERO_STATUS) {
						if (fromSubMenu) {
							setState(STATE_GAME_MENU);
						} else {
							setState(STATE_FIELD_MAP);
						}
						fromSubMenu = false;
						menuIndex = 0;
						break;
					}
					setState(STATE_HERO_STATUS);
					frameCount = chosenEquipSlot;
					equipPending = false;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					// Screen 43 keeps the tab in savedTab and the chosen cell and entry before
					// moving to 44. The return skips the scriptPress reset.
					if (screenState == STATE_SELL_LIST && itemNames.length > 0) {
						selectedEntry = (byte) cursorIndex;
						sellBagIndex = tabBagIndexes[frameCount][cursorIndex];
						savedTab = frameCount;
						setState(STATE_SELL_CONFIRM);
						return;
					}
					if (itemNames.length > 0) {
						// frameCount is the bag tab 0..3 here. Tab 1 opens the item options, and
						// tab 3 opens the equip view while equipPending is set, else the discard options.
						if (frameCount == 1 || frameCount == 3 && !equipPending) {
							optionIndex = 0;
							optionMax = 0;
							savedTab = frameCount;
							selectedEntry = tabBagIndexes[frameCount][cursorIndex];
							setState(STATE_BAG_ITEM_OPTIONS);
						}
						if (frameCount == 3 && equipPending) {
							optionIndex = 0;
							optionMax = 0;
							confirmMode = true;
							savedTab = frameCount;
							selectedEntry = tabBagIndexes[3][cursorIndex];
							setState(STATE_BAG_EQUIP_OPTIONS);
							frameCount = savedTab;
						}
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (!Stage.usingItem && previousState != STATE_HERO_STATUS) {
						frameCount = frameCount + 1 > 3 ? 0 : frameCount + 1;
						textScrollOffset = -60;
						textScrollTicks = 0;
						buildItemNames();
						break;
					}
					return;
				case KEY_LEFT:
				case KEY_4:
					if (!Stage.usingItem && previousState != STATE_HERO_STATUS) {
						frameCount = frameCount - 1 < 0 ? 3 : frameCount - 1;
						textScrollOffset = -60;
						textScrollTicks = 0;
						buildItemNames();
						break;
					}
					return;
				case KEY_DOWN:
				case KEY_8:
					if (cursorIndex >= 4 && pageIndex + 5 < itemNames.length) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
						textScrollOffset = -60;
						textScrollTicks = 0;
					}
					if (cursorRow < 4 && cursorRow < itemNames.length - 1) {
						cursorRow++;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 4) {
						cursorRow--;
						textScrollOffset = -60;
						textScrollTicks = 0;
					}
					if (cursorIndex >= 4 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_HERO_STATUS:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (Stage.usingItem) {
						Stage.usingItem = false;
						confirmMode = false;
						statusHero = 0;
						confirmedHero = 0;
						skillPanelPhase = 0;
						scrollOffset = 0;
						menuIndex = 0;
						setState(previousState);
						break;
					}
					if (skillPanelPhase == 2) {
						skillPanelPhase = 3;
						frameCount = 0;
						break;
					}
					if (confirmMode) {
						confirmMode = false;
						break;
					}
					equipPending = false;
					confirmMode = false;
					statusHero = 0;
					confirmedHero = 0;
					skillPanelPhase = 0;
					scrollOffset = 0;
					equipHero = 0;
					menuIndex = 0;
					setState(STATE_GAME_MENU);
					menuIndex = 0;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					if (skillPanelPhase == 2) {
						break;
					}
					if (!confirmMode) {
						confirmMode = true;
						equipHero = (byte) statusHero;
						confirmedHero = statusHero;
						break;
					}
					if (this.optionPopupEnabled && !optionPopupOpen) {
						optionPopupOpen = true;
						break;
					}
					switch (frameCount) {
					case 0:
					case 1:
						// chosenEquipSlot keeps the chosen slot so the back paths and screens 36 and 57
						// can put the cursor back on it.
						selectedEquipSlot = (byte) frameCount;
						chosenEquipSlot = frameCount;
						frameCount = 3;
						equipPending = true;
						buildBagLists();
						buildItemNames();
						setState(STATE_EQUIP_SLOT_OPTIONS);
						optionIndex = 0;
						frameCount = 3;
						break;
					case 2:
						skillPanelPhase = 1;
						frameCount = 0;
						break;
					default:
						break;
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (skillPanelPhase == 2) {
						frameCount = 2;
						break;
					}
					if (!confirmMode) {
						statusHero = (byte) (statusHero == GameWorld.party_ids.length - 1 ? 0 : statusHero + 1);
						break;
					}
					if (frameCount == 0) {
						frameCount = 1;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (skillPanelPhase == 2) {
						frameCount = 0;
						break;
					}
					if (!confirmMode) {
						statusHero = (byte) (statusHero == 0 ? GameWorld.party_ids.length - 1 : statusHero - 1);
						break;
					}
					if (frameCount == 1) {
						frameCount = 0;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (optionPopupOpen) {
						optionIndex = (byte) (optionIndex == optionMax ? 0 : optionIndex + 1);
						return;
					}
					if (skillPanelPhase == 2) {
						frameCount = 3;
						break;
					}
					if (confirmMode & !this.optionPopupEnabled) {
						frameCount = 2;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (optionPopupOpen) {
						optionIndex = (byte) (optionIndex == 0 ? optionMax : optionIndex - 1);
						return;
					}
					if (skillPanelPhase == 2) {
						frameCount = 1;
						break;
					}
					if (confirmMode) {
						frameCount = 0;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_CHALLENGE_BOARD:
				switch (key) {
				case KEY_SOFT_RIGHT:
					inChallenge = false;
					setState(previousState);
					challengeIndex = 0;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
					// Item 53 is the invitation ticket.
					if (!hasItemAtLeast(53, ticketCosts[challengeIndex])) {
						showPopup(new String[] { "\u62db\u5f85\u5238\u4e0d\u591f!" });
						break;
					}
					this.game.takeFromBagRow(lastBagRowOf(53), ticketCosts[challengeIndex], screenState, true);
					challengeAccepted = 1;
					inChallenge = true;
					for (int i = 0; i < challengeEnemies[challengeIndex].length; i++) {
						GameWorld.queueEnemy(challengeEnemies[challengeIndex][i]);
					}
					GameWorld.startBattle(false, false);
					GameWorld.ticketBattleStarted = true;
					GameWorld.roaming = false;
					break;
				case KEY_RIGHT:
				case KEY_6:
					// ticketCosts has 21 entries, so challengeIndex must stay below 21 for the cost
					// lookup.
					if (challengeIndex < challengeTitles.length - 1) {
						challengeIndex++;
						currentTicketCost = ticketCosts[challengeIndex];
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (challengeIndex > 0) {
						challengeIndex--;
						currentTicketCost = ticketCosts[challengeIndex];
					}
					break;
				default:
					break;
				}
				break;
			case STATE_DISCARD_CONFIRM:
			case STATE_UNEQUIP_CONFIRM:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (screenState == STATE_UNEQUIP_CONFIRM) {
						setState(STATE_HERO_STATUS);
						frameCount = chosenEquipSlot;
						optionIndex = 0;
						break;
					}
					setState(STATE_BAG);
					frameCount = savedTab;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (confirmChoice) {
					case 0:
						if (screenState == STATE_UNEQUIP_CONFIRM) {
							setState(STATE_HERO_STATUS);
							frameCount = chosenEquipSlot;
							optionIndex = 0;
							break;
						}
						setState(STATE_BAG);
						frameCount = savedTab;
						break;
					case 1:
						if (screenState == STATE_UNEQUIP_CONFIRM) {
							// Return the equipped item to the bag and clear the slot.
							byte[] bagRow = new byte[3];
							bagRow[0] = 1;
							bagRow[1] = 0;
							bagRow[2] = GameWorld.fighters[GameWorld.party_ids[statusHero]].equipSlots[chosenEquipSlot][2];
							GameWorld.addToBag(bagRow, GameWorld.bagRows);
							GameWorld.fighters[GameWorld.party_ids[statusHero]].equipSlots[chosenEquipSlot][0] = 0;
							GameWorld.fighters[GameWorld.party_ids[statusHero]].applyBonuses();
							setState(STATE_HERO_STATUS);
							frameCount = chosenEquipSlot;
							optionIndex = 0;
							break;
						}
						discardItem();
						break;
					default:
						break;
					}
					break;
				case KEY_RIGHT:
				case KEY_LEFT:
				case KEY_4:
				case KEY_6:
					confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
					break;
				default:
					break;
				}
				break;
			case STATE_ITEM_TARGET:
			case STATE_ACCESSORY_EQUIP:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (equipPhase == 2) {
						equipPhase = 1;
						replaceConfirmed = false;
						break;
					}
					if (equipPhase == 1) {
						equipPhase = 0;
						break;
					}
					textScrollOffset = -60;
					textScrollTicks = 0;
					setState(STATE_BAG);
					frameCount = savedTab;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					if (screenState == STATE_ITEM_TARGET) {
						actionConfirmed = true;
						break;
					}
					if (equipPhase == 0) {
						equipPhase = 1;
						break;
					}
					if (equipPhase == 1) {
						selectedEquipSlot = slotChoice;
						if (GameWorld.fighters[GameWorld.party_ids[equipHero]].equipSlots[slotChoice][0] == 0) {
							showPopup(new String[] { "\u5df2\u88c5\u5907" });
							equipChosenPiece(GameWorld.fighters[GameWorld.party_ids[equipHero]]);
							setState(STATE_BAG);
							pageIndex = 0;
							cursorIndex = 0;
							cursorRow = 0;
							frameCount = savedTab;
							equipPhase = 0;
							break;
						}
						equipPhase = 2;
						break;
					}
					if (equipPhase == 2) {
						if (replaceConfirmed) {
							replaceConfirmed = false;
							showPopup(new String[] { "\u5df2\u88c5\u5907" });
							equipChosenPiece(GameWorld.fighters[GameWorld.party_ids[equipHero]]);
							setState(STATE_BAG);
							pageIndex = 0;
							cursorIndex = 0;
							cursorRow = 0;
							frameCount = savedTab;
							equipPhase = 0;
						} else {
							equipPhase = 1;
						}
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (equipPhase == 2) {
						replaceConfirmed = false;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (equipPhase == 2) {
						replaceConfirmed = true;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (equipPhase == 1) {
						if (screenState == STATE_ACCESSORY_EQUIP) {
							slotChoice = 1;
							textScrollOffset = -60;
							textScrollTicks = 0;
							break;
						}
						textScrollOffset = -60;
						textScrollTicks = 0;
						highlightedEquipSlot = 1;
						break;
					}
					equipHero = (byte) (equipHero == (GameWorld.party_ids.length > 3 ? 2 : GameWorld.party_ids.length - 1) ? 0
							: equipHero + 1);
					break;
				case KEY_UP:
				case KEY_2:
					if (equipPhase == 1) {
						if (screenState == STATE_ACCESSORY_EQUIP) {
							slotChoice = 0;
							textScrollOffset = -60;
							textScrollTicks = 0;
							break;
						}
						textScrollOffset = -60;
						textScrollTicks = 0;
						highlightedEquipSlot = 0;
						break;
					}
					equipHero = (byte) (equipHero == 0
							? GameWorld.party_ids.length > 3 ? 2 : GameWorld.party_ids.length - 1
							: equipHero - 1);
					break;
				default:
					break;
				}
				break;
			case STATE_ITEM_SHOP:
			case STATE_EQUIP_SHOP:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (screenState == STATE_BAG) {
						menuIndex = 0;
						setState(GameWorld.battleInProgress ? STATE_BATTLE_RUNNING : STATE_GAME_MENU);
						break;
					}
					if (screenState == STATE_SELL_LIST) {
						setState(STATE_FIELD_MAP);
						break;
					}
					if (screenState == STATE_EQUIP_SHOP) {
						setState(STATE_FIELD_MAP);
						break;
					}
					if (screenState == STATE_ITEM_SHOP) {
						setState(GameWorld.battleInProgress ? STATE_BATTLE_RUNNING : STATE_FIELD_MAP);
						if (GameWorld.battleInProgress) {
							Stage.phase = 6;
						}
					}
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					if (screenState == STATE_EQUIP_SHOP) {
						buyCount = 1;
						selectedEntry = (byte) (cursorRow + pageIndex);
						setState(STATE_EQUIP_BUY_CONFIRM);
						break;
					}
					if (screenState == STATE_ITEM_SHOP) {
						buyCount = 1;
						selectedEntry = (byte) (cursorRow + pageIndex);
						setState(STATE_ITEM_BUY_CONFIRM);
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (cursorIndex >= 5
							&& pageIndex + 5 < (screenState == STATE_EQUIP_SHOP ? equipShopRows.length : itemShopRows.length) - 1) {
						pageIndex++;
					}
					if (cursorIndex < (screenState == STATE_EQUIP_SHOP ? equipShopRows.length : itemShopRows.length) - 1) {
						cursorIndex++;
					}
					if (cursorRow < 5 && cursorRow < (screenState == STATE_EQUIP_SHOP ? equipShopRows.length : itemShopRows.length) - 1) {
						cursorRow++;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 5) {
						cursorRow--;
					}
					if (cursorIndex >= 5 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_ITEM_BUY_CONFIRM:
			case STATE_EQUIP_BUY_CONFIRM:
			case STATE_SELL_CONFIRM:
				switch (key) {
				case KEY_SOFT_RIGHT:
					switch (screenState) {
					case STATE_ITEM_BUY_CONFIRM:
						setState(STATE_ITEM_SHOP);
						break;
					case STATE_EQUIP_BUY_CONFIRM:
						setState(STATE_EQUIP_SHOP);
						break;
					case STATE_SELL_CONFIRM:
						setState(STATE_SELL_LIST);
						frameCount = savedTab;
						break;
					default:
						break;
					}
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (confirmChoice) {
					case 0:
						actionConfirmed = true;
						break;
					case 1:
						switch (screenState) {
						case STATE_ITEM_BUY_CONFIRM:
							setState(STATE_ITEM_SHOP);
							break;
						case STATE_EQUIP_BUY_CONFIRM:
							setState(STATE_EQUIP_SHOP);
							break;
						case STATE_SELL_CONFIRM:
							setState(STATE_SELL_LIST);
							break;
						default:
							break;
						}
						if (previousState == STATE_SELL_CONFIRM) {
							frameCount = savedTab;
						}
						break;
					default:
						break;
					}
					break;
				case KEY_RIGHT:
				case KEY_LEFT:
				case KEY_4:
				case KEY_6:
					confirmChoice = (byte) (confirmChoice == 0 ? 1 : 0);
					break;
				case KEY_DOWN:
				case KEY_8:
					if (screenState == STATE_ITEM_BUY_CONFIRM) {
						buyCount = (byte) (buyCount == 1 ? 9 : buyCount - 1);
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (screenState == STATE_ITEM_BUY_CONFIRM) {
						buyCount = (byte) (buyCount == 9 ? 1 : buyCount + 1);
					}
					break;
				default:
					break;
				}
				break;
			case STATE_MALL:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (GameWorld.battleInProgress) {
						setState(STATE_BATTLE_RUNNING);
						break;
					}
					setState(STATE_FIELD_MAP);
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					switch (frameCount) {
					case 0:
						if (SmsPayment.remaining[5] == 0) {
							smsPayment.selectItem(0);
							break;
						}
						showPopup(new String[] { "\u6b64\u529f\u80fd\u6ca1\u5f00\u542f!" });
						break;
					case 1: {
						boolean anyAtMaxLevel = false;
						for (int i = 0; i < partySlots.length; i++) {
							if (partySlots[i] != -1) {
								if (GameWorld.fighters[partySlots[i]].charLevel >= 80) {
									anyAtMaxLevel = true;
								}
							}
						}
						if (!anyAtMaxLevel) {
							smsPayment.selectItem(1);
							break;
						}
						showPopup(new String[] { "\u7b49\u7ea7\u5df2\u6ee1\u7ea7\uff01" });
						break;
					}
					case 2:
						if (SmsPayment.remaining[2] == 1) {
							smsPayment.selectItem(2);
						}
						break;
					default:
						break;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					frameCount = frameCount == mallEntryCount - 1 ? 0 : frameCount + 1;
					break;
				case KEY_UP:
				case KEY_2:
					frameCount = frameCount == 0 ? mallEntryCount - 1 : frameCount - 1;
					break;
				default:
					break;
				}
				break;
			case STATE_TASK_LOG:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (taskDetailShown == 1) {
						taskDetailShown = 0;
						break;
					}
					frameCount = 0;
					cursorIndex = 0;
					cursorRow = 0;
					taskDetailShown = 0;
					setState(STATE_GAME_MENU);
					menuIndex = 0;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					if (taskDetailShown == 0 && itemNames.length > 0) {
						taskDetailShown = 1;
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (taskDetailShown == 1) {
						return;
					}
					// Tab 0 lists the currentTaskCount entries of currentTasks and tab 1 the finishedTaskCount entries of
					// finishedTasks, both as taskNames indices. Switching tabs rebuilds itemNames and
					// resets the cursor.
					if (frameCount == 0) {
						frameCount = 1;
						pageIndex = 0;
						itemNames = new String[finishedTaskCount];
						for (int i = 0; i < itemNames.length; i++) {
							itemNames[i] = taskNames[finishedTasks[i]];
						}
						cursorRow = 0;
						cursorIndex = 0;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (taskDetailShown == 1) {
						return;
					}
					if (frameCount == 1) {
						frameCount = 0;
						cursorIndex = 0;
						cursorRow = 0;
						pageIndex = 0;
						itemNames = new String[currentTaskCount];
						for (int i = 0; i < itemNames.length; i++) {
							itemNames[i] = taskNames[currentTasks[i]];
						}
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (taskDetailShown == 1) {
						return;
					}
					if (cursorIndex >= 8 && pageIndex + 8 < itemNames.length - 1) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
					}
					if (cursorRow < 8 && cursorRow < itemNames.length - 1) {
						cursorRow++;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (taskDetailShown == 1) {
						return;
					}
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 8) {
						cursorRow--;
					}
					if (cursorIndex >= 8 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_FORMATION:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (editArmed && formationStep == 1 && Stage.usingItem) {
						releaseMoreGamesImages();
						Stage.usingItem = false;
						menuIndex = 0;
						setState(previousState);
						return;
					}
					if (formationStep == 2) {
						formationStep = 1;
						break;
					}
					if (formationStep == 1) {
						editArmed = false;
						formationStep = 0;
						break;
					}
					if (swapSource != -1) {
						swapSource = -1;
						break;
					}
					if (confirmDialog) {
						confirmDialog = false;
						swapSource = -1;
						break;
					}
					releaseMoreGamesImages();
					menuIndex = 0;
					Stage.usingItem = false;
					setState(previousState);
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					if (formationStep == 2) {
						// This is only reached through formationStep 1, which is entered only when
						// partySlots[frameCount] is not -1, so the row index is a real party id.
						// memberTactics has five rows, so the ids stored in partySlots must be
						// below 5.
						memberTactics[partySlots[frameCount]][tacticRow] = (byte) cursorIndex;
						break;
					}
					if (formationStep == 1) {
						chosenTacticRow = tacticRow;
						formationStep = 2;
						break;
					}
					if (swapCancelPending) {
						swapSource = -1;
						swapCancelPending = false;
						break;
					}
					if (confirmDialog) {
						if (swapYesSelected) {
							swapSlots(swapSource, frameCount);
						} else {
							confirmDialog = false;
						}
						swapSource = -1;
						break;
					}
					if (swapSource != -1) {
						// Count the members in the first three (active) slots.
						byte activeCount = 0;
						for (int i = 0; i < 3; i++) {
							if (partySlots[i] != -1) {
								activeCount++;
							}
						}
						if (activeCount < 2) {
							if (swapSource < 3 && frameCount < 3
									|| swapSource >= 3 && partySlots[swapSource] != -1
									|| swapSource < 3 && partySlots[frameCount] != -1
									|| swapSource >= 3 && frameCount >= 3) {
								confirmDialog = true;
								break;
							}
							showPopup(new String[] { "\u65e0\u6cd5\u53d8\u66f4\u961f\u4f0d" });
							break;
						}
						if (partySlots[frameCount] != -1) {
							confirmDialog = true;
						}
						break;
					}
					if (formationStep == 0) {
						swapSource = (byte) frameCount;
					}
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (confirmDialog) {
						// In the swap confirmation, 4 or -3 chooses yes (swapYesSelected true) and 6
						// or -4 chooses no.
						swapYesSelected = false;
						break;
					}
					if (formationStep == 0) {
						frameCount = frameCount + 1 > 6 ? 6 : frameCount + 1;
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (confirmDialog) {
						swapYesSelected = true;
						break;
					}
					if (formationStep == 0) {
						frameCount = frameCount - 1 < 0 ? 0 : frameCount - 1;
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (formationStep == 0) {
						if (!editArmed) {
							editArmed = true;
							break;
						}
						if (partySlots[frameCount] != -1) {
							tacticRow = (byte) (tacticRow + 1 > 2 ? 0 : tacticRow + 1);
							editArmed = true;
							formationStep = 1;
						}
						break;
					}
					if (formationStep == 1) {
						tacticRow = (byte) (tacticRow + 1 > 2 ? 0 : tacticRow + 1);
						break;
					}
					if (formationStep == 2 && cursorIndex < tacticLabels[tacticRow].length - 1) {
						cursorIndex++;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (formationStep == 0) {
						if (!editArmed) {
							editArmed = true;
							break;
						}
						if (partySlots[frameCount] != -1) {
							tacticRow = (byte) (tacticRow - 1 < 0 ? 2 : tacticRow - 1);
							formationStep = 1;
						}
						break;
					}
					if (formationStep == 1) {
						tacticRow = (byte) (tacticRow - 1 < 0 ? 2 : tacticRow - 1);
						break;
					}
					if (formationStep == 2 && cursorIndex > 0) {
						cursorIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case STATE_CRAFTING:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (requirementPopupShown) {
						requirementPopupShown = false;
						break;
					}
					setState(STATE_GAME_MENU);
					menuIndex = 0;
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					// costBuf is cleared on each attempt. Entries 0 to 5 hold the type and
					// findItemShortfall()[0] of each short ingredient, and 6 to 8 hold findItemShortfall()[1]
					// for ingredients that are present.
					this.costBuf = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
					if (!requirementPopupShown) {
						// Recipe layout: pairs of (item type, amount).
						byte[] recipe = FighterTable.recipes[this.craftProducts[frameCount][cursorIndex]];
						if (!hasItemAtLeast(recipe[0], recipe[1])) {
							requirementPopupShown = true;
							this.costBuf[0] = recipe[0];
							this.costBuf[1] = findItemShortfall(recipe[0], recipe[1])[0];
						} else {
							this.costBuf[6] = findItemShortfall(recipe[0], recipe[1])[1];
						}
						if (!hasItemAtLeast(recipe[2], recipe[3])) {
							requirementPopupShown = true;
							this.costBuf[2] = recipe[2];
							this.costBuf[3] = findItemShortfall(recipe[2], recipe[3])[0];
						} else {
							this.costBuf[7] = findItemShortfall(recipe[2], recipe[3])[1];
						}
						if (recipe.length == 6 && !hasItemAtLeast(recipe[4], recipe[5])) {
							requirementPopupShown = true;
							this.costBuf[4] = recipe[4];
							this.costBuf[5] = findItemShortfall(recipe[4], recipe[5])[0];
						} else if (recipe.length == 6) {
							this.costBuf[8] = findItemShortfall(recipe[4], recipe[5])[1];
						}
						// The reward and ingredient use only happen when no ingredient was short.
						// The tab is saved in savedTab across setState and restored after it.
						if (!requirementPopupShown) {
							savedTab = frameCount;
							showPopup(new String[] {
									"\u83b7\u5f97" + GameWorld.items[this.craftProducts[frameCount][cursorIndex]].name });
							GameWorld.addToBag(new byte[] { 1, 1, this.craftProducts[frameCount][cursorIndex] },
									GameWorld.bagRows);
							consumeItems(recipe[0], recipe[1]);
							consumeItems(recipe[2], recipe[3]);
							if (recipe.length == 6) {
								consumeItems(recipe[4], recipe[5]);
							}
							setState(STATE_CRAFTING);
							frameCount = savedTab;
						}
						break;
					}
					requirementPopupShown = false;
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (requirementPopupShown) {
						return;
					}
					previousTab = (byte) frameCount;
					// Tabs wrap through 0..2. tabLayers marks the current tab 11, the previous
					// 9 and the rest 7, so moving from tab 0 to tab 1 gives {9, 11, 7}.
					frameCount = frameCount + 1 > 2 ? 0 : frameCount + 1;
					tabLayers[previousTab] = 9;
					tabLayers[frameCount] = 11;
					for (int j = 0; j < tabLayers.length; j++) {
						if (j != previousTab && j != frameCount) {
							tabLayers[j] = 7;
						}
					}
					cursorIndex = 0;
					loadCraftNames();
					break;
				case KEY_LEFT:
				case KEY_4:
					if (requirementPopupShown) {
						return;
					}
					previousTab = (byte) frameCount;
					frameCount = frameCount - 1 < 0 ? 2 : frameCount - 1;
					tabLayers[previousTab] = 9;
					tabLayers[frameCount] = 11;
					for (int j = 0; j < tabLayers.length; j++) {
						if (j != previousTab && j != frameCount) {
							tabLayers[j] = 7;
						}
					}
					loadCraftNames();
					cursorIndex = 0;
					break;
				case KEY_DOWN:
				case KEY_8:
					if (requirementPopupShown) {
						return;
					}
					if (cursorIndex >= 4 && pageIndex + 5 < itemNames.length) {
						pageIndex++;
					}
					if (cursorIndex < itemNames.length - 1) {
						cursorIndex++;
					}
					if (cursorRow < 4) {
						cursorRow++;
					}
					break;
				case KEY_UP:
				case KEY_2:
					if (requirementPopupShown) {
						return;
					}
					if (cursorIndex > 0) {
						cursorIndex--;
					}
					if (cursorRow > 0 && cursorIndex < 4) {
						cursorRow--;
					}
					if (cursorIndex >= 4 && pageIndex > 0) {
						pageIndex--;
					}
					break;
				case KEY_0:
					// The 0 key toggles showingDescription on this screen.
					showingDescription = !showingDescription;
					break;
				default:
					break;
				}
				break;
			case STATE_SKILL_TREE:
				switch (key) {
				case KEY_SOFT_RIGHT:
					if (requirementPopupShown) {
						return;
					}
					if (confirmDialog) {
						confirmDialog = false;
						break;
					}
					selectFirstSkill();
					updateSkillLocks();
					skillScroll = 0;
					setState(STATE_GAME_MENU);
					menuIndex = 0;
					for (int row = 0; row < FighterTable.skillGrid[skillHero].length; row++) {
						for (int col = 0; col < FighterTable.skillGrid[skillHero][row].length; col++) {
							if (FighterTable.skillGrid[skillHero][row][col] != -1) {
								skillCursor = (byte) (row * 3 + col);
								skillHero = 0;
								return;
							}
						}
					}
					break;
				case KEY_SOFT_LEFT:
				case KEY_SELECT:
				case KEY_5:
					this.requirementLines = new String[] { "", "", "", "", "" };
					if (!confirmDialog) {
						confirmDialog = true;
						break;
					}
					this.costBuf = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
					// Entry [3] of the skill's skillData row is the remaining upgrade count. At 0 nothing happens,
					// and each successful upgrade below decrements it.
					if (FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3] == 0) {
						return;
					}
					if (!requirementPopupShown) {
						byte lineIndex = 0;
						// Skills needing level 20 or 40 stay closed below that level.
						if (GameWorld.fighters[skillHero].charLevel >= 20
								|| FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] != 40) {
							if (GameWorld.fighters[skillHero].charLevel >= 40
									|| FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] != 99) {
								if (!isUnlocked(skillHero,
										FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3])) {
									this.requirementLines = new String[1];
									this.requirementLines[0] = "\u6280\u80fd\u672a\u5f00\u542f";
									requirementPopupShown = true;
									return;
								}
								byte[] cost = FighterTable.skillCosts[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]];
								if (FighterTable.skillLockFlags[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] == 1) {
									switch (FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0]) {
									case 20:
										this.requirementLines[lineIndex] = "\u9700\u8981\u7b49\u7ea71-19\u7ea7";
										break;
									case 40:
										this.requirementLines[lineIndex] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
										break;
									case 99:
										this.requirementLines[lineIndex] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
										break;
									default:
										break;
									}
									lineIndex++;
								}
								this.requirementLines = new String[] { "", "", "", "", "" };
								if (!hasItemAtLeast(cost[0], cost[1])) {
									requirementPopupShown = true;
									this.costBuf[0] = cost[0];
									this.costBuf[1] = findItemShortfall(cost[0], cost[1])[0];
									this.requirementLines[lineIndex] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
											+ GameWorld.items[this.costBuf[0]].name
											+ (GameWorld.items[this.costBuf[0]].name.length() < 4 ? " " : "")
											+ this.costBuf[1] + "\u4e2a";
									lineIndex++;
								} else {
									this.costBuf[6] = findItemShortfall(cost[0], cost[1])[1];
								}
								// skillCostCounts decides how many cost pairs are checked. A value of 3
								// checks pairs 0, 1 and 2, and above 3 adds the fourth pair. The
								// fourth pair's results go to costBuf 9 to 11 because 6 to 8
								// already hold the results for pairs 0 to 2.
								if (skillCostCounts[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 1) {
									if (!hasItemAtLeast(cost[2], cost[3])) {
										requirementPopupShown = true;
										this.costBuf[2] = cost[2];
										this.costBuf[3] = findItemShortfall(cost[2], cost[3])[0];
										this.requirementLines[lineIndex] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[2]].name
												+ (GameWorld.items[this.costBuf[2]].name.length() < 4 ? " " : "")
												+ this.costBuf[3] + "\u4e2a";
										lineIndex++;
									} else {
										this.costBuf[7] = findItemShortfall(cost[2], cost[3])[1];
									}
								}
								if (skillCostCounts[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 2) {
									if (!hasItemAtLeast(cost[4], cost[5])) {
										requirementPopupShown = true;
										this.costBuf[4] = cost[4];
										this.costBuf[5] = findItemShortfall(cost[4], cost[5])[0];
										this.requirementLines[lineIndex] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[4]].name
												+ (GameWorld.items[this.costBuf[4]].name.length() < 4 ? " " : "")
												+ this.costBuf[5] + "\u4e2a";
										lineIndex++;
									} else {
										this.costBuf[8] = findItemShortfall(cost[4], cost[5])[1];
									}
								}
								if (skillCostCounts[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]] > 3) {
									if (!hasItemAtLeast(cost[6], cost[7])) {
										requirementPopupShown = true;
										this.costBuf[9] = cost[6];
										this.costBuf[10] = findItemShortfall(cost[6], cost[7])[0];
										this.requirementLines[lineIndex] = "\u7f3a\u5c11\u7269\u54c1\uff1a"
												+ GameWorld.items[this.costBuf[9]].name
												+ (GameWorld.items[this.costBuf[9]].name.length() < 4 ? " " : "")
												+ this.costBuf[10] + "\u4e2a";
										lineIndex++;
									} else {
										this.costBuf[11] = findItemShortfall(cost[6], cost[7])[1];
									}
								}
								if (!requirementPopupShown) {
									FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3]--;
									// Certain skills of each hero also teach a special move.
									if ((GameWorld.party_ids[frameCount] == 0 || GameWorld.party_ids[frameCount] == 2)
											&& (FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 3
													|| FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 7)
											|| (GameWorld.party_ids[frameCount] == 1 || GameWorld.party_ids[frameCount] == 4)
													&& (FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 2
															|| FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 5)
											|| GameWorld.party_ids[frameCount] == 3
													&& (FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 3
															|| FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3] == 6)) {
										// unlockedSpecial returns -1 when nothing new is learned.
										// A result of 1 or 2 is stored as the member's
										// specialLevel and announced.
										if (Stage.unlockedSpecial(skillHero) != -1) {
											switch (GameWorld.party_ids[frameCount]) {
											case 0:
												switch (Stage.unlockedSpecial(skillHero)) {
												case 1:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u98de\u9f99\u5347\u5929\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 1;
													break;
												case 2:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u5929\u4eba\u5408\u4e00\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 2;
													break;
												default:
													break;
												}
												break;
											case 1:
												switch (Stage.unlockedSpecial(skillHero)) {
												case 1:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u5236\u624b\u9a6d\u9f99\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 1;
													break;
												case 2:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u9f99\u98de\u51e4\u821e\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 2;
													break;
												default:
													break;
												}
												break;
											case 2:
												switch (Stage.unlockedSpecial(skillHero)) {
												case 1:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u529b\u5288\u534e\u5c71\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 1;
													break;
												case 2:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u5f00\u5929\u8f9f\u5730\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 2;
													break;
												default:
													break;
												}
												break;
											case 3:
												switch (Stage.unlockedSpecial(skillHero)) {
												case 1:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u51b0\u9488\u4e4b\u96e8\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 1;
													break;
												case 2:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u4e94\u96f7\u8f70\u9876\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 2;
													break;
												default:
													break;
												}
												break;
											case 4:
												switch (Stage.unlockedSpecial(skillHero)) {
												case 1:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u91d1\u9488\u6e21\u52ab\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 1;
													break;
												case 2:
													showPopup(new String[] { "\u4e60\u5f97\u3010\u5e7b\u5f71\u6740\u9635\u3011" });
													GameWorld.fighters[GameWorld.party_ids[frameCount]].specialLevel = 2;
													break;
												default:
													break;
												}
												break;
											default:
												break;
											}
										}
									}
									consumeItems(cost[0], cost[1]);
									if (cost.length >= 4) {
										consumeItems(cost[2], cost[3]);
									}
									if (cost.length >= 6) {
										consumeItems(cost[4], cost[5]);
									}
									if (cost.length >= 8) {
										consumeItems(cost[6], cost[7]);
									}
									updateSkillLocks();
									savedTab = frameCount;
									// The skill's bonus is added stat by stat into the hero's base
									// stats. applyBonuses must follow so derived values include it.
									for (int i = 0; i < GameWorld.fighters[skillHero].stats.length; i++) {
										GameWorld.fighters[skillHero].stats[i] += FighterTable.skillBonus[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][i];
									}
									GameWorld.fighters[GameWorld.party_ids[frameCount]].applyBonuses();
									setState(STATE_SKILL_TREE);
									frameCount = savedTab;
								}
								break;
							}
						}
						// Only reached when a level gate failed. requirementLines becomes a one-line
						// message, and requirementPopupShown makes the next confirm just dismiss it.
						this.requirementLines = new String[1];
						if (GameWorld.fighters[skillHero].charLevel < 20
								&& FighterTable.skillData[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] == 40) {
							this.requirementLines[lineIndex] = "\u9700\u8981\u7b49\u7ea720-39\u7ea7";
						} else {
							this.requirementLines[lineIndex] = "\u9700\u8981\u7b49\u7ea740-59\u7ea7";
						}
						requirementPopupShown = true;
						return;
					}
					requirementPopupShown = false;
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (requirementPopupShown) {
						return;
					}
					if (!confirmDialog) {
						Draw.releaseImage(18 + skillHero);
						frameCount++;
						// The wrap is applied to the index before frameCount itself is corrected.
						// With 3 members and frameCount 2, the press gives 3, picks party_ids[0]
						// and then sets frameCount to 0.
						skillHero = GameWorld.party_ids[frameCount >= GameWorld.party_ids.length ? 0 : frameCount];
						textScrollOffset = -60;
						textScrollTicks = 0;
						Draw.getImage(18 + skillHero);
						if (frameCount >= GameWorld.party_ids.length) {
							frameCount = 0;
						}
						updateSkillLocks();
						for (int row = 0; row < FighterTable.skillGrid[skillHero].length; row++) {
							for (int col = 0; col < FighterTable.skillGrid[skillHero][row].length; col++) {
								if (FighterTable.skillGrid[skillHero][row][col] != -1) {
									skillCursor = (byte) (row * 3 + col);
									return;
								}
							}
						}
						break;
					}
					if (FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3] != -1) {
						textScrollOffset = -60;
						textScrollTicks = 0;
						skillCursor = FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][3];
					}
					break;
				case KEY_LEFT:
				case KEY_4:
					if (requirementPopupShown) {
						return;
					}
					if (!confirmDialog) {
						Draw.releaseImage(18 + skillHero);
						frameCount--;
						skillHero = GameWorld.party_ids[frameCount < 0 ? GameWorld.party_ids.length - 1 : frameCount];
						textScrollOffset = -60;
						textScrollTicks = 0;
						Draw.getImage(18 + skillHero);
						if (frameCount < 0) {
							frameCount = GameWorld.party_ids.length - 1;
						}
						updateSkillLocks();
						for (int row = 0; row < FighterTable.skillGrid[skillHero].length; row++) {
							for (int col = 0; col < FighterTable.skillGrid[skillHero][row].length; col++) {
								if (FighterTable.skillGrid[skillHero][row][col] != -1) {
									skillCursor = (byte) (row * 3 + col);
									return;
								}
							}
						}
						break;
					}
					if (FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][2] != -1) {
						textScrollOffset = -60;
						textScrollTicks = 0;
						skillCursor = FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][2];
					}
					break;
				case KEY_DOWN:
				case KEY_8:
					if (requirementPopupShown) {
						return;
					}
					if (!confirmDialog
							|| FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][1] == -1) {
						break;
					}
					textScrollOffset = -60;
					textScrollTicks = 0;
					skillCursor = FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][1];
					break;
				case KEY_UP:
				case KEY_2:
					if (requirementPopupShown) {
						return;
					}
					if (!confirmDialog
							|| FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0] == -1) {
						break;
					}
					textScrollOffset = -60;
					textScrollTicks = 0;
					skillCursor = FighterTable.skillLinks[skillHero][FighterTable.skillGrid[skillHero][skillCursor / 3][skillCursor % 3]][0];
					break;
				default:
					break;
				}
				break;
			case STATE_CHALLENGE_REWARDS:
				setState(STATE_FIELD_MAP);
				break;
			case STATE_SMS_PAGE:
				// Screens 58 and 99 pass every key to smsPayment.
				smsPayment.keyPressed(key);
				break;
			case STATE_SMS_PAGE_ALT:
				smsPayment.keyPressed(key);
				break;
			case STATE_MORE_GAMES:
				switch (key) {
				case KEY_SOFT_RIGHT:
					releaseMoreGamesImages();
					setState(STATE_TITLE);
					break;
				case KEY_SOFT_LEFT:
					// frameCount stays within 0..gameTitles.length - 1 on this screen. Each
					// horizontal press also calls releaseMoreGamesImages.
					GameMIDlet.instance.downloadApp(frameCount);
					break;
				case KEY_RIGHT:
				case KEY_6:
					if (frameCount < gameTitles.length - 1) {
						frameCount++;
					}
					releaseMoreGamesImages();
					break;
				case KEY_LEFT:
				case KEY_4:
					if (frameCount > 0) {
						frameCount--;
					}
					releaseMoreGamesImages();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// This reset only happens when a handler finishes with break. Branches that return
			// early leave scriptPress set, and so do presses dropped by the guards above.
			if (GameWorld.scriptPress) {
				GameWorld.scriptPress = false;
			}
			return;
		}
	}


	public void swapSlots(int src, int dst)
	{
		byte tmp = partySlots[src];
		partySlots[src] = partySlots[dst];
		partySlots[dst] = tmp;
		int validCount = 0;
		confirmDialog = false;
		for(int i = 0; i < 3; i++)
		{
			if(partySlots[i] != -1)
				validCount++;
		}
		//按前三个槽位重建参战队伍
		game.party_ids = new byte[validCount];
		int j = 0;
		for(int i = 0; i < 3; i++)
		{
			if(partySlots[i] != -1)
			{
				game.party_ids[j] = partySlots[i];
				j++;
			}
		}
		portraitIds = new byte[game.party_ids.length];
		for(int i= 0;
			i < (game.party_ids.length>3?3:game.party_ids.length);i++)
		{
			// portraitIds swaps ids 2 and 3, so party {1,3} gives portraitIds {1,2}.
			portraitIds[i] = game.party_ids[i];
			//编号 2 与 3 互换
			if(game.party_ids[i]==3)
			{
				portraitIds[i] = 2;
			}
			if(game.party_ids[i]==2)
			{
				portraitIds[i] = 3;
			}
		}
	}

	public void keyReleased(int keyCode)
	{
		if (EditorScreen.active) {
			GameWorld.editor.onKeyReleased(keyCode);
			return;
		}
		fireHeld = false;
		keyReceived = false;
		confirmed = false;
		keyPressed = false;
		switch(screenState) {
			case   STATE_FIELD_MAP:
				game.handleKeyRelease(keyCode);
				break;
			case   STATE_BATTLE_RUNNING:
				game.battleStage.handleKeyRelease(keyCode);
				break;
			default:
				break;
		}
	}

	private void drawReturnToMain(int x, int y) {
		drawBackground();
		int BOX_W = 140, BOX_H = 30, BOX_X = 50, BOX_Y = 148;

		drawFrame(x + BOX_X, y + BOX_Y, BOX_W, BOX_H, 5500);
		Draw.drawText(Draw.KIND_TEXT,"\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + BOX_X + BOX_W / 2, y + BOX_Y + 12, 33, 0, 5702);
		if (frameCount == 1) {
			Draw.releaseImagesExcept(new int[]{});
		}
		frameCount++;
		if(frameCount>10 ) {
			setState(STATE_TITLE);
		}
	}
	public static void showPopup(String[] items) {
        popupFrame = 0;
        popupLines = items;
        popupShowing = true;
    }
	/**
	 * Switches to state 26, where updatePopup holds the animation at frame 4.
	 */
	public static void showPopupScreen(String[] items) {
		popupFrame = 0;
		popupLines = items;
		setState(STATE_POPUP);
	}
	public void updatePopup() {
	    if (popupLines == null) return;

	    int menuHeight = 4 + 20 * popupLines.length;
	    // Horizontal offset for each animation frame, indexed by popupFrame clamped to 15. The
	    // first three frames slide in from the right.
	    final int[] slideOffsets = {120, 60, 30, 0, 0,0,0,0,0,0,0,0, -30, -60, -120, -240};
		Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX + slideOffsets[(popupFrame > 15 ? 15 : popupFrame)], TileMap.cameraY + 160 - menuHeight / 2, 240, menuHeight, true, 20, 0x3A5EE1, 29999);
		for (int i = 0; i < popupLines.length; i++) {

			Draw.drawText(Draw.KIND_TEXT,popupLines[i], TileMap.cameraX + 120 + slideOffsets[(popupFrame > 15 ? 15 : popupFrame)], TileMap.cameraY + 160 - menuHeight / 2 + 12 + i * 20, 33, 0xFFFFFF, 29999);
		}
		if(screenState == STATE_POPUP) {
		    //对话框状态下停在第 4 帧
		    if(popupFrame < 4 || popupFrame > 4) {
		    	popupFrame ++;
		    }
		}
		else {popupFrame++;}

		if (popupFrame >= 11) {
			popupFrame = 0;
			popupShowing = false;//关闭菜单对话框
			if(screenState == STATE_POPUP) {
			    if(inChallenge) {
					challengeIndex = 0;
					setState(STATE_CHALLENGE_BOARD);
			    }else {
					setState(GameWorld.battleInProgress ? STATE_BATTLE_RUNNING : STATE_FIELD_MAP);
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
		Draw.queueLength = 0;
	}

	//插入排序，按深度升序
	private void sortDrawQueue() {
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
		// Skips states 9 and 58 so that a repeated notify does not overwrite stateBeforePause with
		// 9.
		if (screenState > 0 && screenState != STATE_PAUSED && screenState != STATE_SMS_PAGE) {
			stateBeforePause = screenState;
			screenState = STATE_PAUSED;
		}
		MidiPlayer.pause();
		repaint();
	}

	public void hideNotify() {
		if (screenState > 0 && screenState != STATE_PAUSED && screenState != STATE_SMS_PAGE) {
			stateBeforePause = screenState;
			screenState = STATE_PAUSED;
		}
		MidiPlayer.pause();
		repaint();
	}

	void drawMarquee(int x, int y, int window, int framesPerStep, String text) {
		scrollTextOffset = drawMarqueeStep(x, y, window, framesPerStep, text, scrollTextOffset);
	}
static int drawMarqueeStep(int x, int y, int window, int framesPerStep, String text, int position) {
    int strLen = text.length();
    // position cycles from 0 to window + strLen - 1, and the window shows chars from position - window
    // to position - 1. With window 3 and "abcd" one cycle is 7 steps.
    if (position >= window + strLen) {
        position = 0;
    }

    char[] chars = text.toCharArray();

    int startIndex = position - window;

    for (int i = startIndex; i < position; i++) {
        if (i >= 0 && i < strLen) {
            Draw.drawText(Draw.KIND_TEXT,new String(new char[]{chars[i]}), x + (i - position + window) * 18, y + lineHeight / 2, 36, 0xFFFFFF, 9550);
        }
    }

	// Advances only on frames divisible by framesPerStep, so framesPerStep must not be 0.
	if (animFrame % framesPerStep == 0) {
		position++;
		if (position >= window + strLen) {
			position = 0;
		}
	}
	return position;
}


	public static void parseColoredText(String text)
	{

		int strLen = text.length();
		int cellTotal = strLen;
		for(int i=0; i<strLen; i++)
		{
			if(text.charAt(i) == '#')
			{
				cellTotal = cellTotal-2;
			}
		}
		textCells = new String[cellTotal];
		cellColors = new char[cellTotal];
		char color = 'A';
		int index = 0;
		for(int i=0; i<strLen; i++)
		{
			char ch;
			if((ch = text.charAt(i)) == '#')
			{
				color = text.charAt(++i);
			}
			else
			{
				textCells[index] = ch+"";
				cellColors[index] = color;
				index++;
			}
		}
	}

	public static int colorFor(char code) {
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
                recordStore.addRecord(smsPayment.remaining, 0,smsPayment.remaining.length);
            }
            recordStore.closeRecordStore();
        } catch(Exception e) { }

    }

    public void readSaveData() {
        openStore();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(3));
            DataInputStream dis = new DataInputStream(bais);
            dis.read(smsPayment.remaining);
            dis.close();
        } catch(InvalidRecordIDException e) {
			try {
				recordStore.addRecord(smsPayment.remaining, 0,smsPayment.remaining.length);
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
            dos.write(smsPayment.remaining);
            byte[] data = bos.toByteArray();
            recordStore.setRecord(3, data, 0, data.length);
            bos.close();
            dos.close();
        } catch(InvalidRecordIDException e) {
			try {
				recordStore.addRecord(smsPayment.remaining, 0,smsPayment.remaining.length);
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
		recordHeader[slot][0] = (byte)(calendar.get(Calendar.MONTH) + 1);
		recordHeader[slot][1] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
		recordHeader[slot][2] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
		recordHeader[slot][3] = (byte)calendar.get(Calendar.MINUTE);
		slotPartyIds[slot] = game.party_ids;
		slotPartyLevels[slot] = new byte[game.party_ids.length];
		for(int i=0; i<game.party_ids.length; i++)
		{
			slotPartyLevels[slot][i] = game.fighters[game.party_ids[i]].charLevel;
		}
	}

	/**
	 * Multi-step save driven by saveStep, one step per call: 0 and 1 only advance, 2 captures the
	 * slot, 3 opens the store, 4 writes, 5 to 7 advance, 8 returns true. saveStep stays at 8 until
	 * something else resets it; on a write error it drops to 0 and false is returned.
	 */
	public boolean saveSlot(int slot)
	{
		calendar = Calendar.getInstance();
		switch(saveStep)
		{
		case 3:
			openStore();
			break;
		case 2:
			int posX = (game.actors[game.controlledActor].getCellX());
			int posY = (game.actors[game.controlledActor].getYBelow());
			int direction = game.actors[game.controlledActor].direction;
			game.setEntryPoint(posX, posY, direction, game.actors[game.controlledActor].visible);
			captureSlot(slot);
			break;
		case 4:
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int i;
				
				for(i=0; i<recordHeader[slot].length; i++)
				{
					dos.writeByte(recordHeader[slot][i]);
				}
				dos.writeByte(slotPartyIds[slot].length);
				for(i=0; i<slotPartyIds[slot].length; i++)
				{
					dos.writeByte(slotPartyIds[slot][i]);
				}
				// No length byte precedes this array; it has the same length as slotPartyIds, which
				// was written just above.
				for(i=0; i<slotPartyLevels[slot].length; i++)
				{
					dos.writeByte(slotPartyLevels[slot][i]);
				}
				for(i=0; i<500; i++)
				{
					dos.writeByte(SceneLoader.eventFlags[i]);
				}
				for(i=0; i<10; i++)
				{
					for(int j=0; j<3; j++)
					{
						dos.writeShort(SceneLoader.npcInitPositions[i][j]);
					}
				}
				dos.writeShort(game.entryX);
				dos.writeShort(game.entryY);
				dos.writeShort(game.entryDirection);
				dos.writeBoolean(game.entryVisible);
				dos.writeByte(game.controlledActor);
				dos.writeByte(mallEntryCount);
				dos.writeByte(brightness);
				dos.writeByte(game.currentSceneId);
				dos.writeShort(stepCount);
				for(i=0; i<currentTasks.length; i++)
				{
					dos.writeByte(currentTasks[i]);
				}
				dos.writeByte(currentTaskCount);
				for(i=0; i<finishedTasks.length; i++)
				{
					dos.writeByte(finishedTasks[i]);
				}
				dos.writeByte(finishedTaskCount);
				dos.writeInt(game.gold);
				
				for(i=0; i<game.bagRows.length; i++)
				{
					for(int j=0; j<game.bagRows[i].length; j++)
					{
						dos.writeByte(game.bagRows[i][j]);
					}
				}
				
				for(i=0; i<FighterTable.skillLockFlags.length; i++)
				{
					for(int j=0; j<FighterTable.skillLockFlags[i].length; j++)
					{
						dos.writeByte(FighterTable.skillLockFlags[i][j]);
					}
				}
				for(i=0; i<FighterTable.skillData.length; i++)
				{
					for(int j=0; j<FighterTable.skillData[i].length; j++)
					{
						// savedUpgradesLeft is refreshed from element 3 of each skillData entry before
						// writing, so it matches the saved value.
						FighterTable.savedUpgradesLeft[i][j] = FighterTable.skillData[i][j][3];
						dos.writeByte(FighterTable.savedUpgradesLeft[i][j]);
					}
				}
				dos.writeByte(game.party_ids.length);
				for(i=0; i<game.party_ids.length; i++)
				{
					dos.writeByte(game.party_ids[i]);
				}
				for(i=0; i<5; i++)
				{
					dos.writeByte(game.fighters[i].characterId);
					dos.writeShort(game.fighters[i].hp);
					dos.writeShort(game.fighters[i].energy);
					dos.writeByte(game.fighters[i].charLevel);
					dos.writeShort(game.fighters[i].experience);
					dos.writeByte(game.fighters[i].status);
					dos.writeInt(game.fighters[i].stability);
					dos.writeByte(game.fighters[i].weaponLevel);
					dos.writeByte(game.fighters[i].specialLevel);
					dos.writeInt(game.fighters[i].baseSpeed);
					dos.writeInt(game.fighters[i].baseRange);
					for(int j=0; j<game.fighters[i].stats.length; j++)
					{
						dos.writeShort(game.fighters[i].stats[j]);
					}
					for(int j=0; j<game.fighters[i].equipSlots.length; j++)
					{
						for(int n=0; n<game.fighters[i].equipSlots[j].length; n++)
						{
							dos.writeByte(game.fighters[i].equipSlots[j][n]);
						}
					}
					dos.writeByte(game.fighters[i].extraBytes==null?0:game.fighters[i].extraBytes.length);
					if(game.fighters[i].extraBytes!=null){
						for(int k=0; k<game.fighters[i].extraBytes.length; k++)
						{
							dos.writeByte(game.fighters[i].extraBytes[k]);
						}
					}
				}
				for(i=0; i<partySlots.length; i++){
					dos.writeByte(partySlots[i]);
				}
				for(i=0; i<5; i++)
				{
					for(int j=0; j<game.fighters[i].stats.length; j++)
					{
						dos.writeShort(game.fighters[i].stats[j]);
					}
				}
				for(i=0; i<game.fighters.length; i++)
				{
					for(int j=0; j<game.fighters[i].bonusStats.length; j++)
						{
							dos.writeShort(game.fighters[i].bonusStats[j]);
						}
				}
				dos.writeBoolean(growthMenuEnabled);
				for(i=0; i<game.taskFlags.length; i++)
				{
					dos.writeByte(game.taskFlags[i]);
				}
				dos.writeByte(game.taskFlagCount);
				dos.writeBoolean(MapObject.noEncounterMode);
				byte[] buf = baos.toByteArray();
				baos.close();
				dos.close();
				try
				{
					// Slot n is stored in record id n + 1. ensureRecords creates records 1 and 2
					// for slots 0 and 1, and record 3 holds smsPayment.remaining.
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
				closeStore();
				saveStep	 = 0;
				saveInProgress = false;
				showPopup(new String[]{"\u4fdd\u5b58\u51fa\u9519\uff01"});
				return false;
			}
		case 8:
			return true;
		default:
			break;
		}
		saveStep++;
		return false;
	}
    
    // Reads a save slot; when full is set, the whole game state is restored from it as well.
    public boolean loadRecord(final int slot, final boolean full) {
        openStore();
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Clock.recordStore.getRecord(slot + 1));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < Clock.recordHeader[slot].length; ++i) {
                Clock.recordHeader[slot][i] = dataInputStream.readByte();
            }
            final byte partySize = dataInputStream.readByte();
            Clock.slotPartyIds[slot] = new byte[partySize];
            Clock.slotPartyLevels[slot] = new byte[partySize];
            for (int i = 0; i < Clock.slotPartyIds[slot].length; ++i) {
                Clock.slotPartyIds[slot][i] = dataInputStream.readByte();
            }
            for (int i = 0; i < Clock.slotPartyLevels[slot].length; ++i) {
                Clock.slotPartyLevels[slot][i] = dataInputStream.readByte();
            }
            if (full) {
                if (Clock.recordHeader[slot][1] == 0) {
                    this.game.onEmptySlot();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    Clock.recordStore.closeRecordStore();
                    return false;
                }
                SceneLoader.eventFlags = new byte[500];
                for (int i = 0; i < 500; ++i) {
                    SceneLoader.eventFlags[i] = dataInputStream.readByte();
                }
                SceneLoader.npcInitPositions = new short[10][3];
                for (int i = 0; i < 10; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        SceneLoader.npcInitPositions[i][j] = dataInputStream.readShort();
                    }
                }
                GameWorld.entryX = dataInputStream.readShort();
                GameWorld.entryY = dataInputStream.readShort();
                GameWorld.entryDirection = dataInputStream.readShort();
                GameWorld.entryVisible = dataInputStream.readBoolean();
                GameWorld.controlledActor = dataInputStream.readByte();
                Clock.mallEntryCount = dataInputStream.readByte();
                Clock.brightness = dataInputStream.readByte();
                GameWorld.currentSceneId = dataInputStream.readByte();
                Clock.stepCount = dataInputStream.readShort();
                for (int i = 0; i < Clock.currentTasks.length; ++i) {
                    Clock.currentTasks[i] = dataInputStream.readByte();
                }
                Clock.currentTaskCount = dataInputStream.readByte();
                for (int i = 0; i < Clock.finishedTasks.length; ++i) {
                    Clock.finishedTasks[i] = dataInputStream.readByte();
                }
                Clock.finishedTaskCount = dataInputStream.readByte();
                GameWorld.gold = dataInputStream.readInt();
                for (int i = 0; i < GameWorld.bagRows.length; ++i) {
                    for (int j = 0; j < GameWorld.bagRows[i].length; ++j) {
                        GameWorld.bagRows[i][j] = dataInputStream.readByte();
                    }
                }
                for (int i = 0; i < FighterTable.skillLockFlags.length; ++i) {
                    for (int j = 0; j < FighterTable.skillLockFlags[i].length; ++j) {
                        FighterTable.skillLockFlags[i][j] = dataInputStream.readByte();
                    }
                }
                for (int i = 0; i < FighterTable.skillData.length; ++i) {
                    for (int j = 0; j < FighterTable.skillData[i].length; ++j) {
                        // The loop bounds come from skillData, so savedUpgradesLeft must be at least as large
                        // in both dimensions. Each value is also copied into element 3 of the
                        // matching skillData entry.
                        FighterTable.savedUpgradesLeft[i][j] = dataInputStream.readByte();
                        FighterTable.skillData[i][j][3] = FighterTable.savedUpgradesLeft[i][j];
                    }
                }
                GameWorld.party_ids = new byte[dataInputStream.readByte()];
                for (int i = 0; i < GameWorld.party_ids.length; ++i) {
                    GameWorld.party_ids[i] = dataInputStream.readByte();
                }
                for (int i = 0; i < 5; ++i) {
                    GameWorld.fighters[i].characterId = dataInputStream.readByte();
                    GameWorld.fighters[i].hp = dataInputStream.readShort();
                    GameWorld.fighters[i].energy = dataInputStream.readShort();
                    GameWorld.fighters[i].charLevel = dataInputStream.readByte();
                    GameWorld.fighters[i].experience = dataInputStream.readShort();
                    GameWorld.fighters[i].status = dataInputStream.readByte();
                    GameWorld.fighters[i].stability = dataInputStream.readInt();
                    GameWorld.fighters[i].weaponLevel = dataInputStream.readByte();
                    GameWorld.fighters[i].specialLevel = dataInputStream.readByte();
                    GameWorld.fighters[i].baseSpeed = dataInputStream.readInt();
                    GameWorld.fighters[i].baseRange = dataInputStream.readInt();
                    for (int j = 0; j < GameWorld.fighters[i].stats.length; ++j) {
                        GameWorld.fighters[i].stats[j] = dataInputStream.readShort();
                    }
                    for (int j = 0; j < GameWorld.fighters[i].equipSlots.length; ++j) {
                        for (int k = 0; k < GameWorld.fighters[i].equipSlots[j].length; ++k) {
                            GameWorld.fighters[i].equipSlots[j][k] = dataInputStream.readByte();
                        }
                    }
                    final byte extraLength = dataInputStream.readByte();
                    if (extraLength != 0) {
                        GameWorld.fighters[i].extraBytes = new byte[extraLength];
                        for (int j = 0; j < GameWorld.fighters[i].extraBytes.length; ++j) {
                            GameWorld.fighters[i].extraBytes[j] = dataInputStream.readByte();
                        }
                    }
                }
                for (int i = 0; i < Clock.partySlots.length; ++i) {
                    Clock.partySlots[i] = dataInputStream.readByte();
                }
                // A second run of stats values follows the party slots and replaces those read
                // above. These reads still consume bytes, so removing them would shift every later
                // field.
                for (int i = 0; i < 5; ++i) {
                    for (int j = 0; j < GameWorld.fighters[i].stats.length; ++j) {
                        GameWorld.fighters[i].stats[j] = dataInputStream.readShort();
                    }
                }
                for (int i = 0; i < GameWorld.fighters.length; ++i) {
                    for (int j = 0; j < GameWorld.fighters[i].bonusStats.length; ++j) {
                        GameWorld.fighters[i].bonusStats[j] = dataInputStream.readShort();
                    }
                }
                Clock.growthMenuEnabled = dataInputStream.readBoolean();
                for (int i = 0; i < GameWorld.taskFlags.length; ++i) {
                    GameWorld.taskFlags[i] = dataInputStream.readByte();
                }
                GameWorld.taskFlagCount = dataInputStream.readByte();
            }
            MapObject.noEncounterMode = dataInputStream.readBoolean();
            byteArrayInputStream.close();
            dataInputStream.close();
            Clock.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public void drawLabel(final int x, final int y, final int width, final int height, final int layer, final boolean selected, final String text) {
        Draw.drawText(Draw.KIND_TEXT, text, x + width / 2 + 1, y + height / 2 - 1, 33, selected ? 999858 : 7208956, layer);
    }
    
    public void drawMall(final int x, final int y) {
        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 0, 0);
        this.drawBackground();
        this.dirty = false;
        final String[] entryLabels = { "购买5000金钱", "购买3级", "不遇敌【主角光环】" };
        
        // The count is restored from the save, and entryLabels has only three labels. A count above 3
        // would index past it.
        for (int i = 0; i < Clock.mallEntryCount; ++i) {
            // 240 / 2 - 80 centres the 160-wide box, so the box runs from x + 40 to x + 200. Rows are 22
            // apart, with 20 high boxes and a 2 px gap.
            this.drawLabel(x + 240 / 2 - 80, y + 50 + i * 22, 160, 20, 11, Clock.frameCount == i, String.valueOf(entryLabels[i]) + "");
        }
        this.drawSlotFrame(x + 240 / 2 - 80, y + 50 + Clock.frameCount * 22, 160, 20, 1, true);
        Draw.drawText(Draw.KIND_TEXT, "商   城", 240 / 2 + x, y + 10, 33, 16637824, 1);
        drawBottomButtons("查看", "取消");
    }
    
    public void drawBottomButtons(final String leftLabel, final String rightLabel) {
        if (leftLabel != null) {
            Draw.drawText(Draw.KIND_TEXT, leftLabel, TileMap.cameraX + 2, TileMap.cameraY + 320 - 2, 36, 16775337, 500);
        }
        if (rightLabel != null) {
            Draw.drawText(Draw.KIND_TEXT, rightLabel, TileMap.cameraX + 240 - 2, TileMap.cameraY + 320 - 2, 40, 16775337, 500);
        }
    }
    
    private void releaseMoreGamesImages() {
        for (int i = 0; i < this.gameIconIds.length; ++i) {
            Draw.releaseImage(this.gameIconIds[i]);
        }
        Draw.releaseImage(145);
    }
    
    public void drawMoreGames(final int x, final int y, final int layer) {
        GameWorld.queueScreenFill(0, layer);
        // frameCount indexes both gameTitles and gameIconIds, so the two arrays must stay the
        // same length.
        Draw.drawText(Draw.KIND_TEXT, this.gameTitles[Clock.frameCount], x + 240 / 2, y + 15, 33, 16777215, layer);
        Draw.drawImage(this.gameIconIds[Clock.frameCount], x + 16 * 2, y + 60, 20, (byte)0, layer);
        Draw.drawImage(145, x + 16 * 2 + 8, y + 30 + 165 + 10, 20, (byte)0, layer);
        if (Clock.frameCount != this.gameTitles.length - 1) {
            Draw.drawText(Draw.KIND_TEXT, ">>", x + 240 - 20, y + 160 - 10, 17, 16777215, layer);
        }
        if (Clock.frameCount != 0) {
            Draw.drawText(Draw.KIND_TEXT, "<<", x + 20, y + 160 - 10, 17, 16777215, layer);
        }
        drawBottomButtons("立即下载", "返回菜单");
    }

    /**
     * Called by drawStorageSlots (the save screen) as drawSoftKeys(0, 1, false), just before
     * drawButtons. It draws nothing; drawButtons draws the soft keys.
     */
    public void drawSoftKeys(int left, int right, boolean shown) {
    }

    /**
     * Shows hint index of hintTexts as a message popup. ScriptRunner calls it with 0 when control
     * returns to the player ("complete").
     */
    public void showHint(int index) {
        this.tipIndex = (byte) index;
        showPopup(new String[]{this.hintTexts[index]});
    }

};
