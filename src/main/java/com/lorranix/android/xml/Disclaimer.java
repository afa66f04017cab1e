package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Listing disclaimer. The logo is shown in search results only when logoInSearchResult is true.
 */
@Root(strict = false)
public class Disclaimer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "logoInSearchResult", required = false)
	protected boolean logoInSearchResult;

	@Element(name = "logo", required = false)
	protected Image logo;

	public boolean isLogoInSearchResult() {
		return logoInSearchResult;
	}

	public Image getLogo() {
		return logo;
	}

}
