package main;

import java.io.DataInputStream;

/**
 * Searches the books' archives for the query bytes, then publishes the hits through MainCanvas.
 * MainCanvas.scanDone is 0 while the scan runs and 1 once it is done.
 */
public final class ResourceScanner implements Runnable {

    private byte[] query;

    public ResourceScanner(byte[] query) {
        this.query = query;
        MainCanvas.scanDone = 0;
    }

    //=============================================================================
    // Return the index of the first occurrence of the specified byte array
    // within the source array. Marker bytes and bytes above 173 are skipped
    // in both arrays; the pattern is compacted into a copy.
    //=============================================================================
    public static int indexOf(byte[] source, byte[] pattern, boolean unused) {
        int count = 0;
        byte[] compacted = new byte[pattern.length];
        for (int k = 0; k < pattern.length; k++) {
            if (pattern[k] == -2) {
                k++;
            } else if ((pattern[k] & 0xff) <= 173) {
                compacted[count++] = pattern[k];
            }
        }
        pattern = new byte[count];
        System.arraycopy(compacted, 0, pattern, 0, count);

        int[] failure = failureTable(pattern);
        int j = 0;

        for (int i = 0; i < source.length; i++) {

            if (source[i] == -2) {
                i++;
            } else if (source[i] == -4) {
                i += 3;
            } else if ((source[i] & 0xff) <= 173) {
                while (j > 0 && pattern[j] != source[i]) {
                    j = failure[j - 1];
                }

                if (pattern[j] == source[i]) {
                    j++;
                }

                if (j == pattern.length) {
                    // Example: a 3-byte pattern completed at i 10 returns 8.
                    return (i - pattern.length + 1);
                }
            }
        } // end for
        return -1;
    }

    //=============================================================================
    // Return all positions of the pattern within the source, letting its first
    // and last byte match any byte of their variant group. Null if none.
    //=============================================================================
    private static int[] findAll(byte[] source, byte[] pattern) {
        int[] result = null;
        int[] failure = failureTable(pattern);
        int count = 0;
        int j = 0;

        for (int i = 0; i < source.length; i++) {
            if (source[i] != -14 && (source[i] & 0xff) > 173) {
                // an ignored byte; the match counts it at its end
            } else {
                while (j > 0 && pattern[j] != source[i] && j < pattern.length - 1) {
                    j = failure[j - 1];
                }

                if (j == 0) {
                    for (int k = 0; k < prefixChars.length; k++) {
                        if (prefixChars[k] == source[i]) {
                            j++;
                            break;
                        }
                    }
                } else if (j == pattern.length - 1) {

                    int k;
                    for (k = 0; k < suffixChars.length; k++) {
                        if (suffixChars[k] == source[i]) {
                            j++;
                            break;
                        }
                    }

                    if (k == suffixChars.length) {
                        j = failure[j - 1];
                    }

                } else if (pattern[j] == source[i]) {
                    j++;
                }

                if (j == pattern.length) {
                    if (result == null) {
                        result = new int[20];
                    }

                    // skip counts the ignored bytes among the matched ones, found by walking back
                    // from i, so the start index points into source including them.
                    int skip = 0;
                    for (int s = i, n = 1; n < pattern.length; ) {
                        if (source[--s] != -14 && (source[s] & 0xff) > 173) {
                            skip++;
                        } else {
                            n++;
                        }
                    }
                    result[count++] = i - pattern.length - skip + 1;
                    j = 0;

                    if (count >= result.length) {
                        // The result array grows by 20 slots when full.
                        int[] grown = new int[count + 20];
                        System.arraycopy(result, 0, grown, 0, result.length);
                        result = grown;
                    }
                }
            }

        } // end for

        int[] trimmed = new int[count];

        if (result != null) {
            System.arraycopy(result, 0, trimmed, 0, trimmed.length);
        }

        result = trimmed;

        if (result.length > 0) {
            return result;
        }

        return null;
    }

    //=============================================================================
    // Failure table for the pattern search
    //=============================================================================
    private static int[] failureTable(byte[] pattern) {
        int[] f = new int[pattern.length];
        int j = 0;

        for (int i = 1; i < pattern.length; i++) {

            while (j > 0 && pattern[j] != pattern[i]) {
                j = f[j - 1];
            }

            if (pattern[j] == pattern[i]) {
                j++;
            }

            f[i] = j;
        }

        return f;
    }

