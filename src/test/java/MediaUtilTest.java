/*
 * Checks MediaUtil's pixel operations on tiny ARGB images built in memory, after a quiet host
 * start, and reads the results back through pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaUtilTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void scalesByNearestNeighbourKeepingAlpha() {
        Image image = Image.createRGBImage(new int[] {0xFF000001, 0x80000002, 0xFF000003, 0x00000004}, 2, 2, true);
        // Scaling 2×2 to 4×3 repeats each source column twice; target rows 0 and 1 take source row
        // 0 and row 2 takes source row 1, and the alpha bytes 0x80 and 0x00 survive.
        Image big = MediaUtil.scaleImage(image, 4, 3);
        assertEquals(4, big.getWidth());
        assertArrayEquals(new int[] {
                0xFF000001, 0xFF000001, 0x80000002, 0x80000002,
                0xFF000001, 0xFF000001, 0x80000002, 0x80000002,
                0xFF000003, 0xFF000003, 0x00000004, 0x00000004}, pixels(big));
    }

    @Test
    public void brightnessIsSubtractedAndClampedAndAlphaIsKeptOrReplaced() {
        Image image = Image.createRGBImage(new int[] {0x80C81405, 0xFFFFFFFF}, 2, 1, true);
        // Subtracting 20 from each channel: 0xC8 becomes 0xB4, 0x14 and 0x05 clamp at 0, and 0xFF
        // becomes 0xEB, while alpha 0x80 stays.
        assertArrayEquals(new int[] {0x80B40000, 0xFFEBEBEB}, pixels(MediaUtil.adjustBrightness(image, 20)));
        // A negative amount brightens: adding 76 clamps 0xC8 at 0xFF and turns 0x14 into 0x60 and
        // 0x05 into 0x51.
        assertArrayEquals(new int[] {0x80FF6051, 0xFFFFFFFF}, pixels(MediaUtil.adjustBrightness(image, -76)));
        // setAlpha replaces the top byte of every pixel and leaves the colour bytes as they were.
        assertArrayEquals(new int[] {0x33C81405, 0x33FFFFFF}, pixels(MediaUtil.setAlpha(image, 0x33)));
    }
}
