import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as a phone does, inside MicroEmulator's headless host, and does the host's
 * part: it delivers key presses on the display's event thread and waits for painted frames.
 */
public final class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public interface Condition {
        boolean holds();
    }

    private GameHarness() {
    }

    /** Starts GameMIDlet in the headless emulator and waits for its canvas. */
    public static Clock start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 200 && (Clock.instance == null || GameMIDlet.instance == null); i++) {
            sleep(20);
        }
        if (Clock.instance == null) {
            throw new AssertionError("the MIDlet did not start");
        }
        GameMIDlet.frameDelay = 10;
        return Clock.instance;
    }

    /** Waits for the host to paint one more frame (the repaint thread paints every frameDelay). */
    public static void frame() {
        int seen = Clock.animFrame;
        for (int i = 0; i < 400 && Clock.animFrame == seen; i++) {
            sleep(2);
        }
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Waits frames until the condition holds; fails after the given number of frames. */
    public static void until(String what, int maxFrames, Condition condition) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return;
            }
            frame();
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting for " + what + " (screenState " + Clock.screenState + ")");
        }
    }

    public static void untilState(final int state, int maxFrames) {
        until("screenState " + state, maxFrames, new Condition() {
            public boolean holds() {
                return Clock.screenState == state;
            }
        });
    }

    /** Delivers a key event on the display's event thread, as the phone does, and waits for it. */
    static void onEventThread(final Runnable event) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                event.run();
                done[0] = true;
            }
        });
        for (int i = 0; i < 1000 && !done[0]; i++) {
            sleep(2);
        }
    }

    /** Presses and releases a key, with a frame after each. */
    public static void press(final int key) {
        onEventThread(new Runnable() {
            public void run() {
                Clock.instance.keyPressed(key);
            }
        });
        frame();
        onEventThread(new Runnable() {
            public void run() {
                Clock.instance.keyReleased(key);
            }
        });
        frame();
    }

    /**
     * A quick tap on the field, as a player taps a direction key: press and release between two
     * frames, then waits until the controlled actor stands on its cell again (one tile walked, or
     * only a turn when the way is blocked), or until the step has left the field.
     */
    public static void step(final int key) {
        onEventThread(new Runnable() {
            public void run() {
                Clock.instance.keyPressed(key);
                Clock.instance.keyReleased(key);
            }
        });
        frame();
        until("the step to end", 100, new Condition() {
            public boolean holds() {
                if (Clock.screenState != 7 || GameWorld.actors == null) {
                    return true;
                }
                MapObject actor = GameWorld.actors[GameWorld.giveItem];
                return actor.state == -1 && actor.nextState == -1 && actor.posX == actor.cellX && actor.posY == actor.cellY + 1;
            }
        });
    }

    /** Starts the game and goes through the first screens to the title menu (state 2). */
    public static Clock toTitle() {
        Clock clock = start();
        untilState(-4, 200);
        press(FIRE);
        untilState(-2, 200);
        press(FIRE);
        untilState(2, 300);
        return clock;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
