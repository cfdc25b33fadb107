/*
 * Reads one scene's text from the "/scene.dat" entry keyed by its id, splits it into trimmed lines
 * and sorts them by block: scene lines go to the map view, npc blocks build MapObjects that
 * GameWorld.setActors receives, and event blocks compile ScriptRunners that are grouped by script
 * type into the common, battle and init arrays. Those arrays, the flags and the active ids are
 * static state shared by every method here. updateEvents indexes events without a null check, so
 * it needs loadScene (or another assignment) first. triggerBattleEvents advances only the battle
 * events whose positions setActiveIds listed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Scene loading and event system.
 * Handles reading scene data from resources, parsing NPCs and events,
 * and running the update of common and battle events.
 */
public final class SceneLoader {

    static final int EVENT_FLAG_COUNT = 500;
    /**
     * One byte per flag; resetFlags zeroes every entry along with npcInitPositions.
     */
    static byte[] eventFlags = new byte[500];
    static short[][] npcInitPositions = new short[10][3];
    static byte[] scratch = new byte[30];
    static int scriptTemp;
    static ScriptRunner[] events;
    static ScriptRunner[] battleEvents;
    static boolean busy = true;
    static ScriptRunner[] initEvents;
    /**
     * updateEvents does nothing unless this is exactly 1.
     */
    static int runState = 1;
    public static int[] activeIds;
    /**
     * Index of the event found running in the latest updateEvents pass, or -1 when none was.
     */
    static int activeIndex = -1;
    static int chunkSize = 2048;
    /**
     * readLine allocates this on first use and loadScene sets it back to null, so the next
     * readLine call starts over with a fresh buffer.
     */
    static byte[] lineBuffer;
    static int bufferPos;
    static boolean eof;
    static int bufferLength = 0;

    public static void clearEvents() {
        events = null;
        battleEvents = null;
    }

