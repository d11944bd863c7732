package main;

import app.records.RecordHeaderFilter;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Records 1..n of the "notes" store hold one bit per note for each world;
 * the notes themselves follow, prefixed with world id and note id.
 */
public class NoteStore
{
    int screenWidth = 0;
    int screenHeight = 0;
    int cursor = 0;

    public int buttonY = 0;
    public int buttonHeight = 0;
    byte[] labelLeft = null;
    byte[] labelRight = null;
    byte[] infoText = null;
    byte[] hintText = null;
    byte[] statusText = null;
    byte[] levelText = null;
    byte[] captionText = null;
    byte[] headerText = null;

    /**
     * Sets button layout: 8 text lines high, ending 23 pixels above the bottom, e.g. font 16,
     * height 320: buttonHeight 128, buttonY 169.
     */
    public NoteStore(int displayWidth, int displayHeight, int soundRate, boolean edit)
    {
        screenHeight = displayHeight;
        screenWidth = displayWidth;
        buttonHeight = 8 * MainCanvas.uiFontHeight;
        buttonY = displayHeight - buttonHeight - 23;

        // edit picks which label pair is shown; MainCanvas.readingMode picks the level text.
        if (edit)
        {
            labelLeft = new byte[]{-92, 89, 65, 97, -89, -14, -104, 83, -101, -14, 3, 34, 2};
            labelRight = new byte[]{-92, 89, 65, 97, -89, -14, 82, -115, 107, -14, 3, 36, 2};
        } else
        {
            labelLeft = new byte[]{-108, 125, -101, -14, 82, -115, 107, -14, 3, 28, 2};
            labelRight = new byte[]{-108, 125, -101, -14, -104, 83, -101, -14, 3, 30, 2};
        }
        headerText = new byte[]{46, 111, 118, -14, 82, -89, -14, 124, -107, 101, -89, 8, 8, 8};

        infoText = new byte[]{96, 117, 89, 97, -85, -14, 106, 110, -14, 78, 64, -93, -14, 56, 89, 79, 80};
        hintText = new byte[]{-92, 121, 79, -92, -89, -14, 3, -14, 4, -14, 2};
        statusText = new byte[]{64, 79, 106, 106, 78, 120, 87, -14, 3, -14, -14, -14, -14, 2};
        if (MainCanvas.readingMode == 1)
        {
            levelText = new byte[]{46, 65, -95, 79, 64, 119, -14, 104, -123, 63};
        } else
        {
            levelText = new byte[]{46, 65, -95, 79, 64, 119, -14, 124, -107, 101, -89, -14, 78, 62};
        }
        captionText = new byte[]{88, -91, -119, 65, -95, 79, 86};
    }

