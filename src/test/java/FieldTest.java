import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and the field, driven by keys as a player does: the first scene (the village, map
 * 41, 20x25 tiles) with the player at tile (9,20), the elder at (9,18), the exit at (19,23) into
 * the second scene (the road, map 40). All tests share one game and run in name order, each
 * starting where the previous one left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    static final int TILE = 16;

    @BeforeClass
    public static void newGame() {
        GameHarness.newGame();
    }

    static MapObject player() {
        return GameWorld.actors[GameWorld.controlledActor];
    }

    /** Tile column and row the player stands on. */
    static void assertTile(int column, int row) {
        assertEquals(column * TILE, player().posX);
        assertEquals((row + 1) * TILE, player().posY);
    }

    /** Waits until the scene's opening event with the given flag has ended and the player has control. */
    static void waitForEvent(final int flag) {
        GameHarness.until("event " + flag + " to end", 600, new GameHarness.Condition() {
            public boolean holds() {
                GameHarness.waitForControl();
                return SceneLoader.eventFlags[flag] == 1;
            }
        });
    }

    static String shownText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < Clock.dialogChars.length; i++) {
            text.append(Clock.dialogChars[i]);
        }
        return text.toString();
    }

    @Test
    public void aNewGameReachesTheFieldOnTheFirstMap() {
        assertEquals(7, Clock.screenState);
        assertEquals(1, GameWorld.currentSceneId);
        assertEquals("41", GameWorld.view.datCode);
        assertEquals(20, TileMap.mapSize[0]);
        assertEquals(25, TileMap.mapSize[1]);
        assertNotNull(TileMap.tileLayers);
        assertTile(9, 20);
        // The opening event shows its text, then gives the starting gold and hands over control.
        GameHarness.until("the opening text", 100, new GameHarness.Condition() {
            public boolean holds() {
                return Clock.dialogChars != null;
            }
        });
        assertEquals(0, GameWorld.gold);
        waitForEvent(10);
        assertEquals(1000, GameWorld.gold);
    }

    @Test
    public void bADirectionKeyMovesThePlayerOneTileAndAWallStopsIt() {
        GameHarness.step(GameHarness.DOWN);
        assertTile(9, 21);
        GameHarness.step(GameHarness.DOWN);
        GameHarness.step(GameHarness.DOWN);
        assertTile(9, 23);
        // Row 24 is the wall: the key only turns the player (direction 2 = down).
        GameHarness.step(GameHarness.DOWN);
        assertTile(9, 23);
        assertEquals(2, player().direction);
        // The camera followed the player to the bottom of the 400 px high map.
        GameHarness.frames(10);
        assertEquals(400 - 320, TileMap.cameraY);
    }

    @Test
    public void cOkTwoTilesAwayFromAPersonDoesNothing() {
        GameHarness.walk(GameHarness.UP, 3);
        assertTile(9, 20);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(5);
        assertNull(Clock.dialogChars);
        assertTrue(SceneLoader.playerControl);
    }

    @Test
    public void dOkNextToThePersonRunsTheDialogueItsPagesAndTheChoice() {
        GameHarness.step(GameHarness.UP);
        assertTile(9, 19);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(3);
        assertNotNull(Clock.dialogChars);
        assertEquals("\u957f\u8001\uff1a", Clock.speakerName);
        assertEquals(0, Clock.pageStart);
        assertTrue(Clock.pageEnd < Clock.dialogChars.length);
        // OK shows the second page, then the next OK closes the text and the choice opens.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(20, Clock.pageStart);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.untilState(11, 20);
        assertArrayEquals(new String[] {"\u613f\u610f", "\u4e0d\u613f\u610f"}, Clock.labels);
        assertEquals(0, Clock.choiceIndex);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, Clock.choiceIndex);
        // The script reads choice = 1 and takes its else branch.
        GameHarness.until("the answer", 20, new GameHarness.Condition() {
            public boolean holds() {
                return Clock.dialogChars != null;
            }
        });
        assertEquals("\u5509\uff0c\u90a3\u5c31\u7b97\u4e86\u3002", shownText());
        GameHarness.waitForControl();
        // Control is back: the player walks again.
        GameHarness.step(GameHarness.DOWN);
        assertTile(9, 20);
    }

    @Test
    public void eWalkingIntoTheExitAreaLoadsTheSecondMap() {
        GameHarness.walk(GameHarness.DOWN, 3);
        GameHarness.walk(GameHarness.RIGHT, 9);
        assertTile(18, 23);
        assertEquals(1, GameWorld.currentSceneId);
        GameHarness.step(GameHarness.RIGHT);
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        assertEquals(2, GameWorld.currentSceneId);
        assertEquals("40", GameWorld.view.datCode);
        assertEquals(15, TileMap.mapSize[0]);
        // The player enters where setScene put it, at tile (1,18) facing right.
        assertTile(1, 18);
        assertEquals(1, player().direction);
        // Its opening event shows a caption (state 26) that OK closes.
        waitForEvent(20);
        // The way back is the gap at tile (0,18); the road's enemies are kept off for this step.
        GameWorld.bombDisabled = true;
        GameHarness.step(GameHarness.LEFT);
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        assertEquals(1, GameWorld.currentSceneId);
        assertTile(18, 23);
    }

    /** A pixel of the last painted frame, read on the display's thread (between two paints). */
    static int screenPixel(final int x, final int y) {
        final int[] rgb = new int[1];
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
            }
        });
        return rgb[0] & 0xffffff;
    }

    @Test
    public void fAScriptWaitsForItsInputKeyThenTheScreenFlashesAndShakes() {
        // The shaman at (18,21) says which key to press, waits for the 5 key (input 5), then:
        // flash 10,red; shake 30.
        GameHarness.waitForControl();
        GameHarness.walk(GameHarness.UP, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(3);
        assertTrue(shownText().contains("5"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(5);
        assertTrue(!SceneLoader.playerControl && GameWorld.flashTime == 0);
        assertTrue(screenPixel(80, 100) != 0xff0000);
        GameHarness.press(53);
        GameHarness.until("the red flash", 10, new GameHarness.Condition() {
            public boolean holds() {
                return screenPixel(80, 100) == 0xff0000;
            }
        });
        assertTrue(GameWorld.shakeTimer > 0);
        GameHarness.waitForControl();
        assertTrue(screenPixel(80, 100) != 0xff0000);
    }

    /** Steps up and down on the road's first column until the field is left; the count of steps. */
    static int walkOnTheRoad(int maxSteps) {
        int steps = 0;
        while (steps < maxSteps && Clock.screenState == 7) {
            GameHarness.step(steps % 2 == 0 ? GameHarness.UP : GameHarness.DOWN);
            steps++;
        }
        return steps;
    }

    @Test
    public void gOnTheRoadAnEnemyOfItsListIsMetWhileWalkingUnlessTheEditorSwitchIsOn() {
        GameHarness.step(GameHarness.DOWN);
        GameHarness.step(GameHarness.RIGHT);
        GameHarness.untilState(1, 100);
        GameHarness.untilState(7, 300);
        GameHarness.waitForControl();
        assertEquals(2, GameWorld.currentSceneId);
        GameWorld.bombDisabled = false;
        // The editor's 触雷开关 turns the map's enemies off: 48 steps meet none.
        GameWorld.editor.monitorEnabled[4] = true;
        assertEquals(48, walkOnTheRoad(48));
        assertEquals(7, Clock.screenState);
        GameWorld.editor.monitorEnabled[4] = false;
        walkOnTheRoad(400);
        GameHarness.untilState(19, 300);
        assertEquals(1, Stage.enemies.length);
        assertEquals(8, Stage.enemies[0].index);
        GameHarness.fightToTheEnd();
        assertEquals(1, Stage.battleResult);
        GameHarness.untilState(7, 300);
        assertEquals(2, GameWorld.currentSceneId);
    }

    @Test
    public void hADefaultPosLineChoosesTheAttributeRowAnObjectStartsFrom() {
        // Row 1 of the attrib line gives kind, position and direction.
        final MapObject npc = new MapObject(GameWorld.instance, 9);
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                npc.readProperty("defaultPos 1");
                npc.readProperty("attrib 3,144,304,16,16,2^4,96,336,16,16,1");
            }
        });
        assertEquals(4, npc.kind);
        assertEquals(96, npc.posX);
        assertEquals(336, npc.posY);
        assertEquals(1, npc.direction);
    }

    @Test
    public void iInTheStillBattleViewACameraTriggerFiresOnceTheCameraReachesTheBattleFieldsEdge() {
        // State 21 draws the battle without running it. The camera goes to the right edge of the
        // 600 px battle field, 360, and the waiting camera trigger fires there.
        final int[] seen = new int[2];
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                int state = Clock.screenState;
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                Clock.screenState = 21;
                TileMap.waitingTrigger = true;
                for (int i = 0; i < 60; i++) {
                    GameWorld.view.followTarget(Stage.pixelWidth, y + TileMap.centerOffsetY);
                }
                seen[0] = TileMap.cameraX;
                seen[1] = TileMap.waitingTrigger ? 1 : 0;
                TileMap.waitingTrigger = false;
                Clock.screenState = (byte) state;
                TileMap.setCamera(x, y);
            }
        });
        assertEquals(Stage.pixelWidth - 240, seen[0]);
        assertEquals(0, seen[1]);
    }

    /**
     * Draws the effect {x, y, frame, type, facing, depth} alone with the camera at (50, 80), on
     * the display's thread; the x, y and colour of each entry it queued, which are then dropped.
     */
    static int[][] drawEffect(final int[] effect) {
        final int[][][] queued = new int[1][][];
        GameHarness.onEventThread(new Runnable() {
            public void run() {
                java.util.Vector effects = SpriteEffects.effects;
                int x = TileMap.cameraX;
                int y = TileMap.cameraY;
                int start = Draw.queueLength;
                SpriteEffects.effects = new java.util.Vector();
                SpriteEffects.effects.addElement(effect);
                TileMap.setCamera(50, 80);
                SpriteEffects.drawEffects();
                queued[0] = new int[Draw.queueLength - start][];
                for (int i = 0; i < queued[0].length; i++) {
                    queued[0][i] = new int[] {Draw.posX[start + i], Draw.posY[start + i], Draw.colors[start + i]};
                }
                Draw.queueLength = start;
                SpriteEffects.effects = effects;
                TileMap.setCamera(x, y);
            }
        });
        return queued[0];
    }

    @Test
    public void jEffectsAreQueuedAtTheCameraAndOnTheSideOfTheirFacing() {
        // The flash (type 100) in frame 2: a black and a white arc, the white 2 px right of and
        // below the black one, both placed from the camera.
        int[][] queued = drawEffect(new int[] {0, 0, 2, 100, 0, 0});
        assertArrayEquals(new int[] {50 - 307, 80 - 1497, 0}, queued[1]);
        assertArrayEquals(new int[] {50 - 305, 80 - 1495, 16777215}, queued[2]);
        // An effect whose sheet has clip rectangles but no frame table (type 95, sheet 96) takes
        // step field 3 as its x offset facing 0 and field 4 facing 1, as the other draw paths do.
        byte[][] clips = FighterTable.effectFrames[96];
        byte[] step = FighterTable.effectAnims[96][0][0];
        FighterTable.effectFrames[96] = null;
        FighterTable.effectAnims[96][0][0] = new byte[] {0, 0, 1, -5, 7, 0};
        try {
            assertEquals(105, drawEffect(new int[] {100, 200, 0, 95, 0, 1000})[0][0]);
            assertEquals(93, drawEffect(new int[] {100, 200, 0, 95, 1, 1000})[0][0]);
        } finally {
            FighterTable.effectFrames[96] = clips;
            FighterTable.effectAnims[96][0][0] = step;
        }
    }
}
