/*
 * Keeps all its state in static fields, so there is one text area and one set of fonts for the
 * whole program. The wrapping path turns a string into rows in wrappedLines, where a row starting
 * with "[IMG n]" points into imgs and is followed by blank rows that reserve room for that
 * picture. scrollUp and scrollDown move a row-plus-pixel offset, and paint draws the rows from
 * that offset. The glyph path copies each character's cell out of a strip image, found through a
 * three-entry-per-character table, and recolours it. Fonts are filled one slot at a time
 * (selectGlyphSet picks the slot, then loadFontFiles fills it), and images must be added before
 * wrapText meets their tags.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text renderer with two paths: a bitmap glyph font (drawText, measureText) and
 * word-wrapped, scrollable text drawn with the system font of ReaderCanvas.graphics (wrapText,
 * paint, scroll*). initialize must run before any other method.
 */
public class ScrollText {

    /**
     * One strip image per glyph set, indexed by glyphSet.
     */
    private static Image[] glyph = null;
    /**
     * Scratch buffer of size*size pixels that drawGlyph fills and draws; a glyph cell is read as w
     * by size pixels, so w must not exceed size.
     */
    private static int[] glyphPixels;
    /**
     * Three rows per character from code 32 up: rows (code-32)*3 and (code-32)*3+1 are the low and
     * high bytes of the glyph's x position in the strip, and the next row is its width; the second
     * index is the glyph set.
     */
    private static short[][] glyphWidth;
    /**
     * ARGB ink colour per glyph set, set by setFillColor.
     */
    private static int[] color;
    /**
     * Count of rows in wrappedLines, raised for every row wrapText adds and lowered when it takes
     * the last row back.
     */
    private static int lines;
    /**
     * Extra pixels between rows, added to the font height by the scroll methods and paint;
     * initialize sets it and pixelsSpace to 0.
     */
    private static int pixelsSpacer;
    private static int pixelsSpace;
    private static int clipY;
    private static int clipX;
    private static int height;
    private static int width;
    private static int color_r;
    private static int color_g;
    private static int color_b;
    /**
     * The scroll offset is scroll_line whole rows plus scroll_pixel pixels, with scroll_pixel kept
     * between 0 and one row height.
     */
    private static int scroll_line;
    private static int scroll_pixel;
    /**
     * Height in pixels of the current glyph set's strip; every glyph cell is size pixels tall.
     */
    private static int size;
    /**
     * Extra width added to every glyph; one value for all glyph sets, set only by loadFontFiles.
     */
    private static int spacer = 0;
    private static int glyphSet = 0;
    public static Vector wrappedLines;
    public static Vector imgs;
    /**
     * Tallest image in imgs; paint uses it to decide how many rows above the view to visit.
     */
    private static int maxImageHeight;

    /**
     * wrapText wraps to w, and paint and the scroll methods use x, y and h. Text wrapped before a
     * width change keeps its old breaks until it is wrapped again.
     */
    public static void setBounds(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        width = w;
        height = h;
    }

    /**
     * The index an image gets here is the n that "[IMG n]" tags use, so images must be added
     * before the text naming them is wrapped or painted.
     */
    public static void addImage(Image img) {
        imgs.addElement(img);
        int h = ((Image) imgs.elementAt(imgs.size() - 1)).getHeight();
        if (h > maxImageHeight) {
            maxImageHeight = h;
        }
    }

    public static void clearImages() {
        imgs.removeAllElements();
        maxImageHeight = 0;
    }

    public static int getGlyphHeight() {
        return glyph[glyphSet].getHeight();
    }

    /**
     * Chooses the slot that loadFontFiles fills and that drawing uses. If the slot already holds
     * an image, size and the pixel buffer follow its height; an empty slot keeps the old size.
     */
    public static void selectGlyphSet(int s) {
        glyphSet = s;
        if (glyph[glyphSet] != null) {
            size = glyph[glyphSet].getHeight();
            glyphPixels = new int[size * size];
        }
    }

    /**
     * Returns whole rows times the plain font height; pixelsSpacer and scroll_pixel are left out.
     */
    public static int getScrollPixels() {
        return scroll_line * ReaderCanvas.graphics.getFont().getHeight();
    }

