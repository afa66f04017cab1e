/*
 * Represents one refine control parsed from XML: label, name, type and input attributes plus an
 * inline list of RefineOption choices. Its helpers scan that list in order, either for the first
 * choice flagged selected or for the first whose value matches a key ignoring case, and return its
 * index or the choice itself.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RefineOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name="label", required = false)
	private String label;

	@Attribute(name="name", required = false)
	private String name;
	
	@Attribute(name="type", required = false)
	private String type;
	
	@Attribute(name="input", required = false)
	private String inputType;
	
	@ElementList(inline =true,name = "refineOption", required = false)
	private List<RefineOption> refineOptionList;

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<RefineOption> getRefineOptionList() {
		return refineOptionList;
	}

	public void setRefineOptionList(List<RefineOption> refineOptionList) {
		this.refineOptionList = refineOptionList;
	}

	/**
	 * Returns the index of the first selected option, or -1 when the list is null or none is
	 * selected; if several are flagged, only the earliest counts.
	 */
	public int getSelectedIndex() {
		if (refineOptionList == null) {
			return -1;
		}
		int sz = refineOptionList.size();
		RefineOption r = null;
		for (int i = 0; i < sz; i++) {
			r = refineOptionList.get(i);
			if (r.isSelected()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same scan as getSelectedIndex, but returns the option itself, with null where that returns
	 * -1.
	 */
	public RefineOption getSelectedRefineValue() {
		if (refineOptionList == null) {
			return null;
		}
		int sz = refineOptionList.size();
		RefineOption r = null;
		for (int i = 0; i < sz; i++) {
			r = refineOptionList.get(i);
			if (r.isSelected()) {
				return r;
			}
		}
		return null;
	}
	
	public int getIndexForKey(String key){
		if(refineOptionList ==null ){
			return -1;
		}
		
		// A null or empty key returns -1 before the loop, so an option with an empty value is
		// never matched.
		if(key ==null || key.length() <1 ){
			return -1;
		}
		
		int sz = refineOptionList.size();
		RefineOption r = null;
		for (int i = 0; i < sz; i++) {
			r = refineOptionList.get(i);
			String value =r.getValue();
			
			
			// The key is compared with equalsIgnoreCase, so an option whose value is null simply
			// fails to match, while key "price" finds an option valued "Price".
			if (key.equalsIgnoreCase(value)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Looks up like getIndexForKey but returns the option, with null in place of -1. Despite its
	 * name it ignores the selected flag.
	 */
	public RefineOption getSelectedRefineForKey(String key){
		if(refineOptionList ==null ){
			return null;
		}
		
		if(key ==null || key.length() <1 ){
			return null;
		}
		
		int sz = refineOptionList.size();
		RefineOption r = null;
		for (int i = 0; i < sz; i++) {
			r = refineOptionList.get(i);
			String value =r.getValue();
			if (key.equalsIgnoreCase(value)) {
				return r;
			}
		}
		return null;		
	}

}
