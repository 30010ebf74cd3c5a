/*
 * Groups values under keys that KeySort computes. Keys keep the order in which they were first
 * seen until sortKeyComparator reorders them, and groups are then reached by that index. Group
 * lists live in a map keyed by the key itself, so reordering keys never moves any values.
 */
package com.eltera.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 按键分组的列表：值由KeySort取得键，同键的值放在一组，键保持顺序（可排序）
 */
public class HashList<K, V> {
	private KeySort<K, V> keySort;
	// 键列表
	private List<K> keyArr = new ArrayList<K>();
	// 键对应的值列表
	private HashMap<K, List<V>> map = new HashMap<K, List<V>>();

	public HashList(KeySort<K, V> keySort) {
		this.keySort = keySort;
	}

	/**
	 * 添加一个值，放入其键所在的组
	 */
	public boolean add(V v) {
		// Keys are compared with equals and hashCode, so equal keys share one group.
		K key = keySort.getKey(v);
		if (!map.containsKey(key)) {
			List<V> list = new ArrayList<V>();
			list.add(v);
			keyArr.add(key);
			map.put(key, list);
		} else {
			map.get(key).add(v);
		}
		// Always returns true.
		return true;
	}

	/**
	 * 按比较器排序键
	 */
	public void sortKeyComparator(Comparator<K> comparator) {
		Collections.sort(keyArr, comparator);
	}

	/**
	 * 组数
	 */
	public int size() {
		return keyArr.size();
	}

	/**
	 * 第index组的值列表
	 */
	public List<V> getValueListIndex(int index) {
		// index must be below size(). The list returned is the live group, so changes to it show
		// up in the HashList.
		return map.get(keyArr.get(index));
	}

	/**
	 * 第index组的第i个值
	 */
	public V getValueIndex(int index, int i) {
		// Example: adding "Li", "Lu" and "Wang" with the first letter as key gives keys L and W,
		// with groups [Li, Lu] and [Wang]. getValueIndex(0, 1) then returns "Lu".
		return getValueListIndex(index).get(i);
	}

	/**
	 * 键所在的组序号，没有则为-1
	 */
	public int indexOfKey(K key) {
		return keyArr.indexOf(key);
	}
}
