/*
 * Draws text from a bitmap glyph sheet, or through a system Font when no image is given or the
 * language is outside a fixed set. The constructor reads a binary description: a character map,
 * eight metric bytes, then per-glyph offset, sheet position, advance and height. A character code
 * goes through charToIndex to a map slot, and charMap gives the glyph index into the per-glyph
 * arrays. stringWidth and drawString share this lookup and the spacing in metrics[6]. drawString
 * blits the whole sheet once per glyph, clipped to that glyph's cell, then restores the caller's
 * clip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFont {
    private Image glyphImage;
    private int[] charMap;
    private Font fallbackFont;
    private int[] glyphYOffset;
    private int[] glyphSrcX;
    private int[] glyphSrcY;
    private int[] glyphAdvance;
    private int[] glyphHeight;
    private int[] metrics;

    public ImageFont(Image img, DataInputStream dis, Font font) {
        // Any language code outside this list drops the image and falls back to the system font.
        if (!AppUtil.getLanguage().equals("xx") && !AppUtil.getLanguage().equals("en") && !AppUtil.getLanguage().equals("fr") && !AppUtil.getLanguage().equals("it") && !AppUtil.getLanguage().equals("de") && !AppUtil.getLanguage().equals("es") && !AppUtil.getLanguage().equals("pt")) {
            img = null;
        }
        if (img == null) {
            this.fallbackFont = font;
            return;
        }
        this.glyphImage = img;
        try {
            // Read order: a count and that many map bytes; eight metric bytes; a glyph count; then
            // per glyph a signed y offset, source x byte, signed short source y, advance and
            // height.
            int charCount = dis.readUnsignedByte();
            this.charMap = new int[charCount];
            for (int i = 0; i < charCount; i++) {
                this.charMap[i] = dis.readUnsignedByte();
            }
            this.metrics = new int[8];
            for (int i = 0; i < 8; i++) {
                this.metrics[i] = dis.readUnsignedByte();
            }
            // metrics[6] is the spacing added after each glyph. The decrement turns the unsigned
            // byte 0..255 into -1..254, so a stored 0 means one pixel of overlap.
            this.metrics[6]--;
            int glyphCount = dis.readUnsignedByte();
            this.glyphYOffset = new int[glyphCount];
            this.glyphSrcX = new int[glyphCount];
            this.glyphSrcY = new int[glyphCount];
            this.glyphAdvance = new int[glyphCount];
            this.glyphHeight = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                this.glyphYOffset[i] = dis.readByte();
                this.glyphSrcX[i] = dis.readUnsignedByte();
                this.glyphSrcY[i] = dis.readShort();
                this.glyphAdvance[i] = dis.readUnsignedByte();
                this.glyphHeight[i] = dis.readUnsignedByte();
            }
        } catch (Exception ex) {
        }
    }

    private final int charToIndex(int charCode) {
        // Two ranges are tested, each with its own low, high and subtraction base. Example: low
        // 33, high 126 and base 32 map 'A' (65) to slot 33. A code matched by neither range nor
        // the special case falls to slot 0.
        if (charCode >= this.metrics[0] && charCode <= this.metrics[1]) {
            return charCode - this.metrics[2];
        }
        if (charCode >= this.metrics[3] && charCode <= this.metrics[4]) {
            return charCode - this.metrics[5];
        }
        // the trademark sign uses the last entry of the map
        if (charCode == 8482) {
            return this.charMap.length - 1;
        }
        return 0;
    }

    public final int stringWidth(String text) {
        if (this.glyphImage == null) {
            return this.fallbackFont.stringWidth(text);
        }
        int width = 0;
        int remaining = text.length();
        while (remaining-- != 0) {
            width += this.glyphAdvance[this.charMap[charToIndex(text.charAt(remaining))]];
        }
        // Each character adds its advance plus the spacing. With negative spacing one spacing is
        // added back, leaving n-1 gaps. Example: advances 5, 6, 4 with spacing -1 give 15 - 3 + 1
        // = 13; with spacing 2 they give 15 + 6 = 21.
        return this.metrics[6] < 0 ? (width + (text.length() * this.metrics[6])) - this.metrics[6] : width + (text.length() * this.metrics[6]);
    }

    public final int getHeight() {
        if (this.glyphImage == null) {
            return this.fallbackFont.getHeight();
        }
        return this.metrics[7];
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (this.glyphImage == null) {
            g.setFont(this.fallbackFont);
            g.drawString(text, x, y, anchor);
            return;
        }
        // Anchors are converted to a top-left origin by hand. Example: a 21 px string with HCENTER
        // at x 100 starts at 100 - 10 = 90.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.metrics[7] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.metrics[7];
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A space draws nothing and advances by the glyph at map slot 0 plus the spacing.
            if (c == ' ') {
                x += this.glyphAdvance[this.charMap[0]] + this.metrics[6];
            } else {
                int glyphIdx = this.charMap[charToIndex(c)];
                int advW = this.glyphAdvance[glyphIdx];
                int offsetY = this.glyphYOffset[glyphIdx];
                int clipRight = savedClipX + savedClipW;
                int clipBottom = savedClipY + savedClipH;
                // The glyph cell is intersected with the caller's clip saved above, so a glyph
                // cannot paint outside it. Math.max yields a zero-sized clip when they don't
                // overlap.
                int cx1 = Math.max(savedClipX, x);
                int cy1 = Math.max(savedClipY, y + offsetY);
                int cx2 = Math.min(clipRight, x + advW);
                int cy2 = Math.min(clipBottom, y + offsetY + this.glyphHeight[glyphIdx]);
                g.setClip(cx1, cy1, Math.max(cx1, cx2) - cx1, Math.max(cy1, cy2) - cy1);
                // The sheet is drawn at TOP|LEFT (20), shifted so the glyph's source point lands
                // at x and y plus its offset. The clip leaves only this glyph visible.
                g.drawImage(this.glyphImage, x - this.glyphSrcX[glyphIdx], (y - this.glyphSrcY[glyphIdx]) + offsetY, 20);
                x += advW + this.metrics[6];
            }
        }
        // Each glyph replaced the clip, so the caller's own clip is put back.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void dispose() {
        if (this.glyphImage == null) {
            this.fallbackFont = null;
            return;
        }
        this.glyphImage = null;
        this.charMap = null;
        this.glyphYOffset = null;
        this.glyphSrcX = null;
        this.glyphSrcY = null;
        this.glyphAdvance = null;
        this.glyphHeight = null;
        this.metrics = null;
    }

    public final boolean isBitmap() {
        return this.glyphImage != null;
    }
}
