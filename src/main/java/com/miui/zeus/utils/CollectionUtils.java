/*
 * True for a null array and for one with no elements.
 */
package com.miui.zeus.utils;

public class CollectionUtils {
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
