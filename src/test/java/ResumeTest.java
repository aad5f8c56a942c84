/*
 * Checks that a timed round saved as at an exit comes back at the next start with the same cells
 * and score, and with its time moved on by less than a second. Once the player leaves that round
 * for the menu, a further restart shows the menu with no board.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResumeTest {
    @Test
    public void aRoundLeftAtExitComesBackAsLastSavedAtTheNextStartOnce() throws Exception {
        MainMIDlet midlet = Phone.start();
        MineBoard board = Phone.play(midlet, 1);
        midlet.setState(3); // saved as at an exit, before the round goes on
        Phone.open(midlet, MineBoard.columns / 2, MineBoard.rows / 2);
        Phone.waitFor(() -> board.score > 0 && board.timeMs > 500);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The values are copied after pausing, so later frames cannot change what is compared
        // after the restart.
        byte[] cells = board.cells.clone();
        int score = board.score;
        int time = board.timeMs;

        MainMIDlet next = Phone.restart();
        assertArrayEquals(cells, next.board.cells);
        assertEquals(score, next.board.score);
        // With time at 2000 ms, any restored value from 2000 through 2999 passes.
        assertTrue(next.board.timeMs >= time && next.board.timeMs < time + 1000);
        Phone.waitFor(() -> next.screen == Phone.GAME);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> next.screen == Phone.MENU);
        MainMIDlet third = Phone.restart();
        assertEquals(Phone.MENU, third.screen);
        assertNull(third.board);
    }
}
