/*
 * Keeps two static Vectors of short-lived visual effects and draws them through Draw. addEffect
 * queues an int[] entry at frame 0, and each drawEffects call draws every entry from its
 * FighterTable animation data, or for type 100 as a screen flash built from arcs and rectangles.
 * It then steps the entry's frame and removes the entry when its animation runs out. Frame steps
 * are skipped while Stage.phase is 5, 21, 6 or 2, so effects freeze on those phases.
 * addTimedEffect and updateTimedEffects keep a second list of lines that grow and count down per
 * call, and flashStep, comboSlots and Fighter.comboLocked are shared by all entries.
 */
import java.util.Vector;

public final class SpriteEffects {
    /**
     * Static, so each new SpriteEffects replaces the world for every user of the class; the
     * constructor is the only place here that sets it.
     */
    static GameWorld game;
    // entry layout: {x, y, frame, type, facing, depth}
    public static Vector effects = new Vector();
    /**
     * Next write position in comboSlots; it advances once per type 17 entry seen at frame 0 and
     * wraps from 10 back to 0.
     */
    static byte comboIndex = 0;
    /**
     * Step counter for the type 100 flash, held once for all type 100 entries rather than per
     * entry; it is reset to 0 when a flash is removed and while any flash is drawn below frame 5.
     */
    static byte flashStep = 0;
    static byte counter = 0;
    static byte[][] boxes = {{0, 0, 20, 43}};
    // ring buffer of the indices of started type 17 effects
    static byte[] comboSlots = new byte[10];
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_41 = 41;
    public static final byte EFFECT_0 = 0;
    public static final byte EFFECT_1 = 1;
    public static final byte EFFECT_2 = 2;
    public static final byte EFFECT_3 = 3;
    public static final byte EFFECT_4 = 4;
    public static final byte EFFECT_5 = 5;
    public static final byte EFFECT_6 = 6;
    public static final byte EFFECT_7 = 7;
    public static final byte EFFECT_8 = 8;
    public static final byte EFFECT_9 = 9;
    public static final byte EFFECT_10 = 10;
    public static final byte EFFECT_11 = 11;
    public static final byte EFFECT_12 = 12;
    public static final byte EFFECT_13 = 13;
    public static final byte EFFECT_15 = 15;
    public static final byte EFFECT_16 = 16;
    public static final byte EFFECT_17 = 17;
    public static final byte EFFECT_18 = 18;
    public static final byte EFFECT_19 = 19;
    public static final byte EFFECT_20 = 20;
    public static final byte EFFECT_21 = 21;
    public static final byte EFFECT_24 = 24;
    public static final byte EFFECT_25 = 25;
    public static final byte EFFECT_27 = 27;
    public static final byte EFFECT_29 = 29;
    public static final byte EFFECT_30 = 30;
    public static final byte EFFECT_33 = 33;
    public static final byte EFFECT_35 = 35;
    public static final byte EFFECT_43 = 43;
    public static final byte EFFECT_44 = 44;
    public static final byte EFFECT_45 = 45;
    public static final byte EFFECT_50 = 50;
    public static final byte EFFECT_51 = 51;
    public static final byte EFFECT_52 = 52;
    public static final byte EFFECT_53 = 53;
    public static final byte EFFECT_54 = 54;
    public static final byte EFFECT_57 = 57;
    public static final byte EFFECT_60 = 60;
    public static final byte EFFECT_61 = 61;
    public static final byte EFFECT_62 = 62;
    public static final byte EFFECT_91 = 91;
    public static final byte EFFECT_92 = 92;
    public static final byte EFFECT_93 = 93;
    public static final byte EFFECT_94 = 94;
    public static final byte EFFECT_95 = 95;
    public static final byte EFFECT_96 = 96;
    public static final byte EFFECT_99 = 99;
    public static final byte EFFECT_100 = 100;

    /**
     * Only sets the shared world; the effect lists are static and are not cleared here.
     */
    public SpriteEffects(GameWorld world) {
        game = world;
    }

