package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import app.records.TextCodec;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 7 and 8: bookmarks and notes. */
public class MarksTest {

	/** The colour of a placeholder image, to find it in the frame. */
	static int colour(String image) throws Exception {
		int[] p = new int[1];
		Image.createImage(image).getRGB(p, 0, 1, 0, 0, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	static boolean bookmarked(int page, int book) {
		return read(() -> PageNumberPad.isBookmarked(page, book));
	}

	static String note(int page, int book) {
		return TextCodec.decode(read(() -> NoteStore.loadNote(page, book)));
	}

	static boolean noted(int page, int book) {
		return read(() -> NoteStore.isMarked(page, book));
	}

	@Test
	public void bookmarksToggleListOpenDeleteAndReturn() throws Exception {
		openPage(2, 1, 1);
		int page = MainCanvas.currentPage;
		int icon = colour("/images/main/ihb");
		tap(10, 10); // no icon there while the page has no bookmark
		assertFalse(bookmarked(page, 2));
		press(STAR);
		assertTrue(bookmarked(page, 2));
		settle();
		assertEquals(icon, pixel(20, 295));
		press(STAR);
		assertFalse(bookmarked(page, 2));
		panelRow(4);
		assertTrue(bookmarked(page, 2));
		tap(20, 292); // the icon
		assertFalse(bookmarked(page, 2));
		press(STAR);
		home();
		press(DOWN);
		press(FIRE); // from book 1's index
		press(RSOFT);
		press(DOWN, 3);
		press(FIRE);
		assertTrue(screen() instanceof ListScreen);
		assertArrayEquals(new int[] {(2 << 24) + page}, read(() -> PageNumberPad.listBookmarks()));
		assertEquals(icon, pixel(W - 18, 38));
		press(FIRE);
		press(FIRE); // open
		assertTrue(screen() instanceof TextReader);
		assertEquals(2, MainCanvas.currentBook);
		assertEquals(page, MainCanvas.currentPage);
		press(RSOFT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(FIRE); // delete
		assertFalse(bookmarked(page, 2));
		press(RSOFT);
		assertTrue(screen() instanceof BookReader);
		assertEquals(1, MainCanvas.currentBook);
	}

	/** The bookmark list over pages 1 to n of book 0, marked as the reader's * does. */
	static void bookmarkList(int n) throws Exception {
		start();
		for (int p = 1; p <= n; p++) {
			int page = p;
			read(() -> PageNumberPad.toggleBookmark(page, 0));
		}
		home();
		press(RSOFT);
		press(DOWN, 3);
		press(FIRE);
	}

	@Test
	public void bookmarkListDeletesAndOpensTheChosenRow() throws Exception {
		bookmarkList(2);
		press(FIRE);
		press(DOWN);
		press(FIRE); // the delete prompt
		press(DOWN); // ignored while it is shown
		press(FIRE);
		boolean first = bookmarked(1, 0), second = bookmarked(2, 0);
		read(() -> PageNumberPad.clearBookmark(2, 0));
		assertFalse(first);
		assertTrue(second);
		bookmarkList(12);
		drag(120, 40, 120, 0); // the selected first row leaves the screen: the first whole row, 3, is selected
		press(FIRE);
		press(FIRE); // open
		int page = MainCanvas.currentPage;
		for (int p = 1; p <= 12; p++) {
			int gone = p;
			read(() -> PageNumberPad.clearBookmark(gone, 0));
		}
		assertEquals(3, page);
	}

	@Test
	public void notesAreTypedSavedListedEditedOpenedAndDeleted() throws Exception {
		openPage(0, 0, 1);
		int blinks = running(ComposeScreen.class);
		int page = MainCanvas.currentPage;
		press(HASH);
		press('2');
		press(LSOFT);
		assertEquals("\u0628", note(page, 0));
		press(HASH); // emptied and saved: removed
		press(STAR);
		press(LSOFT);
		assertFalse(noted(page, 0));
		press(HASH);
		assertTrue(screen() instanceof ComposeScreen);
		press('2', 2); // multi-tap: the second letter of key 2
		press('7');
		tap(W / 2, 100); // the field opens the touch keyboard
		tap(W / 2, 100); // above the keys: nothing
		tap(W / 22, H - 4 * MainCanvas.uiFontHeight + 5); // its first key
		press(LSOFT); // closes the keyboard
		press(LSOFT); // save
		assertEquals("\u067e\u0646\u0636", note(page, 0));
		settle();
		assertEquals(colour("/images/main/ihn"), pixel(20, 300));
		tap(20, 293); // the icon does what # does
		assertTrue(screen() instanceof ComposeScreen);
		press(RSOFT);
		home();
		press(DOWN, 2);
		press(FIRE); // from book 2's index
		press(RSOFT);
		press(DOWN, 4);
		press(FIRE);
		assertTrue(screen() instanceof NoteListScreen);
		press(FIRE);
		press(FIRE); // edit
		assertTrue(screen() instanceof ComposeScreen);
		press(STAR);
		press(RSOFT); // changed: the discard prompt
		assertTrue(SearchTest.barShown());
		press(RSOFT);
		press(LSOFT);
		assertEquals("\u067e\u0646", note(page, 0));
		assertTrue(screen() instanceof NoteListScreen);
		press(FIRE);
		press(DOWN);
		press(FIRE); // open its page
		assertTrue(screen() instanceof TextReader);
		assertEquals(0, MainCanvas.currentBook);
		assertEquals(page, MainCanvas.currentPage);
		press(RSOFT);
		press(FIRE);
		press(DOWN, 2);
		press(FIRE);
		press(FIRE); // delete
		assertFalse(noted(page, 0));
		press(RSOFT);
		assertTrue(screen() instanceof BookReader);
		assertEquals(2, MainCanvas.currentBook);
		until(() -> running(ComposeScreen.class) <= blinks, 1000); // the closed editors' cursors stop
	}
}
