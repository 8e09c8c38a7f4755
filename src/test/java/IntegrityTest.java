import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntegrityTest {
    @Test
    public void anotherVendorIsToldOffCountedDownAndExited() throws Exception {
        Phone.start(Phone.descriptor("MIDlet-Vendor: Reader", "MIDlet-Vendor: Other"));
        Phone.waitFor(() -> Phone.screenHas(0xFF0000) && Phone.screenHas(0x00FF00)); // message and count
        Phone.waitFor(() -> Phone.log.toString().contains("notifyDestroyed"));
        assertTrue(Phone.where().equals("run"));
        assertNull(ReaderCanvas.menuTitles[0]);
    }
}
