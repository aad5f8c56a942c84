/*
 * Runs one round of a mine-clearing game on a grid of 14-pixel tiles: it scatters mines and bonus
 * cells, moves a cursor and a scrolling view, opens and flags cells, animates them, and draws the
 * board and a status panel. The caller passes elapsed time to tick and key events to handleKey,
 * then calls paint and paintHud each frame and reads consumeEvent and the mode that tick returns.
 * Key handling moves the cursor target and queues flag, dig and power-up requests, which tick
 * carries out through moveView before it advances the per-cell animations; the end of an animation
 * is what updates score, flags and the mode. The board is drawn into a wrapping off-screen buffer
 * a little larger than one screen of tiles, which is patched cell by cell as cells change or the
 * view scrolls. Cell data sits in flat byte arrays indexed row * columns + col, and columns and
 * rows are static, so every instance and every caller share them.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields named with Px, and viewX/viewY with their targets, hold pixels in fixed point scaled by
 * 256, so value >> 8 gives whole pixels and value & 0xFF the fraction.
 */
public final class MineBoard {
    /**
     * Round phase returned by tick: 0 until the first dig, 1 while playing, 2 after a mine is dug,
     * 3 when the field is solved, 4 once the mine-hit effect ends, and 5 when the timed end
     * countdown finishes, or at once when an untimed round is solved.
     */
    private int mode;
    private boolean timed;
    public int score;
    /**
     * Cells opened by the current click; each opening scores (openCount - 1) / 10 + 1 in timed
     * rounds, so cells 1 to 10 give 1 point each and cells 11 to 20 give 2. clickCell resets it.
     */
    private int openCount;
    /**
     * Code that consumeEvent can read. setEvent only fills pendingEvent, and paint copies it here,
     * so a code raised during tick becomes readable after the next paint.
     */
    private int event;
    private int pendingEvent;
    /**
     * Milliseconds summed over all tick calls. Key-hold timestamps, the first-dig window and the
     * power-up expiry are all measured against it.
     */
    private int ticks;
    /**
     * Playing time in ms, counted only in mode 1; setMode(2) sets it to -1, and paintHud then
     * draws placeholder glyphs instead of minutes and seconds.
     */
    public int timeMs;
    /**
     * In timed rounds this grows with playing time and with the end countdown and shrinks while
     * frozenTicks drains; the gauge shows goal - progress, and -1 after a lost round hides the
     * fill.
     */
    private int progress;
    private int goal;
    /**
     * Amount still to subtract from progress after a type 9 cell finishes; tick removes 500 per
     * call, whatever the elapsed time.
     */
    private int frozenTicks;
    /**
     * Value of ticks at which the current power-up lapses; 0 means none, and remainingTime
     * measures against it.
     */
    private int expiry;
    /**
     * Lifetime of a power-up in ms; the constructors raise it to at least 1 because paintHud
     * divides by it to size the timer bar.
     */
    private int duration;
    /**
     * 0 for none, otherwise the power-up number 1 or 2 chosen by openBonus.
     */
    public int powerUp;
    /**
     * Set once a direction key has been held over 200 ms; the cursor target then glides instead of
     * stepping one cell per release.
     */
    private boolean continuousScroll;
    /**
     * Value of ticks when the key went down, or 0 while it is up.
     */
    private int leftHold;
    private int rightHold;
    private int upHold;
    private int downHold;
    /**
     * Press time of the fire key: a release within 750 ms queues a dig, and a handleKey call after
     * 750 ms queues the power-up.
     */
    private int fireHold;
    /**
     * Requests set by handleKey and carried out by moveView during the next tick, at most one per
     * tick.
     */
    private boolean flagQueued;
    private boolean digQueued;
    private boolean powerUpQueued;
    /**
     * Cursor cell, kept inside the playable area between the margins.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Cursor position in pixels ×256; it moves toward targetPxX/targetPxY at 48 units per ms.
     */
    private int viewPxX;
    private int viewPxY;
    private int targetPxX;
    private int targetPxY;
    /**
     * -1 when idle; otherwise ms since a white full-screen flash started, driven by tick and
     * paint.
     */
    private int flashTimer = -1;
    private boolean flashPending;
    /**
     * Scroll speed factor, raised by 8 per tick up to 40 while the view chases its target and
     * lowered by 8 again after it passes the target.
     */
    private int scrollEase;
    /**
     * True after the view has passed its target; while true the ease decays to 0, and the target
     * is then set to where the view stopped.
     */
    private boolean scrolling;
    /**
     * Top-left corner of the visible board in pixels ×256.
     */
    private int viewX;
    private int viewY;
    private int targetViewY;
    private int targetViewX;
    /**
     * Scroll direction per axis: 256 on the longer axis, and the shorter axis scaled in proportion
     * by moveViewTo.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * View target saved before a type 12 sequence jumps to a mine, restored when its type 4
     * animation ends.
     */
    private int savedTargetX;
    private int savedTargetY;
    public int panelHeight;
    private int boardHeight;
    private int rightColumnX;
    private int gaugeX;
    private int timerX;
    private int panelRight;
    private int panelLeft;
    private int rightWidth;
    private int gaugeWidth;
    private int scoreX;
    private int timeX;
    /**
     * Mines on the field; a new round takes it from the constructor argument, a restored one
     * counts the 0x40 bits.
     */
    private int mineCount;
    /**
     * Flags placed, raised and lowered by setFlagAt results whether or not the flag sits on a
     * mine; countCorrectFlags gives the count on mines only.
     */
    private int correctFlags;
    /**
     * Number of non-border cells: width * height for a new round, the cells without 0x10 for a
     * restored one.
     */
    private int cellCount;
    private int revealedCount;
    private boolean hintShowing;
    /**
     * Set when a mine is dug (type 7); the next effect to end moves to mode 4, and the end of the
     * flash runs autoSolve(false).
     */
    private boolean mineHitPending;
    private int shakeX;
    private int shakeY;
    /**
     * Shake strength in pixels; tick lowers it by 4 every 200 ms, and offsets are drawn at random
     * from it.
     */
    private int shakeTimer;
    private int shakeAccum;
    /**
     * While true, handleKey ignores all input; it is set for mine hits and bonus and power-up
     * sequences and cleared when their animations finish.
     */
    private boolean busy;
    private boolean debugEnabled;
    private boolean markerPhase;
    /**
     * Number of border columns on each side of the inner field; cursor, flood fill and placement
     * stay inside them.
     */
    private int marginCols;
    private int marginRows;
    /**
     * Smallest horizontal scroll in pixels: half of what the padded board exceeds the screen by,
     * so a narrow field appears centred.
     */
    private int offsetX;
    private int offsetY;
    private Image tileSheet;
    private byte animCount;
    /**
     * For each animation type minus 1, its row in animFrames plus 1; 0 means the type has no row
     * of its own.
     */
    private byte[] animIndexByType;
    /**
     * Milliseconds spent in the current animation frame of each cell; it can start negative to
     * delay the animation.
     */
    private int[] cellTimers;
    // per cell: animation frame << 8 | animation type
    private int[] cellAnim;
    /**
     * Frame tile numbers per animation row; -1 entries draw the cell's own tile instead of a frame
     * tile.
     */
    private byte[][] animFrames = new byte[10][];
    private int[][] animDurations = new int[10][];
    /**
     * Ten slots of sprites played over cells, with effectX and effectY holding the cell of each; a
     * slot is cleared when its sprite ends.
     */
    private Sprite[] effects;
    private int effectSlot;
    private int[] effectX;
    private int[] effectY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Size of the wrapping tile buffer in cells: one more than the view needs, so a partly
     * scrolled view is always covered.
     */
    private int chunkCols;
    private int chunkRows;
    private int viewWidth;
    private int viewHeight;
    // per cell: low 3 bits tile variant, 0x08 bonus, 0x10 border, 0x20 flag, 0x40 mine, 0x80 revealed
    public byte[] cells;
    // per cell: low 7 bits neighbouring mine count, 0x80 next to a bonus cell
    private byte[] cellStates;
    /**
     * Board size including borders; static, so it is shared across instances and read through
     * getColumns and getRows.
     */
    public static int columns;
    public static int rows;
    /**
     * Board cell drawn at the top-left of the wrapped buffer, that is, the cell window the buffer
     * currently holds.
     */
    private int chunkX;
    private int chunkY;
    private int tileW;
    private int tileH;
    private int extraWidth;
    private int extraHeight;
    /**
     * When set, the next drawViewport redraws the whole buffer instead of only the newly scrolled
     * strip.
     */
    private boolean mapDirty;
    private Stack floodStack;
    /**
     * Cells already handled by the current flood fill; callers allocate a fresh array before
     * filling.
     */
    private boolean[][] visited;
    private Sprite numberSprite;
    private Sprite countSprite;
    private Sprite mineSprite;
    private Sprite flagSprite;
    private Sprite[] effectSprites;
    /**
     * Cursor sprites: index 0 is shown at rest, 1 plays once when the cursor arrives at a cell, 2
     * plays once on a dig.
     */
    private Sprite[] stateSprites;
    private int stateIndex;
    private Sprite flagMineSprite;
    private Sprite flaggedSprite;
    private Sprite mineHitSprite;
    private Sprite markerSprite;
    private Sprite sparkSprite;
    private Sprite explosionSprite;
    private Sprite tickSprite;
    private Sprite blastSprite;
    private Sprite gaugeFrame;
    private Sprite gaugeFill;
    private Sprite timerFrame;
    private Sprite leftBorder;
    private Sprite rightBorder;
    private Sprite spareSprite;
    private Sprite panelBackground;
    private Sprite digitFont;
    private Sprite reserveSprite;
    private Sprite reserveSprite2;
    private Sprite reserveSprite3;
    private Sprite gaugeCap;
    private Sprite topBorder;
    private Sprite alertIcon;
    private Sprite warnIcon;
    private Sprite timerFill;
    private Sprite hintSprite;
    private Sprite exitSprite;
    private Sprite bonusGlow;
    private Sprite penaltyTimer;
    private Sprite bonusTimer;
    /**
     * Free heap measured right after a forced garbage collection at the end of construction.
     */
    private static long freeMemoryAtStart;

    /**
     * Starts a new round. When timed, bonus cells fill 5% of the inner cells besides the mines;
     * for example 16 by 16 gives 256 * 5 / 100 = 12 bonus cells.
     */
    public MineBoard(final Image source, final Sprite[] sprites, final int level, final int width, final int height, final int mineCount, final boolean timed, final int goal, final int duration) {
        this.bindSprites(sprites, level);
        this.timed = timed;
        // boardHeight must be known before setupBoard, which uses it to work out how many rows
        // fill the screen.
        this.panelHeight = this.panelBackground.getHeight();
        this.boardHeight = AppUtil.getScreenHeight() - this.panelHeight;
        this.setupBoard(source, 14, 14, width, height, AppUtil.getScreenWidth(), this.boardHeight);
        if (timed) {
            this.populateField(mineCount, width * height * 5 / 100, level);
        }
        else {
            this.populateField(mineCount, 0, level);
        }
        // The count is set only after populateField, which does not read it.
        this.cellCount = width * height;
        this.mineCount = mineCount;
        this.correctFlags = 0;
        this.score = 0;
        this.goal = goal;
        this.duration = duration;
        if (this.duration < 1) {
            this.duration = 1;
        }
        this.layoutPanel();
        // Mode 0 makes the first dig move mines away from the clicked cell.
        this.setMode(0);
        recordFreeMemory();
    }

    /**
     * Forces a collection first so the reading is not inflated by garbage that is about to be
     * freed.
     */
    private static void recordFreeMemory() {
        System.gc();
        MineBoard.freeMemoryAtStart = Runtime.getRuntime().freeMemory();
    }

    /**
     * Rebuilds a saved round from its cell bytes. Counts and neighbour numbers are recomputed from
     * the bits, so the array must have the columns * rows layout that setupBoard gives for this
     * width and height.
     */
    public MineBoard(final Image source, final Sprite[] sprites, final int level, final int width, final int height, final byte[] cells, final boolean timed, final int score, final int timeMs, final int remaining, final int goal, final int duration, final int powerUp, final int expiry) {
        this.bindSprites(sprites, level);
        this.timed = timed;
        this.panelHeight = this.panelBackground.getHeight();
        this.boardHeight = AppUtil.getScreenHeight() - this.panelHeight;
        this.setupBoard(source, 14, 14, width, height, AppUtil.getScreenWidth(), this.boardHeight);
        this.layoutPanel();
        // setupBoard has to run first: it fixes columns, rows and the margins and allocates
        // cellStates, which loadCells fills through adjustNeighbors.
        this.loadCells(cells);
        this.timeMs = timeMs;
        if (this.timed) {
            // The save holds how much of the goal was left, so progress is recovered as goal -
            // remaining.
            this.progress = goal - remaining;
        }
        this.goal = goal;
        this.duration = duration;
        if (this.duration < 1) {
            this.duration = 1;
        }
        this.score = score;
        this.powerUp = powerUp;
        this.expiry = expiry;
        // With nothing revealed the round stays in first-dig mode, so the first dig is still
        // protected by clearAround.
        if (this.revealedCount == 0) {
            this.setMode(0);
            return;
        }
        this.setMode(1);
    }