    /**
     * Turns the offset into pixels, adds the step and splits it back into rows and pixels. If that
     * would show past the last row, the view is pinned to the bottom; if all rows fit in the area,
     * nothing changes.
     */
    public static void scrollDown(int pixels) {
        int f_h = ReaderCanvas.graphics.getFont().getHeight();
        int position = scroll_line * (f_h + pixelsSpacer) + scroll_pixel + pixels;
        if (position + height < lines * (f_h + pixelsSpacer)) {
            scroll_line = position / (f_h + pixelsSpacer);
            scroll_pixel = position - scroll_line * (f_h + pixelsSpacer);
        } else if (lines * (f_h + pixelsSpacer) > height) {
            // Example: 20 rows of 10 pixels in a 55-pixel area give scroll_line 14 and
            // scroll_pixel 5, an offset of 145 whose view ends exactly at pixel 200.
            scroll_line = lines - height / (f_h + pixelsSpacer) - 1;
            scroll_pixel = (lines - scroll_line) * (f_h + pixelsSpacer) - height;
        }
    }

    public static void scrollUp(int pixels) {
        // "пролистывание" текстового поля снизу вверх
        int f_h = ReaderCanvas.graphics.getFont().getHeight();
        // Offsets of zero or less clamp to the top; e.g. row 2, pixel 3 with 10-pixel rows is
        // offset 23, and scrolling up 30 gives row 0, pixel 0.
        int position = scroll_line * (f_h + pixelsSpacer) + scroll_pixel - pixels;
        if (position > 0) {
            scroll_line = position / (f_h + pixelsSpacer);
            scroll_pixel = position - scroll_line * (f_h + pixelsSpacer);
        } else {
            scroll_pixel = 0;
            scroll_line = 0;
        }
    }

    /**
     * Adds each character's table width plus spacer and pixelsSpace, then drops one pixelsSpace so
     * no gap follows the last character. An empty string gives -pixelsSpace, and characters below
     * 32 add nothing.
     */
    public static int measureText(String msg) {
        int w = 0;
        int code = 0;
        for (int i = 0; i < msg.length(); i++) {
            code = toCodePage(msg.charAt(i));
            // A space is measured as '0', matching what drawGlyph advances for it.
            if (code == 32) {
                code = 48;
            }
            if (code >= 32) {
                // For example, 'A' (65) reads its width from row 33*3+2 = 101.
                code = (code - 32) * 3;
                w += glyphWidth[code + 2][glyphSet] + spacer + pixelsSpace;
            }
        }
        return w - pixelsSpace;
    }

    public static void setTextColor(int r, int g, int b) {
        color_r = r;
        color_g = g;
        color_b = b;
    }

