/*
 * Drives the in-game menu screens with key presses in one shared game, then checks the game's
 * static state after each action: party slots, bag counts, hero stats, skill data, task lists and
 * popup text. The class setup starts the game once and records the first roster and lock flags,
 * which the last test compares against after a second new game. openScreen, usePotion, equip and
 * unequip replay fixed key paths and assert the screen state at each stage, so a changed menu
 * layout fails at the step that moved. backToField runs after every test, and several tests rely
 * on what earlier ones in name order left behind, such as the swapped formation.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (state 29) and its screens, each opened from the field with the keys of a new
 * game. All tests share one game: each starts and ends on the field at the start tile (9,20).
 * Two people in the village give what the screens act on: the teacher (10,19) runs groupstart,
 * the traveler (8,19) lets hero 1 join, gives materials 15 and 16 and adds tasks 0 and 1. The
 * tests run in name order so that the skill tree is still closed when skillTreeIsClosed... runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Menu entry indexes. openScreen presses DOWN this many times from the top entry before OK, so
     * TASK_LOG takes five DOWN presses.
     */
    static final int STATUS = 0, FORMATION = 1, BAG = 2, SKILL_TREE = 3, CRAFTING = 4, TASK_LOG = 5;

    /**
     * Party slots right after the first opening event. zANewGame... expects a second new game to
     * restore exactly this order.
     */
    static byte[] firstRoster;
    /**
     * One copy of the skill lock flags for each of the HEROES heroes, taken at the start and
     * compared row by row after the fresh game.
     */
    static byte[][] firstLocks = new byte[FighterTable.HEROES][];

    @BeforeClass
    public static void newGameToField() {
        GameHarness.newGameToField();
        // Cloned because the formation test swaps partySlots in place; a kept reference would
        // always equal itself in the final check.
        firstRoster = (byte[]) Clock.partySlots.clone();
        for (int h = 0; h < firstLocks.length; h++) {
            // Each row is cloned on its own, since copying only the outer array would still share
            // the rows the game changes.
            firstLocks[h] = (byte[]) FighterTable.skillLockFlags[h].clone();
        }
    }

    @Test
    public void bagRefusesAPotionAtFullHp() {
        Fighter hero = GameWorld.fighters[GameWorld.party_ids[0]];
        // This is a precondition: this test sorts before bagUsesAPotion, which lowers hp, so the
        // hero is still untouched here.
        assertEquals(hero.maxHp, hero.hp);
        int potions = GameHarness.bagCount(1, 0);
        usePotion(0);
        assertEquals("\u8be5\u89d2\u8272\u8840\u6ee1\uff0c\u65e0\u987b\u7528\u836f", Clock.popupLines[0]);
        assertEquals(hero.maxHp, hero.hp);
        // A refused use consumes nothing: the potion count (item flag 1, id 0) is unchanged.
        assertEquals(potions, GameHarness.bagCount(1, 0));
    }

    @Test
    public void bagUsesAPotion() {
        Fighter hero = GameWorld.fighters[GameWorld.party_ids[0]];
        // As after a fight: 金创药 heals 50.
        hero.hp = hero.maxHp - 60;
        int potions = GameHarness.bagCount(1, 0);
        usePotion(0);
        // Traced: maxHp - 60 + 50 = maxHp - 10. A starting hp within 50 of full would let a cap at
        // maxHp hide a wrong heal amount.
        assertEquals(hero.maxHp - 10, hero.hp);
        assertEquals(potions - 1, GameHarness.bagCount(1, 0));
        assertEquals(31, Clock.screenState);
        // Back on the potions tab, rebuilt: the shown count drops and OK opens the options again.
        assertEquals(1, Clock.frameCount);
        assertEquals(GameWorld.items[0].name, Clock.instance.itemNames[0]);
        // itemCounts[1] holds the counts for tab 1, and entry 0 is the potion, so the list was
        // rebuilt after the use.
        assertEquals(potions - 1, Clock.instance.itemCounts[1][0]);
        // The result popup drops keys, so the OK below would be lost if it were sent while the
        // popup still shows.
        GameHarness.untilNoPopup();
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(35, Clock.screenState);
    }

    @Test
    public void craftingMakesTheRecipeItem() {
        // meet runs the traveler's event only once, so every test that needs the traveler may call
        // it whatever ran before.
        GameHarness.meet(GameHarness.LEFT);
        int made = GameHarness.bagCount(1, 42);
        openScreen(CRAFTING, 49);
        // Tab 0, first recipe: item 42 from one 兽骨 (15) and one 铁矿石 (16).
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals("\u83b7\u5f97" + GameWorld.items[42].name, Clock.popupLines[0]);
        assertEquals(made + 1, GameHarness.bagCount(1, 42));
        // Both counts reach 0, so the recipe takes one of each and the bag held one of each before
        // crafting.
        assertEquals(0, GameHarness.bagCount(1, 15));
        assertEquals(0, GameHarness.bagCount(1, 16));
    }

    @Test
    public void craftingRefusesWithoutMaterials() {
        openScreen(CRAFTING, 49);
        // Tab 1 recipes take 铁矿石 (16) and 兽皮 (17); nobody gives 兽皮.
        GameHarness.pressAndWait(GameHarness.RIGHT);
        int made = GameHarness.bagCount(1, 47);
        int ore = GameHarness.bagCount(1, 16);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // The refusal is read from requirementPopupShown rather than popupLines.
        assertTrue(Clock.instance.requirementPopupShown);
        assertEquals(made, GameHarness.bagCount(1, 47));
        // A failed recipe consumes none of the materials it does have, so the ore count stays as
        // it was.
        assertEquals(ore, GameHarness.bagCount(1, 16));
    }

    @Test
    public void formationSwapsTwoMembers() {
        // The traveler joins as hero 1, which gives the party the second member to swap with.
        GameHarness.meet(GameHarness.LEFT);
        byte first = Clock.partySlots[0];
        byte second = Clock.partySlots[1];
        openScreen(FORMATION, 48);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.RIGHT);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertTrue(Clock.instance.confirmDialog);
        // As in unequip, LEFT moves the confirm dialog to the choice that applies the swap before
        // OK.
        GameHarness.pressAndWait(GameHarness.LEFT);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(second, Clock.partySlots[0]);
        assertEquals(first, Clock.partySlots[1]);
        // The swap must reach both partySlots and party_ids, because other screens read the party
        // through party_ids.
        assertEquals(second, GameWorld.party_ids[0]);
        assertEquals(first, GameWorld.party_ids[1]);
    }

    @Test
    public void skillTreeIsClosedUntilGroupstart() {
        // A closed skill tree leaves the menu open (state 29) and only shows a popup.
        openScreen(SKILL_TREE, 29);
        assertEquals("\u6b64\u529f\u80fd\u672a\u5f00\u542f!", Clock.popupLines[0]);
        toField();
        GameHarness.meet(GameHarness.RIGHT);
        // After the teacher's groupstart, the same entry opens the tree (state 50).
        openScreen(SKILL_TREE, 50);
    }

    @Test
    public void skillTreeLearnsANodeAndConsumesItsItems() {
        GameHarness.meet(GameHarness.RIGHT);
        int heroId = GameWorld.party_ids[0];
        Fighter hero = GameWorld.fighters[heroId];
        int attack = hero.attack;
        int wood = GameHarness.bagCount(1, 10);
        int herb = GameHarness.bagCount(1, 11);
        openScreen(SKILL_TREE, 50);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // Node 0: one 木材 (10) and one 灵草 (11) per upgrade, attack + 1.
        GameHarness.pressAndWait(GameHarness.FIRE);
        // skillData[hero][node][3] counts the upgrades still left. It starts at SKILL_UPGRADES and
        // drops by one per upgrade, so one upgrade leaves SKILL_UPGRADES - 1.
        assertEquals(FighterTable.SKILL_UPGRADES - 1, FighterTable.skillData[heroId][0][3]);
        assertEquals(wood - 1, GameHarness.bagCount(1, 10));
        assertEquals(herb - 1, GameHarness.bagCount(1, 11));
        assertEquals(attack + 1, hero.attack);
    }

    @Test
    public void skillTreeRefusesANodeAboveTheHeroLevel() {
        GameHarness.meet(GameHarness.RIGHT);
        int heroId = GameWorld.party_ids[0];
        int wood = GameHarness.bagCount(1, 10);
        openScreen(SKILL_TREE, 50);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // Node 6 needs level 20; the heroes are level 1.
        GameHarness.pressAndWait(GameHarness.DOWN);
        // Two DOWN presses from node 0 reach node 6 in the tree's cursor layout.
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals("\u9700\u8981\u7b49\u7ea720-39\u7ea7", Clock.instance.requirementLines[0]);
        // A refused node keeps all its remaining upgrades, and the wood check below shows that no
        // item was taken.
        assertEquals(FighterTable.SKILL_UPGRADES, FighterTable.skillData[heroId][6][3]);
        assertEquals(wood, GameHarness.bagCount(1, 10));
        // OK closes the message; the back key is ignored while it shows.
        GameHarness.pressAndWait(GameHarness.FIRE);
    }

    @Test
    public void skillTreeShowsTheFirstMembersNodesOpenAtItsLevel() {
        // formationSwapsTwoMembers has put the traveler first.
        int heroId = GameWorld.party_ids[0];
        Fighter hero = GameWorld.fighters[heroId];
        byte level = hero.charLevel;
        // Node 6 needs level 20 and node 3 upgraded once.
        hero.charLevel = 20;
        // One fewer remaining upgrade makes node 3 count as upgraded once. The finally block
        // restores it and the level for later tests and the fresh-game check.
        FighterTable.skillData[heroId][3][3]--;
        try {
            openScreen(SKILL_TREE, 50);
            // The lock flag is worked out again when the screen opens, and 0 means node 6 is open.
            assertEquals(0, FighterTable.skillLockFlags[heroId][6]);
        } finally {
            hero.charLevel = level;
            FighterTable.skillData[heroId][3][3]++;
        }
    }

    @Test
    public void statusEquipsAnAccessoryBesideAWeapon() {
        Fighter hero = GameWorld.fighters[GameWorld.party_ids[0]];
        int defense = hero.defense;
        openScreen(STATUS, 33);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // Puts the weapon, equipment 0, into the highlighted weapon slot first, so the accessory
        // is then equipped beside a filled slot.
        equip(0);
        // Accessory slot: 布衣 (defence + 3).
        GameHarness.pressAndWait(GameHarness.RIGHT);
        equip(3);
        // equipSlots[slot][2] holds the equipped id: slot 1 has the cloth piece (3) and slot 0
        // still has the weapon (0).
        assertEquals(3, hero.equipSlots[1][2]);
        assertEquals(0, hero.equipSlots[0][2]);
        // Only the accessory changes defence, so the weapon has none to add.
        assertEquals(defense + 3, hero.defense);
        assertEquals(0, GameHarness.bagCount(0, 3));
        assertEquals(0, GameHarness.bagCount(0, 0));
        // Unequips the accessory, moves LEFT to the weapon slot and unequips that, which returns
        // both pieces to the bag and leaves the hero as found.
        unequip();
        GameHarness.pressAndWait(GameHarness.LEFT);
        unequip();
        assertEquals(defense, hero.defense);
        assertEquals(1, GameHarness.bagCount(0, 3));
        assertEquals(1, GameHarness.bagCount(0, 0));
    }

    @Test
    public void statusWeaponSlotListsNoArmour() {
        openScreen(STATUS, 33);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // Weapon slot, equip: the bag lists 木剑 (kind 0) but not 布衣 (kind 1).
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(31, Clock.screenState);
        // The bag also holds equipment 3, so this single entry shows the weapon slot's list is
        // filtered by kind.
        assertEquals(1, Clock.instance.itemNames.length);
        assertEquals(GameWorld.equips[0].name, Clock.instance.itemNames[0]);
    }

    @Test
    public void taskLogShowsTheAddedTasksAndTheFinishedOne() {
        GameHarness.meet(GameHarness.LEFT);
        openScreen(TASK_LOG, 47);
        assertEquals(2, Clock.instance.itemNames.length);
        assertEquals(Clock.instance.taskNames[0], Clock.instance.itemNames[0]);
        assertEquals(Clock.instance.taskNames[1], Clock.instance.itemNames[1]);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // OK on the second entry opens its detail and keeps the cursor there. The next OK closes
        // the detail again.
        assertEquals(1, Clock.instance.taskDetailShown);
        assertEquals(1, Clock.instance.cursorIndex);
        GameHarness.pressAndWait(GameHarness.FIRE);
        toField();
        // Task 0 (go and look outside the village) is done on reaching the road; then back.
        GameHarness.walkToTheRoad();
        GameHarness.until("task 0 to finish", 100, new GameHarness.Condition() {
            public boolean holds() {
                // Event flag 21 marks task 0 finished once the road is reached.
                return SceneLoader.eventFlags[21] == 1;
            }
        });
        GameHarness.step(GameHarness.LEFT);
        // Leaving the road passes through state 1 before the village field (7) shows again.
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
        // Reverses walkToTheRoad's path (down 3, right 10). The step above already walked one tile
        // left, so 9 more make the 10.
        GameHarness.walk(GameHarness.LEFT, 9);
        GameHarness.walk(GameHarness.UP, 3);
        openScreen(TASK_LOG, 47);
        // The current tab now lists only task 1. RIGHT switches to the tab of finished tasks,
        // which lists task 0.
        assertEquals(1, Clock.instance.itemNames.length);
        assertEquals(Clock.instance.taskNames[1], Clock.instance.itemNames[0]);
        GameHarness.pressAndWait(GameHarness.RIGHT);
        assertEquals(1, Clock.instance.itemNames.length);
        assertEquals(Clock.instance.taskNames[0], Clock.instance.itemNames[0]);
    }

    @Test
    public void bagRefusesToDiscardAnUndroppablePiece() {
        openScreen(BAG, 31);
        // Tab 3 (equipment), 布衣 (not droppable), discard, yes.
        GameHarness.pressAndWait(GameHarness.LEFT);
        // Searches for the piece by name with at most five DOWN presses, since its row in the list
        // is not fixed.
        for (int i = 0; i < 5 && !GameWorld.equips[3].name.equals(Clock.instance.itemNames[Clock.instance.cursorIndex]); i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(35, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.DOWN);
        // The second option, discard, opens the yes/no confirmation (state 36).
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(36, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.LEFT);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals("\u4e0d\u53ef\u4e22\u5f03", Clock.popupLines[0]);
        // The piece is still in the bag after the refusal.
        assertEquals(1, GameHarness.bagCount(0, 3));
    }

    @Test
    public void zANewGameAfterReturningToTheTitleStartsFresh() {
        // The traveler and the teacher have been met, skillTreeLearnsANode... upgraded node 0 and
        // taskLog... finished task 0.
        GameHarness.meet(GameHarness.LEFT);
        GameHarness.meet(GameHarness.RIGHT);
        assertTrue(Clock.growthMenuEnabled);
        assertTrue(Clock.currentTaskCount > 0);
        // The slot ids 0 and 1 add up to 1 whichever order the formation test left them in, so
        // both first members are in place before the reset.
        assertEquals(1, Clock.partySlots[0] + Clock.partySlots[1]);
        GameHarness.returnToTitle();
        // The new game starts in the same process without restarting the emulator, so any static
        // state the game does not reset itself would fail the checks below.
        GameHarness.chooseNewGame();
        GameHarness.openingToControl();
        assertArrayEquals(firstRoster, Clock.partySlots);
        assertEquals(0, Clock.currentTaskCount);
        assertEquals(0, Clock.finishedTaskCount);
        assertFalse(Clock.growthMenuEnabled);
        for (int h = 0; h < FighterTable.HEROES; h++) {
            assertArrayEquals(firstLocks[h], FighterTable.skillLockFlags[h]);
            for (int skill = 0; skill < FighterTable.SKILLS; skill++) {
                // Every skill of every hero must have all of its upgrades left again, including
                // node 0 that an earlier test upgraded.
                assertEquals(FighterTable.SKILL_UPGRADES, FighterTable.skillData[h][skill][3]);
            }
        }
    }

    @After
    public void backToField() {
        // Runs after each test, including a failed one, so the next test's openScreen starts from
        // the field with control.
        toField();
    }

    /** Bag, tab 1 (potions), down to the item, "use", confirmed on the first party member. */
    static void usePotion(int itemId) {
        openScreen(BAG, 31);
        GameHarness.pressAndWait(GameHarness.RIGHT);
        // Searches for the item by name with at most five DOWN presses. The assertion below then
        // fails if the item was never reached.
        for (int i = 0; i < 5 && !GameWorld.items[itemId].name.equals(Clock.instance.itemNames[Clock.instance.cursorIndex]); i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        assertEquals(GameWorld.items[itemId].name, Clock.instance.itemNames[Clock.instance.cursorIndex]);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(35, Clock.screenState);
        // The second option, use, opens the target choice (state 37). The final OK confirms the
        // first member.
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(37, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.FIRE);
    }

    /** Status screen, highlighted slot: take the piece from the bag's list. */
    static void equip(int equipId) {
        // OK opens the slot's options, and the second option opens the bag list (state 31)
        // filtered for that slot.
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(31, Clock.screenState);
        for (int i = 0; i < 5 && !GameWorld.equips[equipId].name.equals(Clock.instance.itemNames[Clock.instance.cursorIndex]); i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        // In the piece's own options, the second one puts it on and returns to the status screen
        // (state 33).
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(33, Clock.screenState);
    }

    /** Status screen, highlighted slot: the popup's third option (unequip), then yes. */
    static void unequip() {
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        // The third option asks for confirmation (state 57). LEFT then OK takes the answer that
        // removes the piece.
        assertEquals(57, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.LEFT);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(33, Clock.screenState);
    }

    /** Opens the in-game menu from the field and selects an entry. */
    static void openScreen(int entry, int state) {
        // Pages any leftover text first, because an open popup or message timer would drop the
        // LEFT_SOFT press.
        GameHarness.waitForControl();
        GameHarness.pressAndWait(GameHarness.LEFT_SOFT);
        GameHarness.untilState(29, 50);
        for (int i = 0; i < entry; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.untilState(state, 50);
    }

    /** Backs out to the field with the right soft key. */
    static void toField() {
        // Goes back at most ten times, waiting for control before each press so that a showing
        // popup cannot swallow the back key.
        for (int i = 0; i < 10 && Clock.screenState != 7; i++) {
            GameHarness.waitForControl();
            GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        }
        // Fails the test if ten back presses still have not reached the field.
        GameHarness.untilState(7, 50);
        GameHarness.waitForControl();
    }
}
