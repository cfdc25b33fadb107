import java.util.Vector;

/**
 * The real-time battle, also reached as GameWorld.battleStage. The state is static; GameWorld's
 * battleStage field holds a Stage object, so game.battleStage.x and Stage.x reach the same
 * members. allies is the party (allies[GameWorld.playerIndex] is the player's fighter) and
 * enemies the other side. Each Fighter updates and draws itself; the stage builds the teams, lands
 * the attack boxes and shots, reads the keys of the player's fighter and decides the result.
 */
public final class Stage {
    /** The party, set by setTeams. */
    static Fighter[] allies;
    /** The enemies, set by setTeams. */
    static Fighter[] enemies;
    /**
     * A Stage object of its own (GameWorld.setupBattle makes the one in battleStage); SmsPayment
     * calls setPhase through it. The state is static, so both reach the same phase.
     */
    static Stage controller = new Stage();
    /**
     * Rows 0 to 2 are the party slots and 3 + n the enemies, as {x, y}. A row left at 0, 0 takes
     * the default place. The scripts initRole and initEmy fill them before a battle.
     */
    static short[][] startPositions = new short[3 + 8][2];
    /**
     * 1 normal fighting, 2 cooldowns frozen, 5 and 6 paused, 9 an item sequence, 16 scripted.
     */
    static byte stageMode = 1;
    /**
     * 0 starting, 1 running, 18 ending (units update, the turn does not advance), 21 choosing the
     * target of an item, 9 applying an item to targetList, 6, 12 and 16 back from a menu.
     */
    static byte phase = 0;
    static byte battleState = 0;
    static boolean acceptInput = true;
    static boolean cutsceneOn = false;
    static boolean lockFlag = false;
    static boolean switchLock = false;
    static boolean switchReady = false;
    static boolean markerHidden = false;
    static boolean battleMenuOpen = false;
    static boolean battleRequested = false;
    static boolean showBattleEffects = true;
    static boolean focusOnAlly = true;
    static boolean dirty = false;
    static boolean hideGaugeLabel = false;
    static boolean hasSkill = false;
    /** The bag was opened from the battle. */
    static boolean usingItem = false;
    static boolean selectingTarget = false;
    /** Floor line: fighters stand on it and their shadows are drawn on it. */
    static int groundY = 250;
    /** Right bound of the battle field. */
    static int stageWidth = 600;
    /** The camera's right bound in levels 19 and 21; the same width as stageWidth. */
    static int pixelWidth = 600;
    static byte focusIndex = 0;
    static short cameraOffset = 0;
    static int stageTimer = 0;
    static int sparkIndex = 0;
    static byte[][] sparkPoints = new byte[28][3];
    static byte[][] flashOffsets = new byte[12][1];
    static byte[][] sparkleOffsets = new byte[14][6];
    /** Battle background image by TileMap.battleBgId. */
    static short[] backgroundIds = {1, 299, 302};
    static byte battleBackground = -1;
    /** 0 while fighting, 1 won, 2 lost. */
    static int battleResult = 0;
    static int lastRetaliator = 0;
    static byte[] targetList = new byte[0];
    static int targetIndex = 0;
    static int targetScroll = 0;
    static int itemTab = 0;
    /** The item chosen in the bag for use in battle. */
    static byte itemId = -1;
    /**
     * Energy costs per character id: [0] combo continue, [1] to [4] skill slots 0 to 3 (actions 8
     * to 11), [5] block.
     */
    static byte[][] costTable = {
        {2, 10, 15, 20, 30, 5},
        {2, 10, 15, 20, 30, 5},
        {2, 10, 15, 20, 30, 5},
        {2, 10, 15, 20, 30, 5},
        {2, 10, 15, 20, 30, 5}};
    /**
     * Flying shots. Entry layout: {kind, x, y, vx, vy, damage to the party, damage to enemies, age,
     * side}.
     */
    static Vector shots = new Vector();
    /** Ticks a shot lives. */
    static final int SHOT_LIFE = 30;
    /** Ticks the last blows play before the result screen. */
    static final int END_DELAY = 30;
    /** 0 while the party is updated or drawn, 1 for the enemies: the side a new shot belongs to. */
    static byte activeSide = 0;
    /** Per side and slot, the state and frame whose attack box already hit, or -1. */
    static int[][] hitMarks = {new int[0], new int[0]};
    static boolean ending = false;
    static int resultTimer = 0;

    // ==================== TEAMS ====================

