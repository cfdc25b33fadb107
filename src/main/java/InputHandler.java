import javax.microedition.lcdui.Graphics;

/**
 * Draws the screens Clock has no drawing of its own for: the key guide shown first (-4), the exit
 * question (-79) and the exit page (17). Clock.keyPressed drives their keys; screen -4 passes its
 * keys to SplashScreen.handleKey.
 */
public final class InputHandler {
    /**
     * The key guide moves on by itself after this many frames, the way the splash (-3) does after
     * 30.
     */
    static final int KEYS_FRAMES = 60;
    static final int TEXT_RGB = 16777215;
    static final int TITLE_RGB = 16775337;

    static final String[] keyLines = {
        "\u65b9\u5411\u952e/2468\uff1a\u79fb\u52a8\u3001\u9009\u62e9",
        "5\u952e/OK\u952e\uff1a\u786e\u5b9a\u3001\u5bf9\u8bdd",
        "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355\u3001\u786e\u5b9a",
        "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u3001\u53d6\u6d88"
    };

    /**
     * Called once from the Clock constructor. The game opens on the key guide (-4) with
     * frameCount at 0.
     */
    public static void start() {
        TileMap.setCamera(0, 0);
        Clock.setState(Clock.STATE_KEY_GUIDE);
    }

    /**
     * Screen -4: the key guide. After KEYS_FRAMES frames it feeds key 48 in, which
     * SplashScreen.handleKey takes to the splash (-3).
     */
    public static void drawKeys(Graphics graphics) {
        if (++Clock.frameCount >= KEYS_FRAMES) {
            Clock.instance.keyPressed(Clock.KEY_0);
            return;
        }
        Clock.instance.fillScreen(graphics, 0);
        Draw.drawText(Draw.KIND_TEXT, "\u6309\u952e\u8bf4\u660e", 120, 90, 33, TITLE_RGB, 10);
        for (int i = 0; i < keyLines.length; ++i) {
            Draw.drawText(Draw.KIND_TEXT, keyLines[i], 30, 130 + i * 22, 36, TEXT_RGB, 10);
        }
        // Blinks on two frames out of every four, like the title arrows.
        if (Clock.animFrame % 4 < 2) {
            Draw.drawText(Draw.KIND_TEXT, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 260, 33, TEXT_RGB, 10);
        }
    }

    /**
     * Screen -79: "exit the game?". The left soft key (-6) goes back to the screen before, the
     * right soft key (-7) goes on to the exit page (17).
     */
    public static void drawExitConfirm(Graphics graphics) {
        Draw.drawText(Draw.KIND_TEXT, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", TileMap.cameraX + 120, TileMap.cameraY + 160 + 10, 33, TEXT_RGB, 999);
        drawChoice("\u8fd4\u56de", 65280, "\u9000\u51fa", 16711680);
    }

    /**
     * Screen 17: the exit page. The right soft key (-7) quits; the left soft key (-6) opens the
     * game portal and then quits.
     */
    public static void drawExitPage(Graphics graphics) {
        Draw.drawText(Draw.KIND_TEXT, "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01", TileMap.cameraX + 120, TileMap.cameraY + 140, 33, TEXT_RGB, 999);
        Draw.drawText(Draw.KIND_TEXT, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", TileMap.cameraX + 120, TileMap.cameraY + 170, 33, TEXT_RGB, 999);
        Draw.drawText(Draw.KIND_TEXT, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", TileMap.cameraX + 120, TileMap.cameraY + 192, 33, TEXT_RGB, 999);
        drawChoice("\u66f4\u591a\u6e38\u620f", 65280, "\u9000\u51fa", 16711680);
    }

    /**
     * Soft-key labels in the bottom corners of the 240x320 view: left for the left soft key (-6),
     * right for the right soft key (-7). A null label is skipped.
     */
    public static void drawChoice(String left, int leftRgb, String right, int rightRgb) {
        if (left != null) {
            Draw.drawText(Draw.KIND_TEXT, left, TileMap.cameraX + 2, TileMap.cameraY + 320 - 2, 36, leftRgb, 1000);
        }
        if (right != null) {
            Draw.drawText(Draw.KIND_TEXT, right, TileMap.cameraX + 240 - 2, TileMap.cameraY + 320 - 2, 40, rightRgb, 1000);
        }
    }
}
