/*
 * Maps a value of type V to the key of type K used to identify or order it.
 */
package com.eltera.util;

public interface KeySort<K,V> {
    public K getKey(V v);
}
