import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles, entered the way the game does: a new game, the field, and the bandit in the village
 * (tile (12,16)), whose script queues two enemies and runs setBattle. All tests share one game and
 * run in name order: the first two end on the field in front of the bandit, the last one loses and
 * ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void newGameToTheBandit() {
        GameHarness.toTitle();
        press(GameHarness.RIGHT);
        press(GameHarness.FIRE);
        GameHarness.untilState(7, 600);
        // The opening event shows its pages and gives the gold and the potions.
        for (int i = 0; i < 300 && GameWorld.gold == 0; i++) {
            waitForControl();
        }
        assertTrue(GameWorld.gold > 0);
        press(GameHarness.RIGHT);
        press(GameHarness.RIGHT);
        press(GameHarness.RIGHT);
        press(GameHarness.UP);
        press(GameHarness.UP);
        press(GameHarness.UP);
    }

    @Test
    public void aScriptedBattleIsWonWithTheAttackKeyAndReturnsToTheField() {
        talkToTheBandit();
        assertEquals(1, Stage.teamA.length);
        assertEquals(2, Stage.teamB.length);
        assertEquals(enemiesMaxHp(), enemiesHp());
        // The player's attack key, with steps towards the nearest enemy, lowers the enemies' hp.
        for (int i = 0; i < 200 && enemiesHp() == enemiesMaxHp(); i++) {
            fightStep();
        }
        assertTrue(enemiesHp() < enemiesMaxHp());
        fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        assertEquals(0, enemiesHp());
        GameHarness.untilState(7, 300);
        waitForControl();
        assertTrue(GameWorld.fighters[GameWorld.party_ids[0]].hp > 0);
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
        int potions = count(0);
        // The left soft key opens the bag on the potions tab once the player is free to act.
        for (int i = 0; i < 50 && Clock.screenState != 31; i++) {
            GameHarness.press(GameHarness.LEFT_SOFT);
        }
        assertEquals(31, Clock.screenState);
        assertEquals(GameWorld.items[0].name, Clock.instance.itemNames[0]);
        press(GameHarness.FIRE);
        assertEquals(35, Clock.screenState);
        press(GameHarness.DOWN);
        press(GameHarness.FIRE);
        // 金创药 works on one member: the battle resumes with the target choice (phase 21).
        assertEquals(19, Clock.screenState);
        assertEquals(21, Stage.phase);
        int hp = player.hp;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Math.min(player.maxHp, hp + 50), player.hp);
        assertEquals(potions - 1, count(0));
        assertEquals(1, Stage.phase);
        fightToTheEnd();
        GameHarness.untilState(7, 300);
        waitForControl();
    }

    @Test
    public void cALostBattleEndsOnTheGameOverScreenAndAKeyReturnsToTheTitle() {
        talkToTheBandit();
        // The player does nothing and the enemies win: the revive offer (24), then the right soft
        // key declines it.
        GameHarness.untilState(24, 6000);
        assertEquals(2, Stage.battleResult);
        assertEquals(0, Stage.teamA[0].hp);
        press(GameHarness.RIGHT_SOFT);
        GameHarness.untilState(8, 100);
        press(GameHarness.FIRE);
        GameHarness.untilState(2, 100);
    }

    /** Talks to the bandit (standing below him, facing up) and waits for the running battle. */
    static void talkToTheBandit() {
        press(GameHarness.FIRE);
        for (int i = 0; i < 20 && Clock.charNames != null; i++) {
            press(GameHarness.FIRE);
        }
        GameHarness.untilState(19, 200);
        GameHarness.until("the fight", 100, new GameHarness.Condition() {
            public boolean holds() {
                return Stage.phase == 1 && SceneLoader.loaded;
            }
        });
    }

    /** Fights until the battle is decided and its screen is left. */
    static void fightToTheEnd() {
        for (int i = 0; i < 1500 && Clock.screenState == 19; i++) {
            fightStep();
        }
        assertTrue("battle still running", Clock.screenState != 19);
    }

    /** One key: walk to the nearest living enemy, turn to it, or attack it. */
    static void fightStep() {
        Fighter player = Stage.teamA[GameWorld.playerIndex];
        Fighter target = null;
        for (int i = 0; i < Stage.teamB.length; i++) {
            Fighter enemy = Stage.teamB[i];
            if (enemy.hp > 0 && (target == null || Math.abs(enemy.posX - player.posX) < Math.abs(target.posX - player.posX))) {
                target = enemy;
            }
        }
        if (target == null) {
            GameHarness.frame();
            return;
        }
        int distance = target.posX - player.posX;
        if (distance > 50 || distance >= 0 && player.facing != 1) {
            GameHarness.press(GameHarness.RIGHT);
        } else if (distance < -50 || distance < 0 && player.facing != 3) {
            GameHarness.press(GameHarness.LEFT);
        } else {
            GameHarness.press(GameHarness.FIRE);
        }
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

    /**
     * Advances dialogue pages until the player controls the field, no popup shows and no message
     * timer drops the keys.
     */
    static void waitForControl() {
        for (int i = 0; i < 300; i++) {
            if (Clock.charNames != null) {
                press(GameHarness.FIRE);
            } else if (!Clock.gameOver && SceneLoader.loaded && Clock.messageTimer <= 0 && GameWorld.gold > 0) {
                return;
            } else {
                GameHarness.frame();
            }
        }
        throw new AssertionError("no control (screenState " + Clock.screenState + ")");
    }

    static void press(int key) {
        GameHarness.press(key);
        GameHarness.frames(4);
    }

    /** Count of item id in the bag. */
    static int count(int id) {
        int n = 0;
        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][0] != 0 && GameWorld.tasks[i][1] == 1 && GameWorld.tasks[i][2] == id) {
                n += GameWorld.tasks[i][0];
            }
        }
        return n;
    }
}
