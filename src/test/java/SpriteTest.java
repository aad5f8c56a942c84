/*
 * Checks Sprite's frame decoding and animation, its image cache and its release of slots. It uses
 * a digit font from the game's pack and small images from the test pack, the latter addressed as 2
 * << 16 | index. The second argument of getImage and the last argument of decodeFrames select a
 * transform, with 0 meaning none.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprites and images from the game's pack 1 and the test pack 2 (src/test/resources, written by make_test_pack.py).
public class SpriteTest {
    private static final int DIGIT_FONT = 65668;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void aSpriteOfTheGamesPackAnimatesThroughItsSequencesAndANonLoopingOneEnds() throws Exception {
        // Each 100 ms update moves the font on by one sequence. After 13 updates, a looping sprite
        // has wrapped to sequence 0, while a non-looping one stays on its last sequence, 12, and
        // reports ended.
        for (boolean loops : new boolean[] {false, true}) {
            Sprite digits = new Sprite(Sprite.decodeFrames(0, new int[] {DIGIT_FONT}, 0), loops);
            for (int sequence = 0; sequence < 13; sequence++) {
                assertEquals(sequence, Phone.field(digits, "sequenceIndex"));
                assertFalse(digits.isEnded());
                digits.update(100);
            }
            assertEquals(!loops, digits.isEnded());
            assertEquals(loops ? 0 : 12, Phone.field(digits, "sequenceIndex"));
        }
    }

    @Test
    public void imagesDecodedFromPaletteRgbAndRgbaDataHoldTheirPixels() {
        Image palette = Sprite.getImage(2 << 16 | 3, 0);
        // The same id and transform return the identical cached Image.
        assertSame(palette, Sprite.getImage(2 << 16 | 3, 0));
        assertEquals(3, palette.getWidth());
        // palette 0 of the game: index 0 transparent, 1 white
        int[] indices = {0, 1, 1, 1, 0, 1};
        int[] rgb = pixels(palette);
        // For transparent pixels only the alpha is compared, so their colour bits may be anything.
        // Opaque pixels must be exactly white.
        for (int i = 0; i < indices.length; i++) {
            assertEquals(indices[i] == 0 ? 0 : 0xffffffff, indices[i] == 0 ? rgb[i] >>> 24 : rgb[i]);
        }
        assertArrayEquals(new int[] {0xffff0000, 0xff0000ff}, pixels(Sprite.getImage(2 << 16 | 4, 0)));
        // RGBA data keeps alpha 0x80 and 0x00 as stored, while the RGB image above comes out fully
        // opaque.
        assertArrayEquals(new int[] {0xffff0000, 0x8000ff00, 0x000000ff, 0xff090807}, pixels(Sprite.getImage(2 << 16 | 5, 0)));
        // flipped: RGB left to right, RGBA on both axes
        assertArrayEquals(new int[] {0xff0000ff, 0xffff0000}, pixels(Sprite.getImage(2 << 16 | 4, 2)));
        // Flipping on both axes reverses the order of all four pixels.
        assertArrayEquals(new int[] {0xff090807, 0x000000ff, 0x8000ff00, 0xffff0000}, pixels(Sprite.getImage(2 << 16 | 5, 3)));
    }

    @Test
    public void aReleasedSpriteFreesTheImagesThatNothingElseUses() throws Exception {
        Image cached = Sprite.getImage(2 << 16 | 3, 0);
        // flipped, its three images are its own
        Sprite sprite = new Sprite(Sprite.decodeFrames(0, new int[] {2 << 16 | 6}, 2), true);
        // freeSlots counts unused cache slots. Releasing the flipped sprite frees its three own
        // images, raising the count by exactly 3, while the unflipped image cached earlier stays
        // the same object.
        int free = (Integer) Phone.field(Sprite.class, "freeSlots");
        sprite.releaseUnused();
        assertEquals(free + 3, Phone.field(Sprite.class, "freeSlots"));
        assertSame(cached, Sprite.getImage(2 << 16 | 3, 0));
    }

    @Test
    public void longFormDataWithPolygonsReadsTheSameSpriteAsItsShortForm() {
        short[] shortForm = Sprite.decodeFrames(0, new int[] {2 << 16 | 6}, 0)[0];
        short[] longForm = Sprite.decodeFrames(0, new int[] {2 << 16 | 7}, 0)[0];
        // Image 7 is image 6 in the long form with polygons, and both must decode to identical
        // frame data.
        assertArrayEquals(shortForm, longForm);
        // anchor, size, three sequences; the first polygon's corner is (1, -2)
        assertArrayEquals(new short[] {-3, 2, 20, 10, 3}, Arrays.copyOf(longForm, 5));
        // The sixth value is used as an index: three past it sits -2, the y of the first polygon's
        // corner, and index 9 holds the same value as index 5.
        int polygons = longForm[5];
        assertEquals(-2, longForm[polygons + 3]);
        assertEquals(longForm[5], longForm[9]);
    }
}
