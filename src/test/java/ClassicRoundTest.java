/*
 * Tests classic rounds end to end: each test drives the shared MIDlet with Phone's key and wait
 * helpers, then reads cell bits from the board. The tests read 0x40 as a mine, 0x80 as opened and
 * 0x20 as flagged, and count 0x10 like 0x80 wherever a cell must not be hidden. One MIDlet serves
 * all tests, so backToMenu first leaves any round a previous test left open.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClassicRoundTest {
    private static MainMIDlet midlet;
    private MineBoard board;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Before
    public void backToMenu() throws Exception {
        if (midlet.screen == Phone.GAME) {
            // A round left open is left with the right soft key.
            Phone.key(Phone.RIGHT_SOFT);
        }
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
    }

    private boolean is(int col, int row, int bits) {
        return (Phone.cell(board, col, row) & bits) != 0;
    }

    private int minesAround(int col, int row) {
        // Counts the whole 3 by 3 block, the cell included; on an open cell, which is not a mine,
        // that is its number.
        int mines = 0;
        for (int c = col - 1; c <= col + 1; c++) {
            for (int r = row - 1; r <= row + 1; r++) {
                mines += is(c, r, 0x40) ? 1 : 0;
            }
        }
        return mines;
    }

    // starts a classic round and opens the middle cell
    private int[] startAndOpenMiddle() throws Exception {
        board = Phone.play(midlet, 0);
        int[] middle = {MineBoard.columns / 2, MineBoard.rows / 2};
        Phone.open(midlet, middle[0], middle[1]);
        // Waits until the board reports mode 1 after the first open.
        Phone.waitFor(() -> midlet.mode == 1);
        return middle;
    }

    private int[] nearest(int bits, int notBits) throws Exception {
        return Phone.nearest(board, bits, notBits);
    }

    @Test
    public void openingEverySafeCellWinsAndMovesToTheNextLevel() throws Exception {
        int level = midlet.level;
        startAndOpenMiddle();
        // Opens the nearest cell that is neither opened nor a mine, until none is left.
        for (int[] cell; (cell = nearest(0, 0x80 | 0x40)) != null;) {
            Phone.open(midlet, cell[0], cell[1]);
        }
        Phone.waitFor(() -> midlet.mode == 5);
        // keys pressed while the last cells still open are forgotten
        Phone.waitFor(() -> {
            Phone.key(Phone.FIRE);
            return midlet.screen == Phone.MENU;
        });
        // Winning moves the level up by one, wrapping after level 3.
        assertEquals((level + 1) % 4, midlet.level);
    }

    @Test
    public void openingAMineLoses() throws Exception {
        int level = midlet.level;
        startAndOpenMiddle();
        int[] mine = nearest(0x40, 0x80);
        Phone.open(midlet, mine[0], mine[1]);
        Phone.waitFor(() -> midlet.mode == 4);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
        // A lost round keeps the level.
        assertEquals(level, midlet.level);
    }

    @Test
    public void theFirstCellAndItsNeighboursHoldNoMineAndAZeroOpensItsRegion() throws Exception {
        int[] middle = startAndOpenMiddle();
        // The count includes the middle cell itself, so 0 also shows the middle cell is no mine.
        assertEquals(0, minesAround(middle[0], middle[1]));
        // every cell next to an opened zero is open
        List<int[]> zeros = new ArrayList<>();
        zeros.add(middle);
        for (int[] cell : Phone.inner(board)) {
            if (is(cell[0], cell[1], 0x80) && minesAround(cell[0], cell[1]) == 0) {
                for (int c = cell[0] - 1; c <= cell[0] + 1; c++) {
                    for (int r = cell[1] - 1; r <= cell[1] + 1; r++) {
                        // Every neighbour of an opened zero is either opened or a 0x10 cell.
                        assertTrue(is(c, r, 0x80 | 0x10));
                    }
                }
            }
        }
        // the debug key is off in the JAD
        Phone.key('*');
        int[] mine = nearest(0x40, 0);
        // Anim 0 is the hidden look; DebugKeyTest expects 8 only when the debug key is on.
        assertEquals(0, Phone.anim(board, mine[0], mine[1]));
    }

    // a revealed number with at least as many hidden safe neighbours as its count
    private int[] number() throws Exception {
        for (int[] cell : Phone.inner(board)) {
            int mines = minesAround(cell[0], cell[1]);
            // At least as many hidden safe neighbours as the count are required, so the second
            // half of the test can flag that many wrong cells.
            if (is(cell[0], cell[1], 0x80) && mines > 0 && hiddenAround(cell, 0x40, false).size() >= mines) {
                return cell;
            }
        }
        return null;
    }

    private List<int[]> hiddenAround(int[] cell, int bits, boolean set) {
        List<int[]> found = new ArrayList<>();
        for (int c = cell[0] - 1; c <= cell[0] + 1; c++) {
            for (int r = cell[1] - 1; r <= cell[1] + 1; r++) {
                if (!is(c, r, 0x80 | 0x10) && is(c, r, bits) == set) {
                    found.add(new int[] {c, r});
                }
            }
        }
        return found;
    }

    @Test
    public void openingANumberOpensItsNeighboursWithRightFlagsAndLosesWithWrongOnes() throws Exception {
        int[] number;
        // Rounds are replayed until one shows such a number; startAndOpenMiddle never returns
        // null, so number() always runs.
        while ((number = (startAndOpenMiddle() != null ? number() : null)) == null) {
            backToMenu();
        }
        for (int[] mine : hiddenAround(number, 0x40, true)) {
            // Flagging exactly the mines, then opening the number, must open every hidden safe
            // neighbour.
            Phone.flag(midlet, mine[0], mine[1]);
            assertTrue(is(mine[0], mine[1], 0x20));
        }
        Phone.open(midlet, number[0], number[1]);
        for (int[] safe : hiddenAround(number, 0x40, false)) {
            fail("still hidden: " + safe[0] + "," + safe[1]);
        }

        backToMenu();
        while ((number = (startAndOpenMiddle() != null ? number() : null)) == null) {
            backToMenu();
        }
        List<int[]> safe = hiddenAround(number, 0x40, false);
        // Flagging as many safe cells as the count matches the number while its mines stay
        // unflagged, so opening it must lose.
        for (int i = 0; i < minesAround(number[0], number[1]); i++) {
            Phone.flag(midlet, safe.get(i)[0], safe.get(i)[1]);
        }
        Phone.open(midlet, number[0], number[1]);
        Phone.waitFor(() -> midlet.mode == 4);
    }

    @Test
    public void noMoreFlagsThanMines() throws Exception {
        List<int[]> safe = new ArrayList<>();
        // Rounds are replayed until at least 11 hidden safe cells remain.
        while (safe.size() < 11) {
            backToMenu();
            startAndOpenMiddle();
            safe.clear();
            for (int[] cell : Phone.inner(board)) {
                if (!is(cell[0], cell[1], 0x80 | 0x40)) {
                    safe.add(cell);
                }
            }
        }
        for (int i = 0; i < 11; i++) {
            Phone.flag(midlet, safe.get(i)[0], safe.get(i)[1]);
            // The first ten flags are set and the eleventh is refused.
            assertEquals(i < 10, is(safe.get(i)[0], safe.get(i)[1], 0x20));
        }
    }
}
