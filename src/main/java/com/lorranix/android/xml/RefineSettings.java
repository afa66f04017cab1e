/*
 * Groups the refine controls for a screen: a title, an international flag, inline lists of
 * RefineOptions and CountryList entries, and a lookup of a control by its type. Each part is
 * optional, and unknown XML is ignored because the root is non-strict.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RefineSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name="title", required = false)
	protected String title;
	
	/**
	 * A missing international attribute leaves the flag false.
	 */
	@Attribute(name="international", required = false)
	protected boolean international;
	
	
	@ElementList(inline =true,name = "refineOptions",required = false)
	protected List<RefineOptions> refineOptions;

	@ElementList(inline =true,name = "countryList",required = false)
	private List<CountryList> countryList;
	
	public boolean isInternational() {
		return international;
	}

	public void setInternational(boolean international) {
		this.international = international;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<RefineOptions> getRefineOptions() {
		return refineOptions;
	}

	public void setRefineOptions(List<RefineOptions> refineOptions) {
		this.refineOptions = refineOptions;
	}

	public List<CountryList> getCountryList() {
		return countryList;
	}

	public void setCountryList(List<CountryList> countryList) {
		this.countryList = countryList;
	}
	
	/**
	 * Returns the first RefineOptions whose type attribute equals the argument ignoring case. A
	 * null list, a null or empty type, or no match gives null.
	 */
	public RefineOptions getRefineOption(String type){
		if(refineOptions ==null ){
			return null;
		}
		
		if(type ==null || type.length() <1 ){
			return null;
		}
		
		for(RefineOptions ref: refineOptions){
			if(type.equalsIgnoreCase(ref.getType())){
				return ref;
			}
		}
		return null;
	}

}
