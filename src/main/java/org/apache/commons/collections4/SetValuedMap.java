/*
 * Narrows MultiValuedMap with Set-typed get and remove methods, while the overridden get and
 * remove return raw Collection.
 */
package org.apache.commons.collections4;

import java.util.Collection;
import java.util.Set;

public interface SetValuedMap<K, V> extends MultiValuedMap<K, V> {

    Set<V> getSet(K obj);

    Set<V> removeSet(Object obj);

    @Override
    Collection remove(Object obj);

    @Override
    Collection get(Object obj);
}
