/*
 * Narrows MultiValuedMap with List-typed get and remove methods, while the overridden get and
 * remove return raw Collection.
 */
package org.apache.commons.collections4;

import java.util.Collection;
import java.util.List;

public interface ListValuedMap<K, V> extends MultiValuedMap<K, V> {

    List<V> getList(K obj);

    List<V> removeList(Object obj);

    @Override
    Collection remove(Object obj);

    @Override
    Collection get(Object obj);

}
