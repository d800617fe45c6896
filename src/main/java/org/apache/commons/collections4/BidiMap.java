/*
 * Extends IterableMap with key lookup and removal from an object, a value Set, and a type-swapped
 * BidiMap.
 */
package org.apache.commons.collections4;

import java.util.Collection;
import java.util.Set;

public interface BidiMap<K, V> extends IterableMap<K, V> {

    @Override
    V put( K key, V value );

    K getKey( Object obj );

    K removeValue(Object obj);

    BidiMap<V, K> inverseBidiMap();

    Set<V> valueSet();

    @Override
    Collection values();

}