    /**
     * Splits the screen width between the two panel sections. Example: 176-pixel screen, 4-pixel
     * borders and 8-pixel digits in a timed round give bordersWidth 16, free width 160, right 96
     * capped to 40 and gauge 64 capped to 32, so the panel is 88 wide and starts at 44.
     */
    private void layoutPanel() {
        // The right section needs five digit widths in a timed round (score) and six otherwise (an
        // icon, two digits, a separator and two digits).
        int maxRightWidth = 5 * this.digitFont.getWidth();
        if (!this.timed) {
            maxRightWidth += this.digitFont.getWidth();
        }
        final int maxGaugeWidth = 4 * this.digitFont.getWidth();
        // Each of the two sections has its own left and right border, so both widths are counted
        // twice.
        final int bordersWidth = this.leftBorder.getWidth() + this.rightBorder.getWidth() + (this.leftBorder.getWidth() + this.rightBorder.getWidth());
        final int freeWidth = AppUtil.getScreenWidth() - bordersWidth;
        // Sixty percent of the free width goes to the right section and the rest to the gauge,
        // before both are capped.
        this.rightWidth = freeWidth * 6 / 10;
        this.gaugeWidth = freeWidth - this.rightWidth;
        if (this.rightWidth > maxRightWidth) {
            this.rightWidth = maxRightWidth;
        }
        if (this.gaugeWidth > maxGaugeWidth) {
            this.gaugeWidth = maxGaugeWidth;
        }
        final int totalWidth = bordersWidth + this.gaugeWidth + this.rightWidth;
        // Whatever the caps leave over is split evenly on both sides, which centres the panel.
        this.panelLeft = (AppUtil.getScreenWidth() - totalWidth) / 2;
        this.gaugeX = this.panelLeft + this.leftBorder.getWidth();
        this.rightColumnX = this.gaugeX + this.gaugeWidth;
        this.rightColumnX += this.rightBorder.getWidth();
        this.timerX = this.rightColumnX + this.leftBorder.getWidth();
        this.panelRight = this.timerX + this.rightWidth + this.rightBorder.getWidth();
        final int rightBorderWidth = this.rightBorder.getWidth();
        // Centres a gauge-width field inside the left section, measured from the middle of its
        // left border to the start of the right border.
        this.scoreX = this.panelLeft + this.leftBorder.getWidth() / 2 + (this.rightColumnX - rightBorderWidth - (this.panelLeft + this.leftBorder.getWidth() / 2) - this.gaugeWidth) / 2;
        // The same centring for the right section, starting 5 pixels past rightColumnX.
        this.timeX = this.rightColumnX + 5 + (this.panelRight - this.rightBorder.getWidth() / 2 - (this.rightColumnX + 5) - this.rightWidth) / 2;
    }

    /**
     * Slots 0 to 22, 158 and 159 of sprites have fixed meanings here; the panel pieces come from
     * the per-level indices in CharTables.levelTable[level].
     */
    private void bindSprites(final Sprite[] sprites, final int level) {
        this.stateSprites = new Sprite[3];
        this.stateSprites[0] = sprites[0];
        this.stateSprites[2] = sprites[2];
        this.stateSprites[1] = sprites[1];
        this.gaugeFrame = sprites[CharTables.levelTable[level][5]];
        this.gaugeFill = sprites[CharTables.levelTable[level][6]];
        this.bonusGlow = sprites[CharTables.levelTable[level][7]];
        this.timerFrame = sprites[CharTables.levelTable[level][8]];
        this.timerFill = sprites[CharTables.levelTable[level][9]];
        this.penaltyTimer = sprites[CharTables.levelTable[level][11]];
        this.bonusTimer = sprites[CharTables.levelTable[level][12]];
        this.leftBorder = sprites[CharTables.levelTable[level][13]];
        this.rightBorder = sprites[CharTables.levelTable[level][14]];
        this.panelBackground = sprites[CharTables.levelTable[level][15]];
        this.spareSprite = sprites[CharTables.levelTable[level][17]];
        this.digitFont = sprites[CharTables.levelTable[level][21]];
        this.reserveSprite = sprites[CharTables.levelTable[level][22]];
        this.reserveSprite2 = sprites[CharTables.levelTable[level][24]];
        this.reserveSprite3 = sprites[CharTables.levelTable[level][25]];
        this.gaugeCap = sprites[CharTables.levelTable[level][18]];
        this.alertIcon = sprites[CharTables.levelTable[level][20]];
        this.warnIcon = sprites[CharTables.levelTable[level][19]];
        this.topBorder = sprites[CharTables.levelTable[level][16]];
        this.numberSprite = sprites[3];
        this.countSprite = sprites[4];
        this.mineSprite = sprites[5];
        this.flagSprite = sprites[7];
        this.flagMineSprite = sprites[8];
        this.flaggedSprite = sprites[9];
        this.explosionSprite = sprites[10];
        this.sparkSprite = sprites[11];
        this.tickSprite = sprites[12];
        this.blastSprite = sprites[159];
        this.markerSprite = sprites[6];
        this.mineHitSprite = sprites[13];
        this.hintSprite = sprites[14];
        this.effectSprites = new Sprite[8];
        this.effectSprites[3] = sprites[15];
        this.effectSprites[0] = sprites[16];
        this.effectSprites[4] = sprites[17];
        this.effectSprites[5] = sprites[18];
        this.effectSprites[6] = sprites[19];
        this.effectSprites[7] = sprites[20];
        this.effectSprites[1] = sprites[21];
        this.effectSprites[2] = sprites[22];
        this.exitSprite = sprites[158];
    }

    /**
     * Passing -1 leaves that axis unchanged; the other is clamped into the playable area and its
     * pixel target recomputed. Example: col 20 on a 18-column board with margin 1 gives 16 and
     * targetPxX = 16 * 14 << 8 = 57344.
     */
    private void setCursor(final int col, final int row) {
        // Nothing changes when the cell is the same, so a target pushed off-cell by continuous
        // scrolling is kept.
        if (col != this.cursorCol || row != this.cursorRow) {
            if (col != -1) {
                this.cursorCol = col;
                if (this.cursorCol < this.marginCols) {
                    this.cursorCol = this.marginCols;
                }
                else if (this.cursorCol >= MineBoard.columns - this.marginCols) {
                    this.cursorCol = MineBoard.columns - this.marginCols - 1;
                }
                this.targetPxX = this.cursorCol * 14;
                this.targetPxX <<= 8;
            }
            if (row != -1) {
                this.cursorRow = row;
                if (this.cursorRow < this.marginRows) {
                    this.cursorRow = this.marginRows;
                }
                else if (this.cursorRow >= MineBoard.rows - this.marginRows) {
                    this.cursorRow = MineBoard.rows - this.marginRows - 1;
                }
                this.targetPxY = this.cursorRow * 14;
                this.targetPxY <<= 8;
            }
        }
    }

