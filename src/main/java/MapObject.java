/**
 * Represents one object on a tile map: readProperty builds it from script property lines, reset
 * puts it at its start, and every tick updateAi steers step commands and target chases before
 * calling updateState, which animates it, slides it toward its claimed cell and then runs
 * updateByBehavior. Movement is tile based: tryMove claims the next cell (cellX, cellY) a whole
 * tile ahead, and posX/posY then creep toward it by stepSize pixels per tick. Most changes
 * requested through setAction and setDirection wait in nextState, nextDirection and nextFacing and
 * only take effect on a tick when the object sits exactly on its cell. Script commands end through
 * fireCallback, so setCallback must come first, and noEncounterMode and belowFirstActorLayer are
 * static and shared by every instance.
 */
public class MapObject {
    /**
     * Used for the actor lookup in collision checks and for drawing shadows.
     */
    GameWorld world;
    /**
     * Holds an entry of FREQUENCY_TABLE, so index 0 stores 5 and index 4 stores 1.
     */
    int frequency;
    /**
     * Counts ticks toward TICKS_PER_STEP; the pixel step toward the claimed cell runs only on
     * ticks where it is 0.
     */
    int frameTick;
    /**
     * currentSpeed divides the tile width to give stepSize and is reset from baseSpeed on every
     * arrival, so baseSpeed must be nonzero before the first aligned updateState.
     */
    int currentSpeed, baseSpeed;
    /**
     * Pixels moved per tick. If TileMap.tileWidth is 16 and currentSpeed is 4, this is 4, so one
     * tile takes four ticks.
     */
    int stepSize;
    /**
     * facing picks which animation row is shown; nextFacing is copied into it on arrival.
     */
    int facing, nextFacing;
    public static final byte ACT_NONE = 0;
    /**
     * Pixel position. When the object is aligned with its cell, posX equals cellX and posY equals
     * cellY + 1.
     */
    int posX, posY;
    /**
     * direction (a DIR_* value) drives movement deltas and is replaced by nextDirection on
     * arrival.
     */
    int direction, moveStartX;
    /**
     * Compared with targetY when kind 30 chases upward; see updateAi.
     */
    int moveStartY;
    int nextDirection;
    /**
     * Both are zeroed at the start of updateState and posX/posY are added at its end, so after
     * each call they equal the position.
     */
    int totalX, totalY;
    int pathStep;
    short tileWidth = 16, tileHeight = 16;
    /**
     * Unit step per axis, -1, 0 or 1, derived from direction; kind 30 walking multiplies the
     * vertical value by 3.
     */
    int dirDeltaX = 0, dirDeltaY = 0;
    /**
     * Negative values are the ACT_* actions with their own branches in updateState; other values
     * fall to the animation cases or the default branch, which plays that number as a row of
     * FighterTable.animFrames[kind].
     */
    byte state;
    /**
     * Pending state, swapped into state only when the object is aligned with its cell.
     */
    byte nextState;
    /**
     * Slot 0 of the current frame data; draw uses it to pick the clip, region or image offset.
     */
    byte drawFrame;
    /**
     * The state at the moment of the last setAction; walking kinds 54 to 59 play this value as
     * their animation row.
     */
    byte prevState;
    /**
     * Position within the current animation row; frameValue reads that frame, so it must stay
     * below the row length.
     */
    int frameIndex;
    /**
     * One row per "^" group of the attrib property, six numbers each. Column 0 is the kind, 1 and
     * 2 the start x and y, and 5 the start direction.
     */
    int[][] attribs;
    /**
     * -1 turns behavior off, 0 is random wandering, 1 follows waypoints. The default is 0, so an
     * object with no isMotion line wanders.
     */
    byte motionType;
    /**
     * Row of SceneLoader.npcInitPositions holding a saved position, or -1 for none.
     */
    int initPosRow = -1;
    /**
     * Cycle length used to wrap frameIndex for walk, run and moving animations; reset sets it to
     * 4.
     */
    byte frameCount;
    /**
     * Negated slots 3 (or 4 when mirrored) and 5 of the frame data, added to the draw position.
     */
    byte offsetX, offsetY;
    /**
     * Compared with -1 in readProperty and draw to mean no image was found.
     */
    short imageIndex;
    boolean isPass;
    int id;
    /**
     * Selects the image, the row of FighterTable.animFrames and many special cases in movement and
     * draw.
     */
    int kind;
    String name;
    int holdTicks = 0;
    /**
     * Row of attribs used for the start kind, position and direction.
     */
    int defaultPosIndex;
    boolean visible = true;
    /**
     * True when the defaultPos value is 0.
     */
    boolean defaultPos;
    /**
     * Ticks left on the current frame. When it reaches 0 or below, frameIndex advances and the
     * next loadFrameData reloads it from slot 2.
     */
    byte frameTimer = 0;
    /**
     * Nonzero means the sprite is drawn mirrored; loadFrameData sets it from slot 1, inverted for
     * right-facing rows.
     */
    byte flip;
    /**
     * Pairs of x, y pixel targets visited in order by motion type 1.
     */
    short[][] waypoints;
    /**
     * When true, updateState returns at once, so the object neither animates, moves nor runs its
     * behavior.
     */
    boolean paused;
    /**
     * Action codes are negative so they never match an animation row number, which starts at 0.
     */
    public static final byte ACT_STAND = -1;
    public static final byte ACT_WALK = -2;
    public static final byte ACT_RUN = -3;
    public static final byte ACT_NO_ENCOUNTER_STAND = -4;
    public static final byte ACT_FALL = -5;
    /**
     * Values match indexes of DIRECTION_NAMES, and (dir + 2) % 4 gives the opposite direction.
     */
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    /**
     * Row numbers into FighterTable.animFrames[kind]; rows 0 to 3 are the stand and walk rows used
     * directly in updateState.
     */
    public static final byte ANIM_WALK_UP = 4;
    public static final byte ANIM_WALK_SIDE = 5;
    public static final byte ANIM_6 = 6;
    public static final byte ANIM_7 = 7;
    public static final byte ANIM_8 = 8;
    public static final byte ANIM_9 = 9;
    public static final byte ANIM_10 = 10;
    public static final byte ANIM_11 = 11;
    public static final byte ANIM_12 = 12;
    public static final byte ANIM_13 = 13;
    public static final byte ANIM_14 = 14;
    public static final byte ANIM_15 = 15;
    public static final byte ANIM_16 = 16;
    public static final byte ANIM_17 = 17;
    public static final byte ANIM_18 = 18;
    public static final byte ANIM_19 = 19;
    public static final byte ANIM_20 = 20;
    public static final byte ANIM_21 = 21;
    public static final byte ANIM_22 = 22;
    public static final byte ANIM_23 = 23;
    public static final byte ANIM_24 = 24;
    public static final byte ANIM_25 = 25;
    public static final byte ANIM_26 = 26;
    public static final byte ANIM_27 = 27;
    public static final byte ANIM_28 = 28;
    public static final byte ANIM_29 = 29;
    public static final byte ANIM_30 = 30;
    public static final byte ANIM_31 = 31;
    public static final byte ANIM_32 = 32;
    public static final byte ANIM_33 = 33;
    public static final byte ANIM_34 = 34;
    public static final byte ANIM_35 = 35;
    public static final byte ANIM_36 = 36;
    public static final byte ANIM_37 = 37;
    public static final byte ANIM_38 = 38;
    public static final byte ANIM_39 = 39;
    public static final byte ANIM_40 = 40;
    public static final byte ANIM_41 = 41;
    public static final byte ANIM_42 = 42;
    public static final byte ANIM_43 = 43;
    public static final byte ANIM_44 = 44;
    public static final byte ANIM_45 = 45;
    public static final byte ANIM_46 = 46;
    public static final byte ANIM_NO_ENCOUNTER_START = 47;
    public static final byte ANIM_RUN_DOWN = 48;
    public static final byte ANIM_RUN_UP = 49;
    public static final byte ANIM_RUN_SIDE = 50;
    public static final byte ANIM_NO_ENCOUNTER_STAND_DOWN = 51;
    public static final byte ANIM_NO_ENCOUNTER_STAND_UP = 52;
    public static final byte ANIM_NO_ENCOUNTER_STAND_SIDE = 53;
    public static final byte ANIM_54 = 54;
    public static final byte ANIM_55 = 55;
    public static final byte ANIM_FALL_DOWN = 56;
    public static final byte ANIM_FALL_UP = 57;
    public static final byte ANIM_FALL_SIDE = 58;
    public static final byte FACE_UP = 0;
    public static final byte FACE_RIGHT = 1;
    public static final byte FACE_DOWN = 2;
    public static final byte FACE_LEFT = 3;
    public static final byte FACE_4 = 4;
    public static final byte FACE_5 = 5;
    public static final byte FACE_6 = 6;
    public static final byte LAYER_0 = 0;
    public static final byte LAYER_1 = 1;
    public static final byte LAYER_2 = 2;
    public static final byte LAYER_3 = 3;
    /**
     * Order matches the DIR_* values so parseDirection can return the index.
     */
    public static final String[] DIRECTION_NAMES = {"up", "right", "down", "left"};
    /**
     * Row of FighterTable.effectAnims[33] being played by advanceFace, or -1 when no face effect
     * runs.
     */
    int faceId = -1;
    int faceStep;
    static final int TICKS_PER_STEP = 1;
    /**
     * True during a chase started by setTargetAction, until updateAi finds the position equal to
     * the target.
     */
    boolean movingToTarget;
    int targetX;
    int targetY;
    /**
     * Ticks left in a timed stand started by stopFor; counted down only in the stand branch.
     */
    int stopTicks;
    /**
     * Top-left of the claimed tile in pixels; cellY is stored one less than the aligned posY, as
     * resetCellPosition sets it.
     */
    int cellX;
    int cellY;
    /**
     * Recomputed at the start of each updateState; true when the pixel position has reached the
     * claimed cell.
     */
    boolean arrived;
    /**
     * Shared by all instances; while true, movement keys run instead of walk and reset stands kind
     * 0 in the no-encounter stand.
     */
    static boolean noEncounterMode = false;
    /**
     * Index into the 14-entry pattern drawn for kind 29, wrapping to 0.
     */
    short patternStep = 0;
    byte layerOffset = 0;
    static int belowFirstActorLayer = 0;
    /**
     * Higher entries move faster: with a 16-pixel tile, 16 gives 1 pixel per tick and 1 gives the
     * whole tile in one tick.
     */
    static byte[] SPEED_TABLE = {16, 8, 4, 2, 1};
    static byte[] FREQUENCY_TABLE = {5, 4, 3, 2, 1};
    /**
     * Remaining animation cycles before wandering makes a new choice.
     */
    byte wanderCyclesLeft;
    static byte WANDER_STAND_CYCLES = 3;
    /**
     * Current waypoint; wraps with modulo the waypoint count.
     */
    byte waypointIndex;
    /**
     * Grows by one per drawSparkle call; the circle diameter is 50 times it until the frame is
     * about to end.
     */
    int sparkCount = 0;
    /**
     * Set at frame 9 of kind 18's state 19 and cleared when the frame timer expires or the
     * animation ends; draw shows the sparkle only while it is set.
     */
    boolean showingEffect = false;
    static boolean spareFlag = false;
    /**
     * Honored only on arrival while walking or running, and only outside chases and step commands.
     */
    boolean stopRequested;
    /**
     * Tiles still to walk in a step command; decremented once per tile claimed.
     */
    int stepsLeft;
    boolean stepping;
    /**
     * True while a command expects fireCallback when it finishes; it also blocks movement keys.
     */
    boolean hasPendingCommand;
    /**
     * Result of the latest tryMove. It persists until the next arrival, so the object keeps
     * sliding toward a cell it claimed.
     */
    boolean moved;
    /**
     * Script runner told when a command finishes; fireCallback clears it together with
     * callbackKey.
     */
    ScriptRunner callbackTarget;
    String callbackKey;

