/*
 * Drives a page's automatic scrolling through the key handlers. FIRE starts it, and UP and DOWN
 * change ReaderCanvas.autoScrollSpeed. FIRE again stops it. A tap on the top bar raises a
 * confirmation whose OK returns to the page, which then scrolls by itself again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoScrollTest {
    @Test
    public void fireScrollsByItselfUpAndDownChangeTheSpeedAndTheTopBarAsks() throws Exception {
        Phone.startAtMenu();
        Phone.open(0, "showText");
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> ScrollText.getScrollPixels() > 0);
        int speed = ReaderCanvas.autoScrollSpeed;
        Phone.press(Phone.UP);
        // UP must lower the speed value and DOWN must raise it; only the direction of each change
        // is checked.
        assertTrue(ReaderCanvas.autoScrollSpeed < speed);
        speed = ReaderCanvas.autoScrollSpeed;
        Phone.press(Phone.DOWN);
        assertTrue(ReaderCanvas.autoScrollSpeed > speed);

        // FIRE stops the scrolling and '3' jumps to the top; after half a second nothing has moved
        // the text down again.
        Phone.press(Phone.FIRE);
        Phone.press('3');
        Thread.sleep(500);
        assertEquals(0, ScrollText.getScrollPixels());

        Phone.tap(100, ReaderCanvas.topBarHeight / 2);
        Phone.waitIn("showConfirm");
        Phone.press(Phone.OK);
        Phone.waitIn("showText");
        Phone.waitFor(() -> ScrollText.getScrollPixels() > 0);
    }
}
