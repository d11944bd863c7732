/*
 * Runs a full-screen MIDP canvas that shows a scaled splash image, loads bitmap fonts, UI images,
 * per-book page counts and key codes, and then hands painting and input to one current screen
 * object. The current screen turns key presses, taps and its own returned codes into action codes:
 * negative codes open, refresh or close screens, and codes above 99000 open a page. Each switch
 * disposes the old screen first. A stack of Integer codes records how to rebuild earlier screens;
 * goBack pops it and rebuilds from the new top, exiting when it empties. A background thread
 * started by showNotify repaints every 30 ms, hands finished search scans to the event thread and
 * expires toasts, and most state is static so other classes can read and set it.
 */
package main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
    private static KetabeHamrah midlet = null;
    /**
     * Identifies the kind of the current screen; keyPressed and pointerPressed rely on it, for
     * example 11 for ListMenu, 1 for TextReader, 2 for TextInputScreen and 9 for the note list.
     */
    private static byte screenId = 0;
    private Image splashImage = null;
    private ResourceScanner scanner;
    public static int selectedRow;
    public static short[] chapterStarts;
    /**
     * False while the splash is shown; keys, taps and drags are ignored then, and paint covers the
     * screen with white while it stays false.
     */
    public static boolean inputEnabled = true;
    /**
     * The current screen; it is disposed and set to null before each replacement is built.
     */
    private SettingsStore screen;
    public static int slideInX = 0;
    public static int hitCount = 0;
    /**
     * Search results, each entry holding book number, page number and then that page's values, as
     * openPageScreen reads them.
     */
    public static int[][] hits = new int[0][];
    public static byte[][] hitTexts = new byte[0][];
    /**
     * Paint shows it as pages done out of pageCounts[currentBook]; run treats any positive value
     * while searching as a finished scan.
     */
    public static int scanDone = 0;
    public static byte readingMode = 0;
    static boolean searching = false;
    /**
     * Holds Integer codes as goBack decodes them: -1 text input, -2 result list, -15 bookmarks,
     * -16 notes, -10 list menu, above 99000 a page, and zero or positive values below that a book
     * reader chapter.
     */
    public static Stack screenStack = new Stack();
    /**
     * Page count per book, read as three shorts from /prop/props; currentBook indexes it, so it
     * must stay within 0 to 2.
     */
    public static short[] pageCounts = new short[3];
    private boolean progressVisible = false;
    static byte[] searchQuery = new byte[0];
    private boolean alive = false;
    static int currentPage = 0;
    static int[][] uiFont;
    static int[][] textFont;
    static int[][] symbolFont;
    static int headerHeight = 30;
    static Image headerLeftImage = null;
    static Image headerTileImage = null;
    static Image headerRightImage = null;
    static Image footerCenterImage = null;
    static Image footerSeparatorImage = null;
    static Image footerTileImage = null;
    static Image buttonImage = null;
    static Image imageKeyDown = null;
    static Image imageKeySoft = null;
    static Image imageKeyLeft = null;
    static Image imageKeyRight = null;
    static Image imageKeyEnter = null;
    static Image imageFi = null;
    static Image imageSi = null;
    static Image imageGoi = null;
    static Image imageBi = null;
    static Image imageNi = null;
    static Image imageAmi = null;
    static Image imageAbi = null;
    static Image imageRi = null;
    static Image imageEi = null;
    static Image imageF = null;
    static Image imageS = null;
    static Image imageGo = null;
    static Image imageB = null;
    static Image imageN = null;
    static Image imageAb = null;
    static Image imageAm = null;
    static Image imageR = null;
    static Image imageE = null;
    static Image imageFis = null;
    static Image imageSis = null;
    static Image imageGois = null;
    static Image imageBis = null;
    static Image imageNis = null;
    static Image imageAmis = null;
    static Image imageAbis = null;
    static Image imageRis = null;
    static Image imageEis = null;
    static int uiFontHeight = 0;
    static int textFontHeight = 0;
    static int symbolFontHeight = 0;
    public static int slideInY = 0;
    public static byte textFontFace = 0;
    public static byte textFontSize = 0;
    public static byte lineSpacing = 0;
    public static byte uiFontSize = 0;
    /**
     * Stays -1 until init finishes; paint shows the splash only once it is set, so the 3 second
     * timer counts from the end of loading.
     */
    private long splashStart = -1L;
    /**
     * Size of the loaded UI font; the initial -1 makes the first loadUiFont call load.
     */
    private byte loadedUiFontSize = -1;
    /**
     * RGB currently baked into the uiFont glyphs; 0 after a fresh load, when glyph pixels carry
     * alpha only.
     */
    private static int tintColor = 0;
    public static byte[] sectionTitle = null;
    private String errorMessage = "noerror";
    /**
     * Set by the first key press or pointer release, which is consumed; the splash stays until
     * this is set and 3 seconds have passed.
     */
    private boolean started = false;
    private boolean frameDrawn = false;
    public static int currentBook = 0;
    public static int savedBook = 0;
    public static boolean searchAllBooks = true;
    public static byte[][] bookTitles = null;
    public static byte[] toastText = null;
    public static long toastTime = 0;
    /**
     * Measured after a collection in the constructor; init prints the drop in free memory since
     * then.
     */
    private long freeMemoryAtStart;
    /**
     * Static fields are initialised in textual order, so this instance must stay below
     * textFontFace..uiFontSize and readingMode. Otherwise their "= 0" initialisers would run after the
     * constructor and wipe the values it loads.
     */
    private static final MainCanvas instance = new MainCanvas();
    /**
     * Platform key codes, filled from platform detection near the end of init.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int optionKey;
    public static int clearKey;
    public static int backKey;
    private static String platformName;

    public final void paint(Graphics g)
    {
        // Once a normal frame has been drawn, every later paint re-enables input and drops the
        // splash image so it can be collected.
        if (frameDrawn)
        {
            inputEnabled = true;
            splashImage = null;
        }

        // The splash stays while its image exists and either no key has arrived yet or fewer than
        // 3000 ms have passed since init finished, so leaving it needs both the first input and 3
        // seconds.
        if (splashStart != -1L && splashImage != null && (!started || System.currentTimeMillis() - splashStart < 3000L))
        {
            inputEnabled = false;
            g.setColor(0, 78, 133);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Anchor 0 is treated as top-left, so these offsets are the top-left corner that
            // centres the image.
            g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, 0);
        }
        else
        {
            // Reaching this branch marks the first normal frame, which the check at the top of the
            // next paint uses.
            frameDrawn = true;
            splashImage = null;
            slideInX = 0;
            slideInY = 0;
            screen.paint(g);

            // Draw loading indicator if visible
            if (progressVisible)
            {
                int done = scanDone;
                int width = getWidth();
                int height = getHeight();
                short total = pageCounts[currentBook];

                // Draw loading card
                setTint(16777215);
                g.setColor(2236962);
                g.fillRoundRect(5, height - uiFontHeight * 3 - 20, width - 10, uiFontHeight * 3 + 30, 10, 10);
                g.setColor(15658734);
                g.drawRoundRect(5, height - uiFontHeight * 3 - 20, width - 10, uiFontHeight * 3 + 30, 10, 10);

                // Draw progress bar background and fill
                g.setColor(14872302);
                g.fillRoundRect(20, height - uiFontHeight - uiFontHeight - 20, width - 40, 8, 4, 4);
                g.setColor(5284078);
                // pageCounts[currentBook] is the divisor here and must be positive. With 25 done
                // of 100 on a 240-wide screen, the bar is 50 px and the label reads 25%.
                g.fillRoundRect(20, height - uiFontHeight - uiFontHeight - 20, done * (width - 40) / total, 8, 4, 4);

                // Draw percentage and labels using codepoint arrays
                int percent = done * 100 / total;
                PageNumberPad.drawText(g, percent + "%", 20, height - uiFontHeight - uiFontHeight - 10, width, height, 0);

                int[] infoCodes = new int[]{156, 145, 171};
                PageNumberPad.drawIntGlyphs(g, infoCodes, height - uiFontHeight, width - 5, (byte)3, 1, width, height, 0, 0);

                int[] spinnerCodes = new int[]{106, 110, 242, 100, 79, 154, 242, 96, 117, 89, 97, 171, 242, 8, 8, 8};
                PageNumberPad.drawIntGlyphs(g, spinnerCodes, height - uiFontHeight * 3 - 20, width - uiFontHeight, (byte)3, 1, width, height, 0, 0);
            }

            // Draw blocking overlay if input disabled
            if (!inputEnabled)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0);
            }
        }

        // Draw toast notification at the end
        if (toastText != null)
        {
            setTint(16777215);
            g.setColor(1530528);
            g.fillRoundRect(10, getHeight() - 80, getWidth() - 20, uiFontHeight, 10, 10);
            PageNumberPad.drawGlyphRow(g, toastText, getHeight() - 80, getWidth() / 2, 3);
        }
    }

    /**
     * Runs during class initialisation through the static instance field, and reads the five
     * stored settings into the static fields that the font loaders in init then use.
     */
    public MainCanvas()
    {
        // Collecting first keeps garbage out of the free-memory reading taken next.
        System.gc();
        freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        setFullScreenMode(true);
        textFontFace = SettingsStore.loadRecord(1);
        textFontSize = SettingsStore.loadRecord(2);
        lineSpacing = SettingsStore.loadRecord(3);
        uiFontSize = SettingsStore.loadRecord(4);
        readingMode = SettingsStore.loadRecord(5);
    }

    /**
     * Called once with the midlet; the steps run in order: splash, fonts, images, page counts, key
     * codes, stores, then the first screen. Each block catches its own failures so later steps
     * still run.
     */
    public final void init(KetabeHamrah midlet)
    {
        this.midlet = midlet;

        try
        {
            // Load and scale background image
            int width = getWidth();
            int height = getHeight();
            if (width * 320 / 240 > height) width = height * 240 / 320;
            if (height * 240 / 320 > width) height = width * 320 / 240;

            // Resize image
            Image src = Image.createImage("/images/in.png");
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            Image resized = Image.createImage(width, srcH);
            Graphics gfx = resized.getGraphics();
            int step = (srcW << 16) / width;
            int offset = step / 2;
            for (int x = 0; x < width; x++) {
                gfx.setClip(x, 0, 1, srcH);
                // Anchor 20 is TOP|LEFT.
                gfx.drawImage(src, x - (offset >> 16), 0, 20);
                offset += step;
            }

            // Resize again vertically
            Image finalImg = Image.createImage(width, height);
            gfx = finalImg.getGraphics();
            int stepV = (srcH << 16) / height;
            int offsetV = stepV / 2;
            for (int y = 0; y < height; y++) {
                gfx.setClip(0, y, width, 1);
                gfx.drawImage(resized, 0, y - (offsetV >> 16), 20);
                offsetV += stepV;
            }

            splashImage = finalImg;
            repaint();
        }
        catch (Exception ignore) {}

        alive = true;

        // Load the UI font
        loadUiFont();

        // Load the text font
        loadTextFont();

        // Load the symbol font
        try
        {
            // Load the symbol font from resource
            InputStream dis = getClass().getResourceAsStream("/fonts/1/e");

            // Read glyph count
            int glyphCount = dis.read() * 255 + dis.read();
            symbolFontHeight = (byte)dis.read();
            symbolFont = new int[glyphCount][];

            // Read glyphs
            for (int i = 0; i < glyphCount; i++)
            {
                // Read glyph width and position
                int width = dis.read();
                int[] glyph = new int[width * symbolFontHeight];
                int pos = dis.read() * width;

                // Read alpha values
                int runCount = dis.read() * 255 + dis.read();
                for (int j = 0; j < runCount; j++)
                {
                    glyph[pos++] = dis.read() << 24;
                }

                symbolFont[i] = glyph;
            }

            dis.close();
        }
        catch (Exception e)
        {
            // Errors are appended to errorMessage and loading continues with the next resource.
            errorMessage = errorMessage + e.toString();
        }

        // Load main UI images
        try
        {
            headerLeftImage = Image.createImage("/images/main/01");
            headerRightImage = Image.createImage("/images/main/00");
            headerTileImage = Image.createImage("/images/main/02");
            footerCenterImage = Image.createImage("/images/main/05");
            footerSeparatorImage = Image.createImage("/images/main/03");
            footerTileImage = Image.createImage("/images/main/04");
            imageKeyDown = Image.createImage("/images/main/kd");
            imageKeySoft = Image.createImage("/images/main/ks");
            imageKeyLeft = Image.createImage("/images/main/kl");
            imageKeyRight = Image.createImage("/images/main/kr");
            imageKeyEnter = Image.createImage("/images/main/ke");
            imageFi = Image.createImage("/images/m/fi");
            imageSi = Image.createImage("/images/m/si");
            imageGoi = Image.createImage("/images/m/goi");
            imageBi = Image.createImage("/images/m/bi");
            imageNi = Image.createImage("/images/m/ni");
            imageAmi = Image.createImage("/images/m/ami");
            imageAbi = Image.createImage("/images/m/abi");
            imageRi = Image.createImage("/images/m/ri");
            imageEi = Image.createImage("/images/m/ei");
            imageF = Image.createImage("/images/m/f");
            imageS = Image.createImage("/images/m/s");
            imageGo = Image.createImage("/images/m/go");
            imageB = Image.createImage("/images/m/b");
            imageN = Image.createImage("/images/m/n");
            imageAm = Image.createImage("/images/m/am");
            imageAb = Image.createImage("/images/m/ab");
            imageR = Image.createImage("/images/m/r");
            imageE = Image.createImage("/images/m/e");
            imageFis = Image.createImage("/images/m/fis");
            imageSis = Image.createImage("/images/m/sis");
            imageGois = Image.createImage("/images/m/gois");
            imageBis = Image.createImage("/images/m/bis");
            imageNis = Image.createImage("/images/m/nis");
            imageAmis = Image.createImage("/images/m/amis");
            imageAbis = Image.createImage("/images/m/abis");
            imageRis = Image.createImage("/images/m/ris");
            imageEis = Image.createImage("/images/m/eis");

            // Prerender the soft key button image
            buttonImage = Image.createImage(60, 23);
            Graphics gg = buttonImage.getGraphics();
            PageNumberPad.drawButtonBackground(gg, 23);
        }
        catch (Exception e)
        {
            System.out.println("error = " + e.toString());
        }

        // Load properties file
        DataInputStream dis = null;
        try
        {
            // DataInputStream reads big-endian shorts, one page count per book.
            dis = new DataInputStream(getClass().getResourceAsStream("/prop/props"));
            pageCounts[0] = dis.readShort();
            pageCounts[1] = dis.readShort();
            pageCounts[2] = dis.readShort();
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        // Closed in its own try so a failed read still reaches the close.
        try
        {
            if (dis != null) dis.close();
        }
        catch (Exception ignore) {}

        // Initialize platform-specific key mappings
        platformName = platform.detectPlatform();
        leftSoftKey = platform.getLeftSoftKey(platformName);
        rightSoftKey = platform.getRightSoftKey(platformName);
        optionKey = platform.getOptionKey(platformName);
        clearKey = platform.getClearKey(platformName);
        backKey = platform.getBackKey(platformName);

        System.out.println("size of objects = " + (freeMemoryAtStart - Runtime.getRuntime().freeMemory()));
        System.out.println("momory used = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        // Creates the bookmark and note stores only if they do not exist yet.
        if (!PageNumberPad.bookmarkStoreExists())
            PageNumberPad.createBookmarkStore();
        if (!NoteStore.storeExists())
            NoteStore.createStore();
        // Result arrays are sized to the current book's page count plus one.
        hits = new int[pageCounts[currentBook] + 1][];
        hitTexts = new byte[pageCounts[currentBook] + 1][];

        // Initialize main screen
        screenStack.push(new Integer(0));
        slideInX = -getWidth();
        // The reader starts with chapter -1, the same value goBack uses when chapterStarts is
        // null.
        screen = new BookReader(-1, getWidth(), getHeight());

        slideInY = getHeight();
        // Set last, so paint begins using the splash and its timer only after loading is done.
        splashStart = System.currentTimeMillis();
    }

    /**
     * Maps the key, asks the current screen for an action code and performs it; keyRepeated and
     * pointerReleased feed into it, and pointerPressed sends -6 and -7 for the soft key strip.
     */
    protected final void keyPressed(int keyCode)
    {
        // The first key is consumed and only ends the splash's wait for input.
        if (!started)
        {
            started = true;
            return;
        }

        int key = PageNumberPad.mapKeyCode(keyCode);
        if (!inputEnabled)
        {
            return;
        }

        int action = screen.getKeyAction(key);

        switch (action)
        {
            // Each screen switch disposes the old screen before creating the new one and pushes
            // the code that goBack pops when leaving it.
            case -25: // Scroll view
                screenStack.push(new Integer(-21));
                screen.dispose();
                screen = null;
                screen = new ScrollView(this.getWidth(), getHeight());
                screenId = 14;
                break;

            case -24: // Text page
                screenStack.push(new Integer(-21));
                screen.dispose();
                screen = null;
                screen = new TextPageScreen(this.getWidth(), getHeight());
                screenId = 13;
                break;

            case -23: // Book page
                screenStack.push(new Integer(20));
                screen.dispose();
                screen = null;
                screen = new BookPageScreen(this.getWidth(), getHeight());
                screenId = 12;
                break;

            case -22: // Exit
                midlet.exitApp();
                break;

            case -21: // Note list
                screenStack.push(new Integer(-16));
                screen.dispose();
                screen = null;
                openNoteList();
                break;

            case -20: // Bookmark list
                screenStack.push(new Integer(-15));
                screen.dispose();
                screen = null;
                openBookmarkList();
                break;

            // Options and the list menu push nothing, so the stack top still describes the screen
            // shown before them and Back pops that entry.
            case -19: // Options
                screen.dispose();
                screen = null;
                screen = new OptionsScreen(this.getWidth(), getHeight());
                screenId = 10;
                break;

            // Pushing 0 and going back pops it again and rebuilds the screen the current top
            // describes, a refresh in place.
            case -18: // Rebuild the screen on top of the stack
                screenStack.push(new Integer(0));
                goBack();
                break;

            // run acts on a scan only while searching is true, so clearing it here makes a late
            // scan result be ignored.
            case -12: // Cancel loading
                searching = false;
                hitCount = 0;
                progressVisible = false;
                scanDone = 0;
                break;

            case -11: // Start the search scan
                // Start new search scan thread
                searching = true;
                // The scan reports back through scanDone and hitCount; run() notices
                // completion while loading is true.
                scanner = new ResourceScanner(searchQuery);
                // Room for up to 100 result entries, the same limit openPageScreen searches.
                scanner.hits = new int[100][];
                scanner.hitTexts = new byte[100][];
                new Thread(scanner).start();
                progressVisible = true;
                break;

            case -10: // List menu
                screen.dispose();
                screen = null;
                screen = new ListMenu(getWidth(), getHeight());
                screenId = 11;
                break;

            case -9: // Return to the previous stacked chapter
                // Requires the current screen to be a BookReader and at least two stack entries,
                // since one is popped and the next is read.
                screenStack.pop();
                int target = ((Integer)screenStack.peek()).intValue();
                ((BookReader)screen).openChapter(target);
                break;

            case -8:
            case -7:
            case -6:
                break;

            case -5: // Text input
                // Drops earlier text input and result list entries so Back from here does not
                // return to old results, then records this text input screen.
                screenStack.removeElement(new Integer(-1));
                screenStack.removeElement(new Integer(-2));
                screenStack.push(new Integer(-1));
                screen.dispose();
                screen = null;
                screen = new TextInputScreen(this.getWidth(), getHeight());
                screenId = 2;
                break;

            case -4: // Compose screen for the current page
                screenId = 4;
                screenStack.push(new Integer(-3));
                screen.dispose();
                screen = null;
                // The compose screen gets the stored note for the current page of the current
                // book.
                screen = new ComposeScreen(currentPage, NoteStore.loadNote(currentPage, currentBook), this.getWidth(), getHeight(), (byte)0, 250);
                break;

            case -3:
                break;

            case -2: // Back
                goBack();
                break;

            case -1:
                break;

            default:
                // Values above 99000 encode a page; 99012 opens page 12, and the raw value is
                // pushed so goBack can reopen it.
                if (action > 99000)
                {
                    screen.dispose();
                    screen = null;
                    screenStack.push(new Integer(action));
                    currentPage = action - 99000;
                    openPageScreen();
                }
                else if (screenId == 9)
                {
                    screen.dispose();
                    screen = null;
                    screenId = 4;
                    screenStack.push(new Integer(-3));
                    currentPage = action;
                    screen = new ComposeScreen(currentPage, NoteStore.loadNote(currentPage, currentBook), this.getWidth(), getHeight(), (byte)0, 250);
                }
                break;

            case -13: // Reload the text font and update the text reader
                loadTextFont();
                ((TextReader)screen).resetView();
                // intentional fall-through to case -17
            case -17: // Reload fonts and rebuild the screen on top of the stack
                loadUiFont();
                loadTextFont();
                screenStack.push(new Integer(0));
                goBack();
                break;
        }
    }

    /**
     * Repeats only keys that map to -1 through -4; the raw code is passed on, so keyPressed maps
     * it again.
     */
    protected final void keyRepeated(int keyCode)
    {
        int action = PageNumberPad.mapKeyCode(keyCode);
        if (action < 0 && action > -5)
        {
            keyPressed(keyCode);
        }
    }

    /**
     * Taps in the bottom 25 px act as soft keys unless the current screen shows an input pad or
     * dialog; other taps go to the screen.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (!started)
        {
            return;
        }

        if (!inputEnabled)
        {
            return;
        }

        boolean isTextInput = false;
        if (screenId == 11)
        {
            isTextInput = ((ListMenu)screen).padOpen;
        }
        else if (screenId == 1)
        {
            isTextInput = ((TextReader)screen).dialogOpen;
        }
        else if (screenId == 2)
        {
            isTextInput = ((TextInputScreen)screen).keyboardVisible;
        }
        else if (screenId == 5 || screenId == 4)
        {
            // Screens 4 and 5 always count as text input, so taps in the bottom strip reach them
            // directly.
            isTextInput = true;
        }

        if (this.getHeight() - y < 25 && !isTextInput)
        {
            // On a 240-wide screen, x below 80 sends -6 and x above 160 sends -7; a tap in the
            // middle third of the strip is dropped.
            if (x < this.getWidth() / 3)
            {
                keyPressed(-6);
                return;
            }

            if (x > 2 * this.getWidth() / 3)
            {
                keyPressed(-7);
                return;
            }
        }
        else
        {
            screen.pointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        // A first pointer release, like a first key, only marks the app as started.
        if (!started)
        {
            started = true;
            return;
        }

        if (!inputEnabled)
        {
            return;
        }

        // The screen's returned code goes through keyPressed, where it is mapped like a key code.
        keyPressed(screen.pointerReleased(x, y));
    }

    protected final void pointerDragged(int x, int y)
    {
        if (!inputEnabled)
        {
            return;
        }

        if (screen != null)
            screen.pointerDragged(x, y);
    }

    /**
     * Loops while alive, repainting every 30 ms; showNotify starts a new thread for it and
     * hideNotify ends it after the current pass.
     */
    public final void run()
    {
        while (alive)
        {
            try
            {
                repaint();
                Thread.sleep(30L);
            }
            catch (Exception ex) {}

            // Check if the search scan completed
            if (scanDone > 0 && searching)
            {
                // The screen is swapped on the event thread, which also runs the keys, taps and
                // paints, so none of them meets it half replaced. A cancel may come first, so the
                // check is made again there.
                Display.getDisplay(midlet).callSerially(new Runnable() { public void run() {
                if (!(scanDone > 0 && searching)) return;
                progressVisible = false;
                if (hitCount <= 0)
                {
                    ((TextInputScreen)screen).showNotFound();
                    searching = false;
                    scanDone = 0;
                }
                else
                {
                    screen.dispose();
                    screen = null;
                    screenId = 3;
                    // addElement adds to the top like push; Back from the result list later pops
                    // this -2.
                    screenStack.addElement(new Integer(-2));
                    screen = new ItemListScreen(hits, hitTexts, hitCount, getWidth(), getHeight());
                    searching = false;
                    scanDone = 0;
                }
                }});
            }

            // Auto-dismiss toast after 3 seconds
            if (toastText != null && System.currentTimeMillis() - toastTime > 3000L)
            {
                toastText = null;
            }
        }
    }

    /**
     * Pops the current screen's entry and rebuilds the screen described by the new top; an empty
     * stack exits the app.
     */
    private void goBack()
    {
        screenStack.pop();
        if (screenStack.isEmpty())
        {
            midlet.exitApp();
            return;
        }

        // Navigate back to previously stacked screen
        int action = Integer.parseInt(String.valueOf(screenStack.peek()));
        screen.dispose();
        screen = null;

        // Returning to text input clears the previous results and query.
        if (action == -1)
        {
            // Back to text input
            hitCount = 0;
            hits = new int[pageCounts[currentBook] + 1][];
            searchQuery = new byte[0];
            screen = new TextInputScreen(this.getWidth(), getHeight());
            screenId = 2;
        }
        else if (action < 0 || action >= 99000)
        {
            if (action > 99000)
            {
                // Open a page by number
                openPageScreen();
            }
            else if (action == -2)
            {
                // Search result list
                screen = new ItemListScreen(hits, hitTexts, hitCount, this.getWidth(), getHeight());
                screenId = 3;
            }
            else if (action == -15)
            {
                openBookmarkList();
            }
            else if (action == -16)
            {
                openNoteList();
            }
            else if (action == -10)
            {
                // List menu
                screen = new ListMenu(this.getWidth(), getHeight());
                screenId = 11;
            }
        }
        else
        {
            // Back to the book reader
            int chapter = action;
            slideInX = -this.getWidth();
            // Without a loaded chapter table the reader opens with chapter -1.
            if (chapterStarts == null)
            {
                chapter = -1;
            }
            screen = new BookReader(chapter, this.getWidth(), getHeight());
            screenId = 0;
        }

        // These slide offsets apply to every rebuilt screen, replacing any set above.
        slideInY = getHeight();
        slideInX = this.getWidth();
    }

    /**
     * Opens currentPage in a TextReader and passes the index of its search result entry if it has
     * one.
     */
    private void openPageScreen()
    {
        int[] pageMarks = null;
        byte hitIndex = -1;

        // Entries hold book and page first, then that page's values. hitIndex stays -1 when
        // there are no results or the page is not among them.
        if (hitCount > 0)
        {
            // Find the page's entry and copy the values after its two header fields
            for (byte i = 0; i < 100 && hits[i] != null; i++)
            {
                if (hits[i][0] == currentBook && hits[i][1] == currentPage)
                {
                    hitIndex = i;
                    pageMarks = new int[hits[i].length - 2];
                    System.arraycopy(hits[i], 2, pageMarks, 0, pageMarks.length);
                    break;
                }
            }
        }

        screen = new TextReader(currentPage, this.getWidth(), getHeight(), sectionTitle, hitIndex);
        screenId = 1;
        slideInX = -this.getWidth();
    }

    private void openBookmarkList()
    {
        int[] bmData = PageNumberPad.listBookmarks();
        screen = new ListScreen(this.getWidth(), getHeight(), 25, bmData);
        // screenId 6 marks the bookmark list.
        screenId = 6;
    }

    private void openNoteList()
    {
        int[] noteNumbers = NoteStore.listMarked();
        screen = new NoteListScreen(this.getWidth(), getHeight(), 25, noteNumbers);
        // screenId 9 marks the note list, which keyPressed checks to open a chosen page's note.
        screenId = 9;
    }

    protected final void showNotify()
    {
        alive = true;
        new Thread(this).start();
    }

    protected final void hideNotify()
    {
        alive = false;
    }

    /**
     * Reads /fonts/1/i followed by uiFontSize, so size 2 reads /fonts/1/i2. The stream holds a
     * two-byte glyph count and a height byte, then per glyph a width byte, a start row byte, a
     * two-byte run length and that many alpha bytes. Each glyph becomes width*height ints with
     * alpha in the top byte and RGB 0 until setTint.
     */
    private void loadUiFont()
    {
        if (uiFontSize == loadedUiFontSize)
        {
            return;
        }

        try
        {
            // Load the UI font from resource file
            InputStream dis = getClass().getResourceAsStream("/fonts/1/i" + uiFontSize);

            // Read glyph count
            int glyphCount = dis.read() * 255 + dis.read();
            uiFontHeight = (byte)dis.read();
            uiFont = new int[glyphCount][];
            // The new glyphs have no colour yet, so the next setTint must recolour them.
            tintColor = 0;

            // Read glyphs
            for (int i = 0; i < glyphCount; i++)
            {
                // Read glyph width and position
                int width = dis.read();
                int[] glyph = new int[width * uiFontHeight];
                // Pixels before the start row stay 0: with width 8 and start row 3, alpha values
                // begin at index 24.
                int pos = dis.read() * width;

                // Read alpha values
                int runCount = dis.read() * 255 + dis.read();
                for (int j = 0; j < runCount; j++)
                {
                    glyph[pos++] = dis.read() << 24;
                }

                uiFont[i] = glyph;
            }

            dis.close();
        }
        catch (Exception e)
        {
            errorMessage = e.toString();
        }

        // Recorded even after a failure, so the same size is not retried until uiFontSize changes.
        loadedUiFontSize = uiFontSize;
    }

    /**
     * Always reloads, keeping no record of the loaded face and size, and the new glyphs come back
     * with RGB 0.
     */
    private void loadTextFont()
    {
        try
        {
            // Load the text font (file name = textFontFace followed by textFontSize)
            InputStream dis = getClass().getResourceAsStream("/fonts/1/" + textFontFace + textFontSize);

            // Read glyph count
            int glyphCount = dis.read() * 255 + dis.read();
            textFontHeight = (byte)dis.read();
            textFont = new int[glyphCount][];

            // Read glyphs
            for (int i = 0; i < glyphCount; i++)
            {
                // Read glyph width and position
                int width = dis.read();
                int[] glyph = new int[width * textFontHeight];
                int pos = dis.read() * width;

                // Read alpha values
                int runCount = dis.read() * 255 + dis.read();
                for (int j = 0; j < runCount; j++)
                {
                    glyph[pos++] = dis.read() << 24;
                }

                textFont[i] = glyph;
            }

            dis.close();
        }
        catch (Exception e)
        {
            errorMessage = errorMessage + e.toString();
        }
    }

    /**
     * Replaces the RGB part of every non-zero UI glyph pixel and keeps its alpha: with tint
     * 0xFFFFFF a pixel 0x80000000 becomes 0x80FFFFFF. tint must fit in 24 bits, since it is added
     * to the alpha byte, and repeating the current tint does nothing.
     */
    public static void setTint(int tint)
    {
        if (tint == tintColor)
        {
            return;
        }

        // Apply tint to all UI font pixels
        for (int i = 0; i < uiFont.length; i++)
        {
            for (int j = 0; j < uiFont[i].length; j++)
            {
                int pixel = uiFont[i][j];
                // Zero pixels are fully transparent and stay untouched.
                if (pixel != 0)
                {
                    uiFont[i][j] = (pixel & 0xff000000) + tint;
                }
            }
        }

        tintColor = tint;
    }

    /**
     * The caller passes the tint the text font currently has and stores the returned value; no state is
     * kept here.
     */
    public static int recolorTextFont(int tint, int currentIsA)
    {
        // Recolours textFont the same way setTint does for uiFont, returning tint on both paths.
        if (currentIsA == tint)
        {
            return tint;
        }

        // Apply tint to all text font pixels
        for (int i = 0; i < textFont.length; i++)
        {
            for (int j = 0; j < textFont[i].length; j++)
            {
                int pixel = textFont[i][j];
                if (pixel != 0)
                {
                    textFont[i][j] = (pixel & 0xff000000) + tint;
                }
            }
        }

        return tint;
    }

    /**
     * Returns the instance built during class initialisation.
     */
    public static MainCanvas getInstance()
    {
        return instance;
    }
}
