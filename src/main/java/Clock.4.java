import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the portrait grid, the menu panels and scrolling text.
 */
public final class Clock extends Canvas {

    /**
     * Selected category, index into cardTable.
     */
    static int frameCount = 0;

    /**
     * Selected slots; -1 marks an empty slot.
     */
    public static byte[] pendingKeys = {-1, -1, -1, -1, -1, -1, -1};

    /**
     * Animation frame counter, drives the blinking cursor.
     */
    public static int animFrame = 0;

    /**
     * Used by refreshItemsOfType.
     */
    GameWorld game;

    String[] labels2 = {"", "", "", "", ""};
    
    /**
     * Current cursor position in the grid (three cells per row).
     */
    byte cursor = 1;

    /**
     * Selects the row of spriteRects and tileHeights used for every grid tile.
     */
    byte cursorRow2 = 0;
    
    /**
     * Scroll offset for the scrolling text.
     */
    int scrollOffset2 = 0;
    
    /**
     * Animation timer.
     */
    int animTick = 0;

    /**
     * resetCounters restores damageValues, columnIndex, depth and costBuf to these starting
     * values.
     */
    byte[] damageValues = {11, 9, 7};

    byte columnIndex = 0;

    byte depth = 1;

    byte[] costBuf = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * While set, the scrolling text holds still.
     */
    boolean active = false;

    /**
     * Item ids per category.
     */
    byte[][] cardTable = {{42, 43, 44, 45, 46, 0, 1, 3, 4}, {47, 48, 49, 7, 8, 2}, {50, 51, 52, 10, 11, 12, 13, 14}};

    static byte cursorRow = 0;
    /**
     * Whether the grid cursor is drawn.
     */
    static boolean confirmDialog = false;
    /**
     * Index in item list.
     */
    int cursorIndex = 0;
    /**
     * Names of items in current category.
     */
    String[] itemNames = {"", "", "", "", "", "", "", "", "", ""};

    boolean loaded;

    int timer = 0;

    static int pageIndex;

    static byte charIndex2 = 0;

    /**
     * While set, the scrolling text holds still.
     */
    public static boolean gameOver;

