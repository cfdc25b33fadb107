import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS mall (state 46), opened from the field with '*', and its SMS page (58). The stand-in has
 * no sms line, so every payment fails; only the test class org.microemu.cldc.sms.Connection, on
 * the test class path alone, lets a send go through while a test sets it paid. All tests share
 * one new game and run in name order, each starting and ending on the field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest {
    static final int STAR = 42;

    @BeforeClass
    public static void newGameToTheField() {
        GameHarness.newGameToField();
    }

    @Test
    public void aAnUnpaidLevelPurchaseFailsAndReturnsToTheMall() {
        int[] levels = levels();
        openMall();
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(58, Clock.screenState);
        GameHarness.pressAndWait(GameHarness.LEFT_SOFT);
        GameHarness.until("发送失败 on the SMS page", 200, new GameHarness.Condition() {
            public boolean holds() {
                return Clock.screenState == 58 && drawn("发送失败");
            }
        });
        GameHarness.untilState(46, 100);
        assertLevels(levels, 0);
        // Row 1 (type 5, two messages) stays unbought.
        assertEquals(2, SmsPayment.remaining[1]);
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertEquals(7, Clock.screenState);
    }

    @Test
    public void bTheGoldItemIsClosedUntilRowFiveIsPaid() {
        openMall();
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(46, Clock.screenState);
        assertEquals("此功能没开启!", Clock.popupLines[0]);
        assertTrue(Clock.popupShowing);
        GameHarness.waitForControl();
        // With row 5 (the full-game unlock) paid, the same choice opens the SMS page for row 0,
        // and its back key returns to the screen that opened the page.
        SmsPayment.remaining[5] = 0;
        try {
            GameHarness.pressAndWait(GameHarness.FIRE);
            assertEquals(58, Clock.screenState);
            assertEquals(0, SmsPayment.current);
            GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
            assertEquals(46, Clock.screenState);
        } finally {
            SmsPayment.remaining[5] = 1;
        }
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertEquals(7, Clock.screenState);
    }

    @Test
    public void cAPaidLevelPurchaseRaisesEachMemberByThree() {
        int[] levels = levels();
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            openMall();
            GameHarness.pressAndWait(GameHarness.DOWN);
            GameHarness.pressAndWait(GameHarness.FIRE);
            // Two messages: the first one sent, the page asks for the second.
            GameHarness.pressAndWait(GameHarness.LEFT_SOFT);
            GameHarness.until("the second message", 200, new GameHarness.Condition() {
                public boolean holds() {
                    return SmsPayment.remaining[1] == 1 && !Clock.smsPayment.closing;
                }
            });
            assertEquals(58, Clock.screenState);
            assertLevels(levels, 0);
            GameHarness.pressAndWait(GameHarness.LEFT_SOFT);
            GameHarness.untilState(46, 200);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals(2, org.microemu.cldc.sms.Connection.sent);
        assertLevels(levels, 3);
        assertEquals("等级提升,请尽快存档", Clock.popupLines[0]);
        // The row may be bought again (its reset flag is set).
        assertEquals(2, SmsPayment.remaining[1]);
        GameHarness.waitForControl();
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertEquals(7, Clock.screenState);
    }

    @Test
    public void dTheLevelItemIsRefusedAtLevelEighty() {
        Fighter member = GameWorld.fighters[GameWorld.party_ids[0]];
        member.setCharLevel(80);
        openMall();
        GameHarness.pressAndWait(GameHarness.DOWN);
        GameHarness.pressAndWait(GameHarness.FIRE);
        assertEquals(46, Clock.screenState);
        assertEquals("等级已满级！", Clock.popupLines[0]);
        GameHarness.waitForControl();
        GameHarness.pressAndWait(GameHarness.RIGHT_SOFT);
        assertEquals(7, Clock.screenState);
    }

    static void openMall() {
        GameHarness.pressAndWait(STAR);
        assertEquals(46, Clock.screenState);
        assertEquals(0, Clock.frameCount);
    }

    static int[] levels() {
        int[] levels = new int[GameWorld.party_ids.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = GameWorld.fighters[GameWorld.party_ids[i]].charLevel;
        }
        return levels;
    }

    static void assertLevels(int[] before, int raised) {
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i] + raised, GameWorld.fighters[GameWorld.party_ids[i]].charLevel);
        }
    }

    /**
     * True when the text is in the draw queue of the last painted frame: its first drawCount
     * entries (the queue's length, which drawing then resets to 0).
     */
    static boolean drawn(String text) {
        for (int i = 0; i < Clock.drawCount; i++) {
            if (text.equals(Draw.texts[i])) {
                return true;
            }
        }
        return false;
    }
}
