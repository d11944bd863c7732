package main;

import static main.Phone.*;
import static org.junit.Assert.*;

import app.records.RecordHeaderFilter;
import app.records.TextCodec;

import org.junit.Test;

/** The record stores: one bit per page and book, and note records found by their header. */
public class RecordsTest {

	static byte[] text(String s) {
		return TextCodec.encode(s.toCharArray());
	}

	@Test
	public void bookmarkBitsAreListedPerBookAndPage() throws Exception {
		home();
		int[] pages = {7, 8, 16};
		for (int p : pages) read(() -> PageNumberPad.toggleBookmark(p, 2));
		assertArrayEquals(new int[] {(2 << 24) + 7, (2 << 24) + 8, (2 << 24) + 16}, read(() -> PageNumberPad.listBookmarks()));
		assertFalse(read(() -> PageNumberPad.isBookmarked(9, 2)));
		assertFalse(read(() -> PageNumberPad.isBookmarked(8, 1)));
		for (int p : pages) read(() -> PageNumberPad.clearBookmark(p, 2));
		assertEquals(0, read(() -> PageNumberPad.listBookmarks()).length);
	}

	@Test
	public void notesAreFoundByTheirHeaderNotByTheMarkRecords() throws Exception {
		home();
		// Book 2's mark record then reads 0, 0, 1: the header of the note on book 0's page 1.
		read(() -> NoteStore.saveNote(16, 2, text("\u0627")));
		read(() -> NoteStore.saveNote(1, 0, text("\u0628")));
		read(() -> NoteStore.saveNote(1, 0, text("\u067e")));
		assertEquals("\u067e", TextCodec.decode(read(() -> NoteStore.loadNote(1, 0))));
		assertEquals("\u0627", TextCodec.decode(read(() -> NoteStore.loadNote(16, 2))));
		read(() -> NoteStore.clearMark(1, 0));
		assertTrue(read(() -> NoteStore.isMarked(16, 2)));
		assertEquals("\u0627", TextCodec.decode(read(() -> NoteStore.loadNote(16, 2))));
		read(() -> NoteStore.clearMark(16, 2));
		assertEquals(0, read(() -> NoteStore.listMarked()).length);
		// A mark record shorter than a header (a book under 16 pages) is no match.
		assertFalse(new RecordHeaderFilter(0, 1).matches(new byte[] {0, 0}));
	}
}
