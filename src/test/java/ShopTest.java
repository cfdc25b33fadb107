import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shops, selling, the arena and the inn, reached with the keys of a new game: the people on the
 * west side of the village (item merchant (3,14), equipment merchant (3,11), buyer (3,8)) and on
 * the east side (arena host (15,8), innkeeper (15,14)). All tests share one game and run in name
 * order, walking from one person to the next; each leaves its screen back to the field. The
 * opening event gives 1000 gold, 2 木材 (item 10) and 3 招待券 (item 53).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final int TICKET = 53;

    @BeforeClass
    public static void newGameToTheItemMerchant() {
        GameHarness.newGameToField();
        // From the start tile (9,20) to (4,14), facing the item merchant.
        GameHarness.walk(GameHarness.DOWN, 1);
        GameHarness.walk(GameHarness.LEFT, 5);
        GameHarness.walk(GameHarness.UP, 7);
        GameHarness.walk(GameHarness.LEFT, 1);
    }

    @Test
    public void aTheItemShopSellsTwoOfAnItem() {
        GameHarness.talkTo(38);
        int gold = GameWorld.gold;
        int potions = GameHarness.bagCount(1, 0);
        // First entry 金创药 (price 20); UP raises the quantity to 2; OK confirms.
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(39, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.UP);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(gold - GameWorld.items[0].price * 2, GameWorld.gold);
        assertEquals(potions + 2, GameHarness.bagCount(1, 0));
        assertEquals("\u4e70\u5165 " + GameWorld.items[0].name + "\u00d72", Clock.popupLines[0]);
        assertEquals(38, Clock.screenState);
        leave();
    }

    @Test
    public void bTheItemShopRefusesWhenTheGoldIsShort() {
        GameHarness.talkTo(38);
        int gold = GameWorld.gold;
        int bottles = GameHarness.bagCount(1, 4);
        // Fifth entry 百草露 (price 300); DOWN wraps the quantity from 1 to 9: 2700 > the gold.
        for (int i = 0; i < 4; i++) {
            GameHarness.pressAndWait(GameHarness.DOWN);
        }
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.pressAndWait(GameHarness.DOWN);
        assertTrue(GameWorld.items[4].price * 9 > gold);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals("\u94b1\u4e0d\u591f\u4e86", Clock.popupLines[0]);
        assertEquals(gold, GameWorld.gold);
        assertEquals(bottles, GameHarness.bagCount(1, 4));
        leave();
    }

    @Test
    public void bTheItemShopWaitsForOkAfterTheBagRefusedAWholePartyItem() {
        // 清心散 heals every member by 80; the shipped one is for battles (type 2), this one for
        // the field as well (type 3). The bag refuses it while nobody is hurt.
        GameWorld.items[3].type = 3;
        try {
            GameWorld.giveItem(3, 0);
            MenuTest.usePotion(3);
            assertEquals("\u89d2\u8272\u8840\u6ee1\uff0c\u65e0\u987b\u7528\u836f", Clock.popupLines[0]);
        } finally {
            GameWorld.items[3].type = 2;
        }
        MenuTest.toField();
        GameHarness.talkTo(38);
        int gold = GameWorld.gold;
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(39, Clock.screenState);
        assertEquals(gold, GameWorld.gold);
        leave();
    }

    @Test
    public void cTheEquipmentShopSellsAPiece() {
        GameHarness.walk(GameHarness.UP, 3);
        GameHarness.walk(GameHarness.LEFT, 1);
        GameHarness.talkTo(41);
        int gold = GameWorld.gold;
        int swords = GameHarness.bagCount(0, 1);
        // Second entry 铁剑 (equipment 1).
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(42, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(gold - GameWorld.equips[1].price, GameWorld.gold);
        assertEquals(swords + 1, GameHarness.bagCount(0, 1));
        assertEquals(41, Clock.screenState);
        leave();
    }

    @Test
    public void dTheBuyerTakesAWholeStack() {
        GameHarness.walk(GameHarness.UP, 3);
        GameHarness.walk(GameHarness.LEFT, 1);
        GameHarness.talkTo(43);
        // Tab 0 (materials) starts with the two 木材 (value 10): they sell for 10 * 2 / 3.
        assertEquals(GameWorld.items[10].itemName, Clock.instance.itemNames[0]);
        int gold = GameWorld.gold;
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(44, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(gold + GameWorld.items[10].value * 2 / 3, GameWorld.gold);
        assertEquals(0, GameHarness.bagCount(1, 10));
        assertEquals(43, Clock.screenState);
        // The list no longer holds the sold stack.
        assertTrue("the sold stack is still listed", !GameWorld.items[10].itemName.equals(Clock.instance.itemNames[0]));
        leave();
    }

    @Test
    public void eTheArenaRefusesAChallengeWithoutEnoughTickets() {
        // From the buyer (4,8) along row 8 to (14,8), facing the arena host.
        GameHarness.walk(GameHarness.RIGHT, 10);
        GameHarness.talkTo(34);
        // Challenge 7 asks for 4 tickets; the bag holds 3.
        for (int i = 0; i < 7; i++) {
            GameHarness.pressAndWait(GameHarness.RIGHT);
        }
        assertTrue(Clock.instance.ticketCosts[7] > GameHarness.bagCount(1, TICKET));
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals("\u62db\u5f85\u5238\u4e0d\u591f!", Clock.popupLines[0]);
        assertEquals(3, GameHarness.bagCount(1, TICKET));
        assertEquals(34, Clock.screenState);
        leave();
    }

    @Test
    public void fAnArenaWinShowsTheRewardsAndAddsThemToTheBag() {
        GameHarness.talkTo(34);
        // Challenge 0: one ticket, two enemies of kind 8, rewards 3 of item 28 and 3 of item 29.
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(3 - Clock.instance.ticketCosts[0], GameHarness.bagCount(1, TICKET));
        GameHarness.untilState(19, 300);
        GameHarness.until("the fight", 300, new GameHarness.Condition() {
            public boolean holds() {
                return Stage.phase == 1 && SceneLoader.playerControl;
            }
        });
        assertEquals(Clock.instance.challengeEnemies[0].length, Stage.enemies.length);
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        GameHarness.untilState(54, 300);
        GameHarness.frames(2);
        assertEquals("\u83b7\u5f97" + GameWorld.items[28].name, Clock.instance.lines[0]);
        assertEquals("\u83b7\u5f97" + GameWorld.items[29].name, Clock.instance.lines[1]);
        assertEquals(3, GameHarness.bagCount(1, 28));
        assertEquals(3, GameHarness.bagCount(1, 29));
        // Any key, once the short key lock after the fade is over, goes back to the field.
        GameHarness.until("the key lock", 20, new GameHarness.Condition() {
            public boolean holds() {
                return Clock.resumeLockTimer <= 0;
            }
        });
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.untilState(7, 100);
        GameHarness.waitForControl();
    }

    @Test
    public void gAnArenaLossReturnsToTheFieldWithoutGameOver() {
        GameHarness.talkTo(34);
        // Challenge 2: one ticket, six enemies. The player does nothing; the revive offer is
        // declined.
        GameHarness.pressAndWait(GameHarness.RIGHT);
        GameHarness.pressAndWait(GameHarness.RIGHT);
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.untilState(19, 300);
        GameHarness.untilState(24, 6000);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        GameHarness.untilState(7, 200);
        Fighter hero = GameWorld.fighters[GameWorld.party_ids[0]];
        assertEquals(hero.maxHp, hero.hp);
        GameHarness.waitForControl();
    }

    @Test
    public void hTheInnkeeperHealsTheParty() {
        // From the arena spot (14,8) down to (14,14), facing the innkeeper.
        GameHarness.walk(GameHarness.DOWN, 6);
        GameHarness.walk(GameHarness.RIGHT, 1);
        Fighter hero = GameWorld.fighters[GameWorld.party_ids[0]];
        hero.hp = 1;
        GameHarness.pressAndWait(GameHarness.FIRE);
        GameHarness.waitForControl();
        assertEquals(hero.maxHp, hero.hp);
    }

    /** Waits for a popup to close, then goes back to the field with the right soft key. */
    static void leave() {
        GameHarness.untilNoPopup();
        for (int i = 0; i < 3 && Clock.screenState != 7; i++) {
            GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        }
        assertEquals(7, Clock.screenState);
        GameHarness.waitForControl();
    }
}
