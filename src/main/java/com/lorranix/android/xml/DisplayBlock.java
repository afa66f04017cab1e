/*
 * Holds one label, value and optional icon read from child elements of the same names. Missing
 * ones stay null, and every field can also be set by hand.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One label/value block of a listing, with an optional icon.
 */
@Root(strict = false)
public class DisplayBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	protected String label;

	@Element(name = "value", required = false)
	protected String value;

	/**
	 * The icon is a nested element parsed as an Image object, not a URL string, and it stays null
	 * when the block has no icon.
	 */
	@Element(name = "icon", required = false)
	protected Image icon;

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

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

}
