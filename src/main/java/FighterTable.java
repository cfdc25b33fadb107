/**
 * The game's static data tables: UI clip rectangles, the skill tree, sprite and animation sheets,
 * stats and names. Every table is built here when the class loads, so no loader has to fill it.
 * The data is placeholder data: blank art is cut with small rectangles ({0, 0, 8, 8}), every
 * animation shows frame 0, and all party members and enemy kinds share plain numbers.
 *
 * Layouts:
 * - clip rectangle: {x, y, w, h}
 * - sprite frame: a list of 5-value pieces {clipIndex, x, y, xWhenMirrored, transform}
 * - animation step: {frameNo, mirror, durationTicks, xOff, xOffMirrored, yOff}, offsets stored
 *   negated
 * - statTable row: [0] team, [1] character id, [2] level, [3] maxHp, [4] energy / block delay,
 *   [6] costBase, [7] attack, [8] defense, [9] experience, [11] skillPower
 * - skillData row: [0] level class 20/40/99, [1] large tile, [2] icon * 2, [3] upgrades left,
 *   [4] prerequisite count, [5..10] (skill, limit) pairs
 */
public final class FighterTable {
    /** Party members are ids 0 to 4. */
    static final int HEROES = 5;
    /** Skills per hero; the same 15 as Clock's skillNames/skillDescriptions/skillMaxLevels/skillCostCounts. */
    static final int SKILLS = 15;
    /** Upgrades per skill, the starting value of skillData column 3. */
    static final byte SKILL_UPGRADES = 3;
    /** Rows of the id-indexed tables (party ids, enemy variants up to 72, character ids, map kinds). */
    static final int IDS = 80;
    /** Effect sheets: effect types run to 99 and are read at type + 1. */
    static final int SHEETS = 101;
    static final int ACTIONS = 32;
    static final int MAP_ANIMS = 59;
    static final int FRAMES = 40;
    static final int CLIPS = 24;

    /** Character id of the enemy variants with an even id; odd ids use ENEMY_B. */
    static final byte ENEMY_A = 9;
    static final byte ENEMY_B = 11;

    // ---------------------------------------------------------------- shared blank sheet

    /** One piece per frame, clip 0 at the origin. */
    static byte[][] blankFrames = new byte[FRAMES][];
    /** Every clip is the 8x8 square at the image's top left corner. */
    static byte[][] blankClips = rects(CLIPS);

    // ---------------------------------------------------------------- UI clip tables

    // Clock reads these six from /data/gy, cz, sd, xt, zd and zc.bin at start-up; until then
    // they are blank clips.
    /** Clips on image 135; rows 0-2, 10-12, 16-18, 21-30 are read. */
    static byte[][] uiClips = rects(32);
    /** Skill tile clips on image 133; rows 6-8 are read. */
    static byte[][] skillTileClips = rects(9);
    /** Arrow clips on image 137; rows 0, 2 and 4 are read. */
    static byte[][] arrowClips = rects(6);
    static byte[][] sTable2 = rects(4);
    static byte[][] hTable = rects(4);
    static byte[][] iTable = rects(4);
    /** Shop tab banners on image 261, tabs 0 to 4. */
    static byte[][] bannerRects = rects(5);

    // ---------------------------------------------------------------- skill tree

    /** [hero][row][3]: skill id in each grid cell, -1 = empty. */
    static byte[][][] skillGrid = new byte[HEROES][SKILLS / 3][3];
    /** [hero][skill][11], see the class comment. Column 3 is changed by upgrades and saved. */
    static byte[][][] skillData = new byte[HEROES][SKILLS][11];
    /** A pristine copy of skillData, read when a new game resets column 3. */
    static byte[][][] defaultSkillData = new byte[HEROES][SKILLS][11];
    /** Puts each skill's upgrades left (skillData column 3) back to defaultSkillData's. */
    static void resetUpgrades() {
        for (int h = 0; h < skillData.length; h++) {
            for (int s = 0; s < skillData[h].length; s++) {
                skillData[h][s][3] = defaultSkillData[h][s][3];
            }
        }
    }

    /** Opens the skills of level class 20 (defaultSkillData column 0) and locks the rest. */
    static void resetLocks() {
        for (int h = 0; h < skillLockFlags.length; h++) {
            for (int s = 0; s < skillLockFlags[h].length; s++) {
                skillLockFlags[h][s] = (byte) (defaultSkillData[h][s][0] == 20 ? 0 : 1);
            }
        }
    }

