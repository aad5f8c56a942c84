/*
 * Runs an SMS-sending flow as a state machine that the caller polls through update. Menu screens
 * for the prompt, progress and outcome are built lazily, an LCDUI form collects the phone number,
 * and the text is sent over a wireless messaging connection. All state is static and shared by two
 * methods: update advances it on each tick, and commandAction, the form's command listener, moves
 * from the form to sending or exit. A confirmed result, a cancel on the first screen or a cancel
 * on the form each clear everything through reset, so the next run starts fresh.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsComposer implements CommandListener {
    private static Menu[] screens;
    private static Menu currentScreen;
    private static String phoneNumber;
    private static String message;
    private static String defaultMessage;

    //the current state in the composer. either idle, composing with form, sending, success, failure, invalid, or exiting
    private static int state = 0;
    /**
     * State values double as indexes into screens, so IDLE through INVALID must stay 0 to 5; EXIT
     * is negative and is never used as an index.
     */
    private static final int IDLE = 0;
    private static final int FORM = 1;
    private static final int SENDING = 2;
    private static final int SUCCESS = 3;
    private static final int FAILURE = 4;
    private static final int INVALID = 5;
    private static final int EXIT = -1;

    private static Form form;
    private static TextField phoneField;
    private static Command sendCommand;
    private static Command cancelCommand;

    /**
     * Created only to act as the form's command listener, since everything else here is static.
     */
    private static SmsComposer instance;

    public static void setDefaultMessage(String message) {
        defaultMessage = message;
    }

    public static void setMessage(String message) {
        SmsComposer.message = message;
    }

    // returns 0 while the composer is running, 1 after a send result was confirmed, 2 when it was cancelled
    public static int update(int key) {
        int result = 0;
        // EXIT is checked before screens[state] is read below, because -1 is not a valid index.
        if (state == EXIT) {
            reset();
            return 2;
        }
        if (screens == null) {
            buildScreens();
        }
        // A screen mismatch means the state just changed; this tick only switches what is
        // displayed, and the state's action waits for the next call.
        if ((currentScreen == null) || (currentScreen != screens[state])) {
            if (state == FORM) {
                // While the form is shown currentScreen stays null, so the form is built once, on
                // the tick after leaving a menu screen (IDLE or INVALID); later ticks do nothing
                // until commandAction changes the state.
                if (currentScreen != null) {
                    currentScreen = null;
                    AppUtil.resetKeys(-1, 1);
                    // commandAction turns the canvas back on when the form is left.
                    AppUtil.setCanvasActive(false);
                    String title = AppUtil.getText(81);

                    // The field accepts at most 15 characters and uses the PHONENUMBER constraint.
                    phoneField = new TextField(title, "", 15, TextField.PHONENUMBER);
                    form = new Form(AppUtil.getText(82));
                    form.append(phoneField);
                    form.append(message);
                    sendCommand = new Command(AppUtil.getText(88), Command.SCREEN, 0);
                    form.addCommand(sendCommand);
                    cancelCommand = new Command(AppUtil.getText(87), Command.BACK, 0);
                    form.addCommand(cancelCommand);
                    if (instance == null) {
                        instance = new SmsComposer();
                    }
                    form.setCommandListener(instance);
                    Display.getDisplay(MainMIDlet.getInstance()).setCurrent(form);
                }
            } else {
                currentScreen = screens[state];
                currentScreen.reset();
            }
        } else {
            // The send blocks inside this tick, which comes only after the sending screen was made
            // current on the previous tick.
            if (state == SENDING) {
                MessageConnection connection = null;
                try {
                    phoneNumber = phoneField.getString();
                    boolean invalid = false;
                    // An empty number skips the connection and leads to the INVALID screen, whose
                    // confirmation returns to the form.
                    if (phoneNumber == null || phoneNumber.equals("")) {
                        invalid = true;
                    } else {
                        AppUtil.stopAll();
                        connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
                        TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                        textMessage.setAddress("sms://" + phoneNumber);
                        textMessage.setPayloadText(message);
                        connection.send(textMessage);
                        connection.close();
                    }
                    state = invalid ? INVALID : SUCCESS;
                } catch (Exception ex) {
                    // Any failure while opening or sending yields FAILURE; the connection is then
                    // closed and errors from close are ignored.
                    state = FAILURE;
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception closeEx) {
                    }
                }
            } else {
                int[] selection = currentScreen.update(key);
                if (selection != null) {
                    if (state == IDLE) {
                        // 5 is the right option set on the IDLE screen in buildScreens, so
                        // choosing it cancels with result 2; any other selection opens the form.
                        if (selection[1] == 5) {
                            result = 2;
                        } else {
                            state = FORM;
                        }
                    }
                    // The outcome screens end the run with result 1 once their option is selected.
                    if (state == SUCCESS || state == FAILURE) {
                        result = 1;
                    }
                    if (state == INVALID) {
                        state = FORM;
                    }
                }
            }
            // Any nonzero result clears all state, including message, so callers must set the
            // message again before the next run.
            if (result != 0) {
                reset();
            }
        }
        return result;
    }

    private static void buildScreens() {
        if (defaultMessage == null) {
            defaultMessage = AppUtil.getText(80);
        }
        // There is one screen per state index 0 to 5; the FORM slot gets a screen with no text or
        // options and is never made current, because the form is shown instead.
        screens = new Menu[6];
        for (int i = 0; i < 6; i++) {
            String text = null;
            int leftCmd = -1;
            int rightCmd = -1;
            if (i == IDLE) {
                text = defaultMessage;
                leftCmd = 1;
                rightCmd = 5;
            }
            if (i == SENDING) {
                text = AppUtil.getText(83);
            }
            if (i == SUCCESS) {
                text = AppUtil.getText(84);
                leftCmd = 1;
            }
            if (i == FAILURE) {
                text = AppUtil.getText(86);
                leftCmd = 1;
            }
            if (i == INVALID) {
                text = AppUtil.getText(85);
                leftCmd = 1;
            }
            screens[i] = MainMIDlet.getInstance().createScreen();
            screens[i].setStyle(1, 1, 1);
            screens[i].addLabel(AppUtil.getText(82), null, 1);
            screens[i].addField(0, 1, text, 0);
            screens[i].setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            // -1 leaves that option unset; only IDLE gets both options, and the outcome screens
            // get only the left one.
            if (leftCmd != -1) {
                screens[i].setOption(leftCmd, 0);
            }
            if (rightCmd != -1) {
                screens[i].setOption(rightCmd, 1);
            }
        }
    }

    public static void paint(Graphics graphics) {
        if (currentScreen != null) {
            currentScreen.paint(graphics, 0, 0);
        }
    }

    public static void handlePointer(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handleInput(x, y);
        }
    }

    /**
     * This also drops defaultMessage and instance, so a default set through setDefaultMessage
     * lasts for only one run.
     */
    private static void reset() {
        AppUtil.resetKeys(-1, 1);
        state = IDLE;
        screens = null;
        currentScreen = null;
        message = null;
        defaultMessage = null;
        sendCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands act only in FORM state; any command other than send, including cancel, moves to
        // EXIT, which the next update turns into result 2.
        if (state == FORM) {
            if (c == sendCommand) {
                state = SENDING;
            } else {
                state = EXIT;
            }
            AppUtil.setCanvasActive(true);
        }
    }
}
