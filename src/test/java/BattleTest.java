import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles, entered the way the game does: a new game, the field, and the bandit in the village
 * (tile (12,16)), whose script queues two enemies and runs setBattle. All tests share one game and
 * run in name order: the first two end on the field in front of the bandit, the third loses and
 * ends on the title, the fourth starts a new game and wins the road's last battle, the fifth
 * starts a new game with the traveler in the party.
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
        assertEquals(1, Stage.teamA.length);
        assertEquals(2, Stage.teamB.length);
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
        int reach = member.reach;
        int maxHp = member.maxHp;
        int attack = member.attack;
        member.combo = reach - 1;
        talkToTheBandit();
        int gained = 0;
        for (int i = 0; i < Stage.teamB.length; i++) {
            gained += Stage.teamB[i].combo;
        }
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        assertEquals(2, member.speed);
        assertEquals(gained - 1, member.combo);
        assertTrue(member.reach > reach);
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
        Fighter player = Stage.teamA[GameWorld.playerIndex];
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
        final Fighter player = Stage.teamA[GameWorld.playerIndex];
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
    public void cALostBattleEndsOnTheGameOverScreenAndAKeyReturnsToTheTitle() {
        talkToTheBandit();
        // The player does nothing and the enemies win: the revive offer (24), then the right soft
        // key declines it.
        GameHarness.untilState(24, 6000);
        assertEquals(2, Stage.battleResult);
        assertEquals("\u539f\u5730\u590d\u6d3b", SmsPayment.names[SmsPayment.current]);
        assertEquals(0, Stage.teamA[0].hp);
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
        Clock.instance.slotSettings[1][1] = 0;
        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][1] == 1) {
                GameWorld.tasks[i][0] = 0;
            }
        }
        assertTrue(GameHarness.bagCount(0, 0) > 0);
        byte[][] bag = GameHarness.bagCopy();
        GameHarness.walk(GameHarness.RIGHT, 3);
        GameHarness.walk(GameHarness.UP, 3);
        talkToTheBandit();
        assertEquals(2, Stage.teamA.length);
        Stage.teamA[GameWorld.playerIndex].hp /= 2;
        GameHarness.frames(300);
        for (int i = 0; i < bag.length; i++) {
            assertArrayEquals("bag row " + i, bag[i], GameWorld.tasks[i]);
        }
    }

    /** Talks to the bandit (standing below him, facing up) and waits for the running battle. */
    static void talkToTheBandit() {
        GameHarness.talkTo(19);
        GameHarness.until("the fight", 100, new GameHarness.Condition() {
            public boolean holds() {
                return Stage.phase == 1 && SceneLoader.loaded;
            }
        });
    }

    static int enemiesHp() {
        int hp = 0;
        for (int i = 0; i < Stage.teamB.length; i++) {
            hp += Stage.teamB[i].hp;
        }
        return hp;
    }

    static int enemiesMaxHp() {
        int hp = 0;
        for (int i = 0; i < Stage.teamB.length; i++) {
            hp += Stage.teamB[i].maxHp;
        }
        return hp;
    }
}
