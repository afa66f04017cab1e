/*
 * Serves a list of MenuItem rows to a list view, inflating a row only when no recycled view is
 * given and leaving all filling to the subclass.
 */
package com.lorranix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorranix.android.xml.MenuItem;

import java.util.List;

/**
 * List adapter of menu items. Each row is inflated from the given layout and then filled by
 * populateView.
 */
public abstract class MenuAdapter extends BaseAdapter {

	private List<MenuItem> menuItems;
	private Context context;
	private int layoutId;

	public MenuAdapter(List<MenuItem> menuItems, Context context, int layoutId) {
		this.menuItems = menuItems;
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return menuItems != null ? menuItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return menuItems != null ? menuItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps whatever the last row set, so populateView must set every field it
		// uses.
		if (convertView == null) {
			convertView = View.inflate(context, layoutId, null);
		}
		return populateView(position, convertView, parent);
	}

	protected abstract View populateView(int position, View convertView, ViewGroup parent);
}
