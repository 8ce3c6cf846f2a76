/*
 * Computes Adler32 checksums of byte ranges through one shared Adler32 instance, and can split
 * content into equal parts, checksumming each part plus the whole.
 */
package com.prirotia.holyricsgetstream.util;

import java.util.zip.Adler32;

public class ChecksumUtils {
    
    /**
     * Every use runs reset, update and getValue together under CHECK_SUM_LOCK, so concurrent
     * callers cannot mix their bytes in this shared instance.
     */
    private static final Adler32 CHECK_SUM = new Adler32();
    private static final Object CHECK_SUM_LOCK = new Object();

    public static long get(byte[] content, int init_pos, int length) {
        // Stays -1 if update throws, for example for a range outside the array.
        long checksum = -1;
        try {
            synchronized (CHECK_SUM_LOCK) {
                CHECK_SUM.reset();
                CHECK_SUM.update(content, init_pos, length);
                checksum = CHECK_SUM.getValue();
            }
        } catch (Exception ex) {
        }
        return checksum;
    }

    public static long get(byte[] content) {
        return get(content, 0, content.length);
    }

    // index 0 holds the checksum of the whole content, the others one per part
    private static long[] getX(byte[] content, int length) {
        long[] checksums = new long[length+1];
        
        checksums[0] = get(content, 0, content.length);
        // Each part gets range bytes and the last takes the rest: 10 bytes in 3 parts gives 0-3,
        // 3-6 and 6-10; fewer bytes than parts leaves every index above 0 at 0.
        int range = content.length/(length);

        if(range > 0) {
            int ini = 0;
            for (int i = 1; i < checksums.length; i++) {
                checksums[i] = get(content, ini, (i+1) == checksums.length ? content.length-ini : range);
                ini += range;
            }
        }
        return checksums;
    }

    public static long[] get2(byte[] content) {
        return getX(content, 2);
    }

    public static long[] get3(byte[] content) {
        return getX(content, 3);
    }

    public static long[] get4(byte[] content) {
        return getX(content, 4);
    }

}
