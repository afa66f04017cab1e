/*
 * A province or state read from its code and name attributes, with a wrapped cityList of city
 * strings. Every part is optional.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A province or state of a country, with its cities.
 */
@Root(strict = false)
public class ProvienceState implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "code", required = false)
	protected String code;

	@Attribute(name = "name", required = false)
	protected String name;

	/**
	 * Same wrapped layout as the cityList of Country. A missing cityList element leaves null, not
	 * an empty list, so callers must check before iterating.
	 */
	@ElementList(name = "cityList", entry = "city", required = false)
	protected List<String> cityList;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public List<String> getCityList() {
		return cityList;
	}

}
