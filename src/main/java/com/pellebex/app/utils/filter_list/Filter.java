/*
 * Tests one element against an expected tag; the tag has its own type parameter, so any kind of
 * key can be used.
 */
package com.pellebex.app.utils.filter_list;

public interface Filter<T, E> {
    boolean isMatched(T element, E expectedTag);
}
