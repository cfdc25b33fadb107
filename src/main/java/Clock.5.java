import javax.microedition.lcdui.Canvas;

public final class Clock extends Canvas {
    public static int fontHeight = FONT.getHeight();
    protected static final byte STEP_SMALL = 2;
    protected static final byte STEP_LARGE = 50;
    static int selectedTab = 0;
    boolean showingDescription = false;
    // -1 marks an empty party slot
    public static byte[] partySlots = {-1, -1, -1, -1, -1, -1, -1};
    public static int frameCounter = 0;
    Item itemTable;
    static SharedData sharedData = new SharedData();
    String[] lines = {"", "", "", "", ""};
    byte[] tabLayers = {11, 9, 7};
    // pairs of (item id, missing count)
    byte[] missingMaterials = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean showMissingMaterials = false;
    /**
     * Each tab lists ids used both in Resources.recipes and in Item.items.
     */
    byte[][] craftItemIds = {{42, 43, 44, 45, 46, 0, 1, 3, 4}, {47, 48, 49, 7, 8, 2}, {50, 51, 52, 10, 11, 12, 13, 14}};
    static byte cursorRow = 0;
    int listMode = 0;
    /**
     * This holds up to 20 ids, with firstTabCount marking how many are used.
     */
    static byte[] firstTabItems = new byte[20];
    static byte firstTabCount = 0;
    /**
     * This holds up to 70 ids, with secondTabCount marking how many are used.
     */
    static byte[] secondTabItems = new byte[70];
    static byte secondTabCount = 0;
    static byte recruitIndex = 0;
    /**
     * This is the ticket cost per recruit, indexed by recruitIndex.
     */
    byte[] ticketCosts = {1, 1, 1, 2, 3, 3, 3, 4, 4, 5, 5, 5, 6, 7, 6, 6, 7, 7, 7, 7, 1};
    /**
     * This is the star count per recruit, indexed by recruitIndex.
     */
    byte[] starCounts = {1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5};
    byte formationMode = 0;
    byte blinkingSlot = -1;
    static boolean showConfirmDialog = false;
    boolean confirmYes = true;
    boolean swapping = false;
    byte selectedRow = 0;
    byte shownRow = 0;
    static boolean hideSlotArrows = false;
    /**
     * There is one row of three option choices per party member.
     */
    byte[][] memberOptions = {{0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0}, {0, 3, 0}};
    int selectedIndex = 0;
    static int timer = 0;
    byte[][] portraitClips = {{14, 0, 70, 70}, {6, 0, 70, 70}, {11, 0, 70, 70}, {15, 0, 70, 70}, {10, 0, 70, 70}};
    boolean busy = false;
    boolean ready;
    int counter = 0;
    static int scrollTop;
    static byte subMenu = 0;
    int pageCount;
    static byte currentPage;
    static String[] textCells;
    static char[] cellColors;
    protected static final byte MAX_STACK = 99;

