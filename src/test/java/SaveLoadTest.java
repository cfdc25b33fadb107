/*
 * Checks the save and continue round trip through the game's static state in GameWorld and Clock.
 * The first test saves at the save point, then changes gold and the bag by shopping and walks to
 * another scene. It then returns to the title and continues from slot 0, expecting the saved
 * scene, tile, gold, bag, party, level and experience. The second test continues from an empty
 * slot and expects a popup while the screen stays at 27.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SaveLoadTest {
    /**
     * Pixel x to tile column at 16 pixels per tile: posX 224 gives 14.
     */
    private static int tileX() {
        return GameWorld.actors[GameWorld.controlledActor].posX / 16;
    }

    /**
     * The row is one less than posY / 16: posY 192 gives 12 - 1 = 11.
     */
    private static int tileY() {
        return GameWorld.actors[GameWorld.controlledActor].posY / 16 - 1;
    }

    @Test
    public void savedGameContinuesFromTheTitleAsSaved() {
        GameHarness.newGameToField();
        assertEquals("field with control", 7, Clock.screenState);
        // The hero at level 20 with the most experience that level allows.
        GameWorld.fighters[0].setCharLevel(20);
        GameWorld.fighters[0].experience = GameWorld.fighters[0].nextLevelExp - 1;
        // To the save point person and talk: the save screen, slot 0, OK.
        GameHarness.walk(GameHarness.RIGHT, 5);
        GameHarness.walk(GameHarness.UP, 9);
        GameHarness.step(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(12, 50);
        // On the save screen (state 12) FIRE confirms slot 0 and starts the save.
        GameHarness.press(GameHarness.FIRE);
        // The save runs while saveInProgress is set; polling up to 100 frames before checking
        // popupShowing keeps the error check from running too early.
        GameHarness.until("the save to finish", 100, new GameHarness.Condition() {
            public boolean holds() {
                return !Clock.instance.saveInProgress;
            }
        });
        assertEquals("no save error", false, Clock.popupShowing);
        // The snapshot is taken right after the save, so every later assertion compares against
        // the saved values.
        final int gold = GameWorld.gold;
        final byte[][] bag = GameHarness.bagCopy();
        final byte[] party = (byte[]) GameWorld.party_ids.clone();
        final int level = GameWorld.fighters[0].charLevel;
        final int exp = GameWorld.fighters[0].experience;
        assertEquals(14, tileX());
        assertEquals(11, tileY());
        assertEquals("the slot shows the level", level, Clock.slotPartyLevels[0][0]);
        // The right soft key leaves the save screen back to the field.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.untilState(7, 50);
        GameHarness.waitForControl();
        assertEquals("field with control", 7, Clock.screenState);

        // Buy one item at the item shop (gold and bag change), then leave for the mountain road.
        GameHarness.walk(GameHarness.LEFT, 10);
        GameHarness.walk(GameHarness.DOWN, 3);
        GameHarness.step(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the item shop", 50, new GameHarness.Condition() {
            public boolean holds() {
                // FIRE is pressed on each frame that shows dialogue, so the merchant's talk
                // advances until the shop screen (38) opens.
                if (Clock.dialogChars != null) {
                    GameHarness.press(GameHarness.FIRE);
                }
                return Clock.screenState == 38;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(39, 20);
        GameHarness.press(GameHarness.FIRE);
        // Gold now differs from the snapshot, so the gold check after loading holds only if the
        // load restored the saved value.
        assertNotEquals(gold, GameWorld.gold);
        GameHarness.untilNoPopup();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.untilState(7, 50);
        GameWorld.bombDisabled = true; // no field enemies on the road for this walk
        GameHarness.walk(GameHarness.DOWN, 9);
        GameHarness.walk(GameHarness.RIGHT, 15);
        GameHarness.until("the mountain road", 300, new GameHarness.Condition() {
            public boolean holds() {
                return GameWorld.currentSceneId == 2 && Clock.screenState == 7;
            }
        });

        // System menu: return to the title, then continue from slot 0.
        GameHarness.until("control on the road", 300, new GameHarness.Condition() {
            public boolean holds() {
                // FIRE goes through state 26 and any dialogue on the road; returning to the title
                // waits for flag 20, player control and the end of the resume lock.
                if (Clock.screenState == 26 || Clock.dialogChars != null) {
                    GameHarness.press(GameHarness.FIRE);
                }
                return Clock.screenState == 7 && SceneLoader.eventFlags[20] != 0 && SceneLoader.playerControl
                        && Clock.resumeLockTimer <= 0;
            }
        });
        GameHarness.returnToTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(27, 50);
        // FIRE on state 27 loads slot 0; loading back into the field may take up to 800 frames.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(7, 800);

        // The saved scene is 1, not the road's scene 2, so the scene change after the save was not
        // kept.
        assertEquals(1, GameWorld.currentSceneId);
        assertEquals(14, tileX());
        assertEquals(11, tileY());
        assertEquals(gold, GameWorld.gold);
        for (int i = 0; i < bag.length; i++) {
            // Rows are compared one at a time so a failure names the row.
            assertArrayEquals("bag row " + i, bag[i], GameWorld.bagRows[i]);
        }
        assertArrayEquals(party, GameWorld.party_ids);
        assertEquals(level, GameWorld.fighters[0].charLevel);
        assertEquals(exp, GameWorld.fighters[0].experience);
    }

    @Test
    public void emptySlotSaysNoRecordAndStays() {
        GameHarness.toTitle();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(27, 50);
        // With nothing saved in slot 0, a popup appears instead of a load.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(true, Clock.popupShowing);
        assertEquals("\u6ca1\u6709\u8bb0\u5f55", Clock.popupLines[0]);
        GameHarness.untilNoPopup();
        // Once the popup closes the screen is still 27.
        assertEquals(27, Clock.screenState);
    }
}
