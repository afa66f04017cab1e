package com.lorranix.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map that keeps insertion order. When built sortable, sortByValue reorders the entries by value;
 * otherwise the order stays as added.
 */
public class SortableValueMap<K, V extends Comparable<V>> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private boolean sortable;

	public SortableValueMap(boolean sortable)
	{
		this.sortable = sortable;
	}

	public void sortByValue()
	{
		if (!sortable)
			return;
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>()
		{
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b)
			{
				return a.getValue().compareTo(b.getValue());
			}
		});
		clear();
		for (Map.Entry<K, V> entry : entries)
			put(entry.getKey(), entry.getValue());
	}
}
