/*
 * Starts with a descriptor whose MIDlet-Vendor value is changed. Expects a red message and a green
 * countdown on screen, then notifyDestroyed while the reader is still in run, before any menu
 * title is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntegrityTest {
    @Test
    public void anotherVendorIsToldOffCountedDownAndExited() throws Exception {
        Phone.start(Phone.descriptor("MIDlet-Vendor: Reader", "MIDlet-Vendor: Other"));
        Phone.waitFor(() -> Phone.screenHas(0xFF0000) && Phone.screenHas(0x00FF00)); // message and count
        Phone.waitFor(() -> Phone.log.toString().contains("notifyDestroyed"));
        assertEquals("run", Phone.where());
        assertNull(ReaderCanvas.menuTitles[0]);
    }
}