    /**
     * Matches a direction word first, then falls back to a number: "left" gives 3, while "2" goes
     * through ScriptRunner.parseValue.
     */
    public static int parseDirection(String text) {
        for (int index = 0; index < DIRECTION_NAMES.length; index++) {
            if (text.equals(DIRECTION_NAMES[index])) {
                return index;
            }
        }
        return ScriptRunner.parseValue(text);
    }

    /**
     * The byte cast keeps only values from -128 to 127 unchanged; 200 would be stored as -56.
     */
    public MapObject(GameWorld world, int objId) {
        id = (byte) objId;
        this.world = world;
    }

    /**
     * Each line is a key and a value separated by a space, and the value part must exist. Keys not
     * matched here are ignored. The speed line depends on kind, so it must follow the attrib line.
     */
    public void readProperty(String line) {
        String[] parts = ScriptRunner.splitBy(line, " ");
        if (parts[0].equals("name")) {
            name = parts[1];
        } else if (parts[0].equals("isMotion")) {
            motionType = (byte) ScriptRunner.parseValue(parts[1]);
        } else if (parts[0].equals("defaultPos")) {
            // The attrib line reads it, so it must come before that line.
            defaultPosIndex = ScriptRunner.parseValue(parts[1]);
            defaultPos = (ScriptRunner.parseValue(parts[1])) == 0;
        } else if (parts[0].equals("scriptVar")) {
            // "null" means no saved slot. Otherwise the number after the index split picks the row
            // in SceneLoader.npcInitPositions.
            initPosRow = (parts[1].equals("null")) ? -1 : ScriptRunner.parseValue(ScriptRunner.splitIndex(parts[1])[1]);
        } else if (parts[0].equals("attrib")) {
            // Groups are separated by "^" and fields by ",", and every group needs at least six
            // fields.
            String[] groups = ScriptRunner.splitBy(parts[1], "^");
            int length = groups.length;
            attribs = new int[length][6];
            for (int index = 0; index < length; index++) {
                String[] fields = ScriptRunner.splitBy(groups[index], ",");
                attribs[index][0] = ScriptRunner.parseValue(fields[0]);
                attribs[index][1] = ScriptRunner.parseValue(fields[1]);
                attribs[index][2] = ScriptRunner.parseValue(fields[2]);
                attribs[index][3] = ScriptRunner.parseValue(fields[3]);
                attribs[index][4] = ScriptRunner.parseValue(fields[4]);
                attribs[index][5] = ScriptRunner.parseValue(fields[5]);
                // For kinds other than 64 the y field is moved by 16 minus field 4: y 100 with
                // field 4 equal to 32 gives 84. Kind 64 instead snaps x and y down to multiples of
                // 16, so 37 becomes 32.
                if (attribs[index][0] != 64) {
                    attribs[index][2] = attribs[index][2] - attribs[index][4] + 16;
                } else {
                    attribs[index][1] = attribs[index][1] / 16 * 16;
                    attribs[index][2] = attribs[index][2] / 16 * 16;
                }
            }
            // These kinds return before any image lookup or position setup, so posX, posY and
            // direction keep their previous values.
            kind = (byte) attribs[defaultPosIndex][0];
            if ((kind >= 56 && kind <= 59) || (kind >= 51 && kind <= 53) || kind == 8)
                return;
            // Of this list only kinds 31 and 61 get an image inside the block, and 28 and 67 get
            // theirs just below; the rest keep the imageIndex they had. Every other kind looks up
            // "s" followed by its number.
            if (kind == 30 || kind == 25 || kind == 46 || kind == 65 || kind == 28 || kind == 67 || kind == 29 || kind == 68 || kind == 31 || kind == 54 || kind == 55 || kind == 61) {
                if (kind == 31) {
                    imageIndex = Draw.findImage("huilang");
                } else if (kind == 60) {
                    imageIndex = Draw.findImage("f15");
                } else if (kind == 50) {
                    imageIndex = Draw.findImage("i_15");
                } else if (kind == 61) {
                    imageIndex = Draw.findImage("f24");
                }
            } else
                imageIndex = Draw.findImage("s" + kind);
            // These lookups run after the general one and replace its result for kinds 37, 28 and
            // 67.
            if (kind == 37) {
                imageIndex = Draw.findImage("i_20");
            } else if (kind == 28) {
                imageIndex = Draw.findImage("f17");
            } else if (kind == 67) {
                imageIndex = Draw.findImage("f20");
            }
            Draw.getImage(imageIndex);
            if (imageIndex == -1) {
                System.out.println("not find the Sprite`s imageIndex!!");
            }
            // Start position and direction come from the defaultPos row, so that row must exist in
            // attribs.
            posX = attribs[defaultPosIndex][1];
            posY = attribs[defaultPosIndex][2];
            if (attribs[defaultPosIndex][0] == 64) {
            }
            direction = nextDirection = attribs[defaultPosIndex][5];
        } else if (parts[0].equals("defaultPos")) {
            defaultPosIndex = ScriptRunner.parseValue(parts[1]);
        } else if (parts[0].equals("visible")) {
            visible = ScriptRunner.evalBool(parts[1]);
        } else if (parts[0].equals("isPass")) {
            isPass = ScriptRunner.evalBool(parts[1]);
        } else if (parts[0].equals("speed")) {
            // The value after "speed" is not read: every object gets speed 4, or 2 for kind 0.
            currentSpeed = 4;
            baseSpeed = 4;
            if (kind == 0) {
                currentSpeed = 2;
                baseSpeed = 2;
            }
        } else if (parts[0].equals("frequency")) {
            // The value must be 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
            frequency = FREQUENCY_TABLE[ScriptRunner.parseValue(parts[1])];
        }
    }

