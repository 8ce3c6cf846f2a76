/*
 * In-place helpers: one drops blank lines from a mutable list, the other XORs a byte array with a
 * repeating key.
 */
package com.prirotia.holyricsgetstream.util;

import java.util.List;

public class ArrayUtils {

    /**
     * Remove todas as linhas vazias
     */
    public static void removeIfEmpty(List<String> lines) {
        try {
            // Stepping i back after a removal rechecks the element shifted into slot i;
            // whitespace-only lines also count as empty.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().isEmpty()) {
                    lines.remove(i);
                    i--;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static byte[] applyXor(byte[] content, byte[] xor) {
        if(content == null || xor == null) return content;
        int index = 0;
        for (int i = 0; i < content.length; i++) {
            // The key wraps around: with a 3-byte key, content index 4 uses key index 1.
            content[i] ^= xor[index++];
            if (index >= xor.length) {
                index = 0;
            }
        }
        return content;
    }
    
}