    public void drawCraftMenu(int x, int y, String[] names) {
        prepareMenu();
        byte[] recipe = Resources.recipes[craftItemIds[selectedTab][selectedIndex]];
        Renderer.drawRegion(276, x + 66, Screen.originY + 2, 0, 260, 48, 26, 20, (byte) 0, 22);
        drawPanel(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        Renderer.drawLine((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        // Rows here are 25 pixels apart, matching the divider lines drawn below.
        Renderer.drawClip(135, x + 13, y + 67 + cursorRow * 25, Resources.clips[28], 20, (byte) 0, 30);
        Renderer.drawRect((byte) 1, x + 24, y + 64 + cursorRow * 25, 167, 21, false, 20, 16742400, 17);
        Renderer.drawText((byte) 4, names[selectedIndex], x + 120, y + 208 - 13, 17, 0, 100);
        if (!showingDescription) {
            // recipe holds (material id, count) pairs
            Renderer.drawText((byte) 4, Item.items[recipe[0]].name, x + 24, y + 234, 36, 0, 100);
            Renderer.drawText((byte) 4, new StringBuffer().append("").append(recipe[1]).toString(), x + 24 + 100, y + 234, 36, 0, 100);
            for (int row = 0; row < 3; row++) {
                // The third separator only appears when the recipe has a third material.
                if (recipe.length == 6 || row != 2) {
                    Renderer.drawText((byte) 4, "*", x + 24 + 80, y + 237 + row * 20, 36, 0, 100);
                }
            }
            Renderer.drawText((byte) 4, Item.items[recipe[2]].name, x + 24, y + 254, 36, 0, 100);
            Renderer.drawText((byte) 4, new StringBuffer().append("").append(recipe[3]).toString(), x + 24 + 100, y + 254, 36, 0, 100);
            if (recipe.length == 6) {
                Renderer.drawText((byte) 4, Item.items[recipe[4]].name, x + 24, y + 274, 36, 0, 100);
                Renderer.drawText((byte) 4, new StringBuffer().append("").append(recipe[5]).toString(), x + 24 + 100, y + 274, 36, 0,
                        100);
            }
        } else {
            drawWrappedText(Item.items[craftItemIds[selectedTab][selectedIndex]].description, x + 24, y + 234, 0, 200, 8, 36);
        }
        // The selected tab uses clip 22 and the others clip 1. Each label is drawn one layer above
        // its tab.
        Renderer.drawClip(135, x + 18, y + 42, Resources.clips[selectedTab == 0 ? 22 : 1], 20, (byte) 0, tabLayers[0]);
        Renderer.drawRegion(153, x + 20, y + 45, 0, 0, 56, 14, 20, (byte) 0, tabLayers[0] + 1);
        Renderer.drawClip(135, x + 18 + 63, y + 42, Resources.clips[selectedTab == 1 ? 22 : 1], 20, (byte) 0, tabLayers[1]);
        Renderer.drawRegion(153, x + 85, y + 45, 0, 14, 56, 14, 20, (byte) 0, tabLayers[1] + 1);
        Renderer.drawClip(135, x + 18 + 63 + 63, y + 42, Resources.clips[selectedTab == 2 ? 22 : 1], 20, (byte) 0, tabLayers[2]);
        Renderer.drawRegion(153, x + 149, y + 45, 0, 28, 56, 14, 20, (byte) 0, tabLayers[2] + 1);
        Renderer.drawImage(284, x + 22, y + 194, 20, (byte) 0, 18);
        Renderer.drawImage(284, x + 21 + 168, y + 194, 20, (byte) 1, 18);
        Renderer.drawRect((byte) 1, x + 49, y + 194, 140, 20, true, 20, 3063509, 18);
        Renderer.drawRect((byte) 1, x + 21, y + 194, 196, 87, false, 20, 1713727, 17);
        for (int row = 0; row < 5; row++) {
            Renderer.drawLine((byte) 3, x + 21, y + 87 + row * 25, x + 21 + 180, y + 87 + row * 25, 20, 3063509, 7);
            Renderer.drawClip(135, x + 22 + 158, y + 88 + row * 25, Resources.clips[26], 36, (byte) 0, 10);
        }
        Renderer.drawRect((byte) 1, x + 21, y + 190, 196, 2, true, 20, 2523318, 7);
        if (names.length > 1) {
            drawScrollBar(x + 209, y + 63 - 5, 115);
            // The last entry is pinned to the bottom offset so integer division never leaves the
            // thumb short. With 9 names the step is 115 / 8 = 14, so index 3 sits at 42. The
            // names.length > 1 guard keeps the divisor above zero.
            Renderer.drawClip(135, x + 209, y + 65 + (selectedIndex == names.length - 1 ? 105 : 115 / (names.length - 1) * selectedIndex), Resources.clips[23], 20,
                    (byte) 0, 180);
        }
        // At most five rows are shown from scrollTop, cut short at the end of the list.
        for (int index = scrollTop; index < (scrollTop + 5 <= names.length ? scrollTop + 5 : names.length); index++) {
            byte[] entryRecipe = Resources.recipes[craftItemIds[selectedTab][index]];
            // A recipe of length 6 has three (material, count) pairs, otherwise two. The name is
            // coloured by whether every pair is held.
            boolean hasAll = entryRecipe.length == 6
                    ? hasItem(entryRecipe[0], entryRecipe[1]) && hasItem(entryRecipe[2], entryRecipe[3]) && hasItem(entryRecipe[4], entryRecipe[5])
                    : hasItem(entryRecipe[0], entryRecipe[1]) && hasItem(entryRecipe[2], entryRecipe[3]);
            Renderer.drawText((byte) 4, names[index], x + 61, y + 83 + 25 * (index - scrollTop), 36, hasAll ? 3038870 : 3063509, 100);
        }
        if (showMissingMaterials) {
            drawPanel(Screen.originX + 70, Screen.originY + 160 - 60, 100, 80, 110);
            Renderer.drawText((byte) 4, "\u7f3a\u5c11\u6750\u6599", x + 120, y + 104, 17, 0, 112);
            // A zero count skips that line. Only the first three pairs are shown.
            if (missingMaterials[1] != 0) {
                StringBuffer buffer = new StringBuffer();
                Renderer.drawText((byte) 4, buffer.append(Item.items[missingMaterials[0]].name).append("*").append(missingMaterials[1]).toString(), x + 70 + 5,
                        y + 129 - 9, 20, 0, 112);
            }
            if (missingMaterials[3] != 0) {
                StringBuffer buffer = new StringBuffer();
                Renderer.drawText((byte) 4, buffer.append(Item.items[missingMaterials[2]].name).append("*").append(missingMaterials[3]).toString(), x + 70 + 5,
                        y + 129 + 20 - 9, 20, 0, 112);
            }
            if (missingMaterials[5] != 0) {
                StringBuffer buffer = new StringBuffer();
                Renderer.drawText((byte) 4, buffer.append(Item.items[missingMaterials[4]].name).append("*").append(missingMaterials[5]).toString(), x + 70 + 5,
                        y + 129 + 40 - 9, 20, 0, 112);
            }
        }
        Renderer.drawText((byte) 4,
                new StringBuffer().append("0\u952e\u770b").append(showingDescription ? "\u539f\u6599" : "\u7b80\u4ecb").toString(),
                x + 120, y + 320 - 25, 33, frameCounter % 3 == 0 ? 16777215 : 12301493, 20);
        drawMenuFooter(x, y);
    }

    public void drawItemList(int x, int y, String[] names) {
        prepareMenu();
        Renderer.drawRegion(276, x + 66, Screen.originY + 2, 0, 104, 48, 26, 20, (byte) 0, 22);
        Renderer.drawRegion(279, x + 27, Screen.originY + 59, 0, 0, 41, 14, 36, (byte) 0, 22);
        Renderer.drawRegion(279, x + 93, Screen.originY + 59, 0, 14, 41, 14, 36, (byte) 0, 22);
        drawPanel(x + 14 + 5, y + 38 + 22, 201, 224, 5);
        Renderer.drawLine((byte) 3, x + 27, y + 41, x + 27 + 51, y + 41, 20, 6189191, 7);
        Renderer.drawClip(135, x + 18, y + 42, Resources.clips[selectedTab == 0 ? 22 : 1], 20, (byte) 0, selectedTab == 0 ? 8 : 7);
        Renderer.drawRect((byte) 1, x + 21, y + 62, 196, 219, false, 20, 0, 6);
        if (listMode != 1) {
            for (int index = scrollTop; index < (scrollTop + 9 <= names.length ? scrollTop + 9 : names.length); index++) {
                Renderer.drawText((byte) 4, names[index], x + 32, y + 84 + (index - scrollTop) * 24, 36, 0, 1000);
            }
            for (int row = 0; row < 9; row++) {
                Renderer.drawLine((byte) 3, x + 21, y + 87 + row * 24, x + 21 + 180, y + 87 + row * 24, 20, 3063509, 7);
                Renderer.drawClip(135, x + 22 + 158, y + 88 + row * 24, Resources.clips[26], 36, (byte) 0, 10);
            }
            drawScrollBar(x + 209, y + 63 - 5, 242);
            if ((selectedTab == 0 ? firstTabCount : secondTabCount) > 0) {
                // Unlike the craft list, the step divides by the count itself, and the count > 0
                // guard keeps it nonzero. With 10 items the step is 214 / 10 = 21, and index 9 is
                // pinned at 204.
                Renderer.drawClip(135, x + 209, y + 65 + (selectedIndex == (selectedTab == 0 ? firstTabCount : secondTabCount) - 1 ? 204 : 214 / (selectedTab == 0 ? firstTabCount : secondTabCount) * selectedIndex),
                        Resources.clips[23], 20, (byte) 0, 180);
            }
            // This list uses 24-pixel rows, unlike the 25 of the craft menu.
            Renderer.drawClip(135, x + 13, y + 67 + 1 + cursorRow * 24, Resources.clips[28], 20, (byte) 0, 30);
            Renderer.drawRect((byte) 1, x + 24, y + 64 + 1 + cursorRow * 24, 167, 21, false, 20, 16742400, 17);
        } else {
            Renderer.drawClip(135, x + 23 + 105, y + 64, Resources.clips[25], 20, (byte) 0, 10);
            Renderer.drawRect((byte) 1, x + 23, y + 64, 105, 22, true, 20, 3063509, 11);
        }
        Renderer.drawClip(135, x + 14, y + 38, Resources.clips[6], 20, (byte) 0, 10);
        Renderer.drawClip(135, x + 18 + 63, y + 42, Resources.clips[selectedTab == 1 ? 22 : 1], 20, (byte) 0, selectedTab == 0 ? 7 : 8);
        if (listMode == 1 && names.length > 0) {
            Renderer.drawText((byte) 4, names[selectedIndex], x + 32, y + 84, 36, 0, 1000);
            // The description id comes from the list for the current tab, so selectedIndex must be
            // within that tab's count.
            String[] parts = splitText(Resources.itemDescriptions[selectedTab == 0 ? firstTabItems[selectedIndex] : secondTabItems[selectedIndex]], 10);
            StringBuffer buffer = new StringBuffer();
            for (int part = 0; part < parts.length; part++) {
                buffer.append(parts[part]);
            }
            parseColoredText(TextFormat.format(buffer.toString()));
            int offsetX = 32;
            int offsetY = 58;
            int rows = 7;
            int columns = 7;
            // Text is paged as a 7 by 7 grid of 49 cells. For example, 60 cells give 60 / 49 + 1 =
            // 2 pages.
            pageCount = textCells.length / (rows * columns) + 1;
            int first = currentPage * rows * columns;
            for (int cell = first; cell < (currentPage + 1) * rows * columns && cell < textCells.length; cell++) {
                // The column comes from the cell index and the row from its offset within the
                // page. Both advance by fontHeight, so cells are square.
                Renderer.drawText((byte) 4, textCells[cell], x + offsetX + 15 + cell % columns * fontHeight, y + offsetY + 45 + (cell - first) / columns * fontHeight, 36, colorOf(cellColors[cell]),
                        40);
            }
            if (currentPage != 0) {
                drawArrow(x + offsetX + 78, y + offsetY + 178, 3, 40);
            }
            if (currentPage != pageCount - 1) {
                drawArrow(x + offsetX + 98, y + offsetY + 178, 1, 40);
            }
        }
        drawMenuFooter(x, y);
    }

    public void drawRecruitMenu(int x, int y) {
        prepareMenu();
        Renderer.drawRegion(276, x + 66, Screen.originY + 2, 0, 234, 48, 26, 20, (byte) 0, 22);
        drawPanel(x + 14 + 5, y + 46, 201, 228, 5);
        Renderer.drawClip(135, x + 187, y + 274 - 15, Resources.clips[24], 36, (byte) 0, 200);
        Renderer.drawClip(135, x + 23 + 105, y + 50, Resources.clips[25], 20, (byte) 0, 10);
        Renderer.drawRect((byte) 1, x + 23, y + 50, 105, 22, true, 20, 3063509, 11);
        Renderer.drawRect((byte) 1, x + 21, y + 48, 196, 39, false, 20, 1713727, 11);
        Renderer.drawRect((byte) 1, x + 21, y + 92, 196, 179, false, 20, 1713727, 11);
        Renderer.drawRect((byte) 1, x + 20, y + 89, 199, 2, true, 20, 3063509, 11);
        Renderer.drawRegion(278, x + 122, y + 73, 0, 0, 29, 12, 20, (byte) 0, 2);
        // The star count and ticket cost are both indexed by recruitIndex.
        for (int star = 0; star < starCounts[recruitIndex]; star++) {
            Renderer.drawImage(357, x + 154 + star * 12, y + 73, 20, (byte) 0, 2);
        }
        Renderer.drawOutlinedText((byte) 4, recruitNames[recruitIndex], x + 23, y + 54, 20, 15721683, 3038870, 1000);
        Renderer.drawOutlinedText((byte) 4,
                new StringBuffer().append("\u9700\u62db\u5f85\u5238\uff1a").append(ticketCosts[recruitIndex]).append("\u5f20").toString(),
                x + 23 + 14, y + 222, 20, 15721683, 3038870, 1000);
        drawWrappedText(recruitDescriptions[recruitIndex], x + 36, y + 115, 3038870, 100, 10, 36);
        // The arrows are hidden at either end of the recruit list.
        if (recruitIndex != 0) {
            Renderer.drawText((byte) 4, "<<", Screen.originX + 120 - 4, Screen.originY + 320 - 58, 40, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (recruitIndex != recruitNames.length - 1) {
            Renderer.drawText((byte) 4, ">>", Screen.originX + 120 + 4, Screen.originY + 320 - 58, 36, frameCounter % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawMenuFooter(x, y);
    }

    /**
     * This returns formation editing to mode 0 and clears the blink, dialog and swap state. A
     * blinkingSlot of -1 makes no slot blink.
     */
    public void resetFormationState() {
        formationMode = 0;
        hideSlotArrows = false;
        blinkingSlot = -1;
        showConfirmDialog = false;
        confirmYes = true;
        swapping = false;
    }

    public void drawFormationMenu(int x, int y, String[] names) {
        prepareMenu();
        Renderer.drawRegion(276, x + 66, Screen.originY + 2, 0, 26, 48, 26, 20, (byte) 0, 22);
        Renderer.drawImage(282, x + 20, y + 44, 20, (byte) 0, 2);
        Renderer.drawImage(282, x + 129, y + 44, 20, (byte) 0, 2);
        drawPanel(x + 20, y + 108, 200, 180, 5);
        drawMenuFooter(x, Screen.originY);
        Renderer.drawRegion(277, x + 32, y + 52, 0, 12, 28, 12, 20, (byte) 0, 2);
        Renderer.drawRegion(277, x + 141, y + 52, 0, 0, 28, 12, 20, (byte) 0, 2);
        Renderer.drawRect((byte) 1, x + 24 + 67, y + 112, 126, 68, false, 20, 3038870, 11);
        for (int row = 0; row < 3; row++) {
            Renderer.drawClip(135, x + 92, y + 119 + 3 + row * 22, Resources.clips[30], 20, (byte) 0, 6);
            Renderer.drawLine((byte) 3, x + 92, y + 132 + 3 + row * 22, x + 92 + 124, y + 132 + 3 + row * 22, 20, 3063509, 7);
            if (row != 2) {
                Renderer.drawLine((byte) 3, x + 92, y + 133 + 3 + row * 22, x + 92 + 124, y + 133 + 3 + row * 22, 20, 16514039, 7);
            }
        }
        if (formationMode == 2) {
            Renderer.drawClip(135, x + 13, y + 123 + 68 + selectedIndex * 24, Resources.clips[28], 20, (byte) 0, 30);
            // frameCounter % 8 / 4 is 0 for four frames and 1 for the next four, giving an
            // eight-frame blink.
            if (frameCounter % 8 / 4 == 0) {
                Renderer.drawRect((byte) 1, x + 24, y + 120 + 68 + selectedIndex * 24, 167, 21, false, 20, 16742400, 17);
            }
        }
        if (formationMode != 2) {
            Renderer.drawClip(135, x + 13 + 68, y + 123 + selectedRow * 22 - 74 + 68, Resources.clips[28], 20, (byte) 0, 30);
            // && binds tighter than ||, so mode 0 always draws the frame while mode 1 blinks it.
            if (frameCounter % 8 / 4 == 0 && formationMode == 1 || formationMode == 0) {
                Renderer.drawRect((byte) 1, x + 24 + 68, y + 120 + selectedRow * 22 - 74 + 68, 124, 21, false, 20, 16742400, 17);
            }
        }
        for (int row = 0; row < 4; row++) {
            Renderer.drawClip(135, x + 176, y + 197 + row * 24, Resources.clips[26], 20, (byte) 0, 16);
            Renderer.drawRect((byte) 1, x + 25, y + 210 + row * 24, 151, 1, true, 20, 3063509, 16);
        }
        Renderer.drawRect((byte) 1, x + 22, y + 183, 195, 2, true, 20, 2523318, 11);
        Renderer.drawRect((byte) 1, x + 24, y + 186, 191, 97, false, 20, 1713727, 11);
        drawScrollBar(x + 205, y + 179, 90);
        // The step is 90 divided by one less than the option count. For a row of 4 options that is
        // 30 per index.
        Renderer.drawClip(135, x + 205, y + 181 + 90 / (optionTexts[selectedRow].length - 1) * selectedIndex, Resources.clips[23], 20, (byte) 0, 180);
        for (int row = 0; row < 3; row++) {
            Renderer.drawRegion(277, x + 94, y + 135 + row * 22, 0, 24 + row * 12, 28, 12, 36, (byte) 0, 30);
        }
        if (partySlots[selectedTab] != -1) {
            for (int row = 0; row < 4; row++) {
                drawWrappedText(optionTexts[shownRow][row], x + 141 - 114, y + 130 + 82 + row * 24, 3038870, 100, 10, 36);
            }
            for (int row = 0; row < 3; row++) {
                // memberOptions[member][row] selects which text of that option row the member
                // currently has.
                drawWrappedText(optionTexts[row][memberOptions[partySlots[selectedTab]][row]], x + 141, y + 135 + row * 22, 3038870, 30, 10, 36);
            }
        }
        for (int slot = 0; slot < partySlots.length; slot++) {
            // Slot 3 is hidden on tab 6, and slot 6 only appears when selectedTab is above 5. Both
            // conditions must match the placeholder branch below.
            if (partySlots[slot] != -1 && (selectedTab != 6 || slot != 3)) {
                if ((selectedTab > 5 || slot != 6) && (blinkingSlot == slot && frameCounter % 8 / 4 == 0 || blinkingSlot != slot)) {
                    // Slots 0 to 2 start at 28 and later slots at 63, each 25 apart. On tab 6,
                    // slots from 3 on shift left 25 to close the gap of the hidden slot 3. For
                    // example, slot 4 lands at 163, or 138 on tab 6. The member id picks a
                    // 24-pixel-wide frame in the sheet.
                    Renderer.drawRegion(159, x + (slot < 3 ? 28 : 63) + (selectedTab == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 69, partySlots[slot] * 24, 0,
                            24, 25, 20, (byte) 0, 22);
                }
            } else if ((slot != 3 || selectedTab != 6) && (slot != 6 || slot == 6 && selectedTab == 6) && partySlots[slot] == -1) {
                Renderer.drawRect((byte) 1, x + (slot < 3 ? 28 : 63) + (selectedTab == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 70, 24, 24, true,
                        20, 9169646, 22);
                Renderer.drawRect((byte) 1, x + 1 + (slot < 3 ? 28 : 63) + (selectedTab == 6 && slot >= 3 ? -25 : 0) + slot * 25, y + 70 + 1, 22,
                        22, true, 20, selectedTab == slot ? 14536898 : 8748404, 22);
            }
        }
        if (!hideSlotArrows) {
            // Tabs 5 and 6 share one arrow position because the index is clamped to 5. The two
            // arrows bob one pixel outward in step with the blink.
            Renderer.drawClip(137, x + ((selectedTab >= 5 ? 5 : selectedTab) < 3 ? 20 : 55) + (selectedTab >= 5 ? 5 : selectedTab) * 25 - frameCounter % 8 / 4, Screen.originY + 8 + 69,
                    Resources.arrowClips[4], 20, (byte) 0, 22);
            Renderer.drawClip(137, x + ((selectedTab >= 5 ? 5 : selectedTab) < 3 ? 51 : 86) + (selectedTab >= 5 ? 5 : selectedTab) * 25 + frameCounter % 8 / 4, Screen.originY + 8 + 69,
                    Resources.arrowClips[4], 20, (byte) 1, 22);
        }
        if (partySlots[selectedTab] != -1) {
            // Members 2 and 3 swap their portrait index, and all other ids map to themselves. The
            // image id and the portraitClips row must use the same mapped index.
            Renderer.drawClip(74 + (partySlots[selectedTab] == 2 ? (byte) 3 : partySlots[selectedTab] == 3 ? (byte) 2 : partySlots[selectedTab]), x + 26 - 4, y + 183,
                    portraitClips[partySlots[selectedTab] == 2 ? (byte) 3 : partySlots[selectedTab] == 3 ? (byte) 2 : partySlots[selectedTab]], 36, (byte) 0, 7);
        }
        if (showConfirmDialog) {
            drawPanel(Screen.originX + 40, Screen.originY + 160 - 60, 150, 60, 40);
            Renderer.drawText((byte) 4, "\u662f\u5426\u53d8\u66f4\u961f\u4f0d", x + 63, y + 109, 20, 0, 100);
            Renderer.drawText((byte) 4, "\u662f", x + 66, y + 139, 20, confirmYes ? 16711680 : 0, 100);
            Renderer.drawText((byte) 4, "\u5426", x + 154, y + 139, 20, !confirmYes ? 16711680 : 0, 100);
        }
    }

    /**
     * This draws a top cap, a track of the given height and a bottom cap at y + 9 + height.
     */
    public void drawScrollBar(int x, int y, int height) {
        Renderer.drawRegion(135, x, y, 94, 38, 11, 13, 20, (byte) 6, 26);
        Renderer.drawRegion(249, x + 1, y + 10, 0, 0, height, 11, 20, (byte) 5, 25);
        Renderer.drawRegion(135, x, y + 9 + height, 94, 38, 11, 13, 20, (byte) 5, 26);
    }
}
