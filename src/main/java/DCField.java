/*
 * Passes the canvas's paint, key and pointer events to the running GameMidlet instance, and
 * provides a shared random source. Each key press and release also updates AppUtil.heldKey, so
 * AppUtil.onPause can send the release of a key still held when the game pauses.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the game's canvas: hands paint, keys and taps to the MIDlet and its screens
public final class DCField extends Canvas {
    private static final Random random = new Random();

    public static int nextRandom() {
        // Shifting by one without sign drops the sign bit, so the result is never negative: it
        // runs from 0 to 2^31 - 1.
        return random.nextInt() >>> 1;
    }

    public static void requestUpdate() {
        AppUtil.canvas.repaint();
    }

    protected void paint(Graphics g) {
        GameMidlet.getInstance().paint(g);
    }

    protected void keyPressed(int keyCode) {
        AppUtil.heldKey = keyCode;
        GameMidlet.getInstance().handleInput(0, keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppUtil.heldKey = 0;
        GameMidlet.getInstance().handleInput(1, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        MainMIDlet midlet = (MainMIDlet) GameMidlet.getInstance();
        // A tap reaches the menu only while the menu is on screen, but both the ad and SMS pointer
        // handlers are called on every tap.
        if (midlet.screen == MainMIDlet.MENU) {
            midlet.menu.handleInput(x, y);
        }
        AdManager.handlePointer(x, y);
        SmsComposer.handlePointer(x, y);
    }
}
