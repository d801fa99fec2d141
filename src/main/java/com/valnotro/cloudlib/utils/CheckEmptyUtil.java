/*
 * Treats null, zero-length text, empty collections, empty maps and zero-length arrays as empty;
 * any other non-null object is not empty.
 */
package com.valnotro.cloudlib.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class CheckEmptyUtil {

    /**
     * null、空字符串、空集合、空 Map 与空数组为空；其他非 null 对象（如 Bundle）不为空。
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength also covers primitive arrays, which cannot be cast to Object[]; for
        // example new int[0] counts as empty.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
