/*
 * Runs the game as a state machine over the screen field: menu, round, more games and SMS.
 * setState(2) loads the sprites, builds the main menu, then resumes a saved round or shows the
 * menu; setState(3) saves a round still in play. Each update takes the key stored by handleInput
 * and hands it to the current screen, whose result can switch screens, and paint draws the current
 * screen. A round is a MineBoard whose tick result goes into mode; the code reads 4 as lost and 5
 * as won.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The MIDlet that the phone starts: the main menu, the rounds of Minesweeper, "more games" and the SMS recommendation.
public final class MainMIDlet extends GameMidlet {
    private static final String[] LANGUAGES = {"en"};
    private static final String SAVED_ROUND = "round";
    static final int MENU = 0;
    private static final int GAME = 1;
    private static final int ADS = 2;
    private static final int SMS = 3;
    private static final int GOAL = 180000;
    private static final int DURATION = 10000;
    // the text ids of the main menu's items: Classic, Timed, More games, Recommend, Exit
    private static final int[] ITEMS = {2, 3, 4, 6, 7};
    private static final int TEXT_TITLE = 0;
    private static final int TEXT_RECOMMENDATION = 8;
    private static final int TEXT_LOST = 9;
    private static final int TEXT_WON = 10;
    private String[][] strings;
    private Sprite[] sprites;
    Menu menu;
    int screen;
    public MineBoard board;
    int mode;
    int level;
    private boolean timed;

    /**
     * State 2 must follow AppUtil.initRenderer, because the menu's size is read from the canvas.
     */
    public void setState(int state) {
        if (state == 2) {
            try {
                // The tables are loaded before spriteTable is read. An IOException becomes a
                // RuntimeException, so the start fails instead of going on without sprites.
                Sprite.loadTables();
            } catch (IOException ex) {
                throw new RuntimeException(ex.toString());
            }
            this.sprites = new Sprite[CharTables.spriteTable.length];
            for (int i = 0; i < this.sprites.length; i++) {
                int[] row = CharTables.spriteTable[i];
                this.sprites[i] = new Sprite(Sprite.decodeFrames(row[1], new int[] {row[0]}, 0), row[2] == 1);
            }
            this.menu = createScreen();
            this.menu.setStyle(1, 1, 1);
            this.menu.addLabel(getString(TEXT_TITLE), null, Graphics.HCENTER);
            for (int i = 0; i < ITEMS.length; i++) {
                this.menu.addField(i, Graphics.HCENTER, getString(ITEMS[i]), 1);
            }
            this.menu.setOption(1, 0);
            this.menu.setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            // A saved round takes precedence over the menu.
            if (!resumeRound()) {
                showMenu();
            }
        } else if (state == 3 && this.screen == GAME && this.mode <= 1) {
            saveRound();
        }
    }

    // the key pressed since the last frame, unless the board forgot it (AppUtil.resetKeys)
    public void update(int frameDeltaMs) {
        if (this.screen == GAME) {
            // tick runs before the key is taken, so a key the board forgets during tick is already
            // gone.
            this.mode = this.board.tick(frameDeltaMs);
        }
        int key = AppUtil.pendingKey;
        // Clearing the key means each press is handled by one update only.
        AppUtil.pendingKey = 0;
        if (this.screen == GAME) {
            // Once the round is lost or won, any key leaves it.
            if (this.mode >= 4 && key != 0) {
                leaveRound();
            }
        } else if (this.screen == ADS) {
            // Any nonzero result from the ad screen returns to the menu; the SMS screen below
            // works the same way.
            if (AdManager.processAd(key) != 0) {
                showMenu();
            }
        } else if (this.screen == SMS) {
            if (SmsComposer.update(key) != 0) {
                showMenu();
            }
        } else {
            // pick[0] is the index given to addField: 0 Classic, 1 Timed, 2 More games, 3
            // Recommend, 4 Exit. Only the left side has an option, so only the left soft key, fire
            // or 5 can pick.
            int[] pick = this.menu.update(key);
            if (pick != null) {
                choose(pick[0]);
            }
        }
    }

    public void paint(Graphics g) {
        if (this.screen == GAME) {
            // The round's background colour is column 2 of the current level's row.
            g.setColor(CharTables.levelTable[this.level][2]);
            g.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            this.board.paint(g);
            this.board.paintHud(g, 0);
            if (this.mode >= 4) {
                g.setColor(0);
                // Mode 4 shows the lost text; any mode above 4 shows the won text.
                AppUtil.font.drawString(g, getString(this.mode == 4 ? TEXT_LOST : TEXT_WON), AppUtil.getScreenWidth() / 2, AppUtil.getScreenHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
            }
        } else if (this.screen == ADS) {
            AdManager.paint(g);
        } else if (this.screen == SMS) {
            SmsComposer.paint(g);
        } else {
            this.menu.paint(g, 0, 0);
        }
    }

    // action 0 pressed, 1 released; in a round the left soft key flags and the right soft key leaves
    public void handleInput(int action, int keyCode) {
        // Only presses become the pending key; releases reach only the board.
        if (action == 0) {
            AppUtil.pendingKey = keyCode;
        }
        if (this.screen == GAME) {
            // Both soft keys act on press only, and their releases are dropped. The left one sends
            // KEY_NUM2 with action 3 to the board.
            if (keyCode == -7) {
                if (action == 0) {
                    leaveRound();
                }
            } else if (keyCode == -6) {
                if (action == 0) {
                    this.board.handleKey(Canvas.KEY_NUM2, 3);
                }
            } else {
                this.board.handleKey(keyCode, action);
            }
        }
    }

    /**
     * The tables are read once, on first use. There is one array per language, from
     * /<language>.txt, and a text id is its line index.
     */
    public String[][] getStringTable() {
        if (this.strings == null) {
            this.strings = new String[LANGUAGES.length][];
            for (int i = 0; i < LANGUAGES.length; i++) {
                this.strings[i] = readLines("/" + LANGUAGES[i] + ".txt");
            }
        }
        return this.strings;
    }

    // the text for the phone's language, English where there is none
    public String getString(int index) {
        String phone = AppUtil.getLanguage();
        // If the phone's language is not listed, index 0 (English) is used; with only "en" listed,
        // every phone gets index 0.
        int language = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(phone)) {
                language = i;
            }
        }
        return getStringTable()[language][index];
    }

    private void choose(int item) {
        // Item 0 builds a 9 by 9 classic board and item 1 a 12 by 12 timed board, with 10 or 20 as
        // the next MineBoard argument.
        if (item <= 1) {
            this.timed = item == 1;
            int size = this.timed ? 12 : 9;
            this.board = new MineBoard(tileSheet(), this.sprites, this.level, size, size, this.timed ? 20 : 10, this.timed, GOAL, DURATION);
            startRound();
        } else if (item == 2) {
            this.screen = ADS;
        } else if (item == 3) {
            SmsComposer.setMessage(getString(TEXT_RECOMMENDATION));
            this.screen = SMS;
        } else {
            // Any item from 4 upward, that is Exit, sets exitRequested.
            this.exitRequested = true;
        }
    }

    private Image tileSheet() {
        // The tile image is column 0 of the current level's row.
        return Sprite.getImage(CharTables.levelTable[this.level][0], 0);
    }

    private void startRound() {
        // Only the exact value "on" turns the debug key on. Calling equals on the literal means a
        // missing attribute just leaves it off.
        if ("on".equals(getAppProperty("Debug-Key"))) {
            this.board.enableDebugKey();
        }
        // mode is reset for new and resumed rounds alike, because it still holds the last round's
        // value until the next tick.
        this.mode = 0;
        this.screen = GAME;
    }

    // a finished round moves the game on to the next level
    private void leaveRound() {
        if (this.mode == 5) {
            // The level wraps around: winning on the last row of levelTable goes back to level 0.
            this.level = (this.level + 1) % CharTables.levelTable.length;
        }
        this.board = null;
        showMenu();
    }

    private void showMenu() {
        // reset clears any tap and puts the focus back on the first focusable item.
        this.menu.reset();
        this.screen = MENU;
    }

    /**
     * The record layout is level, timed, score, time, remaining to goal, power-up, remaining time,
     * then the cells up to the end. resumeRound reads the same order, so both must change
     * together.
     */
    private void saveRound() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.level);
            out.writeBoolean(this.timed);
            out.writeInt(this.board.score);
            out.writeInt(this.board.timeMs);
            out.writeInt(this.board.remainingToGoal());
            out.writeInt(this.board.powerUp);
            out.writeInt(this.board.remainingTime());
            out.write(this.board.cells);
            // Each save adds a record. Any exception is swallowed, so a failed save only loses the
            // round.
            RecordStore store = RecordStore.openRecordStore(SAVED_ROUND, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // rebuilds the round saved at the last exit, and removes it
    private boolean resumeRound() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVED_ROUND, false);
            // getNextRecordID() - 1 is the id of the record added last, so the newest save is
            // read.
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            // The store is deleted before parsing, so a record that fails to parse is not tried
            // again at the next start.
            RecordStore.deleteRecordStore(SAVED_ROUND);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            this.level = in.readInt();
            this.timed = in.readBoolean();
            int score = in.readInt();
            int timeMs = in.readInt();
            int remaining = in.readInt();
            int powerUp = in.readInt();
            int expiry = in.readInt();
            // The cells are all remaining bytes, so their count follows from the record's length.
            byte[] cells = new byte[in.available()];
            in.readFully(cells);
            // The board size is not stored; it is derived again from timed.
            int size = this.timed ? 12 : 9;
            this.board = new MineBoard(tileSheet(), this.sprites, this.level, size, size, cells, this.timed, score, timeMs, remaining, GOAL, DURATION, powerUp, expiry);
            startRound();
            return true;
        } catch (Exception ex) {
            // A missing store, since it is opened without create, or a short record gives false,
            // and setState shows the menu.
            return false;
        }
    }

    /**
     * Splits the text on '\n' and drops '\r'. A last line is kept only if it is not empty, so
     * "a\r\n\nb" gives "a", "", "b" and "a\n" gives just "a". An IOException keeps the lines read
     * so far.
     */
    private static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            Reader in = new InputStreamReader(MainMIDlet.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
        } catch (IOException ex) {
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }
}
