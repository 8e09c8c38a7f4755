/*
 * Key '0' swaps the screen between 176×220 and 220×176, resizes the frame to match and redraws the
 * same five-item menu. The closing count of one openMenu call on the stacks shows the redraw stays
 * in the running menu instead of opening a nested one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotationTest {
    @Test
    public void zeroSwapsTheScreenAndRedrawsTheMenuAndZeroAgainRestoresIt() throws Exception {
        Phone.startAtMenu();
        Phone.press('0');
        Phone.waitIn("openMenu");
        assertEquals(1, ReaderCanvas.rotated);
        assertEquals(220, ReaderCanvas.screenWidth);
        assertEquals(176, ReaderCanvas.screenHeight);
        assertEquals(220, ReaderCanvas.frame.getWidth());
        assertEquals(5, ScrollMenu.getItemCount());

        Phone.press('0');
        Phone.waitIn("openMenu");
        assertEquals(0, ReaderCanvas.rotated);
        assertEquals(176, ReaderCanvas.screenWidth);
        assertEquals(220, ReaderCanvas.frame.getHeight());
        assertEquals(1, Phone.calls("openMenu"));
    }
}
