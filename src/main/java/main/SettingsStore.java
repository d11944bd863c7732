/*
 * Keeps single-byte settings in a record store named "settings". On first use it creates the store
 * with five one-byte zero records, so record ids 1 through 5 exist. Each save or load opens the
 * store, does one operation and closes it in finally. The paint, key and pointer methods do
 * nothing or return -1.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class SettingsStore {

    public void paint(Graphics graphics) {
    }

    public int getKeyAction(int key) {
        return -1;
    }

    public void dispose() {
    }

    public void pointerPressed(int x, int y) {
    }

    public int pointerReleased(int x, int y) {
        return -1;
    }

    public void pointerDragged(int x, int y) {
    }

    private static boolean hasSettingsStore() {
        String[] recordStoresNames;
        // listRecordStores returns null when this suite owns no record stores.
        if ((recordStoresNames = RecordStore.listRecordStores()) == null) {
            return false;
        }
        for (int i = 0; recordStoresNames.length > i; i++) {
            if (recordStoresNames[i].equals("settings")) {
                return true;
            }
        }
        return false;
    }

    private static void createSettingsStore() {
        RecordStore recordStore = null;
        try {
            // Errors here are swallowed. If the store was never created, the later open with
            // create set to false throws, and the caller returns -1.
            recordStore = RecordStore.openRecordStore("settings", true);
            recordStore.addRecord(new byte[]{0}, 0, 1);
            recordStore.addRecord(new byte[]{0}, 0, 1);
            recordStore.addRecord(new byte[]{0}, 0, 1);
            recordStore.addRecord(new byte[]{0}, 0, 1);
            recordStore.addRecord(new byte[]{0}, 0, 1);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public static int saveRecord(int recordId, byte[] data) {
        if (!(hasSettingsStore())) {
            createSettingsStore();
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("settings", false);
            // Only data[0] is written, so data needs at least one byte. The method returns 1 when
            // storage is full, -1 on any other failure such as an id with no record, and 0 on
            // success.
            recordStore.setRecord(recordId, data, 0, 1);
        } catch (RecordStoreFullException e) {
            return 1;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }

    public static byte loadRecord(int recordId) {
        if (!(hasSettingsStore())) {
            createSettingsStore();
        }
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("settings", false);
            data = recordStore.getRecord(recordId);
        } catch (RecordStoreFullException e) {
            return -2;
        } catch (Exception e) {
            // Failures come back as byte -1, or -2 for a full store.
            return -1;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // For example, after saveRecord(2, new byte[]{7}), loadRecord(2) returns 7.
        return data[0];
    }
}
