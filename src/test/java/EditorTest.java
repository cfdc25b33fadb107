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
        GameHarness.newGameToField();
    }

    @Test
    public void addMoneyAddsTenThousandGold() {
        int gold = GameWorld.gold;
        openEntry(ADD_MONEY);
        assertEquals(gold + 10000, GameWorld.gold);
        assertTrue(EditorScreen.active);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void keySevenOpensTheEditorOverTheField() {
        MapObject hero = GameWorld.actors[GameWorld.giveItem];
        int y = hero.posY;
        GameHarness.pressAndWait(KEY_7);
        assertTrue(EditorScreen.active);
        assertEquals(7, Clock.screenState);
        // The editor takes the keys: DOWN moves its cursor, not the hero.
        GameHarness.pressAndWait(GameHarness.DOWN);
        assertEquals(y, hero.posY);
        assertEquals(-1, hero.state);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void monitorSwitchAppliesEveryFrameAfterClosing() {
        openEntry(COMMON);
        for (int i = 0; i < MINE_SWITCH; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertFalse(EditorScreen.active);
        GameWorld.flagVoid = false;
        GameHarness.frames(2);
        assertTrue(GameWorld.flagVoid);
        // Switch it off again for the other tests.
        openEntry(COMMON);
        for (int i = 0; i < MINE_SWITCH; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.frames(2);
        assertFalse(GameWorld.flagVoid);
    }

    @Test
    public void rightSoftKeyClosesTheEditorAndTheFieldTakesKeysAgain() {
        GameHarness.pressAndWait(KEY_7);
        assertTrue(EditorScreen.active);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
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
        GameHarness.pressAndWait(GameHarness.RIGHT);
        GameHarness.pressAndWait(GameHarness.RIGHT);
        GameHarness.pressAndWait(GameHarness.UP);
        GameHarness.pressAndWait(GameHarness.UP);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertFalse(EditorScreen.active);
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        assertEquals(2, GameWorld.phase);
        assertEquals(2, GameWorld.mapIndex);
    }

    /** Opens the editor and chooses a main menu entry. */
    static void openEntry(int entry) {
        GameHarness.pressAndWait(KEY_7);
        assertTrue(EditorScreen.active);
        for (int i = 0; i < entry; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
    }
}
