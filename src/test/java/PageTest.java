/*
 * Opens the first chapter and checks its page layout and scroll keys. Every wrapped line must fit
 * the width left beside the scrollbar, and the picture marker must stand alone on the first line.
 * DOWN moves the view by a line, RIGHT by about a screen, '9' to the bottom and '3' to the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PageTest {
    @Test
    public void aPageIsWrappedWithItsPictureScrollsAndGoesBack() throws Exception {
        Phone.startAtMenu();
        Phone.open(0, "showText");
        Font font = ReaderCanvas.graphics.getFont();
        // The text column is the screen width less half the scrollbar's width.
        int view = ReaderCanvas.screenWidth - Scrollbar.getHalfWidth();
        for (int i = 0; i < ScrollText.wrappedLines.size(); i++)
            assertTrue(font.stringWidth((String) ScrollText.wrappedLines.elementAt(i)) <= view);
        assertEquals("[IMG 0]", ((String) ScrollText.wrappedLines.elementAt(0)).trim());
        assertEquals(1, ScrollText.imgs.size());

        int viewHeight = ReaderCanvas.screenHeight - ReaderCanvas.topBarHeight - ReaderCanvas.bottomBarHeight;
        Phone.press(Phone.DOWN);
        int down = ScrollText.getScrollPixels();
        assertTrue(down > 0);
        Phone.press(Phone.RIGHT);
        // RIGHT pages down by at least the text area's height less one line, so one line of
        // overlap stays in view.
        assertTrue(ScrollText.getScrollPixels() >= down + viewHeight - font.getHeight());
        Phone.press('9');
        int bottom = ScrollText.getScrollPixels();
        // At the bottom, another DOWN leaves the offset unchanged.
        Phone.press(Phone.DOWN);
        assertEquals(bottom, ScrollText.getScrollPixels());
        Phone.press('3');
        assertEquals(0, ScrollText.getScrollPixels());

        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
    }
}
