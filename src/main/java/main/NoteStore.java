/*
 * Keeps per-page note marks and note bodies in the "notes" record store, and also holds panel
 * layout, label glyphs and an eight-position cursor for a menu panel. Records 1 to n, where n is
 * MainCanvas.pageCounts.length, are one bitmap per book and are all added by createStore; note
 * records added later start with a book byte and two page bytes. saveNote, clearMark and loadNote
 * read the book's bitmap first and only search note records when the page's bit is set, so a bit
 * and its note record have to change together. Each static store method except storeExists creates
 * the store if it is absent, clears MainCanvas.inputEnabled while it works and sets it back before
 * returning. moveCursor works only on the cursor field and ignores the store.
 */
package main;

import app.records.RecordHeaderFilter;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Records 1..n of the "notes" store hold one bit per page for each book;
 * the notes themselves follow, prefixed with book index and page.
 */
public class NoteStore
{
    /**
     * Display size given to the constructor; kept here and read nowhere else in this class.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Panel row index, held in 0..7 by moveCursor, which wraps it at both ends.
     */
    int cursor = 0;

    /**
     * Set once by the constructor from the font height; public so drawing code outside this class
     * can place the panel.
     */
    public int panelTop = 0;
    public int panelHeight = 0;
    /**
     * Glyph byte arrays for the panel rows, all filled by the constructor; nextLabel and
     * previousLabel depend on hasHits, modeLabel on MainCanvas.readingMode.
     */
    byte[] nextLabel = null;
    byte[] previousLabel = null;
    byte[] searchLabel = null;
    byte[] bookmarkLabel = null;
    byte[] noteLabel = null;
    byte[] modeLabel = null;
    byte[] optionsLabel = null;
    byte[] goToPageLabel = null;

    /**
     * Sets panel layout: 8 text lines high, ending 23 pixels above the bottom, e.g. font 16,
     * height 320: panelHeight 128, panelTop 169.
     */
    public NoteStore(int displayWidth, int displayHeight, int unused, boolean hasHits)
    {
        screenHeight = displayHeight;
        screenWidth = displayWidth;
        panelHeight = 8 * MainCanvas.uiFontHeight;
        panelTop = displayHeight - panelHeight - 23;

        // hasHits picks the pair of step labels; MainCanvas.readingMode picks the mode row's text.
        if (hasHits)
        {
            nextLabel = new byte[]{-92, 89, 65, 97, -89, -14, -104, 83, -101, -14, 3, 34, 2};
            previousLabel = new byte[]{-92, 89, 65, 97, -89, -14, 82, -115, 107, -14, 3, 36, 2};
        } else
        {
            nextLabel = new byte[]{-108, 125, -101, -14, 82, -115, 107, -14, 3, 28, 2};
            previousLabel = new byte[]{-108, 125, -101, -14, -104, 83, -101, -14, 3, 30, 2};
        }
        goToPageLabel = new byte[]{46, 111, 118, -14, 82, -89, -14, 124, -107, 101, -89, 8, 8, 8};

        searchLabel = new byte[]{96, 117, 89, 97, -85, -14, 106, 110, -14, 78, 64, -93, -14, 56, 89, 79, 80};
        bookmarkLabel = new byte[]{-92, 121, 79, -92, -89, -14, 3, -14, 4, -14, 2};
        noteLabel = new byte[]{64, 79, 106, 106, 78, 120, 87, -14, 3, -14, -14, -14, -14, 2};
        if (MainCanvas.readingMode == 1)
        {
            modeLabel = new byte[]{46, 65, -95, 79, 64, 119, -14, 104, -123, 63};
        } else
        {
            modeLabel = new byte[]{46, 65, -95, 79, 64, 119, -14, 124, -107, 101, -89, -14, 78, 62};
        }
        optionsLabel = new byte[]{88, -91, -119, 65, -95, 79, 86};
    }

