package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 10 to 13: the options, the about page, the text page and the help image. */
public class ScreensTest {

	static byte record(int id) {
		return read(() -> SettingsStore.loadRecord(id));
	}

	/** The top of the scroll bar drawn at x 4, -1 when there is none. */
	static int barTop() {
		settle();
		for (int y = 30; y < H - 25; y++) if (pixel(4, y) == 0x6E5B41) return y;
		return -1;
	}

	static void openFromMenu(int row, Class<?> screen) throws Exception {
		home();
		press(RSOFT);
		press(DOWN, row);
		press(FIRE);
		assertEquals(screen, screen().getClass());
	}

	/** Down and up by keys, then up and down by a drag, each followed by its way back. */
	static void scrolls() {
		int top = barTop();
		assertTrue(top > 0);
		press(DOWN);
		assertTrue(barTop() > top);
		press(UP);
		assertEquals(top, barTop());
		drag(120, 200, 120, 120);
		assertTrue(barTop() > top);
		drag(120, 120, 120, 200);
		assertEquals(top, barTop());
		press(RSOFT);
		assertTrue(onBookList());
	}

	/** Changes each row of the options screen by one step: right arrow up, left arrow down. */
	static void stepOptions(int arrow) {
		for (int row = 0; row < 2; row++) { // face and size: their cells change
			settle();
			int[] before = textArea();
			press(arrow);
			settle();
			assertFalse(Arrays.equals(before, textArea()));
			press(DOWN);
		}
		byte spacing = MainCanvas.lineSpacing;
		press(arrow);
		assertEquals(spacing + (arrow == RIGHT ? 1 : -1), MainCanvas.lineSpacing);
	}

	@Test
	public void optionsChangeSaveAndCancel() throws Exception {
		openPage(0, 0, 0);
		int[] page = textArea();
		byte face = MainCanvas.textFontFace, size = MainCanvas.textFontSize, spacing = MainCanvas.lineSpacing;
		int height = MainCanvas.textFontHeight;
		panelRow(7);
		assertTrue(screen() instanceof OptionsScreen);
		stepOptions(RIGHT);
		press(RSOFT); // cancel
		settle();
		assertTrue(screen() instanceof TextReader);
		assertArrayEquals(page, textArea());
		assertEquals(spacing, MainCanvas.lineSpacing);
		assertEquals(spacing, record(3));
		panelRow(7);
		stepOptions(RIGHT);
		press(FIRE); // OK
		settle();
		assertEquals(face + 1, record(1));
		assertEquals(size + 1, record(2));
		assertEquals(spacing + 1, record(3));
		assertEquals(MainCanvas.uiFontSize, record(4));
		assertTrue(MainCanvas.textFontHeight > height);
		assertFalse(Arrays.equals(page, textArea()));
		panelRow(7);
		stepOptions(LEFT);
		press(FIRE);
		assertEquals(face, record(1));
		assertEquals(height, MainCanvas.textFontHeight);
	}

	@Test
	public void optionArrowsShowWholeAndAnswerTaps() throws Exception {
		openPage(0, 0, 0);
		panelRow(7);
		int arrow = MarksTest.colour("/images/main/ar"), y = 35 + 2 * 40 + 20; // the spacing row's middle
		int x0 = 40, x1;
		while (pixel(x0, y) != arrow) x0++;
		for (x1 = x0; pixel(x1, y) == arrow; x1++);
		assertEquals(20, x1 - x0); // the right arrow, unclipped
		byte spacing = MainCanvas.lineSpacing;
		tap((x0 + x1) / 2, y);
		assertEquals(spacing + 1, MainCanvas.lineSpacing);
		press(RSOFT); // cancel
	}

	@Test
	public void aboutPageShowsImageAndTextAndScrolls() throws Exception {
		openFromMenu(6, BookPageScreen.class);
		int book = MarksTest.colour("/images/book.png");
		assertEquals(book, pixel(W / 2 + 44, 50)); // centred on its width
		assertNotEquals(book, pixel(W / 2 - 52, 50));
		assertTrue(shows(0x000000, 10, 170, W - 20, 80)); // text below it
		scrolls();
	}

	@Test
	public void textPageScrolls() throws Exception {
		openFromMenu(5, TextPageScreen.class);
		assertTrue(shows(0x000000, 10, 40, W - 20, 200));
		scrolls();
	}

	@Test
	public void helpImageScrolls() throws Exception {
		openFromMenu(7, ScrollView.class);
		assertTrue(shows(MarksTest.colour("/images/h2"), 10, 40, W - 20, 200));
		scrolls();
		Image tall = Image.createImage(W, 700); // a screen taller than the image: down keeps it at the top
		run(() -> {
			ScrollView view = new ScrollView(W, 700);
			view.getKeyAction(DOWN);
			view.paint(tall.getGraphics());
		});
		int[] p = new int[1];
		tall.getRGB(p, 0, 1, W / 2, 35, 1, 1);
		assertEquals(MarksTest.colour("/images/h2"), p[0] & 0xFFFFFF);
	}
}