    /**
     * Returns the object to its start state. The waypoints are dropped, so a waypoint route has to
     * be loaded again with readWaypoints.
     */
    public void reset() {
        state = (kind == 0 && noEncounterMode) ? ACT_NO_ENCOUNTER_STAND : ACT_STAND;
        nextState = state;
        frameIndex = 0;
        frameCount = 4;
        frameTimer = 0;
        frameTick = 0;
        waypointIndex = 0;
        waypoints = null;
        paused = false;
        // These kinds start at a frame taken from Draw.randomInt(0, 2) instead of frame 0.
        if (kind >= 0 && kind <= 24 && kind != 19 && kind != 6) {
            // The frame comes from Draw.randomInt(0, 2).
            frameIndex = Draw.randomInt(0, 2);
        }
        if (initPosRow != -1) {
            // A saved row of 0, 0 counts as no save, so the attrib position stays.
            if (SceneLoader.npcInitPositions[initPosRow][0] != 0 || SceneLoader.npcInitPositions[initPosRow][1] != 0) {
                posX = SceneLoader.npcInitPositions[initPosRow][0];
                posY = SceneLoader.npcInitPositions[initPosRow][1];
                direction = nextDirection = (byte) SceneLoader.npcInitPositions[initPosRow][2];
            }
        }
        // Current and pending facing are set together so the first frame already faces the start
        // direction.
        nextFacing = facing = direction;
        // Realigns the cell with the position so the first updateState sees the object as arrived.
        resetCellPosition();
        if (kind == 46) {
            if (isPass)
                setAction(ANIM_17);
        }
    }

    /**
     * Restarts the face effect from its first step; draw advances it through advanceFace.
     */
    public void setFace(int face) {
        this.faceId = face;
        this.faceStep = 0;
    }

    /**
     * Steps one entry of FighterTable.effectAnims[33][faceId] per call, and draw calls it once per
     * frame on its generic path. After the last entry it clears faceId and fires the callback, so
     * a callback must be set before setFace.
     */
    public void advanceFace(int x, int y, int layer) {
        if (faceId == -1) return;
        int offX = FighterTable.effectAnims[33][faceId][faceStep][3] * -1;
        int offY = FighterTable.effectAnims[33][faceId][faceStep][5] * -1;
        byte frame = FighterTable.effectAnims[33][faceId][faceStep][0];
        if (++faceStep >= FighterTable.effectAnims[33][faceId].length) {
            faceStep = 0;
            faceId = -1;
            fireCallback();
        }
    }

    public void resetCellPosition() {
        // Putting cellY one above posY makes the arrival test posY == cellY + 1 true immediately.
        cellX = posX;
        cellY = posY - 1;
    }

    /**
     * Reads one slot of the current frame: 0 draw frame, 1 flip flag, 2 duration, 3 and 4 the x
     * offset unmirrored and mirrored, 5 the y offset. A kind with no rows yields 0, and a missing
     * animation row falls back to the first frame of row 0.
     */
    private byte frameValue(byte animId, byte slot) {
        if (FighterTable.animFrames[kind] == null) return 0;
        if (FighterTable.animFrames[kind][animId] == null) {
            return FighterTable.animFrames[kind][0][0][slot];
        }
        return FighterTable.animFrames[kind][animId][frameIndex][slot];
    }

    /**
     * Only an expired timer is reloaded, so calling this every tick does not restart a frame. With
     * flipped set the stored flip flag is inverted and the mirrored x offset is used.
     */
    public void loadFrameData(byte animId, boolean flipped) {
        drawFrame = frameValue(animId, (byte) 0);
        flip = (byte) (flipped ? frameValue(animId, (byte) 1) ^ 1 : frameValue(animId, (byte) 1));
        offsetX = (byte) (frameValue(animId, (flipped ? (byte) 4 : (byte) 3)) * -1);
        offsetY = (byte) (frameValue(animId, (byte) 5) * -1);
        if (frameTimer <= 0) frameTimer = frameValue(animId, (byte) 2);
    }

    /**
     * The object stands for the given ticks and the stand branch of updateState then fires the
     * callback. A count of 0 or less never reaches that callback, and hasPendingCommand stays
     * true.
     */
    public void stopFor(int ticks) {
        hasPendingCommand = true;
        this.stopTicks = ticks;
        setAction(ACT_STAND);
    }

