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
        int speed = ReaderCanvas.scrollPos;
        Phone.press(Phone.UP);
        assertTrue(ReaderCanvas.scrollPos < speed);
        speed = ReaderCanvas.scrollPos;
        Phone.press(Phone.DOWN);
        assertTrue(ReaderCanvas.scrollPos > speed);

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
