/*
 * Checks ScrollText's wrapping, scrolling and glyph widths in a 100×60 box with the font from
 * /font/font, using the font read back from ReaderCanvas.graphics for width checks. All tests
 * share the static state set once in host().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollTextTest {
    static Font font;

    @BeforeClass
    public static void host() throws Exception {
        Phone.startQuiet();
        ScrollText.initialize(1);
        ScrollText.loadFont("/font/font");
        ScrollText.setBounds(0, 0, 100, 60);
        font = ReaderCanvas.graphics.getFont();
    }

    /** The wrapped lines, each checked against the width, trimmed and joined with the separator. */
    static String wrap(String text, String separator) {
        // The appended '\r' closes the last line the same way the lines of the picture test below
        // are closed.
        ScrollText.wrapText(text + "\r", 0);
        assertTrue(ScrollText.wrappedLines.size() > 1);
        String joined = "";
        for (int i = 0; i < ScrollText.wrappedLines.size(); i++) {
            String line = (String) ScrollText.wrappedLines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 100);
            joined += (i > 0 ? separator : "") + line.trim();
        }
        return joined;
    }

    @Test
    public void wrapsAtWordsWithinTheWidthAndSplitsAWordWiderThanIt() {
        String words = "один два три четыре пять шесть семь восемь";
        // Joining with spaces rebuilds the sentence only if every break falls between words.
        assertEquals(words, wrap(words, " ").trim());
        // A word wider than the box is split across lines with no characters lost or added.
        assertEquals("абвгдеёжзийклмнопрстуфхцчшщ", wrap("абвгдеёжзийклмнопрстуфхцчшщ", ""));
    }

    @Test
    public void keepsBlankLinesForAPictureAndStopsScrollingAtBothEnds() {
        ScrollText.clearImages();
        ScrollText.addImage(Image.createImage(10, 50));
        int height = ScrollText.wrapText("[IMG 0] \ra \rb \rc \rd \re \rf \rg \rh \r", 0);
        assertEquals("[IMG 0]", ((String) ScrollText.wrappedLines.elementAt(0)).trim());
        // A 50 px picture reserves 50 / lineHeight + 1 blank lines; with 12 px lines that is 4 + 1
        // = 5.
        int blank = 50 / font.getHeight() + 1;
        for (int i = 1; i <= blank; i++) assertEquals(" ", ScrollText.wrappedLines.elementAt(i));
        assertEquals("a", ((String) ScrollText.wrappedLines.elementAt(blank + 1)).trim());
        // The returned height is the line count times the font height, blank lines included.
        assertEquals(ScrollText.wrappedLines.size() * font.getHeight(), height);

        // Scrolling past the top clamps at 0.
        ScrollText.scrollUp(1000);
        assertEquals(0, ScrollText.getScrollPixels());
        ScrollText.scrollDown(100000);
        int bottom = ScrollText.getScrollPixels();
        // The bottom offset keeps the last screenful in view: (lines - 60 / lineHeight - 1) ×
        // lineHeight, so 20 lines of 12 px give (20 - 5 - 1) × 12 = 168.
        assertEquals((ScrollText.wrappedLines.size() - 60 / font.getHeight() - 1) * font.getHeight(), bottom);
        ScrollText.scrollDown(font.getHeight());
        assertEquals(bottom, ScrollText.getScrollPixels());

        ScrollText.wrapText("short \r", 0);
        ScrollText.scrollDown(100000);
        // Text shorter than the box cannot scroll at all.
        assertEquals(0, ScrollText.getScrollPixels());
    }

    @Test
    public void glyphWidthsAddUpAndASpaceIsAsWideAsZero() {
        // A space measures as wide as '0'.
        assertEquals(ScrollText.measureText("0"), ScrollText.measureText(" "));
        // Widths add up, so a string measures as the sum of its glyphs.
        assertEquals(ScrollText.measureText("Ж") + ScrollText.measureText("ё"), ScrollText.measureText("Жё"));
        assertTrue(ScrollText.measureText("ё") > 0); // mapped to its Windows-1251 glyph
        assertEquals(ScrollText.measureText("?"), ScrollText.measureText("\u2014")); // a dash has no glyph
    }
}
