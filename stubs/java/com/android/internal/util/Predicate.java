/*
 * Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 0.14.1
 * uses and the SDK 35 host no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
