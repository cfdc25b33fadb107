import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The debug editor (EditorScreen), opened from the field with the # key of a new game. All tests
 * share one game and start on the field with the editor closed; they run in name order so that
 * the scene jump comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
    static final int KEY_POUND = 35, KEY_1 = 49, KEY_3 = 51;
    static final int ADD_MONEY = 6, ADD_EXPERIENCE = 7, SET_LEVEL = 1, COMMON = 5, SPEED_SWITCH = 2, MINE_SWITCH = 4;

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
    public void addExperienceGivesEachPartyMemberTenThousand() {
        GameHarness.meet(GameHarness.LEFT);
        assertEquals(2, GameWorld.party_ids.length);
        int[] before = new int[2];
        for (int i = 0; i < 2; i++) {
            before[i] = totalExperience(GameWorld.fighters[GameWorld.party_ids[i]]);
        }
        openEntry(ADD_EXPERIENCE);
        for (int i = 0; i < 2; i++) {
            assertEquals(before[i] + 10000, totalExperience(GameWorld.fighters[GameWorld.party_ids[i]]));
        }
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
    }

    /** The experience a member has gained: the reach of each level risen, plus the rest. */
    static int totalExperience(Fighter member) {
        int total = member.experience;
        for (int level = 1; level < member.charLevel; level++) {
            total += GameWorld.instance.expToNextLevel(level);
        }
        return total;
    }

    @Test
    public void gameSpeedSwitchLetsKeysOneAndThreeChangeTheFrameDelay() {
        openSwitch(SPEED_SWITCH);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(KEY_3);
        assertEquals(90, GameMIDlet.frameDelay);
        GameHarness.pressAndWait(KEY_1);
        GameHarness.pressAndWait(KEY_1);
        assertEquals(30, GameMIDlet.frameDelay);
        // Off again: the keys leave the delay alone.
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(KEY_3);
        assertEquals(30, GameMIDlet.frameDelay);
        GameMIDlet.frameDelay = 10;
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
    }

    @Test
    public void poundKeyOpensTheEditorOverTheField() {
        MapObject hero = GameWorld.actors[GameWorld.controlledActor];
        int y = hero.posY;
        GameHarness.pressAndWait(KEY_POUND);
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
        openSwitch(MINE_SWITCH);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertFalse(EditorScreen.active);
        GameWorld.editorBombDisabled = false;
        GameHarness.frames(2);
        assertTrue(GameWorld.editorBombDisabled);
        // Switch it off again for the other tests.
        openSwitch(MINE_SWITCH);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.frames(2);
        assertFalse(GameWorld.editorBombDisabled);
    }

    @Test
    public void rightSoftKeyClosesTheEditorAndTheFieldTakesKeysAgain() {
        GameHarness.pressAndWait(KEY_POUND);
        assertTrue(EditorScreen.active);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertFalse(EditorScreen.active);
        assertEquals(7, Clock.screenState);
        MapObject hero = GameWorld.actors[GameWorld.controlledActor];
        int y = hero.posY;
        GameHarness.step(GameHarness.UP);
        assertEquals(y - 16, hero.posY);
        GameHarness.step(GameHarness.DOWN);
        assertEquals(y, hero.posY);
    }

    @Test
    public void setLevelWithThreeDigitsJumpsToThatScene() {
        assertEquals(1, GameWorld.currentSceneId);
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
        assertEquals(2, GameWorld.currentSceneId);
        assertEquals(2, GameWorld.mapIndex);
    }

    /** Opens the editor's 常用功能 with the cursor on the given switch. */
    static void openSwitch(int index) {
        openEntry(COMMON);
        for (int i = 0; i < index; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
    }

    /** Opens the editor and chooses a main menu entry. */
    static void openEntry(int entry) {
        GameHarness.pressAndWait(KEY_POUND);
        assertTrue(EditorScreen.active);
        for (int i = 0; i < entry; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
    }
}
