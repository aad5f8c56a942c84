/*
 * Drives the "more games" screen of one shared MIDlet from the main menu, and checks where each
 * key leads and which link the phone is given. The tests run in name order. Each test returns to
 * the menu before the next begins, except the last, which exits the MIDlet. Before the tests, the
 * emulator is wrapped so that its platformRequest calls are recorded in links, or refused while
 * refused is true, and every other call passes through to the real emulator.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    private static MainMIDlet midlet;
    /**
     * Links handed to platformRequest, in the order they came. Test c expects exactly one, so
     * tests a and b must record none.
     */
    private static final List<String> links = new ArrayList<>();
    /**
     * While true, platformRequest throws ConnectionNotFoundException and the link is not recorded.
     * Test b sets it and clears it again at its end.
     */
    private static boolean refused;

    // the phone takes the links that the MIDlet hands it, or refuses them
    @BeforeClass
    public static void start() throws Exception {
        // Set before start so that the MIDlet runs in French; test c expects lng=fr in the link.
        System.setProperty("microedition.locale", "fr-FR");
        midlet = Phone.start();
        // The real emulator, kept so the wrapper can forward every other call to it.
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
            if (method.getName().equals("platformRequest")) {
                if (refused) {
                    throw new ConnectionNotFoundException();
                }
                links.add((String) args[0]);
                // Returning false tells the MIDlet that it need not exit before the request is
                // served, so the exit that test c waits for is the MIDlet's own.
                return false;
            }
            try {
                return method.invoke(phone, args);
            } catch (InvocationTargetException ex) {
                // Rethrows the emulator's own exception instead of the reflective wrapper around
                // it.
                throw ex.getCause();
            }
        }));
    }

    // waits until the "more games" screen shows this text
    private static void shows(String text) throws Exception {
        // currentAd stays null until the screen has content, and the wait ends only once the first
        // of its fieldTexts equals the expected text.
        Phone.waitFor(() -> Phone.field(AdManager.class, "currentAd") != null
                && text.equals(((String[]) Phone.field(Phone.field(AdManager.class, "currentAd"), "fieldTexts"))[0]));
    }

    @Test
    public void a_aTapOnOkOfTheMenuOpensMoreGamesAndATapOnBackReturnsToTheMenu() throws Exception {
        // From focus 0, two DOWN presses put the focus on item 2, More games. It is then opened
        // with a tap rather than FIRE.
        Phone.keys(Phone.DOWN, Phone.DOWN);
        // A tap two pixels inside the bottom-left corner, which this test treats as the OK soft
        // key.
        Phone.display().pointerPressed(2, AppUtil.getScreenHeight() - 2);
        shows(midlet.getString(89));
        // The bottom-right corner acts as back. The sync lets the tap be handled before the screen
        // is polled.
        Phone.display().pointerPressed(AppUtil.getScreenWidth() - 2, AppUtil.getScreenHeight() - 2);
        Phone.sync();
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
    }

    @Test
    public void b_aRefusedLinkShowsTheFailureScreenWhoseOkReturnsToTheMenu() throws Exception {
        refused = true;
        Phone.choose(midlet, 2);
        shows(midlet.getString(89));
        // FIRE asks the phone for the link, which is now refused, so the screen with string 90
        // follows.
        Phone.key(Phone.FIRE);
        shows(midlet.getString(90));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
        refused = false;
    }

    @Test
    public void c_okHandsTheLinkWithCarrierAndLanguageToThePhoneAndExits() throws Exception {
        Phone.choose(midlet, 2);
        shows(midlet.getString(89));
        // Only the press is sent, with no release or sync, because the MIDlet exits on it. The
        // wait below checks that it has gone.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
        // Exactly one link is expected: the refused request in test b was never recorded.
        assertEquals("[http://localhost/games?src=minesweeper&aid=84&clk=0&car=0&lng=fr]", links.toString());
    }
}
