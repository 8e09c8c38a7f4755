/*
 * Runs a full-screen text reader: every drawing routine paints into an off-screen buffer through
 * the static graphics field, and flushFrame pushes that buffer to the display, turning it when
 * landscape mode is on. The constructor starts run on its own thread. run reads the settings and
 * colours, loads images and fonts, shows the splash and logo, then keeps opening menus from a
 * stack indexed by menuDepth. openMenu and showText each read a resource file through
 * TextLineReader, lay out a list or wrapped text, and then poll static input fields. The key and
 * pointer callbacks write those fields from the event thread, and the loops clear them once they
 * have handled them.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * paint only copies the buffer to the screen. All real drawing happens on the worker thread, and
 * the input callbacks only store values for that thread to read.
 */
public class ReaderCanvas extends Canvas implements Runnable {
    // — глобальное состояние UI/рендера
    public static Graphics graphics;
    /**
     * paint always draws frame. In rotated mode graphics draws into snapshot, the landscape
     * buffer, and frame points at a turned copy only while flushFrame repaints.
     */
    public static Image frame, snapshot;
    /**
     * screenWidth and screenHeight are the current logical buffer size and swap when rotation is
     * toggled. origWidth and origHeight keep the portrait device size and are used to rebuild
     * buffers.
     */
    public static int screenWidth, origWidth, screenHeight, origHeight;
    /**
     * Both are 0/1 flags. run sets hasBackground when background images were loaded and sets
     * soundOn from the sound question.
     */
    public static int hasBackground, soundOn;
    public static int topBarHeight, bottomBarHeight;

    // — цвета: буфер разбора (colorRed/Green/Blue) + палитра
    public static int colorRed, colorGreen, colorBlue;
    public static int bgRed, bgGreen, bgBlue;
    public static int textRed, textGreen, textBlue;
    public static int highlightRed, highlightGreen, highlightBlue;
    public static int clockOutlineRed, clockOutlineGreen, clockOutlineBlue;
    public static int menuBorderRed, menuBorderGreen, menuBorderBlue;
    public static int menuFillRed, menuFillGreen, menuFillBlue;

    // — ввод/клавиши
    public static volatile int keyCode, lastKey, gameAction, backKey, okKey, rotated;

    // — прокрутка/метрики
    public static int scrollSpeed, autoScrollSpeed, fontHeight, lineHeight, scrollStep;
    public static Font font;

    // — графические ресурсы
    public static Image background, backgroundRotated, logoImage, topBar, bottomBar;

    // — время; трансформация кадра при повороте
    public static Calendar clock;
    /**
     * This is the Sprite transform that flushFrame passes to Image.createImage: TRANS_ROT90 while
     * rotated and TRANS_NONE otherwise.
     */
    public static int snapTransform;

    // — стек вложенных меню
    public static String[] menuTitles = new String[51];
    /**
     * This is the menu stack, with 51 slots. openMenu records a title and file only while
     * menuDepth is below 50, and run reopens the entry at menuDepth each time openMenu returns.
     */
    public static String[] menuFiles  = new String[51];
    /**
     * Stores the selected index for each depth. openMenu restores it on entry, and it is reset to
     * 0 when that level is left with back.
     */
    public static int[] menuSelection = new int[51];
    public static int menuDepth;

    public static ReaderCanvas instance;

    // — состояние ввода тача
    public static volatile int pointerX, pointerY, dragY, lastDragY, scrollAction, pointerDown;

    /** Конструктор: инициализация экрана и логического канваса. */
    public ReaderCanvas() {
        // Full-screen mode is set before getWidth and getHeight are read, so the sizes include the
        // area a title and commands would otherwise take.
        setFullScreenMode(true);

        screenWidth  = getWidth();
        screenHeight = getHeight();
        // The portrait size is saved here because toggleRotation rebuilds buffers from it after
        // screenWidth and screenHeight have been swapped.
        origWidth    = screenWidth;
        origHeight   = screenHeight;

        // This mutable image is the back buffer. It starts cleared to black, so the first flush
        // before any content shows a black screen.
        frame    = Image.createImage(screenWidth, screenHeight);
        graphics = frame.getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        // fontHeight belongs to the system font and is used only by the confirm dialog and the
        // integrity screen. Text layout uses lineHeight, which comes from the ScrollText glyphs.
        fontHeight   = font.getHeight();

        scrollAction = 0;
        lastDragY    = 0;  dragY = 0;
        pointerX = 0;      pointerY = 0;

        // The thread starts last, because run immediately uses the buffer, graphics, font and
        // sizes set above.
        Thread t = new Thread(this);
        t.start();
    }

    /** Разбирает строку из трёх трёхзначных компонент (позиции 0, 4, 8) в colorRed/G/B, ограничивая сверху 255. */
    public static void parseRgb(String s) throws Exception {
        // Expects at least 11 characters with three-digit fields at 0–2, 4–6 and 8–10, while
        // characters 3 and 7 are skipped. For example "255 128 064" gives 255, 128, 64, and "300
        // 000 010" gives red clamped to 255. Non-digit or short input throws, and the exception
        // ends run through its catch.
        colorRed   = Integer.parseInt(s.substring(0, 3));
        colorGreen = Integer.parseInt(s.substring(4, 7));
        colorBlue  = Integer.parseInt(s.substring(8, 11));
        if (colorRed   > 255) colorRed = 255;
        if (colorGreen > 255) colorGreen = 255;
        if (colorBlue  > 255) colorBlue = 255;
    }

