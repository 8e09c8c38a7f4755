/*
 * Opens the second main-menu item, which leads to a submenu one level deeper, and checks the
 * submenu's title, items and layout. It then backs out first from a page and then from the
 * submenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SubmenuTest {
    @Test
    public void aMenuFileOpensOneLevelDeeperBelowItsPictureAndBackReturns() throws Exception {
        Phone.startAtMenu();
        Phone.open(1, "openMenu");
        assertEquals(1, ReaderCanvas.menuDepth);
        assertEquals("Иллюстрации", ReaderCanvas.menuTitles[1]);
        assertEquals("[Глава вторая]", ScrollMenu.items.toString());
        int picture = Image.createImage("/img/menu_pic.png").getHeight();
        // The submenu's list starts below the top bar, the height of the /img/menu_pic.png picture
        // and one text line.
        assertEquals(ReaderCanvas.topBarHeight + picture + ReaderCanvas.lineHeight,
                Phone.field(ScrollMenu.class, "listTop", null));

        Phone.open(0, "showText"); // with the sound off, its [mid] plays nothing
        assertNull(Phone.field(MediaUtil.class, "player", null));
        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        assertEquals(1, ReaderCanvas.menuDepth);

        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        assertEquals(0, ReaderCanvas.menuDepth);
        assertEquals(5, ScrollMenu.getItemCount());
        // Back in the main menu, item 1, the one that led into the submenu, is still selected.
        assertEquals(1, ScrollMenu.selectedIndex);
        assertEquals(1, Phone.calls("openMenu")); // back returned, it did not open the menu inside the submenu
    }
}
