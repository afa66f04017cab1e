/*
 * Holds a country list parsed from XML, with application, label and name attributes and inline
 * country entries. Both lookups walk the entries in order and return the first hit, or null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class CountryList implements Serializable {

 


	private static final long serialVersionUID = 2751263712516170814L;

	@Attribute(required = false, name = "application")
	private String applicationType;
	@Attribute(required = false, name = "label")
	private String label;
	@Attribute(required = false, name = "name")
	private String name;
	
	/**
	 * inline=true means country elements sit directly under the root with no wrapping list
	 * element.
	 */
	@ElementList(required=false ,inline=true ,  name="country")
	private List<Country> countryList;

	 

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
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

	public List<Country> getCountryList() {
		return countryList;
	}

	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}
	
	
	/**
	 * A null list, a null code or a code under two characters yields null before any comparison;
	 * matching ignores case.
	 */
	public Country getCountryByCode(String code)
	{
		if ( countryList == null) return null;
		
		if (code==null || code.length() <2)
			return null;
		
		for (Country country : countryList) {
			if (code.equalsIgnoreCase(country.getCode()))
				return country;  
		}
		return null;
	}
	
	
	/**
	 * Returns the first entry flagged default, or null when none is or the list is missing.
	 */
	public Country getDefaultCountry()
	{
		if ( countryList == null) return null;
		for (Country countryItem : countryList)
		{
			if ( countryItem.isDefaultCountry())
				return countryItem;
		}
	  return null;
	}

}
