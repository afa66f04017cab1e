/*
 * Pairs a displayname element with its contentdata element. Both are optional, stay null when
 * missing, and can also be set by hand.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A titled piece of content inside a detail subheader.
 */
@Root(strict = false)
public class ContentHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The element names here are all lowercase, unlike the camelCase Java names, and XML names
	 * match case-sensitively, so "displayName" would not be read.
	 */
	@Element(name = "displayname", required = false)
	protected String displayName;

	@Element(name = "contentdata", required = false)
	protected ContentData cdata;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ContentData getCdata() {
		return cdata;
	}

	public void setCdata(ContentData cdata) {
		this.cdata = cdata;
	}

}
