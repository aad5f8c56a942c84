import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the real MainMIDlet in MicroEmulator (headless, in this JVM), presses its keys as the phone does and
// moves the cursor of its board. MineBoard's cursor, view and busy state are read through reflection.
final class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * These are values of MainMIDlet.screen, not key codes.
     */
    static final int MENU = 0;
    static final int GAME = 1;

    static MainMIDlet start(String jad) throws Exception {
        // The MIDlet is loaded by the system class loader, so its classes are the ones this test
        // casts to and reads fields of.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "MainMIDlet"});
        return started(null);
    }

    static MainMIDlet start() throws Exception {
        return start(System.getProperty("jad"));
    }

    // the phone closes the running MIDlet and starts it anew, as its launcher does
    static MainMIDlet restart() throws Exception {
        // The old instance is kept so that started() waits for a new one instead of returning it.
        GameMidlet old = GameMidlet.getInstance();
        Method common = Common.class.getDeclaredMethod("getInstance");
        common.setAccessible(true);
        ((Common) common.invoke(null)).initMIDlet(true);
        return started(old);
    }

    private static MainMIDlet started(GameMidlet old) throws Exception {
        waitFor(() -> GameMidlet.getInstance() != old && ((MainMIDlet) GameMidlet.getInstance()).menu != null);
        sync(); // the first frame, which builds the menu and resumes a saved round, has ended
        return (MainMIDlet) GameMidlet.getInstance();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
    }

    // waits until the phone has handled every event sent before
    static void sync() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        if (!handled.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the phone does not answer");
        }
    }

    // presses and releases the key, and waits for the frame that follows
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // The first sync covers the key events and the second covers whatever they queued in turn,
        // such as the next frame.
        sync();
        sync();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    static void longPress(int code) throws Exception {
        display().keyPressed(code);
        // The key is held for a second so the phone sees a long press.
        Thread.sleep(1000);
        display().keyReleased(code);
        sync();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 10 ms for up to 30 s, and a timeout fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    // a field of the owner, or a static field where the owner is a class
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int cell(MineBoard board, int col, int row) {
        // Cells are stored row by row, so with 10 columns, col 3 of row 2 is index 23. The mask
        // turns the signed byte into 0..255, so -128 reads as 128.
        return board.cells[row * MineBoard.columns + col] & 0xff;
    }

    static int anim(MineBoard board, int col, int row) throws Exception {
        // cellAnim uses the same row-by-row layout as cells.
        return ((int[]) field(board, "cellAnim"))[row * MineBoard.columns + col] & 0xff;
    }

    // moves the cursor to the cell and waits until the view rests on it
    static void moveTo(MineBoard board, int col, int row) throws Exception {
        waitFor(() -> !(Boolean) field(board, "busy"));
        // The non-short-circuit | computes both dc and dr on every pass, so dr is always assigned
        // before the key is chosen. The column is matched first, then the row, and the cursor is
        // re-read after each key.
        for (int dc, dr; (dc = col - (Integer) field(board, "cursorCol")) != 0 | (dr = row - (Integer) field(board, "cursorRow")) != 0;) {
            key(dc > 0 ? RIGHT : dc < 0 ? LEFT : dr > 0 ? DOWN : UP);
        }
        // This waits for the scroll to finish so that later keys and reads see a still view.
        waitFor(() -> field(board, "viewPxX").equals(field(board, "targetPxX")) && field(board, "viewPxY").equals(field(board, "targetPxY")));
    }

    static void open(MainMIDlet midlet, int col, int row) throws Exception {
        moveTo(midlet.board, col, row);
        key(FIRE);
    }

    static void flag(MainMIDlet midlet, int col, int row) throws Exception {
        moveTo(midlet.board, col, row);
        key(LEFT_SOFT);
    }

    // picks an item of the main menu: 0 Classic, 1 Timed, 2 More games, 3 Recommend
    static void choose(MainMIDlet midlet, int item) throws Exception {
        waitFor(() -> midlet.screen == MENU);
        // The focus moves one item per key and is re-read after each key.
        while (midlet.menu.focus != item) {
            key(midlet.menu.focus < item ? DOWN : UP);
        }
        key(FIRE);
        // This waits until the menu is left, so the picked screen has started.
        waitFor(() -> midlet.screen != MENU);
    }

    static MineBoard play(MainMIDlet midlet, int item) throws Exception {
        choose(midlet, item);
        return midlet.board;
    }

    // the cell nearest to the cursor with all the bits and none of the notBits
    static int[] nearest(MineBoard board, int bits, int notBits) throws Exception {
        int col = (Integer) field(board, "cursorCol");
        int row = (Integer) field(board, "cursorRow");
        int[] best = null;
        for (int[] cell : inner(board)) {
            int value = cell(board, cell[0], cell[1]);
            // Distance counts column plus row steps. On a tie, the cell found earlier in row order
            // stays, and the result is null when no cell matches.
            if ((value & bits) == bits && (value & notBits) == 0
                    && (best == null || Math.abs(cell[0] - col) + Math.abs(cell[1] - row) < Math.abs(best[0] - col) + Math.abs(best[1] - row))) {
                best = cell;
            }
        }
        return best;
    }

    // the inner cells of the board (inside its border), as {col, row}
    static java.util.List<int[]> inner(MineBoard board) throws Exception {
        int marginCols = (Integer) field(board, "marginCols");
        int marginRows = (Integer) field(board, "marginRows");
        java.util.List<int[]> cells = new java.util.ArrayList<>();
        // The margins are cut from both sides, so with 10 columns and marginCols 1, the columns
        // are 1 to 8.
        for (int row = marginRows; row < MineBoard.rows - marginRows; row++) {
            for (int col = marginCols; col < MineBoard.columns - marginCols; col++) {
                cells.add(new int[] {col, row});
            }
        }
        return cells;
    }
}
