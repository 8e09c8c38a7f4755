/*
 * Calls ReaderCanvas's static helpers directly on a quietly started host. It checks how parseRgb
 * reads fixed three-digit fields and how pollTouchAction maps a stored pointer position to
 * soft-key codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderCanvasTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
        // Fixed bar heights of 18 make the tap rows below land inside or outside the bars
        // predictably.
        ReaderCanvas.topBarHeight = 18;
        ReaderCanvas.bottomBarHeight = 18;
    }

    @Test
    public void parsesThreeDigitFieldsCappedAt255AndRejectsAShortLine() throws Exception {
        // The fields sit at offsets 0, 4 and 8 whatever the separators are, and "007" parses as 7.
        ReaderCanvas.parseRgb("255x128-007");
        assertEquals(255, ReaderCanvas.colorRed);
        assertEquals(128, ReaderCanvas.colorGreen);
        assertEquals(7, ReaderCanvas.colorBlue);
        ReaderCanvas.parseRgb("300 256 999");
        // 300, 256 and 999 each cap at 255, so the three add up to 765.
        assertEquals(255 * 3, ReaderCanvas.colorRed + ReaderCanvas.colorGreen + ReaderCanvas.colorBlue);
        try {
            // The third field needs an eleventh character, so this ten-character line throws.
            ReaderCanvas.parseRgb("255 255 25");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    static int touch(int x, int y) {
        ReaderCanvas.pointerX = x;
        ReaderCanvas.pointerY = y;
        return ReaderCanvas.pollTouchAction();
    }

    @Test
    public void tapsOnTheBarsAreSoftKeysAndTheTopLeftIsBackWhenRotated() {
        ReaderCanvas.rotated = 0;
        // The screen is 220 high with 18 px bars, so y 210 falls in the bottom bar: its left gives
        // 1, its right 2 and its middle 0. y 9 falls in the top bar.
        assertEquals(1, touch(10, 210));
        assertEquals(0, ReaderCanvas.pointerX + ReaderCanvas.pointerY); // a reported tap is used up
        assertEquals(2, touch(170, 210));
        assertEquals(0, touch(88, 210));  // the centre column
        assertEquals(3, touch(10, 9));
        // A point between the bars gives 0 but keeps its coordinates.
        assertEquals(0, touch(10, 100));
        assertEquals(100, ReaderCanvas.pointerY); // kept for the list

        ReaderCanvas.rotated = 1;
        // When rotated, the top bar's left gives 2 and its right gives 3, the reverse of the
        // upright layout.
        assertEquals(2, touch(10, 9));
        assertEquals(3, touch(170, 9));
        ReaderCanvas.rotated = 0;
    }
}