    public void updateState() {
        // These kinds skip state, movement and behavior entirely.
        if (paused || kind == 29 || kind == 68) return;
        int spriteKind = kind;

        pathStep = 0;
        totalX = 0;
        totalY = 0;
        arrived = (posX == cellX && posY == cellY + 1);
        if (arrived) {
            // Walk stops to stand and run stops to the no-encounter stand, but only at a tile
            // boundary so a step is never cut off halfway.
            if ((state == ACT_WALK || state == ACT_RUN) && stopRequested) {
                if (!movingToTarget && !stepping) {
                    setAction(state == ACT_WALK ? ACT_STAND : ACT_NO_ENCOUNTER_STAND);
                    stopRequested = false;
                    frameIndex = 0;
                }
            }
            // The pending state replaces the current one only here, with frame counters cleared so
            // the new animation starts at its first frame.
            if (state != nextState) {
                state = nextState;
                frameTimer = 0;
                frameIndex = 0;
            }
            direction = nextDirection;
            facing = nextFacing;
            // A speed change from setSpeedIndex therefore takes effect at the next tile boundary.
            currentSpeed = baseSpeed;
        }
        // Computed every tick from currentSpeed; see the stepSize field for a worked value.
        stepSize = TileMap.tileWidth / currentSpeed;
        switch (state) {
            case ACT_NO_ENCOUNTER_STAND: {
                switch (facing) {
                    case DIR_UP:
                        loadFrameData(ANIM_NO_ENCOUNTER_STAND_UP, false);
                        break;
                    case DIR_RIGHT:
                        loadFrameData(ANIM_NO_ENCOUNTER_STAND_SIDE, true);
                        break;
                    case DIR_DOWN:
                        loadFrameData(ANIM_NO_ENCOUNTER_STAND_DOWN, false);
                        break;
                    case DIR_LEFT:
                        loadFrameData(ANIM_NO_ENCOUNTER_STAND_SIDE, false);
                        break;
                }
                stopRequested = false;
                // The timer counts down first; frameIndex advances once it expires, and the next
                // loadFrameData reloads the timer.
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                int anim = 0;
                switch (facing) {
                    case DIR_UP:
                        anim = ANIM_NO_ENCOUNTER_STAND_UP;
                        break;
                    case DIR_RIGHT:
                        anim = ANIM_NO_ENCOUNTER_STAND_SIDE;
                        break;
                    case DIR_DOWN:
                        anim = ANIM_NO_ENCOUNTER_STAND_DOWN;
                        break;
                    case DIR_LEFT:
                        anim = ANIM_NO_ENCOUNTER_STAND_SIDE;
                        break;
                }
                // Wraps the stand loop using the length of the row being shown, or 0 when the kind
                // has no rows.
                if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][anim].length)) {
                    frameIndex = 0;
                    frameTimer = 0;
                }
                break;
            }
            case ACT_FALL: {
                switch (facing) {
                    case DIR_UP:
                        loadFrameData(ANIM_FALL_UP, false);
                        break;
                    case DIR_RIGHT:
                        loadFrameData(ANIM_FALL_SIDE, true);
                        break;
                    case DIR_DOWN:
                        loadFrameData(ANIM_FALL_DOWN, false);
                        break;
                    case DIR_LEFT:
                        loadFrameData(ANIM_FALL_SIDE, false);
                        break;
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                // Every facing ends on the length of the down-facing fall row, then switches to
                // stand.
                if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][ANIM_FALL_DOWN].length)) {
                    setAction(ACT_STAND);
                }
                break;
            }
            case ACT_RUN: {
                switch (facing) {
                    case DIR_UP:
                        loadFrameData(ANIM_RUN_UP, false);
                        break;
                    case DIR_RIGHT:
                        loadFrameData(ANIM_RUN_SIDE, true);
                        break;
                    case DIR_DOWN:
                        loadFrameData(ANIM_RUN_DOWN, false);
                        break;
                    case DIR_LEFT:
                        loadFrameData(ANIM_RUN_SIDE, false);
                        break;
                }
                dirDeltaX = (direction == DIR_RIGHT) ? 1 : (direction == DIR_LEFT) ? -1 : 0;
                dirDeltaY = (direction == DIR_DOWN) ? 1 : (direction == DIR_UP) ? -1 : 0;
                // A new tile is claimed only when aligned; the position then walks toward it over
                // the following ticks.
                if (arrived) {
                    tryMove(dirDeltaX * TileMap.tileWidth, dirDeltaY * TileMap.tileWidth);
                    if (stepsLeft > 0) stepsLeft--;
                }
                if (moved && frameTick == 0) {
                    posX += dirDeltaX * stepSize;
                    posY += dirDeltaY * stepSize;
                }
                // TICKS_PER_STEP is 1, so frameTick returns to 0 on every call and the position step above
                // runs on every tick.
                if (++frameTick >= TICKS_PER_STEP) {
                    frameTick = 0;
                    // At speed 2 a frame whose timer reads 4 is cut to 2, and at speed 3 to 1,
                    // before the decrement.
                    switch (currentSpeed) {
                        case 2:
                            if (frameTimer == 4) {
                                frameTimer = 2;

                            }
                            break;
                        case 3:
                            if (frameTimer == 4) {
                                frameTimer = 1;

                            }
                            break;
                    }
                    frameTimer--;
                    if (frameTimer <= 0) {
                        frameIndex++;
                    }
                    // Run wraps at frameCount, which reset sets to 4, not at the row length.
                    if (frameIndex == frameCount) {
                        frameIndex = 0;
                        frameTimer = 0;
                    }
                }
                break;
            }
            case ACT_STAND: {
                // Kind 24 always shows its down-facing stand.
                if (spriteKind == 24) facing = 2;
                switch (facing) {
                    case DIR_UP:
                        // Stand rows are 0 for down, 1 for up and 2 for the side, mirrored when
                        // facing right.
                        loadFrameData((byte) 1, false);
                        break;
                    case DIR_RIGHT:
                        loadFrameData((byte) 2, true);
                        break;
                    case DIR_DOWN:
                        loadFrameData((byte) 0, false);
                        break;
                    case DIR_LEFT:
                        loadFrameData((byte) 2, false);
                        break;
                }
                stopRequested = false;
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                int anim = 0;
                switch (facing) {
                    case DIR_UP:
                        anim = 1;
                        break;
                    case DIR_RIGHT:
                        anim = 2;
                        break;
                    case DIR_DOWN:
                        anim = 0;
                        break;
                    case DIR_LEFT:
                        anim = 2;
                        break;
                }
                if (spriteKind == 46) {
                    frameIndex = 0;
                } else {
                    if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][anim].length)) {
                        if (spriteKind == 7) {
                            // Kind 7 holds the last frame of its stand instead of looping.
                            frameIndex = FighterTable.animFrames[spriteKind][anim].length - 1;
                        } else {
                            frameIndex = 0;
                            frameTimer = 0;
                        }
                    }
                    // After stopFor(n), the callback fires after n ticks spent in the
                    // standing state. Kind 46 is excluded because it returns before this check.
                    if (stopTicks > 0 && --stopTicks == 0) {
                        hasPendingCommand = false;
                        fireCallback();
                    }
                }
                break;
            }
            case 42:
            case 43:
            case 44:
            case 45: {
                int anim = 0;
                // States 43 and 45 are mirrored versions of rows 42 and 44.
                switch (state) {
                    case 42:
                        loadFrameData(ANIM_42, false);
                        anim = ANIM_42;
                        break;
                    case 44:
                        loadFrameData(ANIM_44, false);
                        anim = ANIM_44;
                        break;
                    case 43:
                        loadFrameData(ANIM_42, true);
                        anim = ANIM_42;
                        break;
                    case 45:
                        loadFrameData(ANIM_44, true);
                        anim = ANIM_44;
                        break;
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                dirDeltaX = (direction == DIR_RIGHT) ? 1 : (direction == DIR_LEFT) ? -1 : 0;
                dirDeltaY = (direction == DIR_DOWN) ? 1 : (direction == DIR_UP) ? -1 : 0;
                if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][anim].length)) {
                    frameIndex = 0;
                }
                if (arrived) {
                    tryMove(dirDeltaX * TileMap.tileWidth, dirDeltaY * TileMap.tileWidth);
                    if (stepsLeft > 0) stepsLeft--;
                }
                if (moved && frameTick == 0) {
                    posX += dirDeltaX * stepSize;
                    posY += dirDeltaY * stepSize;
                }
                if (++frameTick >= TICKS_PER_STEP) {
                    frameTick = 0;
                    switch (currentSpeed) {
                        case 2:
                            if (frameTimer == 4) {
                                frameTimer = 2;

                            }
                            break;
                        case 3:
                            if (frameTimer == 4) {
                                frameTimer = 1;

                            }
                            break;
                    }
                    frameTimer--;
                    if (frameTimer <= 0) {
                        frameIndex++;
                    }
                    if (frameIndex == frameCount) {
                        frameIndex = 0;
                        frameTimer = 0;
                    }
                }
                break;
            }
            case 47: {
                loadFrameData(ANIM_NO_ENCOUNTER_START, false);
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][ANIM_NO_ENCOUNTER_START].length)) {
                    // The no-encounter stand is left facing right if already so; otherwise it
                    // turns left, applied at the next arrival.
                    setAction(ACT_NO_ENCOUNTER_STAND);
                    if (facing == FACE_RIGHT) break;
                    setDirection(FACE_LEFT);
                }
                break;
            }
            case 40:
            case 41: {
                switch (state) {
                    case 40:
                        loadFrameData((byte) 40, false);
                        break;
                    case 41:
                        // State 41 shows row 40 mirrored.
                        loadFrameData((byte) 40, true);
                        break;
                }
                frameTimer--;
                if (frameTimer <= 0) {
                    frameIndex++;
                }
                if (frameIndex == (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][40].length)) {
                    frameIndex = 0;
                }
                break;
            }
            case -2:
                switch (facing) {
                    case DIR_UP:
                        // Kinds 54 to 59 keep playing the row they had before the walk began.
                        if (spriteKind >= 54 && spriteKind <= 59) {
                            loadFrameData(prevState, false);
                        } else {
                            loadFrameData(ANIM_WALK_UP, false);
                        }
                        break;
                    case DIR_RIGHT:
                        if (spriteKind >= 54 && spriteKind <= 59) {
                            loadFrameData(prevState, true);
                        } else {
                            loadFrameData(ANIM_WALK_SIDE, true);
                        }
                        break;
                    case DIR_DOWN:
                        if (spriteKind >= 54 && spriteKind <= 59) {
                            loadFrameData(prevState, false);
                        } else {
                            // The down-facing walk row is 3.
                            loadFrameData((byte) 3, false);
                        }

                        break;
                    case DIR_LEFT:
                        if (spriteKind >= 54 && spriteKind <= 59) {
                            loadFrameData(prevState, false);
                        } else {
                            loadFrameData(ANIM_WALK_SIDE, false);
                        }
                        break;
                }
                dirDeltaX = (direction == DIR_RIGHT) ? 1 : (direction == DIR_LEFT) ? -1 : 0;
                dirDeltaY = (direction == DIR_DOWN) ? 1 : (direction == DIR_UP) ? -1 : 0;
                if (spriteKind == 30) {
                    // With a 16-pixel tile, kind 30 claims cells 48 pixels apart vertically and
                    // moves three times stepSize per tick.
                    dirDeltaY = ((direction == DIR_DOWN) ? 1 : (direction == DIR_UP) ? -1 : 0) * 3;
                }
                if (arrived) {
                    tryMove(dirDeltaX * TileMap.tileWidth, dirDeltaY * TileMap.tileWidth);
                    if (stepsLeft > 0) stepsLeft--;
                }
                if (moved && frameTick == 0) {
                    posX += dirDeltaX * stepSize;
                    posY += dirDeltaY * stepSize;
                }
                if (++frameTick >= TICKS_PER_STEP) {
                    frameTick = 0;
                    switch (currentSpeed) {
                        case 2:
                            if (frameTimer == 4) {
                                frameTimer = 2;

                            }
                            break;
                        case 3:
                            if (frameTimer == 4) {
                                frameTimer = 1;

                            }
                            break;
                    }
                    frameTimer--;
                    if (frameTimer <= 0) {
                        frameIndex++;
                    }
                    if (frameIndex == frameCount) {
                        frameIndex = 0;
                        frameTimer = 0;
                    }
                }
                break;
            default: {
                // State 39 moves like a walk but keeps the frame timing of the default branch.
                if (state == 39) {
                    if (arrived) {
                        dirDeltaX = (direction == DIR_RIGHT) ? 1 : (direction == DIR_LEFT) ? -1 : 0;
                        dirDeltaY = (direction == DIR_DOWN) ? 1 : (direction == DIR_UP) ? -1 : 0;
                        tryMove(dirDeltaX * TileMap.tileWidth, dirDeltaY * TileMap.tileWidth);
                        if (stepsLeft > 0) stepsLeft--;
                    }
                    if (moved && frameTick == 0) {
                        posX += dirDeltaX * stepSize;
                        posY += (dirDeltaY * stepSize);
                    }
                }
                if (spriteKind == 18) {
                    // Kind 18 emits sparks during the first ten frames of state 19 and throughout
                    // state 27. Values 7 to 12 of randomUpTo(12) reuse the spark positions of 1 to 6.
                    if (state == 19 && frameIndex <= 9 || state == 27) {
                        int sparkIndex = GameWorld.randomUpTo(12);
                        int sparkLife = Draw.randomInt(2, 5);
                        switch (sparkIndex) {
                            case 0:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 14, posY - 4 + offsetY - 4 + 4 - 33, 0, sparkLife, 0);
                                break;
                            case 1:
                            case 11:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 27, posY - 4 + offsetY - 4 + 4 - 33, 1, sparkLife, 0);
                                break;
                            case 2:
                            case 12:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 20, posY - 4 + offsetY - 4 + 4 - 26, 2, sparkLife, 0);
                                break;
                            case 3:
                            case 9:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 14, posY - 4 + offsetY - 4 + 4 - 29, 3, sparkLife, 0);
                                break;
                            case 4:
                            case 10:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 26, posY - 4 + offsetY - 4 + 4 - 29, 4, sparkLife, 0);
                                break;
                            case 5:
                            case 7:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 14, posY - 4 + offsetY - 4 + 4 - 40, 5, sparkLife, 0);
                                break;
                            case 6:
                            case 8:
                                SpriteEffects.addTimedEffect(posX + 0 + offsetX + 8 + 26, posY - 4 + offsetY - 4 + 4 - 40, 6, sparkLife, 0);
                                break;
                        }
                        if (state == 19) {
                            if (frameIndex == 9) {
                                showingEffect = true;
                            }
                        }
                    }
                }
                // Any other state is played as an animation row of its own number, mirrored when
                // facing right.
                loadFrameData(state, facing == DIR_RIGHT);
                frameTimer--;
                if (frameTimer <= 0) {
                    showingEffect = false;
                    frameIndex++;
                }
                // At the end of the row: 15 leads to 21, 16 and 25 to stand, 19 to ACT_NONE, and
                // any other state loops. A command started by setActionOnce fires its callback
                // here.
                if (frameIndex >= (FighterTable.animFrames[spriteKind] == null ? 0 : FighterTable.animFrames[spriteKind][state].length)) {
                    if (state == ANIM_15) {
                        setAction(ANIM_21);
                    } else if (state == ANIM_16 || state == ANIM_25) {
                        setAction(ACT_STAND);
                    } else if (state == ANIM_15) {
                        setAction(ANIM_21);
                    } else if (state == ANIM_19) {
                        setAction(ACT_NONE);
                    } else {
                        frameIndex = 0;
                    }
                    showingEffect = false;
                    sparkCount = 0;
                    if (hasPendingCommand) {
                        fireCallback();
                        hasPendingCommand = false;
                    }
                }
                break;
            }
        }
        totalX += posX;
        totalY += posY;
        // Behavior runs after the state update, so its choices wait in nextState for the next
        // arrival.
        updateByBehavior();
    }

    /**
     * Offsets are relative to the claimed cell. Unlike tryMove, this ignores entities and the
     * kinds that pass through walls.
     */
    public boolean canMoveTo(int x, int y) {
        return (GameWorld.view.isWalkable(cellX + x, cellY + y) && this.world.findActorAt(cellX + x, cellY + y) == -1);
    }

    public void updateAi() {
        if (stepping) {
            // A step command ends only when no steps remain and the object is aligned; it then
            // stands and keeps its current facing.
            if (stepsLeft == 0 && posX == cellX && posY == cellY + 1) {
                setAction(ACT_STAND);
                stepping = false;
                nextDirection = facing;
                fireCallback();
            }
        } else if (movingToTarget) {
            // The chase settles x before y, and since direction changes apply only on arrival, the
            // path follows the tile grid. It ends only on an exact match with the target, so the
            // target must be a position the object can land on.
            if (posX < targetX) {
                setDirection(DIR_RIGHT);
            } else if (posX > targetX) {
                setDirection(DIR_LEFT);
            } else if (posY < targetY) {
                setDirection(DIR_DOWN);
            } else if (posY > targetY) {
                // Kind 30 may not move down below moveStartY. Reaching it ends the chase early.
                if (kind == 30) {
                    if (moveStartY > targetY) {
                        setDirection(DIR_UP);
                    } else {
                        // A chase that ran in state 39 ends in animation 17 instead of standing.
                        if (state == ANIM_39) setAction(ANIM_17);
                        else setAction(ACT_STAND);
                        ;
                        movingToTarget = false;
                        fireCallback();
                    }
                } else {
                    setDirection(DIR_UP);
                }
            } else {
                if (state == ANIM_39) setAction(ANIM_17);
                else setAction(ACT_STAND);
                ;
                movingToTarget = false;
                fireCallback();
            }
        }
        updateState();
    }

    /**
     * Draws the object by kind. Most calls take posY + 30 as their final argument, so that value
     * follows the object's vertical position.
     */
    public void draw() {
        if (!visible) return;
        if (imageIndex != -1) {
            // Kinds 63 and 64 are not drawn at all in state 7.
            if (kind == 63 || kind == 64) {
                if (state == 7) return;
            }
            if (kind == 0) {
                if (state == 51 || state == 47 || state == MapObject.ACT_RUN || state == MapObject.ACT_NO_ENCOUNTER_STAND)
                    GameWorld.drawShadow(posX + 0 + 8, posY - 4 + offsetY, posY + 30);
            }
            // Kinds 54 to 59, 32, 33 and 46 and kind 0 in the run-like states get no shadow here.
            // Of the inner list, only some kinds get the wide shadow: kind 67 gets 62 pixels
            // shifted 32 right, kinds 27, 31 and 60 get 58, and 12 and 18 get 32. Kinds outside
            // the inner list get 16 by 8.
            if (!((kind == 54 || kind == 55 || kind == 56 || kind == 57 || kind == 58 || kind == 59) || (kind == 0 && (state == 47 || state == MapObject.ACT_RUN || state == MapObject.ACT_NO_ENCOUNTER_STAND)) || kind == 46 || kind == 33 || kind == 32)) {
                if (kind == 50 || kind == 27 || kind == 30 || kind == 31 || kind == 12 || kind == 20 || kind == 18 || kind == 51 || kind == 63 || kind == 64 || kind == 60 || kind == 62 || kind == 67 || kind == 68 || kind == 29 || kind == 37 || kind == 61) {
                    if (kind == 12 || kind == 18 || kind == 27 || kind == 67 || kind == 31 || kind == 60)
                        world.drawShadow(posX + 0 + 8 + ((kind == 67) ? 32 : 0), posY - 4 - 4 + 4, 32 + (kind == 67 ? 30 : 0) + (kind == 30 ? 16 : ((kind == 27 || kind == 31 || kind == 60 ? 26 : 0))), 8, 0x896b87, posY + 30);
                } else
                    world.drawShadow(posX + 0 + 8, posY - 4 - 4 + 4, 16, 8, 0x896b87, posY + 30);
            }
            if (kind == 61) {
                Draw.drawSprite((short) 333, FighterTable.effectFrames[24], FighterTable.effectClips[24], posX + 0 + offsetX + 8, posY - 4 + 4, 0, flip != 0, 20);
            } else if (kind == 54) {
                Draw.drawSprite((short) 346, FighterTable.effectFrames[31], FighterTable.effectClips[31], posX + 0 + offsetX + 8, posY - 4 + 4, 15, flip == 0, 20);
            } else if (kind == 55) {
                Draw.drawSprite((short) 329, FighterTable.effectFrames[12], FighterTable.effectClips[12], posX + 0 + offsetX + 8, posY - 4 + 4, 16, flip == 0, 20);
            } else if (kind == 37) {
                Draw.drawRegion(100, posX + 0 + offsetX + 1, posY - 4 + 4, 0, 0, 17, 16, 36, flip == 0 ? (byte) 0 : (byte) 1, 10);
            } else if (kind == 50) {
                Draw.drawImage(94, posX + 0 + offsetX + 8, posY - 4 + 4, 16 + 20, (byte) 0, posY + 30);
                Draw.drawImage(94, posX + 0 + offsetX + 8 + 24, posY - 4 + 4, 16 + 20, (byte) 1, posY + 30);
            } else if (kind == 64) {
                // Clock.animFrame % 6 / 2 runs 0, 0, 1, 1, 2, 2, so the source x steps through 0,
                // 20 and 40.
                Draw.drawRegion(223, posX + 0 + offsetX + 1, posY - 4 + 4, (Clock.animFrame % 6 / 2) * 20, 0, 20, 22, 36, flip == 0 ? (byte) 0 : (byte) 1, posY + 30);
            } else if (kind == 29) {
                if (GameWorld.effectsAndSparkleVisible) {
                    // Each of the seven poses is held for two draws, and the sparkle offsets come
                    // from the same patternStep.
                    byte[] pattern = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 11, 11, 5, 5};
                    byte dx = (byte) (Stage.sparkleOffsets[patternStep][3] * -1);
                    byte dy = (byte) (Stage.sparkleOffsets[patternStep][5] * -1);
                    Draw.drawSprite((short) 292, TileMap.kind29Frames, FighterTable.effectClips[41], posX + dx, posY + dy, pattern[patternStep], false, posY + 30);
                    if (++patternStep >= pattern.length) {
                        patternStep = 0;
                    }
                }
            } else if (kind == 65) {
                Draw.drawRegion(10, posX + 0 - 2, posY - 4 - 3, (Clock.animFrame % 6 / 2) * 20, 0, 20, 41, 36, flip == 0 ? (byte) 0 : (byte) 1, posY + 30);
            } else if (kind == 68) {
                // Clock.animFrame % 8 / 4 is 0 for four frames out of eight, giving a blink. It is
                // also hidden on the choice-list screen.
                int flashing = Clock.animFrame % 8 / 4;
                if (flashing == 0) {
                    if (Clock.screenState != Clock.STATE_CHOICE_LIST)
                        Draw.drawImage(72, posX + 0 + 8, posY - 4 + 4, 36, flip == 0 ? (byte) 0 : (byte) 1, 9000);
                }
            } else if (kind == 46) {
                int spriteId = 364;
                // Two 12-pixel halves of the region at drawFrame * 12, the second mirrored, make
                // one symmetric sprite.
                Draw.drawRegion(spriteId, posX + 0 + offsetX + 8 + (drawFrame == 1 ? 1 : 0), posY - 4 + 4, drawFrame * 12, 0, 12, 24, 36, (byte) 0, posY + 30);
                Draw.drawRegion(spriteId, posX + 0 + offsetX + 16 + (drawFrame == 1 ? 1 : 0), posY - 4 + 4, drawFrame * 12, 0, 12, 24, 36, (byte) 1, posY + 30);
            } else if (kind == 25) {
                // Kind 25 picks image 178 plus the draw frame, and frame 0 is drawn 5 pixels
                // lower.
                Draw.drawImage(178 + drawFrame, posX + 0 + offsetX + 8, posY - 4 + 4 + (drawFrame == 0 ? 5 : 0), 36, (byte) 0, posY + 30);
            } else if (kind == 30) {
                Draw.drawImage(7, posX + 0 + offsetX + 8, posY - 4 + 4 + (drawFrame == 0 ? 5 : 0), 36, (byte) 0, posY + 30);
            } else {
                if (FighterTable.mapObjectClips[kind] == null) {
                    if (FighterTable.animFrames[kind] == null) {
                        // With no clips or frames the image is centred on the 16-pixel cell: a
                        // 10-pixel-wide image is drawn at posX + 3.
                        Draw.drawImage(imageIndex, posX + (16 - Draw.getImage(imageIndex).getWidth()) / 2 + 0 + (kind == 62 ? 1 : 0), posY - 4 + 4 + (kind == 62 ? 3 : 0), 36, flip == 0 ? (byte) 0 : (byte) 1, (kind == 32 || kind == 33 ? belowFirstActorLayer : posY + 30) + (((kind >= 38 && kind <= 45) || kind == 30 || kind == 53 ? 20 : 0)));
                    } else {
                        Draw.drawImage(imageIndex, posX + 0 + offsetX + 8, posY - 4 + offsetY - 4 + 4, 36, (byte) 0, posY + 30);
                    }
                } else {
                    if (FighterTable.mapObjectFrames[kind] == null) {
                        Draw.drawClip(imageIndex, posX + 0 + offsetX + 8, posY - 4 + offsetY - 4 + 4, FighterTable.mapObjectClips[kind][drawFrame], 36, flip == 0 ? (byte) 0 : (byte) 1, posY + 30);
                    } else {
                        // Kinds 54 to 59 are offset by the camera and drawn 9000 deeper, plus
                        // layerOffset.
                        Draw.drawSprite(imageIndex, FighterTable.mapObjectFrames[kind], FighterTable.mapObjectClips[kind], posX + 0 + offsetX + 8 + (kind >= 54 && kind <= 59 ? TileMap.cameraX : 0), posY - 4 + offsetY + (kind == 28 ? -50 : 0) - 4 + 4 + (kind == 31 ? 3 : 0) + ((kind == 49 && state == 2) ? 3 : 0) + (kind >= 54 && kind <= 59 ? TileMap.cameraY : 0) + ((kind == 1 || kind == 2 || kind == 14) && state != 1 ? 3 : 0) + ((kind == 1 || kind == 2 || kind == 14) ? -3 : 0), drawFrame, flip != 0, (kind == 0 && state == 47) ? 6000 : posY + 30 + ((kind >= 54 && kind <= 59 ? layerOffset + 9000 : 0)));
                        if (kind >= 54 && kind <= 59) {
                            Clock.drawFrame(posX + 0 + offsetX + 8 + TileMap.cameraX - 1, posY - 4 + offsetY - 1 + TileMap.cameraY - 60, 62, 62, posY + 30 + layerOffset + 9000 - 1);
                        }
                    }
                }
                // Only this generic path advances a face effect, so face effects on the
                // special-cased kinds above do not progress.
                advanceFace(posX, posY - 40, posY + 30);
                // depth used by kinds 32 and 33, taken from the first map object
                belowFirstActorLayer = GameWorld.actors[0].posY + 30 - 1;
                if (kind == 18 && showingEffect) {
                    drawSparkle();
                }
            }
        }
    }

    /**
     * Larger indexes are ignored, while a negative index throws. The new value reaches
     * currentSpeed at the next arrival.
     */
    public void setSpeedIndex(int index) {
        if (index >= SPEED_TABLE.length) return;
        baseSpeed = SPEED_TABLE[index];
    }

    /**
     * Same bounds rule as setSpeedIndex.
     */
    public void setFrequencyIndex(int index) {
        if (index >= FREQUENCY_TABLE.length) {
            return;
        }
        frequency = FREQUENCY_TABLE[index];
    }

    /**
     * Three of the five action entries stand and two walk. Both choices wait as pending values
     * until the next arrival.
     */
    void chooseRandomAction() {
        byte[] dirs = {DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT};
        byte[] actions = {ACT_STAND, ACT_STAND, ACT_STAND, ACT_WALK, ACT_WALK};
        setDirection(dirs[GameWorld.randomUpTo(dirs.length - 1)]);
        setAction(actions[GameWorld.randomUpTo(actions.length - 1)]);
    }

    void updateByBehavior() {
        // -1 turns behavior off, and motion types other than 0 and 1 do nothing.
        if (motionType == -1) return;
        switch (motionType) {
            case 0:
                // Random wandering decides only at the start of an animation cycle. wanderCyclesLeft counts
                // how many cycles the current choice lasts.
                if (frameIndex != 0) break;
                switch (state) {
                    case ACT_STAND:
                        if (wanderCyclesLeft > 0) {
                            wanderCyclesLeft--;
                            break;
                        }
                        chooseRandomAction();
                        // nextState already holds the action just chosen. A walk lasts one more
                        // cycle and a stand lasts WANDER_STAND_CYCLES cycles.
                        wanderCyclesLeft = nextState == ACT_WALK ? (byte) 1 : WANDER_STAND_CYCLES;
                        break;
                    case ACT_WALK:
                        // A walk repeats setAction while cycles remain, which also zeroes
                        // frameIndex again.
                        if (wanderCyclesLeft > 0) {
                            wanderCyclesLeft--;
                            setAction(ACT_WALK);
                            break;
                        }
                        setAction(ACT_STAND);
                        wanderCyclesLeft = WANDER_STAND_CYCLES;
                        break;
                }
                break;
            case 1:
                // Needs waypoints. reset sets them to null, so readWaypoints must run again after
                // a reset before this motion is used.
                targetX = waypoints[waypointIndex][0];
                targetY = waypoints[waypointIndex][1];
                if (posX < targetX) {
                    setDirection(DIR_RIGHT);
                } else if (posX > targetX) {
                    setDirection(DIR_LEFT);
                } else if (posY < targetY) {
                    setDirection(DIR_DOWN);
                } else if (posY > targetY) {
                    setDirection(DIR_UP);
                } else {
                    // The stand chosen here survives only if the current state is already walk;
                    // otherwise the walk below replaces it in nextState.
                    setAction(ACT_STAND);
                    // With three waypoints, index 2 wraps back to 0.
                    waypointIndex = (byte) ((waypointIndex + 1) % waypoints.length);
                }
                if (state != ACT_WALK) {
                    setAction(ACT_WALK);
                }
                break;
        }
    }

    /**
     * The circle grows by 50 per call, is skipped when the frame timer reads exactly 2, and is
     * drawn at 450 once the timer is below 2. Two event flags choose its colour.
     */
    public void drawSparkle() {
        int size = 50 * sparkCount;
        if (frameTimer == 2) return;
        if (frameTimer <= 2) size = 450;
        Draw.drawArc(Draw.KIND_ARC, posX + 0 + offsetX + 8 + 11 - size / 2, posY - 4 + 4 - 41 - size / 2, size, size, 0, 360, true, 20, (SceneLoader.eventFlags[6] == 1 & SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
        sparkCount++;
    }

    public void handleKey(int key) {
        // No key is handled during the no-encounter start animation.
        if (state == 47) return;
        switch (key) {
            case Clock.KEY_0:
                // Key 48 is the '0' key code. It enters state 47 only from standing. It leaves the
                // fall-back state only on walkable ground or in scene 78.
                if (SmsPayment.remaining[2] == 0) {
                    // The toggle works only while SmsPayment.remaining[2] is 0.
                    if (!noEncounterMode && state == ACT_STAND) {
                        noEncounterMode = true;
                        // This sets state directly, not only nextState, so the start animation
                        // begins at once without waiting for arrival.
                        state = nextState = 47;
                        frameIndex = 0;
                        currentSpeed = 2;
                        baseSpeed = 2;
                    } else {
                        if (GameWorld.view.isWalkable(posX, posY) || GameWorld.currentSceneId == 78) {
                            if (state == ACT_NO_ENCOUNTER_STAND) {
                                noEncounterMode = false;
                                setAction(ACT_STAND);
                                currentSpeed = 2;
                                baseSpeed = 2;
                            }
                        }
                    }
                }
                break;
        }
        // Movement keys are ignored while a chase, command or pause is running, and while
        // playerControl is false.
        if (movingToTarget || hasPendingCommand || stepping) return;
        if (!SceneLoader.playerControl) return;
        // game action key or keypad digit
        switch (key) {
            case Clock.KEY_UP:
            case Clock.KEY_2:
                // In noEncounterMode the object runs instead of walking.
                setAction(noEncounterMode ? ACT_RUN : ACT_WALK);
                setDirection(DIR_UP);
                cancelStop();
                break;
            case Clock.KEY_LEFT:
            case Clock.KEY_4:
                setAction(noEncounterMode ? ACT_RUN : ACT_WALK);
                setDirection(DIR_LEFT);
                cancelStop();
                break;
            case Clock.KEY_RIGHT:
            case Clock.KEY_6:
                setAction(noEncounterMode ? ACT_RUN : ACT_WALK);
                setDirection(DIR_RIGHT);
                cancelStop();
                break;
            case Clock.KEY_DOWN:
            case Clock.KEY_8:
                setAction(noEncounterMode ? ACT_RUN : ACT_WALK);
                setDirection(DIR_DOWN);
                cancelStop();
                break;
        }
    }

    /**
     * Clears a pending stop so held movement continues, and restarts the stand animation.
     */
    public void cancelStop() {
        stopRequested = false;
        if (state == ACT_STAND) frameIndex = 0;
    }

    /**
     * Only sets a flag; updateState acts on it at the next arrival.
     */
    public void requestStop() {
        if (!SceneLoader.playerControl) return;
        stopRequested = true;
    }

    /**
     * frameIndex is cleared now, but state changes only when the object is next aligned. Repeated
     * calls before then overwrite prevState with the same current state.
     */
    public void setAction(int action) {
        frameIndex = 0;
        prevState = state;
        nextState = (byte) action;
    }

    /**
     * Both values wait until the next arrival in updateState.
     */
    public void setDirection(int dir) {
        nextDirection = dir;
        nextFacing = dir;
    }

    /**
     * The callback fires when the animation reaches the end of its row in the default branch of
     * updateState.
     */
    public void setActionOnce(int action) {
        hasPendingCommand = true;
        setAction(action);
    }

    /**
     * updateAi then steers toward the target every tick and fires the callback when it is reached.
     */
    public void setTargetAction(int targetX, int targetY, byte action) {
        this.targetX = targetX;
        this.targetY = targetY;
        setAction(action);
        movingToTarget = true;
    }

    /**
     * With backward set the object turns around: direction 1 becomes 3. stepsLeft counts down once
     * per arrival.
     */
    public void startSteps(boolean backward, int steps) {
        // With backward set, direction 0 becomes 2. With steps 0, updateAi ends the command on the
        // next aligned tick and fires the callback immediately.
        if (backward) {
            nextDirection = (direction + 2) % 4;
        }
        stepsLeft = steps;
        setAction(ACT_WALK);
        stepping = true;
    }

    /**
     * Setting current and pending direction together, and realigning the cell, leaves no turn or
     * leftover movement for the next tick. The state is left as it was.
     */
    public void placeAt(int posX, int posY, int dir) {
        visible = true;
        this.posX = posX;
        this.posY = posY;
        direction = dir;
        nextFacing = dir;
        nextDirection = dir;
        facing = dir;
        resetCellPosition();
    }

    /**
     * Also releases the image through Draw.releaseImage; a later draw does nothing while visible
     * is false.
     */
    public void hide() {
        visible = false;
        Draw.releaseImage(imageIndex);
    }

    public void tryMove(int dx, int dy) {
        TileMap view = GameWorld.view;
        int nx = cellX + dx;
        int ny = cellY + dy;
        // Kinds 30 and 54 to 59 claim any cell. Other kinds need a walkable tile with no actor and
        // no entity on it.
        if ((kind == 30 || (kind >= 54 && kind <= 59)) || ((view.isWalkable(nx, ny) && this.world.findActorAt(nx, ny) == -1 && (view.findEntityAt(nx, ny)) == -1))) {
            cellX += dx;
            cellY += dy;
            moved = true;
        } else {
            moved = false;
        }
    }

    /**
     * Must be called before any command whose end calls fireCallback.
     */
    public void setCallback(ScriptRunner callbackTarget, String callbackKey) {
        this.callbackTarget = callbackTarget;
        this.callbackKey = callbackKey;
    }

    /**
     * One-shot callback: the target is cleared after the jump, so a later fireCallback needs a new
     * setCallback first. Every path that ends a command, chase, pause or timed stand calls this.
     */
    public void fireCallback() {
        // callbackTarget is dereferenced, so calling this with no target set throws
        // NullPointerException.
        callbackTarget.finishStep(callbackKey);
        callbackTarget = null;
        callbackKey = null;
    }

    public int getCellX() {
        return cellX;
    }

    /**
     * Equals posY when the object is aligned with its cell.
     */
    public int getYBelow() {
        return cellY + 1;
    }

    void readWaypoints(String[] parts) {
        // parts[0] is skipped and the rest is read as x, y pairs; an odd leftover is dropped, so
        // six parts give two waypoints.
        waypoints = new short[(parts.length - 1) / 2][2];
        for (int index = 0; index < waypoints.length; index++) {
            waypoints[index][0] = (short) ScriptRunner.parseValue(parts[1 + index * 2]);
            waypoints[index][1] = (short) ScriptRunner.parseValue(parts[2 + index * 2]);
        }
        // Switches behavior to waypoint following starting from the current waypointIndex.
        motionType = 1;
    }

    void setSpriteIndex(int sprite) {
        // Only the kind and image change; state, frames and position are kept.
        kind = (byte) sprite;
        imageIndex = Draw.findImage("s" + kind);
    }

    /**
     * The answer to the last "input" wait of a script: true when it was confirmed. Script
     * conditions read it as "input" (1 or 0).
     */
    static boolean inputConfirmed = false;
}