    /** Заливает фон и (при наличии) выводит фоновое изображение. */
    public static void drawBackground() {
        // The fill comes first so the background colour shows when no image is loaded.
        graphics.setColor(bgRed, bgGreen, bgBlue);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (hasBackground == 1) {
            // run scaled background to the portrait size and backgroundRotated to the swapped
            // size, so each image matches the buffer it is drawn into.
            if (rotated == 1) graphics.drawImage(backgroundRotated, 0, 0, Graphics.LEFT | Graphics.TOP);
            else              graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** Отрисовка верхнего и нижнего софт-бара. */
    public static void drawSoftKeys() {
        graphics.drawImage(topBar, 0, 0, Graphics.LEFT | Graphics.TOP);
        // screenHeight is the current logical height, so after a rotation the bar sits at the
        // bottom of the landscape buffer.
        graphics.drawImage(bottomBar, 0, screenHeight - bottomBarHeight,
                Graphics.LEFT | Graphics.TOP);
    }

    /** Печатает текущее время с лёгким outline-эффектом на нижней панели. */
    public static void drawClock() {
        // A fresh Calendar is taken on each call so the clock shows the time of this redraw.
        clock = Calendar.getInstance();
        String hh = clock.get(Calendar.HOUR_OF_DAY) + "";
        String mm = clock.get(Calendar.MINUTE) + "";
        // Single digits are padded, so 9 hours and 5 minutes read "09:05".
        if (hh.length() == 1) hh = "0" + hh;
        if (mm.length() == 1) mm = "0" + mm;
        String time = hh + ":" + mm;

        int tw = ScrollText.measureText(time);
        int x  = screenWidth / 2 - tw / 2;
        // Centres one text line vertically in the bottom bar. With screenHeight 320,
        // bottomBarHeight 20 and lineHeight 12, y is 320 − (10 + 6) = 304.
        int y  = screenHeight - (bottomBarHeight / 2 + lineHeight / 2);

        ScrollText.setFillColor(255, clockOutlineRed, clockOutlineGreen, clockOutlineBlue);
        // Copies in the outline colour at one-pixel offsets go down first, and the
        // highlight-coloured copy is drawn over them to form the outline.
        ScrollText.drawText(time, x + 1, y);
        ScrollText.drawText(time, x - 1, y);
        ScrollText.drawText(time, x + 1, y + 1);
        ScrollText.drawText(time, x + 1, y - 1);

        ScrollText.setFillColor(255, highlightRed, highlightGreen, highlightBlue);
        ScrollText.drawText(time, x, y);

        // The text colour is restored because drawPage calls drawSoftLabels right after drawClock,
        // and those labels must not inherit the highlight colour.
        ScrollText.setFillColor(255, textRed, textGreen, textBlue);
    }

    /** Отбрасывает готовый кадр на экран, с учётом поворота. */
    public void flushFrame() {
        // The landscape snapshot is copied with a 90° turn into an image of the device's portrait
        // size, and frame points at that copy while paint runs. serviceRepaints blocks until paint
        // is done, so frame can then point back at snapshot and the next drawing goes to the
        // landscape buffer again.
        if (rotated == 1) {
            frame = Image.createImage(snapshot, 0, 0, snapshot.getWidth(),
                    snapshot.getHeight(), snapTransform);
            repaint();
            serviceRepaints();
            frame = snapshot;
        } else {
            repaint();
            serviceRepaints();
        }
    }

    /** Переключение ориентации (портрет/ландшафт), перестроение буфера и шрифта. */
    public static void toggleRotation() {
        // Turning rotation on builds a buffer with width and height swapped, so all drawing
        // targets a landscape buffer. flushFrame passes the transform to Image.createImage.
        if (rotated == 0) { snapTransform = Sprite.TRANS_ROT90; snapshot = Image.createImage(origHeight, origWidth); rotated = 1; }
        else              { snapTransform = Sprite.TRANS_NONE; snapshot = null; frame = Image.createImage(origWidth, origHeight);
            // Turning rotation off drops the landscape buffer and builds a new portrait frame with
            // its own Graphics.
            graphics = frame.getGraphics(); rotated = 0; }

        // When rotated, frame and graphics both point at snapshot, so drawing and flushFrame share
        // one buffer.
        if (rotated != 0) { frame = snapshot; graphics = snapshot.getGraphics(); }

        // A new Graphics starts with the default font, so the reader font is set again.
        graphics.setFont(font);
        // The logical size now follows the buffer: on a 240×320 device, rotating makes screenWidth
        // 320 and screenHeight 240.
        screenWidth  = frame.getWidth();
        screenHeight = frame.getHeight();
        // The clip is reset to the whole new buffer so drawing is not limited to the old size.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The discarded full-screen buffer is large, so a collection is requested right after the
        // swap.
        System.gc();
    }

    /** Рисует подписи на софт-кнопках с учётом текущей ориентации. */
    public static void drawSoftLabels(String title, String leftLabel, String rightLabel) {
        // In portrait the title is centred at the top, the left label sits bottom-left and the
        // right label bottom-right. In rotated mode the title moves to top-left, the left label to
        // bottom-right and the right label to top-right.
        int x, y;

        // первая подпись — всегда вверху
        if (rotated == 0) {
            x = screenWidth / 2 - ScrollText.measureText(title) / 2;
            y = topBarHeight / 2 - lineHeight / 2;
        } else {
            x = 3;
            y = topBarHeight / 2 - lineHeight / 2;
        }
        ScrollText.drawText(title, x, y);

        // вторая подпись — всегда внизу
        if (rotated == 0) {
            x = 3;
            // The vertical position of the bottom labels is computed from topBarHeight.
            y = screenHeight - (topBarHeight / 2 + lineHeight / 2);
        } else {
            x = screenWidth - ScrollText.measureText(leftLabel) - 3;
            y = screenHeight - (topBarHeight / 2 + lineHeight / 2);
        }
        ScrollText.drawText(leftLabel, x, y);

        // третья подпись — внизу, при повороте вверху
        if (rotated == 0) {
            x = screenWidth - ScrollText.measureText(rightLabel) - 3;
            y = screenHeight - (topBarHeight / 2 + lineHeight / 2);
        } else {
            x = screenWidth - ScrollText.measureText(rightLabel) - 3;
            y = topBarHeight / 2 - lineHeight / 2;
        }
        ScrollText.drawText(rightLabel, x, y);
    }

    /** Маппинг тач-координат в виртуальные кнопки: 1 — левая, 2 — правая/назад, 3 — верхняя панель. */
    public static int pollTouchAction() {
        int act = 0;
        // A tap counts only when it lies strictly inside a region. On a 240-wide screen,
        // bottom-bar x from 1 to 119 gives 1, x from 121 to 239 gives 2, and x of 0 or exactly 120
        // gives 0.
        if (pointerY > screenHeight - bottomBarHeight) {
            if (pointerX > 0 && pointerX < screenWidth / 2)        act = 1; // левая половина нижней панели
            else if (pointerX < screenWidth && pointerX > screenWidth / 2) act = 2; // правая половина нижней панели
        } else if (pointerY > 0 & pointerY < topBarHeight) {
            // In rotated mode the left half of the top bar returns 2 (back). Every other top-bar
            // tap returns 3.
            if (rotated != 0 & pointerX < screenWidth / 2) act = 2; // «Назад» в повёрнутом режиме
            else                                         act = 3; // верхняя панель
        }
        // The coordinates are cleared after a hit so one tap gives one action; otherwise the next
        // poll would report the same tap again.
        if (act != 0) { pointerX = 0; pointerY = 0; }
        return act;
    }

    /** Показывает текстовую страницу с прокруткой, автопрокруткой и списком ссылок. */
    public void showText(String pageTitle, String source) throws Exception {
        int textWidth;
        textWidth = screenWidth;
        // In rotated mode the title shares the top bar with the " Назад" label, so that label's
        // width is taken from the space the title may use.
        if (rotated != 0) textWidth -= ScrollText.measureText(" Назад");

        // For an over-long title, the loop finds the first prefix wider than textWidth − 10, keeps
        // one character less and appends "...". If a 30-character prefix is the first wider than
        // 230 px, the title becomes 28 characters plus "...".
        if (ScrollText.measureText(pageTitle) >= textWidth) {
            for (int i = 0; i < pageTitle.length(); i++) {
                if (ScrollText.measureText(pageTitle.substring(0, i)) > textWidth - 10) {
                    pageTitle = pageTitle.substring(0, i - 1) + "...";
                    break;
                }
            }
        }

        // Images from the previous page are dropped so the "[IMG n]" numbering below starts at 0
        // and matches the order of addImage.
        ScrollText.clearImages();
        System.gc();

        String text    = new String();
        String linkUrl;
        Vector labels  = new Vector();
        Vector links   = new Vector();

        boolean autoScroll = false;
        int viewHeight;
        boolean musicWasPlaying = false, hasAnchors = false;
        boolean shouldRedraw;
        int imageIdx = 0;

        TextLineReader.open("/text/" + source);

        // чтение контента построчно
        while (true) {
            // Lines are trimmed, and reading ends only when the reader reports end of stream and
            // the line is "[*end*]", or when a link section hits the "###" pair below.
            String line = TextLineReader.readLine().trim();
            if (TextLineReader.endOfStream == 1 & line.equals("[*end*]")) break;
            shouldRedraw = true;

            // An "[img]" line takes the next line as a file under /img/ and is replaced by a
            // placeholder holding the image's index. The third image on a page becomes "[IMG 2]".
            if (line.toLowerCase().equals("[img]")) {
                String file = TextLineReader.readLine();
                ScrollText.addImage(MediaUtil.loadImage("/img/" + file));
                line = "[IMG " + Integer.toString(imageIdx) + "]";
                imageIdx++;
            }

            // A "[mid]" line and its file name are kept out of the text. With sound on, the
            // current track is replaced and musicWasPlaying is set, so leaving the page restores
            // music.mid.
            if (line.toLowerCase().equals("[mid]")) {
                String midi = TextLineReader.readLine().trim();
                shouldRedraw = false;
                if (soundOn != 0) {
                    MediaUtil.stop();
                    MediaUtil.close();
                    musicWasPlaying = true;
                    MediaUtil.playSound(midi);
                }
            }

            // A "###" line opens a link list of label and target line pairs, which ends at the
            // next "###". A "###" straight after the opening one ends all reading. Link lines are
            // never added to the text, and reading of ordinary lines resumes after the list.
            if (line.trim().equals("###")) {
                line = TextLineReader.readLine().trim();
                if (line.trim().equals("###")) break;
                shouldRedraw = false;
                labels.addElement(line);
                linkUrl = TextLineReader.readLine().trim();
                links.addElement(linkUrl);
                hasAnchors = true;
                while (true) {
                    line = TextLineReader.readLine().trim();
                    if (line.equals("###")) break;
                    linkUrl = TextLineReader.readLine().trim();
                    if (line.equals("###")) break;
                    labels.addElement(line);
                    links.addElement(linkUrl);
                }
            }

            // Each kept line is followed by a space and a carriage-return character, so line
            // boundaries are passed on to wrapText.
            if (shouldRedraw)
                text = text + line + ' ' + String.valueOf('\r');
        }

        TextLineReader.close();

        // вёрстка/вью-порт
        Scrollbar.setPosition(screenWidth, topBarHeight, screenHeight - (topBarHeight + bottomBarHeight));
        // The scrollbar spans the text area between the two bars.
        Scrollbar.setMargin(3);
        drawBackground();
        // The text area is narrowed by half the scrollbar's width so wrapped text keeps clear of
        // it.
        ScrollText.setBounds(0, topBarHeight, screenWidth - Scrollbar.getHalfWidth(),
                screenHeight - (topBarHeight + bottomBarHeight));
        ScrollText.setTextColor(textRed, textGreen, textBlue);
        // wrapText returns the wrapped text's height in pixels. That height sizes the scrollbar
        // and serves as the distance for the jumps to the top and bottom.
        int totalHeight = ScrollText.wrapText(text, 0);
        // The raw text is released once wrapped, since only ScrollText's copy is used from here
        // on.
        text = null; System.gc();
        drawPage(pageTitle, hasAnchors ? 1 : 0, 0, totalHeight);
        viewHeight = screenHeight - (topBarHeight + bottomBarHeight);

        // Input is cleared so the key or tap that opened the page is not taken as a command inside
        // it.
        pointerDown = 0; keyCode = 0; gameAction = 0; lastKey = 0;

        while (true) {
            // — фоновая анимация (авто/ручная)
            if (autoScroll || scrollAction != 0) {
                // While autoscroll is on, each pass moves down by autoScrollSpeed pixels. A pass
                // takes about 5 ms plus the redraw, and a speed of 0 stops the motion.
                if (autoScroll) ScrollText.scrollDown(autoScrollSpeed);

                // When scrolling manually, a drag moves the text by the finger's distance. Going
                // from lastDragY 100 to dragY 130 gives scrollAction 2 and scrollUp(30). When
                // autoscroll is on, each drag event instead changes the speed by one and is
                // consumed.
                switch (scrollAction) {
                    case 2:
                        if (autoScroll) { if (autoScrollSpeed > 0) autoScrollSpeed--; scrollAction = 0; } // авто-скролл: замедление
                        else ScrollText.scrollUp(dragY - lastDragY);
                        // lastDragY follows dragY so the next step measures only the new movement.
                        lastDragY = dragY;
                        break;
                    case 1:
                        if (autoScroll) { autoScrollSpeed++; scrollAction = 0; } // авто-скролл: ускорение
                        else ScrollText.scrollDown(lastDragY - dragY);
                        lastDragY = dragY;
                        break;
                }
                drawPage(pageTitle, hasAnchors ? 1 : 0, ScrollText.getScrollPixels(), totalHeight);
            }

            // Touch is polled on every pass, so a bar tap acts even when no key is down.
            int touchAction = pollTouchAction();

            // In rotated mode, RIGHT acts as up and LEFT as down.
            if (keyCode != 0 || touchAction != 0) {
                // навигация ручным скроллом
                if ((gameAction == UP && rotated == 0) || (gameAction == RIGHT && rotated == 1))
                    if (autoScroll) { if (autoScrollSpeed > 0) autoScrollSpeed--; }
                    else ScrollText.scrollUp(scrollSpeed);

                // These checks are separate ifs, not an else chain, so a key that matches one
                // direction in the current orientation triggers only that direction.
                if ((gameAction == DOWN && rotated == 0) || (gameAction == LEFT && rotated == 1))
                    if (autoScroll) autoScrollSpeed++; else ScrollText.scrollDown(scrollSpeed);

                // Page steps move by one view height and then pause 100 ms, so a held key repeats
                // at a readable pace.
                if ((gameAction == RIGHT && rotated == 0) || (gameAction == DOWN && rotated == 1))
                    if (!autoScroll) { ScrollText.scrollDown(viewHeight); Thread.sleep(100); }

                if ((gameAction == LEFT && rotated == 0) || (gameAction == UP && rotated == 1))
                    if (!autoScroll) { ScrollText.scrollUp(viewHeight); Thread.sleep(100); }

                // Scrolling by the whole text height jumps to the top or the bottom.
                if (lastKey == KEY_NUM3 && !autoScroll) ScrollText.scrollUp(totalHeight);
                if (lastKey == KEY_NUM9 && !autoScroll) ScrollText.scrollDown(totalHeight);

                // вкл/выкл авто-скролл
                if (gameAction == FIRE) {
                    // The key state is cleared so that a held FIRE toggles autoscroll only once
                    // for each press or repeat event.
                    keyCode = 0; gameAction = 0;
                    autoScroll = !autoScroll;
                }
                // A tap on the top bar asks for confirmation before autoscroll is switched on or
                // off.
                if (touchAction == 3) {
                    if (!autoScroll) {
                        if (showConfirm("Включить автоскролл?", 1) != 0) autoScroll = true;
                    } else if (showConfirm("Отключить автоскролл?", 1) != 0) {
                        autoScroll = false;
                    }
                }

                // выход/назад
                if (keyCode == backKey || keyCode == KEY_POUND || touchAction == 2) {
                    // Both return to the caller. A page with links has its caller open the stored
                    // menu again, because its link list replaced the menu's items.
                    if (!hasAnchors) {
                        // Input is cleared, and if this page started its own track, the main
                        // music.mid restarts.
                        gameAction = 0; keyCode = 0; lastKey = 0;
                        if (musicWasPlaying && soundOn != 0) {
                            MediaUtil.stop(); MediaUtil.close(); MediaUtil.playSound("music.mid");
                        }
                    }
                    return;
                }

                // вход в список ссылок
                if (((keyCode == okKey || keyCode == KEY_STAR || touchAction == 1) & hasAnchors)) {
                    // The link list opens only when the page has links.
                    ScrollMenu.reset();
                    // labels and links were appended in pairs, so the menu index of a label is
                    // also the index of its target.
                    for (int i = 0; i < labels.size(); i++) {
                        ScrollMenu.addItem(labels.elementAt(i).toString());
                    }

                    int contentHeight = ScrollMenu.getContentHeight();
                    int listTop    = topBarHeight;
                    int listSpace = screenHeight - (topBarHeight + bottomBarHeight);
                    // This is the number of rows that fit: 256 / 24 gives 10.
                    int visibleRows = listSpace / scrollStep;

                    String backLabel = "Назад";
                    // The list is inset by 5 px on each side and uses the whole area between the
                    // bars.
                    ScrollMenu.setBounds(5, listTop, screenWidth - 10, listSpace);
                    Scrollbar.setPosition(screenWidth, listTop, listSpace);
                    Scrollbar.setMargin(3);

                    drawMenuPage(pageTitle, backLabel, contentHeight, listSpace, visibleRows, 0, null);

                    while (true) {
                        // прокрутка внутри списка
                        if (scrollAction != 0) {
                            // In this list an upward drag (scrollAction 1) selects the next item,
                            // which is the opposite of the mapping in openMenu's loop.
                            if (scrollAction == 1) ScrollMenu.selectNext();
                            if (scrollAction == 2) ScrollMenu.selectPrevious();
                            // One step per drag event, paced at 100 ms as in openMenu.
                            Thread.sleep(100);
                            lastDragY = dragY; scrollAction = 0;
                            drawMenuPage(pageTitle, backLabel, contentHeight, listSpace, visibleRows, 0, null);
                        }

                        touchAction = pollTouchAction();

                        if (keyCode != 0 || touchAction != 0 || pointerDown != 0) {
                            // The press position is passed to ScrollMenu, and wasClicked below
                            // reports whether it landed on an item.
                            if (pointerDown == 1) ScrollMenu.handlePress(pointerX, pointerY);
                            if ((gameAction == UP && rotated == 0) || (gameAction == RIGHT && rotated == 1))
                                ScrollMenu.selectPrevious();
                            if ((gameAction == DOWN && rotated == 0) || (gameAction == LEFT && rotated == 1))
                                ScrollMenu.selectNext();

                            if (gameAction == FIRE || ScrollMenu.wasClicked() == 1) {
                                try {
                                    // The target of the selected link goes to platformRequest. Any
                                    // exception is dropped, so a failed request leaves the list
                                    // open.
                                    NDGE.instance.platformRequest(links.elementAt(ScrollMenu.getSelectedIndex()).toString().trim());
                                } catch (Exception e) { }
                            }

                            // lastKey is tested here because a quick press has already cleared
                            // keyCode on release.
                            if (lastKey == backKey || lastKey == KEY_POUND || touchAction == 2) {
                                // Leaving the list falls through to the drawPage call below, which
                                // repaints the text page.
                                pointerDown = 0; gameAction = 0; lastKey = 0; keyCode = 0;
                                break;
                            }

                            // After any input the list is redrawn and the input state cleared, so
                            // one event gives one step.
                            Thread.sleep(5);
                            drawMenuPage(pageTitle, backLabel, contentHeight, listSpace, visibleRows, 0, null);
                            pointerDown = 0; gameAction = 0; lastKey = 0; keyCode = 0;
                            flushFrame();
                        }
                        // The marquee is painted on every pass, including passes with no input.
                        ScrollMenu.paintSelectionMarquee();
                    }
                }

                // перерисовка страницы, если авто-скролл выключен
                if (!autoScroll)
                    drawPage(pageTitle, hasAnchors ? 1 : 0, ScrollText.getScrollPixels(), totalHeight);

                // lastKey is cleared here, so NUM3 and NUM9 jump only once per press.
                lastKey = 0;
            }
            // The 5 ms sleep paces the polling loop and the autoscroll rate.
            Thread.sleep(5);
        }
    }

    /** Основная отрисовка кадра: просто выводит буфер на сам Canvas. */
    public final void paint(Graphics g) { g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP); }

    // — события клавиатуры/тача
    public final void keyPressed(int keyCode) {
        // lastKey stays set after release until a loop clears it, so even a very short press is
        // seen.
        lastKey = keyCode;
        // getGameAction throws IllegalArgumentException for a key code that is not valid, so in
        // that case the action falls back to 0. keyCode is set last: the reader's loops act as soon
        // as they see it, and clear gameAction after that pass.
        try { gameAction = getGameAction(keyCode); }
        catch (Exception e) { gameAction = 0; }
        ReaderCanvas.keyCode = keyCode;
    }
    public final void keyReleased(int keyCode) {
        // Release clears keyCode and gameAction but leaves lastKey, which the loops test for back
        // and jumps.
        gameAction = 0; ReaderCanvas.keyCode = 0;
    }
    /**
     * A repeat counts as a fresh press, so holding a key keeps scrolling.
     */
    public final void keyRepeated(int keyCode) { keyPressed(keyCode); }

    public final void pointerPressed(int x, int y) {
        pointerDown = 1;
        // In rotated mode, device coordinates are mapped into the landscape buffer. On a 240×320
        // device, screenWidth is 320 and screenHeight 240, so a tap at (10, 300) becomes (20,
        // 230).
        if (rotated == 0) { pointerX = x; pointerY = y; lastDragY = y; }
        else { pointerX = screenWidth - y; pointerY = screenHeight - x; lastDragY = screenHeight - x; }
    }
    public final void pointerReleased(int x, int y) {
        // Lifting the finger clears every pointer field, so no action fires after release.
        pointerDown = 0; dragY = 0; scrollAction = 0; pointerX = 0; pointerY = 0;
    }
    public final void pointerDragged(int x, int y) {
        // The direction is worked out again on each event; a drag with no vertical change leaves
        // scrollAction at 0.
        scrollAction = 0;
        if (rotated == 0) dragY = y;
        else dragY = screenHeight - x;

        // Moving up (a smaller y) gives 1 and moving down gives 2. lastDragY is advanced only by
        // the loops that use these events, so the distance builds up until they do.
        if (dragY < lastDragY) scrollAction = 1;
        else if (dragY > lastDragY) scrollAction = 2;
    }

    /** Завершение приложения. */
    public static void exitApp() {
        // Closes the application through destroyApp(true) on NDGE.instance.
        NDGE.instance.destroyApp(true);
    }

    /** Плавный фейд-ин сплеша при поддержке alpha-level, иначе мгновенно с паузой. */
    public void showSplash(Image splash) throws Exception {
        int w = splash.getWidth(), h = splash.getHeight();

        // The fade runs only when the display reports at least 256 alpha levels.
        if (NDGE.instance.display.numAlphaLevels() >= 256) {
            // The fade has 30 steps, from level 40 to 69, at 80 ms each, which is about 2.4 s.
            // Each step applies setAlpha to the result of the previous step and draws over the
            // last frame without clearing it.
            for (int level = 40; level < 70; level++) {
                splash = MediaUtil.setAlpha(splash, level);
                graphics.drawImage(splash,
                        screenWidth / 2 - w / 2,
                        screenHeight / 2 - h / 2,
                        Graphics.LEFT | Graphics.TOP);
                flushFrame();
                Thread.sleep(80);
                // Any key or touch cuts the fade short.
                if (ReaderCanvas.keyCode != 0 || pointerDown != 0) return;
            }
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(splash,
                    screenWidth / 2 - w / 2,
                    screenHeight / 2 - h / 2,
                    Graphics.LEFT | Graphics.TOP);
            flushFrame();
            // Without the fade the splash is shown for a fixed 1.5 s and cannot be skipped.
            Thread.sleep(1500);
        }
    }

    /** Диалог подтверждения (Да/Нет), возвращает 1 при «Да». */
    public int showConfirm(String message, int withBackground) {
        // Input is cleared first, so the key or tap that opened the dialog is not taken as the
        // answer.
        keyCode = 0; lastKey = 0; pointerDown = 0; pointerX = 0; pointerY = 0; gameAction = 0;
        int result = 0; boolean done = false;

        // withBackground 0 draws the dialog on plain black.
        if (withBackground != 0) drawBackground();
        else { graphics.setColor(0, 0, 0); graphics.fillRect(0, 0, screenWidth, screenHeight); }

        drawSoftKeys();
        ScrollText.drawText(message,
                screenWidth / 2 - ScrollText.measureText(message) / 2,
                screenHeight / 2 - fontHeight);

        // "Да" is the left label and "Нет" the right, which matches touch actions 1 and 2 in the
        // loop below.
        drawSoftLabels("", "Да", "Нет");
        flushFrame();

        while (!done) {
            int touch = pollTouchAction();
            // The loop polls without sleeping until a key or tap arrives, and any other key leaves
            // it running.
            if (keyCode == 0 && touch == 0) continue;

            if (keyCode == okKey || touch == 1) { result = 1; done = true; }
            else if (keyCode == backKey || touch == 2) { result = 0; done = true; }
        }

        // Input is cleared again so the answering key does not carry over to the caller.
        keyCode = 0; lastKey = 0; pointerDown = 0; pointerX = 0; pointerY = 0; gameAction = 0;
        return result;
    }

    /** Общая отрисовка страницы скролл-текста: фон, текст, бары, скроллбар. */
    public void drawPage(String title, int hasAnchors, int scrollOffset, int totalHeight) {
        // The right label is left empty unless the page has links.
        String right = new String();
        if (hasAnchors == 1) right = "Ссылки";

        // The order matters: text first, then bars and clock over its scrolled edges, then the
        // scrollbar and labels on top, and one flush at the end.
        drawBackground();
        ScrollText.paint();
        drawSoftKeys();
        drawClock();
        // The scrollbar is drawn only when the text is taller than the visible area.
        if (totalHeight > screenHeight - (topBarHeight + bottomBarHeight))
            Scrollbar.draw(0, totalHeight, scrollOffset, screenHeight - (topBarHeight + bottomBarHeight));
        drawSoftLabels(title, right, "Назад");
        flushFrame();
    }

    /** Общий рендер списка меню с подписями, скроллбаром и сплеш-иконкой. */
    public void drawMenuPage(String title, String rightLabel, int contentHeight, int listSpace, int visibleRows, int showSplash, Image splash) {
        drawBackground();
        ScrollMenu.paintList();

        // The menu scrollbar counts items, not pixels: the total item count, the top visible index
        // and the number of rows that fit.
        if (contentHeight > listSpace)
            Scrollbar.draw(0, ScrollMenu.getItemCount(), ScrollMenu.topIndex, visibleRows);

        drawSoftKeys();
        drawClock();
        drawSoftLabels(title, "", rightLabel);

        // The splash goes just below the top bar, offset by half a line. openMenu moved listTop
        // down to leave room for it.
        if (showSplash != 0 & splash != null) {
            graphics.drawImage(splash, screenWidth / 2 - splash.getWidth() / 2,
                    topBarHeight + lineHeight / 2, Graphics.LEFT | Graphics.TOP);
            splash = null; System.gc();
        }
        flushFrame();
    }

    /** Загружает меню из файла, рисует список и обрабатывает ввод: навигацию и переходы. */
    public void openMenu(String title, String menuFile) throws Exception {
        // This vector runs parallel to the ScrollMenu items: entry i holds the target of item i.
        Vector links = new Vector();
        String items;
        String label;
        int listTop, listSpace;
        int hasSplash = 0, contentHeight, visibleRows;
        String exitQuestion = "Выйти из программы?";

        keyCode = 0; gameAction = 0; lastKey = 0;
        // A 1×1 placeholder means splash is never null, even for menus without an image.
        Image splash = Image.createImage(1, 1);
        String rightCaption;

        // The root menu's right label says exit, and deeper levels say back.
        if (menuDepth == 0) rightCaption = "Выход";
        else                rightCaption = "Назад";

        // Records this level so run can reopen it after this call returns. Depth 50 and above is
        // not recorded.
        if (menuDepth < 50) { menuTitles[menuDepth] = title; menuFiles[menuDepth] = menuFile; }

        ScrollMenu.reset();
        // The file holds pairs of lines: a label, then a target. A "[img]" label makes its target
        // an image file shown above the list, and "###" on either line of a pair ends the list.
        TextLineReader.open("/sys/" + menuFile);

        while (true) {
            label = TextLineReader.readLine().trim();
            // End of stream is checked straight after the label line, so a final label without a
            // target line is dropped.
            if (TextLineReader.endOfStream == 1) break;

            items = TextLineReader.readLine().trim();
            if (label.toLowerCase().equals("###") || items.toLowerCase().equals("###")) break;

            if (label.toLowerCase().equals("[img]")) {
                hasSplash = 1;
                splash = MediaUtil.loadImage("/img/" + items);
                continue;
            }

            ScrollMenu.addItem(label);
            links.addElement(items);
        }

        TextLineReader.close();

        contentHeight = ScrollMenu.getContentHeight();
        // There are three layouts. With a splash, the list starts below it plus one line: topBar
        // 20, splash 60 and lineHeight 12 give listTop 92. A list taller than the area starts at
        // the top bar. A shorter list is centred, so contentHeight 100 on a 320-pixel screen gives
        // listTop 110.
        if (hasSplash == 1) {
            listTop = topBarHeight + splash.getHeight() + lineHeight;
            listSpace = screenHeight - (topBarHeight + splash.getHeight() + lineHeight + bottomBarHeight);
        } else if (contentHeight >= screenHeight - (topBarHeight + bottomBarHeight)) {
            listTop = topBarHeight;
            listSpace = screenHeight - (topBarHeight + bottomBarHeight);
        } else {
            listTop = screenHeight / 2 - contentHeight / 2;
            listSpace = screenHeight - (topBarHeight + bottomBarHeight);
        }

        visibleRows = listSpace / scrollStep;
        ScrollMenu.setBounds(5, listTop, screenWidth - 10, listSpace);
        // Restores the item last chosen at this depth, so returning from a page or submenu keeps
        // the cursor in place.
        ScrollMenu.selectIndex(menuSelection[menuDepth]);
        Scrollbar.setPosition(screenWidth, listTop, listSpace);
        Scrollbar.setMargin(3);

        drawMenuPage(title, rightCaption, contentHeight, listSpace, visibleRows, hasSplash, splash);

        int actionCode;

        while (true) {
            if (scrollAction != 0) {
                // Here an upward drag selects the previous item, with a 100 ms pause so each drag
                // event moves one step.
                if (scrollAction == 1) ScrollMenu.selectPrevious();
                if (scrollAction == 2) ScrollMenu.selectNext();
                Thread.sleep(100);
                lastDragY = dragY; scrollAction = 0;
                drawMenuPage(title, rightCaption, contentHeight, listSpace, visibleRows, hasSplash, splash);
            }

            actionCode = pollTouchAction();

            if (keyCode != 0 || actionCode != 0 || pointerDown != 0) {
                if (pointerDown == 1) ScrollMenu.handlePress(pointerX, pointerY);

                if ((gameAction == UP && rotated == 0) || (gameAction == RIGHT && rotated == 1))
                    ScrollMenu.selectPrevious();

                if ((gameAction == DOWN && rotated == 0) || (gameAction == LEFT && rotated == 1))
                    ScrollMenu.selectNext();

                if (gameAction == FIRE || ScrollMenu.wasClicked() == 1) {
                    int buttonCode = ScrollMenu.getSelectedIndex();
                    items = ScrollMenu.getSelectedItem();
                    // The choice is stored before leaving, so reopening this level selects the
                    // same item.
                    menuSelection[menuDepth] = buttonCode;

                    // A target of "[exit]" in any letter case asks before closing the application.
                    if (links.elementAt(buttonCode).toString().toLowerCase().trim().equals("[exit]")) {
                        if (showConfirm(exitQuestion, 1) != 0) exitApp();
                    } else if (((String)links.elementAt(buttonCode)).endsWith(".mnu")) {
                        menuDepth++;
                        openMenu(items, (String)links.elementAt(buttonCode));
                        // The submenu returned to have the menu at menuDepth opened again.
                        return;
                    } else {
                        // Any other target is taken as a text file under /text/.
                        showText(items, links.elementAt(buttonCode).toString());
                        // showText moved the scrollbar and a page's link list may have replaced the
                        // items, so run opens this menu again.
                        return;
                    }
                }

                // Back at the root asks whether to quit. Deeper down, it clears this level's saved
                // selection, pops one level and returns so run reopens the parent.
                if (lastKey == backKey || lastKey == KEY_POUND || actionCode == 2) {
                    if (menuDepth == 0) {
                        if (showConfirm(exitQuestion, 1) != 0) exitApp();
                    } else {
                        menuSelection[menuDepth] = 0; menuDepth--;
                        // The depth is clamped so the stack index stays within 0 to 50.
                        if (menuDepth < 0 || menuDepth > 50) menuDepth = 0;
                        return;
                    }
                }

                // '0' toggles rotation. The same menu is then opened again by run so the layout is
                // recalculated for the swapped size.
                if (lastKey == KEY_NUM0) {
                    toggleRotation();
                    menuSelection[menuDepth] = ScrollMenu.getSelectedIndex();
                    return;
                }

                // After handling input the list is redrawn and the input cleared, so one event
                // gives one step.
                drawMenuPage(title, rightCaption, contentHeight, listSpace, visibleRows, hasSplash, splash);
                pointerDown = 0; lastKey = 0; keyCode = 0; gameAction = 0;
            }
            Thread.sleep(5);
            // The selection marquee runs between events.
            ScrollMenu.paintSelectionMarquee();
        }
    }

    /** Точка входа потока: считывает настройки, проверяет целостность, загружает ресурсы, показывает логотип и открывает главное меню. */
    public void run() {
        try {
            String tamperMessage = "Попытка взлома!";
            String backgroundLine, textLine, menuFillLine, menuBorderLine, highlightLine, clockOutlineLine;
            String brightnessLine, scrollSpeedLine, autoScrollLine;
            char backgroundFlag, musicFlag;
            // settings.txt is read in a fixed line order: six colour lines (background, text, menu
            // fill, menu border, highlight, clock outline), a three-digit brightness, the
            // background flag, the music flag, then the two-character scroll speed and autoscroll
            // speed.
            TextLineReader.open("/sys/settings.txt");
            PackedResources.open("font/sys.dat", 0);

            backgroundLine = TextLineReader.readLine().substring(0, 11); // фон
            textLine = TextLineReader.readLine().substring(0, 11); // текст
            menuFillLine = TextLineReader.readLine().substring(0, 11); // цвет меню: заливка выбранной строки
            menuBorderLine = TextLineReader.readLine().substring(0, 11); // цвет меню: рамка выбранной строки
            highlightLine = TextLineReader.readLine().substring(0, 11); // подсветка
            clockOutlineLine = TextLineReader.readLine().substring(0, 11); // обводка часов
            brightnessLine = TextLineReader.readLine().substring(0, 3);  // brightness
            backgroundFlag = TextLineReader.readLine().charAt(0); // 'y' — фон
            musicFlag = TextLineReader.readLine().charAt(0); // 'y' — музыка
            scrollSpeedLine = TextLineReader.readLine().substring(0, 2);
            autoScrollLine = TextLineReader.readLine().substring(0, 2);
            TextLineReader.close();

            // If the second character of a two-character field is a space, only the first is
            // parsed: "5 " gives 5 and "12" gives 12.
            scrollSpeed = Integer.parseInt(scrollSpeedLine.charAt(1) == ' ' ? scrollSpeedLine.substring(0, 1) : scrollSpeedLine);
            autoScrollSpeed = Integer.parseInt(autoScrollLine.charAt(1) == ' ' ? autoScrollLine.substring(0, 1) : autoScrollLine);
            int brightness = Integer.parseInt(brightnessLine);

            // разбор цветов через parseRgb
            parseRgb(backgroundLine); bgRed = colorRed; bgGreen = colorGreen; bgBlue = colorBlue;
            parseRgb(textLine); textRed = colorRed; textGreen = colorGreen; textBlue = colorBlue;
            parseRgb(highlightLine); highlightRed = colorRed; highlightGreen = colorGreen; highlightBlue = colorBlue;
            parseRgb(clockOutlineLine); clockOutlineRed = colorRed; clockOutlineGreen = colorGreen; clockOutlineBlue = colorBlue;
            parseRgb(menuFillLine); menuFillRed = colorRed; menuFillGreen = colorGreen; menuFillBlue = colorBlue;
            parseRgb(menuBorderLine); menuBorderRed = colorRed; menuBorderGreen = colorGreen; menuBorderBlue = colorBlue;

            // The back and OK key codes come from SettingsReader, and every loop compares keyCode
            // or lastKey against them.
            SettingsReader.load();
            backKey = SettingsReader.getBackKey();
            okKey   = SettingsReader.getOkKey();
            PackedResources.setKey(String.valueOf(' '), 0);

            // заставка
            Image splashImage = PackedResources.readImage(0);
            // контроль целостности
            String checkEntry = PackedResources.readString(1, 0);
            // The entry is split at its first '|': the trimmed text before it is the expected
            // prefix, and the trimmed text after it names an application property.
            String expectedPrefix = checkEntry.substring(0, checkEntry.indexOf('|')).trim();
            String propertyName = checkEntry.substring(checkEntry.indexOf('|') + 1, checkEntry.length()).trim();
            // When the property's value does not start with the expected prefix, the warning
            // screen below runs instead of the reader.
            if (!NDGE.instance.getAppProperty(propertyName).startsWith(expectedPrefix)) {
                // i is decremented before each draw, so the screen counts 5 down to 0, once per
                // second, and then exitApp is called.
                int i = 6;
                while (true) {
                    if (i >= 1) i--;
                    else exitApp();
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(tamperMessage,
                            screenWidth / 2 - font.stringWidth(tamperMessage) / 2,
                            screenHeight / 2 - fontHeight,
                            Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString(Integer.toString(i),
                            screenWidth - font.stringWidth(Integer.toString(i)),
                            screenHeight - fontHeight,
                            Graphics.LEFT | Graphics.TOP);
                    flushFrame(); Thread.sleep(1000);
                }
            }

            // фон
            if (backgroundFlag == 'y') {
                // The background has its brightness adjusted first and is then stretched to the
                // portrait screen when its size differs.
                background = MediaUtil.loadImage("/img/fon.png");
                background = MediaUtil.adjustBrightness(background, brightness);
                if (background.getWidth() != screenWidth || background.getHeight() != screenHeight)
                    background = MediaUtil.scaleImage(background, screenWidth, screenHeight);

                // The rotated background is fitted to the swapped size, because it is drawn into
                // the landscape buffer.
                backgroundRotated = MediaUtil.loadImage("/img/fon_rotate.png");
                backgroundRotated = MediaUtil.adjustBrightness(backgroundRotated, brightness);
                if (backgroundRotated.getWidth() != screenHeight || backgroundRotated.getHeight() != screenWidth)
                    backgroundRotated = MediaUtil.scaleImage(backgroundRotated, screenHeight, screenWidth);

                hasBackground = 1;
            }

            // бары
            topBar = MediaUtil.loadImage("/img/soft_1.png");
            // Each bar is widened only when it is narrower than the screen, and its height is
            // kept.
            if (topBar.getWidth() < screenWidth) topBar = MediaUtil.scaleImage(topBar, screenWidth, topBar.getHeight());

            bottomBar = MediaUtil.loadImage("/img/soft_2.png");
            if (bottomBar.getWidth() < screenWidth) bottomBar = MediaUtil.scaleImage(bottomBar, screenWidth, bottomBar.getHeight());

            // On screens taller than 320 px both bars are doubled in height.
            if (screenHeight > 320) {
                topBar    = MediaUtil.scaleImage(topBar, screenWidth, topBar.getHeight() * 2);
                bottomBar = MediaUtil.scaleImage(bottomBar, screenWidth, bottomBar.getHeight() * 2);
            }

            // The bar heights are taken after scaling, and all the layout math above and below the
            // content uses them.
            topBarHeight    = topBar.getHeight();
            bottomBarHeight = bottomBar.getHeight();

            // лого
            logoImage = MediaUtil.loadImage("/img/logo.png");
            // The logo is stretched to fill the screen whenever its size differs from it.
            if (logoImage.getWidth() != screenWidth || logoImage.getHeight() != screenHeight)
                logoImage = MediaUtil.scaleImage(logoImage, screenWidth, screenHeight);

            // скроллбар/шрифты
            Scrollbar.setImage(MediaUtil.loadImage("/img/scroll.png"));
            // ScrollText is set up with its glyph set, font file and text colours before anything
            // is drawn through it.
            ScrollText.initialize(1);
            ScrollText.selectGlyphSet(0);
            ScrollText.loadFont("/font/font");
            ScrollText.setFillColor(255, textRed, textGreen, textBlue);
            ScrollText.setTextColor(textRed, textGreen, textBlue);
            // lineHeight is the loaded font's glyph height. It is used for label centring, the
            // clock position and the menu row height.
            lineHeight = ScrollText.getGlyphHeight();

            // цвета меню
            ScrollMenu.setColors(menuBorderRed, menuBorderGreen, menuBorderBlue, menuFillRed, menuFillGreen, menuFillBlue);
            showSplash(splashImage); // показывает заставку

            // audio switch
            if (musicFlag == 'y') {
                // soundOn takes the answer as 1 or 0. Without the music flag it stays 0, so no
                // track is ever played.
                soundOn = showConfirm("Включить звук?", 0);
                if (soundOn != 0) MediaUtil.playSound("music.mid");
            }
            splashImage = null;

            // лого
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage,
                    screenWidth / 2 - logoImage.getWidth() / 2,
                    screenHeight / 2 - logoImage.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
            // The logo is shown on black for 1.5 s before the menu opens.
            flushFrame(); Thread.sleep(1500);

            // шаг прокрутки
            if (hasPointerEvents()) scrollStep = lineHeight * 2;
            else scrollStep = lineHeight + 2;

            // Rows are taller on touch devices to make them easier to tap. With lineHeight 12, a
            // row is 24 px with pointer events and 14 px without.
            ScrollMenu.setItemHeight(scrollStep);
            System.gc();
            // This first call opens the root menu at depth 0.
            openMenu("Меню", "main.mnu");
            // openMenu returns when the menu at menuDepth is to be opened again: after back, a
            // turn of the screen or a page. Opening it here keeps the stack from growing.
            while (true) openMenu(menuTitles[menuDepth], menuFiles[menuDepth]);

        } catch (Exception e) { }
    }
}
