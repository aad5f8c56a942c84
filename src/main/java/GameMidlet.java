/*
 * Base MIDlet that runs the game loop by posting itself back to the display with callSerially, so
 * each run() call is one frame on the event thread. The first run sets up frame timing and the
 * renderer, then calls setState(2). A run after startApp has resumed calls setState(1) instead.
 * pauseApp sets paused, which stops the rescheduling. exitRequested also ends the loop and lets
 * run tear down unless destroyApp was unconditional. Subclasses supply drawing, per-frame update,
 * input, state changes and strings, and update receives the smoothed frame time from getFrameTime.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastFrameTime;
    private int frameSampleIndex;
    private int[] frameSamples;
    private int frameTimeTotal;
    private boolean initialized;
    public boolean exitRequested;
    private boolean forcedDestroy;
    private boolean paused;
    private boolean resumePending;
    private static GameMidlet instance;
    private static Thread gameThread;

    public GameMidlet() {
        instance = this;
        AppUtil.setMidlet(this);
        AppUtil.setRunning(true);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    @Override
    public final void run() {
        try {
            if (!this.initialized) {
                // Eight slots are required because getFrameTime wraps its index with & 7.
                this.frameSamples = new int[8];
                resetTiming();
                AppUtil.initRenderer();
                setState(2);
                this.initialized = true;
            } else if (this.resumePending) {
                setState(1);
                this.paused = false;
                this.resumePending = false;
                AppUtil.endFrame();
            }
            if (!this.paused && !this.exitRequested) {
                update(getFrameTime());
                AppUtil.endFrame();
            }
            Thread.yield();
        } catch (Exception ex) {
        } finally {
            // schedule the next frame on the display thread
            if (!this.exitRequested && !this.paused) {
                Display.getDisplay(this).callSerially(this);
            }
        }
        // This runs after the finally block, so once exit is requested no further frame is posted.
        // An unconditional destroyApp has already released resources and set state 3, so this path
        // is skipped for it.
        if (this.exitRequested && !this.forcedDestroy) {
            AppUtil.stopAll();
            AppUtil.releaseResources();
            setState(3);
            notifyDestroyed();
        }
    }

    @Override
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        AppUtil.stopAll();
        AppUtil.releaseResources();
        if (unconditional) {
            setState(3);
        }
        // exitRequested makes the next run either tear down and notify, or, after an unconditional
        // destroy, just stop posting frames.
        this.forcedDestroy = unconditional;
        this.exitRequested = true;
        try {
            if (gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void pauseApp() {
        if (!this.paused) {
            AppUtil.onPause();
            AppUtil.stopAll();
            setState(0);
            this.paused = true;
        }
    }

    @Override
    public final void startApp() throws MIDletStateChangeException {
        if (this.initialized) {
            // Restarting the clock keeps the pause out of the first frame time after resuming.
            this.lastFrameTime = System.currentTimeMillis();
            this.resumePending = true;
            // When not paused, the loop is still posting itself and picks up resumePending on its
            // next run. After pauseApp it has stopped, so it must be posted again here.
            if (!this.paused) {
                return;
            }
            Display.getDisplay(this).callSerially(this);
            return;
        }
        Display.getDisplay(this).callSerially(this);
    }

    public abstract void paint(Graphics graphics);

    public abstract void update(int frameDeltaMs);

    public abstract void handleInput(int action, int keyCode);

    public abstract void setState(int state);

    public abstract String[][] getStringTable();

    public abstract String getString(int index);

    public Menu createScreen() {
        return new Menu();
    }

    public final void resetTiming() {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameSampleIndex = 0;
        // Seeding every slot with 40 gives a starting average of 40 ms, so early frames are not
        // skewed by empty slots.
        for (int i = 0; i < 8; i++) {
            this.frameSamples[i] = 40;
        }
        this.frameTimeTotal = 320;
    }

    // average frame time over the last 8 frames, each capped at 500 ms
    public final int getFrameTime() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - this.lastFrameTime);
        this.lastFrameTime = now;
        if (delta > 500) {
            delta = 500;
        }
        // Example: with the seeded buffer, a 120 ms frame replaces a 40 in the total, giving 320 -
        // 40 + 120 = 400. 400 >> 3 returns 50.
        this.frameTimeTotal -= this.frameSamples[this.frameSampleIndex];
        this.frameTimeTotal += delta;
        this.frameSamples[this.frameSampleIndex] = delta;
        this.frameSampleIndex = (this.frameSampleIndex + 1) & 7;
        return this.frameTimeTotal >> 3;
    }
}
