/*
 * Pressing UP from the first item wraps to the exit item. Its question answered with BACK returns
 * to the menu without notifyDestroyed in the log. BACK in the menu asks again, and OK then
 * destroys the MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksNoStaysYesDestroys() throws Exception {
        Phone.startAtMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitIn("showConfirm");
        Phone.press(Phone.BACK);
        Phone.waitIn("openMenu");
        assertFalse(Phone.log.toString().contains("notifyDestroyed"));

        Phone.press(Phone.BACK);
        Phone.waitIn("showConfirm");
        Phone.press(Phone.OK);
        Phone.waitFor(() -> Phone.log.toString().contains("notifyDestroyed"));
    }
}
