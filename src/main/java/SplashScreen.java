/**
 * Keys of the first screen (-4, the key guide InputHandler.drawKeys draws). Any key, or the key
 * 48 drawKeys feeds in when its time is up, moves on to the splash (-3).
 */
public final class SplashScreen {
    public static void handleKey(int key) {
        Clock.setState(Clock.STATE_SPLASH);
    }
}