    /**
     * Breaks text into rows no wider than width, measured with the current system font, and
     * returns the row count times font height without pixelsSpacer. Action 0 starts over and
     * resets scrolling; any other value takes the last row back and wraps it again with the new
     * text, so text can be fed in pieces. tempString collects the current word, temp1 the finished
     * words of the current row, and _w the width of temp1.
     */
    public static int wrapText(String word, int action) {
        int _w = 0;
        int f_h = ReaderCanvas.graphics.getFont().getHeight();
        // The added space makes the last word end like every other word so it reaches temp1, and
        // it stops the look-ahead below before the end of the string.
        word += " ";
        StringBuffer tempString = new StringBuffer();
        StringBuffer temp1 = new StringBuffer();
        if (action == 0) {
            wrappedLines.removeAllElements();
            lines = 0;
            scroll_pixel = 0;
            scroll_line = 0;
        } else {
            if (wrappedLines.size() > 0) {
                word = wrappedLines.elementAt(wrappedLines.size() - 1).toString().trim() + word;
                wrappedLines.removeElementAt(wrappedLines.size() - 1);
                lines--;
            }
        }
        int len = word.length();
        int c = 0;
        for (int i = 0; i < len; i++) {
            c = word.charAt(i);
            tempString.append((char) c);
            int str_len = ReaderCanvas.graphics.getFont().stringWidth(tempString.toString());
            // A word wider than the whole area is cut: all its characters but the last become a
            // row, and i-- makes the loop read that last character again into a fresh word.
            if (str_len > width) {
                _w = 0;
                wrappedLines.addElement(tempString.toString().substring(0, tempString.length() - 1));
                i--;
                lines++;
                tempString = new StringBuffer();
            } else {
                // добавляем слово к строке
                if (_w + str_len > width) {
                    // The row is full; the rest of the current word, up to the next space or '\r',
                    // is measured to decide whether the word can start the next row whole.
                    int y = i;
                    int _incr = str_len;
                    int next = c;
                    while (y < len) {
                        if (next != ' ' && next != '\r') {
                            y++;
                            next = word.charAt(y);
                            _incr += ReaderCanvas.graphics.getFont().stringWidth((String.valueOf(word.charAt(y))));
                        } else {
                            break;
                        }
                    }
                    // If the whole word fits in a row, the finished words become a row and the
                    // word carries on into the next; otherwise the partial word is joined to them
                    // and the current character is read again.
                    if (_incr < width) {
                        _w = 0;
                        wrappedLines.addElement(temp1.toString());
                        lines++;
                        temp1 = new StringBuffer();
                    } else {
                        _w = 0;
                        wrappedLines.addElement(temp1.toString() + tempString.toString().substring(0, tempString.length() - 1));
                        i--;
                        lines++;
                        temp1 = new StringBuffer();
                        tempString = new StringBuffer();
                    }
                }
                if (c == '\r') // символ перевода коретки
                {
                    // A '\r' ends a row: the text so far without the '\r' becomes one row, which
                    // is empty when the '\r' stands alone.
                    temp1.append(tempString.toString());
                    StringBuffer temp_b = temp1.deleteCharAt(temp1.length() - 1);
                    _w += str_len;
                    tempString = new StringBuffer();
                    _w = 0;
                    wrappedLines.addElement(temp_b.toString());
                    lines++;
                    // A row starting with "[IMG" must carry an index into imgs before the "]", as
                    // in "[IMG 2]". Blank rows are added for the picture's height plus one, so a
                    // 45-pixel image with 10-pixel rows reserves 5 rows.
                    if (temp_b.toString().startsWith("[IMG")) {
                        int numImage = Integer.parseInt(temp_b.
                                toString().substring(4, temp_b.toString().indexOf("]")).trim());
                        int imgHeight = ((Image) imgs.elementAt(numImage)).getHeight();
                        int imgLines = imgHeight / (f_h + pixelsSpacer) + 1;
                        for (int img = 0; img < imgLines; img++) {
                            wrappedLines.addElement(" ");
                            lines++;
                        }
                    }
                    temp1 = new StringBuffer();
                }

                if (c == ' ') // пробел
                {
                    // A space closes the word: the word and its trailing space move into temp1,
                    // and its width counts toward _w.
                    temp1.append(tempString.toString());
                    _w += str_len;
                    tempString = new StringBuffer();
                }
            }
        }
        // Words left when the text ends form the last row, which the next call with a nonzero
        // action takes back.
        if (temp1.length() > 0) {
            wrappedLines.addElement(temp1.toString());
            lines++;
        }
        return lines * f_h;
    }

