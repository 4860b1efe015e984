/*
 * Reports whether a string is null or has zero length, treating both the same way.
 */
package com.symeza.symeza.cn_gy_10092;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
