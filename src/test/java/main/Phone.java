package main;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in the headless emulator and acts on MainCanvas as the phone
 * does. Every action and every paint runs on the emulator's event thread (Display.callSerially),
 * the thread that also runs the emulator's own repaints, so they never overlap.
 */
final class Phone {
	static final int W = 240, H = 320;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	static final int STAR = 42, HASH = 35;
	static Image frame;
	static MainCanvas c;
	static Display display;
	/** Seen while starting: the splash before any key, and still after a key within 3 s. */
	static boolean splashBeforeKey, splashAfterKey;

	static synchronized void start() throws Exception {
		if (c != null) return;
		System.setProperty("java.awt.headless", "true");
		launch();
		int[] splash = new int[1];
		Image.createImage("/images/in.png").getRGB(splash, 0, 1, 0, 0, 1, 1);
		paint();
		splashBeforeKey = pixel(W / 2, H / 2) == (splash[0] & 0xFFFFFF) && !MainCanvas.inputEnabled;
		press(FIRE);
		splashAfterKey = pixel(W / 2, H / 2) == (splash[0] & 0xFFFFFF) && !MainCanvas.inputEnabled;
		untilPainted(() -> MainCanvas.inputEnabled);
	}

	/** Starts the MIDlet, as the user does again after it has exited. */
	static void launch() {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + W, "" + H, "main.KetabeHamrah"});
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		c = MainCanvas.getInstance();
		if (frame == null) frame = Image.createImage(W, H);
		until(() -> !Long.valueOf(-1L).equals(field(c, "splashStart")), 10000);
	}

	/** Runs r on the event thread and waits for it; what r throws fails the test. */
	static void run(Runnable r) {
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (thrown[0] != null) throw new AssertionError(thrown[0]);
	}

	/**
	 * One frame, as the emulator's repaint draws it, on a white ground so that what the frame
	 * leaves undrawn reads the same every time.
	 */
	static void paint() {
		run(() -> {
			Graphics g = frame.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, W, H);
			c.paint(g);
		});
	}

	/** Enough frames for sliding panels and pages to come to rest. */
	static void settle() {
		for (int i = 0; i < 12; i++) paint();
	}

	static void press(int key) {
		run(() -> c.keyPressed(key));
		paint();
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) press(key);
	}

	static void tap(int x, int y) {
		run(() -> c.pointerPressed(x, y));
		paint();
		run(() -> c.pointerReleased(x, y));
		paint();
	}

	static void drag(int x0, int y0, int x1, int y1) {
		run(() -> c.pointerPressed(x0, y0));
		for (int i = 1; i <= 4; i++) {
			int x = x0 + (x1 - x0) * i / 4, y = y0 + (y1 - y0) * i / 4;
			run(() -> c.pointerDragged(x, y));
			paint();
		}
		run(() -> c.pointerReleased(x1, y1));
		paint();
	}

	/** Types the number on the phone's digit keys. */
	static void type(int number) {
		for (char d : String.valueOf(number).toCharArray()) press(d);
	}

	/** Opens book b, its chapter at row ch (from 0) and that chapter's page at row p (from 0). */
	static void openPage(int b, int ch, int p) throws Exception {
		home();
		press(DOWN, b);
		press(FIRE);
		press(DOWN, ch);
		press(FIRE);
		press(DOWN, p);
		press(FIRE);
		settle();
	}

	/** Chooses row r of the reader's option panel. */
	static void panelRow(int r) {
		press(LSOFT);
		press(DOWN, r);
		press(FIRE);
		settle();
	}

	/** The text area of the painted frame. */
	static int[] textArea() {
		int[] p = new int[(W - 16) * (H - 60)];
		frame.getRGB(p, 0, W - 16, 8, 30, W - 16, H - 60);
		return p;
	}

	/** The y of the reader's line cursor (drawn in line-cursor mode), -1 when it is not drawn. */
	static int cursorY() {
		settle();
		for (int y = 30; y < H - 30; y++) if (pixel(6, y) == 0x99968F) return y;
		return -1;
	}

	/** What the event thread reads, e.g. the record stores. */
	static <T> T read(Supplier<T> s) {
		Object[] r = new Object[1];
		run(() -> r[0] = s.get());
		return (T) r[0];
	}

	static int pixel(int x, int y) {
		int[] p = new int[1];
		frame.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	/** Whether colour rgb appears in the painted frame inside the given rectangle. */
	static boolean shows(int rgb, int x, int y, int w, int h) {
		int[] p = new int[w * h];
		frame.getRGB(p, 0, w, x, y, w, h);
		for (int i = 0; i < p.length; i++) if ((p[i] & 0xFFFFFF) == rgb) return true;
		return false;
	}

	/** How many threads now run the run method of the given class, e.g. a screen's blink. */
	static int running(Class<?> type) {
		int n = 0;
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
			for (StackTraceElement e : trace) if (e.getClassName().equals(type.getName()) && e.getMethodName().equals("run")) n++;
		return n;
	}

	/** The screen on top. */
	static Object screen() {
		return field(c, "screen");
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits without painting, e.g. for a scan to end: MainCanvas.run then hands the swap of the
	 * screen to the event thread, which runs it between the actions and frames.
	 */
	static void until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Paints until the condition holds, as the splash needs. */
	static void untilPainted(BooleanSupplier condition) {
		until(() -> {
			paint();
			return condition.getAsBoolean();
		}, 6000);
	}

	static boolean onBookList() {
		return screen() instanceof BookReader && MainCanvas.chapterStarts == null;
	}

	/** Back to the book list through the program's own navigation. */
	static void home() throws Exception {
		start();
		if (screen() == null) launch(); // a test before left the program without a screen
		untilPainted(() -> MainCanvas.inputEnabled);
		for (int i = 0; i < 40 && !onBookList(); i++) {
			Object s = screen();
			if (s instanceof BookReader) {
				press(UP, 10);
				press(FIRE);
			} else if (s instanceof ComposeScreen && Boolean.TRUE.equals(field(s, "menuOpen"))) {
				press(FIRE);
			} else {
				press(RSOFT);
			}
		}
		if (!onBookList()) throw new AssertionError("book list not reached");
		until(() -> MainCanvas.toastText == null, 4000); // a toast covers the frame's lower part
	}
}
