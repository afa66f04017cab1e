package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One choice of a refine group. As in DataParser, the "key" element is the value sent to the
 * server and the "value" element is the text shown.
 */
@Root(strict = false)
public class RefineOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A missing attribute leaves this false.
	 */
	@Attribute(name = "selected", required = false)
	protected boolean selected;

	@Element(name = "key", required = false)
	protected String value;

	@Element(name = "value", required = false)
	protected String displayValue;

	public boolean isSelected() {
		return selected;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/** The shown text: spinner adapters (XMLCustomAdapter) show their items by toString. */
	@Override
	public String toString() {
		return displayValue;
	}

}
