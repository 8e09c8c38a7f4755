import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinksTest {
    @Test
    public void okListsTheLinksFireHandsOneToTheHostAndBackLeaves() throws Exception {
        Phone.startAtMenu();
        Phone.open(2, "showText");
        // "Ссылки" in the text colour on the left of the bottom bar
        int h = ReaderCanvas.bottomBarHeight;
        assertTrue(Phone.count(0xF0F0E0, 0, ReaderCanvas.screenHeight - h, 60, h) > 20);

        Phone.press(Phone.OK);
        assertEquals("[Домашняя страница, Новости]", ScrollMenu.items.toString());
        // A drag up beside the list, then held: one step down, and no more while the finger rests.
        int y = ReaderCanvas.screenHeight / 2, x = ReaderCanvas.screenWidth - 2;
        ReaderCanvas.instance.pointerPressed(x, y);
        Thread.sleep(150);
        ReaderCanvas.instance.pointerDragged(x, y - 10);
        Phone.waitFor(() -> ScrollMenu.selectedIndex == 1);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            assertEquals(1, ScrollMenu.selectedIndex);
        }
        ReaderCanvas.instance.pointerReleased(x, y - 10);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.log.toString().contains("http://localhost:8080/news"));

        Phone.press(Phone.BACK);
        assertEquals("showText", Phone.where());
        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        assertEquals(1, Phone.calls("openMenu"));
    }
}
