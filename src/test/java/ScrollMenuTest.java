/*
 * Drives ScrollMenu's static list directly. Each test starts from ten items of 20 px in a 100 px
 * list at y 100, so five rows show. The tests check how selection moves topIndex and how presses
 * map to items.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollMenuTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
        ScrollText.initialize(1);
        ScrollText.loadFont("/font/font");
    }

    /** Ten items of 20 px in a list of 100 px at (0, 100): five rows show. */
    @Before
    public void tenItems() {
        ScrollMenu.reset();
        for (int i = 0; i < 10; i++) ScrollMenu.addItem("item " + i);
        ScrollMenu.setItemHeight(20);
        ScrollMenu.setBounds(0, 100, 100, 100);
    }

    @Test
    public void stepsScrollTheTopAndWrapBothWays() {
        for (int i = 0; i < 5; i++) ScrollMenu.selectNext();
        assertEquals(5, ScrollMenu.selectedIndex);
        // Selecting item 5 pushes it past the fifth visible row, so the top moves by one to 1.
        assertEquals(1, ScrollMenu.topIndex);
        for (int i = 0; i < 5; i++) ScrollMenu.selectNext();
        // Stepping past the last item wraps both the selection and the top back to 0.
        assertEquals(0, ScrollMenu.selectedIndex);
        assertEquals(0, ScrollMenu.topIndex);

        ScrollMenu.selectPrevious();
        assertEquals(9, ScrollMenu.selectedIndex);
        // Wrapping backwards to 9 sets the top to 5, so the last five items fill the list.
        assertEquals(5, ScrollMenu.topIndex);
        for (int i = 0; i < 5; i++) ScrollMenu.selectPrevious();
        assertEquals(4, ScrollMenu.selectedIndex);
        // Moving up to item 4 takes it above the visible rows, so topIndex follows it to 4.
        assertEquals(4, ScrollMenu.topIndex);
    }

    @Test
    public void tapsSelectOrClickInsideTheItemsOnly() {
        ScrollMenu.handlePress(50, 150);
        // y 150 is 50 px into the list, which is row 2 at 20 px per row; the first press only
        // selects it.
        assertEquals(2, ScrollMenu.selectedIndex);
        assertEquals(0, ScrollMenu.wasClicked());
        ScrollMenu.handlePress(50, 150);
        // A press on the already selected item counts one click, and reading wasClicked clears it.
        assertEquals(1, ScrollMenu.wasClicked());
        assertEquals(0, ScrollMenu.wasClicked());

        // x 0 counts as outside, like a press above the list; both leave item 2 selected.
        ScrollMenu.handlePress(0, 130);   // on the list's left edge
        ScrollMenu.handlePress(50, 90);   // above the list
        assertEquals(2, ScrollMenu.selectedIndex);

        // With 9 selected the top is 5, and y 210 lies below the list's bottom edge at 200.
        ScrollMenu.selectIndex(9);        // items 5 to 9 show
        ScrollMenu.handlePress(50, 210);  // below the list
        assertEquals(9, ScrollMenu.selectedIndex);

        ScrollMenu.reset();
        ScrollMenu.addItem("only");
        ScrollMenu.addItem("two");
        // With only two items, row 2 at y 150 is empty, so the selection stays at 0.
        ScrollMenu.handlePress(50, 150); // inside the list, below its last item
        assertEquals(0, ScrollMenu.selectedIndex);
    }
}
