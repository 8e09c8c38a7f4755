/*
 * Follows a normal start with the project's descriptor through the splash, the sound question
 * answered with BACK, and the logo drawn in run. It then checks the main menu's title and its five
 * items in order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashSoundQuestionAndLogoLeadToTheMainMenu() throws Exception {
        Phone.start("NDGE.jad");
        Phone.waitIn("showSplash");
        Phone.waitIn("showConfirm");
        Phone.press(Phone.BACK);
        Phone.waitIn("run"); // the logo
        Phone.waitIn("openMenu");
        assertEquals("Меню", ReaderCanvas.menuTitles[0]);
        assertEquals("[Глава первая, Иллюстрации, Ссылки в сети, Послесловие к изданию, Выход]",
                ScrollMenu.items.toString());
    }
}
