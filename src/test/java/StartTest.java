/*
 * Checks, in name order on one shared MIDlet, that the menu shows after start and its focus moves,
 * and that pausing halts key handling until resume. It also checks that the fifth menu item exits,
 * and that readLines keeps a last line that has no line end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static MainMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Test
    public void a_mainMenuShowsAfterStartAndItsFocusMoves() throws Exception {
        assertEquals(Phone.MENU, midlet.screen);
        assertEquals(0, midlet.menu.focus);
        Phone.key(Phone.DOWN);
        assertEquals(1, midlet.menu.focus);
        Phone.key(Phone.UP);
        assertEquals(0, midlet.menu.focus);
    }

    @Test
    public void b_pauseStopsTheFrameLoopAndResumeContinuesIt() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // While paused the DOWN press is not acted on. The 300 ms gives a running loop time to
        // show it, so focus still at 0 shows the loop stopped. After startApp the same press moves
        // focus to 1 with no new key.
        Phone.key(Phone.DOWN);
        Thread.sleep(300);
        assertEquals(0, midlet.menu.focus);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.waitFor(() -> midlet.menu.focus == 1);
        Phone.key(Phone.UP);
        assertEquals(0, midlet.menu.focus);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        // Focus 4 lies past the four items Phone.choose lists, and here it is the item that exits.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, midlet.menu.focus);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
        assertTrue(midlet.exitRequested);
    }

    @Test
    public void d_theLastLineOfATextFileWithoutALineEndIsKept() throws Exception {
        Method readLines = MainMIDlet.class.getDeclaredMethod("readLines", String.class);
        readLines.setAccessible(true);
        // readLines is private and static, so it is called by reflection with a null target. The
        // file is read from the test resources.
        assertArrayEquals(new String[] {"first", "last"}, (String[]) readLines.invoke(null, "/unterminated.txt"));
    }
}
