/*
 * Drives the Recommend item through SmsComposer's screens: the intro, the phone-number form, then
 * a result screen. Both tests share one MIDlet. A sent text is read from standard output, where
 * the SMS connection prints "SMS to <number>: <text>". A number other than digits with an optional
 * leading plus makes that connection throw an IOException, and the composer shows its failed
 * screen for it. The composer's state, screens and form are static fields read through reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

public class SmsTest {
    private static MainMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    // waits until the composer shows the screen of this state: 3 sent, 4 failed, 5 invalid number
    private static void shows(int state) throws Exception {
        // Both the state and the screen now shown must match, so the wait ends only once the
        // screen of that state is the one on display.
        Phone.waitFor(() -> (Integer) Phone.field(SmsComposer.class, "state") == state
                && Phone.field(SmsComposer.class, "currentScreen") == ((Object[]) Phone.field(SmsComposer.class, "screens"))[state]);
    }

    // Recommend, then OK on the intro screen; returns the phone-number form
    private static Form openForm() throws Exception {
        Phone.choose(midlet, 3);
        Phone.waitFor(() -> Phone.field(SmsComposer.class, "currentScreen") != null);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form);
        return (Form) Phone.display().getCurrent();
    }

    // the phone's soft key for the form's command with this label
    private static void command(Displayable form, String label) throws Exception {
        // Commands are taken from the emulator's soft-key UI, so only commands the phone shows can
        // be fired. Every command whose label matches is fired.
        Vector<?> commands = Phone.display().getCurrentUI().getCommandsUI();
        for (Object command : commands) {
            Command c = ((CommandUI) command).getCommand();
            if (c.getLabel().equals(label)) {
                Phone.display().commandAction(c, form);
            }
        }
    }

    private static void send(Form form, String number) throws Exception {
        ((TextField) form.get(0)).setString(number);
        command(form, "Send");
    }

    @Test
    public void recommendSendsTheTextToTheNumberGiven() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush because the connection prints the sent message there.
        // The finally block restores it even when sending fails.
        System.setOut(new PrintStream(printed, true));
        try {
            send(openForm(), "+4915551234");
            shows(3);
        } finally {
            System.setOut(out);
        }
        // String 8 of the MIDlet is the text expected in the message.
        assertTrue(printed.toString().contains("SMS to +4915551234: " + midlet.getString(8)));
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
    }

    @Test
    public void anEmptyNumberARefusedNumberAndCancel() throws Exception {
        Form form = openForm();
        send(form, "");
        // An empty number ends in state 5, not 4, so the composer rejects it before the connection
        // sees it. FIRE there brings back a new form, and the wait requires one other than the
        // first.
        shows(5);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form && Phone.display().getCurrent() != form);

        send((Form) Phone.display().getCurrent(), "12ab");
        // "12ab" reaches the connection, which refuses it, giving state 4.
        shows(4);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> midlet.screen == Phone.MENU);

        command(openForm(), "Cancel");
        Phone.waitFor(() -> midlet.screen == Phone.MENU);
        // After Cancel the composer holds no form.
        assertNull(Phone.field(SmsComposer.class, "form"));
    }
}