    /**
     * Sets the two teams.
     */
    static void setTeams(Fighter[] party, Fighter[] foes) {
        allies = party;
        enemies = foes;
        hitMarks = new int[][] {new int[party.length], new int[foes.length]};
        for (int i = 0; i < party.length; i++) {
            hitMarks[0][i] = -1;
        }
        for (int i = 0; i < foes.length; i++) {
            hitMarks[1][i] = -1;
        }
    }

    /**
     * Builds the battle: the party from GameWorld.fighters by GameWorld.party_ids (empty slots -1
     * are skipped) and the enemies from GameWorld.enemyQueue (queueEnemy), each at its start
     * position, then resets the battle flags. The start positions are used up; the caller clears
     * the queue.
     */
    static void initTeams() {
        int count = 0;
        for (int i = 0; i < GameWorld.party_ids.length; i++) {
            if (GameWorld.party_ids[i] != -1) {
                count++;
            }
        }
        Fighter[] party = new Fighter[count];
        int slot = 0;
        for (int i = 0; i < GameWorld.party_ids.length; i++) {
            if (GameWorld.party_ids[i] != -1) {
                Fighter fighter = new Fighter(GameWorld.instance);
                fighter.teamSlot = (byte) slot;
                fighter.loadCharacter(GameWorld.party_ids[i]);
                // The tactics chosen on the formation screen (48) drive the member's AI.
                fighter.tactics = Clock.instance.memberTactics[GameWorld.party_ids[i]];
                place(fighter, slot, 40 + (count - 1 - slot) * 30);
                party[slot] = fighter;
                slot++;
            }
        }
        Fighter[] foes = new Fighter[GameWorld.enemyQueue.length];
        for (int k = 0; k < foes.length; k++) {
            Fighter fighter = new Fighter(GameWorld.instance);
            fighter.teamSlot = (byte) k;
            fighter.loadVariant(GameWorld.enemyQueue[k]);
            place(fighter, 3 + k, 180 + k * 30);
            foes[k] = fighter;
        }
        setTeams(party, foes);
        for (int i = 0; i < party.length; i++) {
            party[i].enemyIndex = party[i].findTacticTarget();
        }
        if (GameWorld.playerIndex >= party.length) {
            GameWorld.playerIndex = 0;
        }
        startPositions = new short[3 + 8][2];
        shots.removeAllElements();
        phase = 0;
        battleState = 0;
        stageMode = 1;
        stageTimer = 0;
        sparkIndex = 0;
        acceptInput = true;
        cutsceneOn = false;
        lockFlag = false;
        switchLock = false;
        switchReady = false;
        battleResult = 0;
        ending = false;
        resultTimer = 0;
        usingItem = false;
        selectingTarget = false;
        targetIndex = 0;
        itemId = -1;
        GameWorld.battleInProgress = true;
    }

    private static void place(Fighter fighter, int row, int defaultX) {
        fighter.posX = startPositions[row][0] != 0 ? startPositions[row][0] : defaultX;
        fighter.posY = startPositions[row][1] != 0 ? startPositions[row][1] : groundY;
        fighter.screenX = fighter.posX;
        fighter.screenY = fighter.posY;
    }

    // ==================== THE BATTLE LOOP ====================

    /**
     * Draws one side; each fighter chooses its own layer.
     */
    static void drawUnits(Fighter[] side, int layer) {
        if (side == null) {
            return;
        }
        activeSide = (byte) (side == allies ? 0 : 1);
        for (int i = 0; i < side.length; i++) {
            side[i].draw();
        }
    }

    /**
     * One tick of one side: each fighter runs its own state machine, then every attack box that
     * is out lands on the living fighters of the other side, once per attack frame.
     */
    static void updateUnits(Fighter[] side) {
        if (side == null) {
            return;
        }
        int own = side == allies ? 0 : 1;
        activeSide = (byte) own;
        for (int i = 0; i < side.length; i++) {
            side[i].updateState();
        }
        Fighter[] foes = own == 0 ? enemies : allies;
        for (int i = 0; i < side.length; i++) {
            Fighter attacker = side[i];
            if (attacker.hp <= 0 || attacker.hitBox[2] <= 0 || attacker.hitBox[3] <= 0) {
                hitMarks[own][i] = -1;
                continue;
            }
            int mark = attacker.state * 256 + (attacker.drawFrame & 0xff);
            if (hitMarks[own][i] == mark) {
                continue;
            }
            hitMarks[own][i] = mark;
            int damage = attacker.attack;
            if (own == 0 && attacker.state >= 8 && attacker.state <= 11) {
                damage = attacker.damageTable[attacker.state - 8];
            }
            for (int j = 0; j < foes.length; j++) {
                Fighter target = foes[j];
                if (strikes(attacker.hitBox[0], attacker.hitBox[1], attacker.hitBox[2], attacker.hitBox[3], target)) {
                    target.takeHit(damage, 0, false, target.posX > attacker.posX);
                }
            }
        }
    }

