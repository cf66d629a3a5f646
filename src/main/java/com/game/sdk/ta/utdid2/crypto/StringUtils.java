/*
 * Small string helpers: an emptiness test that accepts null, and an integer hash of a string's
 * characters.
 */
package com.game.sdk.ta.utdid2.crypto;

import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern whitespacePattern = Pattern.compile("([\t\r\n])+");

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    // Polynomial hash with base 31 over the characters
    public static int textHash(String str) {
        int i;
        if (str.length() > 0) {
            char[] charArray = str.toCharArray();
            int hash = 0;
            for (char c : charArray) {
                hash = (hash * 31) + c;
            }
            i = hash;
        } else {
            i = 0;
        }
        return i;
    }
}