    /**
     * Visits rows starting inc rows above scroll_line, so an image whose tag row has scrolled
     * above the area is still drawn; inc covers the tallest image, or is 8 rows when there are
     * none. The y position starts inc rows above clipY, less scroll_pixel, and grows by one row
     * per index, so skipped rows keep the spacing. The caller's colour is restored at the end.
     */
    public static void paint() {
        int color = ReaderCanvas.graphics.getColor();
        int f_h = ReaderCanvas.graphics.getFont().getHeight() + pixelsSpacer;
        int f_h2 = clipY;
        int endFromLine = height / f_h + 1;
        int startFromLine = 0;
        int line = 0;
        int endLine = 0;
        int inc = 0;
        if (maxImageHeight != 0) {
            inc = maxImageHeight / f_h + 1;
        } else {
            inc = 8;
        }
        // Stops about two rows past the area, or at the last row when fewer remain; e.g. height 55
        // with 10-pixel rows gives endFromLine 6, so at most index 7 is visited.
        if (lines - scroll_line < endFromLine + 1) {
            endLine = lines - scroll_line + 1;
        } else {
            endLine = endFromLine + 2;
        }

        f_h2 = clipY + (-inc * f_h) - scroll_pixel;

        ReaderCanvas.graphics.setColor(color_r, color_g, color_b);
        for (line = -inc; line < endLine; line++) {
            // Indexes above the first row or past the last only move y on.
            if (line + scroll_line < 0 | line + scroll_line >= wrappedLines.size()) {
                f_h2 += f_h;
            } else if ((wrappedLines.elementAt(line + scroll_line).
                    toString().trim().startsWith("[IMG")) & (wrappedLines.elementAt(line + scroll_line).
                    toString().trim().endsWith("]"))) {
                String str = wrappedLines.elementAt(line + scroll_line).toString();
                int ind = Integer.parseInt(str.
                        substring(4, str.indexOf("]")).trim());
                // The image is drawn while any part of it reaches y 0 or below it, even when its
                // tag row is above the area.
                if (f_h2 + ((Image) imgs.elementAt(ind)).getHeight() >= 0) {
                    // Centred horizontally, one line below its tag line. The tag text itself is
                    // never drawn.
                    ReaderCanvas.graphics.drawImage((Image) imgs.elementAt(ind),
                            clipX + (width / 2 - ((Image) imgs.elementAt(ind)).getWidth() / 2), f_h2 + f_h, Graphics.TOP | Graphics.LEFT);
                }
                f_h2 += f_h;
            } else {
                // Text rows stop at the first one starting below the area; rows starting above
                // clipY - 16 are skipped but still advance y.
                if (f_h2 > clipY + height) {
                    break;
                } else if (f_h2 > clipY - 16) // draw only lines in visible area
                {
                    ReaderCanvas.graphics.drawString(wrappedLines.elementAt(line + scroll_line).toString(), clipX, f_h2, Graphics.TOP | Graphics.LEFT);
                }
                f_h2 += f_h;
            }
        }
        ReaderCanvas.graphics.setColor(color);
    }

    public static void setFillColor(int a, int r, int g, int b) {
        // Each component is expected in 0..255; e.g. 255, 255, 0, 0 gives 0xFFFF0000.
        color[glyphSet] = (a << 24) | (r << 16) | (g << 8) | (b);
    }

    /**
     * Draws one character at x, y and returns how far to move right. Codes below 32 draw nothing
     * and return 0, and a space draws nothing and returns the width of '0'. Other glyphs are read
     * from the strip at the table's x position less 2, recoloured and drawn with alpha.
     */
    private static int drawGlyph(char c, int x, int y) {

        if (c < 32) {
            return 0;
        }
        int offset = 0;
        if (glyph != null) {
            int code = toCodePage(c);

            if (code == 32) {
                return measureText("0");
            }
            code = (code - 32) * 3;
            // The position is stored low byte first, and masking with 0xFF undoes the sign the
            // bytes carry from loadFontFiles; e.g. bytes 0x2C and 0x01 give 300.
            int h = ((glyphWidth[code + 1][glyphSet] & 0xFF) << 8) + (glyphWidth[code][glyphSet] & 0xFF);
            int w = glyphWidth[code + 2][glyphSet] + spacer;
            // With w as the row stride the cell is packed row after row; the loop below also
            // rewrites buffer space past w*size, which drawRGB does not read.
            glyph[glyphSet].getRGB(glyphPixels, 0, w, h - 2, 0, w, size);

            // если пустое, заливаем фоновым цветом
            for (int l = 0; l < glyphPixels.length; l++) {
                // Clearing the alpha byte makes every non-black pixel fully transparent under
                // drawRGB with alpha processing. Only black pixels show, in color[glyphSet].
                int c1 = glyphPixels[l] & 0x00FFFFFF;
                if (c1 == 0x00000000) {
                    c1 = color[glyphSet];
                }
                glyphPixels[l] = c1;
            }

            ReaderCanvas.graphics.drawRGB(glyphPixels, 0, w, x, y, w, size, true);

            if (c == ' ') {
                w = size >> 2;
            }
            offset = w;
        }
        return offset;
    }

