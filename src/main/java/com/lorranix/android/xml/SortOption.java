package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One way to sort results: the label shown and the value sent as sortType. isCurrentSort marks
 * the order of the results sent.
 */
@Root(strict = false)
public class SortOption implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "isCurrentSort", required = false)
	protected boolean correntSort;

	@Element(name = "label", required = false)
	protected String label;

	@Element(name = "value", required = false)
	protected String value;

	public boolean isCorrentSort() {
		return correntSort;
	}

	public void setCorrentSort(boolean correntSort) {
		this.correntSort = correntSort;
	}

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
