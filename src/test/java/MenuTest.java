/*
 * Exercises the main menu through real key presses and taps, reading the rendered frame to check
 * the highlight and the moving long label. rowY turns a row number into a screen y from
 * ScrollMenu's private listTop. rowPictures samples that row to tell a moving label from a still
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

public class MenuTest {
    /**
     * The centre y of a visible row is listTop plus whole scroll steps plus half a step; with a
     * listTop of 40 and a step of 20, row 3 sits at 40 + 60 + 10 = 110.
     */
    static int rowY(int row) throws Exception {
        int top = ((Integer) Phone.field(ScrollMenu.class, "listTop", null)).intValue();
        return top + row * ReaderCanvas.scrollStep + ReaderCanvas.scrollStep / 2;
    }

    /** How many different pictures the selected row showed in two seconds. */
    static int rowPictures() throws Exception {
        HashSet seen = new HashSet();
        int w = ReaderCanvas.screenWidth, h = ReaderCanvas.scrollStep;
        for (int i = 0; i < 100; i++) {
            int[] row = new int[w * h];
            ReaderCanvas.frame.getRGB(row, 0, w, 0, rowY(ScrollMenu.selectedIndex) - h / 2, w, h);
            // Each sampled row becomes a string key, so identical frames count only once in the
            // set.
            seen.add(java.util.Arrays.toString(row));
            Thread.sleep(20);
        }
        return seen.size();
    }

    @Test
    public void keysWrapTapsSelectThenOpenAndTheLongLabelScrolls() throws Exception {
        Phone.startAtMenu();
        int h = ReaderCanvas.scrollStep; // the selected row is filled with settings line 3, 040 060 110
        assertTrue(Phone.count(0x283C6E, 0, rowY(0) - h / 2, ReaderCanvas.screenWidth, h) > 0);
        for (int i = 1; i <= 4; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(i, ScrollMenu.selectedIndex);
        }
        // There are five items, so DOWN from the last wraps to 0 and UP from 0 wraps back to 4.
        Phone.press(Phone.DOWN);
        assertEquals(0, ScrollMenu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(4, ScrollMenu.selectedIndex);

        // A first tap on an unselected row only selects it; the menu loop stays where it is.
        Phone.tap(88, rowY(3));
        assertEquals(3, ScrollMenu.selectedIndex);
        assertEquals("openMenu", Phone.where());
        assertTrue(rowPictures() > 1); // "Послесловие к изданию" is wider than the list
        Phone.press(Phone.UP);
        // Once the selection leaves the long label, the newly selected row stops changing and
        // shows a single picture.
        assertEquals(1, rowPictures());

        Phone.tap(88, rowY(0));
        assertEquals(0, ScrollMenu.selectedIndex);
        assertEquals("openMenu", Phone.where());
        // A second tap on the already selected row opens it.
        Phone.tap(88, rowY(0));
        Phone.waitIn("showText");
        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        Phone.press(Phone.DOWN); // moves only: the tap's click was used up
        assertEquals(1, ScrollMenu.selectedIndex);
        assertEquals(0, ReaderCanvas.menuDepth);
    }
}
