public final class Fighter {
    /**
     * Named action codes for the state field, from 0 to 29 with no entry for 5. The methods of
     * this class compare state against the bare numbers, so these names are for reference only and
     * changing them would not change behaviour here.
     */
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    public static final byte STATE_10 = 10;
    public static final byte STATE_11 = 11;
    public static final byte STATE_12 = 12;
    public static final byte STATE_13 = 13;
    public static final byte STATE_14 = 14;
    public static final byte STATE_15 = 15;
    public static final byte STATE_16 = 16;
    public static final byte STATE_17 = 17;
    public static final byte STATE_18 = 18;
    public static final byte STATE_19 = 19;
    public static final byte STATE_20 = 20;
    public static final byte STATE_21 = 21;
    public static final byte STATE_22 = 22;
    public static final byte STATE_23 = 23;
    public static final byte STATE_24 = 24;
    public static final byte STATE_25 = 25;
    public static final byte STATE_26 = 26;
    public static final byte STATE_27 = 27;
    public static final byte STATE_28 = 28;
    public static final byte STATE_29 = 29;
    /**
     * Current action code. setAction writes it and also resets frameIndex and frameTimer. The
     * death checks in updateState and takeHit assign 4 directly instead, resetting frameIndex but
     * leaving frameTimer as it was.
     */
    public byte state;
    public byte spareByte;
    /**
     * World position. moveBy clamps posX to the stage edges and posY to Stage.groundY. posY also
     * feeds the draw layer, and updateState copies both into screenX and screenY at its end.
     */
    public int posX;
    public int posY;
    public short[][] hitTables;
    /**
     * Negated drawing offsets that loadFrameData writes on every tick: x comes from frame column 3
     * or 4 and y from column 5. They shift the sprite, the weapon, most effects and the attack box
     * away from screenX and screenY.
     */
    byte offsetX;
    byte offsetY;
    /**
     * Ticks left on the current animation frame. loadFrameData reloads it from column 2 only once
     * it has reached 0 or below, and updateState decrements it right after that load. As a result,
     * the many tests of frameTimer == frameValue(state, 2) - 1 match on one tick per frame. For a
     * 4-tick frame the counter reads 3, 2 and 1 while frameIndex still names that frame, then 0 on
     * the tick when frameIndex has already moved on.
     */
    byte frameTimer = 0;
    /**
     * Mirror flag from frame column 1. loadFrameData XORs it with 1 when called with facingRight
     * true (facing 1), so the table value applies as stored only when facing 3.
     */
    byte frameMirror;
    /**
     * 0 for a party member, set by loadCharacter, and 1 for an enemy, set by loadVariant.
     * updateState, draw and takeHit branch on these two values and do nothing mode-specific for
     * any other value.
     */
    public byte mode;
    /**
     * Cleared on every updateState call. Area attacks pass a target's hitFlag to takeHit as the
     * critical argument, which doubles the damage dealt.
     */
    public boolean hitFlag;
    /**
     * Cursor into FighterTable.actionFrames[animId][state]. setAction resets it to 0. frameValue
     * reads this same index for whichever action it is asked about, so the value must be valid for
     * that action's frame count.
     */
    public int frameIndex;
    public byte[] extraBytes;
    /**
     * When set, draw lowers this fighter's layer by 5.
     */
    boolean tall;
    /**
     * Copies of posX and posY, taken at the end of updateState. Drawing, hit tests and effect
     * placement read these copies, while moveBy changes only posX and posY.
     */
    int screenX;
    int screenY;
    int spareX;
    int spareY;
    short sizeW;
    short sizeH;
    /**
     * Sprite frame number from frame column 0. It indexes the sprite sheets,
     * FighterTable.frameWidths and FighterTable.weaponPos in draw, and it is the frame passed to
     * setHitboxFrame.
     */
    byte drawFrame;
    /**
     * Static, so it records the state left by the most recent setAction call on any fighter, not
     * necessarily this one.
     */
    public static byte previousState;
    /**
     * Static; holds the action most recently passed to forceAction. The enemy path of updateState
     * skips its rewind to savedAction when this is 2 or 18, so a script that forces a flinch or a
     * launch keeps it.
     */
    public static byte queuedAction;
    static byte stepLimit = 20;
    static final byte LIMIT_55 = 55;
    public static final byte LIMIT_30 = 30;
    /**
     * Row of FighterTable, and of GameWorld.fighters for party members, that this fighter was
     * loaded from. For party members it equals characterId. For enemies, characterId comes from
     * column 1 of this row and can differ.
     */
    public byte index;
    String displayName;
    /**
     * Image handle from Draw.findImage. draw skips the sprite, the weapon and all effect methods
     * when it is -1.
     */
    short spriteId;
    /**
     * Party level. gainLevels raises it one step at a time up to 80, and applyLevelStats passes it
     * to scaleStat for every base stat.
     */
    byte charLevel = 1;
    /**
     * Current and maximum hit points. takeHit floors hp at 0. In a stage, applyBonuses copies hp
     * from the roster and clamps it to maxHp.
     */
    int hp;
    int maxHp;
    /**
     * applyBonuses clamps lastHeight to heightCap, and loadVariant sets lastHeight equal to
     * heightCap.
     */
    int lastHeight;
    int heightCap;
    /**
     * applyBonuses clamps healAmount to maxHeal, which starts at 100.
     */
    byte healAmount;
    byte maxHeal = 100;
    /**
     * Experience carried toward the next level. gainLevels subtracts each level's requirement from
     * it as levels are gained.
     */
    int experience = 0;
    /**
     * Requirement for the next level, refreshed by applyBonuses from
     * game.expToNextLevel(charLevel).
     */
    int nextLevelExp;
    /**
     * Spent by skills, by blocking and by combo steps. After each AI skill use it is clamped up to
     * 0. A block in takeHit returns the fighter to idle if the cost drives energy below 0.
     */
    int energy = 100;
    /**
     * Copied from the roster entry by loadCharacter.
     */
    int baseSpeed = 0;
    int baseRange = 4;
    int roundTimer = 0;
    int maxEnergy = 100;
    /**
     * While positive, every energy cost in this class is skipped. updateState lowers it by one per
     * call.
     */
    int freeSkillTimer = 0;
    /**
     * Rebuilt by applyBonuses. Buffs multiply these in place and keep the values from before the
     * buff in savedAttack and savedDefense, which drawStatusEffects restores when buffTimer
     * reaches 0.
     */
    short attack;
    short defense;
    /**
     * Values to restore when a buff ends. Before a new buff saves again, it first restores these
     * if a buff is running, so they never hold buffed numbers.
     */
    short savedAttack;
    short savedDefense;
    /**
     * Base of damageTable, and a value passed into many spawnShot calls. It is built from level,
     * equipment bonus 9, stats[15] and bonusStats[0].
     */
    short skillPower;
    /**
     * Set by applyLevelStats from column 4 of the base and growth tables.
     */
    short extraRange;
    /**
     * Reset to 0 by both loadCharacter and loadVariant.
     */
    short bonusPool;
    /**
     * For party members, the sum of equipment bonus 8; applyLevelStats first resets it to 0.
     * Enemies take column 6 of their stat row instead.
     */
    int costBase;
    /**
     * loadVariant allocates this as an 8 by 2 array.
     */
    short[][] frameData;
    /**
     * Four skill values built by applyBonuses, one per skill slot. The effect methods mostly read
     * entry 0 in state 8, entry 1 in state 9, entry 2 in state 10 and entry 3 in state 11.
     */
    int[] damageTable = new int[4];
    /**
     * Two equipment rows of three bytes each. A nonzero column 0 means the slot is filled, and
     * column 2 indexes GameWorld.equips. loadCharacter copies it byte by byte from the roster, so
     * the two arrays stay separate.
     */
    byte[][] equipSlots = new byte[2][3];
    /**
     * This fighter's own copy of the FighterTable.variantData entry for its row.
     */
    byte[] variantCopy;
    /**
     * Three AI settings read by updateAI and takeHit: [0] chooses the target rule, [1] the support
     * or guard style, and [2] the aggression level.
     */
    byte[] tactics = {0, 0, 0};
    /**
     * Behaviour and animation id. Ids below 5 are the ones that get weapon sheets, trails and
     * baseMaxEnergy entries. Ids 30 and 32 read the frame tables of ids 10 and 6.
     */
    byte characterId;
    /**
     * Column 0 of the stat row.
     */
    byte teamIndex;
    /**
     * Sum of equipment bonus 7 and stats[1], each cast to a byte before it is added. setAttributes
     * adds weightDelta / 25 to moveSpeed.
     */
    byte weightDelta;
    /**
     * Both are set to 5 by applyLevelStats and by loadVariant. bodyStep then adds equipment bonus
     * 13 during applyBonuses.
     */
    byte bodyTimer;
    byte bodyStep;
    short attackTime;
    /**
     * Both reset to false by applyLevelStats.
     */
    boolean frozen;
    boolean parried;
    /**
     * 55 plus equipment bonus 12. takeHit clears the player's stall only while this is below 100.
     */
    int cooldownTwo;
    /**
     * Set when id 4 finishes state 11, and cleared when the buff timer runs out in
     * drawStatusEffects.
     */
    boolean dashing;
    boolean visible = false;
    /**
     * applyBonuses recomputes these as 100 minus stats[12] + stats[14] and 100 minus stats[13] +
     * stats[14]. For example, stats[12] 10, stats[13] 5 and stats[14] 15 give 75 and 80.
     */
    int backOffset = 0;
    int backSpace = 0;
    /**
     * Seventeen stat points copied from the roster. applyBonuses reads them as follows: [0]
     * defense, [1] weight and speed percent, [2] attack, [3] maxHp, [4] maxEnergy, [5] to [8] the
     * four damageTable percents, [12] to [14] the back values, [15] skillPower and [16] wingPower.
     */
    short[] stats = new short[17];
    /**
     * Five flat bonuses that applyBonuses adds after every other step: [0] skillPower, [1]
     * jumpPower, [2] maxHp, [3] defense and [4] attack.
     */
    short[] bonusStats = new short[5];
    /**
     * Per-instance weapon sheets that loadCharacter loads for ids 0 to 4. draw passes them to Draw
     * together with weaponImageId and the weaponPos row.
     */
    byte[][] weaponClips;
    byte[][] weaponFrames;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte SIDE_0 = 0;
    public static final byte SIDE_1 = 1;
    public static final byte LEVEL_0 = 0;
    public static final byte LEVEL_1 = 1;
    public static final byte LEVEL_2 = 2;
    public static final byte LEVEL_3 = 3;
    public static final byte LEVEL_4 = 4;
    public static final byte FLAG_0 = 0;
    public static final byte FLAG_1 = 1;
    public static final byte SWITCH_0 = 0;
    public static final byte SWITCH_1 = 1;
    public static final byte FACE_0 = 0;
    public static final byte FACE_1 = 1;
    public static final byte FACE_2 = 2;
    public static final byte FACE_3 = 3;
    public static final byte OFFSET_0 = 0;
    public static final byte OFFSET_M4 = -4;
    /**
     * Direction code; the code here uses 1 and 3. Facing 1 calls loadFrameData with facingRight
     * true and facing 3 calls it with false. Any other value skips loading frame data for that
     * tick.
     */
    int facing;
    int spareAl;
    /**
     * Counted down by updateState. A block in takeHit sets it from column 4 of the fighter's stat
     * row.
     */
    int delayCounter;
    /**
     * While set, the skill cooldowns do not advance. It is cleared when states 8 to 11 finish in
     * party mode, and at the start of every takeHit.
     */
    boolean followUp = false;
    /**
     * weaponLevel 0 and 1 each pick their own weapon sprite, and any other value picks the last
     * one. specialLevel gates AI skill slot 2, which needs at least 1, and slot 3, which needs
     * exactly 2.
     */
    byte weaponLevel = 2;
    byte specialLevel = 2;
    /**
     * Walking pixels per tick. setAttributes sets it and applyBonuses scales it by stats[1]. When
     * most party actions finish, updateState sets it back to defaultMoveSpeed, and attackNearest
     * sets 4 or 5 for walking enemies.
     */
    byte moveSpeed = 5;
    byte defaultMoveSpeed = 5;
    byte kicked = 0;
    /**
     * Party slot number. draw uses it for layer order and compares it with GameWorld.playerIndex
     * to lift the controlled fighter's sprite above the others.
     */
    byte teamSlot = 0;
    /**
     * 10 plus equipment bonus 2 and bonusStats[1], rebuilt by applyBonuses.
     */
    byte jumpPower = 10;
    /**
     * Party countdown. When it reaches 0 in updateState, the fighter returns to idle. Id 2's AI
     * sets it to 40 when it uses skill slot 1, and updateAI keeps id 2 in state 9 while it is
     * nonzero.
     */
    byte chargeTime = 0;
    /**
     * Copied from the roster entry by loadCharacter.
     */
    int stability = 0;
    /**
     * Lowered by one on each updateState call while positive.
     */
    byte guardTimer = 0;
    boolean spareFlag = false;
    short spareShort = 0;
    /**
     * Copied from stats[16] by applyBonuses.
     */
    byte wingPower = 0;
    /**
     * draw emits effect 92 and lowers this by one only when it is a positive multiple of 5.
     */
    byte tickCount = 0;
    /**
     * Owning world, used for shadows, experience requirements, damage text and bag access.
     */
    public GameWorld game;
    /**
     * Buff percents: [0] applies to attack and [1] to defense when a buff starts. For example, 100
     * and 20 turn attack 50 into 100 and defense 30 into 36.
     */
    int[] buffPercents = new int[2];
    /**
     * Shared index into Stage.enemies, used as the target of id 4's screen attack and the state 21
     * hits. loadCharacter resets it to 0.
     */
    static byte sharedEnemyIndex = 0;
    /**
     * Each entry counts up once per tick to the matching cooldownLimits entry. A skill slot is ready
     * only when the two are equal, and firing resets it to 0. Both arrays start equal, so every
     * slot starts ready.
     */
    byte[] cooldowns = {10, 30, 50, 120};
    byte[] cooldownLimits = {10, 30, 50, 120};
    /**
     * When set, takeHit skips turning the fighter toward the hit and then clears the flag.
     */
    boolean lockedSkip = false;
    public byte spareQ;
    /**
     * Added to jumpVelocityY on each updateJump call.
     */
    public byte gravity = 4;
    /**
     * Per-tick knockback step computed by updateJump. The enemy update moves by these in states 2,
     * 14 and 18.
     */
    public int jumpStepX;
    public int jumpStepY;
    /**
     * Base maxEnergy, read only for ids 0 to 4.
     */
    int[] baseMaxEnergy = {100, 80, 120, 150, 130};
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    boolean refillHp = false;
    /**
     * Set by startMoveTo. moveBackward chooses the arrival test. When true, the fighter faces 3
     * and arrives once posX <= destX. When false, it faces 1 and arrives once posX >= destX.
     * startMoveTo leaves moveBackward unchanged.
     */
    boolean movingToDest;
    boolean moveBackward;
    int destX;
    int destY;
    /**
     * Two rows of nine values. weaponSet picks the row used by the nine shots of id 0's state 9.
     */
    byte[][] paletteTable = {{22, 24, 17, 23, 16, 18, 9, 14, 21}, {0, 8, 1, 2, 3, 7, 4, 6, 5}};
    /**
     * Row of FighterTable.weaponPos used for the weapon sprite. The id's effect method sets it on
     * each draw: 1 for id 0, 2 for id 1, 6 for id 2, 3 to 5 for id 3 and 7 to 9 for id 4.
     */
    byte weaponSet = 0;
    /**
     * Static; drawId0Effects resets it to 0 on every call.
     */
    static byte lastSound = 0;
    /**
     * Counter for id 3. Once positive, it grows by one per draw.
     */
    short flashCount = 0;
    /**
     * Sprite id for the weapon, set on each draw by the id's effect method.
     */
    short weaponImageId = 0;
    /**
     * Left edge of id 3's state 11 area. It is fixed on the first tick of frame 8 and read by the
     * hit test on every later frame.
     */
    short effectX = 0;
    /**
     * Static. Id 24's state 9 sets it on frames 16 to 18. While it is set, draw shows only the
     * targeted ally and id 24, and updateAI returns at once for every party member.
     */
    static boolean inCutscene = false;
    /**
     * Copy of teamSlot stored while id 24's cutscene frames run.
     */
    byte savedTeamSlot = 0;
    /**
     * Looping cursors for id 29's overlay animations: guardFrame for states 0, 12 and 17,
     * rageFrame for state 28 and blockFrame for states 2 and 18. Each advances once per draw and
     * is not reset on a state change, so a loop resumes where it stopped.
     */
    byte guardFrame = 0;
    byte rageFrame = 0;
    byte blockFrame = 0;
    /**
     * Index into Stage.allies used by enemy skills. Stage.enemies[0]'s value also decides which
     * ally stays visible during a cutscene.
     */
    byte targetAllyIndex = 0;
    /**
     * Countdown for the flash overlay. drawStatusEffects indexes twelve-entry tables with 12 -
     * flashTimer, so the timer must start between 1 and 12. A value of 12 shows frame 2 and a
     * value of 1 shows frame 10.
     */
    int flashTimer;
    /**
     * Cursor into the twelve-step spark animation. drawStatusEffects stops drawing the spark
     * sprite once the cursor reaches 12.
     */
    byte hitAnimIndex = 0;
    /**
     * Buff ticks remaining. While positive, drawStatusEffects shows the buff and counts it down,
     * restoring attack and defense when it reaches 0.
     */
    short buffTimer = 0;
    /**
     * While positive, drawStatusEffects draws the spark and forces stage mode 1, unless the stage
     * is in mode 5 or 6, where the timer is held instead. updateAI does nothing while it runs.
     */
    byte sparkTimer = 0;
    byte[][] specialTable = {{20, 20, 0, 32}, {25, 28, 0, 52}, {22, 22, 0, 30}, {24, 32, 0, 36}, {22, 20, 0, 44}};
    /**
     * Statics that moveBy sets when the player's character reaches a stage edge: pushed is true at
     * the left edge and false at the right edge. stallFlag and stallFrames are cleared once the
     * player is back inside, and also by takeHit.
     */
    static boolean stallFlag = false;
    static boolean pushed = false;
    static byte stallFrames = 0;
    /**
     * One-use continue flag for the party state 13 combo. Each cancel point consumes it, and
     * without it the combo ends at that point. loadCharacter clears it.
     */
    boolean longAttack;
    /**
     * Static; set when id 3 finishes state 11.
     */
    static boolean comboLocked = false;
    /**
     * Set by startDelayedAction. The countdown runs on idle ticks and fires the script callback
     * when it reaches 0.
     */
    int delayFrames;
    boolean delayedAction = false;
    /**
     * Horizontal reach in pixels that the AI uses for attack decisions, set per id by
     * setAttributes.
     */
    int range = 40;
    /**
     * Enemy walkers closer to their target than this move at 5 pixels per tick, and farther ones
     * at 4 (see attackNearest).
     */
    int approachRange = 150;
    /**
     * Body box size, used for overlap tests, shadow and damage-text placement, and the AI's facing
     * tolerance.
     */
    short bodyWidth;
    short bodyHeight;
    /**
     * Index that findNearestAlly chooses (into Stage.allies) for enemy AI. Ids 1 and 3 also store
     * a findNearestEnemy result here, which indexes Stage.enemies instead.
     */
    int targetIndex = 0;
    /**
     * Party AI target in Stage.enemies, or -1 when no enemy is alive. The state 0 and 12 AI does
     * nothing while it is -1.
     */
    byte enemyIndex = 0;
    /**
     * Set by updateAI in stage mode 1. While set, the party combo continues through every cancel
     * point.
     */
    boolean autoCombo = false;
    /**
     * AI delay between attacks, set to 30, 50 or 80 and counted down by updateAI. Every AI attack
     * requires it to be 0.
     */
    int attackDelay = 0;
    /**
     * Ticks spent blocking under AI control; at 20 the fighter returns to idle.
     */
    int blockHoldTicks = 0;
    /**
     * Last random roll made by the enemy AI or by takeHit, stored in a byte.
     */
    byte roll = 0;
    /**
     * Enemy wait after an attack. pursueEnemy and stalkEnemy set it to 50 and attack again only
     * after updateState has counted it down to 0.
     */
    int cooldownTimer = 0;
    byte[][] comboTable = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    static byte globalTier = 0;
    /**
     * Script hook state. forceAction sets pendingCallback, and the end-of-action paths in
     * updateState then call fireCallback, which passes callbackName back to callback.
     */
    boolean pendingCallback;
    ScriptRunner callback;
    String callbackName;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    /**
     * While positive, takeHit ignores hits completely. updateState counts it down. takeHit sets 12
     * after a party flinch, 1 under noFlinch and 6 after most enemy hits, and id 2 keeps it at 10
     * throughout state 9.
     */
    int recoverFrames;
    /**
     * Non-player countdown in updateState that ends a block by returning to idle. Blocks set it to
     * 15.
     */
    int blockTimer = 0;
    /**
     * Like recoverFrames, takeHit ignores hits while this is positive.
     */
    int shieldFrames;
    boolean animating;
    /**
     * Horizontal knockback, set to plus or minus 5 by takeHit and copied into jumpStepX by
     * updateJump.
     */
    int hopDelta;
    /**
     * Vertical velocity. takeHit sets -12 or -10 to launch the fighter upward, or 0 for a ground
     * hit, and updateJump adds gravity to it up to 15.
     */
    int jumpVelocityY;
    /**
     * State and frame that takeHit saves when the player is not in control. The enemy update uses
     * them to restore a scripted action that a hit interrupted.
     */
    byte savedAction = 0;
    byte savedFrame = 0;
    /**
     * Static. While set, a party member that is hit gets recoverFrames 1 and keeps its current
     * action.
     */
    static boolean noFlinch = false;
    /**
     * Damage shown for the last hit. While resisting is set, the next takeHit leaves lastDamage
     * unchanged and clears resisting.
     */
    int lastDamage = 0;
    boolean resisting = false;
    /**
     * World-space attack box (x, y, width, height) built by setHitboxFrame. Width and height are 0
     * outside attack states.
     */
    short[] hitBox = new short[4];
    /**
     * Static scratch box in frame-local coordinates, cleared and refilled on every setHitboxFrame
     * call.
     */
    static short[] hitRect = new short[4];
    /**
     * Screen flash state shared by all fighters. startFlash sets it and drawFlash advances it.
     */
    static byte flashPhase;
    static boolean flashActive;
    static short flashCenterX;
    static short flashCenterY;
    static boolean flashFadeOut;
    /**
     * Static sheets shared by every fighter. Those assigned in this class are loaded by
     * loadCharacter or loadVariant for the ids that use them, and a later load for the same id
     * replaces the arrays.
     */
    static short[][] effect49Motion = null;
    static short[][] effect49Frames = null;
    static short[][] effect21Motion = null;
    static short[][] motionTable = null;
    static short[][] frameTable = null;
    static short[][] offsetTable = null;
    static short[][] bossFrames = null;
    static short[][] bossShotMotion = null;
    static short[][] skill22Motion = null;
    static short[][] shotTable = null;
    static byte[][] imageIdTable = null;
    static short[][] clipTable = null;
    static short[][] boundsTable = null;
    static byte[][] tileTable = null;
    static short[][] pointTable = null;
    static short[][] pathTable = null;
    static byte[][] axeImages = null;
    static byte[][] axeFrames = null;
    static short[][] axeMotion = null;
    static byte[][][] frameSet = null;
    static byte[][][] poseSet = null;
    static byte[][][] partSet = null;
    static byte[][][] layerSet = null;
    static byte[][][] maskSet = null;
    static short[][] layerTable = null;
    static byte[][][] frameBank = null;
    static byte[][] xiaoleiFrames = null;
    static byte[][][] flipSet = null;
    static short[][] fireFrames = null;
    static short[][] fireMotion = null;
    static short[][] effect999Motion = null;

