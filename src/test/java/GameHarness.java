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
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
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
                MapObject actor = GameWorld.actors[GameWorld.controlledActor];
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

    /** From the field: the in-game menu's last entry, the system menu (3), return to the title (-68), yes. */
    public static void returnToTitle() {
        press(LEFT_SOFT);
        untilState(29, 50);
        press(UP);
        press(FIRE);
        untilState(3, 50);
        press(UP);
        press(FIRE);
        untilState(-68, 50);
        press(LEFT_SOFT);
        untilState(2, 200);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Presses and releases a key, then lets four more frames pass for what the key started. */
    public static void pressAndWait(int key) {
        press(key);
        frames(4);
    }

    /** Starts the game and chooses the new game on the title, up to the field (state 7). */
    public static void newGame() {
        toTitle();
        chooseNewGame();
    }

    /** On the title menu, chooses the new game, up to the field (state 7). */
    public static void chooseNewGame() {
        press(RIGHT);
        press(FIRE);
        untilState(7, 800);
    }

    /** A new game, through its opening event (its text paged with OK), to control on the field. */
    public static void newGameToField() {
        newGame();
        openingToControl();
    }

    /** On the field of a new game: through its opening event to control. */
    public static void openingToControl() {
        until("the opening event", 300, new Condition() {
            public boolean holds() {
                return !SceneLoader.playerControl;
            }
        });
        waitForControl();
    }

    /**
     * Pages dialogue and captions (state 26) with OK until the player has control: no text or
     * popup shows, no message timer drops the keys, the opening has given its gold and, on the
     * field, no scene script runs.
     */
    public static void waitForControl() {
        for (int i = 0; i < 600; i++) {
            if (Clock.dialogChars != null || Clock.screenState == 26) {
                pressAndWait(FIRE);
            } else if (!Clock.popupShowing && (SceneLoader.playerControl || Clock.screenState != 7) && Clock.resumeLockTimer <= 0
                    && GameWorld.gold > 0) {
                return;
            } else {
                frame();
            }
        }
        throw new AssertionError("no control (screenState " + Clock.screenState + ")");
    }

    /** Waits for a popup message (Clock.popupShowing), which drops keys, to close by itself. */
    public static void untilNoPopup() {
        until("the popup to close", 100, new Condition() {
            public boolean holds() {
                return !Clock.popupShowing;
            }
        });
    }

    /** Talks to the person ahead, pages the text and waits for the screen the script opens. */
    public static void talkTo(int state) {
        pressAndWait(FIRE);
        for (int i = 0; i < 20 && Clock.dialogChars != null; i++) {
            pressAndWait(FIRE);
        }
        untilState(state, 200);
        untilNoPopup();
    }

    /**
     * From the village's start tile (9,20) to the road (scene 2), through its opening event to
     * control. The road's enemies are kept off, as changeBomb false does.
     */
    public static void walkToTheRoad() {
        GameWorld.bombDisabled = true;
        walk(DOWN, 3);
        walk(RIGHT, 10);
        until("the road's opening", 600, new Condition() {
            public boolean holds() {
                waitForControl();
                return GameWorld.currentSceneId == 2 && SceneLoader.eventFlags[20] == 1;
            }
        });
    }

    /**
     * From the start tile, steps up and talks to the person on the left (traveler) or right
     * (teacher), then steps back. Their events run once; a second talk does nothing.
     */
    public static void meet(int side) {
        pressAndWait(UP);
        pressAndWait(side);
        pressAndWait(FIRE);
        waitForControl();
        pressAndWait(DOWN);
        waitForControl();
    }

    /** Steps the given number of tiles in one direction on the field. */
    public static void walk(int key, int tiles) {
        for (int i = 0; i < tiles; i++) {
            step(key);
        }
    }

    /** Fights until the battle is decided and its screen is left. */
    public static void fightToTheEnd() {
        for (int i = 0; i < 1500 && Clock.screenState == 19; i++) {
            fightStep();
        }
        if (Clock.screenState == 19) {
            throw new AssertionError("battle still running");
        }
    }

    /** One key: walk to the nearest living enemy, turn to it, or attack it. */
    public static void fightStep() {
        fightStep(FIRE);
    }

    /** One key: walk to the nearest living enemy, turn to it, or strike it with the given key. */
    public static void fightStep(int key) {
        Fighter player = Stage.allies[GameWorld.playerIndex];
        Fighter target = nearestEnemy();
        if (target == null) {
            frame();
            return;
        }
        int distance = target.posX - player.posX;
        if (distance > 50 || distance >= 0 && player.facing != 1) {
            press(RIGHT);
        } else if (distance < -50 || distance < 0 && player.facing != 3) {
            press(LEFT);
        } else {
            press(key);
        }
    }

    /** The living enemy nearest to the player, or null. */
    public static Fighter nearestEnemy() {
        Fighter player = Stage.allies[GameWorld.playerIndex];
        Fighter target = null;
        for (int i = 0; i < Stage.enemies.length; i++) {
            Fighter enemy = Stage.enemies[i];
            if (enemy.hp > 0 && (target == null || Math.abs(enemy.posX - player.posX) < Math.abs(target.posX - player.posX))) {
                target = enemy;
            }
        }
        return target;
    }

    /** A copy of the bag's rows (count, kind, id). */
    public static byte[][] bagCopy() {
        byte[][] bag = new byte[GameWorld.bagRows.length][];
        for (int i = 0; i < bag.length; i++) {
            bag[i] = (byte[]) GameWorld.bagRows[i].clone();
        }
        return bag;
    }

    /** Count of item (flag 1) or equipment (flag 0) id in the bag. */
    public static int bagCount(int flag, int id) {
        int n = 0;
        for (int i = 0; i < GameWorld.bagRows.length; i++) {
            if (GameWorld.bagRows[i][0] != 0 && GameWorld.bagRows[i][1] == flag && GameWorld.bagRows[i][2] == id) {
                n += GameWorld.bagRows[i][0];
            }
        }
        return n;
    }
}