    public static void resetFlags() {
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = 0;
        }
        for (int i = 0; i < npcInitPositions.length; i++) {
            for (int j = 0; j < npcInitPositions[i].length; j++) {
                npcInitPositions[i][j] = 0;
            }
        }
    }

    public static void updateEvents() {
        if (runState != 1) {
            return;
        }
        if (Clock.dialogChars != null) {
            return;
        }
        // A positive wait uses up the whole call: with waitTime 3, three calls return here and
        // events run on the fourth. triggerBattleEvents counts down the same field, so a frame
        // that calls both takes two off it.
        if (ScriptRunner.waitTime > 0) {
            ScriptRunner.waitTime--;
            return;
        }

        // Reset on every pass so an index left from an event that has since finished is not
        // reused.
        activeIndex = -1;

        // a running event runs alone; otherwise every event is updated
        for (int i = 0; i < events.length; i++) {
            if (events[i].running) {
                activeIndex = i;
                break;
            }
        }
        if (activeIndex == -1) {
            for (int i = 0; i < events.length; i++) {
                events[i].update();
            }
        } else {
            events[activeIndex].update();
        }
    }

    public static void triggerBattleEvents() {
        if (ScriptRunner.waitTime > 0) {
            ScriptRunner.waitTime--;
            return;
        }
        if (battleEvents == null) {
            return;
        }
        // After setActiveIds(null), no battle event advances.
        if (activeIds == null) {
            return;
        }

        for (int i = 0; i < battleEvents.length; i++) {
            // Matches the event's position in battleEvents, not an id stored in the runner:
            // activeIds {0, 2} advances the first and third battle events.
            if (isActive(i)) {
                battleEvents[i].advance();
            }
        }
    }

    public static boolean isActive(int id) {
        for (int i = 0; i < activeIds.length; i++) {
            if (id == activeIds[i]) {
                return true;
            }
        }
        return false;
    }

    public static void setActiveIds(String[] ids) {
        if (ids == null) {
            activeIds = null;
            return;
        }
        // The result has the same length as the input, with each string converted by
        // ScriptRunner.parseValue.
        activeIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            activeIds[i] = ScriptRunner.parseValue(ids[i]);
        }
    }

    public static boolean isInitDone() {
        if (initEvents == null) {
            return true;
        }
        // Only the first init event decides. loadScene replaces initEvents only when the new scene
        // has some, and clearEvents leaves it as is, so a scene without init events keeps the
        // previous scene's array.
        return initEvents[0].isFinished();
    }

    public static void loadScene(int sceneId) {
        busy = true;
        int inScene = 0;
        int inNpc = 0;
        int inEvent = 0;
        Vector npcs = new Vector();
        Vector commonEventList = new Vector();
        Vector battleEventList = new Vector();
        Vector initEventList = new Vector();

        MapObject tempNpc = null;
        ScriptRunner tempRunner = null;
        int npcIndex = 0;

        String sceneText = readSceneText(sceneId);
        String[] lines = ScriptRunner.splitBy(sceneText, "\n");
        // The text and the line array are set to null once used so their memory can be collected
        // before the objects are built.
        sceneText = null;
        for (int i = 0; i < lines.length; i++) {
            // Trimming lets indented keywords match and removes a trailing carriage return from
            // CRLF line endings.
            String line = lines[i].trim();
            // Only a line that is exactly "scene" opens the block.
            if (line.equals("scene")) {
                inScene = 1;
            } else {
                // The scene block is checked before npc and event, so while it is open even "npc"
                // or "event" lines go to parseMapLine as map data.
                if (inScene != 0) {
                    if (line.equals("endScene")) {
                        inScene = 0;
                    } else {
                        GameWorld.view.parseMapLine(line);
                    }
                    continue;
                }

                if (line.equals("npc")) {
                    inNpc = 1;
                    // npcIndex counts only completed npc blocks, so each MapObject receives its
                    // position in the npcs vector: the third npc gets 2.
                    tempNpc = new MapObject(GameWorld.instance, npcIndex);
                } else {
                    if (inNpc != 0) {
                        if (line.equals("endNpc")) {
                            inNpc = 0;
                            tempNpc.reset();
                            npcs.addElement(tempNpc);
                            npcIndex++;
                        } else {
                            tempNpc.readProperty(line);
                        }
                        continue;
                    }
                    if (line.equals("event")) {
                        inEvent = 1;
                        tempRunner = new ScriptRunner();
                    } else {
                        // Lines outside every block fall through all the tests and are ignored.
                        if (inEvent != 0) {
                            if (line.equals("endEvent")) {
                                inEvent = 0;
                                tempRunner.compile();
                                // An event whose scriptType matches none of the three names is
                                // compiled and then dropped.
                                if (tempRunner.scriptType.equals("commonEvent")) {
                                    commonEventList.addElement(tempRunner);
                                } else if (tempRunner.scriptType.equals("battleEvent")) {
                                    battleEventList.addElement(tempRunner);
                                } else if (tempRunner.scriptType.equals("initEvent")) {
                                    initEventList.addElement(tempRunner);
                                }
                            } else {
                                tempRunner.parseLine(line);
                            }
                        }
                    }
                }
            }
        }
        lines = null;
        lineBuffer = null;
        // events is always replaced, with an empty array if the scene has no common events;
        // battleEvents and initEvents are only replaced when the scene has some.
        events = new ScriptRunner[commonEventList.size()];
        commonEventList.copyInto(events);
        commonEventList.removeAllElements();
        commonEventList = null;
        if (battleEventList.size() > 0) {
            battleEvents = new ScriptRunner[battleEventList.size()];
            battleEventList.copyInto(battleEvents);
            battleEventList.removeAllElements();
        }
        battleEventList = null;
        if (initEventList.size() > 0) {
            initEvents = new ScriptRunner[initEventList.size()];
            initEventList.copyInto(initEvents);
            initEventList.removeAllElements();
        }
        initEventList = null;
        GameWorld.setActors(npcs);
        System.out.println("load complete");
    }

    /**
     * Returns the bytes up to the next byte 10, decoded as UTF-8 and without the newline. It gives
     * null for a null stream, an IOException, or a last line that has no newline. The buffer and
     * its position are static, so only one stream can be read at a time.
     */
    public static String readLine(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            if (lineBuffer == null) {
                eof = false;
                bufferPos = 0;
                lineBuffer = new byte[chunkSize];
                // If this read returns -1, the loop below never runs and the call returns null.
                bufferLength = stream.read(lineBuffer);
            }
            for (int i = bufferPos; i < bufferLength; i++) {
                if (lineBuffer[i] == 10) {
                    String result = new String(lineBuffer, bufferPos, i - bufferPos, "UTF-8");
                    bufferPos = i + 1;
                    // once past the first half, shift the second half down and refill it
                    if (!eof && i >= chunkSize / 2) {
                        System.arraycopy(lineBuffer, chunkSize / 2, lineBuffer, 0, chunkSize / 2);
                        bufferPos -= chunkSize / 2;
                        // Math.max turns the -1 returned at end of stream into 0, so bufferLength
                        // never drops below the kept half.
                        bufferLength = Math.max(stream.read(lineBuffer, chunkSize / 2, chunkSize / 2), 0) + chunkSize / 2;
                        if (bufferLength < chunkSize) {
                            eof = true;
                        }
                    }
                    return result;
                }
            }
        } catch (IOException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Reads the whole resource in 2048-byte chunks and decodes it as UTF-8. On an exception it
     * prints the trace and returns null, unless only a close call failed, in which case the
     * already decoded text is returned.
     */
    static String readResourceText(String path) {
        InputStream stream = SceneLoader.class.getResourceAsStream(path);
        ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(bytesOutput);
        String result = null;
        byte[] buffer = new byte[2048];
        try {
            int byteCount;
            while ((byteCount = stream.read(buffer)) > 0) {
                dataOutput.write(buffer, 0, byteCount);
            }
            byte[] bytes = bytesOutput.toByteArray();
            result = new String(bytes, "UTF-8");
            stream.close();
            dataOutput.close();
            bytesOutput.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    static String readSceneText(int sceneId) {
        String text = null;
        
        String fileName = "/scene.dat";
        
        // The entry key is the scene id in decimal, so scene 12 looks up "12".
        byte[] entryBytes = Draw.readEntry(fileName, sceneId + "");

        try {
            if (entryBytes == null) {
                // A missing entry gives null without any decoding.
                return null;
            }
            text = new String(entryBytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        entryBytes = null;
        return text;
    }

    /**
     * True while the player has control of the scene. The script command "ctrl" sets it, and a
     * script that ends or returns sets it back to true. Fighter AI, actor keys and area triggers
     * run only while it is true.
     */
    static boolean playerControl = true;
}