    /**
     * Stores the world only. loadCharacter or loadVariant must run before the fighter is updated
     * or drawn, because those methods fill characterId, the stats, the frame sheets and spriteId.
     */
    public Fighter(GameWorld game) {
        this.game = game;
    }

    /**
     * Sets body size, walking speed and AI range for characterId. Every call first resets to 16 by
     * 16, speed 2 and range 40, so a case that sets no range keeps 40 and a case that sets no
     * speed keeps 2. Ids without a case use the default branch. The result then gets weightDelta /
     * 25 added.
     */
    public void setAttributes() {
        bodyWidth = 16;
        bodyHeight = 16;
        moveSpeed = 2;
        range = 40;
        // Ids 6 and 32 share a case. Ids 7, 23 and 26 set no range and keep 40. Ids 10, 11, 12, 17
        // and 26 set no speed and keep 2.
        switch (characterId) {
            case 0:
                bodyWidth = 19;
                bodyHeight = 43;
                moveSpeed = 4;
                range = 40;
                break;
            case 1:
                bodyWidth = 19;
                bodyHeight = 43;
                moveSpeed = 4;
                range = 80;
                break;
            case 2:
                bodyWidth = 19;
                bodyHeight = 43;
                moveSpeed = 4;
                range = 70;
                break;
            case 3:
                bodyWidth = 19;
                bodyHeight = 43;
                moveSpeed = 4;
                range = 80;
                break;
            case 4:
                bodyWidth = 59;
                bodyHeight = 43;
                moveSpeed = 6;
                range = 40;
                break;
            case 5:
                bodyWidth = 22;
                bodyHeight = 23;
                moveSpeed = 6;
                range = 60;
                break;
            case 6:
            case 32:
                bodyWidth = 56;
                bodyHeight = 45;
                range = 30;
                moveSpeed = 6;
                break;
            case 7:
                bodyWidth = 55;
                bodyHeight = 73;
                moveSpeed = 4;
                break;
            case 9:
                bodyWidth = 38;
                bodyHeight = 48;
                range = 45;
                moveSpeed = 3;
                break;
            case 10:
                bodyWidth = 37;
                bodyHeight = 49;
                range = 30;
                break;
            case 11:
                bodyWidth = 38;
                bodyHeight = 47;
                range = 100;
                break;
            case 12:
                bodyWidth = 34;
                bodyHeight = 54;
                range = 60;
                break;
            case 13:
                bodyWidth = 48;
                bodyHeight = 48;
                moveSpeed = 2;
                range = 100;
                break;
            case 14:
                bodyWidth = 34;
                bodyHeight = 54;
                moveSpeed = 2;
                range = 180;
                break;
            case 15:
                bodyWidth = 46;
                bodyHeight = 37;
                moveSpeed = 3;
                range = 70;
                break;
            case 16:
                bodyWidth = 34;
                bodyHeight = 54;
                moveSpeed = 2;
                range = 180;
                break;
            case 17:
                bodyWidth = 19;
                bodyHeight = 47;
                range = 50;
                break;
            case 20:
                bodyWidth = 60;
                bodyHeight = 70;
                moveSpeed = 4;
                range = 180;
                break;
            case 21:
                bodyWidth = 56;
                bodyHeight = 59;
                moveSpeed = 4;
                range = 50;
                break;
            case 22:
                bodyWidth = 35;
                bodyHeight = 41;
                moveSpeed = 4;
                range = 100;
                break;
            case 23:
                bodyWidth = 25;
                bodyHeight = 52;
                moveSpeed = 6;
                break;
            case 24:
                bodyWidth = 25;
                bodyHeight = 53;
                moveSpeed = 3;
                // Id 24's range is the full screen width, so every target within the view counts
                // as in range.
                range = TileMap.screenWidth;
                break;
            case 25:
                bodyWidth = 35;
                bodyHeight = 66;
                moveSpeed = 4;
                range = 100;
                break;
            case 26:
                bodyWidth = 51;
                bodyHeight = 140;
                break;
            case 27:
            case 29:
                bodyWidth = 37;
                bodyHeight = 47;
                moveSpeed = 3;
                // Ids 27 and 29 share size and speed and differ only in range: 40 against 100.
                if (characterId == 27) {
                    range = 40;
                    break;
                }
                range = 100;
                break;
            case 31:
                bodyWidth = 39;
                bodyHeight = 46;
                moveSpeed = 3;
                range = 40;
                break;
            default:
                bodyWidth = 19;
                bodyHeight = 43;
                moveSpeed = 4;
                break;
        }
        // Integer division that truncates toward zero: weightDelta 49 adds 1, 50 adds 2, and -30
        // subtracts 1.
        moveSpeed += weightDelta / 25;
    }

    /**
     * Difference between charLevel and the low byte of the camera X, clamped to plus or minus 5. For
     * example, charLevel 10 against 2 gives 5 (clamped from 8), and charLevel 1 against 3 gives -2.
     */
    byte getSpeedDelta() {
        byte current = (byte) game.getFixedCameraX();
        // A nonzero absolute difference only means the two values differ; equal values fall
        // through and return 0.
        if (Math.abs(charLevel - current) > 0) {
            if (charLevel - current > 0) {
                return (byte) Math.min(charLevel - current, 5);
            }
            return (byte) Math.max(charLevel - current, -5);
        }
        return 0;
    }

    /**
     * jumpVelocityY grows by gravity each tick up to 15, and jumpStepY is the per-tick vertical step.
     * For example, gravity 4 from jumpVelocityY -12 gives jumpVelocityY -8 and a step of -10.
     */
    public void updateJump() {
        jumpVelocityY += gravity;
        // Capping at 15 limits how fast a knocked fighter falls. The cast then keeps the value
        // within a byte.
        jumpVelocityY = (byte) Math.min(15, jumpVelocityY);
        jumpStepX = hopDelta;
        jumpStepY = jumpVelocityY - gravity / 2;
    }

    /**
     * Loads a party member from roster row id. Identity, levels, equipment and stat arrays come
     * from GameWorld.fighters, and base values come from FighterTable.statTable. Weapon and trail
     * sheets load for ids 0 to 4, then applyBonuses and setAttributes rebuild the derived stats.
     */
    public void loadCharacter(byte id) {
        index = id;
        // sharedEnemyIndex is static, so loading any party member resets the shared screen-attack
        // target for every fighter.
        longAttack = false;
        sharedEnemyIndex = 0;
        displayName = FighterTable.displayNames[index];
        charLevel = GameWorld.fighters[index].charLevel;
        stability = GameWorld.fighters[index].stability;
        weaponLevel = GameWorld.fighters[index].weaponLevel;
        specialLevel = GameWorld.fighters[index].specialLevel;
        // Element-by-element copies keep this fighter's arrays separate from the roster entry's
        // arrays.
        for (int row = 0; row < equipSlots.length; row++) {
            for (int col = 0; col < equipSlots[row].length; col++) {
                equipSlots[row][col] = GameWorld.fighters[index].equipSlots[row][col];
            }
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = GameWorld.fighters[index].stats[i];
        }
        for (int i = 0; i < bonusStats.length; i++) {
            bonusStats[i] = GameWorld.fighters[index].bonusStats[i];
        }
        baseSpeed = GameWorld.fighters[index].baseSpeed;
        baseRange = GameWorld.fighters[index].baseRange;
        characterId = index;
        // Party sprites are looked up by the letter r followed by the id, for example r3 for id 3.
        spriteId = Draw.findImage(new StringBuffer().append("r").append(characterId).toString());
        mode = 0;
        attack = FighterTable.statTable[index][7];
        // A positive table value is used as it is. A zero or negative value v gives 32767 - v, so
        // 0 gives 32767 and -100 gives 32867.
        maxHp = FighterTable.statTable[index][3] > 0 ? FighterTable.statTable[index][3] : 32767 - FighterTable.statTable[index][3];
        teamIndex = (byte) FighterTable.statTable[index][0];
        defense = FighterTable.statTable[index][8];
        bonusPool = 0;
        // energy starts at this table value. For ids 0 to 4, applyBonuses below rebuilds maxEnergy
        // from baseMaxEnergy and equipment but leaves energy as set here.
        energy = maxEnergy = FighterTable.statTable[index][4];
        delayCounter = 0;
        skillPower = FighterTable.statTable[index][11];
        // Only ids 0 to 4 load step sheets here. Any other id keeps whatever weaponClips and
        // weaponFrames this instance already held. The FighterTable sheets are static and shared by
        // every fighter.
        switch (characterId) {
            case 0:
                weaponClips = GameWorld.readByteSheet("/data/xywq-3.bin");
                weaponFrames = GameWorld.readByteSheet("/data/xy_3f.bin");
                Draw.getImage(355); // preloads the image into the cache
                FighterTable.hero0TrailClips = GameWorld.readByteSheet("/data/xy_dg_c.bin");
                FighterTable.hero0TrailFrames = GameWorld.readByteSheet("/data/xy_dg_f.bin");
                break;
            case 1:
                weaponClips = GameWorld.readByteSheet("/data/yjwq_qp3.bin");
                weaponFrames = GameWorld.readByteSheet("/data/yjwq_qp3f.bin");
                break;
            case 2:
                weaponClips = GameWorld.readByteSheet("/data/lqwq_qp1.bin");
                weaponFrames = GameWorld.readByteSheet("/data/lqwq_qp1f.bin");
                FighterTable.hero2TrailClips = GameWorld.readByteSheet("/data/lqdgc.bin");
                FighterTable.hero2TrailFrames = GameWorld.readByteSheet("/data/lqdgf.bin");
                axeImages = GameWorld.readByteSheet("/data/futou_c.bin");
                axeFrames = GameWorld.readByteSheet("/data/futou_f.bin");
                axeMotion = GameWorld.loadShortSheet("/data/futou_m.dat");
                break;
            case 3:
                weaponClips = GameWorld.readByteSheet("/data/tswp_qp3.bin");
                weaponFrames = GameWorld.readByteSheet("/data/tswp_qp3f.bin");
                break;
            case 4:
                weaponClips = GameWorld.readByteSheet("/data/wywq_qp3.bin");
                weaponFrames = GameWorld.readByteSheet("/data/wywq_qp3f.bin");
                FighterTable.hero4TrailClips = GameWorld.readByteSheet("/data/wy_dg_c.bin");
                FighterTable.hero4TrailFrames = GameWorld.readByteSheet("/data/wy_dg_f.bin");
                bodyStep = 35;
                break;
            default:
                break;
        }
        // applyBonuses replaces the maxHp, attack, defense and skillPower read above with
        // level-scaled values. Outside startup loading, it also takes hp from the roster entry.
        attackTime = 200;
        applyBonuses();
        setAttributes();
        facing = 1;
        frameIndex = 0;
        // While the game loads at startup the fighter starts at full hp. Otherwise applyBonuses
        // has already taken hp from the roster.
        if (Clock.screenState == Clock.STATE_STARTUP_LOADING) {
            hp = maxHp;
        }
        // Starting screenX and screenY at the current position means a draw before the first
        // updateState already places the sprite there.
        screenX = posX;
        screenY = posY;
        // Read by characterId, which equals index for party members.
        experience = GameWorld.fighters[characterId].experience;
    }

    /**
     * Builds an enemy from the variant tables. variantCopy gets its own copy of the variant's bytes,
     * and a null entry leaves variantCopy as it was.
     */
    public void loadVariant(byte id) {
        index = id;
        displayName = FighterTable.variantNames[index];
        if (FighterTable.variantData[index] != null) {
            variantCopy = new byte[FighterTable.variantData[index].length];
            for (int i = 0; i < variantCopy.length; i++) {
                variantCopy[i] = FighterTable.variantData[index][i];
            }
        }
        // Enemies start facing 3 with walking speed 3. setAttributes below overwrites moveSpeed
        // for every id.
        facing = 3;
        moveSpeed = 3;
        // Column 1 of the stat row gives the behaviour id. Ids 10 and 30 are both mapped to 13, so
        // they take id 13's sheets, size, sprite and AI.
        characterId = (byte) FighterTable.statTable[index][1];
        if (characterId == 10 || characterId == 30) {
            characterId = 13;
        }
        // Only the listed ids load extra sheets. The sheets are static, so a new load replaces
        // those of any earlier enemy with the same id.
        switch (characterId) {
            case 16:
                xiaoleiFrames = GameWorld.readByteSheet("/data/xiaolei_f.bin");
                break;
            case 21:
                effect49Frames = GameWorld.loadShortSheet("/data/eft49f.dat");
                effect49Motion = GameWorld.loadShortSheet("/data/eft49m.dat");
                effect21Motion = GameWorld.loadShortSheet("/data/eft21m.dat");
                break;
            case 22:
                skill22Motion = GameWorld.loadShortSheet("/data/f22sk1_m.bin");
                break;
            case 26:
                bossShotMotion = GameWorld.loadShortSheet("/data/bigBossshot.dat");
                bossFrames = GameWorld.loadShortSheet("/data/eft26frame.dat");
                GameWorld.bossCrackMotion = GameWorld.loadShortSheet("/data/bigBossdilieMotion.dat");
                GameWorld.bossCrackFrames = GameWorld.loadShortSheet("/data/bigBossdilie.dat");
                break;
            case 29:
                fireFrames = GameWorld.loadShortSheet("/data/huo_f.dat");
                fireMotion = GameWorld.loadShortSheet("/data/huo_m.dat");
                break;
            case 30:
                effect999Motion = GameWorld.loadShortSheet("/data/e999.bin");
                break;
            default:
                break;
        }
        setAttributes();
        // Enemy sprites are looked up as the letter f followed by the id. A few ids then switch to
        // another id's image or to a named image.
        spriteId = Draw.findImage(new StringBuffer().append("f").append(characterId).toString());
        if (characterId == 6) {
            spriteId = Draw.findImage("s31");
        }
        if (characterId == 23) {
            spriteId = Draw.findImage("f15");
        }
        if (characterId == 27) {
            spriteId = Draw.findImage("f29");
        }
        if (characterId == 30) {
            spriteId = Draw.findImage("f10");
        }
        if (characterId == 32) {
            spriteId = Draw.findImage("huilang");
        }
        // For enemies, charLevel holds the level byte from the stat table.
        charLevel = (byte) FighterTable.statTable[index][2];
        // Same rule as for party members: a non-positive table value becomes 32767 minus that
        // value.
        maxHp = FighterTable.statTable[index][3] > 0 ? FighterTable.statTable[index][3] : 32767 - FighterTable.statTable[index][3];
        // Enemies take experience, costBase, attack, defense and skillPower directly from their
        // row, with no level scaling.
        experience = FighterTable.statTable[index][9];
        costBase = FighterTable.statTable[index][6];
        attack = FighterTable.statTable[index][7];
        teamIndex = (byte) FighterTable.statTable[index][0];
        defense = FighterTable.statTable[index][8];
        bonusPool = 0;
        skillPower = FighterTable.statTable[index][11];
        bodyTimer = 5;
        bodyStep = 5;
        attackTime = 200;
        frameIndex = GameWorld.randomUpTo(7);
        setAction((byte) 0);
        frameData = new short[8][2];
        // Enemies always start at full hp, and mode 1 sends them down the enemy paths of
        // updateState, draw and takeHit.
        hp = maxHp;
        lastHeight = heightCap;
        mode = 1;
    }

    /**
     * Linear growth from level 1: base + growth * (level - 1). Base 100 with growth 12 gives 100
     * at level 1 and 148 at level 5.
     */
    static int scaleStat(int base, int growth, int level) {
        return base + growth * (level - 1);
    }

    /**
     * charLevel is used as the level. This also resets the per-load timers and flags, and the weight
     * and cost sums that applyBonuses adds to. Only ids 0 to 4 take maxEnergy from baseMaxEnergy,
     * which has exactly five entries.
     */
    void applyLevelStats(short[] bases, byte[] growths) {
        // Each stat reads its own column of bases and growths: 0 hp, 1 attack, 2 defense, 3
        // skillPower and 4 extraRange. The four short results wrap if they exceed 32767 when cast.
        maxHp = scaleStat(bases[0], growths[0], charLevel);
        attack = (short) scaleStat(bases[1], growths[1], charLevel);
        defense = (short) scaleStat(bases[2], growths[2], charLevel);
        skillPower = (short) scaleStat(bases[3], growths[3], charLevel);
        extraRange = (short) scaleStat(bases[4], growths[4], charLevel);
        bodyTimer = 5;
        bodyStep = 5;
        jumpPower = 10;
        cooldownTwo = 55;
        parried = false;
        frozen = false;
        weightDelta = 0;
        costBase = 0;
        if (characterId < 5) {
            maxEnergy = baseMaxEnergy[characterId];
        }
    }

    /**
     * refillHp makes the following applyBonuses refill hp to the new maximum and store it in the
     * roster. applyBonuses clears the flag again.
     */
    void setCharLevel(int level) {
        charLevel = (byte) level;
        refillHp = true;
        applyBonuses();
    }

    /**
     * Each time the experience reaches nextLevelExp, a level is risen through setCharLevel and the
     * rest of the experience carries over, up to level 80.
     */
    void gainLevels() {
        // Each pass reads the current level's requirement, removes it and rises one level, so one
        // large gain can rise several levels. For example, experience 250 with requirements of 100
        // at level 1 and 120 at level 2 ends at level 3 with 30 left, if level 3 needs more than
        // 30. setCharLevel refills hp on every step.
        while (charLevel < 80 && experience >= game.expToNextLevel(charLevel)) {
            experience -= game.expToNextLevel(charLevel);
            setCharLevel(charLevel + 1);
        }
    }

    /**
     * Rebuilds derived stats in a fixed order: level base, then equipped items, then stats[], then
     * bonusStats[], then hp sync, then damage table. The damage table must come last because it
     * reads the final skillPower.
     */
    public void applyBonuses() {
        // Stat bases are read from table row index, while the hp copy below is read from the
        // roster by characterId. For party members the two are the same.
        applyLevelStats(FighterTable.statBases[index], FighterTable.statGrowths[index]);
        // An empty slot (column 0 equal to 0) adds nothing. A filled slot adds its item's
        // bonusValues: 0 attack, 1 defense, 2 jumpPower, 7 weight, 8 costBase, 9 skillPower, 10
        // maxHp, 11 maxEnergy, 12 cooldownTwo and 13 bodyStep.
        for (int slot = 0; slot < equipSlots.length; slot++) {
            attack += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[0];
            jumpPower += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[2];
            defense += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[1];
            maxHp += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[10];
            maxEnergy += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[11];
            costBase += equipSlots[slot][0] == 0 ? 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[8];
            bodyStep += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[13];
            cooldownTwo += equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[12];
            // These two bonuses are cast to a byte before they are added, so a bonus outside -128
            // to 127 wraps; 200 would add -56.
            weightDelta += (byte) (equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[7]);
            skillPower += (byte) (equipSlots[slot][0] == 0 ? (short) 0 : GameWorld.equips[equipSlots[slot][2]].bonusValues[9]);
        }
        // stats[] points are added after equipment. weightDelta must include stats[1] before
        // setAttributes below reads weightDelta / 25.
        attack += stats[2];
        defense += stats[0];
        maxEnergy += stats[4];
        maxHp += stats[3];
        wingPower = (byte) stats[16];
        weightDelta += (byte) stats[1];
        backOffset = 100 - (stats[12] + stats[14]);
        backSpace = 100 - (stats[13] + stats[14]);
        // Percentage scaling, truncated, of the speed setAttributes gives: moveSpeed 4 with
        // stats[1] = 25 gives 4 * 125 / 100 = 5, while stats[1] = 10 gives 4 * 110 / 100 = 4.
        setAttributes();
        moveSpeed = (byte) (moveSpeed * (100 + stats[1]) / 100);
        skillPower += stats[15];
        // The bonusStats flats come after the equipment, stats and speed steps and before the
        // damage table, so they count toward damageTable through skillPower.
        skillPower += bonusStats[0];
        jumpPower += bonusStats[1];
        maxHp += bonusStats[2];
        defense += bonusStats[3];
        attack += bonusStats[4];
        // There are three hp cases. In a stage, hp is copied from the roster entry and clamped to
        // the new maxHp. A forced refill (setCharLevel) sets hp to maxHp and writes it back to the
        // roster. Otherwise hp is left as is.
        if (Clock.screenState != Clock.STATE_STARTUP_LOADING && !refillHp) {
            hp = GameWorld.fighters[characterId].hp;
            hp = Math.min(hp, maxHp);
        } else if (refillHp) {
            refillHp = false;
            hp = maxHp;
            GameWorld.fighters[characterId].hp = hp;
        }
        // The clamps keep lastHeight and healAmount within heightCap and maxHeal after a rebuild.
        lastHeight = Math.min(lastHeight, heightCap);
        healAmount = (byte) Math.min(healAmount, maxHeal);
        // nextLevelExp is refreshed for the current level on every rebuild, so a level change from
        // setCharLevel updates it too.
        nextLevelExp = game.expToNextLevel(charLevel);
        // Multiplies before each division, in order. skillPower 50 with stats[5] = 10 gives 50 *
        // 12 / 10 = 60, then 60 * 110 / 100 = 66. An odd skillPower loses the fraction at the
        // first step: 7 * 12 / 10 = 8.
        damageTable[0] = skillPower * 12 / 10 * (100 + stats[5]) / 100;
        damageTable[1] = skillPower * 15 / 10 * (100 + stats[6]) / 100;
        damageTable[2] = skillPower * 29 / 10 * (100 + stats[7]) / 100;
        damageTable[3] = skillPower * 35 / 10 * (100 + stats[8]) / 100;
    }

