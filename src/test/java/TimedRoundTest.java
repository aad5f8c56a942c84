/*
 * Plays timed rounds until opening bonus cells gives a power-up. It then uses the power-up with a
 * long FIRE press on a hidden mine. Depending on the kind of power-up, it checks what happens and
 * that the effect lasts about as long as stated.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimedRoundTest {
    @Test
    public void aBonusCellGivesAPowerUpThatALongPressOfFireUses() throws Exception {
        MainMIDlet midlet = Phone.start();
        MineBoard board = null;
        // A round that runs out of the bonus cells found by nearest without giving a power-up is
        // left with RIGHT_SOFT, and a new round is started.
        while (board == null || board.powerUp == 0) {
            if (board != null) {
                Phone.key(Phone.RIGHT_SOFT);
            }
            board = Phone.play(midlet, 1);
            Phone.open(midlet, MineBoard.columns / 2, MineBoard.rows / 2);
            for (int[] bonus; board.powerUp == 0 && (bonus = Phone.nearest(board, 0x08, 0x80)) != null;) {
                Phone.open(midlet, bonus[0], bonus[1]);
            }
        }
        int kind = board.powerUp;
        int[] mine = Phone.nearest(board, 0x40, 0x80 | 0x20);
        Phone.moveTo(board, mine[0], mine[1]);
        Phone.longPress(Phone.FIRE);
        Phone.sync();
        // A power-up of 0 means it was used up by the long press.
        assertEquals(0, board.powerUp);
        MineBoard round = board;
        // Ticks are read at use. The checks below allow 100 ms short of the stated 600 ms and 200
        // ms short of the stated 2000 ms.
        int start = (Integer) Phone.field(board, "ticks");
        if (kind == 1) {
            // the power-up flags the mine under the cursor after its 600 ms animation
            Phone.waitFor(() -> (Phone.cell(round, mine[0], mine[1]) & 0x20) != 0);
            assertTrue((Integer) Phone.field(board, "ticks") - start >= 500);
        } else {
            // the power-up shows the hidden mines around the cursor for its 2000 ms animation
            assertEquals(6, Phone.anim(board, mine[0], mine[1]));
            Phone.waitFor(() -> Phone.anim(round, mine[0], mine[1]) != 6);
            assertTrue((Integer) Phone.field(board, "ticks") - start >= 1800);
        }
    }
}