    /**
     * Draw the grid of the given layout, scrolled so the cursor stays visible, and the blinking cursor frame.
     * @param graphics graphics
     * @param playCursorPos2X unused
     * @param playCursorPos2Y unused
     * @param i layout index
     */
    public void drawPortraitGrid(Graphics graphics, int playCursorPos2X, int playCursorPos2Y, int i) {
        // Each grid row is 46 px tall. From the third row on, the grid shifts up so the cursor row
        // sits second from the top. For example, cursor 7 is row 2, which gives offsetY -46. Rows
        // 0 and 1 leave the grid unshifted.
        short offsetY = (short) (cursor / 3 > 1 && cursor / 3 < FighterTable.stateTransitions[i].length - 1 ? -(cursor / 3 - 1) * 46 : 0);

        // The ternary above excludes the last row, so it gets the same shift here, keeping the
        // cursor row one row below the top.
        if (cursor / 3 == FighterTable.stateTransitions[i].length - 1) {
            offsetY = (short) (-(cursor / 3 - 1) * 46);
        }

        // Limits every grid draw to the panel area. Tiles scrolled out of view are cut off instead
        // of overlapping the rest of the screen.
        graphics.setClip(20, 60, 190, 139);
        // Panels are filled first; everything drawn after this paints on top of them.
        drawPanels(graphics, i, offsetY);

        // The first header strip is drawn at 63 + offsetY, so it scrolls together with the grid.
        Draw.drawImageRegion(graphics, 133, 22, 63 + offsetY, 0, 0, 31, 13, 20, 0);
        Draw.drawImageRegion(graphics, 133, 180, 63 + offsetY, 0, 0, 31, 13, 20, 1);
        Draw.drawImageRegion(graphics, 133, 120, 63 + offsetY, 31, 13, 45, 13, 17, 0);

        int spriteIndex;

        for (int row = 0; row < FighterTable.stateTransitions[i].length; row++) {
            for (int col = 0; col < FighterTable.stateTransitions[i][row].length; col++) {
                // -1 in stateTransitions marks an empty cell; nothing is drawn there.
                if (FighterTable.stateTransitions[i][row][col] != -1) {
                    // Flag [1] == 1 selects the larger 37x37 tile from image 247; other tiles use
                    // a rectangle from yTable.
                    if (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1) {
                        int pad = 0;

                        // Flag [0] chooses the tile variant: 20, 40 or anything else.
                        switch (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][0]) {
                            case 20:
                                spriteIndex = 0;
                                break;
                            case 40:
                                spriteIndex = 1;
                                break;
                            default:
                                spriteIndex = 2;
                                break;
                        }

                        // Flag [1] is 1 in this branch, so both coordinates here are shifted by
                        // -2.
                        Draw.drawImageRegion(graphics, 247, 57 + col * 46 + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), 74 + offsetY + 46 * row + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), spriteIndex * 37, 0, 37, 37, 20, 0);

                    } else {
                        int pad = 0;

                        switch (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][0]) {
                            case 20:
                                spriteIndex = 6;
                                break;
                            case 40:
                                spriteIndex = 7;
                                break;
                            default:
                                spriteIndex = 8;
                                break;
                        }

                        // Flag [1] is not 1 in this branch, so the -2 shifts here are 0.
                        Draw.drawImageRegion(graphics, 133, 59 + col * 46 + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), 77 + offsetY + 46 * row + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), FighterTable.yTable[spriteIndex][0], FighterTable.yTable[spriteIndex][1], FighterTable.yTable[spriteIndex][2], FighterTable.yTable[spriteIndex][3], 20, 0);
                    }

                    // The portrait image is 18 + i, one per layout. Flag [2] is halved to pick the
                    // spriteRects entry, so flags 4 and 5 both use entry 2.
                    Draw.drawImageRegion(graphics, 18 + i, 63 + col * 46 + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), 80 + 46 * row + offsetY + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), FighterTable.spriteRects[cursorRow2][FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][2] / 2][0], FighterTable.spriteRects[cursorRow2][FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][2] / 2][1], FighterTable.spriteRects[cursorRow2][FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][2] / 2][2], FighterTable.spriteRects[cursorRow2][FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][2] / 2][3], 20, 0);

                    // For large tiles the overlay uses the 25x25 region at 0,0; otherwise it uses
                    // the 20x20 region at 2,2.
                    if (FighterTable.tileHeights[cursorRow2][FighterTable.stateTransitions[i][row][col]] == 1) {
                        Draw.drawImageRegion(graphics, 363, 63 + col * 46 + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), 80 + 46 * row + offsetY + (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? -2 : 0), FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? 0 : 2, FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? 0 : 2, FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? 25 : 20, FighterTable.tileFlags[i][FighterTable.stateTransitions[i][row][col]][1] == 1 ? 25 : 20, 20, 0);
                    }
                }
            }
        }

        // The cursor frame is drawn only on even frames, which makes it blink. Its colour switches
        // every two frames: frames 0 and 1 use the first colour, frames 2 and 3 white.
        if (animFrame % 2 == 0) {
            if (confirmDialog) {
                graphics.setColor(animFrame % 4 / 2 == 0 ? 0x8BEAEE : 0xFFFFFF);
                // The cell under the cursor must not be -1; otherwise tileFlags is indexed with -1
                // and throws.
                if (FighterTable.tileFlags[i][FighterTable.stateTransitions[i][cursor / 3][cursor % 3]][1] != 1) {
                    graphics.drawRect(63 + cursor % 3 * 46 - 1, 80 + 46 * (cursor / 3) + offsetY, 22, 21);
                } else {
                    // Large tiles get a 28x28 frame, 4 px further up and left, to enclose the
                    // bigger tile.
                    graphics.drawRect(63 + cursor % 3 * 46 - 4, 80 + 46 * (cursor / 3) + offsetY - 4, 28, 28);
                }
            }
        }
        // Restores the full 240x320 clip so that later drawing is not cut to the grid area.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draw text split into fixed-width lines, scrolling it up after a delay.
     * @param text text
     * @param x x
     * @param y y
     * @param bounds clipping limit
     * @param w characters per line
     * @param y2 line height
     * @param type last argument passed to the text drawer
     * @param scrollStep scroll amount per call
     * @param font font argument passed to the text drawer
     */
    public void drawScrollingText(String text, int x, int y, int bounds, int w, int y2, int type, int scrollStep, int font) {
        int length = text.length();
        // w must be positive. An exact multiple adds one more line: length 20 with w 10 gives 3
        // lines, and the last substring is empty.
        int lineTotal = text.length() / w + 1;
        int yOffset = 0;
        
        // Single-line text is drawn 10 px higher and skips the visibility check below.
        if (lineTotal == 1) {
            yOffset = -10;
        }

        // Scrolling starts after 30 calls and holds while gameOver or active is set.
        if (animTick >= 30 && ! gameOver && ! active) {
            scrollOffset2 -= scrollStep;
        }

        for (int line = 0; line < lineTotal; line++) {
            if (lineTotal != 1) {
                if (y + line * y2 + scrollOffset2 + yOffset < y + yOffset - bounds || line * y2 + scrollOffset2 + y2 > 0) {
                    continue;
                }
            }
            
            // The end index is clamped to the text length so the last, shorter line does not
            // overrun.
            Draw.drawText((byte) 4, text.substring(line * w, length < (line + 1) * w ? length : (line + 1) * w), x, y + line * y2 + scrollOffset2 + yOffset, 20, font, type);
            
            // Once the last line rises to within 5 px of the top edge, the scroll restarts from 0.
            // This check sits after the continue above, so it runs only on a pass that draws the
            // last line.
            if (animTick >= 30 && line == lineTotal - 1 && y + line * y2 + scrollOffset2 + yOffset < y - bounds + 5) {
                scrollOffset2 = 0;
            }
        }

        // animTick counts calls and is the delay measure checked above.
        animTick++;
    }

    /**
     * Draw menu panels.
     * @param graphics graphics
     * @param i layout index
     * @param offsetY Y offset
     */
    public void drawPanels(Graphics graphics, int i, short offsetY) {
        // A section is 138 px (3 rows of 46) or 184 px (4 rows) tall; each layout stacks three
        // sections with a 13 px header strip each. Indices outside 0-4 draw nothing.
        switch (i) {
            case 0:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 260 + offsetY, 190, 174);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 440 + offsetY, 190, 139);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(119, 83 + offsetY, 119, 468 + offsetY);
                graphics.drawLine(60, 136 + offsetY, 119, 136 + offsetY);
                graphics.drawLine(109, 276 + offsetY, 165, 276 + offsetY);
                graphics.drawLine(60, 320 + offsetY, 165, 320 + offsetY);
                graphics.drawLine(109, 460 + offsetY, 165, 460 + offsetY);
                graphics.drawLine(165, 334 + offsetY, 165, 448 + offsetY);
                graphics.drawLine(73, 146 + offsetY, 73, 312 + offsetY);
                graphics.drawLine(165, 280 + offsetY, 165, 309 + offsetY);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);

                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 247 + offsetY + 183, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 183, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 183, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 183, 31, 0, 45, 13, 17, 0);
                break;
            case 1:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 138);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 201 + offsetY, 190, 138);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 339 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(73, 99 + offsetY, 73, 219 + offsetY);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 99 + offsetY, 120, 360 + offsetY);
                graphics.drawLine(165, 235 + offsetY, 165, 360 + offsetY);
                graphics.drawLine(73, 138 + offsetY, 120, 138 + offsetY);
                graphics.drawLine(73, 228 + offsetY, 165, 228 + offsetY);
                graphics.drawLine(73, 275 + offsetY, 120, 275 + offsetY);
                graphics.drawLine(120, 366 + offsetY, 165, 366 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 201 + offsetY + 138, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 201 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY + 138, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY + 138, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY + 138, 31, 0, 45, 13, 17, 0);
                break;
            case 2:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 247 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 431 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 89 + offsetY, 120, 432 + offsetY);
                graphics.drawLine(165, 276 + offsetY, 165, 462 + offsetY);
                graphics.drawLine(73, 135 + offsetY, 73, 320 + offsetY);
                graphics.drawLine(120, 275 + offsetY, 165, 275 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 120, 320 + offsetY);
                graphics.drawLine(73, 138 + offsetY, 120, 138 + offsetY);
                graphics.drawLine(120, 461 + offsetY, 165, 461 + offsetY);
                graphics.drawLine(120, 554 + offsetY, 165, 554 + offsetY);
                graphics.drawLine(120, 367 + offsetY, 165, 367 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 431 + offsetY, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 184, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 184, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 184, 31, 0, 45, 13, 17, 0);
                break;
            case 3:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 184);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                // This fill reaches past 385 and overlaps the next section; the following fill
                // paints over that part, so the order matters.
                graphics.fillRect(22, 247 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 385 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 135 + offsetY, 168, 135 + offsetY);
                graphics.drawLine(73, 276 + offsetY, 120, 276 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 168, 320 + offsetY);
                graphics.drawLine(73, 411 + offsetY, 120, 411 + offsetY);
                graphics.drawLine(120, 90 + offsetY, 120, 411 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 73, 411 + offsetY);
                graphics.drawLine(165, 135 + offsetY, 165, 320 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 385 + offsetY, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 247 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 247 + offsetY + 138, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 247 + offsetY + 138, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 247 + offsetY + 138, 31, 0, 45, 13, 17, 0);
                break;
            case 4:
                graphics.setColor(0xFFF3D2);
                graphics.fillRect(22, 63 + offsetY, 190, 138);
                graphics.setColor(0xF0DFB2);
                graphics.fillRect(22, 63 + offsetY, 170, 13);
                graphics.setColor(0xE7F1D2);
                graphics.fillRect(22, 201 + offsetY, 190, 184);
                graphics.setColor(0xF9EEEC);
                graphics.fillRect(22, 385 + offsetY, 190, 139);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(120, 90 + offsetY, 120, 168 + offsetY);
                graphics.setColor(0x2EBED5);
                graphics.drawLine(73, 229 + offsetY, 73, 320 + offsetY);
                graphics.drawLine(165, 90 + offsetY, 165, 138 + offsetY);
                graphics.drawLine(165, 229 + offsetY, 165, 415 + offsetY);
                graphics.drawLine(120, 505 + offsetY, 120, 593 + offsetY);
                graphics.drawLine(120, 138 + offsetY, 165, 138 + offsetY);
                graphics.drawLine(73, 229 + offsetY, 165, 229 + offsetY);
                graphics.drawLine(73, 320 + offsetY, 165, 320 + offsetY);
                graphics.drawLine(120, 593 + offsetY, 165, 593 + offsetY);
                graphics.drawLine(120, 320 + offsetY, 120, 412 + offsetY);
                graphics.drawLine(120, 415 + offsetY, 165, 415 + offsetY);
                graphics.setColor(0xFFDCD8);
                graphics.fillRect(22, 201 + offsetY + 184, 170, 13);
                graphics.setColor(0xA7CA43);
                graphics.fillRect(22, 201 + offsetY, 170, 13);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY, 0, 13, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY, 0, 13, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY, 31, 26, 45, 13, 17, 0);
                Draw.drawImageRegion(graphics, 133, 22, 201 + offsetY + 184, 0, 26, 31, 13, 20, 0);
                Draw.drawImageRegion(graphics, 133, 180, 201 + offsetY + 184, 0, 26, 31, 13, 20, 1);
                Draw.drawImageRegion(graphics, 133, 120, 201 + offsetY + 184, 31, 0, 45, 13, 17, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Check whether fewer than two of the first three slots are filled.
     * @return true if more slots need to be filled
     */
    public boolean needsMoreSlots() {
        boolean result = false;
        int count = 0;

        // Only the first three of the seven slots are counted. For example {5, -1, -1, ...} counts
        // 1 and returns true.
        for (int i = 0; i < 3; i++) {
            if (pendingKeys[i] != -1) {
                count++;
            }
        }
        if (count < 2) {
            result = true;
        }

        return result;
    }

    /**
     * Populate itemNames array for the selected category.
     */
    public void loadItemNames() {
        // Paging and cursor go back to the start, since the new list may be shorter than the old
        // one.
        pageIndex = 0;
        cursorIndex = 0;
        cursorRow = 0;
        // The array is rebuilt to the category length (9, 6 or 8). frameCount must be 0-2, or
        // cardTable throws.
        itemNames = new String[cardTable[frameCount].length];
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = GameWorld.items[cardTable[frameCount][i]].name;
        }
    }

    /**
     * Reset counters.
     */
    public void resetCounters() {
        // New arrays are created instead of refilled, so any reference to the old arrays keeps the
        // old values.
        damageValues = new byte[]{11, 9, 7};
        columnIndex = 0;
        depth = 1;
        costBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Check whether any entry of the given type has at least the given quantity.
     * @param type type
     * @param min min quantity
     * @return result
     */
    public static boolean hasItemOfTypeAtLeast(int type, int min) {
        boolean found = false;
        // No early exit: every entry is checked. Column 2 holds the type and column 0 the
        // quantity. An empty table returns false.
        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][2] == type && GameWorld.tasks[i][0] >= min) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Apply the given value to every entry of the given type.
     * @param type type
     * @param min value to apply
     */
    public void refreshItemsOfType(int type, int min) {
        // Every matching entry is updated, not just the first.
        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][2] == type) {
                // game must be set before this is called.
                game.setTaskAmount(i, min, (byte) 0, false);
            }
        }
    }

    /**
     * Find the last entry of the given type.
     * @param type type
     * @return index of the last matching entry, or 0 if none
     */
    public static short lastIndexOfType(int type) {
        // 0 is returned both when no entry matches and when only entry 0 matches.
        short index = 0;
        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][2] == type) {
                index = (short) i;
            }
        }
        return index;
    }

    /**
     * Find the first entry of the given type and how much it lacks of the given quantity.
     * @param type type
     * @param min min quantity
     * @return missing quantity and index of the entry, or min and -1 if none found
     */
    public byte[] findSlotOfType(byte type, byte min) {
        byte[] result = new byte[]{0, 0};
        boolean found = false;

        for (int i = 0; i < GameWorld.tasks.length; i++) {
            if (GameWorld.tasks[i][2] == type) {
                // If the quantity already reaches min, result[0] stays 0. For example, quantity 3
                // with min 5 gives 2.
                if (GameWorld.tasks[i][0] < min) {
                    result[0] = (byte) (min - GameWorld.tasks[i][0]);
                }
                // The index is stored as a byte; indices above 127 wrap, so 130 becomes -126.
                result[1] = (byte) i;
                found = true;
                // Setting i to the last index ends the loop after this pass, so only the first
                // match counts.
                i = GameWorld.tasks.length - 1;
            }
        }

        if (! found) {
            result[0] = min;
            result[1] = - 1; // slot not found
        }

        return result;
    }

}
