/*
 * Reads /lines.txt line by line as Windows-1251 text ending in CR LF or LF. endOfStream becomes 1
 * once the last line is read. Any read after that returns "[*end*]" and leaves endOfStream at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLineReaderTest {
    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
    }

    @Test
    public void readsWindows1251LinesOfEitherEndingUpToTheEnd() {
        TextLineReader.open("/lines.txt");
        assertEquals("\u0401\u0451 \u0410\u042F\u0430\u044F", TextLineReader.readLine()); // Ёё АЯая, CR LF
        // endOfStream stays 0 while lines remain to be read.
        assertEquals(0, TextLineReader.endOfStream);
        assertEquals("LF line", TextLineReader.readLine()); // the two blank LF lines after it are dropped
        assertEquals("last", TextLineReader.readLine());
        assertEquals(1, TextLineReader.endOfStream);
        assertEquals("[*end*]", TextLineReader.readLine());
        assertEquals(1, TextLineReader.endOfStream);
        TextLineReader.close();
    }
}
