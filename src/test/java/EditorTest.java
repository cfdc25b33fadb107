import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The debug editor (EditorScreen), opened from the field with the 7 key of a new game. All tests
 * share one game and start on the field with the editor closed; they run in name order so that
 * the scene jump comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
    static final int KEY_7 = 55;
    static final int ADD_MONEY = 6, SET_LEVEL = 1, COMMON = 5, MINE_SWITCH = 4;

    @BeforeClass
    public static void newGameToField() {
        GameHarness.toTitle();
        press(GameHarness.RIGHT);
        press(GameHarness.FIRE);
        GameHarness.untilState(7, 600);
        GameHarness.until("the opening event", 300, new GameHarness.Condition() {
            public boolean holds() {
                return !SceneLoader.loaded;
            }
        });
        waitForControl();
    }

    @Test
    public void addMoneyAddsTenThousandGold() {
        int gold = GameWorld.gold;
        openEntry(ADD_MONEY);
        assertEquals(gold + 10000, GameWorld.gold);
        assertTrue(EditorScreen.active);
        press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void keySevenOpensTheEditorOverTheField() {
        MapObject hero = GameWorld.actors[GameWorld.giveItem];
        int y = hero.posY;
        press(KEY_7);
        assertTrue(EditorScreen.active);
        assertEquals(7, Clock.screenState);
        // The editor takes the keys: DOWN moves its cursor, not the hero.
        press(GameHarness.DOWN);
        assertEquals(y, hero.posY);
        assertEquals(-1, hero.state);
        press(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void monitorSwitchAppliesEveryFrameAfterClosing() {
        openEntry(COMMON);
        for (int i = 0; i < MINE_SWITCH; i++) {
            press(GameHarness.DOWN);
        }
        press(GameHarness.FIRE);
        press(GameHarness.RIGHT_SOFT);
        press(GameHarness.RIGHT_SOFT);
        assertFalse(EditorScreen.active);
        GameWorld.flagVoid = false;
        GameHarness.frames(2);
        assertTrue(GameWorld.flagVoid);
        // Switch it off again for the other tests.
        openEntry(COMMON);
        for (int i = 0; i < MINE_SWITCH; i++) {
            press(GameHarness.DOWN);
        }
        press(GameHarness.FIRE);
        press(GameHarness.RIGHT_SOFT);
        press(GameHarness.RIGHT_SOFT);
        GameHarness.frames(2);
        assertFalse(GameWorld.flagVoid);
    }

    @Test
    public void rightSoftKeyClosesTheEditorAndTheFieldTakesKeysAgain() {
        press(KEY_7);
        assertTrue(EditorScreen.active);
        press(GameHarness.RIGHT_SOFT);
        assertFalse(EditorScreen.active);
        assertEquals(7, Clock.screenState);
        MapObject hero = GameWorld.actors[GameWorld.giveItem];
        int y = hero.posY;
        GameHarness.step(GameHarness.UP);
        assertEquals(y - 16, hero.posY);
        GameHarness.step(GameHarness.DOWN);
        assertEquals(y, hero.posY);
    }

    @Test
    public void setLevelWithThreeDigitsJumpsToThatScene() {
        assertEquals(1, GameWorld.phase);
        openEntry(SET_LEVEL);
        // Digits 0 0 0, cursor on the first: to the third and up twice gives 002.
        press(GameHarness.RIGHT);
        press(GameHarness.RIGHT);
        press(GameHarness.UP);
        press(GameHarness.UP);
        press(GameHarness.FIRE);
        assertFalse(EditorScreen.active);
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        assertEquals(2, GameWorld.phase);
        assertEquals(2, GameWorld.mapIndex);
    }

    /** Opens the editor and chooses a main menu entry. */
    static void openEntry(int entry) {
        press(KEY_7);
        assertTrue(EditorScreen.active);
        for (int i = 0; i < entry; i++) {
            press(GameHarness.DOWN);
        }
        press(GameHarness.FIRE);
    }

    /** Advances dialogue pages until the player controls the field and no popup shows. */
    static void waitForControl() {
        for (int i = 0; i < 300; i++) {
            if (Clock.charNames != null) {
                press(GameHarness.FIRE);
            } else if (!Clock.gameOver && SceneLoader.loaded) {
                return;
            } else {
                GameHarness.frame();
            }
        }
        throw new AssertionError("no control (screenState " + Clock.screenState + ")");
    }

    static void press(int key) {
        GameHarness.press(key);
        GameHarness.frames(2);
    }
}