    /**
     * Reads one column of the current frame of an action: 0 sprite frame, 1 mirror flag, 2
     * duration, 3 and 4 the two x offsets, 5 the y offset. Ids 30 and 32 read the tables of ids 10
     * and 6. A missing id row returns 0, and a missing action falls back to frame 0 of action 0.
     * Otherwise frameIndex is used directly, so it must be valid for that action.
     */
    public byte frameValue(byte action, byte column) {
        byte animId = characterId;
        if (characterId == 30) {
            animId = 10;
        }
        if (characterId == 32) {
            animId = 6;
        }
        if (FighterTable.actionFrames[animId] == null) {
            return 0;
        }
        if (FighterTable.actionFrames[animId][action] == null) {
            return FighterTable.actionFrames[animId][0][0][column];
        }
        return FighterTable.actionFrames[animId][action][frameIndex][column];
    }

    /**
     * Loads the current frame's sprite frame, mirror flag and offsets on every tick, but loads the
     * duration only after the previous one has run out. This is what lets the caller's decrement
     * count each frame down.
     */
    private void loadFrameData(byte action, boolean facingRight) {
        drawFrame = frameValue(action, (byte) 0);
        frameMirror = (byte) (facingRight ? frameValue(action, (byte) 1) ^ 1 : frameValue(action, (byte) 1));
        // Party ids (0 to 4) take x from column 3 when facing right and from column 4 otherwise,
        // and enemies use the opposite columns. The value is negated, so a table value of 20 moves
        // the sprite by -20 in x.
        offsetX = (byte) (frameValue(action, !facingRight ? (byte) 4 : (byte) 3) * -1);
        if (characterId > 4) {
            offsetX = (byte) (frameValue(action, facingRight ? (byte) 4 : (byte) 3) * -1);
        }
        offsetY = (byte) (frameValue(action, (byte) 5) * -1);
        if (frameTimer <= 0) {
            frameTimer = frameValue(action, (byte) 2);
        }
    }

    /**
     * Draws one piece of effect sheet 29 at hitOffsets[row]. Column 0 is the x offset when not
     * facing 3, column 1 is the x offset negated when facing 3, column 2 is the height above
     * screenY, column 3 is the sheet frame and column 4 is the layer offset.
     */
    public void drawOverlay(int row, int layer) {
        Draw.drawSprite((short) 44, FighterTable.effectFrames[29], FighterTable.effectClips[29],
                screenX + offsetX + (facing == 3 ? -FighterTable.hitOffsets[row][1] : FighterTable.hitOffsets[row][0]),
                screenY + offsetY - FighterTable.hitOffsets[row][2], FighterTable.hitOffsets[row][3], facing == 3,
                layer + FighterTable.hitOffsets[row][4]);
    }