    /**
     * Whether the box x, y, w, h reaches the body box of target, a living fighter not in state 29:
     * the test both attack boxes and shots land by.
     */
    static boolean strikes(int x, int y, int w, int h, Fighter target) {
        return target.hp > 0 && target.state != 29
                && Draw.rectsOverlap(x, y, w, h, target.screenX + target.offsetX, target.screenY + target.offsetY, target.bodyWidth, target.bodyHeight);
    }

    /**
     * All enemies down wins and the whole party down loses, after END_DELAY ticks in phase 18 so
     * the last blows play out. A win fades out through state 14 back to the map; a loss shows the
     * revive offer (state 24). A revive during the delay or on the offer resumes the fight. Nothing
     * is decided while a script has control.
     */
    static void checkResult() {
        if (allies == null || enemies == null || !SceneLoader.playerControl) {
            return;
        }
        boolean partyDown = allDown(allies);
        boolean foesDown = allDown(enemies);
        if (!partyDown && !foesDown) {
            if (ending) {
                ending = false;
                battleResult = 0;
                phase = 1;
            }
            resultTimer = 0;
            return;
        }
        if (!ending) {
            ending = true;
            resultTimer = 0;
            phase = 18;
        }
        if (++resultTimer < END_DELAY) {
            return;
        }
        resultTimer = 0;
        GameWorld.battleInProgress = true;
        if (partyDown) {
            battleResult = 2;
            SmsPayment.current = SmsPayment.findIndex(2);
            Clock.setState(Clock.STATE_REVIVE_OFFER);
        } else {
            battleResult = 1;
            gainExperience();
            Clock.setState(Clock.STATE_FADE_TO_BLACK);
        }
    }

