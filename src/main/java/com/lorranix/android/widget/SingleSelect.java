/*
 * Builds a row showing one refine option group as a text label beside a dropdown spinner. The
 * second constructor fills in both views from the RefineOptions it is given, and the inner adapter
 * makes the spinner read its choices straight from that group's option list. Callers then read the
 * chosen RefineOption through getSelected and the server parameter name through
 * getserverParameter.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

import java.util.List;

public class SingleSelect extends LinearLayout {
	RefineOptions refineData;
	ArrayAdapter<String> adapter;
	
	Spinner spinner;
	TextView label;
	
	public SingleSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SingleSelect(Context context, RefineOptions refineData, int color) {
		super(context);
		this.refineData = refineData;
		
		setOrientation(HORIZONTAL);
		// The label and the spinner each get weight 2 of the total 4, so each takes half the row's
		// width.
		setWeightSum(4);
		
		// Set layout for single select
		LayoutParams textParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 2);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		
		// Step 1: Create label
		label = new TextView(context);
		label.setText(refineData.getLabel()+":");
		label.setGravity(Gravity.LEFT);
		label.setLayoutParams(textParams);
		label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		label.setTextColor(color);
		addView(label);
		
		// Step 2: Create spinner
		LayoutParams spinnerParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 2);
		spinnerParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		
		spinner = new Spinner(context);
		spinner.setLayoutParams(spinnerParams);
		spinner.setAdapter(new CustomSingleSelectAdapter(context, refineData.getRefineOptionList()));
		spinner.setPrompt("Select " + refineData.getLabel() + ":");
		addView(spinner);
	
	}
	
	public String getserverParameter(){
		return refineData.getName();
	}
	
	/**
	 * Returns null when the spinner was never built, as with the AttributeSet constructor.
	 */
	public RefineOption getSelected() {
		return (spinner!=null)?((RefineOption)spinner.getSelectedItem()):null;
	}
	
	/**
	 * The ArrayAdapter constructor is given no items, so its own list stays empty. Only the
	 * getCount and getItem overrides below make displaySet the real data source.
	 */
	class CustomSingleSelectAdapter extends ArrayAdapter<RefineOption> {
		List<RefineOption> displaySet = null;
		
		public CustomSingleSelectAdapter(Context context, List<RefineOption> displaySet) {
			// Create a basic view
			super(context, android.R.layout.simple_spinner_item);
			
			this.displaySet = displaySet;
			
			// Make sure the adapter uses standard dropdown view
			setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		}

		public int getCount() {
			return (displaySet!=null)?displaySet.size():0;
		}

		/**
		 * A position at or past the end of the list gives null instead of an exception.
		 */
		public RefineOption getItem(int position) {
			RefineOption obj = null;
			
			// Make sure the position exists on option list
			if (displaySet != null && displaySet.size()>position) {
				obj = displaySet.get(position);
			}
		
			return obj;
		}
		
		/**
		 * The default view would show getItem(position).toString(), so text1 is replaced with the
		 * option's display value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Use the default implementation
			View v = super.getView(position, convertView, parent);
			
			// Tweak the text1 so that it shows displayValue
			final TextView tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(displaySet.get(position).getDisplayValue());
			
			return v;
		}
	}
}
