import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public final class AppUtil {
    // JAD attributes read by getInfo, by index
    private static final String[] INFO_NAMES = {"MIDlet-Name", "MIDlet-Vendor", "Carrier-Id", "MIDlet-Version", "MicroEdition-Profile", "More-Games-URL"};
    private static GameMidlet midlet;
    private static boolean running;
    private static boolean canvasActive;
    private static final int FRAME_MS = 40;
    private static long frameEnd;
    static DCField canvas;
    static ImageFont font;
    // the key pressed and not yet handled by a screen, and the key held down; 0 if none
    static int pendingKey;
    static int heldKey;

    public static void setMidlet(GameMidlet m) {
        midlet = m;
    }

    public static void setRunning(boolean run) {
        running = run;
    }

    /**
     * Needs setMidlet first: setCanvasActive puts the canvas on the display of that MIDlet.
     */
    public static void initRenderer() {
        canvas = new DCField();
        canvas.setFullScreenMode(true);
        setCanvasActive(true);
        // No glyph sheet is given, so text is drawn with the phone's small system font.
        font = new ImageFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public static void setCanvasActive(boolean active) {
        canvasActive = active;
        if (active) {
            // Turning it off leaves the display as it is; endFrame just stops painting.
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    // repaints the canvas, waits until the frame is painted and keeps frames at least FRAME_MS apart
    public static void endFrame() {
        // serviceRepaints blocks until paint has run, so the frame shown matches the state just
        // updated.
        if (running && canvasActive) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // Measured from the end of the last frame: ended at 1000 and now 1025 sleeps 15 ms; a
        // frame longer than 40 ms sleeps not at all.
        long wait = frameEnd + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
            }
        }
        // Taken after the sleep, so the next gap counts from here.
        frameEnd = System.currentTimeMillis();
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    // the number key that a key code stands for: the joystick as 2, 4, 6, 8 and fire as 5
    public static int mapKey(int keyCode) {
        // 0 stays 0, so "no key" maps to no key; number, star and pound codes pass unchanged.
        if (keyCode == 0 || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                // Any other key, the soft keys included, maps to 0.
                return 0;
        }
    }

    // forgets the key presses not yet handled: every key for -1, else that key (the callers pass n = 1)
    public static void resetKeys(int key, int n) {
        if (key == -1 || key == pendingKey) {
            pendingKey = 0;
        }
    }

    public static String getText(int id) {
        return GameMidlet.getInstance().getString(id);
    }

    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // No property or fewer than two characters gives English; "ru-RU" gives "ru".
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    public static String getInfo(int index) {
        // index 0 to 5; getAppProperty gives null for an attribute the JAD lacks.
        return midlet.getAppProperty(INFO_NAMES[index]);
    }

    // stops what the phone is doing for the game (the vibration of onRoundEnd)
    public static void stopAll() {
        // A duration of 0 ends any vibration under way.
        Display.getDisplay(midlet).vibrate(0);
    }

    // a key held when the game is paused is released for the game, as its release will not arrive
    public static void onPause() {
        if (heldKey != 0) {
            // Action 1 is the release.
            midlet.handleInput(1, heldKey);
            heldKey = 0;
        }
        resetKeys(-1, 1);
    }

    public static void onRoundEnd() {
        Display.getDisplay(midlet).vibrate(200);
    }

    public static void releaseResources() {
        // Cleared first, so endFrame stops repainting before the font is disposed.
        running = false;
        font.dispose();
    }

    // forgets the key that closed the "more games" screen, so that the next screen does not take it
    public static void clearAdState() {
        resetKeys(-1, 1);
    }
}