    static boolean allDown(Fighter[] side) {
        for (int i = 0; i < side.length; i++) {
            if (side[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each living party member adds the enemies' experience values to its experience in the
     * roster.
     */
    static void gainExperience() {
        int total = 0;
        for (int i = 0; i < enemies.length; i++) {
            total += enemies[i].experience;
        }
        for (int i = 0; i < allies.length; i++) {
            if (allies[i].hp > 0) {
                allies[i].experience += total;
                GameWorld.fighters[allies[i].characterId].experience = allies[i].experience;
                GameWorld.fighters[allies[i].characterId].gainLevels();
            }
        }
    }

    /**
     * The running battle's clock (phase 1 only): the item sequence of stage mode 9 ends after 20
     * ticks, and the shots fly.
     */
    static void advanceBattleClock() {
        stageTimer++;
        if (stageMode == 9 && stageTimer >= 20) {
            stageMode = 1;
        }
        updateShots();
    }

    // ==================== SHOTS ====================

    /**
     * Adds a shot of effect kind at x, y moving vx, vy per tick. damageToParty is its damage to the party and
     * damageToEnemies its damage to the enemies; only the one against the other side of its shooter is used.
     */
    static void spawnShot(Vector list, int kind, int x, int y, int vx, int vy, int damageToParty, int damageToEnemies) {
        list.addElement(new int[] {kind, x, y, vx, vy, damageToParty, damageToEnemies, 0, activeSide});
    }

    static void updateShots() {
        for (int i = 0; i < shots.size(); i++) {
            int[] shot = (int[]) shots.elementAt(i);
            shot[1] += shot[3];
            shot[2] += shot[4];
            shot[7]++;
            boolean spent = shot[7] >= SHOT_LIFE || shot[1] < -60 || shot[1] > stageWidth + 60;
            Fighter[] foes = shot[8] == 0 ? enemies : allies;
            int damage = shot[8] == 0 ? shot[6] : shot[5];
            if (!spent && damage > 0 && foes != null) {
                for (int j = 0; j < foes.length; j++) {
                    Fighter target = foes[j];
                    if (strikes(shot[1] - 10, shot[2] - 10, 20, 20, target)) {
                        target.takeHit(damage, 0, false, shot[3] > 0);
                        spent = true;
                        break;
                    }
                }
            }
            if (spent) {
                shots.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Draws each shot from its effect sheet ("eft" + (kind + 1)), the way SpriteEffects draws
     * effects; a kind without an image is not drawn.
     */
    static void drawShots() {
        for (int i = 0; i < shots.size(); i++) {
            int[] shot = (int[]) shots.elementAt(i);
            byte anim = (byte) (shot[0] + 1);
            short imageId = Draw.findImage("eft" + anim);
            if (imageId == -1 || FighterTable.effectAnims[anim] == null) {
                continue;
            }
            byte[][] steps = FighterTable.effectAnims[anim][0];
            byte frame = steps[shot[7] % steps.length][0];
            boolean flipped = shot[3] < 0;
            if (FighterTable.effectClips[anim] == null) {
                Draw.drawImage(imageId, shot[1], shot[2], 36, (byte) (flipped ? 1 : 0), 1000);
            } else if (FighterTable.effectFrames[anim] == null) {
                Draw.drawClip(imageId, shot[1], shot[2], FighterTable.effectClips[anim][frame], 36, (byte) (flipped ? 1 : 0), 1000);
            } else {
                Draw.drawSprite(imageId, FighterTable.effectFrames[anim], FighterTable.effectClips[anim], shot[1], shot[2], frame, flipped, 1000);
            }
        }
    }

    // ==================== PER FRAME (game.battleStage) ====================

    /**
     * Draws the shots, the party's hp and energy bars, and the target cursor while an item's
     * target is chosen.
     */
    static void drawHud() {
        if (allies == null) {
            return;
        }
        drawShots();
        int x = TileMap.cameraX;
        int y = TileMap.cameraY;
        for (int i = 0; i < allies.length; i++) {
            Fighter fighter = allies[i];
            int rowY = y + 4 + i * 14;
            Draw.drawText(Draw.KIND_TEXT, fighter.displayName, x + 4, rowY, 20, i == GameWorld.playerIndex ? 0xffff00 : 0xffffff, 9500);
            Draw.drawRect(Draw.KIND_RECT, x + 60, rowY + 2, 80, 5, true, 20, 0x400000, 9500);
            Draw.drawRect(Draw.KIND_RECT, x + 60, rowY + 2, fighter.maxHp > 0 ? Math.max(0, fighter.hp) * 80 / fighter.maxHp : 0, 5, true, 20, 0xff2020, 9501);
            Draw.drawRect(Draw.KIND_RECT, x + 60, rowY + 8, 80, 3, true, 20, 0x000040, 9500);
            Draw.drawRect(Draw.KIND_RECT, x + 60, rowY + 8, fighter.maxEnergy > 0 ? Math.max(0, fighter.energy) * 80 / fighter.maxEnergy : 0, 3, true, 20, 0x4080ff, 9501);
        }
        if (phase == 21 && targetIndex < allies.length) {
            Fighter target = allies[targetIndex];
            Draw.drawRect(Draw.KIND_RECT, target.posX - 4, target.posY - target.bodyHeight - 16, 8, 8, true, 20, 0xffff00, 9500);
        }
    }

    /**
     * Every frame of states 19 and 22: the roster follows the party's hp, numbers a script asked
     * for pop up, an area item is applied (phase 9), and the fight resumes after the start or a
     * menu (phases 0, 6, 12, 16).
     */
    static void syncParty() {
        if (allies == null) {
            return;
        }
        for (int i = 0; i < allies.length; i++) {
            GameWorld.fighters[allies[i].characterId].hp = allies[i].hp;
        }
        showNumbers(allies);
        showNumbers(enemies);
        if (phase == 9) {
            applyItemToTargets(itemId);
            usingItem = false;
            phase = 1;
        }
        if (phase == 0 || phase == 6 || phase == 12 || phase == 16) {
            phase = 1;
        }
    }

    static void showNumbers(Fighter[] side) {
        if (side == null) {
            return;
        }
        for (int i = 0; i < side.length; i++) {
            Fighter fighter = side[i];
            if (fighter.showNumber) {
                fighter.showNumber = false;
                GameWorld.showDamage(fighter.characterId < 5 ? 361 : 85, fighter.lastDamage, fighter.posX + fighter.bodyWidth / 4, fighter.posY - fighter.bodyHeight - 10);
            }
        }
    }

    /**
     * True when the whole party is down (after the fade, Clock then ends the game).
     */
    static boolean partyDefeated() {
        return allies != null && allDown(allies);
    }

    static void setPhase(byte newPhase) {
        phase = newPhase;
    }

    // ==================== ITEMS ====================

    /**
     * The item chosen in the bag; Clock then sets phase 21 (choose one member) or 9 (all).
     */
    static void setItem(byte id) {
        itemId = id;
    }

    /**
     * Heals like a pill used from the bag: percentHeal of maxHp plus flatHeal, clamped to maxHp,
     * and freeSkillTimer set to ten ticks per cooldownTurns.
     */
    static void applyItem(Fighter fighter, int id) {
        if (id < 0 || fighter.hp <= 0) {
            return;
        }
        UnitData item = GameWorld.items[id];
        if (item.percentHeal > 0) {
            fighter.hp += fighter.maxHp * item.percentHeal / 100;
        }
        fighter.hp += item.flatHeal;
        fighter.freeSkillTimer = item.cooldownTurns * 10;
        fighter.hp = Math.min(fighter.hp, fighter.maxHp);
    }

    /**
     * Takes one of item id from the bag.
     */
    static void consumeItem(int id) {
        for (int row = 0; row < GameWorld.bagRows.length; row++) {
            if (GameWorld.bagRows[row][0] > 0 && GameWorld.bagRows[row][1] == 1 && GameWorld.bagRows[row][2] == id) {
                GameWorld.takeFromBagRow(row, 1, 19, false);
                return;
            }
        }
    }

    /**
     * The item goes to the allies in targetList: an item sequence launched by the AI (stage mode
     * 9), or an item used on the whole party from the bag (phase 9).
     */
    static void applyItemToTargets(byte id) {
        for (int i = 0; i < targetList.length; i++) {
            applyItem(allies[targetList[i]], id);
        }
    }

    // ==================== KEYS ====================

    /**
     * Keys of state 19. In phase 21 they choose the item's target; in phase 1 they drive the
     * player's fighter: 4/6 walk, 5 attacks (again during the attack to run the combo on), 2 the
     * second attack, 8 blocks, 1/3/7/9 skill slots 0 to 3, the left soft key opens the bag.
     */
    static void handleKey(int key) {
        if (GameWorld.takeInput(key)) {
            return;
        }
        if (allies == null) {
            return;
        }
        if (phase == 21) {
            chooseTarget(key);
            return;
        }
        if (phase != 1 || !SceneLoader.playerControl || stageMode != 1) {
            return;
        }
        Fighter player = allies[GameWorld.playerIndex];
        if (player.hp <= 0) {
            return;
        }
        boolean free = player.state == 0 || player.state == 12;
        switch (key) {
            case Clock.KEY_LEFT:
            case Clock.KEY_4:
                if (free) {
                    player.facing = 3;
                    if (player.state != 12) {
                        player.setAction((byte) 12);
                    }
                }
                break;
            case Clock.KEY_RIGHT:
            case Clock.KEY_6:
                if (free) {
                    player.facing = 1;
                    if (player.state != 12) {
                        player.setAction((byte) 12);
                    }
                }
                break;
            case Clock.KEY_SELECT:
            case Clock.KEY_5:
                if (free) {
                    player.setAction((byte) 13);
                } else if (player.state == 13) {
                    player.longAttack = true;
                }
                break;
            case Clock.KEY_UP:
            case Clock.KEY_2:
                if (free && FighterTable.actionFrames[player.characterId][15] != null) {
                    player.setAction((byte) 15);
                }
                break;
            case Clock.KEY_DOWN:
            case Clock.KEY_8:
                if (free && player.energy >= costTable[player.characterId][5]) {
                    player.setAction((byte) 14);
                }
                break;
            case Clock.KEY_1:
                useSkill(player, 0);
                break;
            case Clock.KEY_3:
                useSkill(player, 1);
                break;
            case Clock.KEY_7:
                useSkill(player, 2);
                break;
            case Clock.KEY_9:
                useSkill(player, 3);
                break;
            case Clock.KEY_SOFT_LEFT:
                if (free) {
                    usingItem = true;
                    // The bag opens on the pills tab (1), where it stays: the tabs are locked
                    // while usingItem is set.
                    itemTab = 1;
                    Clock.instance.buildBagLists();
                    Clock.setState(Clock.STATE_BAG);
                    Clock.frameCount = 1;
                    Clock.instance.buildItemNames();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires skill slot 0 to 3 (action 8 + slot) under the rules the party AI uses: the slot's
     * cooldown refilled, enough energy, specialLevel 1 for slot 2 and 2 for slot 3.
     */
    static void useSkill(Fighter player, int slot) {
        if (player.state != 0 && player.state != 12) {
            return;
        }
        if (player.cooldowns[slot] != player.cooldownLimits[slot] || player.energy < costTable[player.characterId][slot + 1]
                || slot == 2 && player.specialLevel < 1 || slot == 3 && player.specialLevel != 2) {
            return;
        }
        player.setAction((byte) (8 + slot));
        startAttack((byte) slot, player.characterId);
        if (player.freeSkillTimer == 0) {
            player.energy -= costTable[player.characterId][slot + 1];
        }
        player.cooldowns[slot] = 0;
        if (player.energy <= 0) {
            player.energy = 0;
        }
    }

    /**
     * Phase 21: left/right (and up/down) move over the living members, fire uses the item on the
     * chosen one, the right soft key gives up.
     */
    static void chooseTarget(int key) {
        switch (key) {
            case Clock.KEY_UP:
            case Clock.KEY_LEFT:
            case Clock.KEY_2:
            case Clock.KEY_4:
                targetIndex = nextLiving(targetIndex, -1);
                break;
            case Clock.KEY_DOWN:
            case Clock.KEY_RIGHT:
            case Clock.KEY_6:
            case Clock.KEY_8:
                targetIndex = nextLiving(targetIndex, 1);
                break;
            case Clock.KEY_SELECT:
            case Clock.KEY_5:
                if (allies[targetIndex].hp > 0) {
                    applyItem(allies[targetIndex], itemId);
                    consumeItem(itemId);
                    selectingTarget = false;
                    usingItem = false;
                    phase = 1;
                }
                break;
            case Clock.KEY_SOFT_RIGHT:
                selectingTarget = false;
                usingItem = false;
                phase = 1;
                break;
            default:
                break;
        }
    }

    static int nextLiving(int from, int step) {
        int index = from;
        for (int n = 0; n < allies.length; n++) {
            index = (index + step + allies.length) % allies.length;
            if (allies[index].hp > 0) {
                return index;
            }
        }
        return from;
    }

    /**
     * Key release in state 19: the player's fighter stops walking or lowers its block.
     */
    static void handleKeyRelease(int key) {
        if (allies == null || phase != 1) {
            return;
        }
        Fighter player = allies[GameWorld.playerIndex];
        if (player.hp > 0 && (player.state == 12 && !player.movingToDest || player.state == 14)) {
            player.setAction((byte) 0);
        }
    }

    // ==================== OTHER CALLERS ====================

    /**
     * A party skill (slot 0 to 3) starts, from the player's keys or the party AI. Nothing in the
     * battle follows which skill it was, so nothing is kept.
     */
    static void startAttack(byte slot, byte characterId) {
    }

    /**
     * Another enemy wave after breakBattle. No waves are queued in the present code.
     */
    static boolean hasNextWave() {
        return false;
    }

    /**
     * breakBattle's label for the end of the next wave; only asked for when hasNextWave is true,
     * so nothing is kept.
     */
    static void setCallback(ScriptRunner listener, String label) {
    }

    /**
     * After the game-over fade: the battle's leftovers are cleared.
     */
    static void clearLeftovers() {
        shots.removeAllElements();
        startPositions = new short[3 + 8][2];
        battleState = 0;
        ending = false;
        usingItem = false;
        selectingTarget = false;
        stageMode = 1;
    }

    /**
     * The special move unlocked on the skill tree for hero, 1 or 2, or -1 when none is learned.
     * Each hero has two special nodes (the ones Clock's skill screen announces); the number of
     * them upgraded at least once is the special level, new when above the hero's specialLevel.
     */
    static int unlockedSpecial(int hero) {
        int learned = 0;
        for (int i = 0; i < 2; i++) {
            byte node = SPECIAL_NODES[hero][i];
            if (FighterTable.skillData[hero][node][3] < FighterTable.defaultSkillData[hero][node][3]) {
                learned++;
            }
        }
        return learned > GameWorld.fighters[hero].specialLevel ? learned : -1;
    }

    /** [hero]: the two skill nodes that teach special moves 1 and 2. */
    static final byte[][] SPECIAL_NODES = {{3, 7}, {2, 5}, {3, 7}, {3, 6}, {2, 5}};
}