    /**
     * Adds one zeroed bitmap record per book. In a new store record ids start at 1, so book i
     * lands in record i + 1, which every other method relies on.
     */
    public static void createStore()
    {
        // Input stays off until all bitmap records are added; it is turned back on after the
        // finally block even if creation throws.
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        try
        {
            //Add empty marks
            recStore = RecordStore.openRecordStore("notes", true);
            for (int i = 0; i < MainCanvas.pageCounts.length; i++)
            {
                // One bit per page, rounded up with one spare byte, e.g. 20 pages: 20 / 8 + 1 = 3
                // bytes, pages 0..23.
                int size = MainCanvas.pageCounts[i] / 8 + 1;
                byte[] empty = new byte[size];
                // Records are added in book order, so the ids come out as 1, 2, 3 and so on,
                // giving book i record i + 1.
                recStore.addRecord(empty, 0, empty.length);
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (Exception e)
            {
            }
        }
        MainCanvas.inputEnabled = true;
    }

    public static int saveNote(int page, int book, byte[] data)
    {
        // First use creates the bitmaps; if that fails, the open below throws and the method
        // returns -1.
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        boolean exists = false;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);

            //Mark the note
            byte[] marks = recStore.getRecord(book + 1);
            // Page n is bit n % 8 of byte n / 8, e.g. page 13: byte 1, mask 32.
            exists = (marks[page / 8] & (1 << (page % 8))) != 0;
            // The bit is set only in the local copy; the bitmap record is written last, so a
            // failure before that leaves the stored bit unchanged.
            marks[page / 8] = (byte) (marks[page / 8] | (1 << (page % 8)));

            //Prefix the data with book index and page
            byte[] record = new byte[data.length + 3];
            // Header is book, page high byte, page low byte, e.g. page 300 gives 1 and 44;
            // loadNote strips these three bytes again.
            record[0] = (byte) book;
            record[1] = (byte) (page / 256);
            record[2] = (byte) (page % 256);
            System.arraycopy(data, 0, record, 3, data.length);
            if (exists)
            {
                // An existing note is found by enumerating the records accepted by a
                // RecordHeaderFilter built from this book and page.
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(book, page), null, false);
                if (re.numRecords() > 0)
                {
                    int recordId = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (recordId <= MainCanvas.pageCounts.length)
                    {
                        recordId = re.nextRecordId();
                    }
                    // A note already marked is overwritten in place, so its record id stays the
                    // same.
                    recStore.setRecord(recordId, record, 0, record.length);
                }
                re.destroy();
            } else
            {
                // A new note gets the next free id, after all bitmap records.
                recStore.addRecord(record, 0, record.length);
            }
            // Saving the bitmap after the note record keeps a set bit from pointing at a note that
            // was never written.
            recStore.setRecord(book + 1, marks, 0, marks.length);
        } catch (RecordStoreFullException rsfe)
        {
            MainCanvas.inputEnabled = true;
            // Return codes: 1 when the store is full, -1 for any other failure, 0 on success.
            return 1;
        } catch (Exception e)
        {
            MainCanvas.inputEnabled = true;
            return -1;
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (Exception e)
            {
            }
        }
        MainCanvas.inputEnabled = true;
        return 0;
    }

    /**
     * Any failure, including a page past the bitmap, reads as not marked.
     */
    public static boolean isMarked(int page, int book)
    {
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        boolean exists;

        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            // The book's bitmap is record book + 1, as laid out by createStore.
            byte[] marks = recStore.getRecord(book + 1);
            exists = (marks[page / 8] & (1 << (page % 8))) != 0;
        } catch (Exception e)
        {
            exists = false;
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (Exception e)
            {
            }
        }
        MainCanvas.inputEnabled = true;
        return exists;
    }

    public static int clearMark(int page, int book)
    {
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            byte[] marks = recStore.getRecord(book + 1);
            boolean exists = (marks[page / 8] & (1 << (page % 8))) != 0;
            // The cleared bit is only written back after the note record has been deleted.
            marks[page / 8] = (byte) (marks[page / 8] & ~(1 << (page % 8)));

            //Delete the note record
            if (exists)
            {
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(book, page), null, false);
                if (re.numRecords() > 0)
                {
                    int recordId = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (recordId <= MainCanvas.pageCounts.length)
                    {
                        recordId = re.nextRecordId();
                    }
                    // Removes the note body itself; the bitmap update follows.
                    recStore.deleteRecord(recordId);
                }
                re.destroy();
            }
            recStore.setRecord(book + 1, marks, 0, marks.length);
        } catch (InvalidRecordIDException irid)
        {
            MainCanvas.inputEnabled = true;
            // 1 is returned when a record id is invalid, such as a missing bitmap record or an
            // enumeration with no note after the bitmap ids; -1 for other failures, 0 on success.
            return 1;
        } catch (Exception e)
        {
            MainCanvas.inputEnabled = true;
            return -1;
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (Exception e)
            {
            }
        }
        MainCanvas.inputEnabled = true;
        return 0;
    }

    /**
     * Each entry is book << 24 plus the page, e.g. book 2, byte 1, bit 3: (2 << 24) + 11. Bit
     * order matches saveNote.
     */
    public static int[] listMarked()
    {
        //Returns notes marked, book index in the top byte and page below
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        // Entries are collected here and copied into an array of exactly count length before
        // returning.
        int[] list = new int[200];
        int count = 0;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            // Books are scanned in index order and bits from low to high, so the result is sorted
            // by book and then by page.
            for (int i = 0; i < MainCanvas.pageCounts.length; i++)
            {
                byte[] marks = recStore.getRecord(i + 1);
                for (int j = 0; j < marks.length; j++)
                {
                    //Create a list of notes marked
                    if ((marks[j] & 1) != 0)
                    {
                        // Bit 0 of byte j is page j * 8, the same layout saveNote sets with 1 <<
                        // (page % 8).
                        list[count++] = (i << 24) + (j << 3);
                    }
                    if ((marks[j] & 2) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 1;
                    }
                    if ((marks[j] & 4) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 2;
                    }
                    if ((marks[j] & 8) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 3;
                    }
                    if ((marks[j] & 16) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 4;
                    }
                    if ((marks[j] & 32) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 5;
                    }
                    if ((marks[j] & 64) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 6;
                    }
                    if ((marks[j] & 128) != 0)
                    {
                        list[count++] = (i << 24) + (j << 3) + 7;
                    }
                }
            }
            // Trimming makes the length equal to the number of marked pages, which NoteListScreen
            // uses as its item count.
            int[] trimmed = new int[count];
            System.arraycopy(list, 0, trimmed, 0, count);
            list = trimmed;
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (RecordStoreException rse)
            {
            }
        }
        MainCanvas.inputEnabled = true;
        return list;
    }

    public static byte[] loadNote(int page, int book)
    {
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        // An empty array is returned when the page has no note or any step fails.
        byte[] data = new byte[0];
        RecordStore recStore = null;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            byte[] marks = recStore.getRecord(book + 1);
            // Only a set bit leads to the record search, so an unmarked page never enumerates the
            // store.
            boolean exists = (marks[page / 8] & (1 << (page % 8))) != 0;

            //Read the stored note
            if (exists)
            {
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(book, page), null, false);
                if (re.numRecords() > 0)
                {
                    int recordId = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (recordId <= MainCanvas.pageCounts.length)
                    {
                        recordId = re.nextRecordId();
                    }
                    data = recStore.getRecord(recordId);
                    //Drop the header
                    byte[] body = new byte[data.length - 3];
                    System.arraycopy(data, 3, body, 0, data.length - 3);
                    data = body;
                }
                re.destroy();
            }
        } catch (RecordStoreFullException rsfe)
        {
            MainCanvas.inputEnabled = true;
        } catch (Exception e)
        {
            MainCanvas.inputEnabled = true;
        } finally
        {
            try
            {
                if (recStore != null)
                {
                    recStore.closeRecordStore();
                }
            } catch (Exception e)
            {
            }
        }
        MainCanvas.inputEnabled = true;
        return data;
    }

    public static boolean storeExists()
    {
        // RecordStore.listRecordStores returns null when the application owns no record stores at
        // all.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
        {
            return false;
        }
        int i = 0;
        while (i < stores.length)
        {
            // Only an exact, case-sensitive name match counts.
            if (stores[i].equals("notes"))
            {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Keys -1 and -3 move back and -2 and -4 move forward, wrapping, e.g. cursor 0 with key -1
     * becomes 7; -5 or -6 return the cursor, -7 returns -2, and anything else returns -1 after any
     * move.
     */
    public final int moveCursor(int key)
    {
        if (key == -7)
        {
            return -2;
        } else if (key == -1)
        {
            cursor--;
            if (cursor < 0)
            {
                cursor = 7;
            }
        } else if (key == -2)
        {
            cursor++;
            if (cursor > 7)
            {
                cursor = 0;
            }
        } else if (key == -3)
        {
            cursor--;
            if (cursor < 0)
            {
                cursor = 7;
            }
        } else if (key == -4)
        {
            cursor++;
            if (cursor > 7)
            {
                cursor = 0;
            }
        } else if (key == -5 || key == -6)
        {
            return cursor;
        }
        return -1;
    }
}
