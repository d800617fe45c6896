/*
 * Extends IterableMap with an ordered iterator plus first, last, next and previous key navigation.
 */
package org.apache.commons.collections4;

public interface OrderedMap<K, V> extends IterableMap<K, V> {

    OrderedMapIterator<K, V> orderedMapIterator();


    @Override
    MapIterator mapIterator();


    K firstKey();

    K lastKey();

    K nextKey(final K key);

    K previousKey(final K key);
}