    /**
     * Advances the round by elapsed ms and returns the mode, which the caller uses to spot the end
     * of the round.
     */
    public final int tick(final int elapsed) {
        this.ticks += elapsed;
        if (this.mode == 1) {
            this.timeMs += elapsed;
            this.progress += elapsed;
        }
        // Raises event 9 on every call between 1000 and 1500 ms if no dig has happened yet;
        // repeated calls only rewrite the same pending code.
        if (this.mode == 0 && this.ticks > 1000 && this.ticks < 1500) {
            this.setEvent(9);
        }
        // The normal branch runs only when no freeze is draining and the penalty animation is
        // over; otherwise the else branch drains the freeze.
        if (this.frozenTicks <= 0 && this.penaltyTimer.isEnded()) {
            if (this.timed && this.mode == 3) {
                final int remaining = this.remainingToGoal();
                if (remaining > 0) {
                    // The end countdown moves 5 units of goal per ms. Example: elapsed 40 gives
                    // step 200, adding 2 points and 200 progress, until nothing remains.
                    int step = elapsed * 5;
                    if (step > remaining) {
                        step = remaining;
                    }
                    this.score += step / 100;
                    this.progress += step;
                    this.bonusTimer.update(elapsed);
                    this.bonusGlow.update(elapsed);
                    if (this.bonusTimer.isEnded()) {
                        // Restarts the countdown animation so it loops while goal remains.
                        this.bonusTimer.setSequenceIndex(0);
                    }
                }
                else if (!this.bonusTimer.isEnded()) {
                    this.bonusTimer.update(elapsed);
                }
                else {
                    // With the goal reached and the countdown animation finished, the round moves
                    // to mode 5.
                    this.setMode(5);
                }
            }
        }
        else {
            if (this.frozenTicks > 0) {
                // Drains a fixed 500 per call, so the speed depends on the frame rate, not on
                // elapsed.
                this.progress -= 500;
                this.frozenTicks -= 500;
            }
            this.penaltyTimer.update(elapsed);
            if (this.penaltyTimer.isEnded() && this.frozenTicks > 0) {
                // Loops the penalty animation while the freeze lasts; once frozenTicks is 0 it
                // plays to its end, and the normal branch resumes after that.
                this.penaltyTimer.setSequenceIndex(0);
            }
        }
        if (this.flashTimer != -1) {
            // The flash ends only after more than 150 ms and only once paint has actually drawn
            // it, which sets flashPending.
            if ((this.flashTimer += elapsed) > 150 && this.flashPending) {
                if (this.mineHitPending) {
                    // After the flash of a dug mine, every mine and flag is shown without
                    // revealing the board, and the shake starts at strength 20.
                    this.autoSolve(false);
                    this.shakeTimer = 20;
                }
                this.flashTimer = -1;
                this.flashPending = false;
            }
        }
        else if (this.hintShowing && this.hintSprite != null) {
            this.hintSprite.update(elapsed);
            if (this.hintSprite.isEnded()) {
                this.setEvent(2);
                this.hintShowing = false;
            }
        }
        if (this.shakeTimer > 0) {
            // Fresh random offsets each tick; paint adds them to the scroll position of the board
            // but not to the cursor.
            this.shakeX = DCField.nextRandom() % this.shakeTimer - (this.shakeTimer / 2 + 1);
            this.shakeY = DCField.nextRandom() % this.shakeTimer - (this.shakeTimer / 2 + 1);
            this.shakeAccum += elapsed;
            // Each 200 ms of accumulated time lowers strength by 4, so a shake of 20 dies out
            // after five steps, about one second.
            while (this.shakeAccum > 200 && this.shakeTimer > 0) {
                this.shakeTimer -= 4;
                this.shakeAccum -= 200;
                if (this.shakeTimer <= 0) {
                    this.shakeTimer = 0;
                    this.shakeAccum = 0;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            }
        }
        // Handles queued actions and moves cursor and view before the animations advance, so cells
        // opened this tick can start animating at once.
        final boolean moved = this.moveView(elapsed);
        // A finished one-shot cursor sprite (1 or 2) returns to the idle sprite; otherwise sprite
        // 1 starts when the cursor has just arrived on its target with no held direction key.
        if ((this.stateIndex != 1 && this.stateIndex != 2) || !this.stateSprites[this.stateIndex].isEnded()) {
            if ((!this.continuousScroll || (this.leftHold == 0 && this.rightHold == 0 && this.upHold == 0 && this.downHold == 0)) && moved && this.viewPxX == this.targetPxX && this.viewPxY == this.targetPxY) {
                this.stateSprites[this.stateIndex = 1].setSequenceIndex(0);
            }
        }
        else {
            this.stateIndex = 0;
        }
        if (this.stateIndex != 0) {
            this.stateSprites[this.stateIndex].update(elapsed);
        }
        // Runs last, so a cell opened in this tick counts its delay from now.
        this.updateEffects(elapsed);
        return this.mode;
    }

    /**
     * Performs one queued action, applies held-key scrolling to the cursor target, moves the
     * cursor and view toward their targets, and returns true if the cursor moved.
     */
    private boolean moveView(final int elapsed) {
        // Only one queued request runs per tick, flag first, then dig, then power-up; the others
        // wait for later ticks.
        if (this.flagQueued) {
            this.toggleFlagAtCursor();
            this.flagQueued = false;
        }
        else if (this.digQueued) {
            this.openAtCursor();
            this.digQueued = false;
        }
        else if (this.powerUpQueued) {
            this.usePowerUp();
            this.powerUpQueued = false;
        }
        // Any direction key held for more than 200 ms switches to continuous scrolling.
        if (!this.continuousScroll && ((this.rightHold > 0 && this.ticks - this.rightHold > 200) || (this.leftHold > 0 && this.ticks - this.leftHold > 200) || (this.upHold > 0 && this.ticks - this.upHold > 200) || (this.downHold > 0 && this.ticks - this.downHold > 200))) {
            this.continuousScroll = true;
        }
        if (this.continuousScroll) {
            // The target is pushed ahead only once the cursor has caught up, by the same 48 units
            // per ms the cursor moves, so it advances smoothly; at elapsed 40 that is 1920, or 7.5
            // pixels.
            if (this.viewPxX == this.targetPxX) {
                if (this.rightHold > 0) {
                    this.targetPxX = this.viewPxX + 48 * elapsed;
                    // Clamped to the last playable column so continuous scrolling never enters the
                    // border.
                    if (this.targetPxX >> 8 >= (MineBoard.columns - this.marginCols - 1) * this.tileW) {
                        this.targetPxX = (MineBoard.columns - this.marginCols - 1) * this.tileW << 8;
                    }
                }
                if (this.leftHold > 0) {
                    this.targetPxX = this.viewPxX - 48 * elapsed;
                    if (this.targetPxX >> 8 < this.marginCols * this.tileW) {
                        this.targetPxX = this.marginCols * this.tileW << 8;
                    }
                }
            }
            if (this.viewPxY == this.targetPxY) {
                if (this.downHold > 0) {
                    this.targetPxY = this.viewPxY + 48 * elapsed;
                    if (this.targetPxY >> 8 >= (MineBoard.rows - this.marginRows - 1) * this.tileH) {
                        this.targetPxY = (MineBoard.rows - this.marginRows - 1) * this.tileH << 8;
                    }
                }
                if (this.upHold > 0) {
                    this.targetPxY = this.viewPxY - 48 * elapsed;
                    if (this.targetPxY >> 8 < this.marginRows * this.tileH) {
                        this.targetPxY = this.marginRows * this.tileH << 8;
                    }
                }
            }
        }
        // After passing the target the ease winds down 8 per tick and then stops the scroll where
        // it is.
        if (this.scrolling) {
            if (this.scrollEase > 0) {
                this.scrollEase -= 8;
                if (this.scrollEase <= 0) {
                    this.scrolling = false;
                    this.scrollEase = 0;
                    this.targetViewX = this.viewX;
                    this.targetViewY = this.viewY;
                    this.scrollDx = 0;
                    this.scrollDy = 0;
                }
            }
        }
        else if ((this.targetViewX != this.viewX || this.targetViewY != this.viewY) && this.scrollEase < 40) {
            this.scrollEase += 8;
        }
        boolean moved = false;
        // Steps the cursor toward its target and clamps at the target so it never overshoots.
        if (this.viewPxX < this.targetPxX) {
            moved = true;
            this.viewPxX += 48 * elapsed;
            if (this.viewPxX > this.targetPxX) {
                this.viewPxX = this.targetPxX;
            }
        }
        else if (this.viewPxX > this.targetPxX) {
            moved = true;
            this.viewPxX -= 48 * elapsed;
            if (this.viewPxX < this.targetPxX) {
                this.viewPxX = this.targetPxX;
            }
        }
        if (this.viewPxY < this.targetPxY) {
            moved = true;
            this.viewPxY += 48 * elapsed;
            if (this.viewPxY > this.targetPxY) {
                this.viewPxY = this.targetPxY;
            }
        }
        else if (this.viewPxY > this.targetPxY) {
            moved = true;
            this.viewPxY -= 48 * elapsed;
            if (this.viewPxY < this.targetPxY) {
                this.viewPxY = this.targetPxY;
            }
        }
        // While up or down is held, the view is re-aimed so the cursor target stays at the middle
        // of the board area.
        if ((this.downHold > 0 && (this.targetPxY >> 8) - (this.viewY >> 8) > this.boardHeight / 2) || (this.upHold > 0 && (this.targetPxY >> 8) - (this.viewY >> 8) < this.boardHeight / 2)) {
            this.moveViewTo(this.targetViewX, this.targetPxY - (this.boardHeight / 2 << 8), false);
        }
        // The same centring rule horizontally, against half the screen width.
        if ((this.leftHold > 0 && (this.targetPxX >> 8) - (this.viewX >> 8) < AppUtil.getScreenWidth() / 2) || (this.rightHold > 0 && (this.targetPxX >> 8) - (this.viewX >> 8) > AppUtil.getScreenWidth() / 2)) {
            this.moveViewTo(this.targetPxX - (AppUtil.getScreenWidth() / 2 << 8), this.targetViewY, false);
        }
        if (this.viewX != this.targetViewX || this.scrolling) {
            // Each tick moves the view by scrollDx * scrollEase * elapsed >> 8 units; at full ease
            // 40 and elapsed 40 on a pure axis that is 1600, or 6.25 pixels.
            if ((this.viewX += this.scrollDx * this.scrollEase * elapsed >> 8) >> 8 < this.offsetX) {
                this.viewX = this.offsetX << 8;
                this.targetViewX = this.viewX;
                this.scrolling = false;
            }
            else if (this.viewX >> 8 > MineBoard.columns * this.tileW - AppUtil.getScreenWidth() - this.offsetX) {
                this.viewX = MineBoard.columns * this.tileW - AppUtil.getScreenWidth() - this.offsetX << 8;
                this.targetViewX = this.viewX;
                this.scrolling = false;
            }
            else if (this.scrollDx > 0 && this.viewX > this.targetViewX) {
                this.scrolling = true;
            }
            else if (this.scrollDx < 0 && this.viewX < this.targetViewX) {
                this.scrolling = true;
            }
        }
        if (this.viewY != this.targetViewY || this.scrolling) {
            if ((this.viewY += this.scrollDy * this.scrollEase * elapsed >> 8) >> 8 < this.offsetY) {
                this.viewY = this.offsetY << 8;
                this.targetViewY = this.viewY;
                this.scrolling = false;
            }
            else if (this.viewY >> 8 > MineBoard.rows * this.tileW - this.boardHeight - this.offsetY) {
                this.viewY = MineBoard.rows * this.tileH - this.boardHeight - this.offsetY << 8;
                this.targetViewY = this.viewY;
                this.scrolling = false;
            }
            else if (this.scrollDy > 0 && this.viewY > this.targetViewY) {
                this.scrolling = true;
            }
            else if (this.scrollDy < 0 && this.viewY < this.targetViewY) {
                this.scrolling = true;
            }
        }
        return moved;
    }

    /**
     * Uses the current power-up while it has not expired. Power-up 1 marks the hidden cursor cell
     * with a type 5 animation; power-up 2 marks every hidden mine in the 3 by 3 block around the
     * cursor with a type 6 animation.
     */
    private void usePowerUp() {
        if (this.expiry - this.ticks > 0) {
            // Power-up 1 needs flags still to place; on a cell that is already open it does
            // nothing and stays available.
            if (this.powerUp == 1 && this.mineCount > this.correctFlags) {
                if (this.isHidden(this.cursorCol, this.cursorRow)) {
                    AppUtil.resetKeys(-1, 1);
                    // Consumed before its animation plays, and busy blocks input until the type 5
                    // animation ends.
                    this.expiry = (this.powerUp = 0);
                    this.busy = true;
                    this.snapToCell();
                    this.setEvent(7);
                    this.setCellType(this.cursorCol, this.cursorRow, 5);
                    return;
                }
            }
            else if (this.powerUp == 2) {
                AppUtil.resetKeys(-1, 1);
                this.expiry = (this.powerUp = 0);
                this.setEvent(8);
                this.playEffect(this.cursorCol, this.cursorRow, this.blastSprite);
                for (int col = this.cursorCol - 1; col <= this.cursorCol + 1; ++col) {
                    for (int row = this.cursorRow - 1; row <= this.cursorRow + 1; ++row) {
                        // Cells on the outermost ring are skipped; isHidden and isMine read the
                        // cell bytes, and border bytes carry 0x80, so border cells are never
                        // taken.
                        if (col > 0 && col < MineBoard.columns - 1 && row > 0 && row < MineBoard.rows - 1 && this.isHidden(col, row) && this.isMine(col, row)) {
                            this.busy = true;
                            this.snapToCell();
                            this.setCellType(col, row, 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the pending code is stored; paint publishes it, and clearing event here stops a stale
     * code from being read first.
     */
    private void setEvent(final int event) {
        this.pendingEvent = event;
        this.event = 0;
    }

    /**
     * Moves the cursor onto the cell under its current pixel position if it was gliding, and
     * releases all held directions so the move does not resume.
     */
    public final void snapToCell() {
        if (this.isMoving()) {
            final int[] viewToCell = this.viewToCell();
            this.cursorCol = viewToCell[0];
            this.cursorRow = viewToCell[1];
            this.viewPxX = this.cursorCol * 14 << 8;
            this.viewPxY = this.cursorRow * 14 << 8;
            this.targetPxX = this.viewPxX;
            this.targetPxY = this.viewPxY;
        }
        this.continuousScroll = false;
        this.leftHold = 0;
        this.rightHold = 0;
        this.upHold = 0;
        this.downHold = 0;
    }

    /**
     * Ignored while busy. Action 0 records the press time of a key, action 1 acts on its release,
     * and action 3 with raw keyCode KEY_NUM2 queues a flag.
     */
    public final void handleKey(final int keyCode, final int action) {
        if (this.busy) {
            return;
        }
        if (action == 0) {
            final int key = AppUtil.mapKey(keyCode);
            // Debug key, active only after enableDebugKey.
            if (this.debugEnabled && key == Canvas.KEY_STAR) {
                this.toggleMarkers();
            }
            if (key == Canvas.KEY_NUM4) {
                this.leftHold = this.ticks;
            }
            else if (key == Canvas.KEY_NUM6) {
                this.rightHold = this.ticks;
            }
            else if (key == Canvas.KEY_NUM2) {
                this.upHold = this.ticks;
            }
            else if (key == Canvas.KEY_NUM8) {
                this.downHold = this.ticks;
            }
            else if (key == Canvas.KEY_NUM5) {
                this.fireHold = this.ticks;
            }
        }
        // Without continuous scrolling, releasing a direction key moves the cursor one cell; with
        // it, the cursor settles on the cell the glide reached.
        if (action == 1) {
            final int key = AppUtil.mapKey(keyCode);
            if (key == Canvas.KEY_NUM4) {
                this.leftHold = 0;
                if (this.continuousScroll) {
                    // Moving left settles on the cell the target pixel lies in, rounding down, so
                    // it stops on the cell already entered.
                    this.setCursor((this.targetPxX >> 8) / this.tileW, -1);
                    if (this.upHold == 0 && this.downHold == 0) {
                        this.continuousScroll = false;
                    }
                }
                else {
                    final int[] step = this.clampedCursorStep(this.cursorCol, this.cursorRow, -1, 0);
                    this.setCursor(step[0], step[1]);
                }
            }
            else if (key == Canvas.KEY_NUM6) {
                this.rightHold = 0;
                if (this.continuousScroll) {
                    int col = (this.targetPxX >> 8) / this.tileW;
                    // Moving right rounds up any partial cell, so it settles on the cell being
                    // entered.
                    if ((this.targetPxX >> 8) % this.tileW != 0) {
                        ++col;
                    }
                    this.setCursor(col, -1);
                    if (this.upHold == 0 && this.downHold == 0) {
                        this.continuousScroll = false;
                    }
                }
                else {
                    final int[] step = this.clampedCursorStep(this.cursorCol, this.cursorRow, 1, 0);
                    this.setCursor(step[0], step[1]);
                }
            }
            else if (key == Canvas.KEY_NUM2) {
                this.upHold = 0;
                if (this.continuousScroll) {
                    this.setCursor(-1, (this.targetPxY >> 8) / this.tileH);
                    if (this.leftHold == 0 && this.rightHold == 0) {
                        this.continuousScroll = false;
                    }
                }
                else {
                    final int[] step = this.clampedCursorStep(this.cursorCol, this.cursorRow, 0, -1);
                    this.setCursor(step[0], step[1]);
                }
            }
            else if (key == Canvas.KEY_NUM8) {
                this.downHold = 0;
                if (this.continuousScroll) {
                    int row = (this.targetPxY >> 8) / this.tileH;
                    if ((this.targetPxY >> 8) % this.tileH != 0) {
                        ++row;
                    }
                    this.setCursor(-1, row);
                    if (this.leftHold == 0 && this.rightHold == 0) {
                        this.continuousScroll = false;
                    }
                }
                else {
                    final int[] step = this.clampedCursorStep(this.cursorCol, this.cursorRow, 0, 1);
                    this.setCursor(step[0], step[1]);
                }
            }
            else if (key == Canvas.KEY_NUM5 && this.fireHold != 0 && this.ticks - this.fireHold < 750) {
                this.digQueued = true;
                DCField.requestUpdate();
            }
        }
        if (this.mode == 0 || this.mode == 1) {
            // Flag requests count only in mode 1; in mode 0 only a redraw is requested, so no flag
            // can be placed before the first dig.
            if (action == 3 && keyCode == Canvas.KEY_NUM2) {
                if (this.mode == 1) {
                    this.flagQueued = true;
                }
                DCField.requestUpdate();
            }
            // a long press on fire triggers the pending power-up
            if (this.fireHold != 0 && this.ticks - this.fireHold > 750) {
                this.fireHold = 0;
                this.powerUpQueued = true;
                DCField.requestUpdate();
            }
        }
    }

    /**
     * Cell under the cursor's pixel position, rounding up any partial cell. Example: 30 pixels
     * with 14-pixel tiles gives 30 / 14 = 2 with remainder 2, so column 3.
     */
    private int[] viewToCell() {
        int col = (this.viewPxX >> 8) / this.tileW;
        int row = (this.viewPxY >> 8) / this.tileH;
        if ((this.viewPxX >> 8) % this.tileW != 0) {
            ++col;
        }
        if ((this.viewPxY >> 8) % this.tileH != 0) {
            ++row;
        }
        return new int[] { col, row };
    }

    /**
     * Flags or unflags the cursor cell, or the cell under a gliding cursor, and checks for a win
     * when the flag count reaches the mine count.
     */
    private void toggleFlagAtCursor() {
        int col = this.cursorCol;
        int row = this.cursorRow;
        if (this.isMoving()) {
            final int[] viewToCell = this.viewToCell();
            col = viewToCell[0];
            row = viewToCell[1];
        }
        if (this.mode == 0 || this.mode == 1) {
            // A new flag is allowed only while fewer flags than mines are placed; removing one is
            // always allowed.
            this.correctFlags += this.setFlagAt(col, row, this.mineCount - this.correctFlags > 0);
            if (this.correctFlags == this.mineCount) {
                // All flags placed but some on safe cells and safe cells still hidden raises event
                // 12; otherwise the field counts as solved.
                if (this.countCorrectFlags() != this.mineCount && this.revealedCount != this.cellCount - this.mineCount) {
                    this.setEvent(12);
                }
                else {
                    this.playEffect(col, row, this.exitSprite);
                    this.setMode(3);
                }
            }
        }
        AppUtil.resetKeys(-1, 1);
    }

    /**
     * Digs at the cursor cell, or the cell under a gliding cursor, and turns the result into a
     * mode change or bonus points.
     */
    private void openAtCursor() {
        this.fireHold = 0;
        if (this.mode == 0 || this.mode == 1) {
            int col = this.cursorCol;
            int row = this.cursorRow;
            if (this.isMoving()) {
                col = (this.viewPxX >> 8) / this.tileW;
                row = (this.viewPxY >> 8) / this.tileH;
                if ((this.viewPxX >> 8) % this.tileW != 0) {
                    ++col;
                }
                if ((this.viewPxY >> 8) % this.tileH != 0) {
                    ++row;
                }
            }
            this.stateSprites[this.stateIndex = 2].setSequenceIndex(0);
            final boolean firstClick = this.mode == 0;
            // The first dig passes true so mines and bonus cells around the cell are moved away
            // before anything opens.
            final int clickResult = this.clickCell(col, row, firstClick);
            if (clickResult == 9) {
                AppUtil.onRoundEnd();
                AppUtil.resetKeys(-1, 1);
                this.setMode(2);
            }
            else {
                if (clickResult >= 0) {
                    // Bonus results 4 to 7 halve 200 once for each step above 4: 4 gives 200, 5
                    // gives 100, 6 gives 50 and 7 gives 25.
                    if (clickResult >= 4) {
                        int bonus = 200;
                        for (int i = 0; i < clickResult - 4; ++i) {
                            bonus /= 2;
                        }
                        this.score += bonus;
                    }
                }
                // Solved when every non-mine cell is open.
                if (this.revealedCount == this.cellCount - this.mineCount) {
                    this.setMode(3);
                }
            }
            // Digging a flagged cell returns -2 and keeps mode 0, so the protected first dig is
            // not used up.
            if (firstClick && clickResult != -2) {
                this.setMode(1);
            }
            this.stateSprites[this.stateIndex = 2].setSequenceIndex(0);
        }
    }

    /**
     * True while the cursor glides or continuous scrolling is on, that is, when cursorCol and
     * cursorRow may not match what is drawn.
     */
    private boolean isMoving() {
        if (this.viewPxX == this.targetPxX && this.viewPxY == this.targetPxY && !this.continuousScroll) {
            return false;
        }
        return true;
    }

    /**
     * Debug aid: alternately starts a type 8 animation on every hidden mine or clears those
     * animations and forces a full redraw.
     */
    private void toggleMarkers() {
        for (int i = 1; i < MineBoard.columns - 1; ++i) {
            for (int j = 1; j < MineBoard.rows - 1; ++j) {
                if (this.isMine(i, j) && this.isHidden(i, j)) {
                    if (!this.markerPhase) {
                        this.setCellType(i, j, 8);
                    }
                    else {
                        this.clearCell(i, j);
                        this.mapDirty = true;
                    }
                }
            }
        }
        this.markerPhase = !this.markerPhase;
    }

    /**
     * Stops any animation on the cell; the buffer still holds its last drawn frame until redrawn.
     */
    private void clearCell(final int col, final int row) {
        this.cellAnim[row * MineBoard.columns + col] = 0;
        this.cellTimers[row * MineBoard.columns + col] = 0;
    }

    /**
     * Draws either the white flash or the board and cursor, then publishes any pending event.
     */
    public final void paint(final Graphics graphics) {
        if (this.flashTimer > 0) {
            // Marks the flash as shown so tick may end it.
            this.flashPending = true;
            graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }
        else {
            int scrollX = this.viewX >> 8;
            int scrollY = this.viewY >> 8;
            // The scroll is capped one pixel short of the board's right and bottom edges.
            if (scrollX > MineBoard.columns * 14 - this.offsetX - AppUtil.getScreenWidth() - 1) {
                scrollX = MineBoard.columns * 14 - this.offsetX - AppUtil.getScreenWidth() - 1;
            }
            if (scrollY > MineBoard.rows * 14 - this.offsetY - this.boardHeight - 1) {
                scrollY = MineBoard.rows * 14 - this.offsetY - this.boardHeight - 1;
            }
            this.drawViewport(graphics, 0, this.panelHeight, AppUtil.getScreenWidth(), this.boardHeight, scrollX + this.shakeX, scrollY + this.shakeY);
            // Drawn without shake, at the cursor pixel position relative to the scroll.
            this.stateSprites[this.stateIndex].paint(graphics, (this.viewPxX >> 8) - scrollX, this.panelHeight + ((this.viewPxY >> 8) - scrollY));
            graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }
        if (this.pendingEvent != 0) {
            this.event = this.pendingEvent;
            this.pendingEvent = 0;
        }
    }

    /**
     * Draws the status panel at y: border filler on both sides, two bordered sections, the
     * flags-left count and either a clock or the score with gauge and power-up timer.
     */
    public final void paintHud(final Graphics graphics, final int y) {
        // Repeats the top border tile across the screen outside the panel on both sides.
        for (int x = 0; x < this.panelLeft; x += this.topBorder.getWidth()) {
            this.topBorder.paint(graphics, x, y);
        }
        for (int x = this.panelRight; x < AppUtil.getScreenWidth(); x += this.topBorder.getWidth()) {
            this.topBorder.paint(graphics, x, y);
        }
        final int clipX = this.panelLeft + this.leftBorder.getWidth();
        // The background is tiled across the inside of the panel and clipped so it does not cover
        // the outer borders.
        graphics.setClip(clipX, y, this.panelRight - clipX, this.panelBackground.getHeight());
        for (int x = this.gaugeX; x <= this.panelRight - this.rightBorder.getWidth(); x += this.panelBackground.getWidth()) {
            this.panelBackground.paint(graphics, x, y);
        }
        graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        this.leftBorder.paint(graphics, this.panelLeft, y);
        this.rightBorder.paint(graphics, this.panelRight, y);
        this.rightBorder.paint(graphics, this.rightColumnX, y);
        this.leftBorder.paint(graphics, this.rightColumnX, y);
        this.digitFont.setSequenceIndex(11);
        this.digitFont.paint(graphics, this.scoreX, y);
        final int countX = this.scoreX + (this.digitFont.getWidth() + 2);
        // Flags still to place, as three digits.
        this.drawNumber(graphics, this.mineCount - this.correctFlags, 3, countX, y);
        if (!this.timed) {
            int minutes = -1;
            int seconds = -1;
            // Example: timeMs 125000 gives minutes 125000 / 60000 = 2 and seconds 125 % 60 = 5.
            if (this.timeMs != -1) {
                minutes = this.timeMs / 60000;
                seconds = this.timeMs / 1000 % 60;
            }
            this.digitFont.setSequenceIndex(12);
            this.digitFont.paint(graphics, this.timeX, y);
            final int minutesX = this.timeX + (this.digitFont.getWidth() + 2);
            // drawNumber returns the width it used, which places the separator glyph after the
            // minutes.
            final int colonX = minutesX + this.drawNumber(graphics, minutes, 2, minutesX, y);
            this.digitFont.setSequenceIndex(10);
            this.digitFont.paint(graphics, colonX, y);
            this.drawNumber(graphics, seconds, 2, colonX + this.digitFont.getWidth(), y);
        }
        else {
            this.drawNumber(graphics, this.score, 5, this.timeX, y);
            final int gaugeLeft = this.rightColumnX + 5;
            final int gaugeY = y + this.panelHeight;
            this.gaugeFrame.paint(graphics, gaugeLeft, gaugeY);
            final int remainingToGoal = this.remainingToGoal();
            if (this.progress != -1 && remainingToGoal > 0) {
                // The fill shrinks from the left as the goal is met. Example: fill 40 pixels wide,
                // goal 60000 with 30000 remaining gives 20 pixels starting 20 pixels in.
                final int fillWidth = this.gaugeFill.getWidth() * remainingToGoal / this.goal;
                final int fillX = gaugeLeft + (this.gaugeFill.getWidth() - fillWidth);
                final int fillY = gaugeY - this.gaugeFill.getAnchorY();
                graphics.setClip(fillX, fillY, fillWidth, this.gaugeFill.getHeight());
                // While a freeze drains the plain fill is drawn with the penalty animation at its
                // left edge; during the timed end countdown the glow and bonus animation replace
                // it.
                if (this.frozenTicks > 0) {
                    this.gaugeFill.paint(graphics, gaugeLeft, gaugeY);
                    graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                    this.penaltyTimer.paint(graphics, fillX, fillY);
                }
                else if (this.mode == 3 & this.timed) {
                    this.bonusGlow.paint(graphics, gaugeLeft, gaugeY);
                    graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                    this.bonusTimer.paint(graphics, fillX, fillY);
                }
                else {
                    this.gaugeFill.paint(graphics, gaugeLeft, gaugeY);
                    graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                }
            }
            this.gaugeCap.paint(graphics, gaugeLeft + this.gaugeFrame.getWidth() - 1, y + this.panelHeight);
            final int timerRight = this.rightColumnX - 5;
            final int timerY = y + this.panelHeight;
            this.timerFrame.paint(graphics, timerRight, timerY);
            // The timer bar is shown only while a power-up is active, clipped to remaining /
            // duration of the frame width, with an icon chosen by the power-up number.
            final int remaining = this.remainingTime();
            if (remaining > 0 && this.powerUp != 0) {
                graphics.setClip(timerRight - this.timerFrame.getWidth(), timerY - this.timerFrame.getAnchorY(), this.timerFrame.getWidth() * remaining / this.duration, this.timerFrame.getHeight());
                this.timerFill.paint(graphics, timerRight, timerY);
                graphics.setClip(0, 0, AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                if (this.powerUp == 1) {
                    this.warnIcon.paint(graphics, timerRight - this.timerFill.getWidth(), timerY);
                }
                else {
                    this.alertIcon.paint(graphics, timerRight - this.timerFill.getWidth(), timerY);
                }
            }
        }
    }

    /**
     * Draws exactly digits glyphs right to left with leading zeros, and returns digits times the
     * glyph width. Higher digits are dropped, so 1234 with three digits shows 234. A value of -1
     * draws glyph 12 in every place.
     */
    private int drawNumber(final Graphics graphics, int value, int digits, final int x, final int y) {
        final int width = this.digitFont.getWidth();
        final int total = digits * width;
        int digitX = x + (digits - 1) * width;
        do {
            if (value != -1) {
                this.digitFont.setSequenceIndex(value % 10);
                value /= 10;
            }
            else {
                this.digitFont.setSequenceIndex(12);
            }
            this.digitFont.paint(graphics, digitX, y);
            digitX -= width;
        } while (--digits > 0);
        return total;
    }

    /**
     * Sizes the board so it fills the screen: one border ring around the inner field, widened by
     * extra margin columns and rows when the field is smaller than the screen, then positions the
     * cursor and view and builds the animation tables.
     */
    private void setupBoard(final Image tileSheet, final int tileW, final int tileH, final int innerCols, final int innerRows, final int viewWidth, final int viewHeight) {
        MineBoard.columns = innerCols + 2;
        MineBoard.rows = innerRows + 2;
        this.marginCols = 1;
        this.marginRows = 1;
        // Tiles needed to cover the screen; a partial tile adds two, one for each side.
        int fitCols = AppUtil.getScreenWidth() / 14;
        int fitRows = this.boardHeight / 14;
        if (AppUtil.getScreenWidth() % 14 != 0) {
            fitCols += 2;
        }
        if (this.boardHeight % 14 != 0) {
            fitRows += 2;
        }
        if (MineBoard.columns < fitCols) {
            // Example: a 176-pixel screen needs 12 + 2 = 14 columns; 9 inner columns give 11, so
            // the margin becomes (14 - 11) / 2 + 1 = 2 and columns 14.
            this.marginCols = (fitCols - MineBoard.columns) / 2 + 1;
            MineBoard.columns = fitCols;
        }
        // keep the border even on both sides: total and inner counts share parity
        if (((MineBoard.columns & 0x1) != 0x0 || (innerCols & 0x1) != 0x0) && ((MineBoard.columns & 0x1) != 0x1 || (innerCols & 0x1) != 0x1)) {
            // Continuing the example: 14 total and 9 inner differ in parity, so columns become 15
            // and the margin (15 - 9) / 2 = 3.
            ++MineBoard.columns;
            if (this.marginCols * 2 < MineBoard.columns - innerCols) {
                this.marginCols = (MineBoard.columns - innerCols) / 2;
            }
        }
        if (MineBoard.rows < fitRows) {
            this.marginRows = (fitRows - MineBoard.rows) / 2 + 1;
            MineBoard.rows = fitRows;
        }
        if (((MineBoard.rows & 0x1) != 0x0 || (innerRows & 0x1) != 0x0) && ((MineBoard.rows & 0x1) != 0x1 || (innerRows & 0x1) != 0x1)) {
            ++MineBoard.rows;
            if (this.marginRows * 2 < MineBoard.rows - innerRows) {
                this.marginRows = (MineBoard.rows - innerRows) / 2;
            }
        }
        // With 15 columns, 210 pixels against 176, offsetX is (210 - 176) / 2 = 17, which centres
        // the inner field.
        if (innerCols * 14 < AppUtil.getScreenWidth() && MineBoard.columns * 14 > AppUtil.getScreenWidth()) {
            this.offsetX = (MineBoard.columns * 14 - AppUtil.getScreenWidth()) / 2;
        }
        if (innerRows * 14 < this.boardHeight && MineBoard.rows * 14 > this.boardHeight) {
            this.offsetY = (MineBoard.rows * 14 - this.boardHeight) / 2;
        }
        // The cursor starts on the first playable cell, with the view at its smallest scroll.
        this.cursorCol = this.marginCols;
        this.cursorRow = this.marginRows;
        this.targetPxX = this.cursorCol * 14 << 8;
        this.targetPxY = this.cursorRow * 14 << 8;
        this.viewPxX = this.targetPxX;
        this.viewPxY = this.targetPxY;
        this.viewX = this.offsetX << 8;
        this.viewY = this.offsetY << 8;
        this.targetViewX = this.viewX;
        this.targetViewY = this.viewY;
        this.tileSheet = tileSheet;
        this.tileW = tileW;
        this.tileH = tileH;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The buffer depends on tileW and tileH, so it is made only after they are set.
        this.setupChunks(viewWidth, viewHeight);
        this.cells = new byte[MineBoard.columns * MineBoard.rows];
        this.cellStates = new byte[MineBoard.columns * MineBoard.rows];
        this.cellAnim = new int[MineBoard.columns * MineBoard.rows];
        this.cellTimers = new int[MineBoard.columns * MineBoard.rows];
        this.animIndexByType = new byte[10];
        for (int i = 0; i < this.animIndexByType.length; ++i) {
            this.animIndexByType[i] = 0;
        }
        this.animCount = 0;
        // Each row gives a frame tile and the time in ms to stay on it; frame 0 waits 0 ms, so an
        // animation starts once its timer goes above 0.
        this.defineAnim((byte)1, new byte[] { 0, 5, 6, 7, 8, 9, 10, 11 }, new int[] { 0, 25, 25, 25, 25, 25, 25, 25 });
        this.defineAnim((byte)2, new byte[] { 0, 0 }, new int[] { 0, 100 });
        this.defineAnim((byte)3, new byte[] { 0, 0 }, new int[] { 0, 100 });
        this.defineAnim((byte)7, new byte[] { 0, 0, 0 }, new int[] { 0, 400, 300 });
        this.defineAnim((byte)8, new byte[] { 0, 0 }, new int[] { 0, 100 });
        this.defineAnim((byte)4, new byte[] { 0, 0 }, new int[] { 0, 1200 });
        this.defineAnim((byte)5, new byte[] { 0, 0 }, new int[] { 0, 600 });
        this.defineAnim((byte)6, new byte[] { 0, 0, 0 }, new int[] { 0, 1000, 1000 });
        // Type 9 shares the opening frames, then three -1 frames that show the cell's own tile;
        // its row also serves every type from 10 up.
        this.defineAnim((byte)9, new byte[] { 0, 5, 6, 7, 8, 9, 10, 11, -1, -1, -1 }, new int[] { 0, 25, 25, 25, 25, 25, 25, 25, 10, 1000, 10 });
        this.mapDirty = true;
    }

    /**
     * Example: width 176 with 14-pixel tiles needs 13 columns (12 full plus a partial), so the
     * buffer holds 14 columns, 196 pixels.
     */
    private void setupChunks(final int width, final int height) {
        int cols = width / this.tileW;
        int rowCount = height / this.tileH;
        if (width % this.tileW != 0) {
            ++cols;
        }
        if (height % this.tileH != 0) {
            ++rowCount;
        }
        this.chunkCols = cols + 1;
        this.chunkRows = rowCount + 1;
        this.buffer = Image.createImage(this.chunkCols * this.tileW, this.chunkRows * this.tileH + this.extraHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public static int getColumns() {
        return MineBoard.columns;
    }

    public static int getRows() {
        return MineBoard.rows;
    }

    /**
     * Writes a cell's bits and neighbour state; out-of-range cells are ignored, and -1 leaves that
     * array unchanged, so the byte pattern 0xFF can never be written.
     */
    private void setCell(final int col, final int row, final byte bits, final byte state) {
        if (col < 0 || col >= MineBoard.columns || row < 0 || row >= MineBoard.rows) {
            return;
        }
        if (this.cellType(col, row) == bits && this.cellState(col, row) == state) {
            return;
        }
        if (bits != -1) {
            this.cells[row * MineBoard.columns + col] = bits;
        }
        if (state != -1) {
            this.cellStates[row * MineBoard.columns + col] = state;
        }
    }

    /**
     * Masked to 0 to 255 because the revealed bit 0x80 makes the stored byte negative.
     */
    private int cellType(final int col, final int row) {
        return this.cells[row * MineBoard.columns + col] & 0xFF;
    }

    private int cellState(final int col, final int row) {
        return this.cellStates[row * MineBoard.columns + col] & 0xFF;
    }

    /**
     * Rows are stored in call order. Example: type 7 is defined fourth, so animIndexByType[6] is 4
     * and its row is 3.
     */
    private void defineAnim(final byte type, final byte[] frames, final int[] durations) {
        this.animIndexByType[type - 1] = (byte)(this.animCount + 1);
        this.animFrames[this.animCount] = frames;
        this.animDurations[this.animCount] = durations;
        ++this.animCount;
    }

    /**
     * Advances effect sprites and every cell animation in the buffer window, draws changed frames
     * into the buffer, and applies what happens at the end of each animation.
     */
    private void updateEffects(final int elapsed) {
        // Flag and flag-mine sprites animate only once the round has ended, or while debug markers
        // show.
        if (this.mode == 2 || this.mode == 4 || this.mode == 3 || this.mode == 5 || this.markerPhase) {
            this.flaggedSprite.update(elapsed);
            this.flagMineSprite.update(elapsed);
        }
        if (this.effects != null) {
            boolean tickUpdated = false;
            for (int i = 0; i < 10; ++i) {
                if (this.effects[i] != null) {
                    // the tick sprite may sit in several slots but advances once per frame
                    if (this.effects[i] == this.tickSprite) {
                        if (tickUpdated) {
                            continue;
                        }
                        tickUpdated = true;
                    }
                    this.effects[i].update(elapsed);
                    if (this.effects[i].isEnded()) {
                        this.effects[i] = null;
                        // The first effect to end after a mine was dug moves the round to mode 4.
                        if (this.mineHitPending) {
                            this.setMode(4);
                            this.mineHitPending = false;
                        }
                    }
                }
            }
        }
        // Only cells the buffer holds are animated; cells outside keep their state and timer until
        // the view reaches them.
        int endCol = this.chunkX + this.chunkCols;
        int endRow = this.chunkY + this.chunkRows;
        if (endCol >= MineBoard.columns - this.marginCols) {
            endCol = MineBoard.columns - this.marginCols;
        }
        if (endRow >= MineBoard.rows - this.marginRows) {
            endRow = MineBoard.rows - this.marginRows;
        }
        boolean allSettled = true;
        boolean opened = false;
        boolean openedNearBonus = false;
        for (int row = this.chunkY; row < endRow; ++row) {
            final int rowStart = row * MineBoard.columns;
            for (int col = this.chunkX; col < endCol; ++col) {
                final byte bits = this.cells[rowStart + col];
                if ((bits & 0x10) != 0x10) {
                    final int anim = this.cellAnim[rowStart + col];
                    int frame = anim >> 8 & 0xFF;
                    int type = anim & 0xFF;
                    if (type > 0) {
                        boolean finished = false;
                        // Types from 9 up all use the type 9 row.
                        int animIndex = 8;
                        if (type < 9) {
                            animIndex = this.animIndexByType[type - 1] - 1;
                        }
                        this.cellTimers[rowStart + col] += elapsed;
                        // A negative start delays the animation. Example: the third cell animated
                        // by a flood starts at -50, so frame 1 comes after more than 50 ms.
                        if (this.cellTimers[rowStart + col] > this.animDurations[animIndex][frame]) {
                            this.cellTimers[rowStart + col] = 0;
                            ++frame;
                            // The point for an opened cell in view is added when its animation
                            // starts, not when revealCell runs.
                            if (this.timed && frame == 1 && type == 1) {
                                ++this.openCount;
                                this.score += (this.openCount - 1) / 10 + 1;
                            }
                            // The bonus effect for the cell's bonus number starts when the -1
                            // frames begin.
                            if (type >= 9 && frame == this.animFrames[animIndex].length - 3) {
                                this.playEffect(col, row, this.effectSprites[type - 9]);
                            }
                            if (type == 6 && frame == 2) {
                                this.playEffect(col, row, this.tickSprite);
                            }
                            if (type == 12 && frame >= this.animFrames[animIndex].length - 3) {
                                this.setEvent(11);
                            }
                            else if (type == 9 && frame >= this.animFrames[animIndex].length - 3 && this.progress < this.goal) {
                                this.frozenTicks = 20000;
                                if (this.progress - this.frozenTicks < 0) {
                                    this.frozenTicks -= this.frozenTicks - this.progress;
                                }
                            }
                            // A dug mine starts the white flash on its first frame.
                            if (type == 7 && frame == 1) {
                                this.flashTimer = 0;
                            }
                            // Past the last frame, types 1, 4, 5, 6, 7 and 9 up are finished;
                            // types 2, 3 and 8 loop back to frame 1.
                            if (frame >= this.animFrames[animIndex].length) {
                                if (type == 1 || type >= 9 || type == 4 || type == 5 || type == 6 || type == 7) {
                                    finished = true;
                                }
                                frame = 1;
                            }
                        }
                        if (frame > 0) {
                            // Frame 0 means still waiting, so nothing is drawn yet.
                            this.drawAnimatedCell(type, frame, finished, col, row, endCol, endRow, bits);
                        }
                        if (finished) {
                            if (type == 1) {
                                opened = true;
                                if ((this.cellState(col, row) & 0x80) == 0x80) {
                                    openedNearBonus = true;
                                }
                                // Opening the last safe cell, or flags landing on every mine,
                                // solves the round.
                                if (this.countCorrectFlags() == this.mineCount || this.revealedCount == this.cellCount - this.mineCount) {
                                    this.setMode(3);
                                }
                            }
                            // Type 12 is tested before the general case for 9 and up, so it gets
                            // no bonus event.
                            if (type == 12) {
                                this.savedTargetX = this.targetViewX;
                                this.savedTargetY = this.targetViewY;
                                int mineCol = 0;
                                int mineRow = 0;
                                // pick a random hidden, unflagged mine
                                while (!(this.isMine(mineCol, mineRow) && this.isHidden(mineCol, mineRow) && !this.isFlagged(mineCol, mineRow))) {
                                    mineCol = DCField.nextRandom() % MineBoard.columns;
                                    mineRow = DCField.nextRandom() % MineBoard.rows;
                                }
                                // Jumps the view to centre that mine, which also starts a flash,
                                // and then explodes it with a type 4 animation.
                                this.moveViewTo(mineCol * this.tileW - (AppUtil.getScreenWidth() - this.tileW) / 2 << 8, mineRow * this.tileH - (this.boardHeight - this.tileH) / 2 << 8, true);
                                this.setCellType(mineCol, mineRow, 4);
                            }
                            else if (type == 4) {
                                // After the explosion the mine is flagged, the win rule is checked
                                // as for a manual flag, and the view returns to where it was.
                                this.setFlagAt(col, row, true);
                                ++this.correctFlags;
                                if (this.correctFlags == this.mineCount) {
                                    if (this.countCorrectFlags() != this.mineCount && this.revealedCount != this.cellCount - this.mineCount) {
                                        this.setEvent(12);
                                    }
                                    else {
                                        this.playEffect(col, row, this.exitSprite);
                                        this.setMode(3);
                                    }
                                }
                                this.moveViewTo(this.savedTargetX, this.savedTargetY, true);
                                this.busy = false;
                            }
                            else if (type == 5) {
                                this.busy = false;
                                // Power-up 1 result: a mine is flagged, and a safe cell is opened
                                // as if dug.
                                if (this.isMine(col, row) && !this.isFlagged(col, row)) {
                                    this.setFlagAt(col, row, true);
                                    ++this.correctFlags;
                                    if (this.correctFlags == this.mineCount) {
                                        if (this.countCorrectFlags() != this.mineCount && this.revealedCount != this.cellCount - this.mineCount) {
                                            this.setEvent(12);
                                        }
                                        else {
                                            this.setMode(3);
                                        }
                                    }
                                }
                                else if (!this.isMine(col, row)) {
                                    this.clickCell(col, row, false);
                                    // Returning here stops the cell write below from replacing the
                                    // opening animation that clickCell has just started on this
                                    // cell with type 0.
                                    return;
                                }
                            }
                            else if (type == 6) {
                                this.busy = false;
                                // A cleared type 6 cell is redrawn as a normal tile.
                                this.drawCellTile(col, row, bits, this.cellState(col, row));
                            }
                            else if (type >= 9) {
                                this.busy = false;
                                // Bonus numbers 0, 1 and 2 raise events 4, 5 and 6, and 4 to 7
                                // raise event 3.
                                final int bonus = type - 9;
                                if (bonus == 0) {
                                    this.setEvent(4);
                                }
                                else if (bonus == 1) {
                                    this.setEvent(5);
                                }
                                else if (bonus == 2) {
                                    this.setEvent(6);
                                }
                                else if (bonus >= 4) {
                                    this.setEvent(3);
                                }
                            }
                            else if (type == 7) {
                                this.busy = false;
                                this.setCellType(col, row, 3);
                                // Returning keeps the type 3 animation just set from being
                                // replaced by type 0 below.
                                return;
                            }
                            // Type 0 stops further updates for this cell.
                            type = 0;
                        }
                        else if (type == 1) {
                            allSettled = false;
                        }
                        this.cellAnim[rowStart + col] = frame << 8 | type & 0xFF;
                    }
                }
            }
        }
        // Once every opening animation in view has finished in the same tick, event 10 is raised
        // if an opened cell was next to a bonus cell, otherwise event 1.
        if (opened && allSettled) {
            if (openedNearBonus) {
                this.setEvent(10);
                return;
            }
            this.setEvent(1);
        }
    }

    /**
     * Sets a new view target clamped to the board edges. With jump the view moves there at once
     * and the screen flashes; otherwise the scroll direction is computed for moveView.
     */
    private void moveViewTo(final int x, final int y, final boolean jump) {
        if (x == this.targetViewX && y == this.targetViewY) {
            return;
        }
        this.targetViewX = x;
        this.targetViewY = y;
        // Clamped so the view never shows beyond the padded board, including the centring offset.
        if ((this.targetViewX >> 8) + AppUtil.getScreenWidth() > 14 * MineBoard.columns - this.offsetX) {
            this.targetViewX = 14 * MineBoard.columns - AppUtil.getScreenWidth() - this.offsetX << 8;
        }
        else if (this.targetViewX >> 8 < this.offsetX) {
            this.targetViewX = this.offsetX << 8;
        }
        if ((this.targetViewY >> 8) + this.boardHeight > 14 * MineBoard.rows - this.offsetY) {
            this.targetViewY = 14 * MineBoard.rows - this.boardHeight - this.offsetY << 8;
        }
        else if (this.targetViewY >> 8 < this.offsetY) {
            this.targetViewY = this.offsetY << 8;
        }
        if (jump) {
            this.viewX = this.targetViewX;
            this.viewY = this.targetViewY;
            this.flashTimer = 0;
            return;
        }
        final int dx = this.targetViewX - this.viewX;
        final int dy = this.targetViewY - this.viewY;
        if (dx == 0 && dy == 0) {
            this.scrollDx = 0;
            this.scrollDy = 0;
            return;
        }
        if (dx == 0) {
            this.scrollDx = 0;
            this.scrollDy = dy / Math.abs(dy) << 8;
            return;
        }
        if (dy == 0) {
            this.scrollDy = 0;
            this.scrollDx = dx / Math.abs(dx) << 8;
            return;
        }
        // The longer axis moves at unit speed 256 and the other in proportion. Example: dx 25600
        // and dy 12800 give scrollDx 256 and scrollDy (12800 << 8) / 25600 = 128.
        if (Math.abs(dx) > Math.abs(dy)) {
            this.scrollDx = dx / Math.abs(dx) << 8;
            this.scrollDy = (dy << 8) / Math.abs(dx);
            return;
        }
        if (Math.abs(dx) < Math.abs(dy)) {
            this.scrollDy = dy / Math.abs(dy) << 8;
            this.scrollDx = (dx << 8) / Math.abs(dy);
            return;
        }
        this.scrollDx = dx / Math.abs(dx) << 8;
        this.scrollDy = dy / Math.abs(dy) << 8;
    }

    /**
     * Draws one animation frame of a cell into the buffer, or its final look when the animation
     * has finished.
     */
    private void drawAnimatedCell(int type, final int frame, final boolean finished, final int col, final int row, final int endCol, final int endRow, final int bits) {
        if (finished) {
            // A finished opening also redraws the cells to its right, below and diagonally
            // below-right, because neighborCode shades those from this cell.
            if (type == 1) {
                this.drawCellTile(col, row, this.cellType(col, row), this.cellStates[row * MineBoard.columns + col]);
                if (col + 1 < endCol) {
                    this.drawCellTile(col + 1, row, this.cellType(col + 1, row), this.cellState(col + 1, row));
                }
                if (row + 1 < endRow) {
                    this.drawCellTile(col, row + 1, this.cellType(col, row + 1), this.cellState(col, row + 1));
                }
                if (col + 1 < endCol && row + 1 < endRow) {
                    this.drawCellTile(col + 1, row + 1, this.cellType(col + 1, row + 1), this.cellState(col + 1, row + 1));
                    return;
                }
            }
            else if (type >= 9) {
                this.drawCellTile(col, row, this.cellType(col, row), this.cellStates[row * MineBoard.columns + col]);
                return;
            }
        }
        else {
            // Buffer coordinates wrap, so a cell always lands at its column and row modulo the
            // buffer size.
            final int x = col % this.chunkCols * this.tileW;
            final int y = row % this.chunkRows * this.tileH;
            // Types 1 and 9 up draw a frame tile unless the type 9 row has -1 at this frame; other
            // types draw their own overlays.
            if (type != 1 && (type < 9 || this.animFrames[8][frame] == -1)) {
                if (type != 2 && type != 8) {
                    if (type == 3) {
                        this.drawTile(this.bufferGraphics, this.cellType(col, row) & 7, x, y);
                        this.markerSprite.paint(this.bufferGraphics, x, y);
                    }
                    else if (type == 7) {
                        this.drawTile(this.bufferGraphics, this.cellType(col, row) & 7, x, y);
                        this.markerSprite.paint(this.bufferGraphics, x, y);
                    }
                }
                else {
                    this.drawTile(this.bufferGraphics, bits & 7, x, y);
                    // A flag on a mine gets its own sprite; otherwise a mine or a flag is shown
                    // alone.
                    if ((bits & 0x20) == 0x20 && (bits & 0x40) == 0x40) {
                        this.flagMineSprite.paint(this.bufferGraphics, x, y);
                    }
                    else if ((bits & 0x40) == 0x40) {
                        this.mineSprite.paint(this.bufferGraphics, x, y);
                    }
                    else if ((bits & 0x20) == 0x20) {
                        this.flaggedSprite.paint(this.bufferGraphics, x, y);
                    }
                }
            }
            else {
                if (type > 9) {
                    type = 9;
                }
                // Tile 20 is painted first and the frame tile on top of it.
                this.drawTile(this.bufferGraphics, 20, x, y);
                final int tile = this.animFrames[type - 1][frame] & 0xFF;
                this.drawTile(this.bufferGraphics, tile, x, y);
            }
            if (type >= 9) {
                this.drawCellTile(col, row, bits, this.cellState(col, row));
                return;
            }
            // The explosion sprite is drawn over the finished cell tile for the length of the type
            // 4 animation.
            if (type == 4) {
                this.drawCellTile(col, row, bits, this.cellState(col, row));
                this.explosionSprite.paint(this.bufferGraphics, x, y);
                return;
            }
            if (type == 5) {
                this.drawCellTile(col, row, bits, this.cellState(col, row));
                return;
            }
            if (type == 6) {
                this.drawCellTile(col, row, bits, this.cellState(col, row));
            }
        }
    }

    /**
     * Brings the wrapped buffer up to date for the scroll position and blits it to the screen
     * area, then draws the effect sprites.
     */
    private void drawViewport(final Graphics graphics, final int x, final int y, final int width, final int height, int scrollX, int scrollY) {
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollX + this.viewWidth >= MineBoard.columns * this.tileW + this.extraWidth) {
            scrollX = MineBoard.columns * this.tileW + this.extraWidth - this.viewWidth;
        }
        if (scrollY + this.viewHeight >= MineBoard.rows * this.tileH + this.extraHeight) {
            scrollY = MineBoard.rows * this.tileH + this.extraHeight - this.viewHeight;
        }
        final int col = scrollX / this.tileW;
        final int row = scrollY / this.tileH;
        final int dCol = col - this.chunkX;
        final int dRow = row - this.chunkY;
        // the buffer wraps around, so a one-cell scroll only redraws the new strip
        if (!this.mapDirty && dCol <= 1 && dRow <= 1 && dCol >= -1 && dRow >= -1) {
            // A move of one cell redraws only the strip of cells that came into view and leaves
            // the rest of the buffer as it is.
            if (dCol > 0) {
                this.copyChunk((col - 1) % this.chunkCols * this.tileW, row % this.chunkRows * this.tileH, this.chunkX + this.chunkCols, row, col - this.chunkX, this.chunkY + this.chunkRows - row);
            }
            else if (dCol < 0) {
                this.copyChunk(col % this.chunkCols * this.tileW, row % this.chunkRows * this.tileH, col, row, this.chunkX - col, this.chunkY + this.chunkRows - row);
            }
            if (dRow > 0) {
                this.copyChunk(col % this.chunkCols * this.tileW, (row - 1) % this.chunkRows * this.tileH, col, this.chunkY + this.chunkRows, this.chunkCols, row - this.chunkY);
            }
            else if (dRow < 0) {
                this.copyChunk(col % this.chunkCols * this.tileW, row % this.chunkRows * this.tileH, col, row, this.chunkCols, this.chunkY - row);
            }
        }
        else {
            // Otherwise the whole buffer is redrawn in four blocks split where the wrap falls.
            this.mapDirty = false;
            final int splitCol = col;
            final int splitRow = row;
            final int leftCols = this.chunkCols - splitCol;
            final int topRows = this.chunkRows - splitRow;
            final int px = col * this.tileW;
            final int py = row * this.tileH;
            this.copyChunk(px, py, col, row, leftCols, topRows);
            this.copyChunk(px, py - splitRow * this.tileH, col, row + topRows, leftCols, splitRow);
            this.copyChunk(px - splitCol * this.tileW, py, col + leftCols, row, splitCol, topRows);
            this.copyChunk(px - splitCol * this.tileW, py - splitRow * this.tileH, col + leftCols, row + topRows, splitCol, splitRow);
        }
        this.chunkX = col;
        this.chunkY = row;
        final int bufferWidth = this.chunkCols * this.tileW;
        final int bufferHeight = this.chunkRows * this.tileH;
        // The buffer is drawn four times at wrapped offsets so any scroll position is covered.
        // Example: scroll 200 in a 196-pixel buffer gives copies at -4 and 192.
        final int wrapX = scrollX % bufferWidth;
        final int wrapY = scrollY % bufferHeight;
        final int firstX = -wrapX;
        final int firstY = -wrapY;
        final int secondX = bufferWidth - wrapX;
        final int secondY = bufferHeight - wrapY;
        graphics.setClip(x, y, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.buffer, x + firstX, y + firstY, 20);
        graphics.drawImage(this.buffer, x + secondX, y + firstY, 20);
        graphics.drawImage(this.buffer, x + firstX, y + secondY, 20);
        graphics.drawImage(this.buffer, x + secondX, y + secondY, 20);
        if (this.effects != null) {
            for (int i = 0; i < 10; ++i) {
                if (this.effects[i] != null) {
                    // Effects are placed at their cell in board pixels minus the scroll, using the
                    // clamped scroll.
                    final int effectOffsetX = this.effectX[i] * 14 - scrollX;
                    final int effectOffsetY = this.effectY[i] * 14 - scrollY;
                    this.effects[i].paint(graphics, x + effectOffsetX, y + effectOffsetY);
                }
            }
        }
    }

    /**
     * Redraws a block of colCount by rowCount board cells starting at col and row into the buffer,
     * trimmed to the board.
     */
    private void copyChunk(final int px, final int py, int col, int row, int colCount, int rowCount) {
        if (colCount == 0 || rowCount == 0) {
            return;
        }
        final int bufferCol = px / this.tileW;
        final int bufferRow = py / this.tileH;
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        if (col + colCount > MineBoard.columns) {
            colCount = MineBoard.columns - col;
        }
        if (row + rowCount > MineBoard.rows) {
            rowCount = MineBoard.rows - row;
        }
        int rowStart = col + row * MineBoard.columns;
        int cellRow = row;
        int destRow = bufferRow;
        for (int i = 0; i < rowCount; ++i) {
            int destCol = bufferCol;
            int cellCol = col;
            int index = rowStart;
            for (int j = 0; j < colCount; ++j) {
                if (index >= 0 && index < this.cells.length && cellCol >= 0 && cellCol < MineBoard.columns && cellRow >= 0 && cellRow < MineBoard.rows) {
                    final int bits = this.cells[index] & 0xFF;
                    final int state = this.cellStates[index] & 0xFF;
                    // Border cells use tiles 18 and up chosen by their variant and are drawn
                    // straight in; other cells go through drawCellTile.
                    if ((bits & 0x10) == 0x10) {
                        this.drawTile(this.bufferGraphics, 18 + (bits & 0x7), destCol % this.chunkCols * this.tileW, destRow % this.chunkRows * this.tileH);
                    }
                    else {
                        this.drawCellTile(cellCol, cellRow, bits, state);
                    }
                }
                ++cellCol;
                ++index;
                ++destCol;
            }
            ++cellRow;
            ++destRow;
            rowStart += MineBoard.columns;
        }
    }

    /**
     * Draws a non-border, non-outer-ring cell into the buffer: shaded open tile with mine or
     * number, or closed tile with optional flag.
     */
    private void drawCellTile(final int col, final int row, final int bits, final int state) {
        if ((bits & 0x10) != 0x10 && col > 0 && col < MineBoard.columns - 1 && row > 0 && row < MineBoard.rows - 1) {
            // A revealed cell still waiting to start its opening animation is drawn closed.
            final boolean open = (bits & 0x80) == 0x80 && !this.isPending(col, row);
            final int x = col % this.chunkCols * this.tileW;
            final int y = row % this.chunkRows * this.tileH;
            int tile;
            if (open) {
                // Open tiles start at 11 and pick one of seven shadings from the closed cells
                // above and to the left.
                tile = 11 + neighborCode(col, row, this.cells, MineBoard.columns);
            }
            else {
                tile = bits & 7;
            }
            this.drawTile(this.bufferGraphics, tile, x, y);
            if (open) {
                if ((bits & 0x40) == 0x40) {
                    this.mineSprite.paint(this.bufferGraphics, x, y);
                }
                else if ((state & 0xF) != 0) {
                    if ((state & 0x80) == 0x80) {
                        this.countSprite.setSequenceIndex((state & 0x7F) - 1);
                        this.countSprite.paint(this.bufferGraphics, x, y);
                    }
                    else {
                        this.numberSprite.setSequenceIndex(state - 1);
                        this.numberSprite.paint(this.bufferGraphics, x, y);
                    }
                }
            }
            if (!open && (bits & 0x20) == 0x20) {
                this.flagSprite.paint(this.bufferGraphics, x, y);
            }
        }
    }

    /**
     * Shading code from whether the left, upper and upper-left neighbours are closed. Example:
     * closed above and to the left gives 5; only upper-left closed gives 3; none gives 0.
     */
    public static int neighborCode(final int col, final int row, final byte[] cells, final int stride) {
        final boolean left = isUnrevealed(col - 1, row, cells, stride);
        final boolean up = isUnrevealed(col, row - 1, cells, stride);
        final boolean upLeft = isUnrevealed(col - 1, row - 1, cells, stride);
        if (up && left) {
            return 5;
        }
        if (up && upLeft) {
            return 2;
        }
        if (up) {
            return 1;
        }
        if (left && upLeft) {
            return 4;
        }
        if (left) {
            return 6;
        }
        if (upLeft) {
            return 3;
        }
        return 0;
    }

    /**
     * Negative coordinates count as open; border cells carry 0x80, so the board edge looks open
     * too.
     */
    private static boolean isUnrevealed(final int col, final int row, final byte[] cells, final int stride) {
        if (cells == null || col < 0 || row < 0) {
            return false;
        }
        if ((cells[row * stride + col] & 0x80) != 0x80) {
            return true;
        }
        return false;
    }

    /**
     * Draws one tile of the sheet by clipping to the destination and offsetting the whole sheet.
     * Example: a 140-pixel sheet has 10 tiles per row, so tile 13 comes from 42, 14.
     */
    private void drawTile(final Graphics graphics, final int tile, final int x, final int y) {
        final int tilesPerRow = this.tileSheet.getWidth() / this.tileW;
        final int sourceX = tile % tilesPerRow * this.tileW;
        final int sourceY = tile / tilesPerRow * this.tileH;
        this.clipTile(graphics, x, y, this.tileW, this.tileH);
        graphics.drawImage(this.tileSheet, x - sourceX, y - sourceY, 20);
    }

    /**
     * Trims the clip at the left and top and at the bottom of the buffer.
     */
    private void clipTile(final Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > this.buffer.getHeight()) {
            height = this.buffer.getHeight() - y;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * Digs a cell. Returns 9 when a mine opens, a bonus number 0 to 7, -2 for a flagged cell, or
     * -1 otherwise.
     */
    private int clickCell(final int col, final int row, final boolean firstClick) {
        AppUtil.resetKeys(-1, 1);
        int delay = 0;
        this.openCount = 0;
        // One visited array serves every flood started by this click.
        this.visited = new boolean[MineBoard.columns][MineBoard.rows];
        if (col >= this.marginCols && col < MineBoard.columns - this.marginCols && row >= this.marginRows && row < MineBoard.rows - this.marginRows) {
            // clicking an open number opens its unflagged neighbours once enough flags surround it
            if (!this.isHidden(col, row) && (this.cellState(col, row) & 0x7F) > 0) {
                final int[][] neighbors = this.neighborsOf(col, row);
                final int needed = this.cellState(col, row) & 0x7F;
                int flagged = 0;
                int result = -1;
                for (int i = 0; i < neighbors.length && neighbors[i][0] != -1; ++i) {
                    if (this.isFlagged(neighbors[i][0], neighbors[i][1])) {
                        ++flagged;
                    }
                }
                // With at least as many flags among the closed neighbours as the number shows,
                // every unflagged closed neighbour is opened; each animated opening starts 25 ms
                // later than the one before.
                if (flagged >= needed) {
                    for (int i = 0; i < neighbors.length && neighbors[i][0] != -1; ++i) {
                        if (!this.isFlagged(neighbors[i][0], neighbors[i][1])) {
                            if (this.revealCell(neighbors[i][0], neighbors[i][1], delay)) {
                                delay -= 25;
                            }
                            if (this.isMine(neighbors[i][0], neighbors[i][1])) {
                                this.setCellType(neighbors[i][0], neighbors[i][1], 7);
                                result = 9;
                            }
                            else if (this.isBonus(neighbors[i][0], neighbors[i][1])) {
                                result = this.openBonus(neighbors[i][0], neighbors[i][1], delay);
                            }
                            this.floodFill(neighbors[i][0], neighbors[i][1], delay);
                        }
                    }
                }
                return result;
            }
            // Flagged cells cannot be dug.
            if (this.isFlagged(col, row)) {
                return -2;
            }
            // Runs before revealing, so the dug cell and its neighbours are mine-free when opened.
            if (firstClick) {
                this.clearAround(col, row);
            }
            if (this.revealCell(col, row, 0)) {
                delay -= 25;
            }
            if (this.isMine(col, row)) {
                this.snapToCell();
                this.setCellType(col, row, 7);
                return 9;
            }
            if (this.isBonus(col, row)) {
                return this.openBonus(col, row, delay);
            }
            // An empty cell spreads the opening to its neighbours; a number stops it.
            this.floodFill(col, row, delay);
        }
        return -1;
    }

    private boolean isHidden(final int col, final int row) {
        return isUnrevealed(col, row, this.cells, MineBoard.columns);
    }

    /**
     * Opens a bonus cell: removes its bonus bit, updates the neighbour numbers, picks a bonus
     * number 0 to 7, starts its animation and floods from it.
     */
    private int openBonus(final int col, final int row, final int delay) {
        // The bit is known to be set, so XOR clears it.
        this.setCell(col, row, (byte)(this.cellType(col, row) ^ 0x8), (byte)(-1));
        this.adjustNeighbors(col, row, -1);
        int bonus = DCField.nextRandom() % 8;
        // Bonus 0 freezes progress, so it is kept only in a timed round below its goal with at
        // least 20000 progress; otherwise 1 to 3 is drawn again.
        if (bonus == 0 && (this.progress >= this.goal || this.progress < 20000)) {
            bonus = DCField.nextRandom() % 3 + 1;
        }
        // Power-ups 1 and 2 are not given while one is active, and power-up 1 not when all flags
        // are placed; 3 to 5 is drawn instead.
        if ((bonus == 1 || bonus == 2) && this.ticks <= this.expiry) {
            bonus = DCField.nextRandom() % 3 + 3;
        }
        else if (bonus == 1 && this.mineCount <= this.correctFlags) {
            bonus = DCField.nextRandom() % 3 + 3;
        }
        // Bonus 3 needs flags left and more than mineCount + 2 closed cells.
        if (bonus == 3 && (this.mineCount <= this.correctFlags || this.cellCount - this.revealedCount <= this.mineCount + 2)) {
            bonus = 4;
        }
        if (bonus >= 4) {
            // Numbers 4 and up scale with progress. Example: progress 30000 of 60000 gives level
            // 2, so bonus 6.
            int level = this.progress * 4 / this.goal;
            if (level > 3) {
                level = 3;
            }
            bonus = 4 + level;
        }
        if (bonus == 1 || bonus == 2) {
            this.powerUp = bonus;
            this.expiry = this.ticks + this.duration;
        }
        // Bonus 3 becomes the type 12 sequence; input stays blocked until it ends.
        if (bonus == 3) {
            this.busy = true;
            this.snapToCell();
        }
        this.setCellType(col, row, 9 + bonus);
        // A new visited array lets the flood pass cells the current click already handled.
        this.visited = new boolean[MineBoard.columns][MineBoard.rows];
        this.floodFill(col, row, delay);
        AppUtil.resetKeys(-1, 1);
        return bonus;
    }

    /**
     * Starts an animation of the given type at frame 0 with a zero timer, plus the effect that
     * goes with types 4, 5 and 7.
     */
    private void setCellType(final int col, final int row, final int type) {
        this.cellAnim[row * MineBoard.columns + col] = type;
        this.cellTimers[row * MineBoard.columns + col] = 0;
        if (type == 7) {
            this.mineHitPending = true;
            this.busy = true;
            this.playEffect(col, row, this.mineHitSprite);
        }
        if (type == 4) {
            this.playEffect(col, row, this.explosionSprite);
        }
        else if (type == 5) {
            this.playEffect(col, row, this.sparkSprite);
        }
    }

    /**
     * Places sprite in the current slot, replacing what is there, then moves on to the next free
     * slot. When all ten are taken the search stops after wrapping to slot 0, so the next effect
     * replaces slot 0.
     */
    private void playEffect(final int col, final int row, final Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (this.effects == null) {
            this.effects = new Sprite[10];
            this.effectX = new int[10];
            this.effectY = new int[10];
        }
        this.effects[this.effectSlot] = sprite;
        this.effects[this.effectSlot].setSequenceIndex(0);
        this.effectX[this.effectSlot] = col;
        this.effectY[this.effectSlot] = row;
        boolean wrapped = false;
        while (this.effects[this.effectSlot] != null) {
            if (++this.effectSlot >= 10) {
                this.effectSlot = 0;
                if (wrapped) {
                    return;
                }
                wrapped = true;
            }
        }
    }

    /**
     * Opens cells outward from col, row with an explicit stack. There is no bounds check: it
     * relies on the border ring, whose cells are skipped and never expanded, to keep every
     * coordinate on the board.
     */
    private void floodFill(final int col, final int row, final int delay) {
        if (this.floodStack == null) {
            this.floodStack = new Stack();
        }
        this.floodStack.push(new int[] { col, row, delay });
        while (!this.floodStack.isEmpty()) {
            final int[] entry = (int[])this.floodStack.pop();
            final int x = entry[0];
            final int y = entry[1];
            final byte bits = (byte)this.cellType(x, y);
            int cellDelay = entry[2];
            if ((bits & 0x10) == 0x10 || this.visited[x][y]) {
                continue;
            }
            // Flagged cells stop the flood.
            if ((bits & 0x20) == 0x20) {
                continue;
            }
            // Open numbered cells stop it, while open empty cells are passed through so the flood
            // can cross them.
            if ((bits & 0x80) == 0x80 && (this.cellState(x, y) & 0x7F) != 0x0) {
                continue;
            }
            if (this.revealCell(x, y, cellDelay)) {
                cellDelay -= 25;
            }
            this.visited[x][y] = true;
            // A numbered cell is opened but not expanded.
            if ((this.cellState(x, y) & 0x7F) != 0x0) {
                continue;
            }
            // All eight neighbours are pushed with the same delay, so the delay grows only with
            // the cells actually animated.
            this.floodStack.push(new int[] { x + 1, y, cellDelay });
            this.floodStack.push(new int[] { x + 1, y + 1, cellDelay });
            this.floodStack.push(new int[] { x, y + 1, cellDelay });
            this.floodStack.push(new int[] { x - 1, y + 1, cellDelay });
            this.floodStack.push(new int[] { x - 1, y, cellDelay });
            this.floodStack.push(new int[] { x - 1, y - 1, cellDelay });
            this.floodStack.push(new int[] { x, y - 1, cellDelay });
            this.floodStack.push(new int[] { x + 1, y - 1, cellDelay });
        }
    }

    /**
     * Closed playable cells of the 3 by 3 block, the centre included; when fewer than nine, a -1
     * entry marks the end.
     */
    private int[][] neighborsOf(final int col, final int row) {
        final int[][] neighbors = new int[9][2];
        int count = 0;
        for (int i = col - 1; i <= col + 1; ++i) {
            for (int j = row - 1; j <= row + 1; ++j) {
                if (i >= this.marginCols && i < MineBoard.columns - this.marginCols && j >= this.marginRows && j < MineBoard.rows - this.marginRows && this.isHidden(i, j)) {
                    neighbors[count][0] = i;
                    neighbors[count][1] = j;
                    ++count;
                }
            }
        }
        if (count < neighbors.length) {
            neighbors[count][0] = -1;
            neighbors[count][1] = -1;
        }
        return neighbors;
    }

    /**
     * Moves every mine and bonus cell in the 3 by 3 block around the first dig to random cells
     * outside that block.
     */
    private void clearAround(final int col, final int row) {
        final int[][] moved = new int[9][2];
        final int[][] targets = new int[9][2];
        int count = 0;
        for (int i = col - 1; i <= col + 1; ++i) {
            for (int j = row - 1; j <= row + 1; ++j) {
                if (i >= this.marginCols && i < MineBoard.columns - this.marginCols && j >= this.marginRows && j < MineBoard.rows - this.marginRows) {
                    final boolean mine = this.isMine(i, j);
                    final boolean bonus = this.isBonus(i, j);
                    if (mine || bonus) {
                        moved[count][0] = i;
                        moved[count][1] = j;
                        targets[count] = this.pickRandomCell(col - 1, row - 1, 3, 3, mine);
                        // Only the tile variant is kept, which clears the mine, bonus and every
                        // other flag bit.
                        this.setCell(i, j, (byte)(this.cellType(i, j) & 0x7), (byte)(-1));
                        ++count;
                    }
                }
            }
        }
        // Numbers are adjusted only after all moves, so the bonus-neighbour checks in
        // adjustNeighbors see the final layout.
        for (int k = 0; k < count; ++k) {
            this.adjustNeighbors(moved[k][0], moved[k][1], -1);
            this.adjustNeighbors(targets[k][0], targets[k][1], 1);
        }
    }

    /**
     * Fills border cells with decorative tiles marked border and open, inner cells with random
     * closed tiles, then places mines and bonus cells and counts them into the neighbour numbers.
     */
    private void populateField(final int mines, final int bonusCells, final int level) {
        for (int i = 0; i < MineBoard.columns; ++i) {
            for (int j = 0; j < MineBoard.rows; ++j) {
                byte tile;
                if (j < this.marginRows || i < this.marginCols || j >= MineBoard.rows - this.marginRows || i >= MineBoard.columns - this.marginCols) {
                    // Level 3 border tiles alternate 0 and 1 in a checkerboard.
                    if (level == 3) {
                        if ((i % 2 == 0 && j % 2 == 0) || (i % 2 != 0 && j % 2 != 0)) {
                            tile = 0;
                        }
                        else {
                            tile = 1;
                        }
                    }
                    else if (level == 1) {
                        // Level 1 redraws a tile until it differs from the three tiles to its left
                        // and the three above it; columns are filled first, so those are already
                        // set.
                        do {
                            tile = (byte)(DCField.nextRandom() % 7);
                            for (int k = 1; k < 4; ++k) {
                                if ((i > k - 1 && (this.cellType(i - k, j) & 0x7) == tile) || (j > k - 1 && (this.cellType(i, j - k) & 0x7) == tile)) {
                                    tile = -1;
                                }
                            }
                        } while (tile == -1);
                    }
                    else {
                        tile = (byte)(DCField.nextRandom() % 7);
                    }
                    this.setCell(i, j, (byte)(tile | 0x10 | 0x80), (byte)0);
                }
                else {
                    this.setCell(i, j, (byte)(DCField.nextRandom() % 5), (byte)0);
                }
            }
        }
        final int[][] placed = new int[mines + bonusCells][2];
        for (int l = 0; l < mines + bonusCells; ++l) {
            // The excluded block covers cells with col and row at most 1; mines come first, then
            // bonus cells.
            placed[l] = this.pickRandomCell(-1, -1, 3, 3, l < mines);
        }
        for (int m = 0; m < placed.length; ++m) {
            // Numbers count mines and bonus cells alike.
            this.adjustNeighbors(placed[m][0], placed[m][1], 1);
        }
    }

    /**
     * Takes over the saved array and recounts cells, mines, flags and opened cells; each mine or
     * bonus bit adds one to its neighbours.
     */
    private void loadCells(final byte[] cells) {
        this.cells = cells;
        this.cellCount = this.mineCount = this.correctFlags = this.revealedCount = 0;
        for (int i = 0; i < MineBoard.rows; ++i) {
            for (int j = 0; j < MineBoard.columns; ++j) {
                final int cellType = this.cellType(j, i);
                if ((cellType & 0x10) != 0x10) {
                    if ((cellType & 0x40) == 0x40) {
                        this.adjustNeighbors(j, i, 1);
                        ++this.mineCount;
                    }
                    if ((cellType & 0x8) == 0x8) {
                        this.adjustNeighbors(j, i, 1);
                    }
                    if ((cellType & 0x20) == 0x20) {
                        ++this.correctFlags;
                    }
                    if ((cellType & 0x80) == 0x80) {
                        ++this.revealedCount;
                    }
                    ++this.cellCount;
                }
            }
        }
    }

    /**
     * Adds delta to the numbers of the playable neighbours of col, row, keeps the near-bonus bit
     * right, and redraws open neighbours; an open neighbour whose number drops to 0 floods
     * outward.
     */
    private void adjustNeighbors(final int col, final int row, final int delta) {
        for (int i = col - 1; i <= col + 1; ++i) {
            for (int j = row - 1; j <= row + 1; ++j) {
                if (i >= this.marginCols && i < MineBoard.columns - this.marginCols && j >= this.marginRows && j < MineBoard.rows - this.marginRows && (i != col || j != row)) {
                    final byte state = (byte)this.cellState(i, j);
                    boolean nearBonus = (state & 0x80) == 0x80;
                    // Numbers stop at 0, which also drops the near-bonus bit.
                    byte newState = (byte)((state & 0x7F) + delta);
                    if (newState <= 0) {
                        newState = 0;
                        nearBonus = false;
                    }
                    // The neighbourhood is rescanned only when the bit could change: losing a
                    // count while marked, or gaining one while unmarked.
                    if ((nearBonus && delta < 0) || (!nearBonus && delta > 0)) {
                        nearBonus = this.hasBonusNeighbor(i, j);
                    }
                    if (nearBonus) {
                        newState |= 0x80;
                    }
                    this.setCell(i, j, (byte)(-1), newState);
                    if (!this.isHidden(i, j)) {
                        this.drawCellTile(i, j, this.cellType(i, j), newState);
                        if (newState == 0) {
                            this.visited = new boolean[MineBoard.columns][MineBoard.rows];
                            this.floodFill(i, j, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any cell around col, row inside the outer ring has the bonus bit.
     */
    private boolean hasBonusNeighbor(final int col, final int row) {
        for (int i = col - 1; i <= col + 1; ++i) {
            for (int j = row - 1; j <= row + 1; ++j) {
                if (i > 0 && i < MineBoard.columns - 1 && j > 0 && j < MineBoard.rows - 1 && (i != col || j != row) && this.isBonus(i, j)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks a random playable cell outside the given block that is neither mine nor bonus, and
     * makes it one with a random variant 0 to 2. The loop draws until it finds such a cell, so
     * callers need one to exist. Neighbour numbers are left to the caller.
     */
    private int[] pickRandomCell(final int excludeCol, final int excludeRow, final int excludeWidth, final int excludeHeight, final boolean mine) {
        final int[] cell = new int[2];
        int col;
        int row;
        do {
            col = DCField.nextRandom() % (MineBoard.columns - this.marginCols * 2) + this.marginCols;
            row = DCField.nextRandom() % (MineBoard.rows - this.marginRows * 2) + this.marginRows;
        } while ((col >= excludeCol && col < excludeCol + excludeWidth && row >= excludeRow && row < excludeRow + excludeHeight) || this.isMine(col, row) || this.isBonus(col, row));
        cell[0] = col;
        cell[1] = row;
        final byte tile = (byte)(DCField.nextRandom() % 3);
        byte bits;
        if (mine) {
            bits = (byte)(tile | 0x40);
        }
        else {
            bits = (byte)(tile | 0x8);
        }
        this.setCell(col, row, bits, (byte)(-1));
        return cell;
    }

    /**
     * Marks a cell open and counts it. Returns true only when the cell is in the buffer window and
     * so will animate, which is when callers add the next 25 ms of delay.
     */
    private boolean revealCell(final int col, final int row, final int delay) {
        final int cellType = this.cellType(col, row);
        // Border, open and already-pending cells are skipped, so a cell is never counted twice.
        if ((cellType & 0x10) == 0x10 || (cellType & 0x80) == 0x80 || this.isPending(col, row)) {
            return false;
        }
        final byte bits = (byte)(cellType | 0x80);
        this.setCell(col, row, bits, (byte)(-1));
        ++this.revealedCount;
        int endCol = this.chunkX + this.chunkCols;
        int endRow = this.chunkY + this.chunkRows;
        if (endCol > MineBoard.columns) {
            endCol = MineBoard.columns;
        }
        if (endRow > MineBoard.rows) {
            endRow = MineBoard.rows;
        }
        // visible cells animate their opening; the score is then added when the animation starts
        if (col >= this.chunkX && col < endCol && row >= this.chunkY && row < endRow) {
            this.cellAnim[row * MineBoard.columns + col] = 1;
            this.cellTimers[row * MineBoard.columns + col] = delay;
            return true;
        }
        // A cell out of view scores at once in a timed round, unless it is a mine.
        if ((bits & 0x40) == 0x0 && this.timed) {
            ++this.openCount;
            this.score += (this.openCount - 1) / 10 + 1;
        }
        return false;
    }

    /**
     * True only for an opening animation that has not reached frame 1, which is stored as exactly
     * 1.
     */
    private boolean isPending(final int col, final int row) {
        if (this.cellAnim[row * MineBoard.columns + col] == 1) {
            return true;
        }
        return false;
    }

    private boolean isMine(final int col, final int row) {
        if ((this.cellType(col, row) & 0x40) == 0x40) {
            return true;
        }
        return false;
    }

    private boolean isBonus(final int col, final int row) {
        if ((this.cellType(col, row) & 0x8) == 0x8) {
            return true;
        }
        return false;
    }

    /**
     * Cell one step from col, row, clamped into the playable area.
     */
    private int[] clampedCursorStep(final int col, final int row, final int dCol, final int dRow) {
        final int[] step = new int[2];
        step[0] = col + dCol;
        step[1] = row + dRow;
        if (step[0] < this.marginCols) {
            step[0] = this.marginCols;
        }
        else if (step[0] >= MineBoard.columns - this.marginCols) {
            step[0] = MineBoard.columns - this.marginCols - 1;
        }
        if (step[1] < this.marginRows) {
            step[1] = this.marginRows;
        }
        else if (step[1] >= MineBoard.rows - this.marginRows) {
            step[1] = MineBoard.rows - this.marginRows - 1;
        }
        return step;
    }

    /**
     * Toggles the flag on a closed cell and returns the change in flag count: -1 removed, 1
     * placed, 0 when not allowed or the cell is open.
     */
    private int setFlagAt(final int col, final int row, final boolean allowFlag) {
        int change = 0;
        if (this.isHidden(col, row)) {
            byte bits = (byte)this.cellType(col, row);
            if (this.isFlagged(col, row)) {
                bits &= 0xDF;
                change = -1;
            }
            else if (allowFlag) {
                bits |= 0x20;
                change = 1;
            }
            this.setCell(col, row, bits, (byte)(-1));
            this.mapDirty = true;
        }
        return change;
    }

    private boolean isFlagged(final int col, final int row) {
        if ((this.cellType(col, row) & 0x20) == 0x20) {
            return true;
        }
        return false;
    }

    /**
     * Counts flags that sit on mines, over the whole board.
     */
    private int countCorrectFlags() {
        int count = 0;
        for (int i = 0; i < MineBoard.columns; ++i) {
            for (int j = 0; j < MineBoard.rows; ++j) {
                if (this.isFlagged(i, j) && this.isMine(i, j)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Ends any power-up and shows every mine and flag with a type 2 animation. With reveal it
     * first opens every closed safe cell and flags every unflagged mine.
     */
    private void autoSolve(final boolean reveal) {
        this.expiry = 0;
        for (int i = this.marginCols; i < MineBoard.columns - this.marginCols; ++i) {
            for (int j = this.marginRows; j < MineBoard.rows - this.marginRows; ++j) {
                if (reveal && this.isHidden(i, j)) {
                    if (!this.isMine(i, j)) {
                        this.revealCell(i, j, 0);
                    }
                    else if (!this.isFlagged(i, j)) {
                        this.correctFlags += this.setFlagAt(i, j, true);
                        if (this.correctFlags == this.mineCount && this.exitSprite != null) {
                            this.playEffect(i, j, this.exitSprite);
                        }
                    }
                }
                // The mine that was dug keeps its own animation.
                if ((this.isMine(i, j) || this.isFlagged(i, j)) && !this.isMineHit(i, j)) {
                    this.setCellType(i, j, 2);
                }
            }
        }
    }

    /**
     * Compares the low four bits of the cell's animation word with type 7.
     */
    private boolean isMineHit(final int col, final int row) {
        if ((this.cellAnim[row * MineBoard.columns + col] & 0xF) == 7) {
            return true;
        }
        return false;
    }

    /**
     * Zero once the goal is met.
     */
    public final int remainingToGoal() {
        if (this.progress < this.goal) {
            return this.goal - this.progress;
        }
        return 0;
    }

    /**
     * Milliseconds left on the current power-up, 0 when none.
     */
    public final int remainingTime() {
        if (this.ticks < this.expiry) {
            return this.expiry - this.ticks;
        }
        return 0;
    }

    /**
     * Returns the published event once; later calls return 0 until paint publishes another.
     */
    public final int consumeEvent() {
        final int event = this.event;
        this.event = 0;
        return event;
    }

    public final void enableDebugKey() {
        this.debugEnabled = true;
    }

    /**
     * Sets the mode and runs its entry steps.
     */
    private void setMode(final int mode) {
        this.mode = mode;
        switch (mode) {
            case 2: {
                // A lost round marks time and progress as -1, which paintHud shows as placeholders
                // and an empty gauge.
                this.timeMs = -1;
                this.progress = -1;
                this.powerUp = 0;
                return;
            }
            case 3: {
                this.powerUp = 0;
                AppUtil.onRoundEnd();
                AppUtil.resetKeys(-1, 1);
                // Solving opens the rest of the field and flags the mines; an untimed round then
                // ends at once in mode 5, while a timed one stays in mode 3 for the countdown in
                // tick.
                this.autoSolve(true);
                if (!this.timed) {
                    this.mode = 5;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
