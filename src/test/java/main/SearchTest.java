package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 9: searching all books from the menu and the open book from the reader's panel. */
public class SearchTest {

	/** The alert and the notice are drawn as a dark bar over the bottom of the screen. */
	static boolean barShown() {
		settle();
		return shows(0x222222, 2, H - 50, W - 4, 40);
	}

	/** The search mark, drawn behind the found word. */
	static boolean marked() {
		settle();
		return shows(0xA9C3F3, 8, 30, W - 16, H - 60);
	}

	/** The text of page p of book b, read as the scan reads it. */
	static byte[] pageText(int b, int p) throws Exception {
		DataInputStream in = new DataInputStream(SearchTest.class.getResourceAsStream("/b/m" + b));
		in.skipBytes(in.readInt() - 4);
		byte[] text = null;
		for (int i = 1; i <= p; i++) {
			int header = in.readShort();
			text = new byte[in.readShort()];
			in.skipBytes(header);
			in.readFully(text);
		}
		return text;
	}

	static void searchAndWait() {
		press(FIRE);
		until(() -> screen() instanceof ItemListScreen, 5000);
	}

	@Test
	public void searchFindsHitsOpensThemAndReportsNone() throws Exception {
		home();
		press(RSOFT);
		press(FIRE);
		press('5');
		press(FIRE); // one letter: the alert
		assertTrue(barShown());
		press(FIRE);
		assertFalse(barShown());
		for (char k : "3744".toCharArray()) press(k); // with 5: the word on every last page
		searchAndWait();
		int n = MainCanvas.hitCount;
		boolean[] books = new boolean[3];
		boolean lastPage = false;
		for (int i = 0; i < n; i++) {
			int[] hit = MainCanvas.hits[i];
			books[hit[0]] = true;
			lastPage |= hit[1] == MainCanvas.pageCounts[hit[0]];
		}
		assertTrue(books[0] && books[1] && books[2]);
		assertTrue(lastPage);
		press(FIRE); // the first hit
		int[] first = MainCanvas.hits[0];
		assertEquals(first[0], MainCanvas.currentBook);
		assertEquals(first[1], MainCanvas.currentPage);
		assertTrue(marked());
		press('7');
		assertEquals(MainCanvas.hits[1][1], MainCanvas.currentPage);
		press('9');
		assertEquals(first[1], MainCanvas.currentPage);
		assertArrayEquals(new byte[] {78, -86, -100, 65, -93, -14, -92, 89, 65, 97, -89, -14, 96, 117, 89, 97, -85}, ReaderTest.toast());
		panelRow(2); // the pad: the book's last page holds a hit, page 2 none
		type(MainCanvas.pageCounts[first[0]]);
		press(FIRE);
		assertTrue(marked());
		panelRow(2);
		type(2);
		press(FIRE);
		assertFalse(marked());
		press(RSOFT);
		press(RSOFT); // back to the box, emptied
		assertTrue(screen() instanceof TextInputScreen);
		press('2', 4);
		press('5', 5); // two letters found nowhere: the notice
		press(FIRE);
		until(() -> !MainCanvas.searching, 5000);
		assertTrue(barShown());
		press(FIRE);
		run(() -> {
			c.keyPressed(FIRE);
			c.keyPressed(RSOFT); // cancels the scan just started
		});
		Thread.sleep(300);
		assertFalse(MainCanvas.searching);
		assertFalse(barShown());
		assertTrue(screen() instanceof TextInputScreen);
	}

	@Test
	public void emptyResultListTakesKeys() throws Exception {
		home();
		run(() -> { // the constructor allows no hits and no labels
			ItemListScreen list = new ItemListScreen(new int[][] {{0, 0}}, new byte[0][], 0, W, H);
			list.getKeyAction(DOWN);
			list.paint(frame.getGraphics());
		});
	}

	@Test
	public void panelSearchesTheOpenBookOnly() throws Exception {
		openPage(1, 0, 0);
		int blinks = running(TextInputScreen.class);
		panelRow(3);
		for (char k : "53744".toCharArray()) press(k); // the word found in every book
		searchAndWait();
		for (int i = 0; i < MainCanvas.hitCount; i++) assertEquals(1, MainCanvas.hits[i][0]);
		press(RSOFT);
		// Found only inside a longer word, where its last letter takes another form.
		for (char k : "3744888888".toCharArray()) press(k);
		searchAndWait();
		assertTrue(MainCanvas.hitCount > 0);
		until(() -> running(TextInputScreen.class) <= blinks, 1000); // the closed boxes' cursors stop
	}

	@Test
	public void hitsStartOnTheWordFound() throws Exception {
		home();
		press(RSOFT);
		press(FIRE);
		press('8', 6);
		press('3');
		press('7', 3); // a word that begins paragraphs, after their start's mark
		searchAndWait();
		for (int i = 0; i < MainCanvas.hitCount; i++) {
			int[] hit = MainCanvas.hits[i];
			byte[] text = pageText(hit[0], hit[1]);
			for (int k = 2; k < hit.length; k++) assertTrue((text[hit[k]] & 0xff) <= 173);
		}
	}

	@Test
	public void scanEndsWithoutSwappingTheScreenUnderAKey() throws Exception {
		home();
		press(RSOFT);
		press(FIRE);
		for (char k : "53744".toCharArray()) press(k);
		Object box = screen();
		run(() -> { // a key still being handled when the scan ends
			c.keyPressed(FIRE);
			until(() -> MainCanvas.scanDone > 0 || !MainCanvas.searching, 5000);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			assertSame(box, screen());
		});
		until(() -> screen() instanceof ItemListScreen, 5000);
	}
}
