/*
 * Reads a listingid element whose label is an attribute and whose id is the element's own text
 * content.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The "listingid" element: its label attribute and its text, the id itself.
 */
@Root(strict = false)
public class ListingId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "label", required = false)
	protected String label;

	/**
	 * The id is kept as text, so leading zeros or letters in it survive unchanged.
	 */
	@Text(required = false)
	protected String value;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
