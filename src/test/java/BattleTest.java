import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles, entered the way the game does: a new game, the field, and the bandit in the village
 * (tile (12,16)), whose script queues two enemies and runs setBattle. All tests share one game and
 * run in name order: those up to b end on the field in front of the bandit, cA loses and ends on
 * the title, dW starts a new game and wins the road's last battle, eT starts a new game with the
 * traveler in the party.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void newGameToTheBandit() {
        // The opening event shows its pages and gives the gold and the potions.
        GameHarness.newGameToField();
        assertTrue(GameWorld.gold > 0);
        GameHarness.walk(GameHarness.RIGHT, 3);
        GameHarness.walk(GameHarness.UP, 3);
    }

    @Test
    public void aScriptedBattleIsWonWithTheAttackKeyAndReturnsToTheField() {
        talkToTheBandit();
        assertEquals(1, Stage.allies.length);
        assertEquals(2, Stage.enemies.length);
        assertEquals(enemiesMaxHp(), enemiesHp());
        // The player's attack key, with steps towards the nearest enemy, lowers the enemies' hp.
        for (int i = 0; i < 200 && enemiesHp() == enemiesMaxHp(); i++) {
            GameHarness.fightStep();
        }
        assertTrue(enemiesHp() < enemiesMaxHp());
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        assertEquals(0, enemiesHp());
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
        assertTrue(GameWorld.fighters[GameWorld.party_ids[0]].hp > 0);
    }

    @Test
    public void aSkillAndTheSecondAttackLowerTheEnemiesHp() {
        talkToTheBandit();
        strikeWith(49, 8);
        strikeWith(50, 15);
        GameHarness.fightToTheEnd();
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
    }

    @Test
    public void aWonBattleRaisesTheLevelOfAMemberWhoseExperienceReachesTheNext() {
        Fighter member = GameWorld.fighters[GameWorld.party_ids[0]];
        int reach = member.nextLevelExp;
        int maxHp = member.maxHp;
        int attack = member.attack;
        member.experience = reach - 1;
        talkToTheBandit();
        int gained = 0;
        for (int i = 0; i < Stage.enemies.length; i++) {
            gained += Stage.enemies[i].experience;
        }
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        assertEquals(2, member.charLevel);
        assertEquals(gained - 1, member.experience);
        assertTrue(member.nextLevelExp > reach);
        assertTrue(member.maxHp > maxHp && member.attack > attack);
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
    }

    /**
     * Walks to the nearest enemy and strikes with key until a blow of that key's action lowers
     * the enemies' hp. An enemy's blow breaks the action off, so the player's energy is refilled
     * for each try.
     */
    static void strikeWith(int key, int action) {
        Fighter player = Stage.allies[GameWorld.playerIndex];
        int hp = enemiesHp();
        for (int i = 0; i < 300; i++) {
            if (player.state == 0 || player.state == 12) {
                player.energy = player.maxEnergy;
                GameHarness.fightStep(key);
            } else {
                GameHarness.frame();
            }
            if (enemiesHp() < hp && player.state == action) {
                return;
            }
            hp = enemiesHp();
        }
        throw new AssertionError("no blow of action " + action + " hit");
    }

    @Test
    public void bAPotionUsedInBattleHealsTheChosenMember() {
        talkToTheBandit();
        final Fighter player = Stage.allies[GameWorld.playerIndex];
        GameHarness.until("the player hurt", 3000, new GameHarness.Condition() {
            public boolean holds() {
                return player.hp <= player.maxHp - 50;
            }
        });
        int potions = GameHarness.bagCount(1, 0);
        // The left soft key opens the bag on the potions tab once the player is free to act.
        for (int i = 0; i < 50 && Clock.screenState != 31; i++) {
            GameHarness.press(GameHarness.LEFT_SOFT);
        }
        assertEquals(31, Clock.screenState);
        assertEquals(GameWorld.items[0].name, Clock.instance.itemNames[0]);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(35, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // 金创药 works on one member: the battle resumes with the target choice (phase 21).
        assertEquals(19, Clock.screenState);
        assertEquals(21, Stage.phase);
        int hp = player.hp;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Math.min(player.maxHp, hp + 50), player.hp);
        assertEquals(potions - 1, GameHarness.bagCount(1, 0));
        assertEquals(1, Stage.phase);
        GameHarness.fightToTheEnd();
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
    }

    @Test
    public void bBAnAllysBuffCastAgainWhileItRunsEndsOnTheUnbuffedValues() {
        // Hero 3 joins as an AI ally with support 1 (acts for members below 30% hp) in place of
        // blocking; its slot 1 skill buffs allies[0] by 5% for 100 ticks and is ready again after
        // 30. Slot 0 is kept on cooldown, so the skill rolls reach slot 1, and with range 0 its
        // target is never too close for a skill. At level 50 hero 0 has attack 108 and defense
        // 54 (buffed 113 and 56).
        Fighter member = GameWorld.fighters[0];
        int level = member.charLevel;
        member.setCharLevel(50);
        assertEquals(108, member.attack);
        assertEquals(54, member.defense);
        GameWorld.party_ids = new byte[] {0, 3};
        byte[] tactics = Clock.instance.memberTactics[3];
        Clock.instance.memberTactics[3] = new byte[] {0, 1, 0};
        try {
            talkToTheBandit();
            final Fighter player = Stage.allies[0];
            final Fighter ally = Stage.allies[1];
            assertEquals(3, ally.characterId);
            ally.range = 0;
            int left = player.buffTimer;
            boolean renewed = false;
            for (int i = 0; i < 3000 && !renewed; i++) {
                keepTheFightGoing(player, ally);
                renewed = left > 0 && player.buffTimer > left;
                left = player.buffTimer;
            }
            assertTrue(renewed);
            assertEquals(113, player.attack);
            assertEquals(56, player.defense);
            // The ally's slot 1 stays on cooldown now, so the buff runs out.
            for (int i = 0; i < 300 && player.buffTimer > 0; i++) {
                ally.cooldowns[1] = 0;
                keepTheFightGoing(player, null);
            }
            assertEquals(0, player.buffTimer);
            assertEquals(108, player.attack);
            assertEquals(54, player.defense);
            GameHarness.fightToTheEnd();
            GameHarness.untilState(7, 300);
            GameHarness.waitForControl();
        } finally {
            GameWorld.party_ids = new byte[] {0};
            Clock.instance.memberTactics[3] = tactics;
            member.setCharLevel(level);
        }
    }

    /**
     * Both sides back to full hp, then the player walks towards the nearest enemy, which keeps
     * the fight in the camera's view, or one frame passes. The ally, if given, keeps its slot 1
     * skill ready.
     */
    static void keepTheFightGoing(Fighter player, Fighter ally) {
        player.hp = player.maxHp;
        for (int i = 0; i < Stage.enemies.length; i++) {
            Stage.enemies[i].hp = Stage.enemies[i].maxHp;
        }
        if (ally != null) {
            ally.hp = ally.maxHp;
            ally.energy = ally.maxEnergy;
            ally.cooldowns[0] = 0;
        }
        int distance = GameHarness.nearestEnemy().posX - player.posX;
        if (distance > 50) {
            GameHarness.press(GameHarness.RIGHT);
        } else if (distance < -50) {
            GameHarness.press(GameHarness.LEFT);
        } else {
            GameHarness.frame();
        }
    }

    @Test
    public void bCAGrabOfId24HitOnItsLastFramesShowsEveryFighterAgain() {
        // The first enemy becomes id 24 in its grab (state 9), on frame 16 of 20: from there to
        // frame 19 only the grabbed member and id 24 are drawn, and no ally AI runs.
        talkToTheBandit();
        final Fighter enemy = Stage.enemies[0];
        final byte kind = enemy.characterId;
        final byte[][] grab = FighterTable.actionFrames[24][9];
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                FighterTable.actionFrames[24][9] = FighterTable.steps(20, 2);
                enemy.characterId = 24;
                enemy.setAction((byte) 9);
                enemy.frameIndex = 16;
            }
        });
        GameHarness.until("the grab's last frames", 10, new GameHarness.Condition() {
            public boolean holds() {
                return Fighter.inCutscene;
            }
        });
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                enemy.takeHit(1, 0, false, false);
            }
        });
        GameHarness.frames(4);
        boolean hidden = Fighter.inCutscene;
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                enemy.characterId = kind;
                FighterTable.actionFrames[24][9] = grab;
                Fighter.inCutscene = false;
            }
        });
        assertFalse(hidden);
        GameHarness.fightToTheEnd();
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
    }

    @Test
    public void cALostBattleEndsOnTheGameOverScreenAndAKeyReturnsToTheTitle() {
        talkToTheBandit();
        // The player does nothing and the enemies win: the revive offer (24), then the right soft
        // key declines it.
        GameHarness.untilState(24, 6000);
        assertEquals(2, Stage.battleResult);
        assertEquals("\u539f\u5730\u590d\u6d3b", SmsPayment.names[SmsPayment.current]);
        assertEquals(0, Stage.allies[0].hp);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.untilState(8, 100);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.untilState(2, 100);
    }

    @Test
    public void dWinningTheLastBattleShowsTheEndingAndReturnsToTheTitle() {
        // A new game, and the road: the bandit chief at (2,16), whose won battle sets his flag
        // (40) and runs the ending event (gameOver).
        GameHarness.newGameToField();
        GameHarness.walkToTheRoad();
        GameHarness.walk(GameHarness.UP, 2);
        GameHarness.step(GameHarness.RIGHT);
        GameHarness.talkTo(19);
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        GameHarness.untilState(16, 600);
        GameHarness.untilState(2, 100);
    }

    @Test
    public void eTheAutoPotionAIUsesNoEquipmentRows() {
        // A new game; the traveler (hero 1) joins, with 自动吃药 (0) in his 吃药 column, and the
        // bag keeps only its equipment rows.
        GameHarness.newGameToField();
        GameHarness.meet(GameHarness.LEFT);
        Clock.instance.memberTactics[1][1] = 0;
        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][1] == 1) {
                GameWorld.bagRows[i][0] = 0;
            }
        }
        assertTrue(GameHarness.bagCount(0, 0) > 0);
        byte[][] bag = GameHarness.bagCopy();
        GameHarness.walk(GameHarness.RIGHT, 3);
        GameHarness.walk(GameHarness.UP, 3);
        talkToTheBandit();
        assertEquals(2, Stage.allies.length);
        Stage.allies[GameWorld.playerIndex].hp /= 2;
        GameHarness.frames(300);
        for (int i = 0; i < bag.length; i++) {
            assertArrayEquals("bag row " + i, bag[i], GameWorld.bagRows[i]);
        }
    }

    /** Talks to the bandit (standing below him, facing up) and waits for the running battle. */
    static void talkToTheBandit() {
        GameHarness.talkTo(19);
        GameHarness.until("the fight", 100, new GameHarness.Condition() {
            public boolean holds() {
                return Stage.phase == 1 && SceneLoader.playerControl;
            }
        });
    }

    static int enemiesHp() {
        int hp = 0;
        for (int i = 0; i < Stage.enemies.length; i++) {
            hp += Stage.enemies[i].hp;
        }
        return hp;
    }

    static int enemiesMaxHp() {
        int hp = 0;
        for (int i = 0; i < Stage.enemies.length; i++) {
            hp += Stage.enemies[i].maxHp;
        }
        return hp;
    }
}
