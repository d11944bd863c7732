package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2 and 14: the start, the book index and the main menu. */
public class NavigationTest {

	@Before
	public void toBookList() throws Exception {
		home();
	}

	static int top() {
		return ((Integer) MainCanvas.screenStack.peek()).intValue();
	}

	@Test
	public void startShowsSplashThenListOfThreeBooks() {
		assertTrue(splashBeforeKey);
		assertTrue(splashAfterKey);
		assertEquals(3, MainCanvas.bookTitles.length);
		settle();
		// Rows are 25 px from y 30: three titles drawn, nothing below them. (The selected row's
		// title turns white after a toast: setTint is left white.)
		for (int row = 0; row < 4; row++) {
			int y = 32 + 25 * row;
			assertEquals(row < 3, shows(0x000000, 10, y, 190, 20) || shows(0xFFFFFF, 10, y, 190, 20));
		}
	}

	@Test
	public void bookIndexOpensChaptersAndGoesBack() {
		press(DOWN);
		press(FIRE);
		assertEquals(1, MainCanvas.currentBook);
		assertNotNull(MainCanvas.chapterStarts);
		assertEquals(0, top());
		press(FIRE); // the first chapter: the back row above it is not preselected
		assertEquals(1, top());
		press(UP);
		press(FIRE); // back row: the chapter list
		assertEquals(0, top());
		assertTrue(screen() instanceof BookReader);
		press(UP);
		press(FIRE); // back row: the book list
		assertTrue(onBookList());
		press(RSOFT);
		assertTrue(screen() instanceof ListMenu);
		press(RSOFT);
		assertTrue(onBookList());
	}

	@Test
	public void menuRowsOpenTheirScreensAndExitEndsTheMidlet() throws Exception {
		Class<?>[] screens = {TextInputScreen.class, OptionsScreen.class, null, ListScreen.class,
				NoteListScreen.class, TextPageScreen.class, BookPageScreen.class, ScrollView.class};
		for (int row = 0; row < screens.length; row++) {
			if (screens[row] == null) continue; // row 2, go to page: GoToPageTest
			home();
			press(RSOFT);
			press(DOWN, row);
			press(FIRE);
			assertEquals(screens[row], screen().getClass());
		}
		home();
		press(RSOFT);
		press(DOWN, 8);
		run(() -> c.keyPressed(FIRE)); // no frame follows: the emulator's launcher takes over
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof KetabeHamrah);
		launch(); // started again, as the user would
		home();
	}
}