    /**
     * Adds one zeroed bitmap record per world. In a new store record ids start at 1, so world i
     * lands in record i + 1, which every other method relies on.
     */
    public static void createStore()
    {
        // Input is disabled while the store is open and enabled again on every exit path.
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        try
        {
            //Add empty marks
            recStore = RecordStore.openRecordStore("notes", true);
            for (int i = 0; i < MainCanvas.pageCounts.length; i++)
            {
                // One bit per note id, rounded up with one spare byte, e.g. 20 ids: 20 / 8 + 1 = 3
                // bytes, ids 0..23.
                int size = MainCanvas.pageCounts[i] / 8 + 1;
                byte[] empty = new byte[size];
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

    /**
     * Returns 0 when saved, 1 when the store is full, and -1 on any other failure.
     */
    public static int saveNote(int noteId, int worldId, byte[] data)
    {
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
            byte[] marked = recStore.getRecord((worldId + 1));
            // Note id n is bit n % 8 of byte n / 8, e.g. id 13: byte 1, mask 32.
            exists = (marked[noteId / 8] & (1 << (noteId % 8))) != 0;
            marked[noteId / 8] = (byte) (marked[noteId / 8] | (1 << (noteId % 8)));

            //Prefix the data with world id and note id
            byte[] master = new byte[data.length + 3];
            master[0] = (byte) worldId;
            master[1] = (byte) (noteId / 256);
            master[2] = (byte) (noteId % 256);
            System.arraycopy(data, 0, master, 3, data.length);
            // A note already marked is overwritten in place; a new one is appended.
            if (exists)
            {
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(worldId, noteId), null, false);
                if (re.numRecords() > 0)
                {
                    int tempNum = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (tempNum <= MainCanvas.pageCounts.length)
                    {
                        tempNum = re.nextRecordId();
                    }
                    recStore.setRecord(tempNum, master, 0, master.length);
                }
                re.destroy();
            } else
            {
                recStore.addRecord(master, 0, master.length);
            }
            // The bitmap is written last, so a failure while storing the note leaves its mark
            // unchanged.
            recStore.setRecord((worldId + 1), marked, 0, marked.length);
        } catch (RecordStoreFullException rsfe)
        {
            MainCanvas.inputEnabled = true;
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
     * Any failure, including an id past the bitmap, reads as not marked.
     */
    public static boolean isMarked(int noteId, int worldId)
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
            byte[] master = recStore.getRecord((worldId + 1));
            exists = (master[noteId / 8] & (1 << (noteId % 8))) != 0;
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

    /**
     * Returns 0 when done, 1 on InvalidRecordIDException, and -1 on any other failure.
     */
    public static int clearMark(int noteId, int worldId)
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
            byte[] master = recStore.getRecord((worldId + 1));
            boolean exists = (master[noteId / 8] & (1 << (noteId % 8))) != 0;
            // The bit is cleared whether or not it was set; the note record is deleted only if it
            // was.
            master[noteId / 8] = (byte) (master[noteId / 8] & ~(1 << (noteId % 8)));

            //Delete the note record
            if (exists)
            {
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(worldId, noteId), null, false);
                if (re.numRecords() > 0)
                {
                    int tempNum = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (tempNum <= MainCanvas.pageCounts.length)
                    {
                        tempNum = re.nextRecordId();
                    }
                    recStore.deleteRecord(tempNum);
                }
                re.destroy();
            }
            recStore.setRecord((worldId + 1), master, 0, master.length);
        } catch (InvalidRecordIDException irid)
        {
            MainCanvas.inputEnabled = true;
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
     * Each entry is world << 24 plus the note id, e.g. world 2, byte 1, bit 3: (2 << 24) + 11. Bit
     * order matches saveNote.
     */
    public static int[] listMarked()
    {
        //Returns notes marked, world index in the top byte and note id below
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        RecordStore recStore = null;
        // At most 200 entries fit; on success the array is trimmed to the number found.
        int[] list = new int[200];
        int current = 0;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            for (int i = 0; i < MainCanvas.pageCounts.length; i++)
            {
                byte[] bytes = recStore.getRecord((i + 1));
                for (int j = 0; j < bytes.length; j++)
                {
                    //Create a list of notes marked
                    if ((bytes[j] & 1) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3);
                    }
                    if ((bytes[j] & 2) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 1;
                    }
                    if ((bytes[j] & 4) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 2;
                    }
                    if ((bytes[j] & 8) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 3;
                    }
                    if ((bytes[j] & 16) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 4;
                    }
                    if ((bytes[j] & 32) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 5;
                    }
                    if ((bytes[j] & 64) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 6;
                    }
                    if ((bytes[j] & 128) != 0)
                    {
                        list[current++] = (i << 24) + (j << 3) + 7;
                    }
                }
            }
            int[] tempList = new int[current];
            System.arraycopy(list, 0, tempList, 0, current);
            list = tempList;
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

    /**
     * Returns the note without its 3-byte header, or an empty array when the note is not marked,
     * has no record, or reading fails.
     */
    public static byte[] loadNote(int noteId, int worldId)
    {
        if (!storeExists())
        {
            NoteStore.createStore();
        }
        MainCanvas.inputEnabled = false;
        byte[] data = new byte[0];
        RecordStore recStore = null;
        try
        {
            recStore = RecordStore.openRecordStore("notes", false);
            byte[] master = recStore.getRecord((worldId + 1));
            boolean exists = (master[noteId / 8] & (1 << (noteId % 8))) != 0;

            //Read the stored note
            if (exists)
            {
                RecordEnumeration re = recStore.enumerateRecords(new RecordHeaderFilter(worldId, noteId), null, false);
                if (re.numRecords() > 0)
                {
                    int tempNum = re.nextRecordId();
                    //Skip the mark records at the start of the store
                    while (tempNum <= MainCanvas.pageCounts.length)
                    {
                        tempNum = re.nextRecordId();
                    }
                    data = recStore.getRecord(tempNum);
                    //Drop the header
                    byte[] tempData = new byte[data.length - 3];
                    System.arraycopy(data, 3, tempData, 0, data.length - 3);
                    data = tempData;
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
        // listRecordStores returns null when the suite has no stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
        {
            return false;
        }
        int i = 0;
        while (i < stores.length)
        {
            if (stores[i].equals("notes"))
            {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Cursor wraps within 0..7: keys -1 and -3 step back, -2 and -4 step forward. Keys -5 and -6
     * return the cursor, -7 returns -2, and anything else returns -1.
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
