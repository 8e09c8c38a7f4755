/*
 * Reads entries of packed.dat by index as strings or images. setKey sets the XOR key, and the
 * second readString argument picks a character remapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** packed.dat: 3 bytes before the archive, then entries "z{", "yes" and "Keys" XORed with "ab". */
public class PackedResourcesTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
        PackedResources.open("packed.dat", 3);
    }

    @Test
    public void entriesAreFoundByIndexAndDecodedWithTheKeyFromItsStart() {
        PackedResources.setKey("", 0);
        assertEquals("z{", PackedResources.readString(0, 0));
        assertEquals("yes", PackedResources.readString(1, 0));
        PackedResources.setKey("ab", 0);
        PackedResources.readString(1, 0); // leaves the key at its second byte
        // "Keys" still decodes after the earlier read moved the key, so each entry restarts the
        // key from its first byte.
        assertEquals("Keys", PackedResources.readString(2, 0));
    }

    @Test
    public void remapsShiftOnlyCharactersAboveZ() {
        PackedResources.setKey("", 0);
        // Mode 1 adds 1104 and mode 2 adds 848 to each character above 'z', while 'z' itself
        // stays; '{' (123) becomes 1227 in mode 1 and 971 in mode 2.
        assertEquals("z" + (char) ('{' + 1104), PackedResources.readString(0, 1));
        assertEquals("z" + (char) ('{' + 848), PackedResources.readString(0, 2));
    }

    @Test
    public void aBadIndexOrAnEntryThatIsNoImageGivesNull() {
        // Index 3 lies past the three entries, and entry 1 holds text, so both give null instead
        // of throwing.
        assertNull(PackedResources.readImage(3));
        assertNull(PackedResources.readImage(1));
    }
}
