package main;

import static main.Phone.*;
import static org.junit.Assert.*;


import java.util.Arrays;

import org.junit.Test;

/** Jobs 3 to 6: reading a page, turning pages, chapter starts and the go-to-page pads. */
public class ReaderTest {

	static byte[] toast() {
		return MainCanvas.toastText;
	}

	/** Down changes the text area, up brings back exactly the top of the page. */
	static void downAndUp(int[] top) {
		press(DOWN);
		settle();
		assertFalse(Arrays.equals(top, textArea()));
		press(UP);
		settle();
		assertArrayEquals(top, textArea());
	}

	@Test
	public void pageIsLaidOutFromLineZeroScrollsAndSwitchesMode() throws Exception {
		openPage(0, 0, 0);
		assertTrue(screen() instanceof TextReader);
		assertEquals(1, MainCanvas.currentPage);
		assertTrue(shows(0xFFFFFF, 40, 3, 160, 20)); // the header line
		int[] top = textArea();
		press(UP); // nothing above line 0
		settle();
		assertArrayEquals(top, textArea());
		downAndUp(top);
		byte mode = MainCanvas.readingMode;
		panelRow(6);
		assertEquals(1 - mode, MainCanvas.readingMode);
		assertEquals(MainCanvas.readingMode, (byte) read(() -> SettingsStore.loadRecord(5)));
		downAndUp(textArea());
		panelRow(6);
		assertEquals(mode, (byte) read(() -> SettingsStore.loadRecord(5)));
	}

	/** The left and right end of the ink (darker than mid grey) on text row r. */
	static int[] extent(int r) {
		int h = MainCanvas.textFontHeight - 2, w = W - 16;
		int[] p = new int[w * h];
		frame.getRGB(p, 0, w, 8, 31 + r * MainCanvas.textFontHeight, w, h);
		int left = W, right = -1;
		for (int i = 0; i < p.length; i++) {
			if ((p[i] >> 16 & 255) + (p[i] >> 8 & 255) + (p[i] & 255) >= 384) continue;
			left = Math.min(left, 8 + i % w);
			right = Math.max(right, 8 + i % w);
		}
		return new int[] {left, right};
	}

	@Test
	public void lineTableCentresJustifiesAndEndsParagraphs() throws Exception {
		openPage(0, 0, 0); // opens with the centred heading
		int[] heading = extent(0);
		assertTrue(Math.abs(heading[0] + heading[1] - W) <= 4);
		boolean justified = false, paragraphEnd = false;
		for (int r = 1; r < 13; r++) {
			int[] line = extent(r);
			assertTrue(Math.abs(extent(1)[1] - line[1]) <= 2); // right to left from one edge
			justified |= line[0] < 20;
			paragraphEnd |= line[0] > 40;
		}
		assertTrue(justified && paragraphEnd);
	}

	@Test
	public void pageOpensAtItsHeadingEveryTime() throws Exception {
		openPage(1, 1, 3); // page 8: its heading is far down its text
		int heading = cursorY();
		assertTrue(heading > 30);
		press(HASH);
		press(RSOFT); // back from the note editor: the reader is built again
		assertEquals(heading, cursorY());
	}

	@Test
	public void colouredPhraseIsDrawnInItsColour() throws Exception {
		openPage(0, 1, 1); // page 6: a phrase coloured bf1f1f inside one coloured 1f4fbf, further down
		drag(120, 260, 120, 40);
		settle();
		assertTrue(shows(0xBF1F1F, 8, 30, W - 16, H - 60));
		assertTrue(shows(0x1F4FBF, 8, 30, W - 16, H - 60)); // the outer colour again after the inner one
	}

	@Test
	public void pagesTurnInOrderByKeysAndSwipes() throws Exception {
		openPage(0, 0, 0);
		press(RIGHT);
		assertArrayEquals(new byte[] {78, 82, 89, 107, 78, 62, -14, 56, 89, 79, 80}, toast()); // start of book
		assertEquals(1, MainCanvas.currentPage);
		int last = MainCanvas.pageCounts[0];
		for (int p = 2; p <= last; p++) {
			press(LEFT);
			assertEquals(p, MainCanvas.currentPage);
		}
		press(LEFT);
		assertArrayEquals(new byte[] {46, 79, 64, 79, -94, -14, 56, 89, 79, 80}, toast()); // end of book
		assertEquals(last, MainCanvas.currentPage);
		drag(200, 150, 40, 150);
		assertEquals(last - 1, MainCanvas.currentPage);
		drag(40, 150, 200, 150);
		assertEquals(last, MainCanvas.currentPage);
	}

	@Test
	public void keysAndPanelRowsGoToChapterStarts() throws Exception {
		openPage(0, 0, 0);
		short[] starts = MainCanvas.chapterStarts;
		int n = starts.length;
		assertEquals(starts[0], MainCanvas.currentPage);
		for (int k = 1; k < n; k++) {
			press('1');
			assertEquals(starts[k], MainCanvas.currentPage);
		}
		assertArrayEquals(new byte[] {106, 110, -14, -108, 125, -101, -14, 66, 104, 111, -14, -104, 111, 78, 110, -14, 106, 78, 110, 64, 107}, toast());
		press(LEFT); // past the last start
		press('3');
		assertEquals(starts[n - 1], MainCanvas.currentPage);
		press('3');
		assertEquals(starts[n - 2], MainCanvas.currentPage);
		panelRow(0);
		assertEquals(starts[n - 1], MainCanvas.currentPage);
		panelRow(1);
		assertEquals(starts[n - 2], MainCanvas.currentPage);
	}

	@Test
	public void padsOpenTheTypedPage() throws Exception {
		home();
		press(RSOFT);
		press(DOWN, 2);
		press(FIRE); // no book open: the notice
		settle();
		assertTrue(shows(0x222222, 2, 150, W - 4, 150));
		press(FIRE);
		settle();
		assertFalse(shows(0x222222, 2, 150, W - 4, 150));
		home();
		press(FIRE);
		press(RSOFT);
		press(DOWN, 2);
		press(FIRE);
		type(7);
		press(FIRE);
		assertTrue(screen() instanceof TextReader);
		assertEquals(7, MainCanvas.currentPage);
		int last = MainCanvas.pageCounts[0];
		panelRow(2);
		type(last * 10 + 9); // the last digit would pass the page count and is dropped
		press(FIRE);
		assertEquals(last, MainCanvas.currentPage);
	}
}
