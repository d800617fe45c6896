/*
 * Combines BidiMap with OrderedMap and adds an ordered inverse with swapped types, reusing
 * orderedMapIterator for mapIterator.
 */
package org.apache.commons.collections4;

import java.util.Collection;

public interface OrderedBidiMap<K, V> extends BidiMap<K, V>, OrderedMap<K, V> {

    @Override
    default MapIterator mapIterator() {
        return orderedMapIterator();
    }

    OrderedBidiMap<V, K> orderedInverseBidiMap();

    /**
     * Redeclared with a raw BidiMap return type.
     */
    @Override
    BidiMap inverseBidiMap();

    @Override
    Collection values();
}
