package com.lorranix.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner and list adapter of strings whose filter keeps the items containing the query,
 * ignoring case. It filters its own copy, so the list it was given stays whole; an empty query
 * restores all items.
 */
public class SearchableAdapter extends ArrayAdapter<String> {

	private final List<String> allItems;
	private Filter filter;

	public SearchableAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_spinner_item, new ArrayList<String>(items));
		allItems = new ArrayList<String>(items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String query = constraint != null ? constraint.toString().toUpperCase() : "";
					List<String> matches = new ArrayList<String>();
					for (String item : allItems) {
						if (item.toUpperCase().contains(query))
							matches.add(item);
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					addAll((List<String>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
