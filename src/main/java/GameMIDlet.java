import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    Clock canvas;
    Thread thread;
    static String[] appParams = new String[8];

    static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;

        canvas = new Clock();

        thread = new Thread(this);

        thread.start();
    }

    char termInitial = '\u0000';
    static short frameDelay = 45;

    public void openPortal() {
        try {
            platformRequest("http://go.games.example/gcomm1/portal/spchannel.do?url=http://wap.games.example/wap/s.do?j=3channel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadConfig() {
        appParams[0] = getAppProperty("Term");
        appParams[2] = "RESOURCE_ID_1";
        appParams[3] = "RESOURCE_ID_2";
        appParams[4] = "RESOURCE_ID_3";

        // Guess the handset brand from the model name in the Term property
        termInitial = appParams[0].charAt(0);

        if (termInitial == 'N')
            appParams[1] = "Nokia";
        else if ((termInitial == 'E') || (termInitial == 'C') || (termInitial == 'L') || (termInitial == 'V'))
            appParams[1] = "Moto";
        else if (appParams[0].endsWith("K1"))
            appParams[1] = "Moto";
        else if ((termInitial == 'K') || (termInitial == 'S'))
            appParams[1] = "Sonyericsson";
    }

    public void downloadApp(int index) {
        loadConfig();
        try {
            platformRequest("http://store.games.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + appParams[(index + 2)] + "&chargeMethod=S&feeType=F&brand=" + appParams[1] + "&series=" + appParams[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        thread = null;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        while (thread != null)
            try {
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch (Exception e) {
            }
    }
}
