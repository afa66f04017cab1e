/*
 * Groups refine options and countries parsed from XML under an optional title attribute, and looks
 * up a country by its code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AgentOfficeRefines implements Serializable {

 

	private static final long serialVersionUID = 1L;

	@Attribute(required = false, name = "title")
	private String title;

	@ElementList(required=false)
	private List<RefineOptions> refineOptionsList;

	@ElementList(required=false)
	private List<Country> countryList;
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<RefineOptions> getRefineOptionsList() {
		return refineOptionsList;
	}

	public void setRefineOptionsList(List<RefineOptions> refineOptionsList) {
		this.refineOptionsList = refineOptionsList;
	}

	/**
	 * Returns null for a null or one-character code or a null or empty list; otherwise the first
	 * country whose code matches ignoring case, so "us" finds a country coded "US", and null when
	 * none does.
	 */
	public Country getCountryByCode(String code) {
		if (code == null || code.length() < 2 || countryList == null
				|| countryList.size() < 1)
			return null;

		for (Country country : countryList) {
			if (code.equalsIgnoreCase(country.getCode()))
				return country;
		}
		return null;
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}
 
	
	

}