    /** [hero][skill]: 1 = locked, 0 = open. Saved. */
    static byte[][] skillLockFlags = new byte[HEROES][SKILLS];
    /** [hero][skill]: copy of skillData column 3 written to the save. */
    static byte[][] savedUpgradesLeft = new byte[HEROES][SKILLS];
    /** [hero][icon][4]: icon rectangle on image 18 + hero; icon = skillData column 2 / 2. */
    static byte[][][] skillIconRects = new byte[HEROES][SKILLS][];
    /** [hero][skill]: (item id, count) pairs paid per upgrade; Clock.skillCostCounts says how many. */
    static byte[][][] skillCosts = new byte[HEROES][SKILLS][8];
    /** [hero][skill][17]: added to Fighter.stats per upgrade. */
    static byte[][][] skillBonus = new byte[HEROES][SKILLS][17];
    /** [hero][skill][4]: grid cell reached by up, down, left, right; -1 = none. */
    static byte[][][] skillLinks = new byte[HEROES][SKILLS][4];
    /** Short copies of heroBaseStats columns, built by Clock at startup. */
    static short[][] heroStatSummary = new short[HEROES][7];
    /** [hero][12] party stats, in statTable's column layout. */
    static short[][] heroBaseStats = new short[HEROES][12];

    // ---------------------------------------------------------------- items

    /** Materials (item ids): skill upgrades take A and B, recipes C, D and E. */
    static final byte MATERIAL_A = 10;
    static final byte MATERIAL_B = 11;
    static final byte MATERIAL_C = 15;
    static final byte MATERIAL_D = 16;
    static final byte MATERIAL_E = 17;
    /** [item id]: (material item id, count) pairs, 4 or 6 bytes. */
    static byte[][] recipes = new byte[IDS][];
    /** [task id]: the task log's description of taskNames[task id]. */
    static String[] taskDescriptions = new String[IDS];
    /** [hero][equipment slot]: equipment kinds (equips[..].equipType) the slot takes. */
    static byte[][][] slotEquipTypes = new byte[HEROES][6][];

    // ---------------------------------------------------------------- portraits

    /** [portrait - 1][portraitVariant]: face index, -1 = none. */
    static byte[][] portraitFaces = new byte[12][8];
    /** [portrait - 1][portraitVariant]: distance of a right-aligned portrait from the right edge. */
    static byte[][] portraitRightOffsets = new byte[12][8];

    // ---------------------------------------------------------------- sprite and animation sheets

    /** Effect sheets, [sheet] -> frames. */
    static byte[][][] effectFrames = new byte[SHEETS][][];
    /** Effect sheets, [sheet] -> clip rectangles. */
    static byte[][][] effectClips = new byte[SHEETS][][];
    /** Effect animations, [sheet][sequence][step][6]. Sequence 0 plays the effect. */
    static byte[][][][] effectAnims = new byte[SHEETS][][][];
    /** Type 10 effect: [step][2] x offsets. */
    static byte[][] effectOffsets = new byte[52][2];

    static byte[][] fxFrames = blankFrames;
    static byte[][] fxClips = blankClips;

    /** Battle characters, [character id] -> frames and clip rectangles. */
    static byte[][][] charFrames = new byte[IDS][][];
    static byte[][][] charClips = new byte[IDS][][];
    /** [character id or map kind][action][frame][6]; entry 32 is set to entry 6 at startup. */
    static byte[][][][] actionFrames = new byte[IDS][][][];
    /** [character id][drawn frame][0]: body width. */
    static byte[][][] frameWidths = new byte[IDS][][];

    /** Map objects, [kind][anim][frame][6]; mapObjectClips/mapObjectFrames null = whole image. */
    static byte[][][][] animFrames = new byte[IDS][][][];
    static byte[][][] mapObjectClips = new byte[IDS][][];
    static byte[][][] mapObjectFrames = new byte[IDS][][];

    /** Weapon trails, [row][frame][5 or 10] {x facing 1, x facing 3, height, frame, layer}; -100 = none. */
    static byte[][] hitOffsets = new byte[FRAMES][5];
    static byte[][][] hero0TrailPos = new byte[4][FRAMES][5];
    static byte[][][] hero2TrailPos = new byte[4][FRAMES][5];
    static byte[][][] hero4TrailPos = new byte[4][FRAMES][10];
    /** Weapon sprite per sound set and drawn frame; column 3 (or 8) -2 = none, -1 = plain image. */
    static byte[][][] weaponPos = new byte[12][FRAMES][10];

    // Sheets replaced by Fighter.loadCharacter.
    static byte[][] hero0TrailClips = blankClips;
    static byte[][] hero0TrailFrames = blankFrames;
    static byte[][] hero2TrailClips = blankClips;
    static byte[][] hero2TrailFrames = blankFrames;
    static byte[][] hero4TrailClips = blankClips;
    static byte[][] hero4TrailFrames = blankFrames;

