/*
 * Draws a vertical scroll bar from one image whose left half holds the arrow pieces and right half
 * the thumb pieces, with the image height as the size of an arrow. Settings are static, and
 * setImage must come before setPosition and draw, which read the image width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scrollbar {

    private static Image image;
    public static int left = 0;
    public static int top = 0;
    public static int length = 0;
    public static int margin = 0;

    public static void setImage(Image image) {
        Scrollbar.image = image;
    }

    public static void setPosition(int x, int y, int length) {
        // x is the bar's centre line, so left moves back by half the image width.
        left = x - getHalfWidth();
        top = y;
        Scrollbar.length = length;
    }

    public static void setMargin(int margin) {
        Scrollbar.margin = margin;
    }

    /**
     * Maps val in min..max onto the track between the margins, and max must exceed min. The thumb
     * is drawn in two halves, each pageSize * length / range / 2 tall; e.g. range 200, track 100,
     * val 50 and pageSize 40 put the thumb 25 pixels down and 20 tall.
     */
    public static void draw(int min, int max, int val, int pageSize) {
        int clipX = ReaderCanvas.graphics.getClipX();
        int clipY = ReaderCanvas.graphics.getClipY();
        int clipWidth = ReaderCanvas.graphics.getClipWidth();
        int clipHeight = ReaderCanvas.graphics.getClipHeight();

        int length = Scrollbar.length - 2 * margin;
        int width = image.getWidth() / 2;
        int arrowSize = image.getHeight();

        int range = max - min;
        int offset = (val - min) * length / range;
        int thumbHeight = pageSize * length / range / 2;


        // Top arrow
        ReaderCanvas.graphics.setClip(left, top, width, Scrollbar.length / 2);
        ReaderCanvas.graphics.drawImage(image, left, top, Graphics.LEFT | Graphics.TOP);
        // Lower arrow
        ReaderCanvas.graphics.setClip(left, top + Scrollbar.length / 2, width, Scrollbar.length / 2);
        // Each part is clipped to its own rectangle, and lower parts are drawn with the image's
        // bottom edge at the part's end, so one image serves both ends.
        ReaderCanvas.graphics.drawImage(image, left, top + Scrollbar.length - arrowSize, Graphics.LEFT | Graphics.TOP);
        // Upper part of thumb
        ReaderCanvas.graphics.setClip(left, top + margin + offset, width, thumbHeight);
        ReaderCanvas.graphics.drawImage(image, left - width, top + margin + offset, Graphics.LEFT | Graphics.TOP);
        // Lower part of thumb
        ReaderCanvas.graphics.setClip(left, top + margin + offset + thumbHeight, width, thumbHeight);
        ReaderCanvas.graphics.drawImage(image, left - width, top + margin + offset + thumbHeight * 2 - arrowSize, Graphics.LEFT | Graphics.TOP);

        // Restore old clip settings
        ReaderCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int getHalfWidth() {
        return image.getWidth() / 2;
    }
}
