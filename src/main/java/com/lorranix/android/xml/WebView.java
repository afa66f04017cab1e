package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Page the server asks the app to open in a web view.
 */
@Root(strict = false)
public class WebView implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "url", required = false)
	protected String url;

	public String getURL() {
		return url;
	}

}
