/*
 * Starts the game at the title (state 2) and checks that RIGHT moves the cursor from 0 to 1, and
 * that two LEFT presses reach 6, so LEFT wraps from entry 0 to 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTitleAndMovesTheCursor() {
        GameHarness.toTitle();
        assertEquals(2, Clock.screenState);
        assertEquals(0, Clock.frameCount);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, Clock.frameCount);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(6, Clock.frameCount);
    }
}