    public static void drawEffects() {
        // Nothing is drawn or advanced on the formation, bag, SMS, hero status, shop and item
        // option screens, or when either visibility flag is off, so entries keep their frame until
        // drawing resumes.
        if ((Clock.screenState == Clock.STATE_FORMATION) || (Clock.screenState == Clock.STATE_BAG) || (Clock.screenState == Clock.STATE_SMS_PAGE) || (Clock.screenState == Clock.STATE_HERO_STATUS) || (Clock.screenState == Clock.STATE_ITEM_SHOP) || (Clock.screenState == Clock.STATE_ITEM_SHOP) || (Clock.screenState == Clock.STATE_ITEM_BUY_CONFIRM) || (Clock.screenState == Clock.STATE_BAG_ITEM_OPTIONS) || (!GameWorld.effectsVisible) || (!GameWorld.effectsAndSparkleVisible))
            return;

        // Entries may be removed inside the loop; each removal is followed by i-- so the entry
        // that shifts into slot i is not skipped.
        for (int i = 0; i < effects.size(); i++) {
            int[] effect = (int[]) effects.elementAt(i);

            // Type 100 is a screen-wide flash drawn only here, without effectAnims, and removed once
            // its frame reaches 10.
            if (effect[3] == 100) {
                // From frame 5 on, while flashStep is 0 to 3, the two arcs are drawn moved apart
                // by 15 pixels per step, so at step 2 the black arc shifts by -30 and the white
                // one by +30 on both axes; at higher steps this entry draws nothing but flashStep
                // keeps growing.
                if (effect[2] >= 5) {
                    if (flashStep <= 3) {
                        Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 - flashStep * 15, TileMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 3 * 200, 9 * 200, 0, 360, true, 20, 0, 10000);
                        Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 + 2 + flashStep * 15, TileMap.cameraY - 1500 + 18 - 15 + 2 + flashStep * 15, 3 * 200, 9 * 200, 0, 360, true, 20, 16777215, 9999);
                        Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 3 * 240, 4 * 240, true, 20, 0, 9998);
                    }
                    flashStep = (byte) (flashStep + 1);
                } else if (flashStep > 4) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 3 * 240, 4 * 240, true, 20, 16777215, 9998);
                } else {
                    // Below frame 5 the step is reset and a black band slides down 64 pixels per
                    // frame, from cameraY at frame 0 to cameraY + 256 at frame 4, over the
                    // unshifted arcs.
                    flashStep = 0;
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY + effect[2] * 64, 3 * 240, 320, true, 20, 0, 10001);
                    Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 325 + 33 - 15 - flashStep * 15, TileMap.cameraY - 1500 + 18 - 15 - flashStep * 15, 3 * 200, 9 * 200, 0, 360, true, 20, 0, 10000);
                    Draw.drawArc(Draw.KIND_ARC, TileMap.cameraX - 305 + flashStep * 15, TileMap.cameraY - 1495 + flashStep * 15, 3 * 200, 9 * 200, 0, 360, true, 20, 16777215, 9999);
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX - 240, TileMap.cameraY - 320, 3 * 240, 4 * 240, true, 20, 0, 9998);
                }

                // The flash advances only outside Stage phases 5, 21, 6 and 2; at frame 10 it ends
                // and flashStep is cleared for the next flash.
                if ((Stage.phase != 5) && (Stage.phase != 21) && (Stage.phase != 6) && (Stage.phase != 2)) {
                    effect[2] = (effect[2] + 1);

                    if (effect[2] >= 10) {
                        flashStep = 0;
                        effects.removeElementAt(i);
                        i--;
                    }
                }
            } else {
                short imageId = -1;
                int depth = 0;
                short offsetX = 0;
                short mirroredOffsetX = 0;
                byte frame = 0;
                byte transform = 0;

                short offsetY = 0;

                // A type 17 entry at its first frame clears Fighter.comboLocked and records its
                // Vector index in the comboSlots ring; this repeats on every call for as long as a
                // frozen phase keeps it at frame 0.
                if ((effect[3] == 17) && (effect[2] == 0)) {
                    Fighter.comboLocked = false;
                    comboSlots[comboIndex] = ((byte) i);
                    comboIndex = (byte) (comboIndex + 1);

                    if (comboIndex >= 10)
                        comboIndex = 0;
                }

                // The animation index is the type plus one, and the same number names the image,
                // so type 24 reads effectAnims[25] and looks up "eft25".
                byte anim = (byte) (effect[3] + 1);
                imageId = Draw.findImage("eft" + (effect[3] + 1));

                // These six types draw from fixed image ids instead of the looked-up name.
                if (effect[3] == 95)
                    imageId = 30;
                else if (effect[3] == 92)
                    imageId = 280;
                else if (effect[3] == 96)
                    imageId = 31;
                else if (effect[3] == 94)
                    imageId = 47;
                else if (effect[3] == 93)
                    imageId = 55;
                else if (effect[3] == 99)
                    imageId = 54;

                // An entry whose image cannot be found is dropped without being drawn.
                if (imageId == -1) {
                    effects.removeElementAt(i);
                    i--;
                } else {
                    depth = effect[5];
                    // Each effectAnims[anim][0][frame] row holds the clip or frame index at 0, a
                    // transform at 1, and the x offset, mirrored x offset and y offset at 3, 4 and
                    // 5 with the opposite sign; facing 1 flips the lowest transform bit, and the
                    // negated offsets are cast to byte, so they must fit in -128 to 127.
                    frame = FighterTable.effectAnims[anim][0][effect[2]][0];
                    transform = (byte) (effect[4] == 1 ? FighterTable.effectAnims[anim][0][effect[2]][1] ^ 0x1 : FighterTable.effectAnims[anim][0][effect[2]][1]);
                    offsetX = (byte) (FighterTable.effectAnims[anim][0][effect[2]][3] * -1);
                    mirroredOffsetX = (byte) (FighterTable.effectAnims[anim][0][effect[2]][4] * -1);
                    offsetY = (byte) (FighterTable.effectAnims[anim][0][effect[2]][5] * -1);

                    // Type 10 ignores the animation's transform and offsets and takes its x shift
                    // from effectOffsets, using the same value for both facings.
                    if (effect[3] == 10) {
                        transform = 0;
                        offsetX = FighterTable.effectOffsets[effect[2]][1];
                        mirroredOffsetX = FighterTable.effectOffsets[effect[2]][1];
                        offsetY = 0;
                    }

                    // The drawing mode follows the data present: no clip table draws the whole
                    // image, clips without frame data draw one clip, and both draw a composed
                    // sprite; type 10 always draws at depth 20, type 1 at 9000, and others at the
                    // entry's depth.
                    if (FighterTable.effectClips[anim] == null) {
                        Draw.drawImage(imageId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, 3 * 12, transform, effect[3] == 10 ? 20 : effect[3] == 1 ? 9000 : depth);
                    } else if (FighterTable.effectFrames[anim] == null) {
                        Draw.drawClip(imageId, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, FighterTable.effectClips[anim][frame], 3 * 12, transform, effect[3] == 10 ? 20 : effect[3] == 1 ? 9000 : depth);
                    } else {
                        // Type 33 at frame 8 also covers the full screen in white at depth 2000.
                        if ((effect[3] == 33) && (effect[2] == 8))
                            Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 16777215, 2000);

                        // Type 10 goes to drawColumnEffect, shifted left by the first
                        // effectOffsets value of its frame; type 21 draws only on the listed
                        // frames and is invisible on the rest, though its frame still advances.
                        if (effect[3] == 10)
                            drawColumnEffect(effect[2], effect[0] - FighterTable.effectOffsets[effect[2]][0], effect[1] + offsetY, depth);
                        else if (((effect[3] == 21) && ((effect[2] == 0) || (effect[2] == 1) || (effect[2] == 6) || (effect[2] == 7) || (effect[2] == 10) || (effect[2] == 11) || (effect[2] == 12) || (effect[2] == 13) || (effect[2] == 18) || (effect[2] == 19) || (effect[2] == 22) || (effect[2] == 23) || (effect[2] == 24) || (effect[2] == 25))) || (effect[3] != 21)) {
                            // Type 24 on frames 2 and 3 adds a small filled circle beside the
                            // sprite, 25 or 33 pixels in by facing, while Stage.allies exists, the
                            // marker is not hidden, and the first ally and first enemy are not in
                            // states 21 and 1; it is white unless event flags 6 and 291 are both
                            // 1.
                            if ((Stage.allies != null) && (effect[3] == 24) && (!Stage.markerHidden) && (Stage.allies[0].state != 21) && (Stage.enemies[0].state != 1) && ((effect[2] == 2) || (effect[2] == 3))) {
                                Draw.drawArc(Draw.KIND_ARC, effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX) + (effect[4] == 0 ? 25 : 33), effect[1] + offsetY - 10, 3 * 6 + 1, 3 * 6 + 1, 0, 360, true, 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                            }

                            // Type 54 skips drawing on frames 5 to 10, 15 to 20, 25 to 30, 35 and
                            // 36; every other type always passes this test.
                            if ((effect[3] != 54) || ((((effect[2] <= 4) || (effect[2] > 10)) && ((effect[2] <= 14) || (effect[2] > 20)) && ((effect[2] <= 24) || (effect[2] > 30)) && (effect[2] != 35) && (effect[2] != 36)) || (effect[3] != 54))) {
                                Draw.drawSprite(imageId, FighterTable.effectFrames[anim], FighterTable.effectClips[anim], effect[0] + (effect[4] == 0 ? offsetX : mirroredOffsetX), effect[1] + offsetY, frame, transform != 0, effect[3] == 10 ? 20 : effect[3] == 1 ? 9000 : depth);
                            }
                        }
                    }

                    // Type 17 has no length check: once Fighter.comboLocked is true, whether set
                    // here at frame 55 or already true, each type 17 entry that advances is
                    // removed.
                    if ((effect[3] == 17) && (Stage.phase != 5) && (Stage.phase != 21) && (Stage.phase != 6) && (Stage.phase != 2)) {
                        effect[2] = (effect[2] + 1);

                        if (effect[2] == 55)
                            Fighter.comboLocked = true;

                        if (Fighter.comboLocked) {
                            effects.removeElementAt(i);
                            i--;
                        }
                    } else if ((effect[3] == 10) && (Stage.phase != 5) && (Stage.phase != 21) && (Stage.phase != 6) && (Stage.phase != 2)) {
                        // Type 10 steps two frames at a time, so from frame 0 drawColumnEffect only ever
                        // receives even steps.
                        effect[2] = (effect[2] + 2);

                        // With the two-frame step the entry ends on the first even frame at or
                        // past the length, so a length of 51 or 52 both stop after drawing frame
                        // 50.
                        if (effect[2] >= FighterTable.effectAnims[anim][0].length) {
                            effects.removeElementAt(i);
                            i--;
                        }
                    } else if ((Stage.phase != 5) && (Stage.phase != 21) && (Stage.phase != 6) && (Stage.phase != 2)) {
                        effect[2] = (effect[2] + 1);

                        if (effect[2] >= FighterTable.effectAnims[anim][0].length) {
                            // An entry that ends at the Vector index stored in comboSlots[9]
                            // releases the combo lock.
                            if (i == comboSlots[9])
                                Fighter.comboLocked = false;
                            effects.removeElementAt(i);
                            i--;
                        }
                    }
                }
            }
        }
    }

    // Draws one step of the stacked-tile column effect
    public static void drawColumnEffect(int step, int x, int y, int depth) {
        // Draws clips of effectClips[11] from image 25 chosen by step; most cases stack eight
        // copies 40 pixels apart going up from y, so step 6 draws clip 1 at y, y-40, and so on up
        // to y-280.
        switch (step) {
            case 0:
            case 1:
            case 18:
            case 19:
            case 24:
            case 25:
                Draw.drawClip(25, x, y, FighterTable.effectClips[11][0], 3 * 12, (byte) 0, depth);
                Draw.drawClip(25, x, y - 40, FighterTable.effectClips[11][8], 3 * 12, (byte) 0, depth);

                // Steps 18, 19, 24 and 25 also cover the 240 by 320 area at the camera origin in
                // white at depth 5000; steps 0 and 1 draw only the base and top tiles.
                if ((step != 0) && (step != 1)) {
                    Draw.drawRect(Draw.KIND_RECT, TileMap.cameraX, TileMap.cameraY, 240, 320, true, 20, 16777215, 5000);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][0], 3 * 12, (byte) 0, depth);

                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][1], 3 * 12, (byte) 0, depth);

                break;
            case 26:
            case 27:
            case 28:
            case 29:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][3], 3 * 12, (byte) 0, depth);

                break;
            case 30:
            case 31:
            case 32:
            case 33:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][4], 3 * 12, (byte) 0, depth);

                break;
            case 34:
            case 35:
            case 36:
            case 37:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][5], 3 * 12, (byte) 0, depth);

                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][6], 3 * 12, (byte) 0, depth);

                break;
            case 44:
            case 45:
            case 46:
            case 47:
                for (int row = 0; row < 8; row++)
                    Draw.drawClip(25, x, y - 40 * row, FighterTable.effectClips[11][7], 3 * 12, (byte) 0, depth);

                // This stage adds clip 9 shifted 13 pixels left, one depth above the column.
                Draw.drawClip(25, x - 13, y, FighterTable.effectClips[11][9], 3 * 12, (byte) 0, depth + 1);
                break;
            case 48:
            case 49:
            case 50:
            case 51:
                // Steps 48 to 51 draw a single clip at the base; any step outside the listed cases
                // draws nothing.
                Draw.drawClip(25, x, y, FighterTable.effectClips[11][10], 3 * 12, (byte) 0, depth);
                break;
            default:
                break;
        }
    }

    public static void addEffect(int x, int y, int type, int facing, int depth) {
        // Type 2 is never queued; new entries start at frame 0 and are appended, so drawEffects
        // processes them after the earlier ones.
        if (2 == type)
            return;

        effects.addElement(new int[]{x, y, 0, type, facing, depth});
    }

    // entry layout: {x, y, direction, remaining, length}
    public static Vector timedEffects = new Vector();

    /**
     * remaining is how many updateTimedEffects calls the line lasts, and length is its starting
     * size in 8-pixel units.
     */
    public static void addTimedEffect(int x, int y, int direction, int remaining, int length) {
        timedEffects.addElement(new int[]{x, y, direction, remaining, length});
    }

    public static void updateTimedEffects() {
        for (int i = 0; i < timedEffects.size(); i++) {
            int[] entry = (int[]) timedEffects.elementAt(i);

            // direction sets the slope: 0 to 2 are left, right and down, 3 to 6 diagonals, 7 to 10
            // lines twice as tall as wide, and 11 and 12 right and down at double length; other
            // values draw nothing but still count down, and the colour is white unless event flags
            // 6 and 291 are both 1.
            switch (entry[2]) {
                case 0:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] - 8 * entry[4], entry[1], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 1:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 8 * entry[4], entry[1], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 2:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0], entry[1] + 8 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 3:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] - 8 * entry[4], entry[1] + 8 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 4:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 8 * entry[4], entry[1] + 8 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 5:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] - 8 * entry[4], entry[1] - 8 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 6:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 8 * entry[4], entry[1] - 8 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 7:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] - 8 * entry[4], entry[1] - 16 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 8:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 8 * entry[4], entry[1] - 16 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 9:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] - 8 * entry[4], entry[1] + 16 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 10:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 8 * entry[4], entry[1] + 16 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 11:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0] + 16 * entry[4], entry[1], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
                    break;
                case 12:
                    Draw.drawLine(Draw.KIND_LINE, entry[0], entry[1], entry[0], entry[1] + 16 * entry[4], 20, (SceneLoader.eventFlags[6] == 1) & (SceneLoader.eventFlags[291] == 1) ? 5707347 : 16777215, 10000);
            }

            // Each call shrinks remaining and grows length, so an entry added with remaining 3 and
            // length 1 draws 8, 16 and 24 pixels on three calls and is removed after the third; an
            // entry added with remaining 0 or less still draws once.
            entry[3]--;
            entry[4]++;
            if (entry[3] <= 0) {
                timedEffects.removeElementAt(i);
                i--;
            }
        }
    }
}
