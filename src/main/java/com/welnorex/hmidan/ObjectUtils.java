/*
 * Holds one static null-safe equality helper; the private constructor prevents instances.
 */
package com.welnorex.hmidan;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a value are not.
     */
    static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
