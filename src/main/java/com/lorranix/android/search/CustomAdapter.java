/*
 * Adapts a RefineOption for spinners. Its keys fix the row count and its values supply the row
 * text. The selection helpers read keys, values and the selected entry straight from it. The
 * superclass holds no items of its own, so all reads go through the overridden getCount and
 * getItem.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorranix.android.data.RefineOption;

public class CustomAdapter extends ArrayAdapter {
	
	private RefineOption refineOption;

	/**
	 * Uses the single-choice dialog row as the default drop-down layout.
	 */
	public CustomAdapter(Context context, RefineOption refineOption) {
		this(context, refineOption, android.R.layout.select_dialog_singlechoice);

	}

	public CustomAdapter(Context context, RefineOption refineOption, 
			int dropDownResource) {
		// Closed rows use the platform's simple spinner item; the drop-down uses the layout passed
		// in.
		super(context, android.R.layout.simple_spinner_item);
		
		this.refineOption = refineOption;
		setDropDownViewResource(dropDownResource);
	}

	public int getCount() {
		return refineOption.getKeys().size();
	}


	/**
	 * The bound check uses the keys list, so an index past the keys gives null; keys and values
	 * are taken to have the same length.
	 */
	public Object getItem(int i) {
		if (refineOption.getKeys().size() > i)
			return refineOption.getValues().get(i);
		else
			return null;
	}

	public String getSelectedKey(int i) {
		return refineOption.getKey(i);
	}
	public String getSelectedValue(int i) {
		return refineOption.getValue(i);
	}
	public String getSelectedVariableName(){
		return refineOption.getName();

	}
	/**
	 * Unlike getSelectedVariableName, this returns an empty string when refineOption is null.
	 */
	public String getNameParam(){
		return refineOption != null ? refineOption.getName() : "" ;
	}
	public int getSelectedItemIndex(){
		return refineOption.getSelectedIndex();

	}
	public String getSelectedItemKey(){
		return refineOption.getSelectedItemKey();

	}

	/**
	 * ArrayAdapter fills the row from getItem's toString, so the text shown is the value at that
	 * position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return super.getView(position, convertView, parent);
	}


	public long getItemId(int position) {
		return position;
	}
}
