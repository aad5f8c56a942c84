/*
 * Lays out a screen on the canvas and turns keys and taps into a pick. Fields sit in parallel
 * arrays, filled in call order by addField. paint wraps each field to the inner width, stacks the
 * fields below the top bar and shades the focused one. update combines the side tapped since the
 * last call with the key, which can pick a side or move the focus, and reports the focused field's
 * id with that side's option. setSize and setStyle must come before paint or handleInput, since
 * both use width, height and padding.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen drawn on the game's canvas: a title, text fields (those with flags 1 are items that take the focus)
// and an option on each soft key (side 0 left, 1 right; the option is also the text id of its label).
public final class Menu {
    private static final int BACKGROUND = 0x102040;
    private static final int BAR = 0x3060a0;
    private static final int FOCUS = 0x4878c0;
    private static final int TEXT = 0xffffff;
    private int border;
    private int spacing;
    private int padding;
    private String title;
    private Image icon;
    private int titleAlign;
    private int fieldCount;
    /**
     * Each field array has room for eight entries; addField writes at fieldCount, so a ninth field
     * does not fit.
     */
    private int[] fieldIds = new int[8];
    private int[] fieldAligns = new int[8];
    private String[] fieldTexts = new String[8];
    private int[] fieldFlags = new int[8];
    /**
     * -1 means that side has no option: nothing is drawn there and nothing is picked.
     */
    private int[] options = {-1, -1};
    private int width;
    private int height;
    /**
     * The focus is -1 when no field has flags 1.
     */
    int focus;
    /**
     * The side tapped since the last update, or -1 for none; handleInput sets it and update uses
     * it up.
     */
    private int tappedSide;

    public void setStyle(int border, int spacing, int padding) {
        this.border = border;
        this.spacing = spacing;
        this.padding = padding;
    }

    public void addLabel(String text, Image icon, int align) {
        this.title = text;
        this.icon = icon;
        this.titleAlign = align;
    }

    public void addField(int id, int align, String text, int flags) {
        this.fieldIds[this.fieldCount] = id;
        this.fieldAligns[this.fieldCount] = align;
        this.fieldTexts[this.fieldCount] = text;
        this.fieldFlags[this.fieldCount] = flags;
        this.fieldCount++;
    }

    public void setOption(int option, int side) {
        this.options[side] = option;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void reset() {
        // With the focus at -1, moveFocus(1) scans from index 0 and lands on the first focusable
        // field.
        this.focus = -1;
        this.tappedSide = -1;
        moveFocus(1);
    }

    // returns {field id, option} once the player picks an option, else null
    public int[] update(int key) {
        // The tapped side is taken and cleared first. A side key overrides it, while 2 and 8 move
        // the focus and keep it.
        int side = this.tappedSide;
        this.tappedSide = -1;
        int mapped = AppUtil.mapKey(key);
        if (key == -6 || mapped == Canvas.KEY_NUM5) {
            side = 0;
        } else if (key == -7) {
            side = 1;
        } else if (mapped == Canvas.KEY_NUM2) {
            moveFocus(-1);
        } else if (mapped == Canvas.KEY_NUM8) {
            moveFocus(1);
        }
        // A side without an option gives null. The main menu sets only side 0, so the right soft
        // key yields nothing there.
        if (side == -1 || this.options[side] == -1) {
            return null;
        }
        // With no focus the id is -1.
        return new int[] {this.focus == -1 ? -1 : this.fieldIds[this.focus], this.options[side]};
    }

    // a tap on a soft-key label picks its option
    public void handleInput(int x, int y) {
        // Only taps in the bottom bar count. On a 176-pixel-wide screen, x below 88 is side 0 and
        // any other x is side 1.
        if (y >= this.height - barHeight()) {
            this.tappedSide = x < this.width / 2 ? 0 : 1;
        }
    }

    public void paint(Graphics g, int x, int y) {
        ImageFont font = AppUtil.font;
        int bar = barHeight();
        g.setClip(x, y, this.width, this.height);
        g.setColor(BACKGROUND);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(BAR);
        g.fillRect(x, y, this.width, bar);
        // Top and bottom bars have the same height: the font height plus two paddings.
        g.fillRect(x, y + this.height - bar, this.width, bar);
        for (int i = 0; i < this.border; i++) {
            // Each ring is one pixel further in, kept between the two bars, and uses the bar
            // colour still set.
            g.drawRect(x + i, y + bar + i, this.width - 1 - 2 * i, this.height - 2 * bar - 1 - 2 * i);
        }
        g.setColor(TEXT);
        if (this.icon != null) {
            g.drawImage(this.icon, x + this.padding, y + bar / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        drawLine(g, font, this.title, this.titleAlign, x, y + this.padding);
        // Fields start below the top bar, the border and the padding.
        int lineY = y + bar + this.border + this.padding;
        for (int i = 0; i < this.fieldCount; i++) {
            // The wrap width leaves out the border and padding on both sides.
            Vector lines = wrap(font, this.fieldTexts[i], this.width - 2 * (this.border + this.padding));
            // Each line takes the font height plus spacing, and the next field starts one more
            // spacing below.
            int fieldHeight = lines.size() * (font.getHeight() + this.spacing);
            if (i == this.focus) {
                g.setColor(FOCUS);
                g.fillRect(x + this.border, lineY, this.width - 2 * this.border, fieldHeight);
                g.setColor(TEXT);
            }
            for (int j = 0; j < lines.size(); j++) {
                drawLine(g, font, (String) lines.elementAt(j), this.fieldAligns[i], x, lineY + j * (font.getHeight() + this.spacing));
            }
            lineY += fieldHeight + this.spacing;
        }
        if (this.options[0] != -1) {
            font.drawString(g, AppUtil.getText(this.options[0]), x + this.padding, y + this.height - this.padding, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (this.options[1] != -1) {
            font.drawString(g, AppUtil.getText(this.options[1]), x + this.width - this.padding, y + this.height - this.padding, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private int barHeight() {
        return AppUtil.font.getHeight() + 2 * this.padding;
    }

    private void moveFocus(int step) {
        // Non-focusable fields are skipped. If none is found in that direction the focus stays
        // put, so it stops at the ends and never wraps.
        for (int i = this.focus + step; i >= 0 && i < this.fieldCount; i += step) {
            if (this.fieldFlags[i] == 1) {
                this.focus = i;
                return;
            }
        }
    }

    // the align is the anchor of Graphics: HCENTER, LEFT or RIGHT
    private void drawLine(Graphics g, ImageFont font, String text, int align, int x, int y) {
        int inset = this.border + this.padding;
        // HCENTER anchors at the middle of the width, RIGHT at the inset from the right edge, and
        // anything else at the inset from the left.
        int lineX = (align & Graphics.HCENTER) != 0 ? x + this.width / 2 : (align & Graphics.RIGHT) != 0 ? x + this.width - inset : x + inset;
        font.drawString(g, text, lineX, y, align | Graphics.TOP);
    }

    private static Vector wrap(ImageFont font, String text, int maxWidth) {
        Vector lines = new Vector();
        String line = "";
        // Going up to length handles the text after the last space; start = end + 1 then passes
        // the length and ends the loop. Empty text gives one empty line.
        for (int start = 0; start <= text.length();) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A word goes to a new line only if the line already holds text. For "ab cd" with room
            // for one word, this gives "ab" and "cd"; a word wider than maxWidth stays whole on
            // its own line.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > maxWidth) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() == 0 ? word : line + " " + word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        return lines;
    }
}