    //=============================================================================
    // Get the group of variant byte values that contains the given id
    //=============================================================================
    private static byte[] variantGroup(byte id) {
        byte[][] groups = {
            {(byte) 66, (byte) 66, (byte) 67, (byte) 67},
            {(byte) 68, (byte) 68, (byte) 69, (byte) 69},
            {(byte) 70, (byte) 70, (byte) 71, (byte) 71},
            {(byte) 72, (byte) 72, (byte) 73, (byte) 73},
            {(byte) 74, (byte) 76, (byte) 77, (byte) 75},
            {(byte) 78, (byte) 78, (byte) 79, (byte) 79},
            {(byte) 80, (byte) 82, (byte) 83, (byte) 81},
            {(byte) 84, (byte) 84, (byte) 85, (byte) 85},
            {(byte) 86, (byte) 88, (byte) 89, (byte) 87},
            {(byte) 90, (byte) 92, (byte) 93, (byte) 91},
            {(byte) 94, (byte) 96, (byte) 97, (byte) 95},
            {(byte) 98, (byte) 100, (byte) 101, (byte) 99},
            {(byte) 102, (byte) 104, (byte) 105, (byte) 103},
            {(byte) 106, (byte) 106, (byte) 107, (byte) 107},
            {(byte) 108, (byte) 108, (byte) 109, (byte) 109},
            {(byte) 110, (byte) 110, (byte) 111, (byte) 111},
            {(byte) 112, (byte) 112, (byte) 113, (byte) 113},
            {(byte) 114, (byte) 116, (byte) 117, (byte) 115},
            {(byte) 118, (byte) 120, (byte) 121, (byte) 119},
            {(byte) 122, (byte) 124, (byte) 125, (byte) 123},
            {(byte) 126, (byte) 128, (byte) 129, (byte) 127},
            {(byte) 130, (byte) 132, (byte) 133, (byte) 131},
            {(byte) 134, (byte) 136, (byte) 137, (byte) 135},
            {(byte) 138, (byte) 140, (byte) 141, (byte) 139},
            {(byte) 142, (byte) 144, (byte) 145, (byte) 143},
            {(byte) 146, (byte) 148, (byte) 149, (byte) 147},
            {(byte) 150, (byte) 152, (byte) 153, (byte) 151},
            {(byte) 154, (byte) 156, (byte) 157, (byte) 155},
            {(byte) 158, (byte) 160, (byte) 161, (byte) 159},
            {(byte) 162, (byte) 164, (byte) 165, (byte) 163},
            {(byte) 166, (byte) 168, (byte) 169, (byte) 167},
            {(byte) 170, (byte) 170, (byte) 171, (byte) 171},
            {(byte) 44, (byte) 46, (byte) 47, (byte) 45},
            {(byte) 48, (byte) 50, (byte) 51, (byte) 49},
            {(byte) 52, (byte) 52, (byte) 53, (byte) 53},
            {(byte) 54, (byte) 56, (byte) 57, (byte) 55},
            {(byte) 58, (byte) 60, (byte) 61, (byte) 59},
            {(byte) 62, (byte) 64, (byte) 65, (byte) 63}};

        for (int i = 0; i < groups.length; i++) {
            for (int w = 0; w < 4; w++) {
                if (groups[i][w] == id) {
                    return groups[i];
                }
            }
        }

        return new byte[]{id};
    }
    // variant groups of the first and last byte of the query
    private static byte[] prefixChars;
    private static byte[] suffixChars;
    int[][] hits = new int[100][];
    byte[][] hitTexts = new byte[100][];
    private int found = 0;

    public final void run() {
        found = 0;
        hits[0] = null;
        // These groups are static, so only one scan may run at a time.
        prefixChars = variantGroup(query[0]);
        suffixChars = variantGroup(query[query.length - 1]);
        int start;
        int end;

        // Scan all archives, or only the one of the current book
        if (MainCanvas.searchAllBooks) {
            start = 0;
            end = 2;
        } else {
            start = end = MainCanvas.currentBook;
        }
        loop:
        for (int book = start; book <= end; book++) {
            DataInputStream archive = null;
            try {
                String filename = "/b/m" + book;
                archive = new DataInputStream(
                        this.getClass().getResourceAsStream(filename));
                // The first int is an offset counted from the file start; the -4 accounts for the
                // int just read. Example: 100 skips 96 more bytes.
                archive.skipBytes(archive.readInt() - 4);

                // Pages are numbered from 1. Clearing MainCanvas.searching ends the scan early.
                for (int page = 1; page <= MainCanvas.pageCounts[book] && MainCanvas.searching; page++) {
                    // Each record holds a header length, a body length, the header bytes and then
                    // the body bytes.
                    short headerLength = archive.readShort();
                    short bodyLength = archive.readShort();

                    byte[] header = new byte[headerLength];
                    byte[] body = new byte[bodyLength];
                    archive.readFully(header, 0, headerLength);
                    archive.readFully(body, 0, bodyLength);

                    int[] positions = hits[found] = findAll(body, query);

                    if (positions != null) {
                        // Each row is laid out as book, page, then match positions. Example:
                        // {1, 4, 12, 80}.
                        hits[found] = new int[positions.length + 2];
                        hits[found][0] = book;
                        hits[found][1] = page;
                        System.arraycopy(positions, 0, hits[found], 2, positions.length);

                        // Find the last 7 byte in the header
                        int textStart = header.length - 1;
                        for (; textStart >= 0; textStart--) {
                            if (header[textStart] == 7) {
                                break;
                            }
                        }
                        // Without a 7, textStart ends at 0 and the whole header is kept.
                        textStart++;

                        // keep the header bytes after it, prefixed with 7, -14
                        hitTexts[found] = new byte[header.length - textStart + 2];
                        hitTexts[found][0] = 7;
                        hitTexts[found][1] = -14;

                        System.arraycopy(header, textStart, hitTexts[found], 2, hitTexts[found].length - 2);
                        found++;

                        // At most 100 entries are recorded; this leaves both loops.
                        if (found >= 100) {
                            break loop;
                        }
                    }
                }

            } catch (Exception e) {
                // A failing archive is logged, and the scan moves on to the next one.
                System.out.println("error in reading file : "
                        + e.toString());
            } finally {
                try {
                    if (archive != null) {
                        archive.close();
                    }
                } catch (Exception e) {
                }
            }

            if (found >= 100) {
                break loop;
            }
        } // end for each archive

        // The groups are cleared once the scan is done.
        prefixChars = new byte[]{};
        suffixChars = new byte[]{};

        // Publish the results, then tell the canvas they are there
        MainCanvas.hits = hits;
        MainCanvas.hitTexts = hitTexts;
        MainCanvas.hitCount = found;
        MainCanvas.scanDone = 1;
    }
}
