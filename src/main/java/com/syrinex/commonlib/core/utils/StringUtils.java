/*
 * Null-tolerant text checks: null counts as empty, and equals treats two nulls as equal but null
 * and text as different.
 */
package com.syrinex.commonlib.core.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
