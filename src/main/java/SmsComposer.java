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
    private static Dialog[] screens;
    private static Dialog currentScreen;
    private static String phoneNumber;
    private static String message;
    private static String defaultMessage;

    //the current state in the composer. either idle, composing with form, sending, success, failure, invalid, or exiting
    private static int state = 0;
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

    private static SmsComposer instance;

    public static void setDefaultMessage(String message) {
        defaultMessage = message;
    }

    public static void setMessage(String message) {
        SmsComposer.message = message;
    }

    // returns 0 while the composer is running, 1 after a send result was confirmed, 2 when it was cancelled
    public static int update(int i) {
        int j = 0;
        if (state == EXIT) {
            reset();
            return 2;
        }
        if (screens == null) {
            buildScreens();
        }
        if ((currentScreen == null) || (currentScreen != screens[state])) {
            if (state == FORM) {
                if (currentScreen != null) {
                    currentScreen = null;
                    Engine.resetInput();
                    Engine.setCanvasActive(false);
                    String title = Engine.getText(81);

                    phoneField = new TextField(title, "", 15, TextField.PHONENUMBER);
                    form = new Form(Engine.getText(82));
                    form.append(phoneField);
                    form.append(message);
                    sendCommand = new Command(Engine.getText(88), Command.SCREEN, 0);
                    form.addCommand(sendCommand);
                    cancelCommand = new Command(Engine.getText(87), Command.BACK, 0);
                    form.addCommand(cancelCommand);
                    if (instance == null) {
                        instance = new SmsComposer();
                    }
                    form.setCommandListener(instance);
                    Display.getDisplay(MainMIDlet.getInstance()).setCurrent(form);
                }
            } else {
                currentScreen = screens[state];
                currentScreen.show();
            }
        } else {
            if (state == SENDING) {
                try {
                    phoneNumber = phoneField.getString();
                    boolean invalid = false;
                    if (phoneNumber == null || phoneNumber.equals("")) {
                        invalid = true;
                    } else {
                        Engine.prepareConnection();
                        MessageConnection connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
                        TextMessage textmessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                        textmessage.setAddress("sms://" + SmsComposer.phoneNumber);
                        textmessage.setPayloadText(message);
                        connection.send(textmessage);
                        connection.close();
                    }
                    state = invalid ? SmsComposer.INVALID : SmsComposer.SUCCESS;
                } catch (Exception ex) {
                    state = SmsComposer.FAILURE;
                }
            } else {
                int[] key = null;
                if ((key = currentScreen.handleKey(i)) != null) {
                    if (state == SmsComposer.IDLE) {
                        if (key[1] == 5) {
                            j = 2;
                        } else {
                            state = SmsComposer.FORM;
                        }
                    }
                    if (state == SmsComposer.SUCCESS || state == SmsComposer.FAILURE) {
                        j = 1;
                    }
                    if (state == SmsComposer.INVALID) {
                        state = SmsComposer.FORM;
                    }
                }
            }
            if (j != 0) {
                reset();
            }
        }
        return j;
    }

    private static void buildScreens() {
        if (defaultMessage == null) {
            defaultMessage = Engine.getText(80);
        }
        screens = new Dialog[6];
        for (int i = 0; i < 6; i++) {
            String text = null;
            int leftCmd = -1;
            int rightCmd = -1;
            if (i == SmsComposer.IDLE) {
                text = defaultMessage;
                leftCmd = 1;
                rightCmd = 5;
            }
            if (i == SmsComposer.SENDING) {
                text = Engine.getText(83);
            }
            if (i == SmsComposer.SUCCESS) {
                text = Engine.getText(84);
                leftCmd = 1;
            }
            if (i == SmsComposer.FAILURE) {
                text = Engine.getText(86);
                leftCmd = 1;
            }
            if (i == SmsComposer.INVALID) {
                text = Engine.getText(85);
                leftCmd = 1;
            }
            screens[i] = MainMIDlet.getInstance().createDialog();
            screens[i].setStyle(1, 1, 1);
            screens[i].setTitle(Engine.getText(82), null, 1);
            screens[i].setText(0, 1, text, 0);
            screens[i].setSize(Engine.getWidth(), Engine.getHeight());
            if (leftCmd != -1) {
                screens[i].setSoftKey(leftCmd, 0);
            }
            if (rightCmd != -1) {
                screens[i].setSoftKey(rightCmd, 1);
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
            currentScreen.pointerPressed(x, y);
        }
    }

    private static void reset() {
        Engine.resetInput();
        state = SmsComposer.IDLE;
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
        if (state == SmsComposer.FORM) {
            if (c == sendCommand) {
                state = SmsComposer.SENDING;
            } else {
                state = SmsComposer.EXIT;
            }
            Engine.setCanvasActive(true);
        }
    }
}