    // Maps Unicode Cyrillic characters to their Windows-1251 codes
    private static int toCodePage(int code) {
        // Codes up to 255 other than those listed pass through unchanged; the listed letters lie
        // outside the run that the 848 offset below maps, so each gets its own code.
        switch (code) {
            case 1025:
                code = 168;
                break;
            case 1028:
                code = 170;
                break;
            case 1030:
                code = 178;
                break;
            case 1031:
                code = 175;
                break;
            case 1105:
                code = 184;
                break;
            case 1108:
                code = 186;
                break;
            case 1110:
                code = 179;
                break;
            case 1111:
                code = 191;
                break;
            case 1168:
                code = 165;
                break;
            case 1169:
                code = 180;
                break;
            default:
                break;
        }
        if (code > 255) {
            // Moves the rest of the Cyrillic block into 192..255. U+0410 (1040) becomes 192. A
            // character that still falls outside 32..255, such as a dash, has no glyph: it is '?'.
            code -= 848;
            if (code < 32 || code > 255) code = 63;
        }
        return code;
    }

    /**
     * x, y is the top-left of the first cell; x advances by each glyph's width plus pixelsSpace,
     * and glyphs take their colour from color[glyphSet] in drawGlyph.
     */
    public static void drawText(String msg, int x, int y) {
        ReaderCanvas.graphics.setColor(color[glyphSet]);
        for (int i = 0; i < msg.length(); i++) {
            x += drawGlyph(msg.charAt(i), x, y) + pixelsSpace;
        }
    }

    /**
     * Resets spacing, scroll offset and bounds to the full screen and allocates one slot per glyph
     * set. It does not set size or glyphPixels, so no glyph can be drawn until loadFontFiles has
     * run.
     */
    public static void initialize(int quantityFonts) {
        // pixels between rows
        pixelsSpacer = 0;
        // pixels between letters
        pixelsSpace = 0;
        scroll_pixel = 0;
        scroll_line = 0;
        clipY = 0;
        clipX = 0;
        width = ReaderCanvas.screenWidth;
        height = ReaderCanvas.screenHeight;


        glyphWidth = new short[96 * 8][quantityFonts];

        glyph = new Image[quantityFonts];

        color = new int[quantityFonts];

        wrappedLines = new Vector();
        imgs = new Vector();
    }

    public static void loadFont(String font) {
        // The same base name serves for the strip image and its table.
        ScrollText.loadFontFiles(font, font);
    }

    /**
     * Fills the currently selected glyph set from file + ".png" and mapFile + ".dat", then sizes
     * the pixel buffer from the strip height. If the table ends early, the unread bytes are copied
     * as zeros. Exceptions raised while loading are caught and ignored.
     */
    public static void loadFontFiles(String file, String mapFile) {
        int offset = 0;
        try {
            glyph[glyphSet] = MediaUtil.loadImage(file + ".png");
            InputStream mapStream = NDGE.instance.getClass().getResourceAsStream(mapFile + ".dat");

            byte[] widthTable = new byte[768];

            // A stream may return the table in several chunks, each read after the last.
            int n;
            while (offset < widthTable.length && (n = mapStream.read(widthTable, offset, widthTable.length - offset)) > -1) {
                offset += n;
            }
            mapStream.close();

            for (int i = 0; i < 96 * 8; i++) {
                // The cast keeps each byte's sign, so values above 127 become negative; drawGlyph
                // masks the position bytes back to 0..255.
                glyphWidth[i][glyphSet] = (short) widthTable[i];
            }
            size = glyph[glyphSet].getHeight();

            // A value of 1 in the space's high position byte sets spacer to a quarter of the strip
            // height, e.g. 4 for a 16-pixel strip; nothing here resets it for a later font.
            if (glyphWidth[1][glyphSet] == 1) {
                spacer = size / 4;
            }

        } catch (Exception e) {
        }
        size = glyph[glyphSet].getHeight();
        glyphPixels = new int[size * size];
    }
}
