import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The system screens reached from the title (2) and the system menu (3): sound (4), help (5),
 * pause (9), exit (-79, 17) and return to title (-68, 18). The game keeps its state in statics,
 * so the tests share one started game and each goes back to the title when it is done; the exit
 * test ends the MIDlet and runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemScreensTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.toTitle();
    }

    /** From the title, moves the cursor to the given entry and selects it. */
    static void titleEntry(int entry) {
        GameHarness.untilState(2, 100);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(entry, Clock.frameCount);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void a_volumeMovesBy20AndStopsAt0And100() {
        titleEntry(3);
        assertEquals(4, Clock.screenState);
        assertEquals(60, MidiPlayer.volume);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(80, MidiPlayer.volume);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(100, MidiPlayer.volume);
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(0, MidiPlayer.volume);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(20, MidiPlayer.volume);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(2, Clock.screenState);
    }

    @Test
    public void b_helpPagesForwardAndBack() {
        titleEntry(4);
        assertEquals(5, Clock.screenState);
        GameHarness.frame();
        assertEquals(0, Clock.frameCount);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, Clock.frameCount);
        // the last page stays the last page
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, Clock.frameCount);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(1, Clock.frameCount);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, Clock.frameCount);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(2, Clock.screenState);
    }

    @Test
    public void c_hidingAndShowingPausesAndRightSoftKeyResumes() throws Exception {
        titleEntry(3);
        assertEquals(4, Clock.screenState);
        final Display display = Display.getDisplay(GameMIDlet.instance);
        // Another displayable comes to the front (a call, a system dialog), then the canvas returns:
        // the host calls hideNotify and then showNotify on its event thread.
        display.setCurrent(new Form("call"));
        GameHarness.until("the canvas hidden", 100, new GameHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() != Clock.instance;
            }
        });
        display.setCurrent(Clock.instance);
        GameHarness.until("the canvas shown", 100, new GameHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() == Clock.instance && Clock.instance.isShown();
            }
        });
        GameHarness.frames(3);
        assertEquals(9, Clock.screenState);
        // the music stopped (the emulator's player went back from STARTED to PREFETCHED)
        assertEquals(javax.microedition.media.Player.PREFETCHED, player().getState());
        // no other key leaves the pause
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, Clock.screenState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, Clock.screenState);
        assertEquals(javax.microedition.media.Player.STARTED, player().getState());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(2, Clock.screenState);
    }

    /** The player MidiPlayer is playing (its field is private). */
    static javax.microedition.media.Player player() throws Exception {
        java.lang.reflect.Field field = MidiPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (javax.microedition.media.Player) field.get(null);
    }

    @Test
    public void d_returnToTitleFromTheField() {
        titleEntry(1);
        GameHarness.untilState(7, 600);
        GameHarness.until("the opening dialogue", 300, new GameHarness.Condition() {
            public boolean holds() {
                return Clock.dialogChars != null;
            }
        });
        GameHarness.waitForControl();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.untilState(29, 20);
        // entry 6 of the in-game menu is the system menu
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, Clock.screenState);
        for (int i = 0; i < 5; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-68, Clock.screenState);
        // "no" goes back to the system menu
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, Clock.screenState);
        // the cursor is back on entry 0; up wraps to entry 5
        GameHarness.press(GameHarness.UP);
        assertEquals(5, Clock.frameCount);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-68, Clock.screenState);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(18, Clock.screenState);
        GameHarness.untilState(2, 30);
        assertEquals(0, Clock.frameCount);
    }

    @Test
    public void z_exitFromTitleEndsTheMidlet() {
        GameHarness.untilState(2, 100);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(6, Clock.frameCount);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-79, Clock.screenState);
        // the left soft key goes back to the title
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, Clock.screenState);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-79, Clock.screenState);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(17, Clock.screenState);
        MIDlet game = GameMIDlet.instance;
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                Clock.instance.keyPressed(GameHarness.RIGHT_SOFT);
            }
        });
        assertNull(GameMIDlet.instance);
        // notifyDestroyed hands the phone back to the emulator's launcher
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            GameHarness.sleep(10);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
