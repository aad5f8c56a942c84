/*
 * Checks ImageFont against a 6 by 5 RGB sheet built in memory with hand-written metrics: width,
 * height, glyph placement and the clip after drawing. It also checks that the phone's Font is used
 * when there is no sheet or the locale's language is not supported.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageFontTest {
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff00ff00;
    private static final int WHITE = 0xffffffff;
    private static Image sheet;

    // a glyph sheet of two glyphs: 'A' red, 3x5 at (0, 0); 'B' green, 3x4 at (3, 0), drawn one pixel lower
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        int[] rgb = new int[6 * 5];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i % 6 < 3 ? RED : GREEN;
        }
        sheet = Image.createRGBImage(rgb, 6, 5, true);
    }

    // char map, metrics ('A'-'B' are map entries 1-2, spacing 1, height 5), then per glyph: y offset, x, y, advance, height
    private static DataInputStream metrics() {
        byte[] data = {3, 0, 1, 2, 65, 66, 64, 0, 0, 0, 2, 5, 3, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 5, 1, 3, 0, 0, 3, 4};
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static ImageFont font(Image glyphs) {
        return new ImageFont(glyphs, metrics(), Font.getDefaultFont());
    }

    @Test
    public void textDrawnWithAGlyphSheetPutsTheGlyphsWhereTheMetricsSay() {
        ImageFont font = font(sheet);
        // Each glyph adds its advance of 3 plus a spacing of 1, even after the last glyph.
        assertEquals(3 + 1 + 3 + 1, font.stringWidth("AB"));
        assertEquals(5, font.getHeight());
        Image image = Image.createImage(30, 20);
        Graphics g = image.getGraphics();
        g.setClip(2, 3, 25, 15);
        // Width 8 centred on x 16 starts at 12. 'A' covers x 12 to 14 and y 10 to 14; 'B' starts 4
        // further at 16, one pixel lower, covering y 11 to 14.
        font.drawString(g, "AB", 16, 10, Graphics.HCENTER | Graphics.TOP);
        // Drawing must leave the caller's clip as it was.
        assertEquals(2, g.getClipX());
        assertEquals(15, g.getClipHeight());
        int[] rgb = new int[30 * 20];
        image.getRGB(rgb, 0, 30, 0, 0, 30, 20);
        // The checked window reaches one pixel beyond the glyphs, so any stray pixel there is not
        // white and fails.
        for (int y = 9; y <= 15; y++) {
            for (int x = 11; x <= 19; x++) {
                boolean red = x >= 12 && x <= 14 && y >= 10 && y <= 14;
                boolean green = x >= 16 && x <= 18 && y >= 11 && y <= 14;
                assertEquals(x + "," + y, red ? RED : green ? GREEN : WHITE, rgb[y * 30 + x]);
            }
        }
    }

    @Test
    public void theFontOfThePhoneDrawsForALanguageOutsideTheListOrWithoutASheet() {
        Font phone = Font.getDefaultFont();
        assertFalse(font(null).isBitmap());
        // An "ru" locale forces the fallback; clearing it in finally restores "en", which is used
        // when the property is unset.
        System.setProperty("microedition.locale", "ru-RU");
        try {
            ImageFont font = font(sheet);
            assertFalse(font.isBitmap());
            assertEquals(phone.stringWidth("AB"), font.stringWidth("AB"));
            assertEquals(phone.getHeight(), font.getHeight());
        } finally {
            System.clearProperty("microedition.locale");
        }
        // With the locale cleared, the sheet is drawn from again.
        assertTrue(font(sheet).isBitmap());
    }
}
