/*
 * Joins SortedMap and OrderedMap, so implementers supply orderedMapIterator and mapIterator reuses
 * it.
 */
package org.apache.commons.collections4;

import java.util.SortedMap;

public interface IterableSortedMap<K, V> extends SortedMap<K, V>, OrderedMap<K, V> {


    @Override
    default MapIterator mapIterator() {
        return orderedMapIterator();
    }
}
