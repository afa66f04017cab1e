/*
 * Code, name and the default flag come from attributes of the country element, while provinces and
 * cities come from child elements. Every part is optional.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A country to search in, with its provinces or states and its cities.
 */
@Root(strict = false)
public class Country implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "code", required = false)
	protected String code;

	@Attribute(name = "name", required = false)
	protected String name;

	/**
	 * A missing attribute leaves this false.
	 */
	@Attribute(name = "defaultCountry", required = false)
	protected boolean defaultCountry;

	/**
	 * Provinces sit one level deeper, inside their own ProvinceStateList object, so they are not a
	 * list on this class.
	 */
	@Element(name = "provinceStateList", required = false)
	protected ProvinceStateList provinceStateList;

	/**
	 * A wrapped list: one cityList element holding city children, each read as a plain string. The
	 * field stays null, not empty, when the wrapper is missing.
	 */
	@ElementList(name = "cityList", entry = "city", required = false)
	protected List<String> cityList;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public boolean isDefaultCountry() {
		return defaultCountry;
	}

	public ProvinceStateList getProvinceStateList() {
		return provinceStateList;
	}

	public List<String> getCityList() {
		return cityList;
	}

}
