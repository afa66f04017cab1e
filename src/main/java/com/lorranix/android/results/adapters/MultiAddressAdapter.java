/*
 * Backs a pick list of addresses: each row reuses or inflates the platform's one-line layout and
 * shows Address.toString, e.g. "12 Main St, Austin TX".
 */
package com.lorranix.android.results.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorranix.android.xml.Address;

import java.util.List;

/**
 * Lists candidate addresses, one text row each, for the user to pick from. getItem returns the
 * Address itself.
 */
public class MultiAddressAdapter extends BaseAdapter {

	private final List<Address> addresses;

	public MultiAddressAdapter(List<Address> addresses) {
		this.addresses = addresses;
	}

	public int getCount() {
		// There is no null guard here, so the list passed in must not be null.
		return addresses.size();
	}

	public Object getItem(int position) {
		return addresses.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_list_item_1 is a TextView, which makes the cast below hold.
			convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
		}
		((TextView) convertView).setText(addresses.get(position).toString());
		return convertView;
	}
}