    // ---------------------------------------------------------------- stats and names

    static short[][] statTable = new short[IDS][12];
    static short[][] statBases = new short[IDS][];
    static byte[][] statGrowths = new byte[IDS][];
    static String[] displayNames = {"\u89d2\u82721", "\u89d2\u82722", "\u89d2\u82723", "\u89d2\u82724", "\u89d2\u82725"};
    static String[] variantNames = new String[IDS];
    static byte[][] variantData = new byte[IDS][];

    static {
        int i;
        int j;
        for (i = 0; i < FRAMES; i++) {
            blankFrames[i] = new byte[] {0, 0, 0, 0, 0};
        }

        // Skill tree: skill s sits in row s / 3, column s % 3, so its grid cell is s.
        for (int h = 0; h < HEROES; h++) {
            for (int s = 0; s < SKILLS; s++) {
                skillGrid[h][s / 3][s % 3] = (byte) s;
                // Below the first row a skill needs the one above it upgraded once.
                byte[] flags = {(byte) (s < 6 ? 20 : s < 12 ? 40 : 99), 0, (byte) (s * 2), SKILL_UPGRADES, (byte) (s < 3 ? 0 : 1), (byte) (s < 3 ? 0 : s - 3), SKILL_UPGRADES - 1, 0, 0, 0, 0};
                for (j = 0; j < flags.length; j++) {
                    skillData[h][s][j] = flags[j];
                    defaultSkillData[h][s][j] = flags[j];
                }
                savedUpgradesLeft[h][s] = SKILL_UPGRADES;
                skillIconRects[h][s] = new byte[] {0, 0, 8, 8};
                skillCosts[h][s] = new byte[] {MATERIAL_A, 1, MATERIAL_B, 1};
                skillBonus[h][s][2] = 1;
                skillLinks[h][s][0] = (byte) (s >= 3 ? s - 3 : -1);
                skillLinks[h][s][1] = (byte) (s + 3 < SKILLS ? s + 3 : -1);
                skillLinks[h][s][2] = (byte) (s % 3 > 0 ? s - 1 : -1);
                skillLinks[h][s][3] = (byte) (s % 3 < 2 ? s + 1 : -1);
            }
        }
        resetLocks();

        for (i = 0; i < IDS; i++) {
            recipes[i] = new byte[] {MATERIAL_C, 1, MATERIAL_D, 1};
            taskDescriptions[i] = "\u4efb\u52a1" + i + "\uff1a\u53bb\u6751\u5916\u770b\u770b\u3002";
        }
        // The products of crafting tabs 1 and 2 (Clock.craftProducts) take D and E, and C, D and E.
        byte[] tab1 = {47, 48, 49, 7, 8, 2};
        byte[] tab2 = {50, 51, 52, 10, 11, 12, 13, 14};
        for (i = 0; i < tab1.length; i++) {
            recipes[tab1[i]] = new byte[] {MATERIAL_D, 1, MATERIAL_E, 1};
        }
        for (i = 0; i < tab2.length; i++) {
            recipes[tab2[i]] = new byte[] {MATERIAL_C, 1, MATERIAL_D, 1, MATERIAL_E, 1};
        }
        for (int h = 0; h < HEROES; h++) {
            for (j = 0; j < slotEquipTypes[h].length; j++) {
                slotEquipTypes[h][j] = new byte[] {(byte) j};
            }
        }
        for (i = 0; i < portraitRightOffsets.length; i++) {
            for (j = 0; j < portraitRightOffsets[i].length; j++) {
                portraitRightOffsets[i][j] = 60;
            }
        }

        // Effect sheets: one blank sheet, four-step animations, except type 10 (sheet 11, 52
        // steps through effectOffsets) and type 17 (sheet 18, ended by step 55).
        for (i = 0; i < SHEETS; i++) {
            effectFrames[i] = blankFrames;
            effectClips[i] = blankClips;
            effectAnims[i] = new byte[8][][];
            for (j = 0; j < 8; j++) {
                effectAnims[i][j] = steps(4, 1);
            }
        }
        effectAnims[11][0] = steps(52, 1);
        effectAnims[18][0] = steps(56, 1);

        // Battle characters and map kinds: every action present, all showing frame 0. Party
        // actions run 16 frames, so attacks reach their hit frames.
        byte[][] heroAction = steps(16, 1);
        byte[][] otherAction = steps(8, 2);
        byte[][] widths = new byte[FRAMES][];
        for (i = 0; i < FRAMES; i++) {
            widths[i] = new byte[] {16};
        }
        byte[][] mapAnim = steps(4, 2);
        for (i = 0; i < IDS; i++) {
            charFrames[i] = blankFrames;
            charClips[i] = blankClips;
            frameWidths[i] = widths;
            actionFrames[i] = new byte[ACTIONS][][];
            for (j = 0; j < ACTIONS; j++) {
                actionFrames[i][j] = i < HEROES ? heroAction : otherAction;
            }
            animFrames[i] = new byte[MAP_ANIMS][][];
            for (j = 0; j < MAP_ANIMS; j++) {
                animFrames[i][j] = mapAnim;
            }
        }
        // Battle bodies: a 24 by 48 piece from posY down, where the body box (Fighter.bodyHeight)
        // and the attack boxes lie. An attack shows the frame whose attack box the fighter has
        // (Fighter.setHitboxFrame): heroes 0, 2 and 4 in action 13 (frames 10, 12, 8) and in the
        // second attack, action 15 (frames 13, 21, 11), in steps 2-3, 7-8 and 12-13, one blow
        // before each combo cancel point (frames 4-5, 8-11 and 13-20); enemy kind ENEMY_A in
        // action 13 (frame 12) in steps 3-4, shifted so that its box lies in front of it (enemy
        // boxes start at the sprite's left edge). ENEMY_B shoots in
        // action 13 instead. A hero's flinch (action 2) is short, so the player can strike back
        // between two enemy attacks. Enemy steps last 2 ticks, as effects and shots start on the
        // first tick of a step (frameTimer == duration - 1).
        byte[][] bodyClips = {{0, 0, 24, 48}};
        byte[] heroHitFrames = {10, 0, 12, 0, 8};
        byte[] heroSecondFrames = {13, 0, 21, 0, 11};
        for (i = 0; i < HEROES; i++) {
            charClips[i] = bodyClips;
            actionFrames[i][13] = steps(16, 1);
            actionFrames[i][15] = steps(16, 1);
            for (j = 2; j < 16; j += 5) {
                actionFrames[i][13][j][0] = actionFrames[i][13][j + 1][0] = heroHitFrames[i];
                actionFrames[i][15][j][0] = actionFrames[i][15][j + 1][0] = heroSecondFrames[i];
            }
            actionFrames[i][2] = steps(4, 1);
        }
        charClips[ENEMY_A] = charClips[ENEMY_B] = bodyClips;
        actionFrames[ENEMY_A][13] = steps(8, 2);
        for (i = 3; i < 5; i++) {
            actionFrames[ENEMY_A][13][i][0] = 12;
            actionFrames[ENEMY_A][13][i][3] = 45;
            actionFrames[ENEMY_A][13][i][4] = -55;
        }

        // No weapon trails; weapon sprites show frame 0 with no second sprite.
        for (i = 0; i < FRAMES; i++) {
            for (j = 0; j < 4; j++) {
                hero0TrailPos[j][i][0] = -100;
                hero2TrailPos[j][i][0] = -100;
                hero4TrailPos[j][i][0] = -100;
            }
            for (j = 0; j < weaponPos.length; j++) {
                weaponPos[j][i][5] = -2;
                weaponPos[j][i][8] = -2;
            }
        }

        // Stats: party ids 0-4, then enemy variants of two kinds.
        for (i = 0; i < IDS; i++) {
            short[] row;
            if (i < HEROES) {
                row = new short[] {0, (short) i, 1, 100, 20, 0, 0, 10, 5, 0, 0, 0};
                for (j = 0; j < 12; j++) {
                    heroBaseStats[i][j] = row[j];
                }
            } else {
                row = new short[] {1, i % 2 == 0 ? ENEMY_A : ENEMY_B, 1, 30, 5, 0, 5, 6, 2, 10, 0, 4};
            }
            for (j = 0; j < 12; j++) {
                statTable[i][j] = row[j];
            }
            statBases[i] = new short[] {100, 10, 5, 10, 0};
            statGrowths[i] = new byte[] {12, 2, 1, 2, 0};
            variantNames[i] = "\u654c\u4eba";
        }
    }

    /** n clip rectangles {0, 0, 8, 8}. */
    static byte[][] rects(int n) {
        byte[][] table = new byte[n][];
        for (int i = 0; i < n; i++) {
            table[i] = new byte[] {0, 0, 8, 8};
        }
        return table;
    }

    /** An animation of n steps of frame 0, each lasting the given ticks. */
    static byte[][] steps(int n, int ticks) {
        byte[][] table = new byte[n][];
        for (int i = 0; i < n; i++) {
            table[i] = new byte[] {0, 0, (byte) ticks, 0, 0, 0};
        }
        return table;
    }
}
