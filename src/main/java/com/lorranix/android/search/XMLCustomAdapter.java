/*
 * Feeds a RefineOptions list into a spinner: getCount and getItem read that list instead of the
 * adapter's own array, so the inherited getView shows each option's toString in
 * simple_spinner_item rows, with a single-choice drop-down by default. The remaining getters
 * expose the option name, the selected index and the selected option's value.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

public class XMLCustomAdapter extends ArrayAdapter{
	
	private RefineOptions refineOption;
	
	public XMLCustomAdapter(Context context,RefineOptions refineOption)
	{
		this(context,refineOption,android.R.layout.select_dialog_singlechoice);
	}
	
	public XMLCustomAdapter(Context context,RefineOptions refineOption,int selectedResId)
	{
		super(context,android.R.layout.simple_spinner_item);
		this.refineOption = refineOption;
		setDropDownViewResource(selectedResId);		
	}
	public int getCount()
	{
		return refineOption.getRefineOptionList().size();
	}
	
	public Object getItem(int position)
	{
		Object obj = null;
		// Returns null for a position past the end of the list instead of throwing.
		if(refineOption.getRefineOptionList().size()>position)
			obj = refineOption.getRefineOptionList().get(position);
		return obj;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	public String getSelectedKey(int position)
	{
		// Reads the option's getValue, as getSelectedValue does.
		return ((RefineOption) refineOption.getRefineOptionList().get(position)).getValue();
	}
	
	public String getSelectedValue(int position)
	{
		return ((RefineOption) refineOption.getRefineOptionList().get(position)).getValue();
	}
	
	public String getSelectedVariableName()
	{
		return refineOption.getName();
	}
	
	public String getNameParam()
	{
		String name="";
		// The only getter that tolerates a null RefineOptions, returning "" in that case.
		if(null != refineOption)
			name = refineOption.getName();
		return name;
	}
	
	public int getSelectedItemIndex()
	{
		return refineOption.getSelectedIndex();
	}
	
	public String getSelectedItemKey()
	{
		return refineOption.getSelectedRefineValue().getValue();
	}

	public RefineOption getSelected()
	{
		return refineOption.getSelectedRefineValue();
	}
	
	public View getView(int position, View convertView,ViewGroup parent)
	{
		return super.getView(position, convertView, parent);
	}
}