    /**
     * Draws trail pieces for ids 0, 2 and 4 from their position tables, using the same column
     * layout as drawOverlay. An x entry of -100 marks a frame with no trail. For id 4, rows longer
     * than five entries carry a second piece in columns 5 to 9.
     */
    public void drawWeaponTrail(byte row, int layer) {
        int spriteIndex = 0;
        switch (characterId) {
            // Id 0 picks its trail sprite from weaponLevel and reads the entry for the previous
            // frame, so frame 0 draws no trail.
            case 0:
                switch (weaponLevel) {
                    case 0:
                        spriteIndex = 269;
                        break;
                    case 1:
                        spriteIndex = 354;
                        break;
                    default:
                        spriteIndex = 355;
                        break;
                }
                if (frameIndex - 1 >= 0 && FighterTable.hero0TrailPos[row][frameIndex - 1][0] != -100) {
                    Draw.drawSprite((short) spriteIndex, FighterTable.hero0TrailFrames, FighterTable.hero0TrailClips,
                            screenX + offsetX + (facing == 3 ? -FighterTable.hero0TrailPos[row][frameIndex - 1][1] : FighterTable.hero0TrailPos[row][frameIndex - 1][0]),
                            screenY + offsetY - FighterTable.hero0TrailPos[row][frameIndex - 1][2],
                            FighterTable.hero0TrailPos[row][frameIndex - 1][3], facing == 3,
                            layer + FighterTable.hero0TrailPos[row][frameIndex - 1][4]);
                }
                break;
            case 2: {
                // In state 11, id 2 repeats a five-frame cycle: frames 5 and above read entry
                // frameIndex - 5, so frame 7 uses entry 2.
                byte frame = (byte) (state == 11 ? frameIndex > 4 ? frameIndex - 5 : frameIndex : frameIndex);
                if (FighterTable.hero2TrailPos[row][frame][0] != -100) {
                    Draw.drawSprite((short) 125, FighterTable.hero2TrailFrames, FighterTable.hero2TrailClips,
                            screenX + offsetX + (facing == 3 ? -FighterTable.hero2TrailPos[row][frame][1] : FighterTable.hero2TrailPos[row][frame][0]),
                            screenY + offsetY - FighterTable.hero2TrailPos[row][frame][2], FighterTable.hero2TrailPos[row][frame][3],
                            facing == 3, layer + FighterTable.hero2TrailPos[row][frame][4]);
                }
                break;
            }
            case 4:
                if (FighterTable.hero4TrailPos[row][frameIndex][0] != -100) {
                    Draw.drawSprite((short) 264, FighterTable.hero4TrailFrames, FighterTable.hero4TrailClips,
                            screenX + offsetX + (facing == 3 ? -FighterTable.hero4TrailPos[row][frameIndex][1] : FighterTable.hero4TrailPos[row][frameIndex][0]),
                            screenY + offsetY - FighterTable.hero4TrailPos[row][frameIndex][2], FighterTable.hero4TrailPos[row][frameIndex][3],
                            facing == 3, layer + FighterTable.hero4TrailPos[row][frameIndex][4]);
                    if (FighterTable.hero4TrailPos[row][frameIndex].length > 5) {
                        Draw.drawSprite((short) 264, FighterTable.hero4TrailFrames, FighterTable.hero4TrailClips,
                                screenX + offsetX + (facing == 3 ? -FighterTable.hero4TrailPos[row][frameIndex][6] : FighterTable.hero4TrailPos[row][frameIndex][5]),
                                screenY + offsetY - FighterTable.hero4TrailPos[row][frameIndex][7], FighterTable.hero4TrailPos[row][frameIndex][8],
                                facing == 3, layer + FighterTable.hero4TrailPos[row][frameIndex][9]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one fighter and its attack effects. State 29 draws nothing. During a cutscene only the
     * fighter picked by enemies[0].targetAllyIndex and id 24 are drawn.
     */
    public void draw() {
        if (state == 29) {
            return;
        }
        byte shadowWidth = 0;
        // Id 26 has no frameWidths row read here, so its shared shadow width stays 0.
        if (this.characterId != 26) {
            shadowWidth = FighterTable.frameWidths[this.characterId][this.drawFrame][0];
        }
        // During a cutscene Stage.enemies must have an entry 0, because its targetAllyIndex
        // decides which ally stays visible.
        if (inCutscene && this.characterId != Stage.allies[Stage.enemies[0].targetAllyIndex].characterId && this.characterId != 24) {
            return;
        }
        // No shadow is drawn in states 4 and 21, for id 26, for id 0 in state 11, or for id 4 in
        // state 10 from frame 6 on.
        if (state != 21 && (this.characterId == 0 && state != 11 || this.characterId != 0 && this.characterId != 26) && state != 4
                && (this.characterId == 4 && (state != 10 || frameIndex < 6 && state == 10) || this.characterId != 4)) {
            this.game.drawShadow(screenX + offsetX + shadowWidth / 2, Stage.groundY, shadowWidth, 8, 9005959, 30);
        }
        // Id 4's state 8 hits in two ways. On the first tick of frames 5 and 8 it hits the shared
        // enemy target with attack. On every draw call during frame 5 it also adds effect 51 and
        // hits each living enemy that overlaps a 140 by 18 strip in front of it. Repeats of the
        // strip hit are limited only by each target's recoverFrames and shieldFrames checks in
        // takeHit.
        if (this.characterId == 4 && state == 8 && state == 8) {
            if (frameIndex == 5 || frameIndex == 8) {
                Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 16711680, 9000);
                if (frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.enemies[sharedEnemyIndex].takeHit(attack, 0, false, Stage.enemies[sharedEnemyIndex].posX > posX);
                }
            }
            if (frameIndex == 5) {
                SpriteEffects.addEffect((facing == 3 ? -100 : 100) + screenX, this.posY, 51, facing == 3 ? 0 : 1, 1000);
                for (int i = 0; i < Stage.enemies.length; i++) {
                    if (Stage.enemies[i].hp > 0 && Draw.rectsOverlap(screenX + (facing == 3 ? -140 : 0), screenY, 140, 18, Stage.enemies[i].screenX + Stage.enemies[i].offsetX,
                            Stage.enemies[i].screenY + Stage.enemies[i].offsetY, Stage.enemies[i].bodyWidth, Stage.enemies[i].bodyHeight)) {
                        Stage.enemies[i].takeHit(damageTable[0], 0, Stage.enemies[i].hitFlag, false);
                        // A target brought to 0 hp is switched to state 4 at once, starting from
                        // frame 0.
                        if (Stage.enemies[i].hp <= 0) {
                            Stage.enemies[i].setAction((byte) 4);
                        }
                    }
                }
            }
        }
        // The body is drawn unless spriteId is -1, or an enemy is in state 4 (ids 12, 18, 25, 26
        // and 31 still draw then), or id 4 is hidden in state 10 from frame 10 on or in state 8 on
        // frames 2 to 14.
        if (spriteId != -1 && (mode != 1 || state != 4 || this.characterId == 25 || this.characterId == 26 || this.characterId == 18 || this.characterId == 31
                || this.characterId == 12) && (this.characterId != 4 || (state != 10 || frameIndex < 10) && (state != 8 || frameIndex <= 1 || frameIndex > 14))) {
            drawStatusEffects();
            int baseLayer = this.posY + 30;
            int layer;
            // Layer order: party members sit 100 above posY + 30, with 10 per slot counted back
            // from the party size, and the current player gets a further 170. For example, posY
            // 200, a party of 3 and teamSlot 1 give 230 + 100 + 20 = 350, or 520 for the player.
            if (mode == 0) {
                layer = baseLayer + (100 + (GameWorld.party_ids.length - teamSlot) * 10);
                if (GameWorld.playerIndex == teamSlot) {
                    layer += 170;
                }
            } else {
                layer = baseLayer + (50 + (GameWorld.party_ids.length - teamSlot) * 10);
            }
            if (tall) {
                layer -= 5;
            }
            // State 22 draws a 20 by 10 cell of image 51 above the body. It switches between x 0
            // and 20 every two animation frames, since animFrame % 4 / 2 gives 0, 0, 1, 1.
            if (state == 22) {
                Draw.drawRegion(51, screenX + offsetX + 5, screenY + offsetY - bodyHeight, 20 * (Clock.animFrame % 4 / 2), 0, 20, 10, 36, (byte) 0, layer + 10);
            }
            if (mode == 0) {
                if (tickCount > 0 && tickCount % 5 == 0) {
                    SpriteEffects.addEffect(screenX, screenY - bodyHeight + 10, 92, 0, 1000);
                    tickCount--;
                }
                // A party sprite is drawn mirrored when facing 3, or when the frame's mirror flag
                // (frameMirror) is 0.
                int mirrored = facing != 3 && frameMirror != 0 ? 0 : 1;
                byte animId = this.characterId;
                if (this.characterId == 30) {
                    animId = 10;
                }
                // Anim id 24 is drawn 20 pixels higher on this path.
                Draw.drawSprite(spriteId, FighterTable.charFrames[animId], FighterTable.charClips[animId], screenX + offsetX, screenY + offsetY + (animId == 24 ? -20 : 0), this.drawFrame, mirrored != 0, layer);
                // Ids 0 and 4 draw a weapon trail in their attack states: row 0 for state 13 and
                // row 1 for state 15, plus row 2 for state 8 and row 3 for state 9 for id 0.
                switch (this.characterId) {
                    case 0:
                        if (state == 13) {
                            drawWeaponTrail((byte) 0, layer);
                        }
                        if (state == 15) {
                            drawWeaponTrail((byte) 1, layer);
                        }
                        if (state == 8) {
                            drawWeaponTrail((byte) 2, layer);
                        }
                        if (state == 9) {
                            drawWeaponTrail((byte) 3, layer);
                        }
                        break;
                    case 4:
                        if (state == 13) {
                            drawWeaponTrail((byte) 0, layer);
                        }
                        if (state == 15) {
                            drawWeaponTrail((byte) 1, layer);
                        }
                        break;
                    default:
                        break;
                }
                // Id 0's frames above 37 skip both the effect pass and the weapon sprite.
                if (this.characterId == 0 && this.drawFrame <= 37 || this.characterId != 0) {
                    byte frame = this.drawFrame;
                    boolean flipped = facing == 3;
                    // The effect methods run before the weapon is drawn because they set weaponSet
                    // and weaponImageId for this frame.
                    if (this.characterId == 0) {
                        drawId0Effects(layer, frame, flipped);
                    }
                    if (this.characterId == 1) {
                        drawId1Effects(layer);
                    }
                    if (this.characterId == 2) {
                        drawId2Effects(layer);
                    }
                    if (this.characterId == 4) {
                        drawId4Effects();
                    }
                    if (this.characterId == 3) {
                        drawId3Effects(layer);
                    }
                    // For ids 2, 3 and 4, a weaponPos column 3 of -2 hides the weapon on that
                    // frame. Id 3 with -1 draws a single clip instead of a sheet frame.
                    if (this.characterId != 3 && this.characterId != 2 && this.characterId != 4
                            || (this.characterId == 3 || this.characterId == 2 || this.characterId == 4) && FighterTable.weaponPos[weaponSet][frame][3] != -2) {
                        if (this.characterId == 3 && FighterTable.weaponPos[weaponSet][frame][3] == -1) {
                            Draw.drawClip(weaponImageId, screenX + offsetX + (facing == 3 ? -FighterTable.weaponPos[weaponSet][frame][1] : FighterTable.weaponPos[weaponSet][frame][0]),
                                    screenY + offsetY - FighterTable.weaponPos[weaponSet][frame][2], weaponClips[0], 36, (byte) 0, layer);
                        } else {
                            // Id 2 hides its weapon on frames 2 to 8 of state 8.
                            if (this.characterId == 2 && ((frameIndex < 2 || frameIndex > 8) && state == 8 || state != 8) || this.characterId != 2) {
                                Draw.drawSprite(weaponImageId, weaponFrames, weaponClips,
                                        screenX + offsetX + (facing == 3 ? -FighterTable.weaponPos[weaponSet][frame][1] : FighterTable.weaponPos[weaponSet][frame][0]),
                                        screenY + offsetY - FighterTable.weaponPos[weaponSet][frame][2], FighterTable.weaponPos[weaponSet][frame][3], flipped,
                                        layer + FighterTable.weaponPos[weaponSet][frame][4]);
                            }
                            // Id 4 draws a second weapon piece from columns 5 to 9 unless column 5
                            // is -2.
                            if (this.characterId == 4 && FighterTable.weaponPos[weaponSet][frame][5] != -2) {
                                Draw.drawSprite(weaponImageId, weaponFrames, weaponClips,
                                        screenX + offsetX + (facing == 3 ? -FighterTable.weaponPos[weaponSet][frame][6] : FighterTable.weaponPos[weaponSet][frame][5]),
                                        screenY + offsetY - FighterTable.weaponPos[weaponSet][frame][7], FighterTable.weaponPos[weaponSet][frame][8], flipped,
                                        layer + FighterTable.weaponPos[weaponSet][frame][9]);
                            }
                        }
                    }
                }
                if (this.characterId == 0) {
                    drawId0GroundEllipse(layer);
                }
            } else if (mode == 1) {
                if (this.characterId == 26) {
                    drawId26Effects(layer);
                } else {
                    switch (this.characterId) {
                        case 13:
                            drawId13Effects();
                            break;
                        case 14:
                            drawId14Effects();
                            break;
                        case 16:
                            drawId16Effects();
                            break;
                        case 17:
                            drawId17Effects();
                            break;
                        case 20:
                            drawId20Effects();
                            break;
                        case 21:
                            drawId21Effects();
                            break;
                        case 22:
                            drawId22Effects();
                            break;
                        case 24:
                            drawId24Effects();
                            break;
                        case 25:
                            drawId25Effects();
                            break;
                        case 27:
                            drawId27Effects();
                            break;
                        case 29:
                            drawId29Effects();
                            break;
                        case 30:
                            drawId30Effects();
                            break;
                        case 31:
                            drawId31Effects();
                            break;
                        default:
                            break;
                    }
                    byte animId = this.characterId;
                    if (this.characterId == 30) {
                        animId = 10;
                    }
                    if (this.characterId == 32) {
                        animId = 6;
                    }
                    // Enemy sprites are flipped when facing is not 3, which is the reverse of the
                    // party rule. Anim ids 6 and 32 sit 5 pixels lower and anim id 17 sits 50
                    // pixels higher.
                    Draw.drawSprite(spriteId, FighterTable.charFrames[animId], FighterTable.charClips[animId], screenX + offsetX,
                            screenY + offsetY + (animId != 6 && animId != 32 ? 0 : 5) + (animId == 17 ? -50 : 0), this.drawFrame, facing != 3, layer);
                    // The enemy shadow is sized from the current frame's width and centred under
                    // it.
                    byte width = FighterTable.frameWidths[this.characterId][this.drawFrame][0];
                    this.game.drawShadow(screenX + offsetX + width / 2, Stage.groundY, width, 8, 9005959, 30);
                }
            }
            return;
        }
    }

    /**
     * Id 3's attack effects. weaponSet picks the weaponPos row (weaponLevel 0 to 2 gives rows 3 to
     * 5), and flashCount keeps counting once it has started, except in state 10.
     */
    public void drawId3Effects(int layer) {
        weaponSet = (byte) (weaponLevel + 3);
        if (flashCount > 0 && state != 10) {
            flashCount++;
        }
        // Weapon sprite 251, 252 or 253 for weaponLevel 0, 1 or 2.
        weaponImageId = (short) (251 + weaponLevel);
        switch (state) {
            case 8:
                // State 8, first tick of frame 4: the nearest living enemy takes damageTable[0]
                // directly, with effects at both ends. If no enemy is alive, nothing happens.
                // targetIndex holds an index into Stage.enemies here.
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    targetIndex = findNearestEnemy();
                    if (targetIndex != -1) {
                        SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY - 5, 95, 0, layer - 1);
                        SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY, 96, 0, layer + 1);
                        SpriteEffects.addEffect(Stage.enemies[targetIndex].screenX, Stage.enemies[targetIndex].screenY - Stage.enemies[targetIndex].bodyHeight / 2, 18, 0, layer - 1);
                        Stage.enemies[targetIndex].takeHit(damageTable[0], 0, false, false);
                    }
                }
                break;
            case 10:
                // In state 10 flashCount grows here instead of above, so it still rises exactly
                // once per draw.
                flashCount++;
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY - 5, 95, 0, layer - 1);
                    SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY, 96, 0, layer + 1);
                    // Shot 35 starts on the first tick of frame 4, 36 pixels in when facing 1,
                    // with damageTable[2] as its last argument.
                    Stage.spawnShot(Stage.shots, 35, screenX + offsetX + (facing == 1 ? 36 : 0), screenY + offsetY - 78, facing == 1 ? 1 : -1, 0, 0, damageTable[2]);
                }
                break;
            case 11:
                // Screen tints in this class appear only in stage mode 1 with input accepted and
                // Stage.lockFlag clear.
                if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY, 720, 320, true, 20, 0, 40);
                }
                if (frameIndex == 8 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // The area starts 72 pixels ahead when facing 1 or 190 behind when facing 3,
                    // measured from screenX + offsetX. With screenX 100 and offsetX -10 that is
                    // 162 or -100, and the box is 140 wide.
                    effectX = (short) (screenX + offsetX + (facing == 1 ? 72 : -190));
                }
                // From frame 8 on, every draw call hits each living enemy inside the 140 by 80 box
                // with a third of damageTable[3]. Any target brought to 0 hp goes to state 4.
                if (frameIndex >= 8) {
                    for (int i = 0; i < Stage.enemies.length; i++) {
                        if (Stage.enemies[i].hp > 0 && Draw.rectsOverlap(effectX, screenY, 140, 80, Stage.enemies[i].screenX + Stage.enemies[i].offsetX,
                                Stage.enemies[i].screenY + Stage.enemies[i].offsetY, Stage.enemies[i].bodyWidth, Stage.enemies[i].bodyHeight)) {
                            Stage.enemies[i].takeHit(damageTable[3] / 3, 0, Stage.enemies[i].hitFlag, false);
                            if (Stage.enemies[i].hp <= 0) {
                                Stage.enemies[i].setAction((byte) 4);
                            }
                        }
                    }
                }
                if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY, 95, 0, layer - 1);
                    SpriteEffects.addEffect(screenX + (facing == 3 ? 2 : -2), screenY + 5, 96, 0, layer + 1);
                }
                if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                    if (frameIndex == 6 || frameIndex == 12 || frameIndex == 22) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY, 720, 320, true, 20, 5776713, 40);
                    }
                    if (frameIndex == 8 || frameIndex == 14 || frameIndex == 17 || frameIndex == 24 || frameIndex == 27) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY, 720, 320, true, 20, 16777215, 5000);
                    }
                }
                // Effect 17 is placed once per even frame from 6 to 24, each time on that frame's
                // first tick. The base point is 60 pixels ahead when facing 1 or 180 behind when
                // facing 3, and each frame adds its own shift so the marks trace a path across the
                // area.
                if (frameIndex == 24 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 8 + 23, screenY - 50 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 10, screenY + 33 - 50 - 20 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 8 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 8 + 23, screenY + 62 - 50 - 35 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 10 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 50, screenY + 62 - 50 - 30 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 12 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 75, screenY + 61 - 50 - 30 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 14 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 95, screenY + 61 - 50 - 35 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 16 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 115, screenY + 33 - 50 - 20 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 18 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 106 - 11, screenY - 50 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 20 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 75, screenY - 26 - 50 + 20 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                if (frameIndex == 22 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -180 : 60) + 25 + 26, screenY - 25 - 50 + 20 + 30, 17, facing != 3 ? 0 : 1, layer - 2);
                }
                break;
            case 13:
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 13 launches shot 1 on the first tick of frame 4, 20 pixels out, with
                    // skillPower as its last argument.
                    Stage.spawnShot(Stage.shots, 1, screenX + (facing == 3 ? -20 : 20), screenY, facing == 3 ? -15 : 15, 0, 0, skillPower);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 4's effects. weaponLevel picks the weapon sprite (values above 1 share the last one) and
     * weaponSet rows 7 to 9.
     */
    public void drawId4Effects() {
        switch (weaponLevel) {
            case 0:
                weaponImageId = 265;
                break;
            case 1:
                weaponImageId = 266;
                break;
            default:
                weaponImageId = 267;
                break;
        }
        weaponSet = (byte) (weaponLevel + 7);
        switch (state) {
            case 8:
                if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 8 places shot 46 at the body on frame 1's first tick, passing -1 or 1
                    // by facing.
                    Stage.spawnShot(Stage.shots, 46, screenX + offsetX, screenY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                }
                break;
            case 9:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 9 launches shot 64 on frame 0's first tick with plus or minus 20 by
                    // facing, followed by skillPower and damageTable[1].
                    Stage.spawnShot(Stage.shots, 64, screenX + offsetX, screenY + offsetY, facing == 1 ? 20 : -20, 0, skillPower, damageTable[1]);
                }
                break;
            case 10:
                if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 21, screenX + offsetX, screenY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                }
                if (frameIndex == 8 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 22, screenX + offsetX, screenY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                }
                // frameTimer equal to the length minus 3 is the third tick of frame 8, two ticks
                // after shot 22. Shot 23 is placed 66 pixels ahead when facing 1 or 61 behind
                // otherwise.
                if (frameIndex == 8 && frameTimer == frameValue(state, (byte) 2) - 3) {
                    Stage.spawnShot(Stage.shots, 23, screenX + offsetX + (facing == 1 ? 66 : -61), screenY + offsetY, 0, 0, facing == 1 ? -1 : 1, 0);
                }
                break;
            case 11:
                // State 11 adds effect 50 on every draw call, not only at the start of a frame.
                SpriteEffects.addEffect(screenX + (facing == 1 ? 0 : 0), screenY + 5, 50, facing == 1 ? 0 : 1, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * Draws id 0's shrinking ground ellipse on frames 1 to 11 of state 11, in interactive stage
     * mode only. The widths 46, 34, 24 and 22 pair with x shifts of 0, 6, 11 and 12, which keeps
     * every ellipse centred 3 pixels left of screenX: -26 + 23, -20 + 17, -15 + 12 and -14 + 11
     * all give -3.
     */
    public void drawId0GroundEllipse(int layer) {
        if (state == 11) {
            if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX, screenY - 70, 13, facing != 3 ? 0 : 1, layer - 1);
            }
            if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                if (frameIndex > 0 && frameIndex < 9) {
                    Draw.drawArc(Draw.KIND_ARC, screenX - 26, screenY - 7, 46, 12, 0, 360, true, 20, 8962296, layer - 1);
                }
                if (frameIndex == 9) {
                    Draw.drawArc(Draw.KIND_ARC, screenX - 26 + 6, screenY - 7, 34, 12, 0, 360, true, 20, 8962296, layer - 1);
                }
                if (frameIndex == 10) {
                    Draw.drawArc(Draw.KIND_ARC, screenX - 26 + 11, screenY - 7, 24, 12, 0, 360, true, 20, 8962296, layer - 1);
                }
                if (frameIndex == 11) {
                    Draw.drawArc(Draw.KIND_ARC, screenX - 26 + 12, screenY - 7, 22, 12, 0, 360, true, 20, 8962296, layer - 1);
                }
            }
        }
    }

    /**
     * Id 0's frame effects. It sets weaponImageId and weaponSet 1, which picks paletteTable row 1 for the
     * nine state 9 projectiles.
     */
    public void drawId0Effects(int layer, byte frame, boolean flipped) {
        weaponImageId = 272;
        weaponSet = 1;
        // lastSound is reset on every id 0 draw.
        lastSound = 0;
        if (state == 15) {
            if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 7 : 1), screenY + 4, 5, facing != 3 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 13 : -4), screenY + 4, 99, facing != 3 ? 0 : 1, layer - 1);
            }
        }
        // State 8, first tick of frame 5: shot 1 with damageTable[0] in both value arguments, plus
        // a 6-tick screen shake.
        if (state == 8 && frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
            Stage.spawnShot(Stage.shots, 1, screenX + (facing == 3 ? -35 : 31), screenY, facing == 3 ? -15 : 15, 0, damageTable[0], damageTable[0]);
            GameWorld.shakeTimer = 6;
        }
        if (state == 9) {
            if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 15 : -15), screenY - 50, 7, facing != 3 ? 0 : 1, layer - 1);
            }
            // State 9's fan is nine shots of kind 2 in mirrored pairs whose vertical values are
            // -20 and 20, -21 and 21, -15 and 15, and -6 and 6, plus one level shot. Each gets
            // half of damageTable[1], so damageTable[1] 60 gives 30 per shot.
            if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -16 : 12), screenY - 48, 0, -20, paletteTable[weaponSet][0], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -16 : 12), screenY + 6, 0, 20, paletteTable[weaponSet][1], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -34 : 28), screenY - 45, facing == 3 ? -10 : 10, -21, paletteTable[weaponSet][2], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -34 : 28), screenY + 29, facing == 3 ? -10 : 10, 21, paletteTable[weaponSet][3], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -51 : 41), screenY - 38, facing == 3 ? -17 : 17, -15, paletteTable[weaponSet][4], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -51 : 41), screenY + 18, facing == 3 ? -17 : 17, 15, paletteTable[weaponSet][5], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -66 : 52), screenY - 29, facing == 3 ? -18 : 18, -6, paletteTable[weaponSet][6], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -66 : 52), screenY + 5, facing == 3 ? -18 : 18, 6, paletteTable[weaponSet][7], damageTable[1] / 2);
                Stage.spawnShot(Stage.shots, 2, screenX + (facing == 3 ? -71 : 55), screenY - 13, facing == 3 ? -20 : 20, 0, paletteTable[weaponSet][8], damageTable[1] / 2);
            }
        }
        // State 10 adds effects on the first ticks of frames 2, 6 and 16; frame 16 adds two.
        if (state == 10) {
            if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? -6 : 8), screenY + 4, 5, facing != 3 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 2 : 6), screenY + 6 - 100 + 33, 11, facing != 3 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 16 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 0 : -4), screenY + 4, 99, facing != 3 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 16 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 25 : -24), screenY + 5, 6, facing != 3 ? 0 : 1, layer + 2);
            }
        }
        if (state == 11) {
            // This fires on frame 0 on the tick when frameTimer reads 1, one tick before the frame
            // ends. It is placed from posX and posY rather than from the screen copies.
            if (frameIndex == 0 && frameTimer == 1) {
                SpriteEffects.addEffect(posX - 22, posY, 10, 0, layer - 3);
            }
            if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX - 5, screenY + 5, 12, 0, layer + 2);
            }
        }
        if (state == 4) {
            // State 4 adds effect 4 at layer + 31 on frame 2's first tick.
            if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 38 : -40), screenY + 4, 4, facing != 3 ? 0 : 1, layer + 31);
            }
        }
    }

    /**
     * Id 1's effects. weaponLevel picks the weapon sprite, and weaponSet is fixed at 2.
     */
    public void drawId1Effects(int layer) {
        switch (weaponLevel) {
            case 0:
                weaponImageId = 273;
                break;
            case 1:
                weaponImageId = 274;
                break;
            default:
                weaponImageId = 275;
                break;
        }
        weaponSet = 2;
        switch (state) {
            case 8:
                // State 8, first tick of frame 3: draws flash frame 9 for that call only, stores
                // the nearest enemy index in targetIndex, and launches shot 43 with values of plus
                // or minus 20 and -25.
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawSprite((short) 38, FighterTable.effectFrames[23], FighterTable.effectClips[23], screenX + (facing == 1 ? 0 : -34), screenY - 10, 9, facing != 1, layer + 1);
                    targetIndex = findNearestEnemy();
                    Stage.spawnShot(Stage.shots, 43, screenX + (facing == 1 ? 0 : -25), screenY - 15, facing == 3 ? -20 : 20, -25, damageTable[1], 0);
                }
                break;
            case 9:
                // State 9 launches shot 10 on the first tick of each frame from 4 to 16, thirteen
                // shots in all, each with a quarter of damageTable[1]. After frame 4, x jitters:
                // the parity of one randomInt(10, 20) roll picks either a further push of 10 to 20
                // in the facing direction or a pull of up to 10 back, from separate random calls,
                // and y gets up to 10 extra.
                if (frameIndex >= 4 && frameIndex <= 16 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 10,
                            screenX + (facing == 3 ? -39 + (frameIndex == 4 ? 0 : Draw.randomInt(10, 20) % 2 == 0 ? -Draw.randomInt(10, 20) : Draw.randomInt(0, 10))
                            : 10 + (frameIndex == 4 ? 0 : Draw.randomInt(10, 20) % 2 == 0 ? Draw.randomInt(10, 20) : -Draw.randomInt(0, 10))),
                            screenY + offsetY + 19 + (frameIndex == 4 ? 0 : Draw.randomInt(0, 10)), facing == 3 ? -15 : 15, 15, 0, damageTable[1] / 4);
                    if (frameIndex == 4) {
                        SpriteEffects.addEffect(screenX + (facing == 3 ? -17 : 14), screenY + offsetY, 21, facing == 3 ? 1 : 0, 1000);
                    }
                }
                break;
            case 10:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 1 ? 22 : -18), screenY + 14 - 45 + 17, 24, facing == 1 ? 0 : 1, 1000);
                }
                // Frames 4 to 7 alternate clip 0 and clip 1 of effect 50 by animation frame
                // parity, and frames 8 to 10 hold clip 0 at layer 9000. These clips are placed
                // from posX, not screenX.
                if (frameIndex >= 4 && frameIndex <= 7) {
                    Draw.drawClip(39, posX + (facing == 1 ? 12 : -32), screenY + offsetY + 5 - 13, FighterTable.effectClips[50][Clock.animFrame % 2 == 0 ? 0 : 1], 36,
                            (byte) 1, 1000);
                }
                if (frameIndex >= 8 && frameIndex <= 10) {
                    Draw.drawClip(39, posX + (facing == 1 ? 12 : -32), screenY + offsetY + 5 - 13, FighterTable.effectClips[50][0], 36, (byte) 1, 9000);
                }
                // Frames 8 to 11 each draw one clip on their first tick, and frame 8 also launches
                // shot 45 with damageTable[2].
                if (frameIndex == 8 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawClip(39, screenX + offsetX + (facing == 1 ? 30 : -5), screenY + offsetY + 5, FighterTable.effectClips[50][2], 36,
                            facing == 1 ? (byte) 0 : (byte) 1, 1000);
                    Stage.spawnShot(Stage.shots, 45, screenX + (facing == 1 ? 0 : -25), screenY - 15, facing == 3 ? -1 : 1, 0, 0, damageTable[2]);
                }
                if (frameIndex == 9 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawClip(39, screenX + offsetX + (facing == 1 ? 26 : -8), screenY + offsetY + 15, FighterTable.effectClips[50][5], 36,
                            facing == 1 ? (byte) 0 : (byte) 1, 1000);
                }
                if (frameIndex == 10 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawClip(39, screenX + offsetX + (facing == 1 ? 30 : -8), screenY + offsetY + 15, FighterTable.effectClips[50][6], 36,
                            facing == 1 ? (byte) 0 : (byte) 1, 1000);
                }
                if (frameIndex == 11 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawClip(39, screenX + offsetX + (facing == 1 ? 20 : -16), screenY + offsetY + 13, FighterTable.effectClips[50][7], 36,
                            facing == 1 ? (byte) 0 : (byte) 1, 1000);
                }
                break;
            case 11:
                // State 11 frame 2 adds effect 27 and, in interactive stage mode, a 2 by 230
                // vertical bar.
                if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 1 ? -1 : 1), screenY + 1, 27, facing == 1 ? 0 : 1, layer - 1);
                    if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                        Draw.drawRect(Draw.KIND_RECT, screenX + offsetX + 15, screenY + offsetY - 23, 2, 230, true, 36, 16777173, 1000);
                    }
                }
                // Shot 16 starts on the tick when frame 4's timer reads 1 and carries
                // damageTable[3] / 25 * 23. The division comes first, so 124 gives 4 * 23 = 92,
                // 125 gives 115, and anything below 25 gives 0.
                if (frameIndex == 4 && frameTimer == 1) {
                    Stage.spawnShot(Stage.shots, 16, screenX + offsetX + (facing == 3 ? -39 : 7), screenY + offsetY + 5, facing == 3 ? -40 : 40, -40, 0,
                            damageTable[3] / 25 * 23);
                }
                // frameTimer equal to the length minus k marks the k-th tick of a frame, so these
                // flashes land on ticks 15, 16, 27, 28, 39 and 40 of frame 6. They can fire only
                // if that frame lasts more than 40 ticks.
                if (frameIndex == 6 && (frameTimer == frameValue(state, (byte) 2) - 15 || frameTimer == frameValue(state, (byte) 2) - 16 || frameTimer == frameValue(state, (byte) 2) - 27
                        || frameTimer == frameValue(state, (byte) 2) - 28 || frameTimer == frameValue(state, (byte) 2) - 39 || frameTimer == frameValue(state, (byte) 2) - 40)
                        && Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 16777215, 5000);
                }
                // The second colour lands on ticks 13, 14, 31 and 32 of frame 6.
                if (frameIndex == 6 && (frameTimer == frameValue(state, (byte) 2) - 14 || frameTimer == frameValue(state, (byte) 2) - 13 || frameTimer == frameValue(state, (byte) 2) - 31
                        || frameTimer == frameValue(state, (byte) 2) - 32) && Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 16711680, 5000);
                }
                break;
            case 13:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 13 launches shot 11 with attack on the first tick of frame 3, drawing
                    // its flash on that call only.
                    Draw.drawSprite((short) 38, FighterTable.effectFrames[23], FighterTable.effectClips[23], screenX + (facing == 1 ? 10 : -35), screenY + 5, 4, facing == 1, layer + 1);
                    Stage.spawnShot(Stage.shots, 11, screenX + (facing == 1 ? 10 : -25), screenY - 9, facing == 3 ? -15 : 15, 0, 0, attack);
                }
                break;
            case 15:
                // State 15 launches shot 12 with attack in both value arguments on the first tick
                // of frame 3.
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Draw.drawSprite((short) 38, FighterTable.effectFrames[23], FighterTable.effectClips[23], screenX + (facing == 1 ? 0 : -34), screenY - 10, 9, facing != 1, layer + 1);
                    Stage.spawnShot(Stage.shots, 12, screenX + (facing == 1 ? 0 : -25), screenY - 15, facing == 3 ? -5 : 5, -5, attack, attack);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 2's effects. weaponLevel picks the weapon sprite, and weaponSet is fixed at 6.
     */
    public void drawId2Effects(int layer) {
        switch (weaponLevel) {
            case 0:
                weaponImageId = 126;
                break;
            case 1:
                weaponImageId = 127;
                break;
            default:
                weaponImageId = 128;
                break;
        }
        weaponSet = 6;
        // State 8, first tick of frame 2: shot 42 from the body with skillPower and
        // damageTable[0].
        if (state == 8 && frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
            Stage.spawnShot(Stage.shots, 42, screenX, screenY, facing == 1 ? 1 : -1, 0, skillPower, damageTable[0]);
        }
        if (state == 10) {
            if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                // Full-screen flashes appear on frames 4, 17, 22 and 30, and in a second colour on
                // frames 5, 16 and 27, on every tick of those frames.
                if (frameIndex == 4 || frameIndex == 17 || frameIndex == 22 || frameIndex == 30) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 16777215, layer - 9);
                }
                if (frameIndex == 5 || frameIndex == 16 || frameIndex == 27) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 16728576, layer - 9);
                }
            }
            if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing == 1 ? -25 : 25), screenY + 14 - 45, 24, facing == 1 ? 0 : 1, 1000);
            }
            if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing == 1 ? 1 : -1), screenY + 22 - 45 - 9 + 14, 30, facing == 1 ? 0 : 1, 1000);
            }
            if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing == 1 ? 2 : -2), screenY + 3, 29, facing == 1 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 15 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing == 1 ? 7 : 0), screenY - 14, 94, facing == 1 ? 0 : 1, layer - 1);
            }
            if (frameIndex == 18 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing == 1 ? 34 : -31), screenY, 93, facing == 1 ? 0 : 1, 1000);
            }
            // Frame 23 launches shots 14 and 15 at offsets 16 and 66 when facing 1, or -107 and
            // -147 otherwise, each with half of damageTable[2].
            if (frameIndex == 23 && frameTimer == frameValue(state, (byte) 2) - 1) {
                Stage.spawnShot(Stage.shots, 14, screenX + (facing == 1 ? 16 : -107), screenY + 3, facing != 1 ? -3 : 3, 0, 0, damageTable[2] / 2);
                Stage.spawnShot(Stage.shots, 15, screenX + (facing == 1 ? 66 : -147), screenY + 3, facing != 1 ? -3 : 3, 0, 0, damageTable[2] / 2);
            }
        }
        if (state == 11) {
            // State 11 frames 0 to 9 draw the overlay and trail on a five-frame cycle (frame 7
            // uses row 2) at layer posY + 30.
            if (frameIndex <= 9) {
                drawOverlay(frameIndex > 4 ? frameIndex - 5 : frameIndex, posY + 30);
                drawWeaponTrail((byte) 2, posY + 30);
            }
            if (frameIndex == 10 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + (facing != 3 ? 25 : -24), screenY + 5, 6, facing != 3 ? 0 : 1, layer + 2);
            }
        }
    }

    /**
     * Draws boss id 26's state 13, 8 and 9 effects, shots and screen tints, then the body itself
     * with bossFrames, which loadVariant loads for this id.
     */
    public void drawId26Effects(int layer) {
        if (state == 13) {
            if (frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                // When GameWorld.aiDisabled is set, targetAllyIndex is left as it is, so scripts can fix the
                // target.
                if (!GameWorld.aiDisabled) {
                    targetAllyIndex = (byte) findNearestAlly();
                }
                // Shot 25 lands on the chosen ally's drawn position with attack as its value.
                Stage.spawnShot(Stage.shots, 25, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX, Stage.allies[targetAllyIndex].screenY + Stage.allies[targetAllyIndex].offsetY, 0, 0, attack, 0);
            }
            // The sprite 289 piece is drawn on every state 13 tick, 52 or 118 pixels in depending
            // on facing.
            Draw.drawSprite((short) 289, FighterTable.effectFrames[38], FighterTable.effectClips[38], screenX + offsetX + (facing == 3 ? 52 : 118), screenY + offsetY - 59, 1, false, layer + 5);
            // frameTimer 0 on frame 4 is the tick when the index has only just moved there, so
            // this region is drawn only on frame 4's own ticks.
            if (frameIndex == 4 && frameTimer != 0) {
                Draw.drawRegion(289, screenX + offsetX + (facing == 3 ? 74 : 107), screenY + offsetY - 49, 95, 0, 18, 39, 36, (byte) 0, layer + 5);
            }
            if (frameIndex == 5) {
                Draw.drawSprite((short) 289, FighterTable.effectFrames[38], FighterTable.effectClips[38], screenX + offsetX + (facing == 3 ? 93 : 81), screenY + offsetY - 86, 4, false, layer + 5);
            }
        }
        if (state == 8) {
            if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX - 25 - 60, screenY + 24, 24, 0, 1000);
                SpriteEffects.addEffect(screenX - 25 + 157 - 60, screenY + 24, 24, 0, 1000);
            }
            // Frame 14 places shot 27 at the screen centre, 10 pixels to the right.
            if (frameIndex == 14 && frameTimer == frameValue(state, (byte) 2) - 1) {
                Stage.spawnShot(Stage.shots, 27, TileMap.cameraX + TileMap.screenWidth / 2 + 10, TileMap.cameraY + TileMap.screenHeight / 2, 0, 0, attack, 0);
            }
            if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                GameWorld.shakeTimer = 10;
            }
            // These tints need only stage mode 1 and lockFlag clear. From frame 13 a dark layer
            // sits at 3000 on frames 13 and 14 and at 50 afterwards, with flashes on frames 4, 36
            // and 37.
            if (Stage.stageMode == 1 && !Stage.lockFlag) {
                if (frameIndex > 12) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, frameIndex < 15 ? 3000 : 50);
                }
                if (frameIndex == 36 || frameIndex == 37 || frameIndex == 4) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 16777215, frameIndex != 36 ? 7000 : 50);
                }
            }
            // From frame 15 to 41 an image strip sits 289 pixels down. On every tick of each frame
            // that is a multiple of 5, four shots 28 appear at random points, so such a frame
            // lasting n ticks places 4n of them.
            if (frameIndex > 14 && frameIndex <= 41) {
                Draw.drawImage(295, TileMap.cameraX, TileMap.cameraY + 289, 36, (byte) 0, 3000);
                if (Stage.stageMode == 1 && !Stage.lockFlag) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY + 289, TileMap.screenWidth, 100, true, 20, 0, 3000);
                }
                if (frameIndex % 5 == 0) {
                    Stage.spawnShot(Stage.shots, 28, TileMap.cameraX + Draw.randomInt(10, 200), TileMap.cameraY + TileMap.screenHeight - Draw.randomInt(20, 200), 0, 0, attack, 0);
                    Stage.spawnShot(Stage.shots, 28, TileMap.cameraX + Draw.randomInt(10, 200) + 20, TileMap.cameraY + 50 + TileMap.screenHeight - Draw.randomInt(20, 200), 0, 0, attack, 0);
                    Stage.spawnShot(Stage.shots, 28, TileMap.cameraX + Draw.randomInt(10, 200) + 50, TileMap.cameraY + 30 + TileMap.screenHeight - Draw.randomInt(20, 200), 0, 0, attack, 0);
                    Stage.spawnShot(Stage.shots, 28, TileMap.cameraX + 100 + Draw.randomInt(10, 200), TileMap.cameraY - 30 + TileMap.screenHeight - Draw.randomInt(20, 200), 0, 0, attack, 0);
                }
            }
        }
        if (state == 9) {
            // State 9 adds a dust effect on the first ticks of frames 2 and 5, and shot 26 with
            // attack on frame 12.
            if ((frameIndex == 2 || frameIndex == 5) && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX - 25, screenY + 24, 24, 0, 1000);
            }
            if (frameIndex == 12 && frameTimer == frameValue(state, (byte) 2) - 1) {
                Stage.spawnShot(Stage.shots, 26, screenX + offsetX - 108 + 62, screenY + offsetY - 28, 0, 0, attack, 0);
            }
        }
        Draw.drawSprite(spriteId, bossFrames, FighterTable.charClips[characterId], screenX + offsetX, screenY + offsetY, drawFrame, facing != 3, layer);
    }

    /**
     * Id 27's state 13 effect on frame 1's first tick, 29 pixels in when facing 1 or 11 otherwise.
     */
    public void drawId27Effects() {
        if (state == 13 && frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
            SpriteEffects.addEffect(screenX + offsetX + (facing == 1 ? 29 : 11), screenY + offsetY, 60, facing != 1 ? 0 : 1, 1000);
        }
    }

    /**
     * Id 31's state 13 effect on frame 1's first tick, 53 pixels in when facing 1 or -14
     * otherwise.
     */
    public void drawId31Effects() {
        if (state == 13 && frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
            SpriteEffects.addEffect(screenX + offsetX + (facing == 1 ? 53 : -14), screenY + offsetY - 6, 61, facing != 1 ? 0 : 1, 1000);
        }
    }

    /**
     * Id 17's state 8 effect 43 on frame 4 and shot 30 with skillPower on frame 18 share one
     * point. State 13 places effect 45 195 pixels further right when facing 1.
     */
    public void drawId17Effects() {
        if (state == 8) {
            if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                SpriteEffects.addEffect(screenX + offsetX - 108 + 62 + 57, screenY + offsetY - 28 - 23, 43, 0, 1000);
            }
            if (frameIndex == 18 && frameTimer == frameValue(state, (byte) 2) - 1) {
                Stage.spawnShot(Stage.shots, 30, screenX + offsetX - 108 + 62 + 57, screenY + offsetY - 28 - 23, 0, 0, skillPower, 0);
            }
        }
        if (state == 13 && frameIndex == 7 && frameTimer == frameValue(state, (byte) 2) - 1) {
            SpriteEffects.addEffect(screenX + offsetX - 85 + (facing == 1 ? 195 : 0), screenY + offsetY - 56, 45, facing != 1 ? 0 : 1, 1000);
        }
    }

    public void drawId24Effects() {
        switch (state) {
            case 8:
                // frameTimer 3 on frame 1 is three ticks before the index moves to frame 2, so
                // this is not a frame-start test.
                if (frameIndex == 1 && frameTimer == 3) {
                    SpriteEffects.addEffect(screenX + (facing == 3 ? -20 : 18), screenY - 49, 53, facing == 3 ? 0 : 1, 1000);
                }
                if (frameIndex == 6 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // Shot 49 on frame 6 carries skillPower in both value arguments.
                    Stage.spawnShot(Stage.shots, 49, screenX + (facing == 3 ? -42 : 52), screenY + 8, facing == 3 ? -10 : 10, 1, skillPower, skillPower);
                }
                break;
            case 9:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // Frame 0 picks the living ally with the least hp. findWeakestAlly returns 0
                    // when none is alive.
                    targetAllyIndex = findWeakestAlly();
                }
                if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 27 holds the ally: takeHit neither flinches a fighter in that state
                    // nor moves it to state 4, even at 0 hp.
                    Stage.allies[targetAllyIndex].setAction((byte) 27);
                }
                // Frames 16 to 18 set the shared cutscene flag and hit the ally on each frame's
                // first tick. Frame 19 leaves the flag unchanged and every other frame clears it.
                // Together with the four hits on frames 6, 9, 12 and 15, the ally takes seven hits
                // of attack / 4 before defense, so attack 80 gives seven hits of 20.
                if (frameIndex >= 16 && frameIndex <= 18) {
                    if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 60);
                    }
                    inCutscene = true;
                    savedTeamSlot = teamSlot;
                    if (frameTimer == frameValue(state, (byte) 2) - 1) {
                        Stage.allies[targetAllyIndex].takeHit(attack / 4, 0, false, posX > Stage.allies[targetAllyIndex].posX);
                    }
                } else if (frameIndex != 19) {
                    inCutscene = false;
                }
                if (frameIndex == 6 || frameIndex == 9 || frameIndex == 12 || frameIndex == 15) {
                    if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 16711680, 8999);
                    }
                    if (frameTimer == frameValue(state, (byte) 2) - 1) {
                        Stage.allies[targetAllyIndex].takeHit(attack / 4, 0, false, posX > Stage.allies[targetAllyIndex].posX);
                    }
                }
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 51, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX + (Stage.allies[targetAllyIndex].facing == 1 ? 20 : 5),
                            Stage.allies[targetAllyIndex].screenY + Stage.allies[targetAllyIndex].offsetY - 18, Stage.allies[targetAllyIndex].facing == 1 ? 1 : -1, 0, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 13 launches shot 60 with attack on state 13 frame 1, and adds effect 62 on state 14 frame
     * 3.
     */
    public void drawId13Effects() {
        switch (state) {
            case 13:
                if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 60, screenX + offsetX + (facing == 1 ? 71 : -43), screenY + offsetY - 18 + 14, facing != 1 ? 1 : -1, 0, attack, 0);
                }
                break;
            case 14:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 1 ? -16 : 0), screenY, 62, 0, 100);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws id 29's overlay loops from local tables. In each offsets row, column 0 is the shift
     * for facing 3 and column 1 the shift for facing 1, subtracted from the base x. frames gives
     * the sheet frame for each step. In the block table, column 3 also raises y.
     */
    public void drawId29Effects() {
        switch (state) {
            case 0:
            case 12:
            case 17: {
                byte[][] offsets = {{-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {-1, 0, 0, 0}, {3, 1, 4, 0},
                        {3, 1, 4, 0}, {3, 1, 4, 0}, {3, 1, 4, 0}, {-2, 0, -2, 0}, {-2, 0, -2, 0}, {-2, 0, -2, 0},
                        {-2, 0, -2, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}};
                byte[] frames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
                Draw.drawSprite((short) 349, FighterTable.effectFrames[60], FighterTable.effectClips[60],
                        screenX + (facing == 1 ? 3 : -21) + (facing == 1 ? -offsets[guardFrame][1] : -offsets[guardFrame][0]), screenY - 12, frames[guardFrame],
                        facing == 1, 60);
                // The cursor wraps to 0 after the last step, and the same counter serves states 0,
                // 12 and 17.
                if (++guardFrame >= frames.length) {
                    guardFrame = 0;
                }
                break;
            }
            case 2:
            case 18: {
                byte[][] offsets = {{-4, 4, 0, 0}, {-5, 4, -8, 6}, {-2, 5, -5, 6}, {-2, 5, -5, 6}, {-2, 5, -5, 6},
                        {0, 5, -2, 6}, {0, 5, -2, 6}, {0, 5, -2, 6}};
                byte[] frames = {0, 2, 3, 3, 3, 1, 1, 1};
                Draw.drawSprite((short) 349, FighterTable.effectFrames[60], FighterTable.effectClips[60], screenX + (facing == 1 ? 9 : -26) + (facing == 1 ? -offsets[blockFrame][1] : -offsets[blockFrame][0]),
                        screenY - 12 - offsets[blockFrame][3] + 16, frames[blockFrame], facing == 1, 60);
                if (++blockFrame >= frames.length) {
                    blockFrame = 0;
                }
                break;
            }
            case 13:
                if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 13 launches shot 61 with attack far out: 158 pixels when facing 1, or
                    // -126 otherwise.
                    Stage.spawnShot(Stage.shots, 61, screenX + offsetX + (facing == 1 ? 158 : -126), screenY + offsetY - 18 + 14, facing != 1 ? 1 : -1, 0, attack, 0);
                }
                break;
            case 28: {
                byte[][] offsets = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {4, 1, 4, 0}, {4, 1, 4, 0}, {4, 1, 4, 0},
                        {-1, 0, -2, 0}, {-1, 0, -2, 0}, {-1, 0, -2, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}, {2, 1, 1, 0}};
                byte[] frames = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
                Draw.drawSprite((short) 349, FighterTable.effectFrames[60], FighterTable.effectClips[60],
                        screenX + (facing == 1 ? 3 : -21) + (facing == 1 ? -offsets[rageFrame][1] : -offsets[rageFrame][0]), screenY - 12, frames[rageFrame],
                        facing == 1, 60);
                if (++rageFrame >= frames.length) {
                    rageFrame = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * On state 9 frame 4, the weakest ally chosen on frame 0 gets sparkTimer 20 with its spark
     * animation restarted and is set idle. Its AI then stays still while the spark runs.
     */
    public void drawId30Effects() {
        switch (state) {
            case 9:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    targetAllyIndex = findWeakestAlly();
                    SpriteEffects.addEffect(screenX + (facing == 1 ? -15 : 14), screenY + 3, 62, facing == 1 ? 0 : 1, 1000);
                }
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.allies[targetAllyIndex].sparkTimer = 20;
                    Stage.allies[targetAllyIndex].hitAnimIndex = 0;
                    Stage.allies[targetAllyIndex].setAction((byte) 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 14's state 13 launches shot 56 with attack on frame 0's first tick, 60 pixels ahead when
     * facing 1 or 50 behind otherwise.
     */
    public void drawId14Effects() {
        switch (state) {
            case 13:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 56, screenX + offsetX + (facing == 1 ? 60 : -50), screenY + offsetY + 20, facing == 1 ? 5 : -5, 0, attack, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame 0 picks the weakest ally and places shot 58 at this fighter. Frame 5 drops shot 59 at
     * that ally's x with skillPower.
     */
    public void drawId16Effects() {
        switch (state) {
            case 13:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    targetAllyIndex = findWeakestAlly();
                    Stage.spawnShot(Stage.shots, 58, screenX + offsetX + (facing == 1 ? 30 : -18), screenY + offsetY - 22, 0, 0, 0, 0);
                }
                if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 59, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX, screenY + offsetY - 20, facing == 1 ? 1 : -1, 0, skillPower, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both shots pass a tenth of attack: state 8 uses kind 57 with plus or minus 10, and state 13
     * uses kind 56 with plus or minus 5.
     */
    public void drawId20Effects() {
        switch (state) {
            case 8:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 57, screenX + offsetX + (facing == 1 ? 60 : -50), screenY + offsetY + 20, facing == 1 ? 10 : -10, 0, attack / 10, 0);
                }
                break;
            case 13:
                if (frameIndex == 0 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 56, screenX + offsetX + (facing == 1 ? 60 : -50), screenY + offsetY + 20, facing == 1 ? 5 : -5, 0, attack / 10, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 21's effects. State 8 adds an effect and shot 35, state 9 marks and strikes an ally, and
     * state 13 draws muzzle sprites at layer 99.
     */
    public void drawId21Effects() {
        switch (state) {
            case 8:
                if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    SpriteEffects.addEffect(screenX + (facing == 1 ? 8 : -10), screenY + 14 - 85 - 25, 24, facing == 1 ? 0 : 1, 1000);
                }
                if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag && frameIndex == 10) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 16777215, 9999);
                }
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 35, screenX + offsetX + (facing == 1 ? 36 : 0), screenY + offsetY - 78, facing == 1 ? 1 : -1, 0, skillPower, 0);
                }
                break;
            case 9:
                // Frames 1 to 4 mark the target ally with sprite 313. The tick that retargets on
                // frame 1 skips the mark.
                if (frameIndex >= 1 && frameIndex <= 4) {
                    // Retargeting is skipped when GameWorld.aiDisabled is set, so a scripted target
                    // holds.
                    if (!GameWorld.aiDisabled && frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                        targetAllyIndex = (byte) findNearestAlly();
                    } else {
                        Draw.drawSprite((short) 313, effect49Frames, FighterTable.effectClips[49], Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX - 64,
                                Stage.allies[targetAllyIndex].screenY + Stage.allies[targetAllyIndex].offsetY - 178 + 85, 15, false, 9999);
                    }
                }
                // Frame 4 launches shot 36 at the marked point with skillPower.
                if (frameIndex == 4 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 36, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX - 64, Stage.allies[targetAllyIndex].screenY + Stage.allies[targetAllyIndex].offsetY - 178 + 85,
                            facing == 1 ? 1 : -1, 0, skillPower, 0);
                }
                if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag && (frameIndex == 3 || frameIndex == 10 || frameIndex == 15)) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 16777215, 9999);
                }
                break;
            case 13:
                // frameIndex 1 with a running timer, or 2 with timer 0, covers exactly frame 1's
                // ticks, including the tick when the index has just moved on. The next test does
                // the same for frame 2.
                if (frameIndex == 1 && frameTimer != 0 || frameIndex == 2 && frameTimer == 0) {
                    Draw.drawSprite((short) 314, FighterTable.fxFrames, FighterTable.fxClips, screenX + offsetX + (facing == 1 ? 50 : -5), screenY + offsetY - 34, 1, facing != 1, 99);
                    Draw.drawSprite((short) 314, FighterTable.fxFrames, FighterTable.fxClips, screenX + offsetX + (facing == 1 ? 36 : 9), screenY + offsetY - 51, 1, facing != 1, 99);
                }
                if (frameIndex == 2 && frameTimer != 0 || frameIndex == 3 && frameTimer == 0) {
                    Draw.drawSprite((short) 314, FighterTable.fxFrames, FighterTable.fxClips, screenX + offsetX + (facing == 1 ? 57 : -17), screenY + offsetY - 12, 0, facing == 1, 99);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 22's effects. noFlinch is reset on every call and set again only while in state 9, so the
     * short hit window in takeHit lasts only during that attack.
     */
    public void drawId22Effects() {
        noFlinch = false;
        switch (state) {
            case 8:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // State 8 frame 3 places shot 37 at the left edge of the view, 100 pixels
                    // down.
                    Stage.spawnShot(Stage.shots, 37, TileMap.cameraX, TileMap.cameraY + 100, 0, 0, skillPower, 0);
                }
                if (Stage.stageMode == 1 && Stage.acceptInput && !Stage.lockFlag) {
                    if (frameIndex == 5 || frameIndex == 17) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 16580551, 9941);
                    }
                    if (frameIndex == 7) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 8139903, 41);
                    }
                    if (frameIndex == 10 || frameIndex == 23) {
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 16777215, 9941);
                    }
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 80, TileMap.cameraY, TileMap.screenWidth + 160, TileMap.screenHeight, true, 20, 0, 40);
                }
                // Frames 3, 6, 9, 12 and 15 place shot 39 on the ground at cameraX plus
                // randomInt(0, cameraX + screenWidth - 100). The bound grows with cameraX, so
                // cameraX 200 with width 240 adds randomInt(0, 340).
                if (frameIndex % 3 == 0 && frameIndex != 0 && frameIndex < 16 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 39, TileMap.cameraX + Draw.randomInt(0, TileMap.cameraX + TileMap.screenWidth - 100), Stage.groundY + 5, 0, 0, skillPower, 0);
                }
                // Frames 6 and 16 also launch shot 40 from a fixed point in the view.
                if (frameIndex != 6 && frameIndex != 16 || frameTimer != frameValue(state, (byte) 2) - 1) {
                    break;
                }
                Stage.spawnShot(Stage.shots, 40, TileMap.cameraX + (facing == 1 ? -140 : 0) + 198, TileMap.cameraY + 80, facing != 1 ? 1 : -1, 0, skillPower, 0);
                break;
            case 9:
                if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    // Shots 38 and 41 start at fixed heights 317 and 199, 540 pixels further left
                    // when facing 1.
                    Stage.spawnShot(Stage.shots, 38, TileMap.cameraX + (facing == 1 ? -540 : 0) + 151, 317, facing == 1 ? 40 : -40, 0, skillPower, 0);
                    Stage.spawnShot(Stage.shots, 41, TileMap.cameraX + (facing == 1 ? -540 : 0) + 131, 199, facing == 1 ? 27 : -27, 0, skillPower, 0);
                }
                // This stays set while state 9 lasts, and the next drawId22Effects call clears it.
                noFlinch = true;
                break;
            case 13:
                if (frameIndex == 1 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 31, screenX + offsetX + (facing == 1 ? 41 : -12), screenY + offsetY - 18, facing == 3 ? -15 : 15, 0, attack, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Id 25 aims shot 32 at an ally on state 8 frame 5, places shots 33 and 34 on state 9 frame 3,
     * and fires shot 31 on state 13 frame 3. Retargeting to the nearest ally is skipped when
     * GameWorld.aiDisabled is set.
     */
    public void drawId25Effects() {
        switch (state) {
            case 8:
                if (frameIndex == 5 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    if (!GameWorld.aiDisabled) {
                        targetAllyIndex = (byte) findNearestAlly();
                    }
                    Stage.spawnShot(Stage.shots, 32, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX, Stage.allies[targetAllyIndex].screenY + Stage.allies[targetAllyIndex].offsetY, 0, 0, skillPower, 0);
                }
                break;
            case 9:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    if (!GameWorld.aiDisabled) {
                        targetAllyIndex = (byte) findNearestAlly();
                    }
                    Stage.spawnShot(Stage.shots, 33, screenX, screenY, 0, 0, skillPower, 0);
                    Stage.spawnShot(Stage.shots, 34, Stage.allies[targetAllyIndex].screenX + Stage.allies[targetAllyIndex].offsetX, Stage.groundY, 0, 0, skillPower, 0);
                }
                // Red flashes appear on frames 10, 15, 22 and 26 of state 9, in interactive stage
                // mode only.
                if (frameIndex != 10 && frameIndex != 15 && frameIndex != 22 && frameIndex != 26 || Stage.stageMode != 1 || !Stage.acceptInput || Stage.lockFlag) {
                    break;
                }
                Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 16711680, 9999);
                break;
            case 13:
                if (frameIndex == 3 && frameTimer == frameValue(state, (byte) 2) - 1) {
                    Stage.spawnShot(Stage.shots, 31, screenX + offsetX + (facing == 1 ? 41 : -12), screenY + offsetY - 18, facing == 3 ? -15 : 15, 0, attack, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the buff, flash and spark overlays and advances their timers. At 0 hp it returns
     * first, so all three timers stop while the fighter is down.
     */
    void drawStatusEffects() {
        if (hp <= 0) {
            return;
        }
        if (buffTimer > 0) {
            Draw.drawImage(320, posX - 10, screenY + offsetY - 50, 36, (byte) 0, 1000);
            Draw.drawImage(321, posX - 10 + 12, screenY + offsetY - 50, 36, (byte) 0, 1000);
            GameWorld.drawBuffEffect(posX, posY, 100);
            buffTimer--;
            // When the buff ends, attack and defense return to their saved values and dashing is
            // cleared.
            if (buffTimer == 0) {
                buffTimer = 0;
                attack = savedAttack;
                defense = savedDefense;
                dashing = false;
            }
        }
        if (flashTimer > 0) {
            byte[] frames = {2, 2, 4, 4, 6, 6, 8, 8, 9, 9, 10, 10};
            // Row 12 - flashTimer of Stage.flashOffsets moves the sprite left by its column 0.
            Draw.drawSprite((short) 31, FighterTable.effectFrames[17], FighterTable.effectClips[17], posX - 25 - Stage.flashOffsets[12 - flashTimer][0], posY + 5, frames[12 - flashTimer], false, 9999);
            flashTimer--;
        }
        if (sparkTimer > 0) {
            // The spark forces stage mode 1 unless the stage is in mode 5 or 6, where the timer
            // also stops counting, so the spark waits out those modes.
            if (Stage.stageMode != 5 && Stage.stageMode != 6) {
                Stage.stageMode = 1;
            }
            byte[] frames = {5, 5, 5, 5, 7, 7, 8, 8, 9, 9, 10, 10};
            // After twelve steps the spark sprite stops, but image 322 keeps showing until
            // sparkTimer runs out.
            if (hitAnimIndex < frames.length) {
                int[][] offsets = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {6, 4, -3, -1}, {6, 4, -3, -1},
                        {14, 11, -47, 20}, {14, 11, -47, 20}, {13, 11, -70, 30}, {13, 11, -70, 30}, {14, 10, -92, 47},
                        {14, 10, -92, 47}};
                Draw.drawSprite((short) 352, FighterTable.effectFrames[63], FighterTable.effectClips[63], posX - 25 + 11 + -offsets[hitAnimIndex][0], posY + 5 - 55 + offsets[hitAnimIndex][3], frames[hitAnimIndex], false,
                        9999);
                hitAnimIndex++;
            }
            Draw.drawImage(322, posX, screenY + offsetY - 50, 36, (byte) 0, 1000);
            if (Stage.stageMode != 5 && Stage.stageMode != 6) {
                sparkTimer--;
            }
        }
    }

    /**
     * Adds dx and dy, then clamps to the stage. Id 24 does not move while the screen is in
     * STATE_BATTLE_FROZEN, stage mode 16 blocks horizontal moves, and reaching the ground ends
     * state 18 with a return to idle.
     */
    public void moveBy(int dx, int dy) {
        if (characterId == 24 && Clock.screenState == Clock.STATE_BATTLE_FROZEN) {
            return;
        }
        if (Stage.stageMode != 16) {
            posX += dx;
        }
        posY += dy;
        // Left edge: positions at or below 20 (60 for id 20) snap to 20 (60). The player's
        // character at this edge, in party mode, sets pushed and stallFlag unless the camera is
        // locked or it is in attack states 8 to 11.
        if (posX <= (characterId == 20 ? 60 : 20)) {
            posX = 20;
            if (characterId == 20) {
                posX = 60;
            }
            if (Stage.allies[GameWorld.playerIndex].characterId == characterId && mode == 0) {
                if (!GameWorld.cameraLocked && state != 8 && state != 9 && state != 10 && state != 11) {
                    pushed = true;
                    stallFlag = true;
                }
            }
        } else if (posX >= Stage.stageWidth - (characterId == 20 ? 80 : 30)) {
            posX = Stage.stageWidth - 30;
            if (Stage.allies[GameWorld.playerIndex].characterId == characterId) {
                if (!GameWorld.cameraLocked) {
                    stallFlag = true;
                    pushed = false;
                }
            }
            if (characterId == 20) {
                posX = Stage.stageWidth - 80;
            }
        } else {
            // Away from both edges, the player's stall state is cleared.
            if (Stage.allies[GameWorld.playerIndex].characterId == characterId) {
                stallFlag = false;
                stallFrames = 0;
            }
        }
        if (posY >= Stage.groundY) {
            posY = Stage.groundY;
            if (state == 18) {
                setAction((byte) 0);
            }
        }
    }

    /**
     * Advances this fighter by one tick. Shared timers run first, then the death check, then a
     * mode 0 or mode 1 block that reloads frame data, moves, counts the frame down, ends or chains
     * actions and runs AI. Finally the attack box is rebuilt and posX and posY are copied to the
     * screen fields. State 29 returns before those last two steps.
     */
    public void updateState() {
        // From frame 6 of state 10, id 4 hits every living enemy inside a 140 by 18 strip in front
        // of it on every call, with a third of damageTable[2].
        if (this.characterId == 4 && state == 10 && frameIndex >= 6) {
            for (int i = 0; i < Stage.enemies.length; i++) {
                if (Stage.enemies[i].hp > 0 && Draw.rectsOverlap(screenX + (facing == 3 ? -140 : 0), screenY, 140, 18, Stage.enemies[i].screenX + Stage.enemies[i].offsetX,
                        Stage.enemies[i].screenY + Stage.enemies[i].offsetY, Stage.enemies[i].bodyWidth, Stage.enemies[i].bodyHeight)) {
                    Stage.enemies[i].takeHit(damageTable[2] / 3, 0, Stage.enemies[i].hitFlag, false);
                    if (Stage.enemies[i].hp <= 0) {
                        Stage.enemies[i].setAction((byte) 4);
                    }
                }
            }
        }
        // blockTimer counts down only for fighters that are not the player. When it reaches 0
        // the fighter leaves state 14 for idle.
        if (blockTimer > 0) {
            if (this.characterId != Stage.allies[GameWorld.playerIndex].characterId) {
                blockTimer--;
                if (blockTimer == 0) {
                    setAction((byte) 0);
                }
            }
        }
        // Skill cooldowns rise by one per call toward their limits, except in stage mode 2 or
        // during a follow-up.
        if (Stage.stageMode != 2 && !followUp) {
            for (int i = 0; i < cooldowns.length; i++) {
                if (cooldowns[i] < cooldownLimits[i]) {
                    cooldowns[i]++;
                }
            }
        }
        if (guardTimer > 0) {
            guardTimer--;
        }
        // animId selects the frame tables: id 30 uses id 10's tables and id 32 uses id 6's.
        byte animId = this.characterId;
        if (animId == 30) {
            animId = 10;
        }
        if (this.characterId == 32) {
            animId = 6;
        }
        if (state == 29) {
            return;
        }
        // Death: at 0 hp the fighter enters state 4 directly unless it is already in state 4, is
        // in state 27, or the stage is in mode 16.
        if (state != 27 && state != 4 && Stage.stageMode != 16 && hp <= 0) {
            frameIndex = 0;
            state = 4;
        }
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        // hitFlag lasts only until the next call.
        hitFlag = false;
        if (freeSkillTimer > 0) {
            freeSkillTimer--;
        }
        if (recoverFrames > 0) {
            recoverFrames--;
        }
        if (delayCounter > 0) {
            delayCounter--;
        }
        switch (mode) {
            case 0: {
                if (chargeTime > 0) {
                    chargeTime--;
                    if (chargeTime <= 0) {
                        setAction((byte) 0);
                    }
                }
                switch (state) {
                    // Idle loops its frames. A pending delay counts down here and fires the script
                    // callback when it reaches 0, and any other pending callback fires on the
                    // first idle tick.
                    case 0:
                        switch (facing) {
                            case 1:
                                loadFrameData((byte) 0, true);
                                break;
                            case 3:
                                loadFrameData((byte) 0, false);
                                break;
                            default:
                                break;
                        }
                        frameTimer--;
                        if (frameTimer <= 0) {
                            frameIndex++;
                        }
                        // The cursor wraps when it equals the frame count, so no other code may
                        // raise it past that count.
                        if (frameIndex == FighterTable.actionFrames[animId][state].length) {
                            frameIndex = 0;
                        }
                        if (delayFrames > 0 && --delayFrames == 0) {
                            pendingCallback = false;
                            fireCallback();
                        }
                        if (pendingCallback) {
                            fireCallback();
                            pendingCallback = false;
                        }
                        break;
                    // Walking moves moveSpeed pixels per tick in the facing direction and loops
                    // four frames, a fixed count rather than the table length.
                    case 12:
                        switch (facing) {
                            case 1:
                                loadFrameData((byte) 12, true);
                                break;
                            case 3:
                                loadFrameData((byte) 12, false);
                                break;
                            default:
                                break;
                        }
                        moveBy(facing == 1 ? moveSpeed : -moveSpeed, 0);
                        frameTimer--;
                        if (frameTimer <= 0) {
                            frameIndex++;
                        }
                        if (frameIndex == 4) {
                            frameIndex = 0;
                            frameTimer = 0;
                        }
                        // While walking back, the fighter faces destX until it reaches or passes
                        // it, then snaps onto it. If Stage.switchLock is clear, the callback fires
                        // and the fighter idles. If it is set, the fighter only turns around,
                        // once, when Stage.switchReady is set.
                        if (movingToDest) {
                            if (moveBackward) {
                                if (posX > destX) {
                                    facing = 3;
                                }
                                if (posX <= destX) {
                                    posX = destX;
                                    if (!Stage.switchLock) {
                                        fireCallback();
                                        setAction((byte) 0);
                                    } else if (Stage.switchReady) {
                                        facing = facing == 1 ? 3 : 1;
                                        Stage.switchReady = false;
                                    }
                                    pendingCallback = false;
                                    movingToDest = false;
                                }
                                break;
                            }
                            if (posX < destX) {
                                facing = 1;
                            }
                            if (posX >= destX) {
                                posX = destX;
                                if (!Stage.switchLock) {
                                    fireCallback();
                                    setAction((byte) 0);
                                } else if (Stage.switchReady) {
                                    facing = facing == 1 ? 3 : 1;
                                    Stage.switchReady = false;
                                }
                                pendingCallback = false;
                                movingToDest = false;
                            }
                        }
                        break;
                    // State 13 is the party combo. It ends when the animation does, or earlier at
                    // a cancel point unless autoCombo or longAttack carries it on.
                    case 13:
                        switch (facing) {
                            case 1:
                                loadFrameData((byte) 13, true);
                                break;
                            case 3:
                                loadFrameData((byte) 13, false);
                                break;
                            default:
                                break;
                        }
                        frameTimer--;
                        // Id 2 draws its combo trail from here, during the update.
                        switch (animId) {
                            case 2:
                                drawWeaponTrail((byte) 0, this.posY + 30);
                                break;
                            default:
                                break;
                        }
                        if (frameTimer <= 0) {
                            frameIndex++;
                        }
                        switch (animId) {
                            case 0:
                                // Id 0 shakes the screen for 3 ticks at frame 17, and id 2 does so
                                // at frame 11.
                                if (frameIndex == 17 && frameTimer == frameValue(state, (byte) 2) - 1) {
                                    GameWorld.shakeTimer = 3;
                                }
                                break;
                            case 2:
                                if (frameIndex == 11 && frameTimer == frameValue(state, (byte) 2) - 1) {
                                    GameWorld.shakeTimer = 3;
                                }
                                break;
                            default:
                                break;
                        }
                        if (frameIndex == FighterTable.actionFrames[animId][state].length) {
                            if (pendingCallback) {
                                fireCallback();
                                setAction((byte) 0);
                                pendingCallback = false;
                                break;
                            }
                            setAction((byte) 0);
                            break;
                        }
                        // Cancel points are frames 5, 10 and 15 for id 4 and frames 4, 8 and 13
                        // for id 2, each on the frame's first tick. Id 0's frames 5, 11 and 20
                        // have no frameTimer test, so they match on every tick of those frames.
                        if (animId == 4 && (frameIndex == 5 || frameIndex == 10 || frameIndex == 15) && frameTimer == frameValue(state, (byte) 2) - 1
                                || animId == 0 && (frameIndex == 5 || frameIndex == 11 || frameIndex == 20)
                                || animId == 2 && (frameIndex == 4 || frameIndex == 8 || frameIndex == 13) && frameTimer == frameValue(state, (byte) 2) - 1) {
                            // While autoCombo is set the combo always continues, and energy
                            // is charged at each cancel point unless freeSkillTimer is running.
                            if (autoCombo) {
                                if (freeSkillTimer == 0) {
                                    energy -= Stage.costTable[this.characterId][0];
                                }
                                break;
                            }
                            if (!longAttack) {
                                if (pendingCallback) {
                                    fireCallback();
                                    setAction((byte) 0);
                                    pendingCallback = false;
                                    break;
                                }
                                setAction((byte) 0);
                                break;
                            }
                            if (autoCombo && freeSkillTimer == 0) {
                                energy -= Stage.costTable[this.characterId][0];
                            }
                            longAttack = false;
                        }
                        break;
                    default:
                        // Id 2 cannot be hit during state 9, because recoverFrames is set back to
                        // 10 on every tick.
                        if (state == 9 && animId == 2) {
                            recoverFrames = 10;
                        }
                        switch (facing) {
                            case 1:
                                loadFrameData(state, true);
                                break;
                            case 3:
                                loadFrameData(state, false);
                                break;
                            default:
                                break;
                        }
                        // Id 1's flinch takes a step on the tick when its timer reads 2, using
                        // that frame's entry. Facing 1 on frame 1 moves by -10 in x and -4 in y,
                        // and frame 2 moves by -2 and +4. frameIndex must stay below 3 here.
                        if (animId == 1 && state == 2 && frameTimer == 2) {
                            byte[] stepRight = {0, 10, 2};
                            byte[] stepLeft = {0, -12, -2};
                            byte[] stepUp = {0, 4, -4};
                            moveBy(-(facing == 1 ? stepRight[frameIndex] : stepLeft[frameIndex]), animId != 1 ? 0 : -stepUp[frameIndex]);
                        }
                        // Other ids slide back 5 pixels per tick on flinch frame 0 while its timer
                        // is above 4.
                        if (animId != 1 && state == 2 && frameIndex < 1 && frameTimer > 4) {
                            moveBy(facing == 1 ? -5 : 5, 0);
                        }
                        // Id 2 advances 2 pixels per tick through state 9 and through frames 0 to
                        // 9 of state 11.
                        if (animId == 2 && (state == 9 || state == 11 && frameIndex <= 9)) {
                            moveBy(facing == 1 ? 2 : -2, 0);
                        }
                        frameTimer--;
                        // Id 2 also draws its state 15 and state 9 trails and overlay from here.
                        switch (animId) {
                            case 2:
                                if (state == 15) {
                                    drawWeaponTrail((byte) 1, this.posY + 30);
                                }
                                if (state == 9) {
                                    drawOverlay(frameIndex, this.posY + 30);
                                    drawWeaponTrail((byte) 2, this.posY + 30);
                                }
                                break;
                            default:
                                break;
                        }
                        if (frameTimer <= 0) {
                            frameIndex++;
                        }
                        if (frameIndex == FighterTable.actionFrames[animId][state].length) {
                            // Only fighters other than the player pay the state 15 energy cost
                            // here.
                            if (this.characterId != Stage.allies[GameWorld.playerIndex].characterId && state == 15 && freeSkillTimer == 0) {
                                energy -= Stage.costTable[this.characterId][5];
                            }
                            Stage.lockFlag = false;
                            // Finishing a skill state ends any follow-up, so the cooldowns resume.
                            if (state == 8 || state == 9 || state == 11 || state == 10) {
                                followUp = false;
                            }
                            // Ids 0 and 4 finishing state 11 get a 180-tick buff in place of the
                            // normal end of action. Id 0 gets +100% attack and +20% defense. Id 4
                            // sets dashing and uses whatever buffPercents holds. For example, attack
                            // 50 becomes 100 and defense 30 becomes 36.
                            if (animId != 4 && animId != 0 || state != 11) {
                                // Id 2's state 9 and any state 22 loop from frame 0 instead of
                                // ending.
                                if (animId == 2 && state == 9 || state == 22) {
                                    frameIndex = 0;
                                } else {
                                    if (animId == 3 && state == 11) {
                                        comboLocked = true;
                                    }
                                    // States 4 and 14 stay on their last frame instead of
                                    // returning to idle. Every other finished action resets
                                    // moveSpeed to defaultMoveSpeed and releases Stage.switchLock.
                                    if (state != 4 && state != 14) {
                                        Stage.switchLock = false;
                                        moveSpeed = defaultMoveSpeed;
                                        setAction((byte) 0);
                                    } else {
                                        frameIndex = FighterTable.actionFrames[animId][state].length - 1;
                                    }
                                }
                                // A pending callback fires after the end-of-action step. A fighter
                                // held in state 14 is not set idle by it.
                                if (pendingCallback) {
                                    fireCallback();
                                    if (state != 14) {
                                        setAction((byte) 0);
                                    }
                                    pendingCallback = false;
                                }
                                break;
                            }
                            // The buff lasts 180 ticks and counts down in drawStatusEffects. A buff
                            // still running is taken off first, so the saved values stay unbuffed.
                            if (buffTimer > 0) {
                                attack = savedAttack;
                                defense = savedDefense;
                            }
                            buffTimer = 180;
                            if (animId == 0) {
                                buffPercents[0] = 100;
                                buffPercents[1] = 20;
                            } else {
                                dashing = true;
                            }
                            setAction((byte) 0);
                            Stage.lockFlag = false;
                            savedAttack = attack;
                            attack = (short) (attack * (100 + buffPercents[0]) / 100);
                            savedDefense = defense;
                            defense = (short) (defense * (100 + buffPercents[1]) / 100);
                            return;
                        }
                        break;
                }
                // Party members other than the player run their AI after the frame step.
                if (animId != Stage.allies[GameWorld.playerIndex].characterId) {
                    updateAI();
                }
                break;
            }
            case 1:
                // Enemy death. Most ids add effect 20 once and then only raise frameIndex on each
                // tick. Ids 12, 18, 27, 29 and 31 play death frames and, at a fixed frame, add the
                // effect and enter state 29, which draw skips and updateState leaves after its
                // timers. A pending callback fires once frameIndex reaches 5.
                if (state == 4) {
                    if (animId != 18 && animId != 31 && animId != 12 && animId != 29 && animId != 27) {
                        if (frameIndex == 0) {
                            SpriteEffects.addEffect(screenX, screenY - 10, 20, facing != 3 ? 0 : 1, 9999);
                            frameIndex = 1;
                        }
                    } else {
                        loadFrameData(state, facing != 3);
                        if (animId == 18 && frameIndex == 8 || animId == 31 && frameIndex == 5 || animId == 12 && frameIndex == 5
                                || (animId == 29 || animId == 27) && frameIndex == 6) {
                            SpriteEffects.addEffect(screenX + (facing == 3 ? 81 : -71), screenY - 10, 20, facing != 3 ? 0 : 1, 1031);
                            setAction((byte) 29);
                            return;
                        }
                    }
                    frameIndex++;
                    if (frameIndex >= 5 && pendingCallback) {
                        fireCallback();
                        pendingCallback = false;
                    }
                    break;
                }
                // Ids 15 and 23 charge 6 pixels per tick through state 8.
                if (state == 8 && (animId == 15 || animId == 23)) {
                    moveBy(facing == 1 ? 6 : -6, 0);
                }
                // State 21 lifts the enemy using the rise table indexed by 34 - frameTimer, so
                // frameTimer must stay between 0 and 34. The nonzero entries -11, -3, -12, 9, -37,
                // -21, -1 and 76 sum to 0, so a full pass rises 76 pixels in steps and then drops
                // back by 76.
                if (state == 21) {
                    byte[] rise = {0, 0, 0, 0, -11, 0, -3, 0, -12, 0, 9, 0, -37, 0, -21, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 76, 0, 0, 0, 0};
                    byte[] sparkFrames = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
                    moveBy(0, rise[34 - frameTimer]);
                    // Once the table index is 4 or more, each call hits the fighter with the
                    // player's attack and draws the next spark until Stage.sparkIndex passes 27.
                    // takeHit gives a state 21 target recoverFrames 6, so damage lands on only one
                    // tick in six.
                    if (34 - frameTimer >= 4 && Stage.sparkIndex <= sparkFrames.length - 1) {
                        takeHit(Stage.allies[GameWorld.playerIndex].attack, 0, false, Stage.enemies[sharedEnemyIndex].posX > posX);
                        byte sparkX = (byte) (Stage.sparkPoints[Stage.sparkIndex][0] * -1);
                        byte sparkY = (byte) (Stage.sparkPoints[Stage.sparkIndex][2] * -1);
                        Draw.drawSprite((short) 328, FighterTable.effectFrames[53], FighterTable.effectClips[53], screenX - 10 + sparkX, screenY + 5 + sparkY, sparkFrames[Stage.sparkIndex], true, 1000);
                        Stage.sparkIndex++;
                    }
                } else if (state == 0 && delayFrames > 0 && --delayFrames == 0) {
                    delayedAction = false;
                    fireCallback();
                }
                // Outside player control, a pending scripted action knocked into state 2 or 18 is
                // restored to the state and frame that takeHit saved, unless the script itself
                // forced 2 or 18.
                if (!SceneLoader.playerControl && pendingCallback && queuedAction != 2 && queuedAction != 18 && (state == 2 || state == 18)) {
                    setAction(savedAction);
                    frameIndex = savedFrame;
                }
                // updateJump runs on every tick, so jumpStepX and jumpStepY are current whenever
                // the knockback move below reads them.
                updateJump();
                switch (facing) {
                    case 1:
                        loadFrameData(state, true);
                        break;
                    case 3:
                        loadFrameData(state, false);
                        break;
                    default:
                        break;
                }
                // Enemies that reach destX always fire the callback and go idle; this path has no
                // switchLock case.
                if (state == 12 && movingToDest) {
                    if (moveBackward) {
                        if (posX > destX) {
                            facing = 3;
                        }
                        if (posX <= destX) {
                            posX = destX;
                            fireCallback();
                            setAction((byte) 0);
                            pendingCallback = false;
                            movingToDest = false;
                        }
                    } else {
                        if (posX < destX) {
                            facing = 1;
                        }
                        if (posX >= destX) {
                            posX = destX;
                            fireCallback();
                            setAction((byte) 0);
                            pendingCallback = false;
                            movingToDest = false;
                        }
                    }
                }
                // Knockback and jump states move vertically by jumpStepY every tick. Horizontal
                // drift by jumpStepX applies throughout state 18, but only on frame 0 of states 2
                // and 14.
                if ((state == 18 || state == 2 || state == 14) && (animId != 26 || animId == 13 && state != 14)) {
                    moveBy(state != 18 && (state != 2 && state != 14 || frameIndex >= 1) ? 0 : jumpStepX, jumpStepY);
                }
                switch (animId) {
                    case 11:
                        // Id 11 launches shot 7 on the first tick of state 13 frame 2, 60 pixels
                        // back when facing 3.
                        if (state == 13 && frameIndex == 2 && frameTimer == frameValue(state, (byte) 2) - 1) {
                            Stage.spawnShot(Stage.shots, 7, screenX + (facing == 3 ? -60 : 0), screenY, facing == 3 ? -15 : 15, 0, skillPower, 0);
                        }
                        break;
                    default:
                        break;
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                // Enemy walking moves after the frame step, by moveSpeed pixels per tick.
                if (state == 12) {
                    moveBy(facing == 1 ? moveSpeed : -moveSpeed, 0);
                }
                // At the end of an action, the next one is chosen by id: 17 uses engageEnemy, 14
                // and 16 pursueEnemy, 20 stalkEnemy, 26 chooseId26Action, 24 approachEnemy, and
                // 21, 22 and 25 chaseEnemy. Other ids go idle from the listed states, or enter
                // state 17 from state 14 or on a 5 in 100 roll on every tenth animation frame. Any
                // other state simply loops.
                if (frameIndex == FighterTable.actionFrames[animId][state].length) {
                    if (animId == 26 && state == 23) {
                        setAction((byte) 0);
                        return;
                    }
                    if (animId == 17) {
                        if (!movingToDest) {
                            if (GameWorld.aiDisabled) {
                                setAction((byte) 0);
                            } else {
                                engageEnemy();
                            }
                        }
                    } else if (animId != 14 && animId != 16) {
                        if (animId == 20) {
                            stalkEnemy();
                        } else if (animId == 26) {
                            chooseId26Action();
                        } else if (animId == 24) {
                            approachEnemy();
                        } else if (animId != 25 && animId != 21 && animId != 22) {
                            if (state != 14 && (Clock.animFrame % 10 != 0 || Draw.randomInt(0, 100) >= 5)) {
                                if (state == 16 || state == 17 || state == 18 || state == 2 || state == 13 || state == 21 || state == 9
                                        || state == 8) {
                                    flashActive = false;
                                    setAction((byte) 0);
                                }
                            } else {
                                setAction((byte) 17);
                            }
                        } else {
                            chaseEnemy();
                        }
                    } else {
                        pursueEnemy();
                    }
                    if (pendingCallback) {
                        fireCallback();
                        setAction((byte) 0);
                        pendingCallback = false;
                    }
                    // frameIndex is reset last, after any setAction above, so a looping state
                    // restarts at frame 0.
                    frameIndex = 0;
                }
                // These ids also run attackNearest on every call, not only when an action ends.
                if (this.characterId != 5 && this.characterId != 6 && this.characterId != 32 && this.characterId != 7 && this.characterId != 10 && this.characterId != 11
                        && this.characterId != 12 && this.characterId != 9 && this.characterId != 13 && this.characterId != 29 && this.characterId != 31
                        && this.characterId != 30 && this.characterId != 27) {
                    break;
                }
                attackNearest();
                break;
            default:
                break;
        }
        // The attack box uses the drawFrame loaded on this tick.
        setHitboxFrame(animId, drawFrame);
        screenX = posX;
        screenY = this.posY;
    }

    /**
     * Switches to newState at frame 0 with a cleared timer, so the next loadFrameData loads the
     * length of the new first frame. previousState records the state that was left.
     */
    public void setAction(byte newState) {
        // Id 24 sets the static inCutscene only in state 9, so leaving state 9 clears it.
        if (this.characterId == 24 && this.state == 9) {
            inCutscene = false;
        }
        frameIndex = 0;
        previousState = this.state;
        this.state = newState;
        frameTimer = 0;
    }

    /**
     * Adds an effect at a point relative to the camera while frameIndex equals frame, on every
     * call during that frame.
     */
    void drawIfFrame(int frame, int dx, int dy, int effectId, int flip, int layer) {
        if (frameIndex == frame) {
            SpriteEffects.addEffect(TileMap.cameraX + dx, TileMap.cameraY + dy, effectId, flip, layer);
        }
    }

    /**
     * Goes idle now and lets the idle update fire the script callback after delayFrames idle
     * ticks. A count of 0 never fires, because the countdown runs only while the count is
     * positive.
     */
    public void startDelayedAction(int delayFrames) {
        delayedAction = true;
        this.delayFrames = delayFrames;
        setAction((byte) 0);
    }

    /**
     * Picks the living ally closest in x, taking the first one on ties, and writes it to
     * targetIndex as well as returning it. With no ally alive, the previous targetIndex is
     * returned unchanged, and a distance of 10000 or more is never chosen.
     */
    public int findNearestAlly() {
        int bestDistance = 10000;
        for (int i = 0; i < Stage.allies.length; i++) {
            if (Stage.allies[i].hp > 0 && bestDistance > Math.abs(Stage.allies[i].posX - posX)) {
                bestDistance = Math.abs(Stage.allies[i].posX - posX);
                targetIndex = i;
            }
        }
        return targetIndex;
    }

    /**
     * Launches the first task with a count of at least 1 that holds an item (kind 1, not
     * equipment) and whose item is unlocked. Setting task to the length ends the loop after that
     * first launch.
     */
    public boolean tryUseItem() {
        boolean launched = false;
        for (int task = 0; task < GameWorld.bagRows.length; task++) {
            // Row columns: 0 is the count, 1 is the kind (1 for items), and 2 is the item index
            // into GameWorld.items.
            if (GameWorld.bagRows[task][0] >= 1 && GameWorld.bagRows[task][1] == 1) {
                if (GameWorld.items[GameWorld.bagRows[task][2]].unlocked != 0) {
                    // The stage switches to mode 9 with its timer reset, and one unit is taken
                    // from the row.
                    Stage.stageTimer = 0;
                    Stage.applyItemToTargets(GameWorld.bagRows[task][2]);
                    Stage.stageMode = 9;
                    this.game.takeFromBagRow(task, 1, Clock.screenState, true);
                    task = GameWorld.bagRows.length;
                    launched = true;
                }
            }
        }
        return launched;
    }

    /**
     * Stores in a new one-slot Stage.targetList the first ally whose hp is below percent of its
     * maxHp, and reports whether one exists. The threshold truncates: maxHp 250 at 30 percent
     * gives 75. Allies at 0 hp are below any positive threshold, so they qualify.
     */
    public boolean collectWeakAllies(int percent) {
        boolean found = false;
        byte count = 0;
        for (int i = 0; i < Stage.allies.length; i++) {
            if (Stage.allies[i].hp < Stage.allies[i].maxHp * percent / 100) {
                count++;
            }
        }
        Stage.targetList = new byte[1];
        byte slot = 0;
        for (int i = 0; i < Stage.allies.length; i++) {
            if (Stage.allies[i].hp < Stage.allies[i].maxHp * percent / 100) {
                Stage.targetList[slot] = (byte) i;
                slot++;
                found = true;
                // Setting i to the length stops the loop after the first match, which the one-slot
                // list requires.
                i = Stage.allies.length;
            }
        }
        return found;
    }

    /**
     * AI for party members the player is not controlling. It acts only in stage mode 1 with
     * aiDisabled clear, and does nothing during a cutscene or while sparkTimer runs.
     */
    public void updateAI() {
        if (inCutscene) {
            return;
        }
        // attackDelay keeps counting down even while a spark blocks the rest of the AI.
        if (attackDelay > 0) {
            attackDelay--;
        }
        if (sparkTimer > 0) {
            return;
        }
        if (Stage.stageMode == 1) {
            if (!GameWorld.aiDisabled) {
                autoCombo = true;
                // Targets are chosen only on the last frame of idle or state 17, so a target
                // change never cuts an animation short.
                if ((state == 0 || state == 17) && frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                    enemyIndex = findTacticTarget();
                    if (enemyIndex != -1) {
                        // Facing turns only when the target is more than a body width away, so a
                        // target overlapping the fighter leaves facing as it is.
                        if (posX - Stage.enemies[enemyIndex].posX > Stage.enemies[enemyIndex].bodyWidth) {
                            facing = 3;
                        } else if (Stage.enemies[enemyIndex].posX - posX > bodyWidth) {
                            facing = 1;
                        }
                        setAction((byte) 12);
                    }
                }
                switch (state) {
                    case 0:
                    case 12:
                        if (enemyIndex == -1) {
                            break;
                        }
                        // tactics[1] sets support behaviour. Value 0 launches a special when any
                        // ally is below 99% hp, and value 1 when one is below 30%. Both require
                        // tryUseItem to succeed.
                        if ((tactics[1] == 0 && collectWeakAllies(99) || tactics[1] == 1 && collectWeakAllies(30)) && tryUseItem()) {
                            setAction((byte) 0);
                            break;
                        }
                        // Guarding AI (tactics[1] == 2) spends 70% of its idle or walk ticks in
                        // state 14 for 15 blockTimer.
                        if (tactics[1] == 2 && Draw.randomInt(0, 100) < 70) {
                            setAction((byte) 14);
                            blockTimer = 15;
                            break;
                        }
                        // Ids 1 and 3 attack only when at least range away; every other id attacks
                        // only when closer than range. attackDelay must also be 0, so it acts as
                        // the AI's attack delay.
                        if ((Math.abs(posX - Stage.enemies[enemyIndex].posX) < range && characterId != 1 && characterId != 3
                                || Math.abs(posX - Stage.enemies[enemyIndex].posX) >= range && (characterId == 1 || characterId == 3)) && attackDelay == 0) {
                            if (posX - Stage.enemies[enemyIndex].posX > Stage.enemies[enemyIndex].bodyWidth) {
                                facing = 3;
                            } else if (Stage.enemies[enemyIndex].posX - posX > bodyWidth) {
                                facing = 1;
                            }
                            // One roll decides both the basic attack below and whether the skill
                            // branch may run.
                            int chance = Draw.randomInt(0, 100);
                            // tactics[2] sets aggression. Values 1 and 3 start a basic attack on
                            // 90% of AI ticks in range, and values 0 and 2 on 10%.
                            if ((tactics[2] == 1 || tactics[2] == 3) && chance < 90 || (tactics[2] == 0 || tactics[2] == 2) && chance < 10) {
                                // A basic attack is state 15 on 30 in 100 rolls when the id has a
                                // state 15 animation and is not id 1, and state 13 otherwise. The
                                // delay is 80 for guarding AI, 30 for tactics[2] of 0 or 1, and 50
                                // for 2 or 3.
                                if (characterId != 1 && FighterTable.actionFrames[characterId][15] != null && attackDelay == 0) {
                                    if (tactics[1] == 2) {
                                        attackDelay = 80;
                                    } else if (tactics[2] != 1 && tactics[2] != 0) {
                                        if (tactics[2] == 3 || tactics[2] == 2) {
                                            attackDelay = 50;
                                        }
                                    } else {
                                        attackDelay = 30;
                                    }
                                    setAction(Draw.randomInt(0, 100) < 30 ? (byte) 15 : (byte) 13);
                                } else if (attackDelay == 0) {
                                    if (tactics[1] == 2) {
                                        attackDelay = 80;
                                    } else if (tactics[2] != 1 && tactics[2] != 0) {
                                        if (tactics[2] == 3 || tactics[2] == 2) {
                                            attackDelay = 50;
                                        }
                                    } else {
                                        attackDelay = 30;
                                    }
                                    setAction((byte) 13);
                                }
                            }
                            // The skill branch below is reached only when the basic-attack roll
                            // above did not fire. For tactics[2] of 1 or 3 that means chance >=
                            // 90; for 0 or 2 it means chance >= 10. Any other tactics[2] always
                            // stops here. The target must also lie within the camera view, at
                            // least 60 pixels from its right edge.
                            if ((tactics[2] != 1 && tactics[2] != 3 || chance < 90) && (tactics[2] != 0 && tactics[2] != 2 || chance < 10) || attackDelay != 0
                                    || Stage.enemies[enemyIndex].posX <= TileMap.cameraX || Stage.enemies[enemyIndex].posX > TileMap.cameraX + TileMap.screenWidth - 60) {
                                break;
                            }
                            if (tactics[1] == 2) {
                                attackDelay = 80;
                            } else if (tactics[2] != 1 && tactics[2] != 0) {
                                if (tactics[2] == 3 || tactics[2] == 2) {
                                    attackDelay = 50;
                                }
                            } else {
                                attackDelay = 30;
                            }
                            // skillRoll tries the slots in order: below 30 slot 0 (state 8), below
                            // 50 slot 1 (state 9), below 70 slot 2 (state 10), and above 95 slot 3
                            // (state 11). Each slot needs its cooldown full and the energy cost
                            // from Stage.costTable column slot + 1. A low roll whose slot is not
                            // ready falls through to the next test, so a roll of 20 can still
                            // start slot 1.
                            int skillRoll = Draw.randomInt(0, 100);
                            if (skillRoll < 30 && cooldowns[0] == cooldownLimits[0] && energy >= Stage.costTable[characterId][1]) {
                                setAction((byte) 8);
                                Stage.startAttack((byte) 0, characterId);
                                if (freeSkillTimer == 0) {
                                    energy -= Stage.costTable[characterId][1];
                                }
                                cooldowns[0] = 0;
                                if (energy <= 0) {
                                    energy = 0;
                                }
                                break;
                            }
                            if (skillRoll < 50 && cooldowns[1] == cooldownLimits[1] && energy >= Stage.costTable[characterId][2]) {
                                // Id 0 uses slot 1 only when the target is 80 pixels or more away.
                                // When it is closer, the break below ends the AI tick without
                                // trying slots 2 and 3.
                                if (Math.abs(posX - Stage.enemies[enemyIndex].posX) >= 80 && characterId == 0 || characterId != 0) {
                                    // Id 2's slot 1 records the player index in
                                    // Stage.lastRetaliator and holds state 9 for 40 ticks of
                                    // chargeTime.
                                    if (characterId == 2) {
                                        Stage.lastRetaliator = GameWorld.playerIndex;
                                        chargeTime = 40;
                                    }
                                    // Id 3's slot 1 skill buffs allies[0] by 5% attack and defense
                                    // for 100 buffTimer ticks, saving the old values first. For
                                    // example, attack 60 becomes 60 * 105 / 100 = 63. A buff still
                                    // running is taken off first, so the saved values stay unbuffed.
                                    if (characterId == 3) {
                                        if (Stage.allies[0].buffTimer > 0) {
                                            Stage.allies[0].attack = Stage.allies[0].savedAttack;
                                            Stage.allies[0].defense = Stage.allies[0].savedDefense;
                                        }
                                        Stage.allies[0].buffTimer = 100;
                                        Stage.allies[0].buffPercents[0] = 5;
                                        Stage.allies[0].buffPercents[1] = 5;
                                        Stage.allies[0].savedAttack = Stage.allies[0].attack;
                                        Stage.allies[0].attack = (short) (Stage.allies[0].attack * (100 + Stage.allies[0].buffPercents[0]) / 100);
                                        Stage.allies[0].savedDefense = Stage.allies[0].defense;
                                        Stage.allies[0].defense = (short) (Stage.allies[0].defense * (100 + Stage.allies[0].buffPercents[1]) / 100);
                                    }
                                    setAction((byte) 9);
                                    Stage.startAttack((byte) 1, characterId);
                                    if (freeSkillTimer == 0) {
                                        energy -= Stage.costTable[characterId][2];
                                    }
                                    cooldowns[1] = 0;
                                    if (energy <= 0) {
                                        energy = 0;
                                    }
                                }
                                break;
                            }
                            // Slot 2 needs the target more than 60 pixels away and specialLevel of at
                            // least 1. Slot 3 (below) needs specialLevel of exactly 2.
                            if (skillRoll < 70 && cooldowns[2] == cooldownLimits[2] && Math.abs(posX - Stage.enemies[enemyIndex].posX) > 60 && energy >= Stage.costTable[characterId][3]
                                    && specialLevel >= 1) {
                                setAction((byte) 10);
                                Stage.startAttack((byte) 2, characterId);
                                if (freeSkillTimer == 0) {
                                    energy -= Stage.costTable[characterId][3];
                                }
                                cooldowns[2] = 0;
                                if (energy <= 0) {
                                    energy = 0;
                                }
                                break;
                            }
                            if (skillRoll > 95 && cooldowns[3] == cooldownLimits[3] && Math.abs(posX - Stage.enemies[enemyIndex].posX) > 60 && energy >= Stage.costTable[characterId][4]
                                    && specialLevel == 2) {
                                setAction((byte) 11);
                                Stage.startAttack((byte) 3, characterId);
                                if (freeSkillTimer == 0) {
                                    energy -= Stage.costTable[characterId][4];
                                }
                                cooldowns[3] = 0;
                                if (energy <= 0) {
                                    energy = 0;
                                }
                            }
                            break;
                        }
                        // Out of attack range, the fighter faces an enemy that is more than 100
                        // pixels beyond the body width, or turns away from a stage edge.
                        if (posX - Stage.enemies[enemyIndex].posX > Stage.enemies[enemyIndex].bodyWidth + 100) {
                            facing = 3;
                            break;
                        }
                        if (Stage.enemies[enemyIndex].posX - posX > bodyWidth + 100) {
                            facing = 1;
                            break;
                        }
                        if (posX <= 20) {
                            facing = 1;
                            break;
                        }
                        if (posX >= Stage.stageWidth - 30) {
                            facing = 3;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 15:
                        // After an attack's last frame the AI turns around and walks. Id 2 in
                        // state 9 waits until chargeTime is 0.
                        if (characterId == 2 && (characterId != 2 || state == 9) && (characterId != 2 || state != 9 || chargeTime != 0)
                                || frameIndex < FighterTable.actionFrames[characterId][state].length - 1) {
                            break;
                        }
                        if (facing == 1) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        setAction((byte) 12);
                        break;
                    case 14:
                        if (++blockHoldTicks >= 20) {
                            blockHoldTicks = 0;
                            setAction((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * The target the formation's tactic tactics[0] picks: nearest (0 or 3), farthest (1) or
     * weakest (2).
     */
    byte findTacticTarget() {
        return tactics[0] == 1 ? findFarthestEnemy() : tactics[0] == 2 ? findWeakestEnemy() : findNearestEnemy();
    }

    /**
     * Returns the living enemy nearest in x, the first on ties, or -1 when none is alive.
     */
    public byte findNearestEnemy() {
        byte best = -1;
        int bestDistance = 10000;
        for (int i = 0; i < Stage.enemies.length; i++) {
            if (Stage.enemies[i].hp > 0 && bestDistance > Math.abs(Stage.enemies[i].posX - posX)) {
                bestDistance = Math.abs(Stage.enemies[i].posX - posX);
                best = (byte) i;
            }
        }
        return best;
    }

    /**
     * Starts from 0 with a strict test, so an enemy at exactly this x is never chosen, and -1
     * comes back when every living enemy shares this x.
     */
    public byte findFarthestEnemy() {
        byte best = -1;
        int bestDistance = 0;
        for (int i = 0; i < Stage.enemies.length; i++) {
            if (Stage.enemies[i].hp > 0 && bestDistance < Math.abs(Stage.enemies[i].posX - posX)) {
                bestDistance = Math.abs(Stage.enemies[i].posX - posX);
                best = (byte) i;
            }
        }
        return best;
    }

    /**
     * Lowest hp among living enemies, the first on ties, or -1 if none is alive; hp of 10000 or
     * more is never picked.
     */
    public byte findWeakestEnemy() {
        byte best = -1;
        int lowestHp = 10000;
        for (int i = 0; i < Stage.enemies.length; i++) {
            if (Stage.enemies[i].hp > 0 && lowestHp > Stage.enemies[i].hp) {
                lowestHp = Stage.enemies[i].hp;
                best = (byte) i;
            }
        }
        return best;
    }

    /**
     * Returns 0, not -1, when no teammate is alive, so callers can always index allies with it.
     */
    public byte findWeakestAlly() {
        byte best = 0;
        int lowestHp = 10000;
        for (int i = 0; i < Stage.allies.length; i++) {
            if (Stage.allies[i].hp > 0 && lowestHp > Stage.allies[i].hp) {
                lowestHp = Stage.allies[i].hp;
                best = (byte) i;
            }
        }
        return best;
    }

    /**
     * Runs only when player control is on, input is accepted, there is no cutscene or scripted
     * move, AI is enabled and the stage is in mode 1. From idle, a roll picks state 13 below 50, 8
     * below 70, 9 below 90 and 17 otherwise. Any other state except 4 returns to idle.
     */
    public void chooseId26Action() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            switch (state) {
                case 0:
                    roll = (byte) Draw.randomInt(0, 100);
                    if (roll < 50) {
                        setAction((byte) 13);
                        break;
                    }
                    if (roll < 70) {
                        setAction((byte) 8);
                        break;
                    }
                    if (roll < 90) {
                        setAction((byte) 9);
                        break;
                    }
                    if (roll < 100) {
                        setAction((byte) 17);
                    }
                    break;
                default:
                    if (state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Retargets every 50 ticks. targetIndex must already be a valid allies index, because it is
     * read before any retarget.
     */
    public void chaseEnemy() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            if (Clock.animFrame % 50 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (targetX < ownX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }
                    roll = (byte) Draw.randomInt(0, 100);
                    // Inside the camera view, with a 100 pixel right margin, the roll picks 13
                    // below 50 if the target is within range, else 8 below 70, 9 below 90 and 17
                    // otherwise; an out-of-range roll under 50 therefore becomes state 8. Outside
                    // the view the fighter walks.
                    if (this.posX > TileMap.cameraX && this.posX < TileMap.cameraX + TileMap.screenWidth - 100) {
                        if (roll < 50 && Math.abs(Stage.allies[targetIndex].posX - this.posX) < range) {
                            setAction((byte) 13);
                            break;
                        }
                        if (roll < 70) {
                            setAction((byte) 8);
                            break;
                        }
                        if (roll < 90) {
                            setAction((byte) 9);
                            break;
                        }
                        if (roll < 100) {
                            setAction((byte) 17);
                        }
                        break;
                    }
                    setAction((byte) 12);
                    break;
                default:
                    if (state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Like chaseEnemy, but a roll below 50 picks 13 within 40 pixels and 8 beyond, a roll of 50 to
     * 89 picks 9, and outside the view the fighter stays idle.
     */
    public void approachEnemy() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            if (Clock.animFrame % 50 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (targetX < ownX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }
                    roll = (byte) Draw.randomInt(0, 100);
                    if (this.posX > TileMap.cameraX && this.posX < TileMap.cameraX + TileMap.screenWidth - bodyWidth) {
                        if (roll < 50) {
                            setAction(Math.abs(Stage.allies[targetIndex].posX - this.posX) < 40 ? (byte) 13 : (byte) 8);
                            break;
                        }
                        if (roll < 90) {
                            setAction((byte) 9);
                            break;
                        }
                        if (roll < 100) {
                            setAction((byte) 17);
                        }
                    }
                    break;
                default:
                    if (state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    public void pursueEnemy() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            if (Clock.animFrame % 10 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        if (Math.abs(targetX - ownX) > range) {
                            setAction((byte) 12);
                        }
                        int chance = Draw.randomInt(0, 100);
                        if (cooldownTimer == 0 && Math.abs(targetX - ownX) <= range) {
                            setAction(chance < 50 ? (byte) 13 : chance < 75 ? (byte) 12 : (byte) 0);
                        }
                    }
                    break;
                case 8:
                case 13:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        cooldownTimer = 50;
                        setAction((byte) 0);
                    }
                    break;
                case 12:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        int chance = Draw.randomInt(0, 100);
                        if (cooldownTimer == 0 && Math.abs(targetX - ownX) < range) {
                            setAction(chance < 50 ? (byte) 13 : chance < 75 ? (byte) 12 : (byte) 0);
                            if (state == 13 || state == 8) {
                                if (targetX < ownX) {
                                    facing = 3;
                                } else {
                                    facing = 1;
                                }
                            }
                        }
                    }
                    if (this.posX <= 60 && facing == 3) {
                        facing = 1;
                    }
                    if (this.posX >= TileMap.cameraX + TileMap.screenWidth - 80) {}
                    break;
                default:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1 && state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    public void stalkEnemy() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            if (Clock.animFrame % 10 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        if (Math.abs(targetX - ownX) > range) {
                            setAction((byte) 12);
                        }
                        int chance = Draw.randomInt(0, 100);
                        if (cooldownTimer == 0 && Math.abs(targetX - ownX) <= range) {
                            setAction(chance < 25 ? (byte) 13 : chance < 50 ? (byte) 8 : chance < 90 ? (byte) 12 : (byte) 0);
                        }
                    }
                    break;
                case 8:
                case 13:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        cooldownTimer = 50;
                        setAction((byte) 0);
                    }
                    break;
                case 12:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1) {
                        int chance = Draw.randomInt(0, 100);
                        if (cooldownTimer == 0 && Math.abs(targetX - ownX) < range) {
                            setAction(chance < 25 ? (byte) 13 : chance < 50 ? (byte) 8 : chance < 90 ? (byte) 12 : (byte) 0);
                            if (state == 13 || state == 8) {
                                if (targetX < ownX) {
                                    facing = 3;
                                } else {
                                    facing = 1;
                                }
                            }
                        }
                    }
                    if (this.posX <= 60 && facing == 3) {
                        facing = 1;
                    }
                    if (this.posX >= TileMap.cameraX + TileMap.screenWidth - 80) {}
                    break;
                default:
                    if (frameIndex >= FighterTable.actionFrames[characterId][state].length - 1 && state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    public void engageEnemy() {
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && !GameWorld.aiDisabled && Stage.stageMode == 1) {
            if (Clock.animFrame % 50 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (targetX < ownX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }
                    if (Math.abs(targetX - ownX) < range) {
                        setAction(Draw.randomInt(0, 50) < 25 ? (byte) 17 : Draw.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                        break;
                    }
                    setAction((byte) 12);
                    if (Draw.randomInt(0, 100) < 50 && this.posX > TileMap.cameraX && this.posX < TileMap.cameraX + TileMap.screenWidth) {
                        SpriteEffects.addEffect(this.posX, this.posY, 0, 0, 1000);
                        if (targetX > 50 && targetX < Stage.stageWidth - 70) {
                            this.posX = targetX + 30;
                            setAction((byte) 8);
                        }
                    }
                    break;
                case 12:
                    if (Math.abs(targetX - ownX) < range) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        setAction(Draw.randomInt(0, 50) < 25 ? (byte) 17 : Draw.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                    }
                    break;
                case 16:
                    if (Math.abs(targetX - ownX) < range) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        setAction(Draw.randomInt(0, 50) < 25 ? (byte) 17 : Draw.randomInt(0, 50) < 25 ? (byte) 8 : (byte) 13);
                    }
                    if (Draw.randomInt(0, 100) < 50 && this.posX > TileMap.cameraX && this.posX < TileMap.cameraX + TileMap.screenWidth) {
                        SpriteEffects.addEffect(this.posX, this.posY, 0, 0, 1000);
                        if (targetX > 50 && targetX < Stage.stageWidth - 70) {
                            this.posX = targetX + 30;
                            setAction((byte) 8);
                        }
                    }
                    break;
                default:
                    if (state != 4) {
                        setAction((byte) 0);
                    }
                    break;
            }
            return;
        }
    }

    public void attackNearest() {
        byte animId = this.characterId;
        if (this.characterId == 30) {
            animId = 10;
        }
        if (this.characterId == 32) {
            animId = 6;
        }
        if (SceneLoader.playerControl && hp > 0 && !movingToDest && Stage.acceptInput && !Stage.cutsceneOn && Stage.stageMode == 1) {
            if (Clock.animFrame % 50 == 0) {
                targetIndex = findNearestAlly();
            }
            int targetX = Stage.allies[targetIndex].posX;
            int ownX = this.posX;
            switch (state) {
                case 0:
                    if (targetX < ownX) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }
                    if (Math.abs(targetX - ownX) < range && frameIndex >= FighterTable.actionFrames[animId][state].length - 2) {
                        setAction(Draw.randomInt(0, 50) < 10 ? (byte) 17 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        if (animId != 13 && animId != 29) {
                            break;
                        }
                        int chance = Draw.randomInt(0, 50);
                        setAction(chance < 10 ? (byte) 17 : chance < 20 ? (byte) 28 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        break;
                    }
                    setAction((byte) 12);
                    break;
                case 2:
                    if (frameIndex == 1) {
                        if (targetX < ownX) {
                            facing = 3;
                            break;
                        }
                        facing = 1;
                    }
                    break;
                case 9:
                case 13:
                    if (this.posX <= 0 || this.posX >= 570) {
                        setAction((byte) 17);
                    }
                    if (Math.abs(targetX - ownX) < range && frameIndex >= FighterTable.actionFrames[animId][state].length - 2) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        int chance = Draw.randomInt(0, 50);
                        setAction(chance < 20 ? (byte) 17 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        if (animId != 13 && animId != 29) {
                            break;
                        }
                        setAction(chance < 20 ? (byte) 17 : chance < 30 ? (byte) 28 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                    }
                    break;
                case 12:
                    if (animId != 6) {
                        if (Math.abs(targetX - ownX) < approachRange) {
                            moveSpeed = 5;
                        } else {
                            moveSpeed = 4;
                        }
                    }
                    if (Math.abs(targetX - ownX) < range) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        setAction(Draw.randomInt(0, 100) < 30 ? (byte) 17 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        if (animId == 13 || animId == 29) {
                            int chance = Draw.randomInt(0, 50);
                            setAction(chance < 30 ? (byte) 17 : chance < 40 ? (byte) 28 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        }
                    }
                    if (this.posX > 0 && this.posX < 570 && (Clock.animFrame % 10 != 0 || Draw.randomInt(0, 100) >= 5)) {
                        break;
                    }
                    setAction((byte) 17);
                    break;
                case 17:
                    if (Math.abs(targetX - ownX) < range && frameIndex >= FighterTable.actionFrames[animId][state].length - 2) {
                        if (targetX < ownX) {
                            facing = 3;
                        } else {
                            facing = 1;
                        }
                        setAction(Draw.randomInt(0, 50) < 10 ? (byte) 17 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                        if (animId != 13 && animId != 29) {
                            break;
                        }
                        int chance = Draw.randomInt(0, 50);
                        setAction(chance < 10 ? (byte) 17 : chance < 20 ? (byte) 28 : this.characterId == 30 ? (byte) 9 : (byte) 13);
                    }
                    break;
                case 28:
                    if (Math.abs(targetX - ownX) < range && frameIndex >= FighterTable.actionFrames[animId][state].length - 2) {
                        setAction((byte) 0);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    void setSize(int width, int height) {
        sizeW = (short) width;
        sizeH = (short) height;
    }

    public void forceAction(byte action) {
        queuedAction = action;
        pendingCallback = true;
        setAction(action);
    }

    public void setCallback(ScriptRunner callback, String callbackName) {
        this.callback = callback;
        this.callbackName = callbackName;
    }

    public void fireCallback() {
        callback.finishStep(callbackName);
        callback = null;
        callbackName = null;
    }

    /**
     * Walks toward destX. updateState snaps onto it and fires the callback on arrival. Only
     * destX is compared.
     */
    public void startMoveTo(int destX, int destY) {
        this.destX = destX;
        this.destY = destY;
        setAction((byte) 12);
        movingToDest = true;
    }

    public void takeHit(int damage, int hitType, boolean critical, boolean fromRight) {
        int dealt = damage * (100 - scaleDamage(defense)) / 100 * (critical ? 2 : 1);
        if (this.resisting) {
            this.resisting = false;
        } else {
            lastDamage = dealt;
        }
        byte animId = this.characterId;
        if (this.characterId == 30) {
            animId = 10;
        }
        if (this.characterId == 32) {
            animId = 6;
        }
        if (Stage.allies[GameWorld.playerIndex].characterId == this.characterId && mode == 0 && stallFrames > 0 && cooldownTwo < 100) {
            stallFrames = 0;
            stallFlag = false;
        }
        if (followUp) {
            followUp = false;
        }
        if (!SceneLoader.playerControl) {
            savedAction = state;
            savedFrame = (byte) frameIndex;
        }
        if (recoverFrames <= 0 && shieldFrames <= 0) {
            if (mode == 0) {
                // noFlinch is a static shared by every fighter. While it is set (drawId22Effects
                // sets it during state 9), a party member gets a one-tick window and keeps its
                // current action instead of flinching into state 2.
                if (noFlinch) {
                    recoverFrames = 1;
                } else {
                    recoverFrames = 12;
                    if (state != 14 && state != 27) {
                        setAction((byte) 2);
                    }
                }
            }
            if (state != 27) {
                SpriteEffects.addEffect(screenX, this.screenY - 20, 35, facing != 1 ? 0 : 1, 9000);
            }
            int chance = Draw.randomInt(0, 100);
            // Enemies (animId above 4, except 13) that have a state 14 animation block 40% of
            // hits. They take a quarter of the damage (56 becomes 14) and hold state 14 for 15
            // blockTimer.
            if (animId > 4 && chance < 40 && FighterTable.actionFrames[animId][14] != null && state != 14 && animId != 13) {
                int reduced = dealt / 4;
                lastDamage = reduced;
                setAction((byte) 14);
                blockTimer = 15;
                hp = Math.max(0, hp - reduced);
                delayCounter = FighterTable.statTable[animId][4];
                GameWorld.showDamage(critical ? 362 : this.characterId < 5 ? 361 : 85, lastDamage, posX + bodyWidth / 4, this.characterId == 26 ? posY - bodyHeight / 2 + 30 : posY - bodyHeight - 10);
                return;
            }
            // A party member already in state 14 pays the block cost from energy, unless freeSkillTimer
            // is running, and takes a quarter of the damage. If the cost drives energy below zero,
            // the block drops back to idle and energy is clamped to 0.
            if (animId < 5 && state == 14 && energy >= Stage.costTable[animId][5]) {
                if (freeSkillTimer == 0) {
                    energy -= Stage.costTable[animId][5];
                }
                if (energy < 0) {
                    setAction((byte) 0);
                    energy = 0;
                }
                int reduced = dealt / 4;
                lastDamage = reduced;
                hp = Math.max(0, hp - reduced);
                delayCounter = FighterTable.statTable[animId][4];
                GameWorld.showDamage(critical ? 362 : this.characterId < 5 ? 361 : 85, lastDamage, posX + bodyWidth / 4, this.characterId == 26 ? posY - bodyHeight / 2 + 30 : posY - bodyHeight - 10);
                return;
            }
            // AI-controlled party members with tactics[1] == 3 raise a block on 30% of hits, but
            // only if they can afford the energy cost before it is paid.
            if (animId != Stage.allies[GameWorld.playerIndex].characterId && animId < 5 && state != 14 && tactics[1] == 3 && energy >= Stage.costTable[animId][5] && Draw.randomInt(0, 100) < 30) {
                if (freeSkillTimer == 0) {
                    energy -= Stage.costTable[animId][5];
                }
                setAction((byte) 14);
                if (energy < 0) {
                    setAction((byte) 0);
                    energy = 0;
                }
                int reduced = dealt / 4;
                lastDamage = reduced;
                hp = Math.max(0, hp - reduced);
                GameWorld.showDamage(critical ? 362 : this.characterId < 5 ? 361 : 85, lastDamage, posX + bodyWidth / 4, this.characterId == 26 ? posY - bodyHeight / 2 + 30 : posY - bodyHeight - 10);
                return;
            }
            GameWorld.showDamage(critical ? 362 : this.characterId < 5 ? 361 : 85, lastDamage, posX + bodyWidth / 4, this.characterId == 26 ? posY - bodyHeight / 2 + 30 : posY - bodyHeight - 10);
            hp = Math.max(0, hp - dealt);
            int heavy = animId != 20 && animId != 21 && animId != 22 && animId != 26 && animId != 17 && animId != 25 && animId != 15 && animId != 23 ? 0
                    : 1;
            if (state != 27 && Stage.stageMode != 16 && hp <= 0) {
                frameIndex = 0;
                state = 4;
            }
            if (!Stage.lockFlag && ((heavy != 0 || animId == 13) && (state == 8 || state == 9 || state == 13) && Draw.randomInt(0, 100) < 90
                    || (animId == 15 || animId == 23) && (state == 0 || state == 17) && Draw.randomInt(0, 100) < 15) || state == 21) {
                recoverFrames = 6;
                return;
            }
            if (animId == 16 && state == 13) {
                recoverFrames = 6;
                return;
            }
            if (state != 27 && !Stage.lockFlag && Stage.stageMode != 16 && !lockedSkip && animId != 26) {
                if (fromRight) {
                    switch (facing) {
                        case 1:
                            facing = 3;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (facing) {
                        case 3:
                            facing = 1;
                            break;
                        default:
                            break;
                    }
                }
            }
            lockedSkip = false;
            if (hp > 0 && mode == 1 && heavy == 0 && Draw.randomInt(0, 100) > 90) {
                setAction((byte) 13);
                return;
            }
            if (mode == 1) {
                switch (hitType) {
                    case 0:
                        if (state == 18) {
                            setAction((byte) 18);
                            if (heavy == 0) {
                                hopDelta = (byte) (fromRight ? 5 : -5);
                                jumpVelocityY = -12;
                            } else {
                                if (!GameWorld.aiDisabled && !Stage.lockFlag) {
                                    roll = (byte) Draw.randomInt(0, 100);
                                    if (roll < 20) {
                                        setAction((byte) 13);
                                    } else if (roll < 30) {
                                        setAction((byte) 8);
                                    } else if (roll < 40 && FighterTable.actionFrames[animId][9] != null) {
                                        setAction((byte) 9);
                                    } else if (roll < 100) {
                                        setAction((byte) 2);
                                    }
                                }
                            }
                        } else {
                            if (heavy == 0) {
                                hopDelta = (byte) (fromRight ? 5 : -5);
                                jumpVelocityY = 0;
                            }
                            if (animId > 4 && chance == 0 && FighterTable.actionFrames[animId][14] != null) {
                                blockTimer = 15;
                                setAction((byte) 14);
                            } else {
                                setAction((byte) 2);
                            }
                            if (!GameWorld.aiDisabled && heavy != 0 && !Stage.lockFlag) {
                                roll = (byte) Draw.randomInt(0, 100);
                                if (roll < 20) {
                                    setAction((byte) 13);
                                } else if (roll < 30) {
                                    setAction((byte) 8);
                                } else if (roll < 40 && FighterTable.actionFrames[animId][9] != null) {
                                    setAction((byte) 9);
                                } else if (roll < 100) {
                                    setAction((byte) 2);
                                }
                            }
                        }
                        recoverFrames = 6;
                        break;
                    case 2:
                        setAction((byte) 18);
                        if (heavy == 0) {
                            hopDelta = (byte) (fromRight ? 5 : -5);
                            jumpVelocityY = -10;
                        } else {
                            if (!GameWorld.aiDisabled && !Stage.lockFlag) {
                                roll = (byte) Draw.randomInt(0, 100);
                                if (roll < 20) {
                                    setAction((byte) 13);
                                } else if (roll < 30) {
                                    setAction((byte) 8);
                                } else if (roll < 40 && FighterTable.actionFrames[animId][9] != null) {
                                    setAction((byte) 9);
                                } else if (roll < 100) {
                                    hopDelta = (byte) (fromRight ? 5 : -5);
                                    jumpVelocityY = -10;
                                    setAction((byte) 18);
                                }
                            }
                        }
                        recoverFrames = 6;
                        break;
                    default:
                        break;
                }
            }
            Draw.randomInt(0, 100);
            if (state != 27 && Stage.stageMode != 16 && hp <= 0) {
                setAction((byte) 4);
            }
            return;
        }
    }

    public byte scaleDamage(int value) {
        if (value <= 25) {
            return (byte) value;
        }
        if (value > 25 && value <= 45) {
            return (byte) (25 + (value - 25) / 2);
        }
        return (byte) (35 + (value - 45) / 3);
    }

    public void setHitboxFrame(int animId, int frame) {
        hitRect[0] = 0;
        hitRect[1] = 0;
        hitRect[2] = 0;
        hitRect[3] = 0;
        if (state != 13 && state != 15 && state != 8 && state != 9 && state != 10 && state != 11) {
            this.hitBox[3] = 0;
            this.hitBox[2] = 0;
            return;
        }
        switch (characterId) {
            case 0:
                switch (frame) {
                    case 10:
                    case 11:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 60;
                        hitRect[3] = 49;
                        break;
                    case 13:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 66;
                        hitRect[3] = 49;
                        break;
                    case 17:
                        hitRect[0] = 0;
                        hitRect[1] = 5;
                        hitRect[2] = 69;
                        hitRect[3] = 56;
                        if (state == 10) {
                            hitRect[0] = 0;
                            hitRect[1] = 5;
                            hitRect[2] = 109;
                            hitRect[3] = 81;
                        }
                        break;
                    case 18:
                    case 19:
                        if (state == 10) {
                            hitRect[0] = 0;
                            hitRect[1] = 5;
                            hitRect[2] = 109;
                            hitRect[3] = 81;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (frame) {
                    case 12:
                        hitRect[0] = 0;
                        hitRect[1] = 8;
                        hitRect[2] = 76;
                        hitRect[3] = 77;
                        break;
                    case 21:
                    case 22:
                    case 25:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 76;
                        hitRect[3] = 67;
                        break;
                    case 23:
                        if (state == 11) {
                            hitRect[0] = 0;
                            hitRect[1] = 5;
                            hitRect[2] = 109;
                            hitRect[3] = 81;
                        }
                        break;
                    case 24:
                    case 35:
                    case 36:
                    case 37:
                        if (state != 9 && state != 11) {
                            break;
                        }
                        hitRect[0] = -20;
                        hitRect[1] = 0;
                        hitRect[2] = 100;
                        hitRect[3] = 56;
                        break;
                    case 30:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 85;
                        hitRect[3] = 62;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (frame) {
                    case 8:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 55;
                        hitRect[3] = 70;
                        break;
                    case 11:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 44;
                        hitRect[3] = 70;
                        break;
                    case 15:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 48;
                        hitRect[3] = 70;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (frame) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (state == 13) {
                            hitRect[0] = 0;
                            hitRect[1] = 0;
                            hitRect[2] = 21;
                            hitRect[3] = 26;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 32:
                switch (frame) {
                    case 5:
                    case 6:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 21;
                        hitRect[3] = 26;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (frame) {
                    case 5:
                    case 7:
                    case 8:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 37;
                        hitRect[3] = 64;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (frame) {
                    case 12:
                    case 13:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 51;
                        hitRect[3] = 47;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (frame) {
                    case 16:
                        hitRect[0] = -17;
                        hitRect[1] = 0;
                        hitRect[2] = 47;
                        hitRect[3] = 75;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (frame) {
                    case 8:
                    case 9:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 77;
                        hitRect[3] = 53;
                        break;
                    case 11:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 108;
                        hitRect[3] = 26;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (frame) {
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                        if (state == 13) {
                            hitRect[0] = 0;
                            hitRect[1] = 0;
                            hitRect[2] = 90;
                            hitRect[3] = 90;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                hitRect[0] = 0;
                hitRect[1] = 0;
                hitRect[2] = 47;
                hitRect[3] = 19;
                break;
            case 21:
                switch (frame) {
                    case 8:
                        hitRect[0] = -17;
                        hitRect[1] = 0;
                        hitRect[2] = 38;
                        hitRect[3] = 61;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (frame) {
                    case 5:
                        hitRect[0] = 0;
                        hitRect[1] = 0;
                        hitRect[2] = 59;
                        hitRect[3] = 68;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (frame) {
                    case 16:
                        hitRect[0] = -20;
                        hitRect[1] = 0;
                        hitRect[2] = 40;
                        hitRect[3] = 68;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (frame) {
                    case 7:
                    case 8:
                        hitRect[0] = -20;
                        hitRect[1] = 0;
                        hitRect[2] = 47;
                        hitRect[3] = 42;
                        if (frameIndex == 9) {
                            hitRect[0] = -44;
                        }
                        if (frameIndex == 10) {
                            hitRect[0] = -67;
                        }
                        break;
                    case 10:
                        hitRect[0] = -20;
                        hitRect[1] = 0;
                        hitRect[2] = 30;
                        hitRect[3] = 42;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // mirror the box when the sprite faces the other way
        this.hitBox[0] = (short) (characterId < 5 && facing == 3 || characterId >= 5 && facing == 1 ? screenX + offsetX + FighterTable.frameWidths[characterId][frame][0] - hitRect[0] - hitRect[2]
                : screenX + offsetX + hitRect[0]);
        this.hitBox[1] = (short) (posY + hitRect[1]);
        this.hitBox[2] = hitRect[2];
        this.hitBox[3] = hitRect[3];
    }

    static void startFlash(int centerX, int centerY, boolean fadeOut, int layer) {
        flashFadeOut = fadeOut;
        flashActive = true;
        flashPhase = (byte) (flashFadeOut ? 10 : 0);
        flashCenterX = (short) centerX;
        flashCenterY = (short) centerY;
    }

    void drawFlash() {
        if (!flashActive) {
            return;
        }
        for (int ray = 0; ray < 4; ray++) {
            Draw.drawArc(Draw.KIND_ARC, flashCenterX - 320, flashCenterY - 320, 640, 640, 30 + 120 * ray + flashPhase * 75, 30, true, 20,
                    frameIndex < 2 ? 16772966 : frameIndex < 4 ? 16775351 : frameIndex % 2 == 0 ? 16777215 : 16775351, frameIndex < 2 ? 40 : 1000);
        }
        int radius = 1 + 50 * Math.max(0, flashPhase - 3);
        Draw.drawArc(Draw.KIND_ARC, flashCenterX - radius, flashCenterY - radius, radius + radius, radius + radius, 0, 360, true, 20,
                frameIndex < 2 ? 16772966 : frameIndex < 4 ? 16775351 : frameIndex % 2 == 0 ? 16777215 : 16775351, frameIndex < 2 ? 40 : 1000);
        if (flashFadeOut) {
            if (--flashPhase <= 0) {
                flashActive = false;
                flashPhase = 0;
            }
        } else if (flashPhase < 10 && ++flashPhase == 10) {
            flashPhase = 15;
        }
    }

    /**
     * The facing a script ("setDir", "setenemyDir") last asked for; facing is set to it at the
     * same time.
     */
    int nextFacing;
    /**
     * Set by the script command "addShowNum", which also stores the number in lastDamage.
     */
    boolean showNumber;
    /**
     * One byte of the roster entry kept in the save record (written and read back with the other
     * party fields); nothing else reads it yet.
     */
    byte status;
}
