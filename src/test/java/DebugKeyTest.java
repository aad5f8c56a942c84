/*
 * Copies the JAD named by the jad system property with Debug-Key switched on, then starts the
 * MIDlet from that copy. It then presses '*' twice: after the first press every mine has anim 8,
 * and after the second press anim 0.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class DebugKeyTest {
    @Test
    public void theDebugKeyOfTheJadShowsAndHidesTheMines() throws Exception {
        Path jad = Files.createTempFile("debug", ".jad");
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("jad"))), "UTF-8");
        Files.write(jad, text.replace("Debug-Key: off", "Debug-Key: on").getBytes("UTF-8"));
        MainMIDlet midlet = Phone.start(jad.toString());
        MineBoard board = Phone.play(midlet, 0);
        for (int shown = 8; shown >= 0; shown -= 8) {
            Phone.key('*');
            for (int[] cell : Phone.inner(board)) {
                if ((Phone.cell(board, cell[0], cell[1]) & 0x40) != 0) {
                    assertEquals(shown, Phone.anim(board, cell[0], cell[1]));
                }
            }
        }
    }
}
